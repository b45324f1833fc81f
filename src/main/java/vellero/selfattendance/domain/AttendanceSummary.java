package vellero.selfattendance.domain;

/**
 * Attendance totals for a period.
 */
public final class AttendanceSummary {

    public final int present;
    public final int absent;
    public final int halfDays;
    public final int weekOffs;
    public final float halfDayCredit;

    /** The overtime hours added up, and how many days held any. */
    public final float overtimeHours;
    public final int overtimeDays;

    public final Exception failure;

    public AttendanceSummary(int present, int absent, int halfDays, int weekOffs,
                             float halfDayCredit, float overtimeHours, int overtimeDays, Exception failure) {
        this.present = present;
        this.absent = absent;
        this.halfDays = halfDays;
        this.weekOffs = weekOffs;
        this.halfDayCredit = halfDayCredit;
        this.overtimeHours = overtimeHours;
        this.overtimeDays = overtimeDays;
        this.failure = failure;
    }

    /** Days that count toward pay: present days plus the half days given credit. */
    public float paidDays() {
        // For example, 20 present days with 1.5 half-day credit give 21.5 paid days.
        return halfDayCredit + present;
    }

    /**
     * Share of present, absent and half days that were attended; half days count
     * by their credit. Week offs are left out.
     */
    public float percent() {
        float attended = halfDayCredit + present;
        float worked = present + absent + halfDays;
        // With no half days, any credit is ignored. For example, 10 present, 2 absent and 2 half
        // days at 1.0 credit give 11 of 14, about 78.6 percent.
        if (halfDays == 0) {
            attended = present;
            worked = present + absent;
        }
        return (attended / worked) * 100;
    }
}
