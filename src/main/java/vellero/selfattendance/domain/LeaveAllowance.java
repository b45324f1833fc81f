/*
 * A mutable record of a leave allowance: a day count for one leave type between two period bounds,
 * scoped app-wide by default.
 */
package vellero.selfattendance.domain;

public final class LeaveAllowance {
    public static final String SCOPE_APP = "APP";
    public static final String SCOPE_SUBJECT = "SUBJECT";

    public String id;
    public String scope = SCOPE_APP;
    public String subjectId;
    public String leaveType;
    public int allowanceDays;
    public String periodStart;
    public String periodEnd;
    public String source;
    public long createdAt;
    public long updatedAt;
}
