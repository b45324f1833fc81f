/*
 * Immutable holder of leave and shift counts as final fields set once by the constructor; nothing
 * is derived or checked here, so each total is kept exactly as the caller passed it.
 */
package vellero.selfattendance.domain;

/** Leave and shift counters, with the failure that stopped counting, if any. */
public final class LeaveSummary {
    public final int holidays;
    public final int weekOffs;
    public final int privileged;
    public final int casual;
    public final int sick;
    public final int other;
    /**
     * Not summed here; nothing makes it equal privileged plus casual plus sick plus other.
     */
    public final int totalLeaves;
    public final int morning;
    public final int afternoon;
    public final int night;
    public final int general;
    /**
     * Likewise stored as given rather than added up from the four shift counts.
     */
    public final int totalShifts;
    /**
     * May be null; with a failure present, the counts hold whatever the caller supplied.
     */
    public final Exception failure;

    public LeaveSummary(
            int holidays,
            int weekOffs,
            int privileged,
            int casual,
            int sick,
            int other,
            int totalLeaves,
            int morning,
            int afternoon,
            int night,
            int general,
            int totalShifts,
            Exception failure) {
        this.holidays = holidays;
        this.weekOffs = weekOffs;
        this.privileged = privileged;
        this.casual = casual;
        this.sick = sick;
        this.other = other;
        this.totalLeaves = totalLeaves;
        this.morning = morning;
        this.afternoon = afternoon;
        this.night = night;
        this.general = general;
        this.totalShifts = totalShifts;
        this.failure = failure;
    }
}
