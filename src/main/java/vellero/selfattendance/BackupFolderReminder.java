package vellero.selfattendance;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

import vellero.selfattendance.data.AutoBackup;
import vellero.selfattendance.repository.Repositories;

/**
 * A one-time prompt to pick a backup folder.
 *
 * <p>It shows on the home screen when no folder is chosen, the answered flag is unset, at least
 * one subject exists and the onboarding guide is not running, while the window has focus and the
 * calendar and screen containers are hidden.
 *
 * <p>Closing, choosing a folder or cancelling the card all mark it answered.
 */
final class BackupFolderReminder {

    private static final String TAG = "SelfAttendance";

    private static final String PREFS = "backup_folder_reminder";
    static final String KEY_ANSWERED = "answered";

    // How long the home screen waits before checking whether the card is due.
    private static final long DELAY_MILLIS = 1500L;

    private final Activity home;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks matches the one that was posted.
     */
    private final Runnable showIfDue = this::showIfDue;
    private Dialog dialog;

    BackupFolderReminder(Activity home) {
        this.home = home;
    }

    static boolean answered(Context context) {
        return prefs(context).getBoolean(KEY_ANSWERED, false);
    }

    /** One answer ever: the single place that writes the flag. */
    static void markAnswered(Context context) {
        prefs(context).edit().putBoolean(KEY_ANSWERED, true).apply();
    }

    static boolean isDue(String backupFolder, boolean answered) {
        // Due only when no folder is set (null or empty) and the card was never answered.
        return (backupFolder == null || backupFolder.isEmpty()) && !answered;
    }

    /** True while the onboarding guide is still in progress. */
    static boolean guideRunning(Context context) {
        OnboardingGuide.State state = OnboardingGuide.state(context);
        return state == OnboardingGuide.State.ADD_SUBJECT
                || state == OnboardingGuide.State.MARK_ATTENDANCE;
    }

    /** A read that fails counts as no subjects. */
    static boolean hasSubjects(Context context) {
        try {
            List<String> subjects = Repositories.attendance(context.getApplicationContext())
                    .getAllSubjectNames();
            return subjects != null && !subjects.isEmpty();
        } catch (RuntimeException e) {
            Log.w(TAG, "Subjects not read for the backup reminder", e);
            return false;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Call from onResume(): schedules a delayed check unless the card is already up. */
    void onResume() {
        // Removing the check first keeps repeated resumes and home changes from stacking up
        // several pending checks.
        handler.removeCallbacks(showIfDue);
        if (dialog == null) {
            handler.postDelayed(showIfDue, DELAY_MILLIS);
        }
    }

    /** Call from onPause(): cancels the pending check and drops the dialog. */
    void onPause() {
        handler.removeCallbacks(showIfDue);
        // This dismiss does not mark the card answered, so it can come back on a later resume.
        dismiss();
    }

    /** Called when the home screen's content changes; reschedules the check. */
    void onHomeChanged() {
        onResume();
    }

    /** Shows the card right away, without the due check. */
    void showNow() {
        try {
            handler.removeCallbacks(showIfDue);
            // Skips the due check but still refuses a finishing or destroyed activity, or a second
            // dialog.
            if (!home.isFinishing() && !home.isDestroyed() && dialog == null) {
                show();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Backup folder reminder not shown", e);
            // Cleared so a failed show does not block later attempts.
            dialog = null;
        }
    }

    private void showIfDue() {
        try {
            if (home.isFinishing() || home.isDestroyed() || dialog != null) {
                return;
            }
            // Re-check the overlays and the gate at the moment of showing, since an overlay may
            // have opened during the delay.
            View calendar = home.findViewById(R.id.calendar_fragment_container);
            View settings = home.findViewById(R.id.screen_container);
            // Without window focus another window is on top, so the card waits for the next check.
            if (!home.hasWindowFocus()
                    || (calendar != null && calendar.getVisibility() == View.VISIBLE)
                    || (settings != null && settings.getVisibility() == View.VISIBLE)) {
                return;
            }
            Context context = home.getApplicationContext();
            if (!isDue(AutoBackup.folder(context), answered(context))
                    || !hasSubjects(context) || guideRunning(context)) {
                return;
            }
            show();
        } catch (RuntimeException e) {
            Log.w(TAG, "Backup folder reminder not shown", e);
            dialog = null;
        }
    }

    private void show() {
        View card = LayoutInflater.from(home).inflate(R.layout.backup_folder_reminder, null);
        Dialog candidate = new Dialog(home);
        candidate.requestWindowFeature(Window.FEATURE_NO_TITLE);
        candidate.setContentView(card);
        // Touching outside does nothing, but Back still cancels, and a cancel counts as an answer.
        candidate.setCanceledOnTouchOutside(false);

        card.findViewById(R.id.backup_reminder_close).setOnClickListener(view -> {
            markAnswered(home);
            dismiss();
        });

        card.findViewById(R.id.backup_reminder_choose).setOnClickListener(view -> {
            markAnswered(home);
            dismiss();
            // The card is dismissed before the folder picker opens.
            home.startActivity(BackupFileActivity.chooseFolderIntent(home));
        });

        // A cancel marks the card answered; a dismiss from onPause does not.
        candidate.setOnCancelListener(dialog -> markAnswered(home));
        candidate.setOnDismissListener(dialog -> {
            // dismiss() has already cleared the field, and this guard keeps a late callback from
            // clearing a newer dialog.
            if (this.dialog == candidate) {
                this.dialog = null;
            }
        });

        Window window = candidate.getWindow();
        if (window != null) {
            // A transparent inset background keeps the card 10dp in from both screen edges.
            int side = (int) (10 * home.getResources().getDisplayMetrics().density);
            window.setBackgroundDrawable(new InsetDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT),
                    side, 0, side, 0));
            window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams attributes = window.getAttributes();
            // With TOP gravity, y places the card 64dp below the top of the screen.
            attributes.y = (int) (64 * home.getResources().getDisplayMetrics().density);
            window.setAttributes(attributes);
        }

        // Assigned before show() so that checks running during showing already see a dialog.
        dialog = candidate;
        candidate.show();
    }

    private void dismiss() {
        Dialog candidate = dialog;
        // The field is cleared before dismissing, so the dismiss listener and any re-entrant check
        // see no dialog. Nothing is dismissed once the activity is destroyed.
        dialog = null;
        if (candidate != null && candidate.isShowing() && !home.isDestroyed()) {
            try {
                candidate.dismiss();
            } catch (RuntimeException e) {
                Log.w(TAG, "Backup folder reminder already gone", e);
            }
        }
    }
}
