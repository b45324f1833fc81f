package vellero.selfattendance.repository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import vellero.selfattendance.data.store.LegacyDays;
import vellero.selfattendance.domain.AttendanceDay;
import vellero.selfattendance.domain.AttendanceStatus;
import vellero.selfattendance.domain.Holiday;
import vellero.selfattendance.domain.SalaryAdjustment;
import vellero.selfattendance.domain.SalaryBreakdown;
import vellero.selfattendance.domain.SalaryCycle;
import vellero.selfattendance.domain.SalaryPay;

/**
 * Pure salary engine: one replayable pass over attendance days + pay versions
 * produces the whole breakdown.
 *
 * <p>The engine works only on plain domain objects (see {@link Input}); it
 * builds nothing from stored rows itself. Callers build an {@link Input} and
 * call {@link #calculate}.</p>
 *
 * <p>Nothing here writes.</p>
 */
final class SalaryCalculator {

    private SalaryCalculator() {
    }

    /**
     * Everything the replay needs, already decoded.
     */
    static final class Input {
        /** Every stored attendance row — date-less rows included (they are counted as unreadable, not silently dropped). */
        List<AttendanceDay> rows = Collections.emptyList();
        List<SalaryPay> pays = Collections.emptyList();
        /** Which employee these pays belong to — a specific pay only ever applies to that employee. */
        String subjectId;
        List<SalaryAdjustment> adjustments = Collections.emptyList();
        List<Holiday> holidays = Collections.emptyList();
        /** Whether an iso date is a weekly off. Default = none. */
        WeeklyOff weeklyOff = d -> false;
        /** Stored gross worked minutes — shown only, contributes zero pay. */
        long workedMinutes;
        /** iso date → paid minutes. */
        Map<String, Long> paidMinutes = Collections.emptyMap();
        /** iso date → first punch minute-of-day, for the late-arrival marker. */
        Map<String, Integer> firstPunch = Collections.emptyMap();
        /** iso dates with an open (unmatched) punch. */
        Set<String> openPunchDays = Collections.emptySet();
        /**
         * When this returns null, the late check falls back to the pay's own start minute.
         */
        ShiftStart shiftStart = d -> null;
        /** Old monthly salary, per day and per hour — context only for pre-pay days. */
        BigDecimal oldPerDay = BigDecimal.ZERO;
        BigDecimal oldPerHour = BigDecimal.ZERO;
        /** Whether each day's pay is recorded in the breakdown. */
        boolean recordDays;
        /** iso date → that day's working percentage. Missing or 100 = a full day, priced exactly as always. */
        Map<String, Integer> payPercent = Collections.emptyMap();
        String from;
        String to;
        /**
         * Required once any pay governs a date; it bounds the billable span and decides past.
         */
        String today;
    }

    /** Whether an iso date is a weekly off. */
    interface WeeklyOff {
        boolean on(String iso);
    }

    /** Effective shift start for an iso date, or null. */
    interface ShiftStart {
        Integer on(String iso);
    }

    // ---- The replay (pure: store reads already done) ---------------------

    /** Scale of the half-even divisions. */
    private static final int EXACT = 12;
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private static final BigDecimal HALF = new BigDecimal("0.5");
    private static final BigDecimal SIXTY = BigDecimal.valueOf(60);
    private static final BigDecimal THOUSAND = BigDecimal.valueOf(1000);

    /** What a date counts as, after attendance, weekly off and holiday are combined. */
    private enum Kind { WORK_FULL, WORK_HALF, PAID_LEAVE, PAID_HOLIDAY, WEEKLY_OFF,
        UNPAID, UNMARKED, UNKNOWN }

