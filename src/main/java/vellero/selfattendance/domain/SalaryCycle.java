package vellero.selfattendance.domain;

/**
 * The stretch of dates one paycheck covers, for a cycle that starts on {@code startDay} of a
 * month: starting on the 16th, the 16th of one month through the 15th of the next.
 */
public final class SalaryCycle {

    public final String from;
    public final String to;

    /** The day of the month the cycle starts on, 1 to 31. */
    public final int startDay;

    private SalaryCycle(int startDay, String from, String to) {
        this.startDay = startDay;
        this.from = from;
        this.to = to;
    }

    private static void check(int startDay) {
        if (startDay < 1 || startDay > 31) {
            throw new IllegalArgumentException("a cycle starts on a day from 1 to 31");
        }
    }

    /**
     * The cycle a date falls in: the one starting this month when the date is on or past its
     * start day, otherwise the one that started last month.
     */
    public static SalaryCycle containing(String isoDate, int startDay) {
        check(startDay);
        // Reads fixed positions of a zero-padded yyyy-MM-dd string. Any other shape throws or
        // reads the wrong digits.
        int year = Integer.parseInt(isoDate.substring(0, 4));
        int month = Integer.parseInt(isoDate.substring(5, 7));
        int day = Integer.parseInt(isoDate.substring(8, 10));
        // Compared against the clamped start: with a start day of 31, 28 Feb 2023 opens a new
        // cycle instead of falling in January's.
        return day >= startIn(year, month, startDay)
                ? startingIn(year, month, startDay)
                : startingIn(month - 1 < 1 ? year - 1 : year, month - 1 < 1 ? 12 : month - 1, startDay);
    }

    /** Days in a month -- how a start day of 31 becomes the 30th or 28th when it must. */
    public static int daysInMonth(int year, int month) {
        java.util.GregorianCalendar c = utc();
        // Calendar months count from 0, so the month is shifted down by one here.
        c.set(year, month - 1, 1);
        return c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
    }

    /**
     * The cycle ending inside the given month: the calendar month for a start day of 1,
     * otherwise the cycle that started the month before.
     */
    public static SalaryCycle endingIn(int year, int month, int startDay) {
        check(startDay);
        // For example, endingIn(2024, 3, 16) gives 2024-02-16 through 2024-03-15.
        return startDay == 1 ? startingIn(year, month, 1)
                : startingIn(month == 1 ? year - 1 : year, month == 1 ? 12 : month - 1, startDay);
    }

    private static String iso(int y, int m, int d) {
        return String.format(java.util.Locale.US, "%04d-%02d-%02d", y, m, d);
    }

    /** @param isoDate an {@code yyyy-MM-dd} date @param days +1 for the next day, -1 the previous */
    private static String plusDays(String isoDate, int days) {
        java.util.GregorianCalendar c = utc();
        c.setTimeInMillis(utcMs(isoDate));
        c.add(java.util.Calendar.DAY_OF_MONTH, days);
        return iso(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1,
                c.get(java.util.Calendar.DAY_OF_MONTH));
    }

    /** The day this cycle starts on in a given month, with the day counting back to a short month's last day. */
    public static int startIn(int year, int month, int startDay) {
        return Math.min(startDay, daysInMonth(year, month));
    }

    /**
     * The cycle that starts in the given month, ending the day before the next month's start.
     * A start day of 31 falls on the last day of a short month.
     */
    public static SalaryCycle startingIn(int year, int month, int startDay) {
        check(startDay);
        int nextYear = month == 12 ? year + 1 : year;
        int nextMonth = month == 12 ? 1 : month + 1;
        // The end is the day before next month's clamped start. For start day 31 in January 2023,
        // February starts on the 28th, so the cycle runs 2023-01-31 to 2023-02-27.
        return new SalaryCycle(startDay, iso(year, month, startIn(year, month, startDay)),
                plusDays(iso(nextYear, nextMonth, startIn(nextYear, nextMonth, startDay)), -1));
    }

    /** A cleared UTC calendar -- dates only, no time of day. */
    private static java.util.GregorianCalendar utc() {
        java.util.GregorianCalendar c = new java.util.GregorianCalendar(
                java.util.TimeZone.getTimeZone("UTC"), java.util.Locale.US);
        // Clearing drops the current time of day, so each date sits at midnight UTC and the day
        // difference in days() divides exactly.
        c.clear();
        return c;
    }

    private static long utcMs(String isoDate) {
        java.util.GregorianCalendar c = utc();
        c.set(Integer.parseInt(isoDate.substring(0, 4)),
                Integer.parseInt(isoDate.substring(5, 7)) - 1,
                Integer.parseInt(isoDate.substring(8, 10)));
        return c.getTimeInMillis();
    }

    public boolean contains(String isoDate) {
        // Plain string comparison works because zero-padded yyyy-MM-dd sorts in date order.
        return isoDate.compareTo(from) >= 0 && isoDate.compareTo(to) <= 0;
    }

    /** Days in the cycle, both ends included. */
    public int days() {
        // UTC has no daylight-saving shifts, so every day is exactly 86,400,000 ms. 2024-01-16 to
        // 2024-02-15 gives 31.
        return (int) ((utcMs(to) - utcMs(from)) / 86_400_000L) + 1;
    }
}
