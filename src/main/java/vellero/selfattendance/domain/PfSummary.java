package vellero.selfattendance.domain;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * PF wages and contributions for a date range: per month, per day, and in total.
 */
public final class PfSummary {
    /** One month's PF wages and contributions. {@link #split} marks a month that was split; {@link #ceilingNote}
     * is a note about the wage ceiling, or null. */
    public static final class Month {
        public final String month;
        public final BigDecimal wages;
        public final BigDecimal contributionWages;
        public final boolean split;
        public final BigDecimal employee;
        public final BigDecimal vpf;
        public final BigDecimal employerEpf;
        public final BigDecimal eps;
        /** A note about the wage ceiling for this month, or null. */
        public final String ceilingNote;

        public Month(String month, BigDecimal wages, BigDecimal contributionWages, boolean split,
                     BigDecimal employee, BigDecimal vpf, BigDecimal employerEpf, BigDecimal eps,
                     String ceilingNote) {
            this.month = month;
            this.wages = wages;
            this.contributionWages = contributionWages;
            this.split = split;
            this.employee = employee;
            this.vpf = vpf;
            this.employerEpf = employerEpf;
            this.eps = eps;
            this.ceilingNote = ceilingNote;
        }

        /** Employer EPF plus EPS for the month. */
        public BigDecimal employer() {
            // Excludes the employee's contribution and VPF.
            return employerEpf.add(eps);
        }
    }

    public final List<Month> months;
    /** Per-day PF wages and contributions. */
    public final Map<String, Day> days;

    public static final class Day {
        public final String date;
        public final BigDecimal wages;
        public final BigDecimal employee;
        public final BigDecimal vpf;
        public final BigDecimal employerEpf;
        public final BigDecimal eps;

        public Day(String date, BigDecimal wages, BigDecimal employee, BigDecimal vpf,
                   BigDecimal employerEpf, BigDecimal eps) {
            this.date = date;
            this.wages = wages;
            this.employee = employee;
            this.vpf = vpf;
            this.employerEpf = employerEpf;
            this.eps = eps;
        }
    }
    public final BigDecimal wages;
    public final BigDecimal employee;
    public final BigDecimal vpf;
    public final BigDecimal employerEpf;
    public final BigDecimal eps;

    /** Whether the range covers whole months. */
    public final boolean wholeMonths;

    public PfSummary(List<Month> months, Map<String, Day> days, BigDecimal wages, BigDecimal employee,
                     BigDecimal vpf, BigDecimal employerEpf, BigDecimal eps, boolean wholeMonths) {
        // These are read-only views over the caller's list and map, so later changes by the caller
        // still show through.
        this.months = Collections.unmodifiableList(months);
        this.days = Collections.unmodifiableMap(days);
        this.wages = wages;
        this.employee = employee;
        this.vpf = vpf;
        this.employerEpf = employerEpf;
        this.eps = eps;
        this.wholeMonths = wholeMonths;
    }

    /** Whether any contribution is non-zero. */
    public boolean any() {
        // Looks only at the contribution totals. Non-zero wages with all rates at 0 still give
        // false.
        return employee.signum() != 0 || vpf.signum() != 0 || employerEpf.signum() != 0 || eps.signum() != 0;
    }

    /**
     * Together with employer(), this covers all four contribution totals. Wages are not included
     * in either.
     */
    public BigDecimal deducted() {
        return employee.add(vpf); // the employee's own contributions
    }

    public BigDecimal employer() {
        return employerEpf.add(eps); // the employer's contributions
    }
}
