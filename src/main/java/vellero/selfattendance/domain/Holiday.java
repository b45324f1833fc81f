package vellero.selfattendance.domain;

/**
 * A named holiday on an ISO yyyy-MM-dd date, for every subject or for one.
 */
public final class Holiday {
    public final String id;
    /**
     * Kept as text. Nothing here parses or checks the format.
     */
    public final String isoDate;
    public final String name;
    public final boolean paid;
    /** null = applies to every subject; otherwise holds for this one subject only. */
    public final String subjectId;
    public final long createdAt;
    public final long updatedAt;

    /**
     * All values are stored as given, with no validation.
     */
    public Holiday(String id, String isoDate, String name, boolean paid, String subjectId,
                   long createdAt, long updatedAt) {
        this.id = id;
        this.isoDate = isoDate;
        this.name = name;
        this.paid = paid;
        this.subjectId = subjectId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public boolean forAllSubjects() {
        return subjectId == null;
    }
}
