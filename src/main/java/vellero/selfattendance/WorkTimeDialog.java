/*
 * Builds the fixed-break and required-work editor dialogs, and the background reads of the
 * app-wide values that feed them, either for one subject or for the default of all subjects. Every
 * repository read and write goes to the one shared background thread. Its result is passed back on
 * the UI thread only while the activity is neither finishing nor destroyed. On Save each editor
 * parses and range-checks its fields, then hands the write to save(), which turns the repository's
 * Problem into a toast and runs the caller's done callback. Each write is stamped with today's ISO
 * date in the device time zone, taken when the dialog is built.
 */
package vellero.selfattendance;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vellero.selfattendance.domain.BreakRule;
import vellero.selfattendance.domain.Codes;
import vellero.selfattendance.domain.WorkHoursRule;
import vellero.selfattendance.repository.WorkTimeRepository;

/**
 * The fixed break and required work editors, for one subject or for all
 * subjects, plus reads of the app-wide values and their display texts.
 */
final class WorkTimeDialog {

    /** One rule write, against an explicit day. */
    interface Rule {

        /**
         * Returns the repository's Problem for the write; message() shows a null result as
         * "Saved", and save() turns a RuntimeException thrown here into UNAVAILABLE.
         */
        WorkTimeRepository.Problem save();
    }

    /** Receives the app-wide fixed break and whether it could be read. */
    interface FixedBreakShown {

        /**
         * When reachable is false, appWide is always null; when it is true, appWide is whatever
         * the repository returned, which may itself be null.
         */
        void shown(BreakRule appWide, boolean reachable);
    }

    /** Receives the app-wide required work and whether it could be read. */
    interface RequiredShown {

        void shown(WorkHoursRule appWide, boolean reachable);
    }

    /** Runs the repository reads and writes off the main thread, one at a time. */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    private WorkTimeDialog() {
    }

    /** The app wide fixed break and whether it could be read. */
    static void appWideFixedBreak(Activity host, FixedBreakShown shown) {
        // The application context is taken here on the caller's thread; the repository is then
        // used only inside the background task.
        WorkTimeRepository repository = new WorkTimeRepository(
                host.getApplicationContext());
        WORK.execute(() -> {
            BreakRule base;
            boolean reachable;
            try {
                // Reads the rule in force today, with the date computed in the device's default
                // time zone when the task runs rather than when it was queued.
                base = repository.appWideFixedBreakOn(
                        WorkTimeRepository.isoDate(System.currentTimeMillis(),
                                TimeZone.getDefault()));
                reachable = true;
            } catch (RuntimeException unreachable) {
                base = null;
                reachable = false;
            }
            // base and reachable are assigned more than once, so they are copied into effectively
            // final locals that the UI-thread lambda can capture.
            BreakRule loaded = base;
            boolean ok = reachable;
            host.runOnUiThread(() -> {
                // The callback is dropped when the screen is finishing or destroyed, so shown
                // never runs against a dead activity.
                if (!gone(host)) {
                    shown.shown(loaded, ok);
                }
            });
        });
    }

    /** As {@link #appWideFixedBreak}, for the required work. */
    static void appWideRequired(Activity host, RequiredShown shown) {
        WorkTimeRepository repository = new WorkTimeRepository(
                host.getApplicationContext());
        WORK.execute(() -> {
            WorkHoursRule base;
            boolean reachable;
            try {
                // Same pattern as the fixed-break read: today's value, with any runtime failure
                // reported as unreachable with a null rule.
                base = repository.appWideRequiredOn(
                        WorkTimeRepository.isoDate(System.currentTimeMillis(),
                                TimeZone.getDefault()));
                reachable = true;
            } catch (RuntimeException unreachable) {
                base = null;
                reachable = false;
            }
            WorkHoursRule loaded = base;
            boolean ok = reachable;
            host.runOnUiThread(() -> {
                if (!gone(host)) {
                    shown.shown(loaded, ok);
                }
            });
        });
    }