    /**
     * Mutable accumulator for one pay version inside the replay, kept per
     * cycle so monthly fractions are correct.
     */
    private static final class Part {
        final SalaryPay pay;
        String from, to;
        BigDecimal days = BigDecimal.ZERO;
        BigDecimal minutes = BigDecimal.ZERO;
        /**
         * Keyed by cycle start date, so cycles are summed in date order.
         */
        final Map<String, BigDecimal> byCycle = new TreeMap<>();
        /**
         * Cycle length in days, the divisor of that cycle's monthly proration.
         */
        final Map<String, Integer> cycleDays = new HashMap<>();
        /**
         * The salary cycles this pay charged a fixed monthly deduction for.
         * Carried separately from unit pay: the deduction is a fixed amount
         * per cycle, never multiplied against a daily or hourly rate.
         */
        final java.util.Set<String> deductionPeriods = new TreeSet<>();

        Part(SalaryPay pay) {
            this.pay = pay;
        }
    }

    /** Which pay version governs an instant: latest effective-from at or before it. */
    static SalaryPay payOn(List<SalaryPay> pays, String subjectId, String iso) {
        SalaryPay bestSpecific = null;
        SalaryPay bestGlobal = null;
        for (SalaryPay pay : pays) {
            // ISO dates compare lexicographically in date order, so a pay dated after the instant
            // is skipped.
            if (pay.effectiveFrom.compareTo(iso) > 0) {
                continue;
            }
            // A pay either applies to everyone, or to exactly the employee it
            // names — never to someone else.
            if (pay.subjectId == null) {
                if (later(pay, bestGlobal)) {
                    bestGlobal = pay;
                }
            } else if (pay.subjectId.equals(subjectId) && later(pay, bestSpecific)) {
                bestSpecific = pay;
            }
        }
        // A named pay wins over the everyone pay, whatever its date.
        return bestSpecific != null ? bestSpecific : bestGlobal;
    }

    /**
     * Ties break on effectiveFrom, then updatedAt, then id as text, so the same inputs always pick
     * the same pay.
     */
    private static boolean later(SalaryPay a, SalaryPay b) {
        if (b == null) {
            return true;
        }
        int cmp = a.effectiveFrom.compareTo(b.effectiveFrom);
        if (cmp != 0) {
            return cmp > 0;
        }
        if (a.updatedAt != b.updatedAt) {
            return a.updatedAt > b.updatedAt;
        }
        // Last-resort determinism: compare the ids.
        return String.valueOf(a.id).compareTo(String.valueOf(b.id)) > 0;
    }

    /** The single truth: a date's kind from every input that can explain it. */
    private static Kind kindOf(AttendanceStatus status, SalaryPay pay, boolean past,
                               boolean weeklyOff, Holiday holiday) {
        switch (status) {
            case PRESENT: return Kind.WORK_FULL;
            case HALF_DAY: return Kind.WORK_HALF;
            case ABSENT: return Kind.UNPAID;
            case PRIVILEGED_LEAVE:
            case CASUAL_LEAVE:
            case SICK_LEAVE:
            case OTHER_LEAVE:
                return pay.paidLeave.contains(status) ? Kind.PAID_LEAVE : Kind.UNPAID;
            case HOLIDAY:
                // A holiday status with no matching holiday record counts as paid.
                return holiday != null && !holiday.paid ? Kind.UNPAID : Kind.PAID_HOLIDAY;
            case WEEK_OFF:
                return Kind.WEEKLY_OFF;
            case NOT_SET:
            case NONE:
                // An unmarked future date stays unmarked, even on a weekly off or holiday.
                if (!past) return Kind.UNMARKED;
                if (weeklyOff) return Kind.WEEKLY_OFF;
                if (holiday != null) return holiday.paid ? Kind.PAID_HOLIDAY : Kind.UNPAID;
                return Kind.UNMARKED;
            default: return Kind.UNKNOWN;
        }
    }

    private static BigDecimal dailyUnits(Kind kind, BigDecimal halfFactor) {
        switch (kind) {
            case WORK_FULL:
            case PAID_LEAVE:
            case PAID_HOLIDAY: return BigDecimal.ONE;
            case WORK_HALF: return halfFactor;
            default: return BigDecimal.ZERO;
        }
    }

