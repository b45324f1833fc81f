/*
 * Shows a dialog for editing one day's In / Out times and break, and writes them and any overtime
 * through repositories. show reads the existing entry, default break, standard minutes and
 * attendance status on a background thread, then hands them to display on the UI thread in a Start
 * object. display fills the layout and defines a render step that recomputes the worked time, the
 * overnight hint and the overtime checkbox whenever a time or the break changes. Delete and save
 * run on the same single-thread executor and report back through finished, which shows a Toast for
 * any problem and decides whether the dialog closes. On save, the times are written first, and
 * attendance is updated only after that succeeds.
 */
package vellero.selfattendance;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vellero.selfattendance.domain.Hours;
import vellero.selfattendance.domain.StatusRules;
import vellero.selfattendance.repository.AttendanceRepository;
import vellero.selfattendance.repository.Repositories;
import vellero.selfattendance.repository.WorkTimeRepository;

/**
 * The day editor's In / Out time dialog: picks an in and an out time and a break, shows the time
 * worked, and can save the difference from the standard day as overtime.
 */
final class InOutTimeDialog {
    private InOutTimeDialog() {}

    /**
     * @param date  the selected day; nothing is shown when it is null
     * @param month the month, used for the day's status and shown in the title
     * @param dayOfMonth the day, used for the day's status and shown in the title
     * @param onChanged runs on the UI thread after a save or a delete, never after a cancel
     */
    static void show(Activity activity, String subjectId, String date, String month,
                     String dayOfMonth, Runnable onChanged) {
        // A null date returns without calling onChanged.
        if (date == null) return;
        WorkTimeRepository repository = new WorkTimeRepository(activity.getApplicationContext());
        // All repository access runs on WORK, so reads, saves and deletes from these dialogs
        // happen one at a time in submit order.
        WORK.execute(() -> {
            Start start = new Start();
            try {
                start.existing = repository.inOutOn(subjectId, date);
                // The break and standard minutes are only needed when an entry exists. Without
                // one, display shows a Toast and stops.
                if (start.existing != null) {
                    start.defaultBreak = repository.defaultBreakMinutes(subjectId, date);
                    start.standardMinutes = repository.standardMinutes(subjectId, date);
                }
                start.status = Repositories.attendance().getStatus(subjectId, month, dayOfMonth);
            } catch (RuntimeException e) {
                start.unavailable = true;
            }
            activity.runOnUiThread(
                    () -> display(activity, repository, subjectId, date, month, dayOfMonth, start, onChanged));
        });
    }

    /** Everything {@link #show} reads before it has anything to draw. */
    private static final class Start {
        WorkTimeRepository.InOut existing;
        int defaultBreak;
        int standardMinutes;
        String status = "";
        boolean unavailable;
    }

