/*
 * Holds the present, absent and half-day colors as ARGB ints in an immutable set. Each with method
 * returns a new set with one color swapped, and LEGACY gathers the shipped values.
 */
package vellero.selfattendance.domain;

/**
 * The three status colors the user can change.
 */
public final class AttendanceColors {

    /** The colors that ship. */
    public static final int LEGACY_PRESENT = 0xFF00AF33;
    public static final int LEGACY_ABSENT = 0xFFE4021B;
    public static final int LEGACY_HALF_DAY = 0xFFFF7518;

    /** The shipped colors as one set. */
    public static final AttendanceColors LEGACY =
            new AttendanceColors(LEGACY_PRESENT, LEGACY_ABSENT, LEGACY_HALF_DAY);

    public final int present;
    public final int absent;
    public final int halfDay;

    public AttendanceColors(int present, int absent, int halfDay) {
        this.present = present;
        this.absent = absent;
        this.halfDay = halfDay;
    }

    /**
     * True only when all three colors equal the shipped ones, so changing any single color makes
     * it false.
     */
    public boolean isLegacy() {
        return present == LEGACY_PRESENT && absent == LEGACY_ABSENT && halfDay == LEGACY_HALF_DAY;
    }

    public AttendanceColors withPresent(int color) {
        return new AttendanceColors(color, absent, halfDay);
    }

    public AttendanceColors withAbsent(int color) {
        return new AttendanceColors(present, color, halfDay);
    }

    public AttendanceColors withHalfDay(int color) {
        return new AttendanceColors(present, absent, color);
    }
}
