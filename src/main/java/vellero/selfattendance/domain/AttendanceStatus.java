/*
 * Each constant carries the exact legacy text. NONE stands for the empty string, and UNKNOWN,
 * which has no text, stands for anything unreadable.
 */
package vellero.selfattendance.domain;

/**
 * The statuses one day can hold, by the exact text the legacy table stores.
 */
public enum AttendanceStatus {
    PRESENT("present"),
    ABSENT("absent"),
    HALF_DAY("half day"),
    HOLIDAY("holiday"),
    WEEK_OFF("week off"),
    PRIVILEGED_LEAVE("pl"),
    CASUAL_LEAVE("cl"),
    SICK_LEAVE("sl"),
    OTHER_LEAVE("leave"),
    NOT_SET("not set"),
    NONE(""),
    UNKNOWN(null);

    public final String legacyCode;

    AttendanceStatus(String legacyCode) {
        this.legacyCode = legacyCode;
    }

    /**
     * Does an exact, case-sensitive match over all constants. UNKNOWN is skipped because its code
     * is null, and null or unmatched text returns UNKNOWN.
     */
    static AttendanceStatus fromLegacyBase(String text) {
        if (text == null) return UNKNOWN;
        for (AttendanceStatus status : values()) {
            if (status.legacyCode != null && status.legacyCode.equals(text)) {
                return status;
            }
        }
        return UNKNOWN;
    }

    public boolean isLeave() {
        return this == PRIVILEGED_LEAVE || this == CASUAL_LEAVE
                || this == SICK_LEAVE || this == OTHER_LEAVE;
    }
}