    /** A fixed break, named in words: 'none', or '30 min, paid'. */
    static String describe(BreakRule rule) {
        // A null rule, null minutes and zero minutes all read as "none"; otherwise minutes 30 with
        // paid false gives "30 min, unpaid".
        if (rule == null || rule.minutes == null || rule.minutes == 0) {
            return "none";
        }
        return rule.minutes + " min, " + (rule.paid ? "paid" : "unpaid");
    }

    /** A required work, named in words: 'none', or '8 h 30 min'. */
    static String describe(WorkHoursRule rule) {
        // Null and zero both mean "none"; requiredMinutes 510 goes through duration() and reads "8
        // h 30 min".
        if (rule == null || rule.requiredMinutes == null
                || rule.requiredMinutes == 0) {
            return "none";
        }
        return duration(rule.requiredMinutes);
    }

    /** Minutes as 'H h M min'. */
    static String duration(long minutes) {
        // Integer division and remainder split the total, so 510 gives "8 h 30 min" and 45 gives
        // "0 h 45 min".
        return minutes / 60 + " h " + minutes % 60 + " min";
    }

    /**
     * Edits a subject's own fixed break, or, with a null subject, the default
     * of all subjects.
     */
    static void fixedBreakDialog(Activity host, String subject,
            BreakRule own, BreakRule appWide, Runnable done) {
        WorkTimeRepository repository = new WorkTimeRepository(
                host.getApplicationContext());
        // The editor starts from the app-wide value for the default, and from the subject's own
        // value otherwise, so a subject without its own starts with an empty field and Unpaid
        // selected.
        BreakRule current = subject == null ? appWide : own;
        LinearLayout body = PromptParts.box(host);
        // Three cases: the default of all subjects, a subject with its own break, or a subject
        // that falls back, which shows the app-wide break in words.
        body.addView(PromptParts.intro(host, subject == null
                ? "A new day's In / Out time starts with this break, for every "
                        + "subject without one of its own. Any day's break can "
                        + "still be changed in its In / Out time."
                : own != null
                        ? "This subject has its own fixed break."
                        : "This subject uses the fixed break for all subjects: "
                                + describe(appWide) + "."));
        TextInputLayout minutes = AppPrompt.field(host, "Break (0 for none)",
                InputType.TYPE_CLASS_NUMBER);
        minutes.setSuffixText("min");
        EditText minutesInput = minutes.getEditText();
        // Four digits at most means the parse below cannot overflow an int, and the largest value
        // that can be typed, 9999, is still caught by the 0 to 1440 check on Save.
        minutesInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
        // Missing or zero minutes leave the field empty, and Save reads an empty field back as 0.
        if (current != null && current.minutes != null && current.minutes > 0) {
            minutesInput.setText(String.valueOf(current.minutes));
        }
        body.addView(minutes);
        body.addView(PromptParts.label(host, "Pay"));
        RadioGroup pay = new RadioGroup(host);
        pay.setPadding(AppPrompt.dp(host, 4), 0, AppPrompt.dp(host, 4), 0);
        RadioButton unpaid = SalaryDialogs.radio(host,
                "Unpaid: taken off the hours worked");
        RadioButton paid = SalaryDialogs.radio(host, "Paid: counted as work");
        pay.addView(unpaid);
        pay.addView(paid);
        (current != null && current.paid ? paid : unpaid).setChecked(true);
        body.addView(pay);
        body.addView(PromptParts.note(host,
                "A change applies from today; earlier days keep theirs."));
        // Captured once, so a dialog left open past midnight still saves under the day on which it
        // was opened.
        String day = WorkTimeRepository.isoDate(
                System.currentTimeMillis(), TimeZone.getDefault());
        AppPrompt prompt = new AppPrompt(host)
                .setIcon(R.drawable.ic_schedule)
                .setTitle(subject == null ? "Fixed break for all subjects"
                        : "Fixed break for " + subject)
                .setView(body)
                .setPositiveButton("Save", (dialog, which) -> {
                    int value;
                    try {
                        String text = minutesInput.getText().toString().trim();
                        // An empty field means 0, which the label offers as "none"; text that does
                        // not parse becomes -1, so it fails the range check below.
                        value = text.isEmpty() ? 0 : Integer.parseInt(text);
                    } catch (NumberFormatException e) {
                        value = -1;
                    }
                    // Accepts 0 to 1440, a whole day; on bad input the toast is shown and done
                    // still runs, so the caller's flow ends with nothing saved.
                    if (value < 0 || value > 1440) {
                        Toast.makeText(host, "Enter the minutes, 0 to 1440.",
                                Toast.LENGTH_SHORT).show();
                        done.run();
                        return;
                    }
                    int savedMinutes = value;
                    // The paid choice is read at the moment Save is tapped, not when the dialog
                    // was built.
                    boolean savedPaid = paid.isChecked();
                    // A null subject sends the write to the default of all subjects.
                    save(host, done, () -> repository.setFixedBreak(
                            subject, savedMinutes, savedPaid, day));
                })
                .setNegativeButton("Cancel", (dialog, which) -> done.run())
                .setOnCancelListener(dialog -> done.run());
        // Offered only when the subject has its own rule; it writes null minutes and unpaid for
        // that subject, which is the write behind "Use the one for all".
        if (subject != null && own != null) {
            prompt.setNeutralButton("Use the one for all", (dialog, which) ->
                    save(host, done, () -> repository.setFixedBreak(
                            subject, null, false, day)));
        }
        prompt.show();
    }

