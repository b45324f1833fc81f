package vellero.selfattendance.repository;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import vellero.selfattendance.data.SubjectDBHandler;
import vellero.selfattendance.data.store.LegacyDays;
import vellero.selfattendance.data.store.StoreSubject;
import vellero.selfattendance.data.store.StoreUnavailableException;
import vellero.selfattendance.data.store.SubjectDbStore;
import vellero.selfattendance.domain.BreakRule;
import vellero.selfattendance.domain.Codes;
import vellero.selfattendance.domain.DayWorkTime;
import vellero.selfattendance.domain.Holiday;
import vellero.selfattendance.domain.ShiftInfo;
import vellero.selfattendance.domain.WorkHoursRule;

/**
 * The in/out marks the day bridge stores, and the working times derived
 * from them against the break and required-work rules.
 *
 * <p>Rules are versioned by their {@code effectiveFrom} dates: a date is
 * worked by the latest rule in effect on it.
 *
 * @see BusinessSettingsRepository for the other rules
 */
public final class WorkTimeRepository {

    /** One day's in/out marks — clock times are minutes of the day. */
    public static final class InOut {
        /** No in/out mark. */
        public static final InOut NONE = new InOut(null, null, 0, 0);

        /** Minutes of the day the in-mark was set, or {@code null} if none. */
        public final Integer inMinute;
        /** Minutes of the day the out-mark was set, or {@code null} if none. */
        public final Integer outMinute;
        /** The break taken between the marks, minutes. */
        public final int breakMinutes;
        /** Number of pairs folded into this day. */
        public final int sessions;

        public InOut(Integer inMinute, Integer outMinute, int breakMinutes,
                     int sessions) {
            this.inMinute = inMinute;
            this.outMinute = outMinute;
            this.breakMinutes = breakMinutes;
            this.sessions = sessions;
        }

        /** Net worked minutes, or {@code null} if the marks aren't paired yet. */
        public Integer workedMinutes() {
            return worked(inMinute, outMinute, breakMinutes);
        }

        /** Whether the day has an in-mark or an out-mark. */
        public boolean any() {
            return inMinute != null || outMinute != null;
        }

        /**
         * Net worked minutes of a pair less its break, or {@code null} when
         * either mark is missing.
         */
        public static Integer worked(Integer inMinute, Integer outMinute,
                                     int breakMinutes) {
            if (inMinute == null || outMinute == null) return null;
            int spanned = outMinute - inMinute;
            // A pair with out at or before in is taken to cross midnight. For example, in 1320 and
            // out 360 spans 360 - 1320 + 1440 = 480 minutes. Equal marks count as a full
            // 1440-minute day, never as 0.
            if (spanned <= 0) spanned += 24 * 60; // the pair crosses midnight
            // A break longer than the span yields 0 rather than a negative time. For example, a
            // 480-minute span with a 30-minute break gives 450.
            return Math.max(spanned - breakMinutes, 0);
        }
    }

    /** Why a write was refused. */
    public enum Problem {
        NOT_READY, UNAVAILABLE,
        /** The pair would overlap a neighbouring day's pair. */
        OVERLAPS
    }

    /** The answer of a save. */
    public static final class Outcome {

        public final Problem problem;

        Outcome(Problem problem) {
            this.problem = problem;
        }

        static Outcome failed(Problem problem) {
            return new Outcome(problem);
        }

        /** Whether the marks were saved. */
        public boolean saved() {
            return problem == null;
        }
    }

    /** A taken day: its marks, lifted from the bridge by
     * {@link #takeDay(String, String)}. */
    public static final class TakenDay {

        /** The day the marks belonged to. */
        public final String isoDate;

        final String inTime;
        final String outTime;
        final Integer breakMinutes;

        TakenDay(String isoDate, String inTime, String outTime,
                 Integer breakMinutes) {
            this.isoDate = isoDate;
            this.inTime = inTime;
            this.outTime = outTime;
            this.breakMinutes = breakMinutes;
        }
    }

    private final Context app;
    private final SubjectDbStore store;
    private final SubjectDBHandler days;

    public WorkTimeRepository(Context context) {
        // The application context is kept so a short-lived context isn't retained. The given
        // context is used if it has none.
        this.app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        this.store = SubjectDbStore.get(context);
        this.days = SubjectDBHandler.getInstance(context);
    }