    private static BigDecimal monthlyUnits(Kind kind, BigDecimal halfFactor) {
        // A week-off counts as one full unit here.
        switch (kind) {
            case WORK_FULL:
            case PAID_LEAVE:
            case PAID_HOLIDAY:
            case WEEKLY_OFF: return BigDecimal.ONE;
            case WORK_HALF: return halfFactor;
            default: return BigDecimal.ZERO;
        }
    }

    /**
     * Bounds are inclusive; a null bound is open and a null date is never within.
     */
    private static boolean within(String iso, Input in) {
        return iso != null
            && (in.from == null || iso.compareTo(in.from) >= 0)
            && (in.to == null || iso.compareTo(in.to) <= 0);
    }

    /** The working share of this iso date. 1 = a full day. */
    private static BigDecimal share(Input in, String iso) {
        Integer pct = in.payPercent.get(iso);
        if (pct == null || pct == 100) {
            return BigDecimal.ONE;
        }
        // The division by 100 always terminates, so it needs no scale. For example, 75 gives 0.75.
        return BigDecimal.valueOf(pct).divide(HUNDRED);
    }

    private static String isoOf(AttendanceDay day) {
        if (day.monthYear == null || day.day == null) {
            return null;
        }
        // Exact round-trip only.
        return LegacyDays.exactIsoDate(
            day.monthYear, day.day);
    }

