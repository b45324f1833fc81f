package vellero.selfattendance;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vellero.selfattendance.data.DisplayPrefs;
import vellero.selfattendance.domain.AttendanceColors;
import vellero.selfattendance.domain.CellLook;
import vellero.selfattendance.domain.Hours;
import vellero.selfattendance.domain.Money;
import vellero.selfattendance.domain.SalaryAdjustment;
import vellero.selfattendance.domain.Shift;
import vellero.selfattendance.domain.ShiftInfo;
import vellero.selfattendance.domain.ShiftLabels;
import vellero.selfattendance.repository.Repositories;
import vellero.selfattendance.repository.SalaryRepository;
import vellero.selfattendance.repository.ShiftRepository;
import vellero.selfattendance.repository.WorkTimeRepository;

/**
 * The read-only card showing what is saved for one day: its status, shift, In/Out time,
 * overtime, holiday or weekly off, salary entries and note. The shift, In/Out and salary reads
 * run off the UI thread; the card opens once they are in.
 */
final class DayRecordDialog {

    private static final ExecutorService WORK =
            Executors.newSingleThreadExecutor();

    /** The day's saved values, gathered for the card. */
    private static final class Record {
        /**
         * These start as "" so the display code can test isEmpty without null checks.
         */
        String status = "";
        String ot = "";
        String note = "";
        /**
         * Null when the read failed, or when no ISO date was given. The matching row is then left
         * out.
         */
        ShiftInfo shift;
        WorkTimeRepository.InOut inOut;
        /** This day's salary entries; empty when none were logged that day. */
        final List<SalaryAdjustment> money = new ArrayList<>();
    }

    private DayRecordDialog() {
    }

    /** The colour a stored status is shown in. */
    static int statusColor(Context context, String status) {
        // Root locale keeps lower-casing independent of the device language. A null status is
        // treated as "".
        String s = status == null ? "" : status.toLowerCase(Locale.ROOT);
        AttendanceColors colors = DisplayPrefs.colors(context);
        switch (s) {
            case "present":
            case "presentot":
                return colors.present;
            case "otonly":
                // Overtime alone is not counted as present, so it gets its own colour.
                return CellLook.OVERTIME;
            case "half day":
                return colors.halfDay;
            case "absent":
                return colors.absent;
            case "week off":
            case "holiday":
                return CellLook.HOLIDAY_TEXT;
            case "sl":
            case "cl":
            case "pl":
            case "leave":
                return CellLook.LEAVE_TEXT;
            default:
                // A shifted present ("Present (A)") is present-coloured. Anything else is neutral.
                return shiftOf(status) != null ? colors.present : Color.GRAY;
        }
    }

    /** Returns the short readable name for a stored status; any shifted present reads "Present". */
    static String statusLabel(String status) {
        String s = status == null ? "" : status.toLowerCase(Locale.ROOT);
        switch (s) {
            case "present":   return "Present";
            case "otonly":    return "Overtime only";
            case "presentot": return "Present";
            case "half day":  return "Half Day";
            case "absent":    return "Absent";
            case "week off":  return "Weekly Off";
            case "holiday":   return "Holiday";
            case "sl":        return "Sick leave";
            case "cl":        return "Casual leave";
            case "pl":        return "Privileged leave";
            case "leave":     return "Other leave";
            case "":
            // Both an empty status and the "not set" placeholder read as unmarked.
            case "not set":   return "Not marked";
            // An unrecognised status is shown as stored, in its original case.
            default:          return shiftOf(status) != null ? "Present" : status;
        }
    }

    /** The shift leg a present-status letter names, or {@code null} when the status is not one. */
    @Nullable
    static Shift shiftOf(String status) {
        String s = status == null ? "" : status.toLowerCase(Locale.ROOT);
        // Accepts "present" plus one letter (8 characters, e.g. "PresentB") or plus a letter and
        // "ot" (10 characters, e.g. "presentbot"). Plain "presentot" is 9 characters and is
        // rejected here.
        if (!s.startsWith("present") || !(s.length() == 8 || (s.length() == 10 && s.endsWith("ot")))) {
            return null;
        }
        // The letter at index 7 is upper-cased before the lookup. The result is whatever
        // fromLegacyLetter returns for it.
        return Shift.fromLegacyLetter(s.substring(7, 8).toUpperCase(Locale.ROOT));
    }

