package vellero.selfattendance.domain;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * A salary rate in force from a date. {@code subjectId} set makes it this subject's; null
 * applies to every subject.
 */
public final class SalaryPay {

    /** How the amount is paid: per month, per day or per hour. */
    public enum Type { MONTHLY, DAILY, HOURLY }

    /** A deduction for arriving late. */
    public static final class LateRule {
        public final Integer startMinute;

        /** Minutes of grace before a day counts as late. */
        public final int graceMinutes;

        public final BigDecimal amount;

        public LateRule(Integer startMinute, int graceMinutes, BigDecimal amount) {
            this.startMinute = startMinute;
            this.graceMinutes = graceMinutes;
            this.amount = amount;
        }
    }

    public final String id;
    public final String subjectId;
    public final String effectiveFrom;
    public final Type type;

    /** Monthly pay, a day's pay, or an hour's pay depending on {@code type}. */
    public final BigDecimal amount;

    /** Pay for an hour of overtime. */
    public final BigDecimal overtimePerHour;

    /** Length of the working day in minutes, or null. */
    public final Integer hoursPerDayMinutes;

    /** What a half day counts as, in milli-days; 500 is half a day. */
    public final int halfDayFactorMilli;

    /** Leave of these kinds is paid. */
    public final Set<AttendanceStatus> paidLeave;

    public final LateRule late;

    /**
     * The day of the month this rate's pay cycle starts on -- pay runs from that day of one
     * month to the day before it the next. Null is the calendar month, 1 through the end.
     */
    public final Integer cycleStartDay;

    /** The work rules this pay carries with it. */
    public final Rules rules;

    /** Work rules carried by a rate; a null figure is not set. */
    public static final class Rules {
        /** No rules set. */
        public static final Rules NONE = new Rules(null, null, null, null);

        public final Boolean payWeeklyOffs;
        public final Boolean payHolidays;

        /** Overtime pay per hour on days off; null when not set. */
        public final BigDecimal offDayOvertimePerHour;

        /** The fixed monthly deduction; null when no rule is set. */
        public final BigDecimal monthlyDeduction;

        public Rules(Boolean payWeeklyOffs, Boolean payHolidays,
                     BigDecimal offDayOvertimePerHour, BigDecimal monthlyDeduction) {
            this.payWeeklyOffs = payWeeklyOffs;
            this.payHolidays = payHolidays;
            this.offDayOvertimePerHour = offDayOvertimePerHour;
            this.monthlyDeduction = monthlyDeduction;
        }
    }

    /** The day the cycle starts on -- the 1st means the calendar month. */
    public int cycleStart() {
        // Null reads as the 1st, which is the calendar month.
        return cycleStartDay == null ? 1 : cycleStartDay;
    }

    public SalaryPay(String id, String subjectId, String effectiveFrom,
                     Type type, BigDecimal amount, BigDecimal overtimePerHour,
                     Integer hoursPerDayMinutes, int halfDayFactorMilli,
                     Set<AttendanceStatus> paidLeave, LateRule late,
                     long createdAt, long updatedAt) {
        // Older forms default the cycle start to null (the calendar month) and the rules to
        // Rules.NONE.
        this(id, subjectId, effectiveFrom, type, amount, overtimePerHour, hoursPerDayMinutes,
                halfDayFactorMilli, paidLeave, late, null, createdAt, updatedAt);
    }

    public SalaryPay(String id, String subjectId, String effectiveFrom,
                     Type type, BigDecimal amount, BigDecimal overtimePerHour,
                     Integer hoursPerDayMinutes, int halfDayFactorMilli,
                     Set<AttendanceStatus> paidLeave, LateRule late,
                     Integer cycleStartDay, long createdAt, long updatedAt) {
        this(id, subjectId, effectiveFrom, type, amount, overtimePerHour, hoursPerDayMinutes,
                halfDayFactorMilli, paidLeave, late, cycleStartDay, Rules.NONE, createdAt, updatedAt);
    }

    public SalaryPay(String id, String subjectId, String effectiveFrom,
                     Type type, BigDecimal amount, BigDecimal overtimePerHour,
                     Integer hoursPerDayMinutes, int halfDayFactorMilli,
                     Set<AttendanceStatus> paidLeave, LateRule late,
                     Integer cycleStartDay, Rules rules,
                     long createdAt, long updatedAt) {
        // Null rules become NONE, so rules is never null and each rule figure can be checked
        // directly.
        this.rules = rules == null ? Rules.NONE : rules;
        this.id = id;
        this.subjectId = subjectId;
        this.effectiveFrom = effectiveFrom;
        this.type = type;
        this.amount = amount;
        this.overtimePerHour = overtimePerHour;
        this.hoursPerDayMinutes = hoursPerDayMinutes;
        // Kept in thousandths so the factor stays an exact int: 750 counts a half day as 0.75 of a
        // day.
        this.halfDayFactorMilli = halfDayFactorMilli;
        // Copied into a fresh EnumSet: later changes to the caller's set do not reach this rate,
        // null becomes empty, and the result cannot be modified.
        EnumSet<AttendanceStatus> paid = EnumSet.noneOf(AttendanceStatus.class);
        if (paidLeave != null) paid.addAll(paidLeave);
        this.paidLeave = Collections.unmodifiableSet(paid);
        this.late = late;
        this.cycleStartDay = cycleStartDay;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    /** An unsaved rate: no id or subject, a half day at 500 milli-days. */
    public static SalaryPay draft(String effectiveFrom, Type type,
                                  BigDecimal amount, BigDecimal overtimePerHour,
                                  Integer hoursPerDayMinutes,
                                  Set<AttendanceStatus> paidLeave, LateRule late) {
        // Id and subject stay null and both timestamps 0 until with() supplies them.
        return new SalaryPay(null, null, effectiveFrom, type, amount, overtimePerHour,
                hoursPerDayMinutes, 500, paidLeave, late, 0L, 0L);
    }

    /** Whether every subject shares this rate, rather than it belonging to one. */
    public boolean forAllSubjects() {
        return subjectId == null;
    }

    /**
     * Every other field, cycle start and rules included, carries over unchanged.
     */
    public SalaryPay with(String id, String subjectId,
                          long createdAt, long updatedAt) {
        return new SalaryPay(id, subjectId, effectiveFrom, type, amount, overtimePerHour,
                hoursPerDayMinutes, halfDayFactorMilli, paidLeave, late, cycleStartDay, rules,
                createdAt, updatedAt);
    }

    public SalaryPay withCycle(Integer cycleStartDay) {
        return new SalaryPay(id, subjectId, effectiveFrom, type, amount, overtimePerHour,
                hoursPerDayMinutes, halfDayFactorMilli, paidLeave, late, cycleStartDay, rules,
                createdAt, updatedAt);
    }

    public SalaryPay withRules(Rules rules) {
        return new SalaryPay(id, subjectId, effectiveFrom, type, amount, overtimePerHour,
                hoursPerDayMinutes, halfDayFactorMilli, paidLeave, late, cycleStartDay, rules,
                createdAt, updatedAt);
    }

    /**
     * Only hoursPerDayMinutes is cleared to null. Everything else carries over.
     */
    public SalaryPay withoutHours() {
        return new SalaryPay(id, subjectId, effectiveFrom, type, amount, overtimePerHour,
                null, halfDayFactorMilli, paidLeave, late, cycleStartDay, rules,
                createdAt, updatedAt);
    }

    public final long createdAt;
    public final long updatedAt;
}
