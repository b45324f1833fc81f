package vellero.selfattendance.domain;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Domain facts about attendance-status values.
 */
public final class StatusRules {

    private StatusRules() {
    }

    public static final String NOT_SET = "not set";
    public static final String OVERTIME_ONLY = "otOnly";
    public static final String PRESENT = "present";
    public static final String PRESENT_OT = "presentOT";
    /**
     * Membership here is case-sensitive, while the present, presentOT and otOnly checks ignore
     * case.
     */
    private static final Set<String> SHIFTS =
            new HashSet<>(Arrays.asList("presentM", "presentA", "presentN", "presentG"));
    private static final Set<String> SHIFTS_OT =
            new HashSet<>(Arrays.asList("presentMOT", "presentAOT", "presentNOT", "presentGOT"));

    /** Whether the user is asked if this status counts as present (present-family statuses are not). */
    public static boolean asksCountAsPresent(String status) {
        return !isPresentFamily(status);
    }

    /**
     * The default {@code countPresent} value for a status: false for Holiday, Week off,
     * overtime-only and taken days, true otherwise.
     */
    public static boolean defaultCountAsPresent(String status, boolean taken) {
        // A null status becomes "" and falls through to !taken. Holiday and Week off are matched
        // ignoring case.
        String lower = status == null ? "" : status.toLowerCase(Locale.ROOT);
        if (lower.equals("holiday") || lower.equals("week off") || isOvertimeOnly(status)) {
            return false;
        }
        return !taken;
    }

    public static boolean isOvertimeOnly(String status) {
        return OVERTIME_ONLY.equalsIgnoreCase(status);
    }

    public static boolean isPresentFamily(String status) {
        return PRESENT.equalsIgnoreCase(status) || isShift(status) || isShiftOvertime(status) || isPresentOvertime(status);
    }

    public static boolean isPresentOvertime(String status) {
        return PRESENT_OT.equalsIgnoreCase(status);
    }

    public static boolean isShift(String status) {
        return status != null && SHIFTS.contains(status);
    }

    public static boolean isShiftOvertime(String status) {
        return status != null && SHIFTS_OT.contains(status);
    }

    public static boolean isUnmarked(String status) {
        return status == null || status.isEmpty() || NOT_SET.equalsIgnoreCase(status);
    }

    /**
     * Returns the status that should be persisted when saving overtime hours.
     */
    public static String overtimeStatusOnSave(String status, boolean countPresent) {
        // Examples: presentM becomes presentMOT, presentMOT stays the same, and present or
        // presentOT become presentOT.
        if (isPresentFamily(status)) {
            if (isShift(status)) {
                // The inverse of the two-character strip in statusAfterOvertimeRemoved, so adding
                // and then removing overtime gives back the original shift status.
                return status + "OT";
            }
            if (isShiftOvertime(status)) {
                return status;
            }
            return PRESENT_OT;
        }
        // Any other status, including null, becomes presentOT when the day counts as present, and
        // otOnly when it does not.
        return countPresent ? PRESENT_OT : OVERTIME_ONLY;
    }

    /** Returns the status that should remain after the overtime hours are removed. */
    public static String statusAfterOvertimeRemoved(String status) {
        if (isOvertimeOnly(status)) {
            // An overtime-only status has no other meaning, so deleting its hours leaves
            // the day unmarked.
            return NOT_SET;
        }
        if (isShiftOvertime(status)) {
            // presentGOT -> presentG
            return status.substring(0, status.length() - 2);
        }
        if (isShift(status)) {
            return status;
        }
        // present, presentOT, or any other status
        return PRESENT;
    }
}
