package vellero.selfattendance;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vellero.selfattendance.data.DiagnosticReport;

/**
 * The opt-in diagnostic report's user surface: one checkbox that appends a diagnostic report to
 * a feedback message. The report is built off the UI thread.
 *
 * <p>Default OFF: the user has to tick it.
 */
final class DiagnosticDialogs {

    /**
     * A single worker, so report builds run one at a time.
     */
    private static final ExecutorService WORK =
            Executors.newSingleThreadExecutor();

    private DiagnosticDialogs() {
    }

    /**
     * Inserts the diagnostic checkbox right after {@code after} in {@code container} (or at the
     * end when {@code after} is not in it), and returns the checkbox so the caller reads it at
     * send time via {@link #feedbackText}.
     */
    static CheckBox addToFeedback(Activity activity, LinearLayout container, View after) {
        CheckBox check = AppPrompt.checkBox(activity,
                "Add a diagnostic report (versions, counts and problem codes; no names, notes or attendance)");
        check.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13);
        check.setChecked(false); // opt-in, never pre-ticked
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int side = SalaryDialogs.dp(activity, 16);
        params.setMargins(side, 0, side, SalaryDialogs.dp(activity, 8));
        int at = container.indexOfChild(after);
        // An index of -1 (after not found) appends at the end. Otherwise the checkbox goes right
        // after after.
        container.addView(check, at < 0 ? container.getChildCount() : at + 1, params);
        // The report is built off the UI thread on the first tick and kept as the checkbox's tag;
        // later ticks reuse it.
        Context appContext = activity.getApplicationContext();
        check.setOnCheckedChangeListener((button, isChecked) -> {
            // Ticking again before the first build lands queues another build. The last one to
            // finish sets the tag.
            if (isChecked && button.getTag() == null) {
                WORK.execute(() -> {
                    String report = DiagnosticReport.build(appContext);
                    activity.runOnUiThread(() -> button.setTag(report));
                });
            }
        });
        return check;
    }

    /**
     * The message to send: unchanged when the box is missing or unticked, with the report
     * appended when ticked, or {@code null} when ticked but the report is not built yet.
     */
    static String feedbackText(String message, @Nullable CheckBox check) {
        if (check == null || !check.isChecked()) {
            return message;
        }
        Object tag = check.getTag();
        // Null tells the caller the report is still being built.
        if (!(tag instanceof String)) {
            return null;
        }
        // A "---" line separates the user's message from the report.
        return message + "\n\n---\n" + tag;
    }
}
