package vellero.selfattendance.domain;

import java.math.BigDecimal;

/**
 * The step-by-step lines a figure on the salary screen was worked out from.
 */
public final class SalaryLines {

    /** One line of the breakdown. {@link #dividerBefore} draws a divider above it. */
    public static final class Line {
        public final String label;
        public final String value;
        public final boolean bold;
        public final boolean dividerBefore;

        public Line(String label, String value, boolean bold, boolean dividerBefore) {
            this.label = label;
            this.value = value;
            this.bold = bold;
            this.dividerBefore = dividerBefore;
        }
    }

    private SalaryLines() {
    }

    /**
     * The breakdown lines built from raw inputs: days and half days at a day rate
     * {@code salary}, and overtime hours at {@code overtimeRate} per hour.
     */
    public static java.util.List<Line> classic(int days, int halfDays, float salary, float overtimeHours, float overtimeRate) {
        java.util.List<Line> lines = new java.util.ArrayList<>();
        StringBuilder d = new StringBuilder("Days: ").append(days).append(" present");
        if (halfDays > 0) d.append(" + ").append(halfDays).append(" half");
        // A half day always counts as 0.5 here, whatever a rate's halfDayFactorMilli says. For
        // example, 20 days + 2 halves at 500 is 21 units, or 10,500.
        float units = days + halfDays * 0.5f;
        lines.add(new Line(d.append(" × ").append(money(salary)).toString(), money(units * salary), false, false));
        // Skipped only at exactly zero, so negative overtime still shows.
        if (overtimeHours != 0f) {
            lines.add(new Line("Overtime: " + Hours.format(overtimeHours), money(overtimeHours * overtimeRate), false, false));
        }
        return lines;
    }

    private static String join(java.util.List<String> parts) {
        StringBuilder b = new StringBuilder();
        for (String p : parts) {
            if (b.length() > 0) b.append(" + ");
            b.append(p);
        }
        return b.toString();
    }

    /** A float money figure as Money formats it; NaN and infinity as they print. */
    static String money(float rupees) {
        // NaN and infinity have no BigDecimal form, and building one would throw, so they are
        // printed as they are.
        return Float.isNaN(rupees) || Float.isInfinite(rupees)
                ? Money.prefix() + rupees
                : Money.rupees(new BigDecimal(Float.toString(rupees)));
    }

    /** The breakdown lines for the given period. */
    public static java.util.List<Line> of(SalaryBreakdown s) {
        java.util.List<Line> lines = new java.util.ArrayList<>();

        java.util.List<String> units = new java.util.ArrayList<>();
        // Present days are always listed, even at 0. The other kinds are listed only when there
        // are any.
        units.add(s.presentDays + " present");
        if (s.halfDays > 0) units.add(s.halfDays + " half");
        if (s.paidWeeklyOffs > 0) units.add(s.paidWeeklyOffs + " weekly off");
        if (s.paidHolidays > 0) units.add(s.paidHolidays + " holiday");
        if (s.paidLeaves > 0) units.add(s.paidLeaves + " leave");
        // Name the rate only when one rate paid the whole period -- a blend has no single one.
        String rate = "";
        // Nonzero old-rate days mean part of the period was paid at an earlier rate, which makes a
        // blend.
        if (s.parts.size() == 1 && s.oldRateDays.signum() == 0) {
            SalaryPay p = s.parts.get(0).pay;
            switch (p.type) {
                case MONTHLY: rate = " of " + Money.rupees(p.amount) + " / month"; break;
                case HOURLY: rate = " · " + Money.rupees(p.amount) + " / hour"; break;
                case DAILY:
                default: rate = " × " + Money.rupees(p.amount); break;
            }
        }
        // The value is dayPay(), so overtime and late days appear on their own lines below.
        lines.add(new Line("Days: " + join(units) + rate, Money.rupees(s.dayPay()), false, false));

        if (s.customPayDays > 0) {
            lines.add(new Line("Includes " + s.customPayDays
                    + (s.customPayDays == 1 ? " day" : " days")
                    + " at an option's own pay (Settings › Attendance Options)", "", false, false));
        }

        if (s.overtimeHours.signum() != 0) {
            // Off-day hours are part of the overtime total and shown in brackets, not added on
            // again.
            String on = s.offDayOvertimeHours.signum() != 0
                    ? " (" + Hours.format(s.offDayOvertimeHours.doubleValue())
                    + " on days off)" : "";
            lines.add(new Line("Overtime: "
                    + Hours.format(s.overtimeHours.doubleValue()) + on,
                    Money.rupees(s.overtimeAmount), false, false));
        }
        // Overtime without a rate is shown, but with no amount.
        if (s.unpaidOvertimeHours.signum() != 0) {
            lines.add(new Line("Overtime without a rate: "
                    + Hours.format(s.unpaidOvertimeHours.doubleValue()),
                    "", false, false));
        }
        if (s.lateDays > 0) {
            lines.add(new Line("Late days: " + s.lateDays, "\u2212" + Money.rupees(s.lateAmount), false, false));
        }
        if (s.workedMinutes > 0) {
            lines.add(new Line("Worked (in/out): " + Hours.formatMinutes(s.workedMinutes),
                    "", false, false));
        }

        // Tracks whether an adjustment line has been added yet. Only the first of them draws the
        // divider above it.
        boolean any = false;
        // Bonuses and reimbursements are both money the worker is owed, so they read as one line.
        BigDecimal paid = s.bonuses.add(s.reimbursements);
        if (paid.signum() != 0) {
            lines.add(new Line("Bonus / expenses", "+" + Money.rupees(paid), false, true));
            any = true;
        }
        BigDecimal out = s.advances.add(s.salaryPaid).add(s.deductions);
        if (out.signum() != 0) {
            lines.add(new Line("Advances / paid / deductions", "\u2212" + Money.rupees(out), false, !any));
            any = true;
        }
        if (s.fixedDeductions.signum() != 0) {
            lines.add(new Line("Fixed monthly deduction", "\u2212" + Money.rupees(s.fixedDeductions), false, !any));
            any = true;
        }
        // Net payable is listed only when at least one adjustment or PF line was added. Otherwise
        // the earnings lines stand alone.
        if (pfLines(s, lines, any)) {
            lines.add(new Line("Net payable", Money.rupees(s.total), true, false));
        }
        return lines;
    }

    /**
     * Adds the PF lines when there is PF to show; returns whether any adjustment or PF line
     * has been added.
     */
    static boolean pfLines(SalaryBreakdown s, java.util.List<Line> lines, boolean any) {
        PfSummary pf = s.pf;
        // With nothing to show, the caller's flag is handed back unchanged.
        if (pf == null || !pf.any()) return any;
        lines.add(new Line("Employee PF" + (pf.wholeMonths ? "" : " (these days' share)"),
                "\u2212" + Money.rupees(pf.employee), false, !any));
        if (pf.vpf.signum() != 0) {
            lines.add(new Line("Voluntary PF (VPF)", "\u2212" + Money.rupees(pf.vpf), false, false));
        }
        // The employer's share is shown without an amount, as it is not taken off the pay.
        lines.add(new Line("Employer PF " + Money.rupees(pf.employerEpf) + " + pension (EPS) "
                + Money.rupees(pf.eps) + ", paid by the employer", "", false, false));
        return true;
    }
}
