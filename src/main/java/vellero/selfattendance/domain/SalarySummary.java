package vellero.selfattendance.domain;

/**
 * Daily-rate salary arithmetic: paid days times the daily rate, plus
 * overtime hours times the hourly rate.
 */
public final class SalarySummary {

    public final float paidDays;
    public final float overtimeHours;
    /** The rates this summary was computed with. */
    public final float perDay;
    public final float perHour;
    public final float amount;

    private SalarySummary(float paidDays, float overtimeHours, float perDay, float perHour,
            float amount) {
        this.paidDays = paidDays;
        this.overtimeHours = overtimeHours;
        this.perDay = perDay;
        this.perHour = perHour;
        this.amount = amount;
    }

    /**
     * Example: 22.5 paid days at 800 plus 4 overtime hours at 150 gives 18000 + 600 = 18600. The
     * sum is done in float, so fractional rates can pick up rounding error.
     */
    public static SalarySummary of(AttendanceSummary days, float rateDaily,
            float rateOvertimeHourly) {
        float paid = days.paidDays();
        float amount = paid * rateDaily + days.overtimeHours * rateOvertimeHourly;
        return new SalarySummary(paid, days.overtimeHours, rateDaily, rateOvertimeHourly, amount);
    }
}
