/*
 * Shows a prompt for one subject, date and period that loads any stored overtime into hours and
 * minutes fields and a short toggle. It then saves, deletes or cancels that overtime through the
 * attendance repository. show reads the status and the stored value first and lets StatusRules
 * decide whether to ask about counting the day as present, and which status to store on save or
 * delete. Save checks the numbers with parse before writing the value built by Hours.stored. Each
 * of cancel, save and delete hides the keyboard and cancels the dialog through close; save and
 * delete then run refresh and may report an event.
 */
package vellero.selfattendance;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import vellero.selfattendance.domain.Hours;
import vellero.selfattendance.domain.StatusRules;
import vellero.selfattendance.repository.AttendanceRepository;
import vellero.selfattendance.repository.Repositories;

/**
 * Prompt for adding, editing or deleting the overtime of one day and period.
 */
public final class OvertimeDialog {

    /** Receives the name of the event that happened in the prompt. */
    public interface Reporter { void report(String event); }

    private OvertimeDialog() {}

    /** Clears the errors of both fields whenever this field is edited. */
    private static void clearErrorOnEdit(EditText field, TextInputLayout hoursLayout, TextInputLayout minutesLayout) {
        // Both layouts are cleared, because a save error can sit on either field while the user is
        // fixing the other one.
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                hoursLayout.setError(null);
                minutesLayout.setError(null);
            }
        });
    }

    /** Hides the keyboard and cancels the dialog. */
    private static void close(Activity activity, AlertDialog dialog, View focused) {
        // The keyboard is hidden using the window token of the tapped view, before the dialog goes
        // away.
        InputMethodManager keyboard =
                (InputMethodManager) activity.getSystemService(
                        android.content.Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) {
            keyboard.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        // cancel is used rather than dismiss, so any cancel listener set on the dialog also runs.
        dialog.cancel();
    }

    /** Empty input reads as 0, input that is not a number as null. */
    static Integer parse(String raw) {
        // Trimming lets " 5 " read as 5; a blank field gives 0, and text such as "5h" gives null.
        String value = raw.trim();

        if (value.isEmpty()) {
            return 0;
        }

        try {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException error) {
            return null;
        }
    }

    /**
     * Returns the dialog already shown. refresh is run after every save and delete, while reporter
     * may be null.
     */
    public static AlertDialog show(Activity activity, String subject, String attendedDate,
                            String period, boolean askCountAsPresent,
                            Runnable refresh, Reporter reporter) {
        AttendanceRepository attendance = Repositories.attendance();
        String status = attendance.getStatus(subject, attendedDate, period);
        String recordedOt = attendance.getOT(attendedDate, period, subject);
        // currentHours is null when nothing parseable is stored; it decides between the add title
        // and prefilling the fields.
        Float currentHours = Hours.parse(recordedOt);

        View promptView = LayoutInflater.from(activity).inflate(R.layout.ot_hours_prompt, null);
        TextView heading = promptView.findViewById(R.id.ot_hours_title);
        TextInputLayout hoursLayout = promptView.findViewById(R.id.ot_hours_layout);
        TextInputLayout minutesLayout = promptView.findViewById(R.id.ot_minutes_layout);
        EditText hoursInput = promptView.findViewById(R.id.ot_hours_input);
        EditText minutesInput = promptView.findViewById(R.id.ot_minutes_input);
        CheckBox shortToggle = promptView.findViewById(R.id.ot_hours_short);
        CheckBox countAsPresent = promptView.findViewById(R.id.ot_hours_count_present);
        View helpText = promptView.findViewById(R.id.ot_hours_count_present_hint);
        Button deleteButton = promptView.findViewById(R.id.ot_hours_delete);
        Button cancelButton = promptView.findViewById(R.id.ot_hours_cancel);
        Button saveButton = promptView.findViewById(R.id.ot_hours_save);

        // Dynamic dialog title based on whether it's Add or Edit
        heading.setText(currentHours == null ? "Add OverTime" : "OverTime");

        if (currentHours != null) {
            Hours.Parts parts = Hours.split(currentHours);
            hoursInput.setText(String.valueOf(parts.hours));

            // The minutes field stays empty for zero minutes, which parse reads back as 0 on save.
            if (parts.minutes != 0) {
                minutesInput.setText(String.valueOf(parts.minutes));
            }

            // The short toggle is checked when the stored value is negative.
            shortToggle.setChecked(parts.negative);
        }

        // The count-as-present box and its hint appear only for statuses StatusRules asks about.
        boolean askCountAsPresentQuestion = StatusRules.asksCountAsPresent(status);
        countAsPresent.setVisibility(askCountAsPresentQuestion ? View.VISIBLE : View.GONE);
        helpText.setVisibility(askCountAsPresentQuestion ? View.VISIBLE : View.GONE);
        // Status rules decide the default of the count-as-present box from the status and the setting
        countAsPresent.setChecked(StatusRules.defaultCountAsPresent(status, askCountAsPresent));

        // Delete is only offered when overtime is already stored.
        deleteButton.setVisibility(recordedOt.isEmpty() ? View.GONE : View.VISIBLE);

        AlertDialog dialog = new AlertDialog.Builder(activity).setView(promptView).create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // The keyboard is shown on opening, so the hours field can be typed into at once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        // Touches outside the dialog don't close it.
        dialog.setCanceledOnTouchOutside(false);
        hoursInput.requestFocus();
        clearErrorOnEdit(hoursInput, hoursLayout, minutesLayout);
        clearErrorOnEdit(minutesInput, hoursLayout, minutesLayout);

        cancelButton.setOnClickListener(v -> close(activity, dialog, v));

        deleteButton.setOnClickListener(v -> {
            // StatusRules gives the status left once the overtime is gone; "not set" means nothing
            // remains.
            String statusAfterRemoval = StatusRules.statusAfterOvertimeRemoved(status);

            // If no status remains after removing the OT value, remove the attendance row
            // Else, update the status and clear the stored OT value.
            if ("not set".equals(statusAfterRemoval)) {
                attendance.deleteAttendance(attendedDate, period, subject);
            } else {
                // The row is kept with "not set" stored as its overtime and the status that
                // remains.
                attendance.addOT(attendedDate, period, subject, "not set", statusAfterRemoval);
            }

            close(activity, dialog, v);
            if (reporter != null) {
                reporter.report("OverTime Deleted");
            }
            refresh.run();
        });

        saveButton.setOnClickListener(v -> {
            Integer hours = parse(hoursInput.getText().toString());
            Integer minutes = parse(minutesInput.getText().toString());

            String error;
            if (hours != null && minutes != null) {
                // A minutes value over 59 is rejected on the minutes field and is not carried into
                // hours; for example, 75 fails here before the empty check.
                if (minutes > 59) {
                    minutesLayout.setError("Minutes must be between 0 and 59");
                    return;
                }
                // Both fields zero or blank count as empty; for example, hours "0" with blank
                // minutes parses to 0 and 0 and is rejected.
                error = hours == 0 && minutes == 0 ? "OverTime cannot be empty!" : null;
            } else {
                error = "Please enter numbers only";
            }
            if (error != null) {
                hoursLayout.setError(error);
                return;
            }

            // When the question is hidden, the day is saved as counted present, since the
            // condition becomes true.
            String overtimeStatus = StatusRules.overtimeStatusOnSave(status, !askCountAsPresentQuestion || countAsPresent.isChecked());
            attendance.addOT(attendedDate, period, subject, Hours.stored(hours, minutes, shortToggle.isChecked()), overtimeStatus);

            close(activity, dialog, v);
            // "OverTime Added" is reported only when no overtime was stored before, so saving an
            // edit reports nothing.
            if (reporter != null && recordedOt.isEmpty()) {
                reporter.report("OverTime Added");
            }
            refresh.run();
        });

        dialog.show();
        return dialog;
    }
}
