package vellero.selfattendance.domain;

/**
 * A worked shift. Each constant carries the legacy letter that identifies it in the
 * shift statuses.
 */
public enum Shift {
    /**
     * NONE has an empty letter, so fromLegacyLetter("") returns NONE rather than null.
     */
    NONE(""),
    MORNING("M"),
    AFTERNOON("A"),
    NIGHT("N"),
    GENERAL("G");

    /** The single letter used in the legacy shift statuses ({@code presentM}, {@code presentMOT}, ...). */
    public final String legacyLetter;

    Shift(String legacyLetter) {
        this.legacyLetter = legacyLetter;
    }

    /**
     * Returns null for any letter with no match, including null, since equals(null) is always
     * false.
     */
    public static Shift fromLegacyLetter(String letter) {
        for (Shift shift : values()) {
            if (shift.legacyLetter.equals(letter)) {
                return shift;
            }
        }
        return null;
    }
}