    /** Whether a stored status says overtime was worked. */
    static boolean overtimeStatus(String status) {
        String s = status == null ? "" : status.toLowerCase(Locale.ROOT);
        // "presentot" and "otonly" are matched directly because shiftOf rejects both.
        return s.equals("presentot") || s.equals("otonly") || (shiftOf(status) != null && s.endsWith("ot"));
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static String weekday(String isoDate) {
        // Needs at least "yyyy-MM-dd". Characters after the tenth are ignored.
        if (isoDate == null || isoDate.length() < 10) {
            return null;
        }
        try {
            Calendar day = Calendar.getInstance();
            // clear() zeroes the time fields. Calendar months are 0-based, so "2026-12-13" is set
            // as month 11.
            day.clear();
            day.set(Integer.parseInt(isoDate.substring(0, 4)),
                    Integer.parseInt(isoDate.substring(5, 7)) - 1,
                    Integer.parseInt(isoDate.substring(8, 10)));
            // The weekday name follows the device's default locale.
            return new SimpleDateFormat("EEEE", Locale.getDefault()).format(day.getTime());
        } catch (NumberFormatException malformed) {
            return null;
        }
    }

    /**
     * Gathers the day's record and opens the card once it is in. The status, OT and note reads
     * run on the caller's thread; the shift, In/Out and salary reads run on the worker.
     *
     * @param isoDate the day as ISO ("2026-12-13") for the shift, In/Out and salary reads;
     *                {@code null} skips all three
     * @param displayDate the day as shown in the card's title
     * @param holidayName holiday note, or {@code null}
     * @param weeklyOff whether the day is a configured weekly off; it gets its own row because a
     *                  weekly off is not a marked status.
     */
    static void show(final Activity activity, final String employeeName, final String month,
                     final String day, final String isoDate, final String displayDate,
                     final String holidayName, final boolean weeklyOff) {
        // Status, OT and note are read on the caller's thread before the worker starts. nonNull
        // keeps them non-null for the display code.
        Record record = new Record();
        record.status = nonNull(Repositories.attendance().getStatus(employeeName, month, day));
        record.ot = nonNull(Repositories.attendance().getOT(month, day, employeeName));
        record.note = nonNull(Repositories.attendance().getNote(month, day, employeeName));
        Context appContext = activity.getApplicationContext();
        // The worker fills the record, and the UI thread only reads it after runOnUiThread, once
        // the worker has finished writing.
        WORK.execute(() -> {
            // The shift, In/Out and salary reads are keyed by the ISO date; without one they are
            // skipped and their rows never show.
            if (isoDate != null) {
                try {
                    record.shift = new ShiftRepository(appContext).dayShift(employeeName, isoDate);
                } catch (RuntimeException ignored) {
                    record.shift = null;
                }
                try {
                    record.inOut = new WorkTimeRepository(appContext).inOutOn(employeeName, isoDate);
                } catch (RuntimeException ignored) {
                    record.inOut = null;
                }
                try {
                    // A read failure leaves the salary rows out rather than costing the whole card.
                    List<SalaryAdjustment> log = new SalaryRepository(appContext).adjustments(employeeName);
                    if (log != null) {
                        for (SalaryAdjustment adjustment : log) {
                            // Only entries whose ISO date matches this day exactly are kept.
                            if (isoDate.equals(adjustment.isoDate)) {
                                record.money.add(adjustment);
                            }
                        }
                    }
                } catch (RuntimeException ignored) {
                    // No salary rows.
                }
            }
            activity.runOnUiThread(() -> {
                // The card is not shown if the activity finished while the reads ran.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    display(activity, record, employeeName, isoDate, displayDate, holidayName, weeklyOff);
                }
            });
        });
    }

