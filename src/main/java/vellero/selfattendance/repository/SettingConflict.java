package vellero.selfattendance.repository;

/**
 * A place where legacy data and current data record different things for the same fact.
 */
public final class SettingConflict {

    /** What was done with the conflict. */
    public enum Resolution { OPEN, KEPT_AS_IS, APPLIED, DISMISSED }

    /** How much a conflict matters. */
    public enum Severity { INFO, REVIEW }

    public Long id;
    public String subjectId;
    public String kind;
    public Severity severity;
    public String detail;

    public String suggestedLocalDate;

    public long createdAt;

    public Long legacyRowId;

    public String legacyPrefKey;

    public String legacyPrefFile;

    public String legacyPrefValue;

    // The legacy values for the thing that disagrees.
    public Object legacyOt;
    public Object legacyNote;
    public Object legacyStatus;

    /** Which legacy table the value came from. */
    public String legacyTableName;

    /**
     * Typed as Object like the values above, so the legacy column types are not fixed here.
     */
    public Object legacyMonthYear, legacyDay;

    /**
     * A new conflict starts open, so an unhandled one is never read as resolved.
     */
    public Resolution resolution = Resolution.OPEN;

    public Long resolvedAt;
}