    /** The fixed break effective on a date — the subject's own rule, else
     * the app-wide one. */
    public BreakRule fixedBreakOn(String subjectName, String isoDate) {
        StoreSubject subject = store.subjectNamed(subjectName);
        return fixedBreakOn(store.getBreakRules(),
                subject == null ? null : subject.id, checked(isoDate));
    }

    /** The app-wide fixed-break rule effective on a date. */
    public BreakRule appWideFixedBreakOn(String isoDate) {
        return latest(store.getBreakRules(), null, checked(isoDate));
    }

    /** The app-wide required-work rule effective on a date. */
    public WorkHoursRule appWideRequiredOn(String isoDate) {
        return latestHours(store.getWorkHoursRules(), null, checked(isoDate));
    }

    /**
     * A day's worked span, break and the required minutes in force on it.
     * A weekly off or a holiday requires 0 minutes.
     *
     * @param nowMillis instant for an open stretch on today — it counts up
     *                  to now; pass 0 for closed pairs only
     */
    public DayWorkTime dayOn(String subjectName, String isoDate, long nowMillis) {
        StoreSubject subject = store.subjectNamed(subjectName);
        // An unknown subject gives an all-zero day rather than null.
        if (subject == null) return new DayWorkTime(0, 0, 0, 0, false);
        InOut marks = inOutOf(days.dayExtras(subjectName,
                legacyMonthYear(checked(isoDate)), LegacyDays.day(isoDate)));
        Integer worked = null;
        if (marks.inMinute != null && marks.outMinute != null) {
            // Unlike InOut.workedMinutes, this span is not reduced by the break. The break is
            // reported beside it in the result.
            int spanned = marks.outMinute - marks.inMinute;
            if (spanned <= 0) spanned += 24 * 60; // the pair crosses midnight
            worked = spanned;
        } else if (marks.inMinute != null && nowMillis > 0
                && isoDate.equals(isoDate(nowMillis,
                        java.util.TimeZone.getDefault()))) {
            // An open stretch counts only on today's date in the default zone, and only from the
            // in-mark to now's clock minute. For example, in 540 at 13:15 gives 795 - 540 = 255.
            // When now is earlier than the in-mark, the result is 0 and is not wrapped past
            // midnight.
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.setTimeInMillis(nowMillis);
            worked = Math.max(0, c.get(java.util.Calendar.HOUR_OF_DAY) * 60
                    + c.get(java.util.Calendar.MINUTE) - marks.inMinute);
        }
        // A stored break is reported only for a day that has a mark.
        int fixed = marks.any() ? marks.breakMinutes : 0;
        WorkHoursRule required = requiredRule(store.getWorkHoursRules(),
                subject.id, isoDate);
        // The weekly-off and holiday rules come from a fresh settings repository on each call.
        BusinessSettingsRepository day = new BusinessSettingsRepository(app);
        boolean off = day.isWeeklyOff(subject.id, isoDate);
        Holiday holiday = day.holidayOn(subject.id, isoDate);
        Integer asked = null;
        // Weekly offs and holidays replace the rule's minutes with 0. When no rule applies, asked
        // stays null.
        if (required != null && required.requiredMinutes != null
                && required.requiredMinutes != 0) {
            asked = off || holiday != null ? 0 : required.requiredMinutes;
        }
        return new DayWorkTime(worked == null ? 0 : worked, fixed, fixed, 0,
                false, asked, off,
                holiday == null ? null : holiday.name);
    }

    /** The days of a month that carry in/out marks. */
    public Set<Integer> daysWithInOut(String subjectName, int year, int month) {
        Set<Integer> result = new TreeSet<>();
        // The year and month are zero-padded to 4 and 2 digits under Locale.US. This makes the
        // prefix match the yyyy-MM- head of the keys.
        String prefix = String.format(Locale.US, "%04d-%02d-", year, month);
        for (String isoDate : inOutByDay(subjectName).keySet()) {
            if (isoDate.startsWith(prefix)) {
                // Characters 8-9 of a yyyy-MM-dd key are the day of the month.
                result.add(Integer.parseInt(isoDate.substring(8, 10)));
            }
        }
        return result;
    }

