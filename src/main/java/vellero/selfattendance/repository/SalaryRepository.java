package vellero.selfattendance.repository;

import android.content.Context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import vellero.selfattendance.data.store.StoreSubject;
import vellero.selfattendance.data.store.StoreUnavailableException;
import vellero.selfattendance.data.store.SubjectDbStore;
import vellero.selfattendance.domain.AttendanceStatus;
import vellero.selfattendance.domain.Codes;
import vellero.selfattendance.domain.PfRules;
import vellero.selfattendance.domain.SalaryAdjustment;
import vellero.selfattendance.domain.SalaryBreakdown;
import vellero.selfattendance.domain.SalaryCycle;
import vellero.selfattendance.domain.SalaryPay;
import vellero.selfattendance.domain.ShiftInfo;

/**
 * Salary pays, adjustments and the salary calculation for a subject, over the store.
 */
public final class SalaryRepository {

    /** Amounts at or above this are refused as too large. */
    private static final BigDecimal LIMIT = new BigDecimal("1000000000000");

    /**
     * Why a salary edit wouldn't save. Each cause is its own value so the screen can show its own
     * message.
     */
    public enum Problem {
        /** No subject resolves for the given name. */
        NOT_READY,

        /** The store could not be read or written. */
        UNAVAILABLE,

        /** Missing, negative, or zero where a positive amount is required. */
        AMOUNT,

        /** More decimal places than allowed. */
        DECIMALS,

        /** At or above the magnitude limit. */
        TOO_LARGE,

        /** Hours per day outside the allowed range. */
        HOURS,

        /** Late grace minutes outside the allowed range. */
        GRACE,

        /** Not a valid ISO date, or a late start minute outside the day. */
        DATE,

        /** Another pay for the same owner already starts on that date. */
        DATE_TAKEN,

        /** Adjustment note longer than {@link #NOTE_MAX}. */
        NOTE,

        /** The row to edit or delete does not exist. */
        NOT_FOUND,

        /** Cycle start day outside 1..31. */
        CYCLE,

        /** The PF rules reject the pay type. */
        INVALID_PF
    }

    /** Decimal places allowed on pay amounts. */
    public static final int PAY_DECIMALS = 4;

    /** Decimal places allowed on adjustment amounts. */
    public static final int ADJUSTMENT_DECIMALS = 2;

    /** Longest adjustment note kept. */
    public static final int NOTE_MAX = 60;

    private final Context app;

    private final SubjectDbStore store;
    private final AttendanceRepository attendance;
    private final ShiftRepository shifts;

    public SalaryRepository(Context context) {
        // The repository outlives screens, so the application context is kept when there is one.
        this.app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.store = SubjectDbStore.get(context);
        this.attendance = Repositories.attendance(context);
        this.shifts = new ShiftRepository(context);
    }

    /** Adjustment rows for one subject, or null when the subject is unknown. */
    public List<SalaryAdjustment> adjustments(String subjectName) {
        StoreSubject subject = subject(subjectName);
        if (subject == null) return null;
        return store.getSalaryAdjustments(subject.id);
    }

    /**
     * The salary for {@code [from,to]}. With no pay, adjustment or day percentage in range, only the
     * fallback rates are used; otherwise the full inputs are read and PF is applied.
     */
    public SalaryBreakdown calculate(String subjectName, String from, String to,
            BigDecimal fallbackPerDay, BigDecimal otRate, Set<Integer> daysOff, String today) {
        StoreSubject subject = subject(subjectName);
        if (subject == null) return null;
        List<SalaryPay> pays = relevant(store.getSalaryPays(), subject.id);
        List<SalaryAdjustment> adjustments = store.getSalaryAdjustments(subject.id);
        SalaryCalculator.Input input = new SalaryCalculator.Input();
        input.from = from;
        input.to = to;
        input.today = today;
        input.subjectId = subject.id;
        // Missing rates become zero rather than null for the calculator.
        input.oldPerDay = fallbackPerDay == null ? BigDecimal.ZERO : fallbackPerDay;
        input.oldPerHour = otRate == null ? BigDecimal.ZERO : otRate;
        input.adjustments = adjustments;
        // the day options table may be missing; that just means no percentage anywhere
        Map<String, Integer> percents;
        try {
            percents = new DayOptionsRepository(app).payPercents(subjectName);
        } catch (RuntimeException absent) {
            percents = Collections.emptyMap();
        }
        input.payPercent = percents;
        // With no pay starting by the end, no adjustment in range and no day percentage in range,
        // attendance, holidays, punches and shifts are never read and PF is not applied. A null
        // from or to leaves that side open.
        if (!anyPayBy(pays, to) && !anyWithin(adjustments, from, to) && !anyDayWithin(percents, from, to)) {
            return SalaryCalculator.calculate(input);
        }
        input.pays = pays;
        input.rows = attendance.getDays(subjectName);
        input.holidays = store.getHolidays();
        List workScheduleRules = store.getWorkScheduleRules();
        // The schedule rules are read once here and reused for every day the calculator asks
        // about.
        input.weeklyOff = day -> DaysOffRepository.weeklyOff(workScheduleRules, subject.id, day, daysOff);
        readInOut(subjectName, input);
        // the shift the day ran under, so each day is judged against its own schedule
        input.shiftStart = day -> {
            ShiftInfo s = shifts.dayShift(subjectName, day);
            return s == null ? null : s.startMinute;
        };
        // Only days from..to are summed.
        for (Integer minutes : new WorkTimeRepository(app).workedByDay(subjectName, from, to).values()) {
            input.workedMinutes += minutes;
        }
        SalaryBreakdown breakdown = SalaryCalculator.calculate(input);
        return PfSalary.apply(store, input, breakdown);
    }

