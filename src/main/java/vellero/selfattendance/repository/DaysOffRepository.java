package vellero.selfattendance.repository;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import vellero.selfattendance.data.store.StoreSubject;
import vellero.selfattendance.data.store.StoreUnavailableException;
import vellero.selfattendance.data.store.SubjectDbStore;
import vellero.selfattendance.domain.Codes;
import vellero.selfattendance.domain.Holiday;
import vellero.selfattendance.domain.WeeklyOffs;
import vellero.selfattendance.domain.WorkScheduleRule;

/**
 * Holidays and weekly days off, and the holiday marks they put into or take out of the
 * attendance.
 * <p>
 * A holiday that marks subjects says how many it marked, and one that unmarks - a removed
 * or changed holiday - says how many it unmarked.
 * <p>
 * Marks are only changed when no date is given or the given date is the one being
 * changed; otherwise nothing is marked or cleared and the result is reported as locked.
 */
public final class DaysOffRepository {

    /** The status that marks a subject on a holiday; matched case-insensitively. */
    static final String HOLIDAY_STATUS = "holiday";

    /** The longest holiday name. */
    public static final int NAME_MAX = 40;

    /**
     * NOT_READY is returned when the named subject is not among the active subjects.
     */
    public enum Problem {
        NOT_READY, UNAVAILABLE, NAME_EMPTY, DATE_TAKEN, NOT_FOUND
    }

    /** The holidays and weekly days off of one month. */
    public static final class Month {
        /** day number to the holiday's name. */
        public final Map<String, String> holidays = new HashMap<>();
        /** day numbers that are weekly days off. */
        public final Set<String> weeklyOffs = new HashSet<>();
    }

    /**
     * The result of a holiday change. problem is null when the change was saved.
     */
    public static final class Saved {
        public final Problem problem;
        public final Holiday holiday;
        public final int marked;
        public final int cleared;
        /** a marking or clearing was not done because its date may not be changed. */
        public final boolean locked;

        Saved(Problem problem, Holiday holiday, int marked, int cleared, boolean locked) {
            this.problem = problem;
            this.holiday = holiday;
            this.marked = marked;
            this.cleared = cleared;
            this.locked = locked;
        }

        /**
         * A failed result carries no holiday, and no counts or lock.
         */
        static Saved failed(Problem problem) {
            return new Saved(problem, null, 0, 0, false);
        }

        public boolean saved() {
            return problem == null;
        }
    }

    private final SubjectDbStore store;
    private final AttendanceRepository attendance;

    public DaysOffRepository(Context context) {
        this(SubjectDbStore.get(context), Repositories.attendance(context));
    }

    DaysOffRepository(SubjectDbStore store, AttendanceRepository attendance) {
        this.store = store;
        this.attendance = attendance;
    }

    /**
     * Whether the marks on a date may be changed: always when no date is given, otherwise
     * only when the given date is that date.
     */
    private static boolean changeable(String isoDate, String today) {
        // A null today never locks.
        return today == null || today.equals(isoDate);
    }

    private static String checked(String isoDate) {
        if (!Codes.isValidIsoDate(isoDate)) throw new IllegalArgumentException("Not an ISO date (yyyy-MM-dd)");
        return isoDate;
    }

    private int clear(String isoDate, Collection<String> targets) {
        String[] my = legacyDay(isoDate);
        int cleared = 0;
        for (String target : targets) {
            // Only marks that still read "holiday" are deleted. A status set to something else
            // since is kept and not counted.
            if (HOLIDAY_STATUS.equalsIgnoreCase(statusOf(target, my))) {
                attendance.deleteAttendance(my[0], my[1], target);
                cleared++;
            }
        }
        return cleared;
    }

