package vellero.selfattendance.domain;

import java.math.BigDecimal;

/**
 * A one-off salary movement for a date: an advance given, money paid out, a deduction, a
 * bonus or an expense to reimburse.
 */
public final class SalaryAdjustment {

    public enum Kind {
        ADVANCE("Advance"),
        SALARY_PAID("Salary paid"),
        DEDUCTION("Deduction"),
        BONUS("Bonus / allowance"),
        // A work expense the worker covered personally and is owed back -- added to the
        // payable total rather than reducing it.
        REIMBURSEMENT("Expense (to reimburse)"),
        // Anything that doesn't fit: counted, but touching no total.
        OTHER("Other");

        /** The kinds that can be chosen; OTHER is not among them. */
        public static final Kind[] CHOOSABLE = {ADVANCE, SALARY_PAID, DEDUCTION, BONUS, REIMBURSEMENT};

        public final String label;

        Kind(String label) { this.label = label; }
    }

    public final String id;
    public final String subjectId;
    public final String isoDate;
    public final Kind kind;

    /** Positive amount. Whether it adds to or takes from the payable is determined by {@link #kind}. */
    public final BigDecimal amount;

    public final String note;
    public final long createdAt;
    public final long updatedAt;

    public SalaryAdjustment(String id, String subjectId, String isoDate,
                            Kind kind, BigDecimal amount, String note,
                            long createdAt, long updatedAt) {
        this.id = id;
        this.subjectId = subjectId;
        this.isoDate = isoDate;
        this.kind = kind;
        this.amount = amount;
        this.note = note;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    /** +1 when the amount increases what is payable, -1 when it decreases it, 0 for OTHER. */
    public int sign() {
        // The sign, not the amount, carries direction: an advance of 500 counts as -500 against
        // the payable, and a bonus of 500 counts as +500. A null kind throws here, as any switch
        // on a null enum does. OTHER and any kind not listed here fall to 0.
        switch (kind) {
            case ADVANCE:
            case SALARY_PAID:
            case DEDUCTION:
                return -1;
            case BONUS:
            case REIMBURSEMENT:
                return 1;
            case OTHER:
            default:
                return 0;
        }
    }
}
