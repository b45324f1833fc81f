package vellero.selfattendance.domain;

/** One rule of a work schedule: from a date, with these working days and hours, until a date. */
public final class WorkScheduleRule {

    public String id;
    public String subjectId;

    /** First day the rule applies. */
    public String effectiveFrom;

    /** Last day the rule applies. */
    public String effectiveTo;

    /** Bitmask of working days; bit 0 is Monday. */
    public int workingDaysMask = 0b1111111;

    /** Expected working minutes on a working day. */
    public Integer expectedMinutes;

    public String source;

    public long createdAt;
    public long updatedAt;

    /** @param dayOfWeek a Calendar day of week, 1 (Sunday) to 7 (Saturday). */
    public boolean isWorkingDay(int dayOfWeek) {
        // Values outside 1 to 7 are never working days and are never shifted.
        return dayOfWeek >= 1 && dayOfWeek <= 7
                && (workingDaysMask & (1 << bitOfCalendarDay(dayOfWeek))) != 0;
    }

    /** Calendar's day-of-week has to be turned into a bit: Monday is bit 0. */
    public static int bitOfCalendarDay(int dayOfWeek) {
        // Worked values: Monday 2 gives 0, Saturday 7 gives 5, and Sunday 1 gives 6.
        return (dayOfWeek + 5) % 7;
    }

    /** All day-of-week bits set: working every day. */
    public static final int ALL_DAYS = 0b1111111;
}