    /** A holiday without a subject covers every subject; one linked to a subject only that one. */
    private List<String> covered(Holiday holiday) {
        if (holiday.subjectId == null) return attendance.getAllSubjectNames();
        String name = subjectNames().get(holiday.subjectId);
        // A holiday linked to a subject that is no longer active covers nothing, so it marks and
        // clears nothing.
        return name == null ? Collections.<String>emptyList() : Collections.singletonList(name);
    }

    private Holiday find(String id) {
        for (Holiday holiday : store.getHolidays()) {
            if (holiday.id.equals(id)) return holiday;
        }
        return null;
    }

    /** The month-year and day fields the attendance calls take. */
    private static String[] legacyDay(String isoDate) {
        // The day field is the plain number with no leading zero, so 2024-03-05 gives "5".
        return new String[]{
                WorkTimeRepository.legacyMonthYear(isoDate),
                String.valueOf(Integer.parseInt(isoDate.substring(8, 10)))};
    }

    private int mark(String isoDate, List<String> targets, Set<Integer> weekly) {
        String[] my = legacyDay(isoDate);
        List<WorkScheduleRule> rules = store.getWorkScheduleRules();
        int marked = 0;
        for (String target : targets) {
            StoreSubject subject = subject(target);
            if (weeklyOff(rules, subject == null ? null : subject.id, isoDate, weekly)) continue;
            // Only a blank status is marked, so an existing attendance status is never
            // overwritten. Days that are weekly days off are skipped and not counted.
            if (!blank(statusOf(target, my))) continue;
            attendance.addAttendance(my[0], my[1], HOLIDAY_STATUS, target);
            marked++;
        }
        return marked;
    }

    /** The user-set rules of one subject, joined by its id. */
    private static List<WorkScheduleRule> own(List<WorkScheduleRule> rules, String subjectId) {
        List<WorkScheduleRule> out = new ArrayList<>();
        for (WorkScheduleRule rule : rules) {
            if (subjectId == null || !subjectId.equals(rule.subjectId)) continue;
            // Only rules with source "USER" count. A null subject id gets no rules.
            if (!"USER".equals(rule.source)) continue;
            out.add(rule);
        }
        return out;
    }