    /** The unpaid fixed break in force on a date, 0 when none. */
    public int defaultBreakMinutes(String subjectName, String isoDate) {
        BreakRule rule = fixedBreakOn(subjectName, isoDate);
        // A paid break and a rule without minutes both count as no deduction.
        if (rule != null && rule.minutes != null && !rule.paid) {
            return rule.minutes;
        }
        return 0;
    }

    /**
     * Clears a day's marks.
     *
     * @return a problem, or {@code null} on success
     */
    public Problem deleteInOut(String subjectName, String isoDate) {
        checked(isoDate);
        try {
            if (store.subjectNamed(subjectName) == null) {
                return Problem.NOT_READY;
            }
            // Writing nulls for in, out and break clears all three.
            return days.putDayTimes(subjectName, legacyMonthYear(isoDate),
                    LegacyDays.day(isoDate), null, null, null)
                    ? null : Problem.NOT_READY;
        } catch (StoreUnavailableException e) {
            return Problem.UNAVAILABLE;
        }
    }

    /** Fills an unmarked day with the shift's times and the default break. */
    public boolean fillFromShift(String subjectName, String isoDate,
                                 ShiftInfo shift, TimeZone tz) {
        if (shift != null && shift.startMinute != null && shift.endMinute != null) {
            InOut marks = inOutOn(subjectName, isoDate);
            // A null result means an unknown subject. Any existing mark, even a lone in or out,
            // prevents the fill.
            if (marks != null && !marks.any()) {
                // The save can still refuse with OVERLAPS or another problem, which reads here as
                // false.
                return saveInOut(subjectName, isoDate, shift.startMinute,
                        shift.endMinute, defaultBreakMinutes(subjectName, isoDate),
                        tz).saved();
            }
        }
        return false;
    }

    private static String checked(String isoDate) {
        // A malformed date throws an unchecked IllegalArgumentException before any store access.
        if (!Codes.isValidIsoDate(isoDate)) {
            throw new IllegalArgumentException("Not an ISO date (yyyy-MM-dd)");
        }
        return isoDate;
    }

    /** The break effective on a date — a subject's own rule, else the
     * app-wide one. */
    static BreakRule fixedBreakOn(List<BreakRule> rules, String subjectId,
                                  String isoDate) {
        if (subjectId != null) {
            BreakRule own = latest(rules, subjectId, isoDate);
            // Only an own rule with minutes wins. If the subject's latest rule has null minutes,
            // the app-wide rule applies from that date on, rather than the subject's older rules.
            if (own != null && own.minutes != null) return own;
        }
        return latest(rules, null, isoDate);
    }

    /** The rule effective on a date — same fallback shape as breaks. */
    static WorkHoursRule requiredRule(List<WorkHoursRule> rules,
                                      String subjectId, String isoDate) {
        if (subjectId != null) {
            WorkHoursRule own = latestHours(rules, subjectId, isoDate);
            if (own != null && own.requiredMinutes != null) return own;
        }
        return latestHours(rules, null, isoDate);
    }

    /** The latest break rule of a subject ({@code null}: app-wide) in
     * effect on a date. */
    private static BreakRule latest(List<BreakRule> rules, String subjectId,
                                    String isoDate) {
        BreakRule found = null;
        for (BreakRule rule : rules) {
            // ISO dates compare as plain strings because yyyy-MM-dd sorts the same as the
            // calendar. The strict > keeps the first of several rules that share an effective
            // date, in list order.
            if ((subjectId == null ? rule.subjectId == null
                    : subjectId.equals(rule.subjectId))
                    && rule.effectiveFrom.compareTo(isoDate) <= 0
                    && (found == null
                    || rule.effectiveFrom.compareTo(found.effectiveFrom) > 0)) {
                found = rule;
            }
        }
        return found;
    }

    /** The latest required-work rule of a subject ({@code null}: app-wide)
     * in effect on a date. */
    private static WorkHoursRule latestHours(List<WorkHoursRule> rules,
                                             String subjectId, String isoDate) {
        WorkHoursRule found = null;
        for (WorkHoursRule rule : rules) {
            if ((subjectId == null ? rule.subjectId == null
                    : subjectId.equals(rule.subjectId))
                    && rule.effectiveFrom.compareTo(isoDate) <= 0
                    && (found == null
                    || rule.effectiveFrom.compareTo(found.effectiveFrom) > 0)) {
                found = rule;
            }
        }
        return found;
    }