    /**
     * The salary cycle ending in the given month, or null when the pay on the month's last day
     * uses the calendar month (or there is no pay or subject).
     */
    public SalaryCycle cycleEndingIn(String subjectName, int year, int month) {
        StoreSubject subject = subject(subjectName);
        if (subject == null) return null;
        // The pay in force on the month's last day decides the cycle.
        String lastDay = Codes.isoDate(year, month, SalaryCycle.daysInMonth(year, month));
        SalaryPay pay = SalaryCalculator.payOn(relevant(store.getSalaryPays(), subject.id), subject.id, lastDay);
        // A cycle start of 1 is the calendar month, so no cycle is returned for it.
        return pay != null && pay.cycleStart() != 1 ? SalaryCycle.endingIn(year, month, pay.cycleStart()) : null;
    }

    /**
     * Keep a pay. Fails softly ({@link Problem}) rather than throwing, matching
     * {@link #saveAdjustment}.
     */
    public Problem savePay(String subjectName, boolean shared, SalaryPay pay) {
        return savePay(subjectName, shared, pay, null);
    }

    public Problem savePay(String subjectName, boolean shared, SalaryPay pay, PfRules rules) {
        // The PF rules are checked first, so INVALID_PF is reported even when the amounts are also
        // bad.
        if (rules != null && rules.problem(pay.type) != null) return Problem.INVALID_PF;
        Problem problem = check(pay);
        if (problem != null) return problem;
        String subjectId;
        try {
            if (shared) {
                subjectId = null;
            } else {
                StoreSubject subject = subject(subjectName);
                if (subject == null) return Problem.NOT_READY;
                subjectId = subject.id;
            }
            // A new pay (null id) counts as existing. An edit must find its own id among the
            // stored rows, else NOT_FOUND.
            boolean rowExists = pay.id == null;
            for (SalaryPay held : store.getSalaryPays()) {
                // A pay never collides with its own stored row, so re-saving an edit on an
                // unchanged date passes.
                if (held.id.equals(pay.id)) { rowExists = true; continue; }
                // Two pays clash only with the same owner and start date; a shared pay only
                // clashes with shared ones.
                if (same(held.subjectId, subjectId) && held.effectiveFrom.equals(pay.effectiveFrom))
                    return Problem.DATE_TAKEN;
            }
            if (!rowExists) return Problem.NOT_FOUND;
            // only hourly pays keep their hours per day
            SalaryPay kept = pay.type == SalaryPay.Type.HOURLY ? pay : pay.withoutHours();
            // The owner comes from the shared flag and subject, not from whatever subjectId the
            // pay carried.
            if (rules == null) store.putSalaryPay(kept.with(pay.id, subjectId, 0, 0));
            else store.putSalaryPay(kept.with(pay.id, subjectId, 0, 0), rules);
            return null;
        } catch (StoreUnavailableException e) { return Problem.UNAVAILABLE; }
    }

    /** Null-safe equality; a null owner is the shared one. */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The subject's own pays, without shared ones. */
    public List<SalaryPay> ownPays(String subjectName) {
        StoreSubject subject = subject(subjectName);
        if (subject == null) return null;
        List<SalaryPay> own = new ArrayList<>();
        for (SalaryPay p : store.getSalaryPays()) if (subject.id.equals(p.subjectId)) own.add(p);
        return own;
    }