    /** A Gregorian yyyy-MM-dd with days moved along, back to its own yyyy-MM-dd. */
    static String plusDays(String isoDate, int days) {
        // UTC and a cleared calendar avoid any time-of-day or daylight-saving shift in the date
        // arithmetic. For example, 2024-03-01 moved by -1 gives 2024-02-29.
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar.clear();
        calendar.set(Integer.parseInt(isoDate.substring(0, 4)),
                Integer.parseInt(isoDate.substring(5, 7)) - 1, Integer.parseInt(isoDate.substring(8, 10)));
        calendar.add(Calendar.DATE, days);
        return Codes.isoDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private String statusOf(String subjectName, String[] my) {
        try {
            String status = attendance.getStatus(subjectName, my[0], my[1]);
            return status == null ? "" : status;
        } catch (RuntimeException error) {
            return "";
        }
    }

    /** Of the active subjects with this name, the one with the lowest sort order. */
    private StoreSubject subject(String name) {
        StoreSubject first = null;
        for (StoreSubject subject : store.getActiveSubjects()) {
            if (!subject.name.equals(name)) continue;
            // On equal sort order, the first subject met is kept.
            if (first == null || subject.sortOrder < first.sortOrder) first = subject;
        }
        return first;
    }

    private boolean taken(String subjectId, String isoDate, String exceptId) {
        for (Holiday holiday : store.getHolidays()) {
            if (!holiday.isoDate.equals(isoDate)) continue;
            if (!same(holiday.subjectId, subjectId)) continue;
            if (holiday.id.equals(exceptId)) continue;
            return true;
        }
        return false;
    }

    /** Whether a day is off - by a holiday on it, or by being a weekly day off. */
    public boolean isDayOff(String subjectName, String isoDate, Set<Integer> weekly) {
        StoreSubject subject = subject(subjectName);
        String subjectId = subject == null ? null : subject.id;
        // A holiday on the date decides before any weekly rule is looked at.
        if (BusinessSettingsRepository.holidayOn(store.getHolidays(), subjectId, checked(isoDate)) != null) return true;
        return weeklyOff(store.getWorkScheduleRules(), subjectId, isoDate, weekly);
    }

    /** The covered subjects already marked as holiday on the holiday's date. */
    public List<String> markedHoliday(Holiday holiday) {
        List<String> marked = new ArrayList<>();
        String[] my = legacyDay(holiday.isoDate);
        for (String target : covered(holiday)) {
            if (HOLIDAY_STATUS.equalsIgnoreCase(statusOf(target, my))) marked.add(target);
        }
        return marked;
    }

    /** Which of the marked subjects the changed holiday will no longer cover. */
    public List<String> marksLeftByChange(Holiday holiday, String newIsoDate, String newSubjectName) {
        Set<String> still = new HashSet<>();
        // On a new date, none of the old marks stay covered, so every marked subject is left. On
        // the same day, a null subject covers every subject.
        boolean sameDay = holiday.isoDate.equals(newIsoDate);
        if (sameDay) {
            if (newSubjectName == null) still.addAll(attendance.getAllSubjectNames());
            else still.add(newSubjectName);
        }
        List<String> left = new ArrayList<>();
        for (String target : markedHoliday(holiday)) {
            if (!still.contains(target)) left.add(target);
        }
        return left;
    }

    /** The holidays, without those linked to a subject that is no longer active. */
    public List<Holiday> holidays() {
        Map<String, String> names = subjectNames();
        List<Holiday> out = new ArrayList<>();
        for (Holiday holiday : store.getHolidays()) {
            if (holiday.subjectId != null && !names.containsKey(holiday.subjectId)) continue;
            out.add(holiday);
        }
        return out;
    }

    /** With {@code markExisting}, the covered subjects are marked as holiday on the date. */
    public Saved addHoliday(String name, String isoDate, boolean yearly, String subjectName,
                            boolean markExisting, Set<Integer> weekly, String today) {
        // A bad date throws here, before the try, rather than coming back as a Problem.
        checked(isoDate);
        String clean = name == null ? "" : name.trim();
        // NAME_EMPTY is also returned for a trimmed name longer than NAME_MAX.
        if (clean.isEmpty() || clean.length() > NAME_MAX) return Saved.failed(Problem.NAME_EMPTY);
        try {
            String subjectId = null;
            if (subjectName != null) {
                StoreSubject subject = subject(subjectName);
                // An unknown or inactive subject name fails before anything is written.
                if (subject == null) return Saved.failed(Problem.NOT_READY);
                subjectId = subject.id;
            }
            // One holiday per date for each subject, and one per date for all subjects. A subject
            // holiday and an all-subject holiday may share a date.
            if (taken(subjectId, isoDate, null)) return Saved.failed(Problem.DATE_TAKEN);
            Holiday holiday = store.putHoliday(new Holiday(null, isoDate, clean, yearly, subjectId, 0, 0));
            if (!markExisting) return new Saved(null, holiday, 0, 0, false);
            // The holiday is stored even when its date is locked; only the marking is skipped.
            if (!changeable(isoDate, today)) return new Saved(null, holiday, 0, 0, true);
            return new Saved(null, holiday, mark(isoDate, covered(holiday), weekly), 0, false);
        } catch (StoreUnavailableException error) {
            return Saved.failed(Problem.UNAVAILABLE);
        }
    }

    /** With {@code unmark}, the holiday marks the changed holiday no longer covers are cleared. */
    public Saved changeHoliday(String holidayId, String name, String isoDate, boolean yearly,
                               String subjectName, boolean markExisting, boolean unmark, Set<Integer> weekly,
                               String today) {
        checked(isoDate);
        String clean = name == null ? "" : name.trim();
        if (clean.isEmpty() || clean.length() > NAME_MAX) return Saved.failed(Problem.NAME_EMPTY);
        try {
            Holiday holiday = find(holidayId);
            if (holiday == null) return Saved.failed(Problem.NOT_FOUND);
            String subjectId = null;
            if (subjectName != null) {
                StoreSubject subject = subject(subjectName);
                if (subject == null) return Saved.failed(Problem.NOT_READY);
                subjectId = subject.id;
            }
            // The holiday being changed does not count against its own date.
            if (taken(subjectId, isoDate, holiday.id)) return Saved.failed(Problem.DATE_TAKEN);

            // The marks to clear are read before the change is written.
            List<String> leaving = unmark ? marksLeftByChange(holiday, isoDate, subjectName) : Collections.<String>emptyList();
            // The id and creation time are kept from the stored holiday.
            Holiday saved = store.putHoliday(new Holiday(holiday.id, isoDate, clean, yearly, subjectId, holiday.createdAt, 0));
            // Only a change of date or subject marks again. A rename or a change to yearly alone
            // leaves the marks as they are.
            boolean moved = !holiday.isoDate.equals(isoDate) || !same(holiday.subjectId, subjectId);

            int cleared = 0;
            boolean locked = false;
            if (!leaving.isEmpty()) {
                // Clearing is checked against the old date and marking against the new one. Either
                // one being refused sets locked, and the holiday is still saved.
                if (changeable(holiday.isoDate, today)) cleared = clear(holiday.isoDate, leaving);
                else locked = true;
            }
            int marked = 0;
            if (markExisting && moved) {
                if (changeable(isoDate, today)) marked = mark(isoDate, covered(saved), weekly);
                else locked = true;
            }
            return new Saved(null, saved, marked, cleared, locked);
        } catch (StoreUnavailableException error) {
            return Saved.failed(Problem.UNAVAILABLE);
        }
    }

    /** With {@code unmark}, the deleted holiday's marks are taken away too. */
    public Saved deleteHoliday(String holidayId, boolean unmark, String today) {
        try {
            Holiday holiday = find(holidayId);
            if (holiday == null) return Saved.failed(Problem.NOT_FOUND);
            // The marks are gathered while the holiday is still stored. With unmark off, nothing
            // is cleared.
            List<String> marked = unmark ? markedHoliday(holiday) : Collections.<String>emptyList();
            store.deleteHoliday(holiday.id);
            // With nothing to clear, the result is never reported as locked, whatever the date.
            if (marked.isEmpty()) return new Saved(null, holiday, 0, 0, false);
            if (!changeable(holiday.isoDate, today)) return new Saved(null, holiday, 0, 0, true);
            return new Saved(null, holiday, 0, clear(holiday.isoDate, marked), false);
        } catch (StoreUnavailableException error) {
            return Saved.failed(Problem.UNAVAILABLE);
        }
    }

    public Map<String, String> subjectNames() {
        Map<String, String> names = new HashMap<>();
        for (StoreSubject subject : store.getActiveSubjects()) names.put(subject.id, subject.name);
        return names;
    }

    /** Attendance is named by subject, the holiday links by id; the name is looked up here. */
    public Month month(String subjectName, int year, int month, Set<Integer> weekly) {
        Month out = new Month();
        StoreSubject subject = subject(subjectName);
        String subjectId = subject == null ? null : subject.id;
        List<Holiday> holidays = store.getHolidays();
        List<WorkScheduleRule> rules = store.getWorkScheduleRules();
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar.clear();
        calendar.set(year, month - 1, 1);
        // The month length comes from the calendar, so February 2024 gives 29 days. Keys are day
        // numbers with no padding.
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= lastDay; day++) {
            String isoDate = Codes.isoDate(year, month, day);
            Holiday holiday = BusinessSettingsRepository.holidayOn(holidays, subjectId, isoDate);
            if (holiday != null) out.holidays.put(String.valueOf(day), holiday.name);
            if (weeklyOff(rules, subjectId, isoDate, weekly)) out.weeklyOffs.add(String.valueOf(day));
        }
        return out;
    }

