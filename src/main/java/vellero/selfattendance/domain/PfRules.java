package vellero.selfattendance.domain;

/**
 * The PF rules for one subject: how PF wages are worked out and the contribution rates.
 *
 * All rates are thousandths of a percent (12.000% = 12000).
 */
public final class PfRules {
    public static final int RULES_VERSION = 1;

    public enum Ceiling {
        /**
         * Used when a null ceiling is passed. This class holds no figure for it.
         */
        STATUTORY,
        /** A wage ceiling of the subject's own, in {@link #customCeiling}. */
        CUSTOM,
        /** No wage ceiling. */
        NONE
    }

    /**
     * What the PF wage is based on: a percentage of the earned pay, or a fixed monthly wage.
     */
    public enum Basis {
        EARNED_PERCENT,
        FIXED_MONTHLY
    }

    public final boolean enabled;
    public final Basis basis;
    /** PF wages as a percentage of pay (EARNED_PERCENT), in thousandths: 63.750% is 63750. */
    public final int wagePercentMilli;
    /**
     * Only read for FIXED_MONTHLY, where problem() needs a positive amount and a monthly salary.
     */
    public final java.math.BigDecimal fixedWage;
    /** Whether overtime counts towards PF wages. */
    public final boolean includeOvertime;
    /** Employee rate. */
    public final int employeeRateMilli;
    /** Employer rate. */
    public final int employerRateMilli;
    /** Whether an EPS (pension) share is carried. */
    public final boolean eps;
    /** EPS rate; at most the employer rate. */
    public final int epsRateMilli;
    /** Voluntary PF rate, on top of the employee rate; 0 when off. */
    public final int vpfRateMilli;
    public final Ceiling ceiling;
    /** Set only for {@link Ceiling#CUSTOM}. */
    public final java.math.BigDecimal customCeiling;

    public PfRules(boolean enabled, Basis basis, int wagePercentMilli, java.math.BigDecimal fixedWage,
                   boolean includeOvertime,
                   int employeeRateMilli, int employerRateMilli, boolean eps, int epsRateMilli, int vpfRateMilli,
                   Ceiling ceiling, java.math.BigDecimal customCeiling) {
        this.enabled = enabled;
        // Null falls back to EARNED_PERCENT, so basis is never null.
        this.basis = basis == null ? Basis.EARNED_PERCENT : basis;
        this.wagePercentMilli = wagePercentMilli;
        this.fixedWage = fixedWage;
        this.includeOvertime = includeOvertime;
        this.employeeRateMilli = employeeRateMilli;
        this.employerRateMilli = employerRateMilli;
        this.eps = eps;
        this.epsRateMilli = epsRateMilli;
        this.vpfRateMilli = vpfRateMilli;
        // Null falls back to STATUTORY, so ceiling is never null.
        this.ceiling = ceiling == null ? Ceiling.STATUTORY : ceiling;
        this.customCeiling = customCeiling;
    }

    /** The statutory set of rules, enabled. */
    public static PfRules statutory() {
        // PF wages are 100% of pay, with 12% employee and 12% employer. EPS is 8.33% of the
        // employer share, with no VPF and no overtime.
        return new PfRules(true, Basis.EARNED_PERCENT, 100_000, null, false, 12_000, 12_000, true, 8_330, 0,
                Ceiling.STATUTORY, null);
    }

    /** The statutory rules, turned off. */
    public static PfRules off() {
        // Keeps the statutory values, so turning it back on gives exactly statutory().
        return statutory().withEnabled(false);
    }

    public PfRules withEnabled(boolean on) {
        return new PfRules(on, basis, wagePercentMilli, fixedWage, includeOvertime, employeeRateMilli,
                employerRateMilli, eps, epsRateMilli, vpfRateMilli, ceiling, customCeiling);
    }

    /** Parse a rate shown to the user ("12", "12.5", "12,5") into thousandths of a percent. At most three
     * decimals are accepted. Returns -1 on anything unparseable, negative, or over 100%. */
    public static int milli(String raw) {
        if (raw == null) {
            return -1;
        }
        try {
            java.math.BigDecimal d = new java.math.BigDecimal(raw.trim().replace(',', '.'));
            // Scale above 3 is refused, so "12.3456" fails but "12.500" passes. Example: "12,5"
            // becomes 12500 and "100" becomes 100000.
            if (d.signum() < 0 || d.scale() > 3 || d.compareTo(java.math.BigDecimal.valueOf(100)) > 0) {
                return -1;
            }
            // With at most 3 decimals and a value of at most 100, this is always an exact integer.
            return d.movePointRight(3).intValueExact();
        } catch (RuntimeException notANumber) {
            return -1;
        }
    }

    /** A rate for display, without the trailing zeros a BigDecimal carries. */
    public static String percent(int milli) {
        // Example: 8330 gives "8.33" and 12000 gives "12".
        return java.math.BigDecimal.valueOf(milli).movePointLeft(3).stripTrailingZeros().toPlainString();
    }

    /** Whether these rules are exactly the statutory set (ignoring {@link #enabled}). */
    public boolean isStatutory() {
        // fixedWage and customCeiling are not compared. They only matter for FIXED_MONTHLY or
        // CUSTOM, which already fail this test.
        return basis == Basis.EARNED_PERCENT && wagePercentMilli == 100_000 && !includeOvertime
                && employeeRateMilli == 12_000 && employerRateMilli == 12_000 && eps && epsRateMilli == 8_330
                && vpfRateMilli == 0 && ceiling == Ceiling.STATUTORY;
    }

    /** Why these rules can't be saved for the given pay type, or null when they are valid or disabled. */
    public String problem(vellero.selfattendance.domain.SalaryPay.Type pay) {
        if (!enabled) {
            return null;
        }
        // Checks run in a fixed order, and only the first problem found is returned.
        if (employeeRateMilli < 0 || employeeRateMilli > 100_000
                || employerRateMilli < 0 || employerRateMilli > 100_000
                || vpfRateMilli < 0 || vpfRateMilli > 100_000 - employeeRateMilli) {
            return "Rates must be between 0% and 100%.";
        }
        // The EPS rate is checked only while EPS is on. It may equal the employer rate but not
        // exceed it.
        if (eps && (epsRateMilli < 0 || epsRateMilli > employerRateMilli)) {
            return "The pension (EPS) share can't be more than the employer's share.";
        }
        if (basis == Basis.EARNED_PERCENT && (wagePercentMilli <= 0 || wagePercentMilli > 100_000)) {
            return "PF wages must be more than 0% and at most 100% of the pay.";
        }
        if (basis == Basis.FIXED_MONTHLY) {
            if (pay != vellero.selfattendance.domain.SalaryPay.Type.MONTHLY) {
                return "A fixed monthly PF wage is for a monthly salary only.";
            }
            if (fixedWage == null || fixedWage.signum() <= 0) {
                return "Enter the monthly PF wages.";
            }
        }
        if (ceiling == Ceiling.CUSTOM && (customCeiling == null || customCeiling.signum() <= 0)) {
            return "Enter the wage ceiling.";
        }
        return null;
    }
}