    /** An instant as an ISO date in the given zone. */
    public static String isoDate(long millis, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(zone);
        return format.format(new Date(millis));
    }

    /** An ISO date moved by a number of days. */
    private static String plusDays(String isoDate, int delta) {
        // The arithmetic runs in UTC on a cleared calendar, so daylight-saving shifts and the
        // current time of day cannot move the result off by one day. The month field is 0-based.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        c.clear();
        c.set(Integer.parseInt(isoDate.substring(0, 4)),
                Integer.parseInt(isoDate.substring(5, 7)) - 1,
                Integer.parseInt(isoDate.substring(8, 10)));
        c.add(Calendar.DAY_OF_MONTH, delta);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(c.getTime());
    }

    /**
     * Whether a pair would start before the previous day's overnight pair
     * ends or, when it crosses midnight itself, end after the next day's
     * pair starts.
     */
    private boolean overlapsNeighbours(String subjectName, String isoDate,
                                       int inMinute, Integer outMinute) {
        InOut before = inOutOn(subjectName, plusDays(isoDate, -1));
        // The previous day reaches into this one only if its pair crosses midnight (out <= in).
        // For example, 1320 to 360 then blocks an in-mark before 360 here. A previous day with
        // only an in-mark is not checked.
        if (before != null && before.inMinute != null && before.outMinute != null
                && before.outMinute <= before.inMinute
                && inMinute < before.outMinute) {
            return true;
        }
        // Only an overnight pair of this day can run into the next day. For example, out 120
        // overlaps a next-day in-mark of 60.
        if (outMinute != null && outMinute <= inMinute) {
            InOut after = inOutOn(subjectName, plusDays(isoDate, 1));
            if (after != null && after.inMinute != null
                    && after.inMinute < outMinute) {
                return true;
            }
        }
        return false;
    }

    /** Net worked minutes per day of the subject within an optional range. */
    public Map<String, Integer> workedByDay(String subjectName, String fromIso,
                                            String toIso) {
        Map<String, Integer> out = new TreeMap<>();
        for (Map.Entry<String, InOut> day : inOutByDay(subjectName).entrySet()) {
            if (fromIso != null && day.getKey().compareTo(fromIso) < 0) continue;
            if (toIso != null && day.getKey().compareTo(toIso) > 0) continue;
            Integer worked = day.getValue().workedMinutes();
            if (worked != null) out.put(day.getKey(), worked);
        }
        return out;
    }

    /**
     * All in/out marks of the subject keyed by ISO date.
     */
    public Map<String, InOut> inOutByDay(String subjectName) {
        Map<String, InOut> byDate = new TreeMap<>();
        for (SubjectDBHandler.DayExtras entry
                : days.dayExtras(subjectName).values()) {
            String isoDate = LegacyDays.isoDate(entry.monthYear, entry.day);
            InOut inOut = inOutOf(entry);
            // Dates the bridge key can't map to are skipped. When two entries map to one date,
            // whichever the bridge yields first stands.
            if (isoDate != null && inOut.any() && !byDate.containsKey(isoDate)) {
                // the first marks found for a date are kept
                byDate.put(isoDate, inOut);
            }
        }
        return byDate;
    }

    private static InOut inOutOf(SubjectDBHandler.DayExtras extras) {
        // A missing entry reads as no marks.
        if (extras == null) return InOut.NONE;
        Integer in = LegacyDays.minute(extras.inTime);
        Integer out = LegacyDays.minute(extras.outTime);
        // A day is NONE only when neither clock string yields a minute. One readable mark is
        // enough to keep the day.
        if (in == null && out == null) return InOut.NONE;
        // A stored break is held to 0-1440 minutes, and a missing one counts as 0. This keeps
        // workedMinutes within its bounds.
        int fixed = extras.breakMinutes == null ? 0
                : Math.max(0, Math.min(24 * 60, extras.breakMinutes));
        return new InOut(in, out, fixed, 1);
    }

    /** The day bridge's month key behind an ISO date. */
    static String legacyMonthYear(String isoDate) {
        return LegacyDays.monthYear(isoDate);
    }

