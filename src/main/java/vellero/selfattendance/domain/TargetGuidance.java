package vellero.selfattendance.domain;

/**
 * How many absences remain affordable, or how many consecutive attended days are needed,
 * to get back to a target attendance percentage.
 */
public final class TargetGuidance {

    /** Absences still affordable while staying at the target (0 when already below it). */
    public final int canMiss;
    /**
     * Consecutive attended days needed to reach the target; 0 when already there, -1 when
     * the target can no longer be reached.
     */
    public final int mustAttend;

    TargetGuidance(int canMiss, int mustAttend) {
        this.canMiss = canMiss;
        this.mustAttend = mustAttend;
    }

    /** The guidance as a sentence, or null when there is none. */
    public static String label(int present, int absent, int half, int percent) {
        TargetGuidance guidance = of(present, absent, half, percent);
        if (guidance == null) {
            return null;
        }
        // The checks run in this order: unreachable, then days needed, then no slack, then slack.
        if (guidance.mustAttend < 0) {
            return "A " + percent + "% target can no longer be reached";
        } else if (guidance.mustAttend > 0) {
            return "Attend " + guidance.mustAttend + " more in a row to reach " + percent + "%";
        } else if (guidance.canMiss == 0) {
            return "At " + percent + "% target: no more absences possible";
        }
        return "You can miss " + guidance.canMiss + " more and stay at " + percent + "%";
    }

    /** Computes the guidance, or null when no target is set or nothing is counted. */
    public static TargetGuidance of(int present, int absent, int half, int targetPercent) {
        if (targetPercent <= 0) {
            return null;
        }
        int total = present + absent + half;
        if (total == 0) {
            return null;
        }
        // A half day counts as half an attended day.
        double credit = present + half / 2.0;
        double target = targetPercent / 100.0;
        // The 1e-9 tolerance makes an exact hit, such as 15 of 20 at 75%, count as on target
        // despite double rounding.
        if (credit / total + 1e-9 >= target) {
            // Largest n for which credit / (total + n) stays at or above the target.
            int canMiss = (int) Math.floor(credit / target - total + 1e-9);
            return new TargetGuidance(Math.max(canMiss, 0), 0);
        } else if (target >= 1d) {
            // Below a target of 100% or more, credit can never catch up with total.
            return new TargetGuidance(0, -1);
        }
        // Example: 6 present and 4 absent at 75% gives (7.5 - 6) / 0.25 = 6, and 12 / 16 = 75%.
        int mustAttend = (int) Math.ceil((total * target - credit) / (1 - target) - 1e-9);
        return new TargetGuidance(0, mustAttend);
    }
}