    private static void display(Activity activity, WorkTimeRepository repository,
                                String subjectId, String date, String month, String dayOfMonth,
                                Start start, Runnable onChanged) {
        // The activity may have closed while the background read was running.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // A null entry with no exception means the subject is not ready, so a different message is
        // shown.
        if (start.unavailable || start.existing == null) {
            Toast.makeText(activity, start.unavailable
                            ? "Work times can't be read on this phone right now."
                            : "This subject is still being set up. Try again in a few seconds.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        WorkTimeRepository.InOut existing = start.existing;
        View view = LayoutInflater.from(activity).inflate(R.layout.in_out_time_prompt, null);
        TextView title = view.findViewById(R.id.in_out_title);
        title.setText("In / Out time · " + dayOfMonth + " " + month);
        TextInputLayout inLayout = view.findViewById(R.id.in_out_in_layout);
        EditText inView = view.findViewById(R.id.in_out_in);
        EditText outView = view.findViewById(R.id.in_out_out);
        EditText breakView = view.findViewById(R.id.in_out_break);
        TextView worked = view.findViewById(R.id.in_out_worked);
        View overnight = view.findViewById(R.id.in_out_overnight);
        TextView sessions = view.findViewById(R.id.in_out_sessions);
        CheckBox saveOt = view.findViewById(R.id.in_out_use_ot);
        CheckBox markPresent = view.findViewById(R.id.in_out_mark_present);
        Button delete = view.findViewById(R.id.in_out_delete);
        Button cancel = view.findViewById(R.id.in_out_cancel);
        Button save = view.findViewById(R.id.in_out_save);

        // An unmarked day can be marked present together with the save.
        boolean promote = StatusRules.isUnmarked(start.status);
        // Delete is shown only when the entry already holds something to remove.
        delete.setVisibility(existing.any() ? View.VISIBLE : View.GONE);
        markPresent.setVisibility(promote ? View.VISIBLE : View.GONE);
        // When the checkbox is shown, it starts ticked.
        markPresent.setChecked(promote);

        if (existing.sessions > 1) {
            // The editor only has one in and one out time, so saving replaces the sessions with a single pair.
            sessions.setText("This day has " + existing.sessions + " work sessions: saving keeps one in time"
                    + " and one out time, the time between them counted as break.");
            sessions.setVisibility(View.VISIBLE);
        }

        // For a new entry, a subject's usual break arrives pre-filled, where it can still be changed.
        int breakStart = existing.any() ? existing.breakMinutes : start.defaultBreak;
        // A zero break leaves the field blank, and breakOf reads blank as 0.
        if (breakStart != 0) breakView.setText(String.valueOf(breakStart));

        // One-element holders so the nested handlers and the render can share the current times.
        Integer[] inHolder = new Integer[]{existing.inMinute};
        Integer[] outHolder = new Integer[]{existing.outMinute};
        // Copied into a final local so the lambdas can capture it.
        final int standardMinutes = start.standardMinutes;
        Runnable render = () -> {
            inView.setText(inHolder[0] == null ? "--:--" : clock(inHolder[0]));
            outView.setText(outHolder[0] == null ? "--:--" : clock(outHolder[0]));
            // A null result from worked means there is no total to show yet, so no overtime is
            // offered.
            Integer total = WorkTimeRepository.InOut.worked(
                    inHolder[0], outHolder[0], breakOf(breakView));
            worked.setText(total == null ? "Worked: choose both times"
                    : "Worked: " + Hours.formatMinutes(total));
            // Shown when the out time is not after the in time.
            overnight.setVisibility(inHolder[0] != null && outHolder[0] != null
                    && outHolder[0] <= inHolder[0] ? View.VISIBLE : View.GONE);
            // Example with standard 480: a total of 540 gives 60, which shows the "beyond" text. A
            // total of 420 gives -60, which shows "short of" with 60. A standard of zero or below
            // hides the box.
            Integer extra = total == null || standardMinutes <= 0 ? null : total - standardMinutes;
            if (extra == null || extra == 0) {
                saveOt.setVisibility(View.GONE);
                // Unticking the hidden box keeps an earlier tick from leaving a hidden box
                // checked.
                saveOt.setChecked(false);
            } else {
                saveOt.setVisibility(View.VISIBLE);
                saveOt.setText(extra > 0
                        ? "Save " + Hours.formatMinutes(extra) + " beyond " + Hours.formatMinutes(standardMinutes) + " as overtime"
                        : "Save " + Hours.formatMinutes(-extra) + " short of " + Hours.formatMinutes(standardMinutes) + " as negative overtime");
            }
        };
        // Runs once before the dialog opens, so the fields show the loaded times.
        render.run();
        // Recompute as the break is typed.
        breakView.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            // Runs after every edit, so the worked time follows each keystroke.
            @Override public void afterTextChanged(Editable s) { render.run(); }
        });

        AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();
        // With a transparent window background, only the inflated layout's own background is
        // visible.
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The picker opens at the current in time, or at the current clock time when there is
        // none. The error is cleared because save writes its messages to inLayout.
        inView.setOnClickListener(v -> pick(activity, inHolder[0], minute -> {
            inHolder[0] = minute;
            inLayout.setError(null);
            render.run();
        }));
        outView.setOnClickListener(v -> pick(activity, outHolder[0], minute -> {
            outHolder[0] = minute;
            // Also clears inLayout, because save places both of its messages there.
            inLayout.setError(null);
            render.run();
        }));
        cancel.setOnClickListener(v -> dialog.dismiss());
        // A RuntimeException from the delete is reported as UNAVAILABLE.
        delete.setOnClickListener(v -> WORK.execute(() -> {
            WorkTimeRepository.Problem problem;
            try {
                problem = repository.deleteInOut(subjectId, date);
            } catch (RuntimeException e) {
                problem = WorkTimeRepository.Problem.UNAVAILABLE;
            }
            WorkTimeRepository.Problem result = problem;
            activity.runOnUiThread(() -> finished(activity, dialog, result, onChanged));
        }));
        save.setOnClickListener(v -> {
            // An in time is required, but the out time may stay empty.
            if (inHolder[0] == null) {
                inLayout.setError(outHolder[0] == null ? "Choose an in time or an out time"
                        : "Choose the in time");
                return;
            }
            int breakMinutes = breakOf(breakView);
            Integer total = WorkTimeRepository.InOut.worked(
                    inHolder[0], outHolder[0], breakMinutes);
            final String otValue;
            // The overtime is recomputed here rather than taken from render, and it is saved only
            // if the box is both visible and ticked.
            if (saveOt.getVisibility() == View.VISIBLE && saveOt.isChecked()
                    && total != null && standardMinutes > 0 && total - standardMinutes != 0) {
                int minutes = total - standardMinutes;
                // Example: -75 minutes gives stored(1, 15, true), which splits the magnitude into
                // hours and minutes and flags the sign.
                otValue = Hours.stored(Math.abs(minutes) / 60, Math.abs(minutes) % 60, minutes < 0);
            } else {
                otValue = null;
            }
            boolean promotePresent = promote && markPresent.isChecked();
            // The values are copied before the background work, so picks made while saving don't
            // change what gets written.
            int in = inHolder[0];
            Integer out = outHolder[0];
            // Disabled until the result comes back, so a second tap can't start a second save.
            save.setEnabled(false);
            WORK.execute(() -> {
                WorkTimeRepository.Problem problem;
                boolean attendanceFailed = false;
                try {
                    WorkTimeRepository.Outcome outcome = repository.saveInOut(
                            subjectId, date, in, out, breakMinutes, TimeZone.getDefault());
                    problem = outcome.problem;
                    // Attendance changes only after the times are saved. Present is written before
                    // overtime, so getStatus reads the new status when the overtime status is
                    // chosen.
                    if (outcome.saved()) {
                        try {
                            AttendanceRepository attendance = Repositories.attendance();
                            if (promotePresent) attendance.addAttendance(month, dayOfMonth, "present", subjectId);
                            if (otValue != null) {
                                attendance.addOT(month, dayOfMonth, subjectId, otValue,
                                        StatusRules.overtimeStatusOnSave(
                                                attendance.getStatus(subjectId, month, dayOfMonth), true));
                            }
                        } catch (RuntimeException e) {
                            // The times are already saved, so only the attendance part is reported.
                            attendanceFailed = true;
                        }
                    }
                } catch (RuntimeException e) {
                    // A failure in saveInOut, or in any call before the attendance step, is
                    // reported as UNAVAILABLE.
                    problem = WorkTimeRepository.Problem.UNAVAILABLE;
                }
                WorkTimeRepository.Problem result = problem;
                boolean partial = attendanceFailed;
                activity.runOnUiThread(() -> {
                    // Re-enabled because an overlap keeps the dialog open for another try.
                    save.setEnabled(true);
                    finished(activity, dialog, result, onChanged);
                    // A partial failure still counts as a save: finished has already closed the
                    // dialog and run onChanged, and this Toast adds the attendance error.
                    if (partial && !activity.isFinishing() && !activity.isDestroyed()) {
                        Toast.makeText(activity, "Times saved, but attendance couldn't be updated.",
                                Toast.LENGTH_LONG).show();
                    }
                });
            });
        });
        dialog.show();
    }

