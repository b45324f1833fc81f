/*
 * Turns a legacy status string into an immutable day: fromLegacy splits it into a status, a shift
 * and an overtime flag, and keeps the raw text beside them.
 */
package vellero.selfattendance.domain;

/**
 * One stored day. A missing status, an empty status and a status that cannot be
 * read are kept distinct here instead of collapsing into one "empty" value.
 */
public final class AttendanceDay {

    public final String monthYear;
    public final String day;
    public final String legacyStatus;
    public final AttendanceStatus status;
    public final Shift shift;
    public final boolean overtime;
    public final String overtimeHours;
    public final String note;

    private AttendanceDay(String monthYear, String day, String legacyStatus, AttendanceStatus status,
                          Shift shift, boolean overtime, String overtimeHours, String note) {
        this.monthYear = monthYear;
        this.day = day;
        this.legacyStatus = legacyStatus;
        this.status = status;
        this.shift = shift;
        this.overtime = overtime;
        this.overtimeHours = overtimeHours;
        this.note = note;
    }

    /** False when the day's stored status is empty. */
    public boolean hasRow() {
        // Only NONE, the empty stored status, counts as no row. UNKNOWN, from a null or unreadable
        // status, still counts as one.
        return status != AttendanceStatus.NONE;
    }

    public static AttendanceDay fromLegacy(String monthYear, String day, String legacyStatus,
                                           String note, String overtimeHours) {
        Shift shift = Shift.NONE;
        boolean overtime = false;
        AttendanceStatus status;

        if (legacyStatus == null) {
            status = AttendanceStatus.UNKNOWN;
        } else if (legacyStatus.equals("")) {
            status = AttendanceStatus.NONE;
        } else if (legacyStatus.startsWith("present")) {
            String rest = legacyStatus.substring("present".length());
            overtime = rest.endsWith("OT");
            if (overtime) {
                rest = rest.substring(0, rest.length() - 2);
            }
            Shift parsed = Shift.fromLegacyLetter(rest);
            // An unknown letter makes the day UNKNOWN and also drops the overtime flag read from
            // the suffix.
            if (parsed == null) {
                status = AttendanceStatus.UNKNOWN;
                overtime = false;
            } else {
                status = AttendanceStatus.PRESENT;
                shift = parsed;
            }
        } else if (StatusRules.isOvertimeOnly(legacyStatus)) {
            status = AttendanceStatus.NOT_SET;
            overtime = true;
        } else {
            // This check comes last, so a string starting with 'present' never reaches the exact
            // base lookup; unmatched text becomes UNKNOWN.
            status = AttendanceStatus.fromLegacyBase(legacyStatus);
        }

        // Null hours and null notes are stored as empty strings.
        return new AttendanceDay(monthYear, day, legacyStatus, status, shift, overtime,
                overtimeHours == null ? "" : overtimeHours,
                note == null ? "" : note);
    }
}