    /** The subject's own pay in effect on {@code day}, or null. */
    public SalaryPay ownPayOn(String subjectName, String day) {
        StoreSubject subject = subject(subjectName);
        if (subject == null) return null;
        List<SalaryPay> own = ownPays(subjectName);
        return own == null || own.isEmpty() ? null : SalaryCalculator.payOn(own, subject.id, day);
    }

    /** The subject's own pays together with the shared ones. */
    public List<SalaryPay> pays(String subjectName) {
        StoreSubject subject = subject(subjectName);
        return subject == null
                ? null
                : relevant(store.getSalaryPays(), subject.id);
    }

    public PfRules pfOf(String subjectId) {
        if (subjectId == null) return null;
        // An unreadable store gives null, the same as a subject with no PF rules.
        try { return store.getPf().get(subjectId); }
        catch (StoreUnavailableException e) { return null; }
    }

    /**
     * Checks run in a fixed order and the first failure is returned.
     */
    static Problem check(SalaryPay pay) {
        if (pay.effectiveFrom == null || !Codes.isValidIsoDate(pay.effectiveFrom))
            return Problem.DATE;
        Problem magnitude = amount(pay.amount, PAY_DECIMALS, true);
        if (magnitude == null && pay.overtimePerHour != null)
            magnitude = amount(pay.overtimePerHour, PAY_DECIMALS, false);
        if (magnitude == null && pay.late != null) {
            magnitude = amount(pay.late.amount, PAY_DECIMALS, true);
            // Grace is allowed from 0 to 720 minutes inclusive.
            if (magnitude == null && (pay.late.graceMinutes < 0 || pay.late.graceMinutes > 720))
                magnitude = Problem.GRACE;
            // the late start has to be a minute within the day
            if (magnitude == null && pay.late.startMinute != null
                    && (pay.late.startMinute < 0 || pay.late.startMinute > 23 * 60 + 59))
                magnitude = Problem.DATE;
        }
        // Only hourly pays are range-checked here; hours per day must be 1 to 1440 minutes.
        if (magnitude == null && pay.type == SalaryPay.Type.HOURLY && pay.hoursPerDayMinutes != null
                && (pay.hoursPerDayMinutes <= 0 || pay.hoursPerDayMinutes > 1440))
            magnitude = Problem.HOURS;
        // null cycle start means the calendar month
        if (magnitude == null && pay.cycleStartDay != null
                && (pay.cycleStartDay < 1 || pay.cycleStartDay > 31)) magnitude = Problem.CYCLE;
        if (magnitude == null && pay.rules.offDayOvertimePerHour != null)
            magnitude = amount(pay.rules.offDayOvertimePerHour, PAY_DECIMALS, false);
        if (magnitude == null && pay.rules.monthlyDeduction != null)
            magnitude = amount(pay.rules.monthlyDeduction, PAY_DECIMALS, false);
        // only leave codes may be marked as paid leave
        if (magnitude == null)
            for (AttendanceStatus code : pay.paidLeave)
                if (!code.isLeave())
                    throw new IllegalArgumentException("only leave can be paid leave");
        return magnitude;
    }

    /**
     * Save an adjustment; needs a subject, else {@link Problem#NOT_READY}. An empty note is stored
     * as null; a bad date or amount or a too-long note soft-fails.
     */
    public Problem saveAdjustment(String subjectName, SalaryAdjustment draft) {
        if (draft.isoDate == null || !Codes.isValidIsoDate(draft.isoDate)) return Problem.DATE;
        // OTHER is rejected by throwing, not by a Problem, unlike the other checks.
        if (draft.kind == SalaryAdjustment.Kind.OTHER) throw new IllegalArgumentException("an adjustment adds or takes off");
        Problem problem = amount(draft.amount, ADJUSTMENT_DECIMALS, true);
        if (problem != null) return problem;
        // The note is trimmed before its length is checked, so surrounding spaces don't count
        // toward NOTE_MAX.
        String note = draft.note == null || draft.note.trim().isEmpty() ? null : draft.note.trim();
        if (note != null && note.length() > NOTE_MAX) return Problem.NOTE;
        try {
            StoreSubject subject = subject(subjectName);
            if (subject == null) return Problem.NOT_READY;
            // an edit must target one of this subject's rows
            if (draft.id != null && !has(store.getSalaryAdjustments(subject.id), draft.id))
                return Problem.NOT_FOUND;
            store.putSalaryAdjustment(new SalaryAdjustment(draft.id, subject.id, draft.isoDate, draft.kind,
                    draft.amount, note, 0, 0));
            return null;
        } catch (StoreUnavailableException deferred) { return Problem.UNAVAILABLE; }
    }

