package vellero.selfattendance;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.snackbar.Snackbar;

/**
 * Every snackbar the app shows goes through here, so they all lay out the same way.
 */
final class Snackbars {

    private Snackbars() {
    }

    /**
     * @param target the view to anchor to
     */
    static Snackbar make(View target, CharSequence message, int duration) {
        Snackbar snack = Snackbar.make(target, message, duration);
        // Drop system-window padding from the snackbar and all its children.
        noSystemPadding(snack.getView());
        return snack;
    }

    /**
     * Recurses through the whole subtree, so no nested child of the snackbar keeps fitting system
     * windows.
     */
    private static void noSystemPadding(View view) {
        view.setFitsSystemWindows(false);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                noSystemPadding(group.getChildAt(i));
            }
        }
    }
}