    /** Whether the screen is finishing or already destroyed. */
    private static boolean gone(Activity host) {
        // Both are checked, so a callback after finish() has been called but before destruction is
        // also skipped.
        return host.isFinishing() || host.isDestroyed();
    }

    /**
     * The ISO date a bare day-of-month means in {@code fieldsOf}'s month, or
     * null when the input is not one.
     */
    static String isoDate(Calendar fieldsOf, String dayOfMonth) {
        // Null, empty and blank input all give null before any parsing.
        if (dayOfMonth == null || dayOfMonth.trim().isEmpty()) {
            return null;
        }
        try {
            // Calendar.MONTH counts from 0, hence the +1; Locale.US keeps ASCII digits; with a
            // calendar in March, input " 31 " gives "YYYY-03-31".
            String candidate = String.format(Locale.US, "%04d-%02d-%02d",
                    fieldsOf.get(Calendar.YEAR),
                    fieldsOf.get(Calendar.MONTH) + 1,
                    Integer.parseInt(dayOfMonth.trim()));
            // The candidate is returned only if Codes.isValidIsoDate accepts it, so an input such
            // as "32" comes back as null.
            return Codes.isValidIsoDate(candidate) ? candidate : null;
        } catch (NumberFormatException notADay) {
            return null;
        }
    }

    /**
     * A null problem means success; NOT_READY and UNAVAILABLE have their own texts, and every
     * other Problem value falls through to "That no longer exists."
     */
    private static String message(WorkTimeRepository.Problem problem) {
        if (problem == null) {
            return "Saved";
        }
        switch (problem) {
            case NOT_READY:
                return "This subject is still being set up. Please try again in a few "
                        + "seconds.";
            case UNAVAILABLE:
                return "Work time isn't available on this phone right now.";
            default:
                return "That no longer exists.";
        }
    }

