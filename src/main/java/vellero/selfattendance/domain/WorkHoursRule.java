/*
 * Holds one subject's required working minutes together with the date they apply from; all fields
 * are final and set once by the constructor, so an instance never changes.
 */
package vellero.selfattendance.domain;

/**
 * The required working minutes for a subject, in force from a given date.
 */
public final class WorkHoursRule {
    public final String id;
    public final String subjectId;
    /**
     * Boxed Integer, so the constructor accepts null here, unlike the primitive long timestamps.
     */
    public final Integer requiredMinutes;
    public final String effectiveFrom;
    public final long createdAt;
    public final long updatedAt;

    public WorkHoursRule(String id, String subjectId, Integer requiredMinutes,
                         String effectiveFrom, long createdAt, long updatedAt) {
        this.id = id;
        this.subjectId = subjectId;
        this.requiredMinutes = requiredMinutes;
        this.effectiveFrom = effectiveFrom;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }
}