    static SalaryBreakdown calculate(Input in) {
        SalaryBreakdown.Builder b = new SalaryBreakdown.Builder();

        // One row per date (duplicates are unreadable data, counted).
        Map<String, AttendanceDay> byDate = new HashMap<>();
        for (AttendanceDay day : in.rows) {
            // Rows without content are skipped without being counted.
            if (!day.hasRow()) {
                continue;
            }
            String iso = isoOf(day);
            // The first row for a date is kept; every later row for it, and every row without a
            // readable date, is counted as unreadable.
            if (iso == null || byDate.containsKey(iso)) {
                b.unreadableDays++;
            } else {
                byDate.put(iso, day);
            }
        }

        // Sorted so dates replay in ascending order; firstPayDate, part.from and part.to all rely
        // on the first and last date a pay is seen.
        TreeSet<String> dates = new TreeSet<>();
        for (String d : byDate.keySet()) {
            if (within(d, in)) dates.add(d);
        }
        for (String d : in.paidMinutes.keySet()) {
            if (within(d, in)) dates.add(d);
        }
        for (String d : in.firstPunch.keySet()) {
            if (within(d, in)) dates.add(d);
        }
        // Span the range from the earliest pay, so dates the user neither
        // marked nor worked are still billable.
        String earliest = null;
        for (SalaryPay pay : in.pays) {
            if (earliest == null || pay.effectiveFrom.compareTo(earliest) < 0) {
                earliest = pay.effectiveFrom;
            }
        }
        if (earliest != null) {
            String start = in.from != null && earliest.compareTo(in.from) > 0
                ? earliest : (in.from != null ? in.from : earliest);
            String end = in.to != null && in.today.compareTo(in.to) < 0
                ? in.today : (in.to != null ? in.to : in.today);
            // Start is the later of the earliest pay and from, end the earlier of today and to.
            // When start is after end the loop adds nothing. Dates before the earliest pay are
            // never spanned.
            for (String d = start; d.compareTo(end) <= 0; d = DaysOffRepository.plusDays(d, 1)) {
                dates.add(d);
            }
        }

        BigDecimal oldDays = BigDecimal.ZERO;
        BigDecimal legacyHours = BigDecimal.ZERO;
        // Keyed by pay id, in first-seen order, so parts come out in the order their first date
        // appears.
        Map<Object, Part> parts = new LinkedHashMap<>();

        for (String iso : dates) {
            AttendanceDay day = byDate.get(iso);
            AttendanceStatus status = day == null ? AttendanceStatus.NONE : day.status;
            BigDecimal day_share = share(in, iso);
            // The day's pay is scaled by a working percentage.
            boolean partial = day_share.compareTo(BigDecimal.ONE) != 0;
            // An unmarked day carrying an overtime marker: work on an off day.
            boolean offDayWork = status == AttendanceStatus.NOT_SET && day != null && day.overtime;

            if (status == AttendanceStatus.PRESENT) b.presentDays++;
            else if (status == AttendanceStatus.HALF_DAY) b.halfDays++;

            SalaryPay pay = payOn(in.pays, in.subjectId, iso);
            if (pay == null) {
                // Old data: untouched unless an overtime marker forces it in.
                if (status != AttendanceStatus.PRESENT && !offDayWork) {
                    // Present is the full day; half day the recorded half.
                    if (status == AttendanceStatus.HALF_DAY) {
                        // A half day is 0.5 of the old day, times the share. A 50 percent day
                        // therefore gives 0.25.
                        oldDays = oldDays.add(HALF.multiply(day_share));
                        if (partial) {
                            b.customPayDays++;
                            b.salary2 = true;
                        }
                    } else if (status == AttendanceStatus.UNKNOWN) {
                        b.unreadableDays++;
                    }
                    continue;
                }
                if (status == AttendanceStatus.PRESENT) {
                    oldDays = oldDays.add(day_share);
                    if (partial) {
                        b.customPayDays++;
                        b.salary2 = true;
                    }
                }
                // day is non-null here, since PRESENT comes from a row and offDayWork requires
                // one.
                if (day.overtime) {
                    BigDecimal hours = signedHours(day.overtimeHours);
                    if (hours == null) {
                        b.unreadableOvertime++;
                    } else {
                        // Legacy hours are signed, so a negative marker lowers the total. They are
                        // priced at oldPerHour after the loop, not at any overtime rate.
                        legacyHours = legacyHours.add(hours);
                    }
                }
                continue;
            }

            b.salary2 = true;
            if (b.firstPayDate == null) {
                b.firstPayDate = iso;
            }
            Part part = parts.get(pay.id);
            if (part == null) {
                part = new Part(pay);
                part.from = iso;
                parts.put(pay.id, part);
            }
            part.to = iso;

            // Today counts as past, so an unmarked today can fall back to a weekly off or holiday.
            boolean past = iso.compareTo(in.today) <= 0;
            boolean offDay = in.weeklyOff.on(iso);
            Holiday holiday = BusinessSettingsRepository.holidayOn(in.holidays, in.subjectId, iso);
            Kind kind = kindOf(status, pay, past, offDay, holiday);

            if (kind == Kind.UNKNOWN) {
                b.unreadableDays++;
            }
            // System holiday + pay toggled OFF is an unpaid holiday.
            if (kind == Kind.PAID_HOLIDAY && Boolean.FALSE.equals(pay.rules.payHolidays)) {
                kind = Kind.UNPAID;
            }
            // Paid week-off is part of the contract, default ON for monthly.
            boolean wo = kind == Kind.WEEKLY_OFF
                && (pay.rules.payWeeklyOffs != null
                ? pay.rules.payWeeklyOffs : pay.type == SalaryPay.Type.MONTHLY);

            if (wo) {
                b.paidWeeklyOffs++;
            } else if (kind == Kind.PAID_HOLIDAY) {
                b.paidHolidays++;
            } else if (kind == Kind.PAID_LEAVE) {
                b.paidLeaves++;
            }

            // A monthly deduction is fixed per salary cycle, charged once for
            // every cycle that has a counted day.
            if (pay.rules.monthlyDeduction != null
                && (kind == Kind.WORK_FULL || kind == Kind.WORK_HALF
                || kind == Kind.PAID_LEAVE || kind == Kind.PAID_HOLIDAY
                || status == AttendanceStatus.ABSENT
                || status == AttendanceStatus.WEEK_OFF
                || status.isLeave()
                // Holidays and off-day work count too.
                || status == AttendanceStatus.HOLIDAY
                || offDayWork)) {
                part.deductionPeriods.add(SalaryCycle.containing(iso, pay.cycleStart()).from);
            }

            // The factor is in thousandths. For example, 500 gives 0.5.
            BigDecimal halfFactor = BigDecimal.valueOf(pay.halfDayFactorMilli)
                .divide(THOUSAND);
            BigDecimal added = BigDecimal.ZERO;
            BigDecimal addedUnits = BigDecimal.ZERO;
            // The overtime amount of this date, kept for the record.
            BigDecimal offDayOtAmount = BigDecimal.ZERO;
            switch (pay.type) {
                case MONTHLY: {
                    // An unpaid week-off counts zero, although monthlyUnits alone would count one.
                    BigDecimal units = kind == Kind.WEEKLY_OFF && !wo
                        ? BigDecimal.ZERO : monthlyUnits(kind, halfFactor);
                    // A scaled working day pays its share; paid week-offs and
                    // holidays are not scaled.
                    if (partial && units.signum() > 0
                        && kind != Kind.WEEKLY_OFF && kind != Kind.PAID_HOLIDAY) {
                        units = units.multiply(day_share);
                        b.customPayDays++;
                    }
                    if (units.signum() > 0) {
                        SalaryCycle cycle = SalaryCycle.containing(iso, pay.cycleStart());
                        BigDecimal cur = part.byCycle.get(cycle.from);
                        part.byCycle.put(cycle.from,
                            cur == null ? units : cur.add(units));
                        part.cycleDays.put(cycle.from, cycle.days());
                        part.days = part.days.add(units);
                        // Prorated within the cycle the day sits in — its
                        // length, not the salary month's — so every day
                        // carries the rate the total shows.
                        added = pay.amount.multiply(units)
                            .divide(BigDecimal.valueOf(cycle.days()), EXACT, RoundingMode.HALF_EVEN);
                        addedUnits = units;
                    }
                    break;
                }
                case DAILY: {
                    // dailyUnits gives zero for a week-off, so a paid week-off is set to one here.
                    BigDecimal units = wo
                        ? BigDecimal.ONE : dailyUnits(kind, halfFactor);
                    if (partial && units.signum() > 0 && !wo && kind != Kind.PAID_HOLIDAY) {
                        units = units.multiply(day_share);
                        b.customPayDays++;
                    }
                    part.days = part.days.add(units);
                    added = pay.amount.multiply(units);
                    addedUnits = units;
                    break;
                }
                default: {
                    BigDecimal before = part.minutes;
                    // An open punch is counted so the user knows why a
                    // worked day may have billed nothing.
                    boolean open = in.openPunchDays.contains(iso);
                    if (open) {
                        b.openPunchDays++;
                    }
                    Long paid = in.paidMinutes.get(iso);
                    // Measured minutes or an open punch replace the marker pricing entirely. An
                    // absent day with minutes bills nothing.
                    if (paid != null || open) {
                        // Measured worked time wins over the marker; an open
                        // punch without minutes bills nothing.
                        if (status != AttendanceStatus.ABSENT && paid != null) {
                            BigDecimal scaled = BigDecimal.valueOf(paid)
                                .multiply(day_share);
                            part.minutes = part.minutes.add(scaled);
                            // Counted as scaled only when minutes were worked.
                            if (partial && paid > 0) {
                                b.customPayDays++;
                            }
                        }
                    } else if (kind == Kind.WORK_FULL || kind == Kind.WORK_HALF
                        || kind == Kind.PAID_LEAVE || kind == Kind.PAID_HOLIDAY || wo) {
                        // Marker-only days pay the shift clock date by date —
                        // unknown shift means unpaid, never a guess.
                        if (pay.hoursPerDayMinutes == null) {
                            b.daysWithoutHours++;
                        } else {
                            BigDecimal minutes = BigDecimal
                                .valueOf(pay.hoursPerDayMinutes);
                            if (kind == Kind.WORK_HALF) {
                                minutes = minutes.multiply(halfFactor);
                            }
                            // Paid week-offs and holidays are not scaled.
                            if (partial && !wo && kind != Kind.PAID_HOLIDAY) {
                                minutes = minutes.multiply(day_share);
                                b.customPayDays++;
                            }
                            part.minutes = part.minutes.add(minutes);
                        }
                    }
                    // The day's minutes are the growth of the running total. For example, 240
                    // minutes gives 4 hours of units.
                    BigDecimal minutesAdded = part.minutes.subtract(before);
                    addedUnits = minutesAdded.divide(SIXTY, EXACT, RoundingMode.HALF_EVEN);
                    added = pay.amount.multiply(minutesAdded)
                        .divide(SIXTY, EXACT, RoundingMode.HALF_EVEN);
                    break;
                }
            }

            // Overtime marker on a present day or on off-day work, priced
            // only with an explicit rate.
            if ((status == AttendanceStatus.PRESENT || offDayWork)
                && day.overtime) {
                BigDecimal hours = signedHours(day.overtimeHours);
                boolean offDayOvertime = offDayWork || offDay || holiday != null;
                // Work on an off day gets the off-day OT rule when one is
                // set; otherwise the normal rate.
                BigDecimal rate = offDayOvertime && pay.rules.offDayOvertimePerHour != null
                    ? pay.rules.offDayOvertimePerHour : pay.overtimePerHour;
                if (hours == null) {
                    b.unreadableOvertime++;
                } else if (rate == null) {
                    b.unpaidOvertimeHours = b.unpaidOvertimeHours.add(hours);
                } else {
                    b.overtimeHours = b.overtimeHours.add(hours);
                    b.overtimeAmount = b.overtimeAmount
                        .add(hours.multiply(rate));
                    // Holds any priced overtime of this date, not only off-day overtime.
                    offDayOtAmount = hours.multiply(rate);
                    if (offDayOvertime) {
                        b.offDayOvertimeHours = b.offDayOvertimeHours.add(hours);
                    }
                }
            }

            if (pay.late != null
                && status == AttendanceStatus.PRESENT
                && !offDay && holiday == null) {
                Integer punch = in.firstPunch.get(iso);
                if (punch != null) {
                    // A per-date shift start overrides the pay's own start minute.
                    Integer shift = in.shiftStart.on(iso);
                    if (shift == null) {
                        shift = pay.late.startMinute;
                    }
                    // Late only when strictly past start plus grace. With a start of 540 and grace
                    // of 10, a punch at 550 is on time and 551 is late.
                    if (shift != null && punch > shift + pay.late.graceMinutes) {
                        b.lateDays++;
                        b.lateAmount = b.lateAmount.add(pay.late.amount);
                    }
                }
            }

            if (in.recordDays) {
                recordDay(b, iso, pay, added, offDayOtAmount, addedUnits);
            }
        }

        b.workedMinutes = in.workedMinutes;
        b.oldRateDays = oldDays;
        b.oldRateAmount = oldDays.multiply(in.oldPerDay);
        b.overtimeHours = b.overtimeHours.add(legacyHours);
        // Legacy hours add to the overtime hours but are priced at the old hourly rate.
        b.overtimeAmount = b.overtimeAmount.add(legacyHours.multiply(in.oldPerHour));

        // Sum each part's cost; monthly pay is summed per cycle.
        for (Part part : parts.values()) {
            BigDecimal total;
            switch (part.pay.type) {
                case MONTHLY: {
                    total = BigDecimal.ZERO;
                    for (Map.Entry<String, BigDecimal> entry : part.byCycle.entrySet()) {
                        // For example, 20 units in a 30-day cycle at 30000 give 20000.
                        total = total.add(part.pay.amount.multiply(entry.getValue())
                            .divide(BigDecimal.valueOf(part.cycleDays.get(entry.getKey())),
                                EXACT, RoundingMode.HALF_EVEN));
                    }
                    break;
                }
                case DAILY:
                    total = part.pay.amount.multiply(part.days);
                    break;
                default:
                    total = part.pay.amount.multiply(part.minutes).divide(SIXTY, EXACT, RoundingMode.HALF_EVEN);
                    break;
            }
            // One fixed amount per distinct cycle. For example, 500 over 2 cycles gives 1000.
            if (part.pay.rules.monthlyDeduction != null) {
                b.fixedDeductions = b.fixedDeductions
                    .add(part.pay.rules.monthlyDeduction
                        .multiply(BigDecimal.valueOf(part.deductionPeriods.size())));
            }
            // Hourly parts report minutes only; other types report days only.
            b.parts.add(new SalaryBreakdown.PayPart(
                part.pay, part.from, part.to,
                part.pay.type == SalaryPay.Type.HOURLY ? null : part.days,
                part.pay.type == SalaryPay.Type.HOURLY ? part.minutes : null,
                total));
        }

        for (SalaryAdjustment adj : in.adjustments) {
            // An adjustment with no date is never counted.
            if (!within(adj.isoDate, in)) {
                continue;
            }
            b.salary2 = true;
            switch (adj.kind) {
                case ADVANCE: b.advances = b.advances.add(adj.amount); break;
                case DEDUCTION: b.deductions = b.deductions.add(adj.amount); break;
                case BONUS: b.bonuses = b.bonuses.add(adj.amount); break;
                case REIMBURSEMENT: b.reimbursements = b.reimbursements.add(adj.amount); break;
                case SALARY_PAID: b.salaryPaid = b.salaryPaid.add(adj.amount); break;
                // Unknown kinds are only counted, never summed.
                default: b.otherAdjustments++;
            }
        }

        return b.build();
    }

