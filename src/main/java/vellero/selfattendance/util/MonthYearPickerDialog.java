/*
 * Builds, but does not show, an AlertDialog around two NumberPickers; the caller sets a listener
 * and then shows the returned dialog. Month values run 0 to 11 and display the MONTHS labels, so a
 * value matches Calendar.MONTH directly.
 */
package vellero.selfattendance.util;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;

import vellero.selfattendance.R;

/**
 * A month and year picker (layout date_picker_dialog). It opens on the current month; OK hands the
 * picked year, the 0-based month and day 1 to the listener.
 */
public class MonthYearPickerDialog {

    public interface Listener {
        void onDateSet(int year, int month, int day);
    }

    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    /** How many years before and after the current one can be picked. */
    private static final int YEARS = 50;

    /**
     * This may be null, in which case OK only dismisses the dialog.
     */
    private Listener listener;

    public MonthYearPickerDialog() {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public AlertDialog onCreateDialog(Activity activity) {
        // The view is inflated with no parent because AlertDialog.Builder.setView attaches it.
        View view = LayoutInflater.from(activity).inflate(R.layout.date_picker_dialog, null);
        NumberPicker monthPicker = view.findViewById(R.id.picker_month);
        NumberPicker yearPicker = view.findViewById(R.id.picker_year);
        Calendar now = Calendar.getInstance();

        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        monthPicker.setDisplayedValues(MONTHS);
        monthPicker.setValue(now.get(Calendar.MONTH));

        // The year range spans 101 years with the current year in the middle, for example 50
        // before it through 50 after.
        int year = now.get(Calendar.YEAR);
        yearPicker.setMinValue(year - YEARS);
        yearPicker.setMaxValue(year + YEARS);
        // Without wrapping, scrolling past either end stops instead of jumping to the other end.
        yearPicker.setWrapSelectorWheel(false);
        yearPicker.setValue(year);

        // The dialog is created before the button listeners are set because both lambdas capture
        // it to dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();
        view.findViewById(R.id.prompt_month_year_picker_cancel).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.prompt_month_year_picker_ok).setOnClickListener(v -> {
            if (listener != null) {
                // The day is always 1, since only a month is picked.
                listener.onDateSet(yearPicker.getValue(), monthPicker.getValue(), 1);
            }
            dialog.dismiss();
        });
        return dialog;
    }
}
