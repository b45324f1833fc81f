/*
 * Works out provident-fund figures for the months that a date range touches and spreads them over
 * single days. calculate picks each month in the range that has a day paid under enabled rules and
 * runs pfForMonth on it. pfForMonth splits the month into parts where the pay and the statutory
 * ceiling stay the same, then works out capped contributions for each part. It rounds the month
 * totals to whole rupees and shares them back over the days through allocate. Those day rows go
 * into the byDay map that calculate passes in, and calculate then adds up only the rows that fall
 * inside the range.
 */
package vellero.selfattendance.repository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import vellero.selfattendance.domain.PfRules;
import vellero.selfattendance.domain.PfSummary;
import vellero.selfattendance.domain.SalaryBreakdown;
import vellero.selfattendance.domain.SalaryPay;
import vellero.selfattendance.domain.StatutoryPf;

final class PfCalculator {
    /**
     * Divisor for rate(): a rate given in thousandths of a percent becomes a fraction, so 12000
     * gives 0.12.
     */
    private static final BigDecimal RATE = BigDecimal.valueOf(100_000);
    /**
     * Scale kept by every intermediate division, so rounding happens only at the rupee and paise
     * steps.
     */
    private static final int EXACT = 12;

    private PfCalculator() {
    }

    static PfSummary calculate(Map<String, SalaryBreakdown.DayPay> dayPays, List<SalaryPay> pays, String subjectId,
                               Map<String, PfRules> rulesByPay, String from, String to) {
        // Returns null when there is nothing to work on, and callers must allow for that.
        if (dayPays == null || rulesByPay == null || rulesByPay.isEmpty()) {
            return null;
        }
        TreeSet<String> covered = new TreeSet<>();
        for (Map.Entry<String, SalaryBreakdown.DayPay> day : dayPays.entrySet()) {
            PfRules rules = rulesByPay.get(day.getValue().payId);
            // Day keys are in yyyy-MM-dd form, so the first seven characters give the yyyy-MM
            // month key.
            String monthKey = day.getKey().substring(0, 7);
            // A month counts only if at least one of its days is paid under enabled rules and the
            // month overlaps the range.
            if (rules != null && rules.enabled && touches(monthKey, from, to)) {
                covered.add(monthKey);
            }
        }
        if (covered.isEmpty()) {
            return null;
        }
        List<PfSummary.Month> months = new ArrayList<>();
        // Filled by pfForMonth for every covered month. Months never share a date, so rows don't
        // overwrite each other.
        Map<String, PfSummary.Day> byDay = new TreeMap<>();
        boolean allMonthsInside = true;
        for (String monthKey : covered) {
            months.add(pfForMonth(monthKey, dayPays, pays, subjectId, rulesByPay, byDay));
            // Stays true only if every covered month starts on or after from and ends on or before
            // to. Zero-padded ISO dates compare correctly as strings.
            allMonthsInside &= (from == null || from.compareTo(monthKey + "-01") <= 0)
                    && (to == null || to.compareTo(lastDay(monthKey)) >= 0);
        }
        // Index order is wages, employee, VPF, employer EPF, EPS, matching the PfSummary
        // constructor arguments.
        BigDecimal[] totals = new BigDecimal[5];
        for (int i = 0; i < totals.length; i++) {
            totals[i] = BigDecimal.ZERO;
        }
        for (PfSummary.Day row : byDay.values()) {
            // Month rows keep whole-month figures, but the range totals leave out days before from
            // or after to.
            if (from != null && row.date.compareTo(from) < 0) {
                continue;
            }
            if (to != null && row.date.compareTo(to) > 0) {
                continue;
            }
            totals[0] = totals[0].add(row.wages);
            totals[1] = totals[1].add(row.employee);
            totals[2] = totals[2].add(row.vpf);
            totals[3] = totals[3].add(row.employerEpf);
            totals[4] = totals[4].add(row.eps);
        }
        return new PfSummary(months, byDay, totals[0], totals[1], totals[2],
                totals[3], totals[4], allMonthsInside);
    }

    /**
     * A run of consecutive days in one month that share the same pay and statutory ceiling. rules
     * is null when the pay has no enabled rules.
     */
    private static final class Part {
        final SalaryPay pay;
        final PfRules rules;
        final BigDecimal statutoryCeiling;
        final List<String> dates = new ArrayList<>();
        final Map<String, BigDecimal> wages = new TreeMap<>();

        Part(SalaryPay pay, PfRules rules, BigDecimal statutoryCeiling) {
            this.pay = pay;
            this.rules = rules;
            this.statutoryCeiling = statutoryCeiling;
        }