    // ---- Marker parsers --------------------------------------------------

    /** Java floating-point literal syntax, with an optional f/F/d/D suffix. */
    private static final Pattern JAVA_FLOAT = Pattern.compile(
        "[+-]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][+-]?[0-9]+)?[fFdD]?");

    /** Hours of a marker, non-negative only — null when unreadable. */
    static BigDecimal hours(String marker) {
        if (marker == null) {
            return null;
        }
        String m = marker.trim();
        if (!JAVA_FLOAT.matcher(m).matches()) {
            return null;
        }
        // The suffix is cut because BigDecimal does not accept it.
        char last = m.charAt(m.length() - 1);
        if ("fFdD".indexOf(last) >= 0) {
            m = m.substring(0, m.length() - 1);
        }
        BigDecimal value = new BigDecimal(m);
        // Negative values are unreadable here, while -0 still passes as zero.
        return value.signum() < 0 ? null : value;
    }

    /**
     * Signed hours of a marker. Null when the marker is unreadable.
     */
    static BigDecimal signedHours(String marker) {
        if (marker == null) {
            return null;
        }
        String m = marker.trim();
        if (!JAVA_FLOAT.matcher(m).matches()) {
            return null;
        }
        char last = m.charAt(m.length() - 1);
        if ("fFdD".indexOf(last) >= 0) {
            m = m.substring(0, m.length() - 1);
        }
        // Negative values are kept and reduce the totals they are added to.
        return new BigDecimal(m);
    }

    /**
     * Records one day's pay amount, overtime amount and units under its pay
     * version.
     */
    private static void recordDay(SalaryBreakdown.Builder b, String iso, SalaryPay pay,
                                  BigDecimal amount, BigDecimal otAmount, BigDecimal multiplier) {
        // Created only on the first recorded day; dates are unique, so no entry is replaced.
        if (b.dayPays == null) {
            b.dayPays = new TreeMap<>();
        }
        b.dayPays.put(iso, new SalaryBreakdown.DayPay(pay.id, amount, otAmount, multiplier));
    }
}
