/*
 * Immutable holder for a subject's break length and whether it is paid, in effect from a date
 * string. minutes is boxed and may be null, and both timestamps are set by the caller.
 */
package vellero.selfattendance.domain;

/**
 * A rest break length for a subject, in effect from a given date.
 */
public final class BreakRule {

    public final String id;
    public final String subjectId;
    public final Integer minutes;
    public final boolean paid;
    public final String effectiveFrom;
    public final long createdAt;
    public final long updatedAt;

    public BreakRule(String id, String subjectId, Integer minutes, boolean paid,
                     String effectiveFrom, long createdAt, long updatedAt) {
        this.id = id;
        this.subjectId = subjectId;
        this.minutes = minutes;
        this.paid = paid;
        this.effectiveFrom = effectiveFrom;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }
}