    /** The subject's in/out marks of a date, {@link InOut#NONE} when none
     * are stored; {@code null} for an unknown subject. */
    public InOut inOutOn(String subjectName, String isoDate) {
        checked(isoDate);
        StoreSubject subject = store.subjectNamed(subjectName);
        // null here tells an unknown subject apart from a known one with no marks, which gets
        // NONE.
        if (subject == null) {
            return null;
        }
        return inOutOf(days.dayExtras(subjectName,
                legacyMonthYear(isoDate), LegacyDays.day(isoDate)));
    }

    /** The subject's own fixed-break rule effective on a date — unlike
     * {@link #fixedBreakOn(String, String)}, without the app-wide
     * fallback. */
    public BreakRule ownFixedBreakOn(String subjectName, String isoDate) {
        StoreSubject subject = store.subjectNamed(subjectName);
        if (subject == null) {
            return null;
        }
        BreakRule own = latest(store.getBreakRules(), subject.id,
                checked(isoDate));
        return own != null && own.minutes != null ? own : null;
    }

    /** {@link #ownFixedBreakOn}'s counterpart for the required-hours
     * rule — a subject's own rule or none. */
    public WorkHoursRule ownRequiredOn(String subjectName, String isoDate) {
        StoreSubject subject = store.subjectNamed(subjectName);
        if (subject == null) {
            return null;
        }
        WorkHoursRule own = latestHours(store.getWorkHoursRules(),
                subject.id, checked(isoDate));
        return own != null && own.requiredMinutes != null ? own : null;
    }

    /**
     * Restores the marks lifted by {@link #takeDay(String, String)}.
     *
     * @return a problem, or {@code null} on success
     */
    public Problem putBack(String subjectName, TakenDay day) {
        // A null taken day, which is what takeDay returns for an unmarked day, restores nothing
        // and counts as success.
        if (day == null) return null;
        try {
            return days.putDayTimes(subjectName,
                    legacyMonthYear(day.isoDate), LegacyDays.day(day.isoDate),
                    day.inTime, day.outTime, day.breakMinutes)
                    ? null : Problem.NOT_READY;
        } catch (StoreUnavailableException e) {
            return Problem.UNAVAILABLE;
        }
    }

    /**
     * Writes a day's marks: a clock-minute in, an optional clock-minute
     * out and a break in minutes.
     *
     * <p>Fails with {@link Problem#OVERLAPS} when the pair would overlap
     * the previous or the next day's pair.
     */
    public Outcome saveInOut(String subjectName, String isoDate,
                                   int inMinute, Integer outMinute,
                             int breakMinutes,
                             java.util.TimeZone tz) {
        checked(isoDate);
        // Bad minutes throw instead of returning a Problem, since they are caller errors and not
        // store states.
        if (inMinute < 0 || inMinute >= 24 * 60
                || (outMinute != null && (outMinute < 0 || outMinute >= 24 * 60))) {
            throw new IllegalArgumentException(
                    "minutes of the day are 0-1439");
        }
        if (breakMinutes < 0 || breakMinutes > 24 * 60) {
            throw new IllegalArgumentException("a break is 0-1440 minutes");
        }
        try {
            if (store.subjectNamed(subjectName) == null) {
                return Outcome.failed(Problem.NOT_READY);
            }
            // The neighbour check runs before the write, so a refused pair leaves the stored day
            // untouched.
            if (overlapsNeighbours(subjectName, isoDate, inMinute, outMinute)) {
                return Outcome.failed(Problem.OVERLAPS);
            }
            return days.putDayTimes(subjectName,
                    legacyMonthYear(isoDate), LegacyDays.day(isoDate),
                    LegacyDays.clock(inMinute),
                    outMinute == null ? null
                            : LegacyDays.clock(outMinute),
                    breakMinutes) ? new Outcome(null)
                    : Outcome.failed(Problem.NOT_READY);
        } catch (StoreUnavailableException e) {
            return Outcome.failed(Problem.UNAVAILABLE);
        }
    }