    private static void finished(Activity activity, AlertDialog dialog,
                                 WorkTimeRepository.Problem problem, Runnable onChanged) {
        // Nothing is shown or run if the activity has closed, and onChanged is skipped as well.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (problem != null) {
            Toast.makeText(activity, message(problem), Toast.LENGTH_LONG).show();
            // Only an overlap leaves the dialog open, so the times can be changed.
            if (problem != WorkTimeRepository.Problem.OVERLAPS) dialog.dismiss();
            return;
        }
        // On success, the dialog closes first and onChanged runs after it.
        dialog.dismiss();
        onChanged.run();
    }

    /** The Toast for each {@link WorkTimeRepository.Problem}. */
    static String message(WorkTimeRepository.Problem problem) {
        // UNAVAILABLE and any other value not listed fall to the default message.
        switch (problem) {
            case NOT_READY: return "This subject is still being set up. Try again in a few seconds.";
            case OVERLAPS: return "These times overlap another day's In / Out time.";
            default: return "Work times can't be saved on this phone right now.";
        }
    }

    /** A minute of the day as 12-hour clock text, like "3:05 AM". */
    static String clock(int minute) {
        // Example: 185 gives 3:05 AM, 0 gives 12:00 AM, and 750 gives 12:30 PM.
        int hour = minute / 60;
        int minuteOfHour = minute % 60;
        String suffix = hour < 12 ? "AM" : "PM";
        int hour12 = hour % 12;
        if (hour12 == 0) hour12 = 12;
        // Locale.ROOT keeps the zero-padded minutes in ASCII digits whatever the device locale.
        return hour12 + ":" + String.format(Locale.ROOT, "%02d", minuteOfHour) + " " + suffix;
    }

    /** An invalid or blank break simply counts as none. */
    private static int breakOf(EditText view) {
        try {
            int value = Integer.parseInt(view.getText().toString().trim());
            // Clamped to one day. For example, "90" gives 90, "-5" gives 0, and "2000" gives 1440.
            // A number too large for an int throws and returns 0.
            return Math.max(0, Math.min(1440, value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * One thread shared by every dialog, so tasks never run at the same time.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    private interface Picked { void picked(int minute); }

    private static void pick(Activity activity, Integer current, Picked picked) {
        Calendar now = Calendar.getInstance();
        // Example: at 14:07 the start is 847, which the picker receives as 847 / 60 = 14 and 847 %
        // 60 = 7. The false argument opens the 12-hour picker.
        int minute = current != null ? current : now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        new TimePickerDialog(activity,
                (view, hour, minutePart) -> picked.picked(hour * 60 + minutePart),
                minute / 60, minute % 60, false).show();
    }
}