    private static void display(Activity activity, Record record, String employeeName,
                                String isoDate, String displayDate, String holidayName, boolean weeklyOff) {
        ShiftLabels labels = DisplayPrefs.shiftLabels(activity);
        LinearLayout content = PromptParts.box(activity);

        // Without a readable date, the subtitle is just the employee name.
        String weekday = weekday(isoDate);
        TextView subtitle = PromptParts.intro(activity,
                (weekday == null ? "" : weekday + " \u00b7 ") + employeeName);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        content.addView(subtitle);

        // The colour is decoration; the pill's contentDescription carries the meaning.
        TextView status = PromptParts.pill(activity, statusLabel(record.status),
                statusColor(activity, record.status));
        status.setContentDescription(attendance(record.status, labels));
        LinearLayout.LayoutParams pillParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pillParams.gravity = Gravity.CENTER_HORIZONTAL;
        pillParams.setMargins(0, AppPrompt.dp(activity, 2), 0, AppPrompt.dp(activity, 10));
        content.addView(status, pillParams);

        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setBackgroundResource(R.drawable.subject_row_border);
        int rowPadding = AppPrompt.dp(activity, 12);
        rows.setPadding(rowPadding, AppPrompt.dp(activity, 4), rowPadding, AppPrompt.dp(activity, 4));

        // The shift comes first. A saved shift shows its designed hours beside its name.
        if (record.shift != null) {
            // A shift with empty hours gets no detail line.
            rows.addView(row(activity, R.drawable.ic_schedule, "Shift",
                    record.shift.name,
                    record.shift.hours().isEmpty()
                            ? null
                            : ShiftDialogs.hoursText(record.shift.startMinute, record.shift.endMinute)));
        } else {
            // A legacy A/B/C day carries its shift in its own status.
            Shift legacy = shiftOf(record.status);
            if (legacy != null) {
                rows.addView(row(activity, R.drawable.ic_schedule, "Shift", labels.name(legacy), null));
            }
        }

        // In and Out share one row; break and worked time go on its second line.
        if (record.inOut != null && record.inOut.any()) {
            String in = record.inOut.inMinute == null
                    ? "not set"
                    : InOutTimeDialog.clock(record.inOut.inMinute);
            String out = record.inOut.outMinute == null
                    ? "not set"
                    : InOutTimeDialog.clock(record.inOut.outMinute);
            StringBuilder detail = new StringBuilder();
            // Zero or negative break minutes are not shown.
            if (record.inOut.breakMinutes > 0) {
                detail.append("Break ").append(record.inOut.breakMinutes).append(" min");
            }
            Integer worked = record.inOut.workedMinutes();
            // Without a worked total, the detail holds at most the break.
            if (worked != null) {
                detail.append(detail.length() == 0 ? "" : " · ")
                        .append("Worked ").append(Hours.formatMinutes(worked));
            }
            rows.addView(row(activity, R.drawable.ic_login_logout, "In / Out time",
                    "In " + in + "  →  Out " + out,
                    detail.length() == 0 ? null : detail.toString()));
        }

        // Overtime: non-zero hours show as hours (negative ones as short hours), unparsable text
        // shows as it is, and an overtime status with no hours saved says so.
        Float otHours = Hours.parse(record.ot);
        // Empty text and the "not set" placeholder both count as no overtime saved.
        boolean otSet = !record.ot.isEmpty() && !record.ot.equalsIgnoreCase("not set");
        // Zero hours show no row. Negative hours show under "Short hours" with the sign dropped,
        // so -1.5 is formatted from 1.5.
        if (otHours != null && otHours != 0 && otSet) {
            boolean short_ = otHours < 0;
            rows.addView(row(activity, R.drawable.ic_ot, short_ ? "Short hours" : "Overtime",
                    Hours.format(Math.abs(otHours)), null));
        } else if (otSet && otHours == null) {
            rows.addView(row(activity, R.drawable.ic_ot, "Overtime", record.ot, null));
        } else if (!otSet && overtimeStatus(record.status)) {
            rows.addView(row(activity, R.drawable.ic_ot, "Overtime", "Yes", "Its hours aren't set"));
        }

        // A holiday takes precedence, so a holiday on a weekly off shows only the holiday row.
        if (holidayName != null) {
            rows.addView(row(activity, R.drawable.ic_today, "Holiday", holidayName, null));
        } else if (weeklyOff) {
            rows.addView(row(activity, R.drawable.ic_weekly_off, "Weekly off",
                    "This day is a weekly off", null));
        }

        // Salary entries dated this day, each under its own kind's label.
        for (SalaryAdjustment adjustment : record.money) {
            rows.addView(row(activity, R.drawable.ic_wallet, adjustment.kind.label,
                    Money.rupees(adjustment.amount),
                    adjustment.note == null || adjustment.note.isEmpty() ? null : adjustment.note));
        }

        // The note, unless it is blank or the "not set" placeholder.
        if (!record.note.isEmpty() && !record.note.equalsIgnoreCase("not set")) {
            rows.addView(row(activity, R.drawable.ic_note, "Note", record.note, null));
        }

        // With no rows at all, a quiet line says nothing else is saved instead of an empty box.
        if (rows.getChildCount() > 0) {
            LinearLayout.LayoutParams rowsParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int side = AppPrompt.dp(activity, 8);
            rowsParams.setMargins(side, 0, side, 0);
            content.addView(rows, rowsParams);
        } else {
            TextView empty = PromptParts.note(activity, "Nothing else is saved for this day.");
            empty.setGravity(Gravity.CENTER);
            empty.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            content.addView(empty);
        }

        new AppPrompt(activity)
                .setIcon(R.drawable.info_image)
                .setTitle(displayDate)
                .setView(content)
                .setPositiveButton("OK", null)
                .show();
    }