    /**
     * Declares a subject's fixed break, app-wide when {@code subjectName} is
     * null. A subject rule shadows the app-wide row from its effective date.
     */
    public Problem setFixedBreak(String subjectName, Integer minutes,
                                 boolean paid, String isoDate) {
        checked(isoDate);
        if (minutes != null && (minutes < 0 || minutes > 24 * 60)) {
            throw new IllegalArgumentException("a fixed break is 0-1440 minutes");
        }
        try {
            String subjectId = null;
            if (subjectName != null) {
                StoreSubject subject = store.subjectNamed(subjectName);
                if (subject == null) return Problem.NOT_READY;
                subjectId = subject.id;
            } else if (minutes == null) {
                throw new IllegalArgumentException(
                        "the app-wide fixed break has minutes");
            }
            // versioning by (subject, date): an existing row for the date is
            // revised, keeping its id and created_at; a new date creates a row.
            BreakRule current = null;
            // One row is kept per subject and date. If duplicates exist anyway, the last one
            // listed is revised.
            for (BreakRule rule : store.getBreakRules()) {
                if (isoDate.equals(rule.effectiveFrom)
                        && (subjectId == null ? rule.subjectId == null
                                : subjectId.equals(rule.subjectId))) {
                    current = rule;
                }
            }
            // A new row passes a null id and a createdAt of 0. A revised row keeps its own.
            store.putBreakRule(new BreakRule(current == null ? null
                    : current.id, subjectId, minutes, paid, isoDate,
                    current == null ? 0 : current.createdAt, 0));
            return null;
        } catch (StoreUnavailableException e) {
            return Problem.UNAVAILABLE;
        }
    }

    /**
     * Declares required work for a subject date, app-wide when
     * {@code subjectName} is null; minutes 0 are a real rule, null is
     * no requirement.
     */
    public Problem setRequired(String subjectName, Integer minutes,
                               String isoDate) {
        checked(isoDate);
        if (minutes != null && (minutes < 0 || minutes > 24 * 60)) {
            throw new IllegalArgumentException("required work is 0-1440 minutes");
        }
        try {
            String subjectId = null;
            if (subjectName != null) {
                StoreSubject subject = store.subjectNamed(subjectName);
                if (subject == null) return Problem.NOT_READY;
                subjectId = subject.id;
            } else if (minutes == null) {
                throw new IllegalArgumentException(
                        "the required work for all subjects has minutes");
            }
            // revise by (subject, date), like breaks: no duplicate rows on
            // one day.
            WorkHoursRule current = null;
            // The last row matching the subject and date is the one revised.
            for (WorkHoursRule rule : store.getWorkHoursRules()) {
                if (isoDate.equals(rule.effectiveFrom)
                        && (subjectId == null ? rule.subjectId == null
                                : subjectId.equals(rule.subjectId))) {
                    current = rule;
                }
            }
            // A new row passes a null id and a createdAt of 0. A revised row keeps its own.
            store.putWorkHoursRule(new WorkHoursRule(current == null ? null
                    : current.id, subjectId, minutes, isoDate,
                    current == null ? 0 : current.createdAt, 0));
            return null;
        } catch (StoreUnavailableException e) {
            return Problem.UNAVAILABLE;
        }
    }

    /** The day's required minutes in force — 0 for a day that asks
     * nothing. */
    public int standardMinutes(String subjectName, String isoDate) {
        // A nowMillis of 0 leaves open stretches out. Only the required minutes are read here.
        Integer required = dayOn(subjectName, isoDate, 0).requiredMinutes;
        return required == null ? 0 : required;
    }

    /**
     * Lifts a day's marks from the bridge; pairs with
     * {@link #putBack(String, WorkTimeRepository.TakenDay)}.
     * Null when the day carries no marks.
     */
    public TakenDay takeDay(String subjectName, String isoDate) {
        checked(isoDate);
        String monthYear = legacyMonthYear(isoDate);
        String day = LegacyDays.day(isoDate);
        SubjectDBHandler.DayExtras entry =
                days.dayExtras(subjectName, monthYear, day);
        // A day with no stored times yields null. putBack treats null as a no-op.
        if (entry == null || !entry.hasTime()) return null;
        // The marks are cleared so the day reads as empty until putBack writes the same strings
        // back.
        days.putDayTimes(subjectName, monthYear, day, null, null, null);
        return new TakenDay(isoDate, entry.inTime, entry.outTime,
                entry.breakMinutes);
    }

}