        boolean same(SalaryPay other, BigDecimal ceiling) {
            // Pays are matched by id, and a null pay matches only another null.
            boolean samePay = pay == null ? other == null : other != null && pay.id.equals(other.id);
            // compareTo ignores scale, so 15000 and 15000.00 count as the same ceiling.
            return samePay && statutoryCeiling.compareTo(ceiling) == 0;
        }
    }

    static int daysIn(String monthKey) {
        Calendar calendar = Calendar.getInstance();
        // Clearing first stops the current time of day and other fields from carrying into the
        // calculation.
        calendar.clear();
        // Calendar months start at zero, hence the minus one.
        calendar.set(Integer.parseInt(monthKey.substring(0, 4)), Integer.parseInt(monthKey.substring(5, 7)) - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    static String lastDay(String monthKey) {
        return monthKey + String.format(Locale.US, "-%02d", daysIn(monthKey));
    }

    private static PfSummary.Month pfForMonth(String monthKey, Map<String, SalaryBreakdown.DayPay> dayPays,
                                              List<SalaryPay> pays, String subjectId,
                                              Map<String, PfRules> rulesByPay, Map<String, PfSummary.Day> byDay) {
        int daysInMonth = daysIn(monthKey);
        BigDecimal monthDays = BigDecimal.valueOf(daysInMonth);

        // Consecutive days with the same pay and statutory ceiling form one part.
        List<Part> parts = new ArrayList<>();
        // Every calendar day is walked, including days without a DayPay, so each part's share of
        // the month counts real calendar days.
        for (int d = 1; d <= daysInMonth; d++) {
            String date = monthKey + String.format(Locale.US, "-%02d", d);
            SalaryPay pay = SalaryCalculator.payOn(pays, subjectId, date);
            BigDecimal ceiling = StatutoryPf.ceilingOn(date);
            Part last = parts.isEmpty() ? null : parts.get(parts.size() - 1);
            if (last == null || !last.same(pay, ceiling)) {
                PfRules rules = pay == null ? null : rulesByPay.get(pay.id);
                // Pays without enabled rules still get their own part. They take up days, so the
                // other parts' coverage stays correct, and they are skipped below.
                last = new Part(pay, rules != null && rules.enabled ? rules : null, ceiling);
                parts.add(last);
            }
            last.dates.add(date);
            SalaryBreakdown.DayPay day = dayPays.get(date);
            // Only days that have pay data get a wage, and only those can later get a day row.
            if (last.rules != null && day != null) {
                last.wages.put(date, dayWage(last.rules, day, monthDays));
            }
        }

        BigDecimal wages = BigDecimal.ZERO;
        BigDecimal capped = BigDecimal.ZERO;
        BigDecimal employee = BigDecimal.ZERO;
        BigDecimal vpf = BigDecimal.ZERO;
        BigDecimal employer = BigDecimal.ZERO;
        BigDecimal eps = BigDecimal.ZERO;
        Map<String, BigDecimal> employeeShare = new TreeMap<>();
        Map<String, BigDecimal> vpfShare = new TreeMap<>();
        Map<String, BigDecimal> employerShare = new TreeMap<>();
        Map<String, BigDecimal> epsShare = new TreeMap<>();
        Map<String, BigDecimal> wageForAlloc = new TreeMap<>();
        StringBuilder ceilingNote = new StringBuilder();
        for (Part part : parts) {
            if (part.rules == null) {
                continue;
            }
            BigDecimal sectionWages = BigDecimal.ZERO;
            for (BigDecimal w : part.wages.values()) {
                sectionWages = sectionWages.add(w);
            }
            // The part's share of the month: 10 of 30 days gives 0.333333333333, so a 15000
            // ceiling becomes about 5000 for that part.
            BigDecimal coverage = BigDecimal.valueOf(part.dates.size()).divide(monthDays, EXACT, RoundingMode.HALF_EVEN);
            BigDecimal monthCeiling = part.statutoryCeiling.multiply(coverage);
            BigDecimal limit = null;
            if (part.rules.ceiling == PfRules.Ceiling.STATUTORY) {
                limit = monthCeiling;
            } else if (part.rules.ceiling == PfRules.Ceiling.CUSTOM) {
                limit = part.rules.customCeiling.multiply(coverage);
            }
            // With no ceiling, limit stays null and the whole part wage is the base.
            BigDecimal base = limit == null ? sectionWages : sectionWages.min(limit);
            // The EPS base is always held to the statutory ceiling, and also to a custom limit
            // when one is set.
            BigDecimal epsBase = sectionWages.min(monthCeiling);
            if (limit != null) {
                epsBase = epsBase.min(limit);
            }
            BigDecimal employeeNow = rate(base, part.rules.employeeRateMilli);
            BigDecimal vpfNow = rate(base, part.rules.vpfRateMilli);
            BigDecimal employerNow = rate(base, part.rules.employerRateMilli);
            // EPS can never be more than the employer contribution, and it is zero when EPS is
            // turned off.
            BigDecimal epsNow = part.rules.eps ? rate(epsBase, part.rules.epsRateMilli).min(employerNow) : BigDecimal.ZERO;

            wages = wages.add(sectionWages);
            capped = capped.add(base);
            employee = employee.add(employeeNow);
            vpf = vpf.add(vpfNow);
            employer = employer.add(employerNow);
            eps = eps.add(epsNow);

            // When a part has zero wages, its days are left out of every share map, so they get no
            // day row.
            if (sectionWages.signum() > 0) {
                for (Map.Entry<String, BigDecimal> w : part.wages.entrySet()) {
                    // Each day's share of the part is its wage divided by the part total, and each
                    // contribution is split in that ratio.
                    BigDecimal fraction = w.getValue().divide(sectionWages, EXACT, RoundingMode.HALF_EVEN);
                    wageForAlloc.put(w.getKey(), w.getValue());
                    employeeShare.put(w.getKey(), employeeNow.multiply(fraction));
                    vpfShare.put(w.getKey(), vpfNow.multiply(fraction));
                    employerShare.put(w.getKey(), employerNow.multiply(fraction));
                    epsShare.put(w.getKey(), epsNow.multiply(fraction));
                }
            }
            if (ceilingNote.length() > 0) {
                ceilingNote.append("; ");
            }
            // Days are added to the label only when the month has more than one part, even if some
            // of those parts have no rules.
            ceilingNote.append(ceilingLabel(part, parts.size() > 1));
        }

        // Month totals are rounded to whole rupees, then split across the days to the
        // exact total. EPS comes out of the employer's share; EPF is what remains.
        BigDecimal employeeMonth = rupees(employee);
        BigDecimal vpfMonth = rupees(vpf);
        BigDecimal employerMonth = rupees(employer);
        // Capping EPS at the employer amount keeps EPF from going below zero.
        BigDecimal epsMonth = rupees(eps).min(employerMonth);
        BigDecimal epf = employerMonth.subtract(epsMonth);
        Map<String, BigDecimal> epfRaw = new TreeMap<>();
        for (Map.Entry<String, BigDecimal> e : employerShare.entrySet()) {
            // Each day's EPF weight is its employer share minus its EPS share, never below zero.
            // epsShare has the same keys, because both maps were filled together.
            epfRaw.put(e.getKey(), e.getValue().subtract(epsShare.get(e.getKey())).max(BigDecimal.ZERO));
        }
        // Wages are shared out to the paisa, not rounded to whole rupees.
        Map<String, BigDecimal> wageAlloc = allocate(wageForAlloc, wages.setScale(2, RoundingMode.HALF_UP));
        Map<String, BigDecimal> employeeAlloc = allocate(employeeShare, employeeMonth);
        Map<String, BigDecimal> vpfAlloc = allocate(vpfShare, vpfMonth);
        Map<String, BigDecimal> epfAlloc = allocate(epfRaw, epf);
        Map<String, BigDecimal> epsAlloc = allocate(epsShare, epsMonth);
        // Only days in wageForAlloc get rows, so every lookup below finds a value.
        for (String date : wageForAlloc.keySet()) {
            byDay.put(date, new PfSummary.Day(date, wageAlloc.get(date), employeeAlloc.get(date),
                    vpfAlloc.get(date), epfAlloc.get(date), epsAlloc.get(date)));
        }
        return new PfSummary.Month(monthKey, wages.setScale(2, RoundingMode.HALF_UP),
                capped.setScale(2, RoundingMode.HALF_UP), parts.size() > 1,
                employeeMonth, vpfMonth, epf, epsMonth, ceilingNote.toString());
    }

    /**
     * Gives the ceiling amount, the custom amount marked as the user's own, or "no ceiling". In a
     * split month it adds the day span, such as "15,000 for days 1-10".
     */
    private static String ceilingLabel(Part part, boolean partial) {
        String limit = part.rules.ceiling == PfRules.Ceiling.NONE ? "no ceiling"
                : part.rules.ceiling == PfRules.Ceiling.CUSTOM
                ? plain(part.rules.customCeiling) + " (your own)"
                : plain(part.statutoryCeiling);
        if (!partial) {
            return limit;
        }
        String from = part.dates.get(0).substring(8);
        // Characters from position 8 onward are the two-digit day. parseInt removes the leading
        // zero.
        String to = part.dates.get(part.dates.size() - 1).substring(8);
        return limit + " for days " + Integer.parseInt(from) + "-" + Integer.parseInt(to);
    }

    private static String plain(BigDecimal value) {
        // Rounds away any fraction and groups thousands with commas, so 15000 prints as 15,000.
        return String.format(Locale.US, "%,.0f", value);
    }

    private static BigDecimal rate(BigDecimal base, int milli) {
        // A base of 15000 at 12000 thousandths of a percent gives 1800.
        return base.multiply(BigDecimal.valueOf(milli)).divide(RATE, EXACT, RoundingMode.HALF_EVEN);
    }

    /**
     * A fixed monthly wage counts in proportion to the day's units: 15000 × 1 / 30 gives 500.
     * Otherwise the base, plus overtime when that is included, is taken at wagePercentMilli. The
     * result is never negative.
     */
    static BigDecimal dayWage(PfRules rules, SalaryBreakdown.DayPay day, BigDecimal monthDays) {
        BigDecimal wages;
        if (rules.basis == PfRules.Basis.FIXED_MONTHLY) {
            wages = rules.fixedWage == null ? BigDecimal.ZERO
                    : rules.fixedWage.multiply(day.units).divide(monthDays, EXACT, RoundingMode.HALF_EVEN);
        } else {
            wages = rate(rules.includeOvertime ? day.base.add(day.overtime) : day.base, rules.wagePercentMilli);
        }
        return wages.max(BigDecimal.ZERO);
    }

    static BigDecimal rupees(BigDecimal paise) {
        // Rounds half up to whole rupees, so 1799.5 becomes 1800.00. Raising the scale from 0 to 2
        // only adds zeros, so UNNECESSARY never throws here.
        return paise.setScale(0, RoundingMode.HALF_UP).setScale(2, RoundingMode.UNNECESSARY);
    }

    private static BigDecimal sum(Map<String, BigDecimal> values) {
        BigDecimal total = BigDecimal.ZERO;
        for (BigDecimal v : values.values()) {
            total = total.add(v);
        }
        return total;
    }

    /** Splits the amount over the keys by weight, in whole paise, largest remainders first. */
    static Map<String, BigDecimal> allocate(Map<String, BigDecimal> weights, BigDecimal amount) {
        Map<String, BigDecimal> shares = new TreeMap<>();
        // The amount is turned into whole paise. longValueExact throws when the value does not fit
        // in a long.
        long total = amount.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact();
        BigDecimal weightSum = sum(weights);
        // With nothing to share, or no positive weight, every key gets 0.00.
        if (total == 0 || weightSum.signum() <= 0) {
            for (String day : weights.keySet()) {
                shares.put(day, BigDecimal.ZERO.setScale(2));
            }
            return shares;
        }
        List<String> days = new ArrayList<>(weights.keySet());
        Map<String, BigDecimal> fraction = new TreeMap<>();
        Map<String, Long> paise = new TreeMap<>();
        long floored = 0;
        for (String day : days) {
            BigDecimal exact = weights.get(day).multiply(BigDecimal.valueOf(total))
                    .divide(weightSum, EXACT, RoundingMode.HALF_EVEN);
            // Each day first gets the whole-paise floor of its exact share. The leftover fractions
            // decide who gets the paise still unassigned.
            long low = exact.setScale(0, RoundingMode.FLOOR).longValue();
            paise.put(day, low);
            fraction.put(day, exact.subtract(BigDecimal.valueOf(low)));
            floored += low;
        }
        List<String> ranked = new ArrayList<>(days);
        // Largest fractions come first. Ties go to the earlier key, so with 100 paise and three
        // equal weights the shares are 0.34, 0.33 and 0.33.
        Collections.sort(ranked, (a, b) -> {
            int byOwed = fraction.get(b).compareTo(fraction.get(a));
            return byOwed != 0 ? byOwed : a.compareTo(b);
        });
        // Hands out the remaining paise one at a time, so the shares add up exactly to the amount.
        for (int i = 0; i < total - floored && i < ranked.size(); i++) {
            paise.put(ranked.get(i), paise.get(ranked.get(i)) + 1);
        }
        for (String day : days) {
            shares.put(day, BigDecimal.valueOf(paise.get(day)).movePointLeft(2).setScale(2, RoundingMode.UNNECESSARY));
        }
        return shares;
    }

    private static boolean touches(String monthKey, String from, String to) {
        String end = lastDay(monthKey);
        // True when the month from its first to its last day overlaps the range. A null bound
        // leaves that side open.
        return (from == null || end.compareTo(from) >= 0) && (to == null || (monthKey + "-01").compareTo(to) <= 0);
    }
}