    private static View row(Activity activity, int iconRes, String label, CharSequence value,
                            @Nullable CharSequence detail) {
        LinearLayout line = new LinearLayout(activity);
        line.setOrientation(LinearLayout.HORIZONTAL);
        int rowPadding = AppPrompt.dp(activity, 8);
        line.setPadding(0, rowPadding, 0, rowPadding);

        ImageView icon = new ImageView(activity);
        icon.setImageResource(iconRes);
        // The label next to it carries the meaning.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        int iconSize = AppPrompt.dp(activity, 22);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.setMargins(0, AppPrompt.dp(activity, 2), AppPrompt.dp(activity, 12), 0);
        line.addView(icon, iconParams);

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);

        TextView labelView = new TextView(activity);
        labelView.setText(label);
        // setTextSize with one argument is in sp, so these sizes follow the user's font scale.
        labelView.setTextSize(13);
        labelView.setTypeface(AppPrompt.font(activity), Typeface.BOLD);
        labelView.setTextColor(ContextCompat.getColor(activity, R.color.text_secondary));
        column.addView(labelView);

        // The value is selectable so it can be copied.
        TextView valueView = new TextView(activity);
        valueView.setText(value);
        valueView.setTextSize(16);
        valueView.setTypeface(AppPrompt.font(activity));
        valueView.setTextColor(ContextCompat.getColor(activity, R.color.text_primary));
        valueView.setTextIsSelectable(true);
        column.addView(valueView);

        // An optional quieter second line.
        if (detail != null && detail.length() > 0) {
            TextView detailView = new TextView(activity);
            detailView.setText(detail);
            detailView.setTextSize(13);
            detailView.setTypeface(AppPrompt.font(activity));
            detailView.setTextColor(ContextCompat.getColor(activity, R.color.text_secondary));
            column.addView(detailView);
        }

        // Zero width with weight 1 lets the text column take whatever width the icon leaves.
        line.addView(column, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return line;
    }

    /**
     * The full wording of a stored status, used as the pill's content description. A shifted
     * present names the shift by its user-set label.
     */
    static String attendance(String status, ShiftLabels labels) {
        // The raw text is kept so the fallback returns the status in its stored case.
        String raw = status == null ? "" : status;
        String s = raw.toLowerCase(Locale.ROOT);
        switch (s) {
            case "present":    return "Present";
            case "presentot":  return "Present, with overtime";
            case "otonly":     return "Overtime only (not counted as present)";
            case "half day":   return "Half Day";
            case "absent":     return "Absent";
            case "week off":   return "Weekly Off";
            case "holiday":    return "Holiday";
            case "sl":         return "Sick leave";
            case "cl":         return "Casual leave";
            case "pl":         return "Privileged leave";
            case "leave":      return "Other leave";
            case "":
            case "not set":    return "Nothing marked";
            default: {
                // "Present (A)" / "Present (B)OT": name the shift, adding the overtime words for
                // the OT suffix; anything else falls back to the raw text.
                Shift shift = shiftOf(raw);
                if (shift != null) {
                    // The " with overtime" words are added only for the 10-character "ot" form
                    // that shiftOf accepts.
                    return "Present, " + labels.name(shift) + " shift"
                            + (s.endsWith("ot") ? ", with overtime" : "");
                }
                return raw;
            }
        }
    }
}