    private static boolean has(List<SalaryAdjustment> rows, String id) {
        for (SalaryAdjustment row : rows) if (row.id.equals(id)) return true;
        return false;
    }

    /** Null on success, NOT_FOUND when there was nothing to delete, UNAVAILABLE when the store refused. */
    public Problem deleteAdjustment(String id) {
        try { return store.deleteSalaryAdjustment(id) ? null : Problem.NOT_FOUND; }
        catch (StoreUnavailableException deferred) { return Problem.UNAVAILABLE; }
    }

    /** Null on success, NOT_FOUND when there was nothing to delete, UNAVAILABLE when the store refused. */
    public Problem deletePay(String id) {
        try { return store.deleteSalaryPay(id) ? null : Problem.NOT_FOUND; }
        catch (StoreUnavailableException deferred) { return Problem.UNAVAILABLE; }
    }

    /** Punch-derived inputs: minutes worked per day, first punch per day, and days still punched in.
     *  A day without an IN punch gets no entry. */
    private void readInOut(String subjectName, SalaryCalculator.Input input) {
        Map<String, WorkTimeRepository.InOut> punches =
                new WorkTimeRepository(app).inOutByDay(subjectName);
        // With no punches, paidMinutes, firstPunch and openPunchDays keep whatever the input
        // already held.
        if (punches.isEmpty()) return;
        Map<String, Long> worked = new HashMap<>();
        Map<String, Integer> inClock = new HashMap<>();
        // days punched in but not yet out
        Set<String> workingDays = new HashSet<>();
        for (Map.Entry<String, WorkTimeRepository.InOut> e : punches.entrySet()) {
            WorkTimeRepository.InOut p = e.getValue();
            if (p.inMinute == null) continue;
            inClock.put(e.getKey(), p.inMinute);
            Integer mins = p.workedMinutes();
            // A day still punched in has no worked total, so it goes only into the open set.
            if (mins == null) { workingDays.add(e.getKey()); continue; }
            worked.put(e.getKey(), (long) mins.intValue());
        }
        input.paidMinutes = worked;
        input.firstPunch = inClock;
        input.openPunchDays = workingDays;
    }

    /**
     * A pay applies to its own subject and shared ones (subjectId null) - not another subject's rule.
     */
    private static List<SalaryPay> relevant(List<SalaryPay> all, String subjectId) {
        List<SalaryPay> mine = new ArrayList<>();
        for (SalaryPay pay : all)
            if (pay.subjectId == null || pay.subjectId.equals(subjectId)) mine.add(pay);
        return mine;
    }

    /**
     * ISO dates of equal length compare in date order as plain strings; null bounds are open.
     */
    private static boolean anyDayWithin(Map<String, Integer> percents, String from, String to) {
        for (String day : percents.keySet())
            if ((from == null || day.compareTo(from) >= 0) && (to == null || day.compareTo(to) <= 0)) return true;
        return false;
    }

    private static boolean anyPayBy(List<SalaryPay> pays, String end) {
        for (SalaryPay pay : pays)
            if (end == null || pay.effectiveFrom.compareTo(end) <= 0) return true;
        return false;
    }

    private static boolean anyWithin(List<SalaryAdjustment> rows, String from, String to) {
        for (SalaryAdjustment entry : rows)
            if ((from == null || entry.isoDate.compareTo(from) >= 0) && (to == null || entry.isoDate.compareTo(to) <= 0)) return true;
        return false;
    }

    /** The active subject with this name; the lowest sort order wins on duplicates. */
    private StoreSubject subject(String name) {
        StoreSubject result = null;
        for (StoreSubject subject : store.getActiveSubjects())
            if (subject.name.equals(name) && (result == null || subject.sortOrder < result.sortOrder)) result = subject;
        return result;
    }

    /**
     * Order matters: sign, then decimals, then size. With mustBePositive false, zero is accepted.
     */
    private static Problem amount(BigDecimal value, int maxDecimals, boolean mustBePositive) {
        if (value == null || value.signum() < 0 || (mustBePositive && value.signum() == 0))
            return Problem.AMOUNT;
        // Trailing zeros do not count: 12.34500 has scale 3, so it passes for pays (4) but gives
        // DECIMALS for adjustments (2).
        if (value.stripTrailingZeros().scale() > maxDecimals) return Problem.DECIMALS;
        // The limit is exclusive: 999999999999.99 passes, 1000000000000 gives TOO_LARGE.
        if (value.compareTo(LIMIT) >= 0) return Problem.TOO_LARGE;
        return null;
    }
}
