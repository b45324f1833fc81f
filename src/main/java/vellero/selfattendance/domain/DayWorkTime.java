package vellero.selfattendance.domain;

/**
 * One day's time figures, all in minutes: time at work, breaks, paid and worked time, and extra or short
 * time against an optional required length.
 */
public final class DayWorkTime {
    /** Minutes at work. */
    public final long atWorkMinutes;

    /** Recorded break minutes. */
    public final long recordedBreakMinutes;

    /** The unpaid part of the recorded breaks. */
    public final long recordedUnpaidMinutes;

    /** A fixed break, counted as unpaid unless {@link #fixedBreakPaid}. */
    public final long fixedBreakMinutes;

    /** Whether the fixed break is paid. */
    public final boolean fixedBreakPaid;
    /**
     * Required working minutes, or null when none are set. While null, extraMinutes() and
     * shortMinutes() are both 0.
     */
    public final Integer requiredMinutes;
    public final boolean weeklyOff;

    /** Name of the holiday on this day, or null. */
    public final String holidayName;

    public DayWorkTime(long atWorkMinutes, long recordedBreakMinutes, long recordedUnpaidMinutes,
                       long fixedBreakMinutes, boolean fixedBreakPaid) {
        // No required minutes, not a weekly off, and no holiday.
        this(atWorkMinutes, recordedBreakMinutes, recordedUnpaidMinutes, fixedBreakMinutes, fixedBreakPaid, null, false);
    }

    public DayWorkTime(long atWorkMinutes, long recordedBreakMinutes, long recordedUnpaidMinutes,
                       long fixedBreakMinutes, boolean fixedBreakPaid, Integer requiredMinutes, boolean weeklyOff) {
        this(atWorkMinutes, recordedBreakMinutes, recordedUnpaidMinutes, fixedBreakMinutes,
                fixedBreakPaid, requiredMinutes, weeklyOff, null);
    }

    public DayWorkTime(long atWorkMinutes, long recordedBreakMinutes, long recordedUnpaidMinutes,
                       long fixedBreakMinutes, boolean fixedBreakPaid, Integer requiredMinutes, boolean weeklyOff,
                       String holidayName) {
        this.atWorkMinutes = atWorkMinutes;
        this.recordedBreakMinutes = recordedBreakMinutes;
        this.recordedUnpaidMinutes = recordedUnpaidMinutes;
        this.fixedBreakMinutes = fixedBreakMinutes;
        this.fixedBreakPaid = fixedBreakPaid;
        this.requiredMinutes = requiredMinutes;
        this.weeklyOff = weeklyOff;
        this.holidayName = holidayName;
    }

    /** A weekly off or a holiday. */
    public boolean dayOff() {
        return weeklyOff || holidayName != null;
    }

    /** Recorded breaks plus the fixed break. */
    public long breakMinutes() {
        return recordedBreakMinutes + fixedBreakMinutes;
    }

    /** Working time beyond the required minutes; 0 when none are required. */
    public long extraMinutes() {
        // Measured against workMinutes(), which drops every break, paid or not. Example: 540 at
        // work, 60 of breaks and 450 required give 30 extra.
        return requiredMinutes == null ? 0 : Math.max(0, workMinutes() - requiredMinutes);
    }

    /** Time at work minus the unpaid breaks, never below 0. */
    public long paidMinutes() {
        // Example: 540 at work, recorded breaks 45 with 15 unpaid, and a 30-minute unpaid fixed
        // break. Unpaid is 45, so paid is 495 while work is 465.
        return Math.max(0, atWorkMinutes - unpaidBreakMinutes());
    }

    /** Working time below the required minutes; 0 when none are required or nothing was worked. */
    public long shortMinutes() {
        // A day with 0 minutes at work never shows short time, even when minutes are required.
        return requiredMinutes == null || atWorkMinutes == 0 ? 0 : Math.max(0, requiredMinutes - workMinutes());
    }

    /** Unpaid recorded breaks, plus the fixed break when it is not paid. */
    public long unpaidBreakMinutes() {
        return recordedUnpaidMinutes + (fixedBreakPaid ? 0 : fixedBreakMinutes);
    }

    /** Time at work minus all breaks, never below 0. */
    public long workMinutes() {
        return Math.max(0, atWorkMinutes - breakMinutes());
    }
}
