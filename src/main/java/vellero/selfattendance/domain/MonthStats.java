/*
 * Immutable attendance figures for one month, with two derived values: whether any day was marked,
 * and the present share as a whole percent.
 */
package vellero.selfattendance.domain;

public final class MonthStats {
    public final String monthYear;
    public final float presentEquivalent;
    public final int markedDays;
    public final int absentDays;
    public final float overtimeHours;

    public MonthStats(String monthYear, float presentEquivalent, int markedDays, int absentDays, float overtimeHours) {
        this.monthYear = monthYear;
        this.presentEquivalent = presentEquivalent;
        this.markedDays = markedDays;
        this.absentDays = absentDays;
        this.overtimeHours = overtimeHours;
    }

    public boolean hasData() {
        return markedDays > 0;
    }

    /**
     * Example: 17.5 present-equivalent over 20 marked days gives 1750 / 20 = 87.5, rounded to 88;
     * zero marked days returns 0 instead of dividing.
     */
    public int roundedPercent() {
        if (markedDays == 0) {
            return 0;
        }
        return Math.round((presentEquivalent * 100f) / markedDays);
    }
}
