package vellero.selfattendance.domain;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Identity and calendar helpers.
 */
public final class Codes {

    public static final String SOURCE_LEGACY_PREFS = "LEGACY_PREFS";

    public static final String SOURCE_USER = "USER";

    private static final Pattern ISO_DATE = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}");

    private Codes() {
    }

    /**
     * True only for a real calendar date in ISO form between the years 1900 and
     * 2199, so '2026-02-30' is rejected.
     */
    public static boolean isValidIsoDate(String isoDate) {
        if (isoDate == null || !ISO_DATE.matcher(isoDate).matches()) {
            return false;
        }
        // The regex has already ensured these are all digits, so parseInt cannot throw.
        int year = Integer.parseInt(isoDate.substring(0, 4));
        int month = Integer.parseInt(isoDate.substring(5, 7));
        int day = Integer.parseInt(isoDate.substring(8, 10));
        if (year < 1900 || year > 2199) {
            return false;
        }
        GregorianCalendar candidate = new GregorianCalendar();
        // The calendar is non-lenient, so an out-of-range month or day throws in getTimeInMillis
        // instead of rolling over; 2026-02-30 does not become March 2.
        candidate.setLenient(false);
        candidate.clear();
        try {
            candidate.set(year, month - 1, day);
            candidate.getTimeInMillis();
            return true;
        } catch (IllegalArgumentException rejected) {
            return false;
        }
    }

    /** Renders year/month/day in the zero-padded ISO form, e.g. 2026-03-09. */
    public static String isoDate(int year, int month, int day) {
        // The month is 1-based here, unlike Calendar.MONTH. Locale.US keeps the digits ASCII. The
        // values are not checked.
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    /**
     * The day of the week under Android's convention: 1 = Sunday through
     * 7 = Saturday, matching {@code Calendar.SUNDAY..SATURDAY}.
     */
    public static int calendarDayOfWeek(String isoDate) {
        if (!isValidIsoDate(isoDate)) {
            throw new IllegalArgumentException("Not an ISO date");
        }
        // UTC keeps the weekday independent of the device's time zone. For example, 2026-03-09
        // gives 2, which is Monday.
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar.clear();
        // Calendar months are 0-based, hence the minus one.
        calendar.set(Integer.parseInt(isoDate.substring(0, 4)), Integer.parseInt(isoDate.substring(5, 7)) - 1,
                Integer.parseInt(isoDate.substring(8, 10)));
        return calendar.get(Calendar.DAY_OF_WEEK);
    }
}
