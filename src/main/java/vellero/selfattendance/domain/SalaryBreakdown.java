package vellero.selfattendance.domain;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Every figure the salary screen shows, computed together so the totals reconcile.
 */
public final class SalaryBreakdown {

    /** Money for a stretch of days paid under one salary record. */
    public static final class PayPart {
        public final SalaryPay pay;
        public final String from;
        public final String to;
        public final BigDecimal paidDays;
        public final BigDecimal paidMinutes;
        public final BigDecimal amount;

        public PayPart(SalaryPay pay, String from, String to,
                       BigDecimal paidDays, BigDecimal paidMinutes,
                       BigDecimal amount) {
            this.pay = pay;
            this.from = from;
            this.to = to;
            this.paidDays = paidDays;
            this.paidMinutes = paidMinutes;
            this.amount = amount;
        }
    }

    public final boolean salary2;

    public final BigDecimal oldRateDays;

    public final BigDecimal oldRateAmount;

    public final String firstPayDate;

    public final List<PayPart> parts;

    public final BigDecimal overtimeHours;
    public final BigDecimal overtimeAmount;
    /** Overtime hours with no rate to pay them. */
    public final BigDecimal unpaidOvertimeHours;

    public final int lateDays;
    public final BigDecimal lateAmount;

    public final BigDecimal advances;
    public final BigDecimal salaryPaid;
    public final BigDecimal deductions;
    public final BigDecimal bonuses;
    /** Expenses the worker covered personally -- added to the payable total. */
    public final BigDecimal reimbursements;
    /** Count of adjustments of the OTHER kind; they touch no total. */
    public final int otherAdjustments;

    public final int unreadableOvertime;

    public final int unreadableDays;

    /** Days paid at an attendance option's own pay instead of the salary rate. */
    public final int customPayDays;

    public final int openPunchDays;

    public final int daysWithoutHours;

    public final int presentDays;
    public final int halfDays;
    public final int paidWeeklyOffs;
    public final int paidHolidays;
    /** Leave that the salary pays for. */
    public final int paidLeaves;

    /** Overtime hours worked on days off. */
    public final BigDecimal offDayOvertimeHours;

    /** The fixed monthly deduction applied to the pay. */
    public final BigDecimal fixedDeductions;

    /** Minutes worked, from in/out punches. */
    public final long workedMinutes;

    /** Earnings before adjustments. */
    public final BigDecimal earned;

    /** Net payable for the period. */
    public final BigDecimal total;

    /** PF for the period; null when none applies. */
    public final PfSummary pf;
    /** The builder this was made from, reused to rebuild with other PF figures. */
    private final Builder source;

    /** The same figures with the given PF deducted. */
    public SalaryBreakdown withPf(PfSummary pf) {
        // This writes into the builder shared by every breakdown built from it, so later rebuilds
        // from any of them start from this PF.
        source.pf = pf;
        return new SalaryBreakdown(source);
    }

    /** The same figures with no PF deducted. */
    public SalaryBreakdown withoutPf() {
        // With no PF there is nothing to take off, so no rebuild is needed.
        if (this.pf == null) {
            return this;
        }
        // Rebuild without PF, then put the builder's PF back.
        PfSummary previous = source.pf;
        // withPf overwrites the shared builder's PF. The finally restores it even if the rebuild
        // throws, so this breakdown's own PF survives for later rebuilds.
        try {
            return withPf(null);
        } finally {
            source.pf = previous;
        }
    }

    /** Pay per date, when recorded. */
    public final Map<String, DayPay> dayPays;

    /** What one worked day paid: its base, the overtime on it, and the day units behind the base. */
    public static final class DayPay {
        public final String payId;
        public final BigDecimal base;
        public final BigDecimal overtime;
        public final BigDecimal units;

        public DayPay(String payId, BigDecimal base,
                      BigDecimal overtime, BigDecimal units) {
            this.payId = payId;
            this.base = base;
            this.overtime = overtime;
            this.units = units;
        }
    }

    /**
     * Two places, ties to the even digit: 10.125 becomes 10.12 and 10.135 becomes 10.14.
     */
    public static BigDecimal round(BigDecimal paise) {
        return paise.setScale(2, RoundingMode.HALF_EVEN);
    }

    /** Pay for the days: the old-rate amount plus every part, without overtime or late days. */
    public BigDecimal dayPay() {
        // Unrounded, and unlike earned it leaves out overtime and the late amount.
        BigDecimal total = oldRateAmount;
        for (PayPart part : parts) total = total.add(part.amount);
        return total;
    }

    /** Whether any adjustment or deduction applies to this period. */
    public boolean hasAdjustments() {
        // signum rather than equals, so that 0.00 and 0 both count as no adjustment whatever their
        // scale.
        return advances.signum() != 0 || salaryPaid.signum() != 0
                || deductions.signum() != 0 || bonuses.signum() != 0
                || fixedDeductions.signum() != 0 || reimbursements.signum() != 0
                || otherAdjustments > 0;
    }

