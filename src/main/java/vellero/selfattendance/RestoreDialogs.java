package vellero.selfattendance;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;

import androidx.activity.ComponentDialog;
import androidx.activity.OnBackPressedCallback;

/** What the restore dialogs share: they stay up on Back, and what follows a finished restore. */
final class RestoreDialogs {

    private RestoreDialogs() {}

    /** Back neither closes the dialog nor reaches the screen beneath it. */
    static void keepOnBack(Dialog dialog) {
        if (dialog instanceof ComponentDialog) {
            // Back on a ComponentDialog (gesture or key) goes through its own dispatcher.
            ((ComponentDialog) dialog).getOnBackPressedDispatcher().addCallback(
                    new OnBackPressedCallback(true) {
                        @Override
                        public void handleOnBackPressed() {
                            // kept
                        }
                    });
        } else {
            dialog.setOnKeyListener((shown, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        }
    }

    /** A restore replaced the data: the home shows the restored data when it is next resumed. */
    static void restored() {
        MainActivity.refreshStatus = "updated";
    }

    /** Whether a dialog can still be shown on the activity. */
    static boolean canShowOn(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
