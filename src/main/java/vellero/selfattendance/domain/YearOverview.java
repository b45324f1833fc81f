package vellero.selfattendance.domain;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import vellero.selfattendance.model.Attendance;

/**
 * The whole-year calendar and its leave breakdown.
 *
 * <p>A status counts as leave when it is PL, CL, SL or Leave. Rows are matched by their
 * "Mon yyyy" label; September also matches "Sept".
 */
public final class YearOverview {

    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
            "Aug", "Sep", "Oct", "Nov", "Dec"};

    private YearOverview() {}

    private static Integer dayOf(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            int d = Integer.parseInt(raw.trim());
            // Only checks 1 to 31, not the month's length, so a day of 31 is kept for any month.
            return d >= 1 && d <= 31 ? d : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Whether a status counts as leave: PL, CL, SL or Leave, in any case. */
    public static boolean isLeave(String status) {
        // Locale.ROOT keeps the case folding the same on every device locale. A null status is not
        // leave.
        String s = status == null ? "" : status.toLowerCase(Locale.ROOT);
        return s.equals("pl") || s.equals("cl") || s.equals("sl") || s.equals("leave");
    }

    public static int leaves(Map<Integer, String> statusByDay) {
        int n = 0;
        for (String s : statusByDay.values()) {
            if (isLeave(s)) {
                n++;
            }
        }
        return n;
    }

    public static String monthName(int month) {
        // month must be 1 to 12. Any other value throws ArrayIndexOutOfBoundsException.
        return MONTHS[month - 1];
    }

    public static String monthYear(int year, int month) {
        return MONTHS[month - 1] + " " + year;
    }

    /** Percentage for a month card, or null when no present, absent or half day is counted. */
    public static Float percent(AttendanceSummary summary) {
        int days = summary.present + summary.absent + summary.halfDays;
        // Returns null exactly when the denominator would be zero, so there is no division by
        // zero.
        return days == 0 ? null : (summary.present + summary.halfDayCredit) / days * 100f;
    }

    /** Day-of-month → status for one month, from the full-year row list. */
    public static Map<Integer, String> statusByDay(List<Attendance> all, int year, int month) {
        String key = monthYear(year, month);
        // "Sep 2024" also matches "Sept 2024". For other months alias is null, and equals(null) is
        // always false.
        String alias = key.startsWith("Sep ") ? key.replace("Sep", "Sept") : null;
        Map<Integer, String> result = new HashMap<>();
        for (Attendance a : all) {
            String monthYear = a.getMonthYear();
            if (monthYear == null || !(monthYear.equals(key) || monthYear.equals(alias))) {
                continue;
            }
            Integer day = dayOf(a.getDay());
            if (day == null || result.containsKey(day)) {
                continue; // first row wins
            }
            // A null status is stored as "", so every key maps to a non-null value.
            result.put(day, a.getStatus() == null ? "" : a.getStatus());
        }
        return Collections.unmodifiableMap(result);
    }
}