    private SalaryBreakdown(Builder b) {
        this.source = b;
        this.pf = b.pf;
        // This is a read-only view over the builder's map, so later changes to b.dayPays still
        // show through here.
        this.dayPays = b.dayPays == null ? null
                : Collections.unmodifiableMap(b.dayPays);
        this.salary2 = b.salary2;
        this.oldRateDays = b.oldRateDays;
        this.oldRateAmount = b.oldRateAmount;
        this.firstPayDate = b.firstPayDate;
        // Copied, so parts added to the builder after this build do not change this breakdown.
        this.parts = Collections.unmodifiableList(new ArrayList<>(b.parts));
        this.overtimeHours = b.overtimeHours;
        this.overtimeAmount = b.overtimeAmount;
        this.unpaidOvertimeHours = b.unpaidOvertimeHours;
        this.lateDays = b.lateDays;
        this.lateAmount = b.lateAmount;
        this.advances = b.advances;
        this.salaryPaid = b.salaryPaid;
        this.deductions = b.deductions;
        this.bonuses = b.bonuses;
        this.reimbursements = b.reimbursements;
        this.otherAdjustments = b.otherAdjustments;
        this.unreadableOvertime = b.unreadableOvertime;
        this.unreadableDays = b.unreadableDays;
        this.customPayDays = b.customPayDays;
        this.openPunchDays = b.openPunchDays;
        this.daysWithoutHours = b.daysWithoutHours;
        this.presentDays = b.presentDays;
        this.halfDays = b.halfDays;
        this.paidWeeklyOffs = b.paidWeeklyOffs;
        this.paidHolidays = b.paidHolidays;
        this.paidLeaves = b.paidLeaves;
        this.offDayOvertimeHours = b.offDayOvertimeHours;
        this.fixedDeductions = b.fixedDeductions;
        this.workedMinutes = b.workedMinutes;

        // Kept unrounded so that net builds on the exact figure and the total is rounded only
        // once. For example, old rate 1000 + overtime 150.505 - late 50 + part 2000.333 gives
        // 3100.838, and earned is 3100.84.
        BigDecimal gross = oldRateAmount.add(overtimeAmount).subtract(lateAmount);
        for (PayPart part : parts) gross = gross.add(part.amount);
        this.earned = round(gross);

        // Built from gross, not from the rounded earned. For example, 3100.838 + bonus 200 -
        // advance 500 is 2800.838, and the total is 2800.84.
        BigDecimal net = gross.add(bonuses).add(reimbursements).subtract(advances).subtract(salaryPaid).subtract(deductions)
                .subtract(fixedDeductions);
        // PF comes off only when a summary is present. A null pf leaves the total at the rounded
        // net.
        this.total = round(b.pf == null ? net : net.subtract(b.pf.deducted()));
    }

    /** Builder for incremental {@link SalaryBreakdown} construction. */
    public static final class Builder {
        /**
         * Every figure defaults to zero and pf and dayPays to null, so an untouched builder builds
         * a breakdown whose earned and total are 0.00.
         */
        public boolean salary2;
        public BigDecimal oldRateDays = BigDecimal.ZERO;
        public BigDecimal oldRateAmount = BigDecimal.ZERO;
        public String firstPayDate;
        public final List<PayPart> parts = new ArrayList<>();
        public BigDecimal overtimeHours = BigDecimal.ZERO;
        public BigDecimal overtimeAmount = BigDecimal.ZERO;
        public BigDecimal unpaidOvertimeHours = BigDecimal.ZERO;
        public int lateDays;
        public BigDecimal lateAmount = BigDecimal.ZERO;
        public BigDecimal advances = BigDecimal.ZERO;
        public BigDecimal salaryPaid = BigDecimal.ZERO;
        public BigDecimal deductions = BigDecimal.ZERO;
        public BigDecimal bonuses = BigDecimal.ZERO;
        public BigDecimal reimbursements = BigDecimal.ZERO;
        public int otherAdjustments;
        public int unreadableOvertime;
        public int unreadableDays;
        public int customPayDays;
        public int openPunchDays;
        public int daysWithoutHours;
        public int presentDays;
        public int halfDays;
        public int paidWeeklyOffs;
        public int paidHolidays;
        public int paidLeaves;
        public BigDecimal offDayOvertimeHours = BigDecimal.ZERO;
        public BigDecimal fixedDeductions = BigDecimal.ZERO;
        public long workedMinutes;
        public PfSummary pf;
        public Map<String, DayPay> dayPays;

        public Builder() {
        }

        /**
         * May be called again. Each result keeps this builder as its source, so later edits to its
         * fields reach any rebuild made through withPf.
         */
        public SalaryBreakdown build() {
            return new SalaryBreakdown(this);
        }
    }
}
