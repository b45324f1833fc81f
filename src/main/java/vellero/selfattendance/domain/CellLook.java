/*
 * Maps a legacy status string and its overtime hours to the fill, info text, text color and text
 * size a calendar cell shows. of tries the fixed status strings first, then a
 * present-plus-shift-letter form, and otherwise falls back to EMPTY. shiftColor supplies the text
 * color for the shift form.
 */
package vellero.selfattendance.domain;

import java.util.Locale;

/**
 * What a calendar cell shows, as displayable values the adapter only paints.
 */
public final class CellLook {

    public static final int OVERTIME = 0xFF2E8B57;
    public static final int LEAVE_TEXT = 0xFF2685F0;
    public static final int HOLIDAY_TEXT = 0xFFD2042D;
    public static final int NOTE = 0xFFCCCC00;

    public static final int SHIFT_GENERAL = 0xFFD4F1F4;
    public static final int SHIFT_MORNING = 0xFF80CEEB;
    public static final int SHIFT_AFTERNOON = 0xFF964B00;
    public static final int SHIFT_NIGHT = 0xFF145DA0;

    public static final CellLook EMPTY = new CellLook(null, "", NOTE, 11);

    /** Null means the cell gets no fill. */
    public final Integer fill;
    public final String info;
    public final int infoColor;
    public final int infoSizeSp;

    public CellLook(Integer fill, String info, int infoColor, int infoSizeSp) {
        this.fill = fill;
        this.info = info;
        this.infoColor = infoColor;
        this.infoSizeSp = infoSizeSp;
    }

    /**
     * Unknown statuses fall through to the shift-letter logic and then to empty.
     */
    public static CellLook of(String status, String hours, AttendanceColors colors,
                              ShiftLabels shiftLabels) {
        // A null or empty status gives EMPTY before any hours are parsed.
        if (status == null || status.isEmpty()) {
            return EMPTY;
        }
        String folded = status.toLowerCase(Locale.ROOT);
        // hoursText is null when Hours.parse gives null, and every OT label then leaves the hours
        // out.
        Float hoursValue = Hours.parse(hours);
        String hoursText = hoursValue == null ? null : Hours.compact(hoursValue);

        switch (folded) {
            case "present":
                return new CellLook(colors.present, "", NOTE, 11);
            case "presentot":
                return new CellLook(colors.present, hoursText != null ? "OT " + hoursText : "OT", NOTE, 12);
            case "otonly":
                return new CellLook(null, hoursText != null ? "OT " + hoursText : "OT", OVERTIME, 12);
            case "absent":
                return new CellLook(colors.absent, "", NOTE, 11);
            case "half day":
                return new CellLook(colors.halfDay, "", NOTE, 11);
            case "week off":
                return new CellLook(null, "Weekly Off", HOLIDAY_TEXT, 11);
            case "pl":
            case "cl":
            case "sl":
                /* The leave code in capitals. */
                return new CellLook(null, status.toUpperCase(Locale.ROOT), LEAVE_TEXT, 13);
            case "leave":
                return new CellLook(null, "Leave", LEAVE_TEXT, 11);
            case "holiday":
                return new CellLook(null, "Holiday", HOLIDAY_TEXT, 11);
            default:
                break;
        }

        // Trace: status 'presentXot' folds to a ten-character string ending in 'ot', so
        // shiftOfIgnoringCase reads 'X'. If that is a shift, the cell gets the present fill and
        // the shift color, with text code+hours or code + ' + OT'.
        Shift shift = shiftOfIgnoringCase(folded);
        if (shift != null) {
            String code = shiftLabels.code(shift);
            if (folded.endsWith("ot")) {
                String text = hoursText == null ? code + " + OT" : code + "+" + hoursText;
                return new CellLook(colors.present, text, shiftColor(shift), 12);
            }
            return new CellLook(colors.present, code, shiftColor(shift), 13);
        }
        return EMPTY;
    }

    public static int shiftColor(Shift shift) {
        switch (shift) {
            case MORNING:
                return SHIFT_MORNING;
            case AFTERNOON:
                return SHIFT_AFTERNOON;
            case NIGHT:
                return SHIFT_NIGHT;
            // Any other shift falls back to the general color.
            default:
                return SHIFT_GENERAL;
        }
    }

    /**
     * Reads a shift only out of a well-formed status: "present", one shift
     * letter and an optional "ot".
     */
    private static Shift shiftOfIgnoringCase(String legacy) {
        // Length 8 is 'present' plus one letter, and length 10 adds 'ot'. Every other length
        // returns null.
        boolean present = legacy.length() == 8
                || (legacy.length() == 10 && legacy.endsWith("ot"));
        if (!present || !legacy.startsWith("present")) {
            return null;
        }
        // The letter is upper-cased because the caller folded the status to lower case.
        return Shift.fromLegacyLetter(legacy.substring(7, 8).toUpperCase(Locale.ROOT));
    }
}