    /**
     * Edits a subject's own required work, or, with a null subject, the
     * default of all subjects.
     */
    static void requiredDialog(Activity host, String subject,
            WorkHoursRule own, WorkHoursRule appWide, Runnable done) {
        WorkTimeRepository repository = new WorkTimeRepository(
                host.getApplicationContext());
        // Same starting rule as the fixed-break editor: the app-wide value for the default, and
        // the subject's own value otherwise.
        WorkHoursRule current = subject == null ? appWide : own;
        LinearLayout body = PromptParts.box(host);
        body.addView(PromptParts.intro(host, subject == null
                ? "A day's standard hours in its In / Out time, for every "
                        + "subject without its own: the hours worked beyond "
                        + "them can be saved as overtime. On a weekly off or "
                        + "a holiday nothing is required."
                : own != null
                        ? "This subject has its own required work."
                        : "This subject uses the required work for all subjects: "
                                + describe(appWide) + "."));
        LinearLayout row = new LinearLayout(host);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextInputLayout hours = AppPrompt.field(host, "Hours",
                InputType.TYPE_CLASS_NUMBER);
        TextInputLayout mins = AppPrompt.field(host, "Minutes",
                InputType.TYPE_CLASS_NUMBER);
        hours.setSuffixText("h");
        mins.setSuffixText("min");
        // Hours and minutes each take an equal share of the row through weighted().
        row.addView(hours, weighted(host));
        row.addView(mins, weighted(host));
        EditText hoursInput = hours.getEditText();
        EditText minsInput = mins.getEditText();
        // A stored total is split for editing, so 510 fills in 8 hours and 30 minutes.
        if (current != null && current.requiredMinutes != null
                && current.requiredMinutes > 0) {
            hoursInput.setText(String.valueOf(current.requiredMinutes / 60));
            minsInput.setText(String.valueOf(current.requiredMinutes % 60));
        }
        body.addView(row);
        body.addView(PromptParts.note(host,
                "0 for none. A change applies from today; earlier days keep theirs."));
        String day = WorkTimeRepository.isoDate(
                System.currentTimeMillis(), TimeZone.getDefault());
        AppPrompt prompt = new AppPrompt(host)
                .setIcon(R.drawable.ic_schedule)
                .setTitle(subject == null ? "Required work for all subjects"
                        : "Required work for " + subject)
                .setView(body)
                .setPositiveButton("Save", (dialog, which) -> {
                    int minutes;
                    try {
                        String h = hoursInput.getText().toString().trim();
                        String m = minsInput.getText().toString().trim();
                        // The two fields are summed and minutes are not limited to 59, so 7 h and
                        // 90 min saves 510, the same as 8 h 30 min; two empty fields give 0.
                        minutes = (h.isEmpty() ? 0 : Integer.parseInt(h)) * 60
                                + (m.isEmpty() ? 0 : Integer.parseInt(m));
                    } catch (NumberFormatException e) {
                        minutes = -1;
                    }
                    // The upper bound is 24 * 60 = 1440 minutes, the same limit as the fixed
                    // break.
                    if (minutes < 0 || minutes > 24 * 60) {
                        Toast.makeText(host, "Enter up to 24 hours (0 for none).",
                                Toast.LENGTH_SHORT).show();
                        done.run();
                        return;
                    }
                    int savedMinutes = minutes;
                    save(host, done, () -> repository.setRequired(
                            subject, savedMinutes, day));
                })
                .setNegativeButton("Cancel", (dialog, which) -> done.run())
                .setOnCancelListener(dialog -> done.run());
        // Same fallback button as the fixed break, clearing the subject's own value with null.
        if (subject != null && own != null) {
            prompt.setNeutralButton("Use the one for all", (dialog, which) ->
                    save(host, done, () -> repository.setRequired(subject, null, day)));
        }
        prompt.show();
    }

    /** Runs one rule write off the main thread, then reports what came back. */
    private static void save(Activity host, Runnable done, Rule rule) {
        // WORK has only one thread, so this write runs after any read or write queued before it.
        WORK.execute(() -> {
            WorkTimeRepository.Problem problem;
            try {
                problem = rule.save();
            } catch (RuntimeException unreachable) {
                // A runtime failure in the write is reported as UNAVAILABLE instead of reaching
                // the executor.
                problem = WorkTimeRepository.Problem.UNAVAILABLE;
            }
            WorkTimeRepository.Problem result = problem;
            host.runOnUiThread(() -> {
                // When the screen is gone, neither the toast nor done runs.
                if (gone(host)) {
                    return;
                }
                Toast.makeText(host, message(result), Toast.LENGTH_SHORT).show();
                // done runs only after the write has finished and the toast is shown, so a caller
                // that reloads here sees the saved value.
                done.run();
            });
        });
    }

    private static LinearLayout.LayoutParams weighted(Activity host) {
        // Zero width with weight 1 splits the row's width equally among the weighted children,
        // each with a 4 dp margin on every side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        int margin = AppPrompt.dp(host, 4);
        params.setMargins(margin, margin, margin, margin);
        return params;
    }
}