    /**
     * Whether a date is a weekly day off: by the subject's own rule in force on that date,
     * otherwise by the given weekly days off.
     */
    static boolean weeklyOff(List<WorkScheduleRule> rules, String subjectId, String isoDate, Set<Integer> weekly) {
        int day = Codes.calendarDayOfWeek(isoDate);
        WorkScheduleRule rule = subjectId == null ? null
                : BusinessSettingsRepository.scheduleOn(own(rules, subjectId), subjectId, isoDate);
        // A subject rule in force decides on its own, and the given weekly days are then ignored.
        // Without a subject or a rule, only the weekly days count, and a null set means no weekly
        // days off.
        if (rule != null) return !rule.isWorkingDay(day);
        return weekly != null && weekly.contains(day);
    }

    /** The days a rule does not keep as working days. */
    private static WeeklyOffs weeklyOffs(WorkScheduleRule rule) {
        Set<Integer> off = new LinkedHashSet<>();
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            if (!rule.isWorkingDay(day)) off.add(day);
        }
        return new WeeklyOffs(off, rule.effectiveFrom, rule.effectiveTo);
    }

    /** The working-days mask: all seven days, minus the days off. */
    static int workingMask(Set<Integer> daysOff) {
        // 127 has all seven day bits set. Each day off clears its own bit, and a null day or a day
        // outside 1-7 throws.
        int working = (1 << 7) - 1;
        for (Integer day : daysOff) {
            if (day == null || day < Calendar.SUNDAY || day > Calendar.SATURDAY) {
                throw new IllegalArgumentException("a day off is a Calendar.DAY_OF_WEEK, 1-7");
            }
            working &= ~(1 << WorkScheduleRule.bitOfCalendarDay(day));
        }
        return working;
    }

    /** The subject's own weekly days off in force on the date, or null when it has none. */
    public WeeklyOffs ownWeeklyOffsOn(String subjectName, String isoDate) {
        StoreSubject subject = subject(subjectName);
        if (subject == null) return null;
        WorkScheduleRule rule = BusinessSettingsRepository.scheduleOn(
                own(store.getWorkScheduleRules(), subject.id), subject.id, checked(isoDate));
        return rule == null ? null : weeklyOffs(rule);
    }

    /**
     * Sets the subject's own weekly days off from {@code fromIsoDate} on. A rule starting
     * that day is removed, a rule running on that day ends the day before, and the new rule
     * ends the day before the next later rule starts. {@code null} sets no new rule.
     * <p>
     * Done in one transaction.
     */
    public Problem setOwnWeeklyOffs(String subjectName, final Set<Integer> daysOff, final String fromIsoDate) {
        checked(fromIsoDate);
        // Integer.MIN_VALUE stands for "no new rule". workingMask can never return it, since its
        // result always lies in 0..127.
        final int mask = daysOff == null ? Integer.MIN_VALUE : workingMask(daysOff);
        try {
            StoreSubject subject = subject(subjectName);
            if (subject == null) return Problem.NOT_READY;
            final StoreSubject keeper = subject;
            store.inTransaction(new SubjectDbStore.Work<Void>() {
                @Override
                public Void run() {
                    List<WorkScheduleRule> own = own(store.getWorkScheduleRules(), keeper.id);
                    // The start of the next later rule, found before anything is written.
                    String tail = null;
                    for (WorkScheduleRule rule : own) {
                        if (rule.effectiveFrom == null) continue;
                        if (rule.effectiveFrom.compareTo(fromIsoDate) <= 0) continue;
                        if (tail == null || rule.effectiveFrom.compareTo(tail) < 0) tail = rule.effectiveFrom;
                    }
                    for (WorkScheduleRule rule : own) {
                        if (fromIsoDate.equals(rule.effectiveFrom)) {
                            store.deleteWorkScheduleRule(rule.id);
                        } else if ((rule.effectiveFrom == null || rule.effectiveFrom.compareTo(fromIsoDate) < 0)
                                && (rule.effectiveTo == null || rule.effectiveTo.compareTo(fromIsoDate) >= 0)) {
                            rule.effectiveTo = plusDays(fromIsoDate, -1);
                            store.putWorkScheduleRule(rule);
                        }
                    }
                    if (mask != Integer.MIN_VALUE) {
                        WorkScheduleRule rule = new WorkScheduleRule();
                        rule.subjectId = keeper.id;
                        rule.workingDaysMask = mask;
                        rule.effectiveFrom = fromIsoDate;
                        // The new rule stops short of the next rule. A next start of 2024-05-10
                        // gives an end of 2024-05-09, and with no later rule it is open-ended.
                        rule.effectiveTo = tail == null ? null : plusDays(tail, -1);
                        rule.source = "USER";
                        store.putWorkScheduleRule(rule);
                    }
                    return null;
                }
            });
            // null means the change was written.
            return null;
        } catch (StoreUnavailableException error) {
            return Problem.UNAVAILABLE;
        }
    }

    /**
     * The own weekly days off of each subject in force on {@code isoDate}, keyed by subject
     * name. Of subjects sharing a name, the first by sort order is kept.
     */
    public Map<String, WeeklyOffs> subjectsWithOwnWeeklyOffs(String isoDate) {
        checked(isoDate);
        List<WorkScheduleRule> rules = store.getWorkScheduleRules();
        List<StoreSubject> subjects = new ArrayList<>(store.getActiveSubjects());
        Collections.sort(subjects, (a, b) -> Long.compare(a.sortOrder, b.sortOrder));
        Map<String, WeeklyOffs> out = new LinkedHashMap<>();
        for (StoreSubject subject : subjects) {
            WorkScheduleRule rule = BusinessSettingsRepository.scheduleOn(
                    own(rules, subject.id), subject.id, isoDate);
            // Subjects run in sort order, so the first by sort order wins a shared name. A subject
            // with no rule in force does not claim its name, which leaves it to a later subject
            // that has one.
            if (rule == null || out.containsKey(subject.name)) continue;
            out.put(subject.name, weeklyOffs(rule));
        }
        return out;
    }

    /**
     * The number of holiday dates in the range, for this subject, that have no attendance
     * status. A null bound leaves that side open.
     */
    public int unmarkedHolidays(String subjectName, String fromIsoDate, String untilIsoDate) {
        StoreSubject subject = subject(subjectName);
        String subjectId = subject == null ? null : subject.id;
        List<Holiday> holidays = store.getHolidays();
        Set<String> offs = new TreeSet<>();
        for (Holiday holiday : holidays) {
            if (fromIsoDate != null && holiday.isoDate.compareTo(fromIsoDate) < 0) continue;
            if (untilIsoDate != null && holiday.isoDate.compareTo(untilIsoDate) > 0) continue;
            // holidayOn decides whether the date's holidays apply to this subject. The set counts
            // each date once, even when several holidays fall on it. Both bounds are inclusive.
            if (BusinessSettingsRepository.holidayOn(holidays, subjectId, holiday.isoDate) != null) {
                offs.add(holiday.isoDate);
            }
        }
        int unmarked = 0;
        for (String isoDate : offs) {
            if (blank(statusOf(subjectName, legacyDay(isoDate)))) unmarked++;
        }
        return unmarked;
    }

    /** No status, or the status "not set". */
    static boolean blank(String status) {
        // Trimmed and case-insensitive, so " Not Set " counts as blank.
        return status == null || status.trim().isEmpty() || status.trim().equalsIgnoreCase("not set");
    }
}
