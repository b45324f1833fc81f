package vellero.selfattendance.domain;

import java.util.Locale;

/**
 * A shift definition: either a built-in (carries a {@link #code}) or a
 * user-created custom shift (no code).
 */
public final class ShiftInfo {
    public final String id;
    /** Code of a built-in, starting with its legacy letter; null for a custom shift. */
    public final String code;
    public final String name;
    /** Minutes since midnight, or null when times are not set up. */
    public final Integer startMinute;
    public final Integer endMinute;
    public final boolean crossesMidnight;
    public final Integer expectedMinutes;
    public final boolean archived;

    public ShiftInfo(String id, String code, String name, Integer startMinute, Integer endMinute,
                     boolean crossesMidnight, Integer expectedMinutes, boolean archived) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.startMinute = startMinute;
        this.endMinute = endMinute;
        this.crossesMidnight = crossesMidnight;
        this.expectedMinutes = expectedMinutes;
        this.archived = archived;
    }

    /** Whether this is a built-in shift. */
    public boolean builtIn() {
        return code != null;
    }

    /** Whether {@code minute} (minutes since midnight) falls inside this shift's span. */
    public boolean covers(int minute) {
        if (startMinute == null || endMinute == null) {
            return false;
        }
        if (!crossesMidnight) {
            return minute >= startMinute && minute < endMinute;
        }
        return minute >= startMinute || minute < endMinute;   // spans midnight
    }

    /** A compact hours range such as {@code 08:00-16:00}, or empty when times are unset. */
    public String hours() {
        if (startMinute == null || endMinute == null) {
            return "";
        }
        return String.format(Locale.US, "%02d:%02d-%02d:%02d",
                startMinute / 60, startMinute % 60, endMinute / 60, endMinute % 60);
    }

    /** Short label used on calendar cells and buttons. */
    public String label() {
        if (code != null) {
            return legacyLetter();
        }
        String name = this.name.trim();
        return name.length() <= 3 ? name : name.substring(0, 3);
    }

    /** The legacy status letter; only defined for built-ins. */
    public String legacyLetter() {
        return code == null ? null : code.substring(0, 1);
    }
}
