/*
 * Collects the finished content of a personal work statement: header strings, the chosen sections,
 * per-day rows, summed totals, salary lines, payment adjustments and, for the all-subjects view,
 * one line per subject. Callers set a Builder's public fields, which start with defaults, then
 * call build. build copies the lists and the section set into unmodifiable views, but stores
 * Totals and the money figures as given. The query methods combine the section set with null and
 * zero checks on the money figures to decide which blocks are shown. Totals is the mutable piece:
 * a running sum that add merges another span into.
 */
package vellero.selfattendance.domain;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The lines of a personal work statement: the chosen parts, the days, their totals and the money
 * figures. Built once through {@link Builder} and read-only afterwards.
 */
public final class WorkReport {

    /** A section of the report that can be included or left out. */
    public enum Part {
        /**
         * Declaration order matters: the report's part set is an EnumSet, so iterating it yields
         * parts in this order, whatever order the builder listed them in.
         */
        ATTENDANCE("Attendance"),
        SESSIONS("Work sessions and breaks"),
        WORK_TIME("Work time and overtime"),
        SALARY("Salary"),
        ADJUSTMENTS("Advances, deductions, bonuses and net salary"),
        PF("Provident Fund (PF) deduction");

        public final String title;

        Part(String title) {
            this.title = title;
        }
    }

    public final String subject;
    public final String group;
    public final String range;
    public final Set<Part> parts;

    public final List<Day> days;
    public final Totals totals;

    public final List<SalaryLine> salary;
    /**
     * Null means no salary figure here; salarySet checks this and the earned of every subject
     * line.
     */
    public final BigDecimal earned;
    public final List<SalaryAdjustment> adjustments;
    public final BigDecimal advances;
    public final BigDecimal deductions;
    public final BigDecimal bonuses;
    public final BigDecimal reimbursements;
    public final BigDecimal net;

    /** Per-subject breakdown for the all-subjects view. */
    public final List<SubjectLine> subjects;

    public final boolean workTimeAvailable;

    public final String madeOn;

    private WorkReport(Builder b) {
        this.subject = b.subject;
        this.group = b.group;
        this.range = b.range;
        // EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not
        // itself an EnumSet, so the empty case builds an empty set directly. The copy also keeps
        // later changes to the builder's set out of the report.
        this.parts = Collections.unmodifiableSet(b.parts.isEmpty()
                ? EnumSet.noneOf(Part.class) : EnumSet.copyOf(b.parts));
        // Each list is copied before it is wrapped, so items added to the builder after build do
        // not appear in this report.
        this.days = Collections.unmodifiableList(new ArrayList<>(b.days));
        this.totals = b.totals;
        this.salary = Collections.unmodifiableList(new ArrayList<>(b.salary));
        this.earned = b.earned;
        this.adjustments = Collections.unmodifiableList(new ArrayList<>(b.adjustments));
        this.advances = b.advances;
        this.deductions = b.deductions;
        this.bonuses = b.bonuses;
        this.reimbursements = b.reimbursements;
        this.net = b.net;
        this.subjects = Collections.unmodifiableList(new ArrayList<>(b.subjects));
        this.workTimeAvailable = b.workTimeAvailable;
        this.madeOn = b.madeOn;
    }

    private static boolean nonZero(BigDecimal value) {
        // Null and a zero of any scale both count as zero. For example, new BigDecimal("0.00") has
        // signum 0, while equals(BigDecimal.ZERO) would return false because the scales differ.
        return value != null && value.signum() != 0;
    }

    /** Whether there is any adjustment or non-zero payment, here or in a subject line. */
    public boolean anyPayments() {
        // Report-level adjustments count even when their amounts are zero, since only the list's
        // emptiness is tested.
        if (!adjustments.isEmpty() || nonZero(advances) || nonZero(deductions)
                || nonZero(bonuses) || nonZero(reimbursements)) return true;
        for (SubjectLine s : subjects) {
            if (nonZero(s.advances) || nonZero(s.deductions) || nonZero(s.bonuses)) return true;
        }
        return false;
    }

    /** Whether the report covers every subject rather than one. */
    public boolean forAllSubjects() {
        return subject == null;
    }

    /**
     * The builder starts with every part, so a part is missing here only if it was removed from
     * the builder's set before build.
     */
    public boolean has(Part part) {
        return parts.contains(part);
    }

    /** Whether any salary figure is set, on the report or on a subject line. */
    public boolean salarySet() {
        // A zero earned still counts as set; only null means there is no salary.
        if (earned != null) return true;
        for (SubjectLine s : subjects) {
            if (s.earned != null) return true;
        }
        return false;
    }

    /** The payments block is shown when its part is on and there is a salary or any payment. */
    public boolean showsPayments() {
        // Example: with ADJUSTMENTS on, earned null on the report and every subject line, no
        // adjustments and all four amounts zero, the result is false. A single non-zero advance
        // makes it true.
        return has(Part.ADJUSTMENTS) && (salarySet() || anyPayments());
    }

    public boolean showsSalary() {
        // Unlike showsPayments, payments alone do not bring in the salary block; some non-null
        // earned is required.
        return has(Part.SALARY) && salarySet();
    }

    /**
     * Joins entries as "name count", separated by a comma and a space, in the map's iteration
     * order. For a LinkedHashMap holding A=2 then B=1 the result is "A 2, B 1"; an empty map gives
     * an empty string.
     */
    public static String optionsText(Map<String, Integer> counts) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            // Every entry appends at least a space, so the buffer is non-empty after the first
            // entry and the separator goes before each later one.
            sb.append(sb.length() == 0 ? "" : ", ").append(entry.getKey()).append(' ').append(entry.getValue());
        }
        return sb.toString();
    }

    /** Counts and hours summed over a span of days. */
    public static final class Totals {
        public int present;
        public int halfDays;
        public int absent;
        public int leave;
        /**
         * Insertion-ordered, so leave types keep the order in which they were first seen, across
         * merged spans.
         */
        public final Map<String, Integer> leaveByType = new LinkedHashMap<>();
        public int holidays;
        public int weeklyOffs;
        public final Map<String, Integer> optionCounts = new LinkedHashMap<>();
        public int daysWorked;
        public long atWorkMinutes;
        public long breakMinutes;
        public long workMinutes;
        public long extraMinutes;
        public long shortMinutes;
        /**
         * Starts at zero rather than null so that add can always call BigDecimal.add on it.
         */
        public BigDecimal overtimeHours = BigDecimal.ZERO;

        /**
         * Adds another span's counts, minutes and overtime into this one; o is only read. Map
         * entries are summed key by key, and a key new to this side goes at the end of the
         * insertion order. Example: leaveByType {CL=1} plus {CL=2, SL=1} gives {CL=3, SL=1}.
         */
        public void add(Totals o) {
            present += o.present;
            halfDays += o.halfDays;
            absent += o.absent;
            leave += o.leave;
            for (Map.Entry<String, Integer> e : o.leaveByType.entrySet()) {
                Integer current = leaveByType.get(e.getKey());
                // A missing key starts from 0, so its first occurrence copies the other side's
                // count.
                leaveByType.put(e.getKey(), (current == null ? 0 : current) + e.getValue());
            }
            holidays += o.holidays;
            weeklyOffs += o.weeklyOffs;
            for (Map.Entry<String, Integer> e : o.optionCounts.entrySet()) {
                Integer current = optionCounts.get(e.getKey());
                optionCounts.put(e.getKey(), (current == null ? 0 : current) + e.getValue());
            }
            daysWorked += o.daysWorked;
            atWorkMinutes += o.atWorkMinutes;
            breakMinutes += o.breakMinutes;
            workMinutes += o.workMinutes;
            extraMinutes += o.extraMinutes;
            shortMinutes += o.shortMinutes;
            overtimeHours = overtimeHours.add(o.overtimeHours);
        }
    }

    /** One day of the tables. */
    public static final class Day {
        public final String isoDate;
        public final String attendance;
        public final String holiday;
        public final String shift;
        public final String note;
        public final String options;
        public final List<String> sessions;
        public final boolean openSession;
        public final long atWorkMinutes;
        public final long breakMinutes;
        public final long workMinutes;
        public final Integer requiredMinutes;
        public final long extraMinutes;
        public final long shortMinutes;
        public final BigDecimal overtimeHours;
        public final boolean overtimeUnreadable;

        public Day(String isoDate, String attendance, String holiday, String shift, String note, List<String> sessions, boolean openSession,
                   long atWorkMinutes, long breakMinutes, long workMinutes, Integer requiredMinutes,
                   long extraMinutes, long shortMinutes, BigDecimal overtimeHours, boolean overtimeUnreadable) {
            this(isoDate, attendance, holiday, shift, note, sessions, openSession, atWorkMinutes, breakMinutes,
                    workMinutes, requiredMinutes, extraMinutes, shortMinutes, overtimeHours, overtimeUnreadable, null);
        }

        /** @param options the day's options text, or null. */
        public Day(String isoDate, String attendance, String holiday, String shift, String note, List<String> sessions,
                   boolean openSession, long atWorkMinutes, long breakMinutes, long workMinutes,
                   Integer requiredMinutes, long extraMinutes, long shortMinutes, BigDecimal overtimeHours,
                   boolean overtimeUnreadable, String options) {
            this.options = options;
            this.isoDate = isoDate;
            this.attendance = attendance;
            this.holiday = holiday;
            this.shift = shift;
            this.note = note;
            // The session strings are copied into an unmodifiable list, so sessions must not be
            // null: the ArrayList copy constructor throws NullPointerException on null.
            this.sessions = Collections.unmodifiableList(new ArrayList<>(sessions));
            this.openSession = openSession;
            this.atWorkMinutes = atWorkMinutes;
            this.breakMinutes = breakMinutes;
            this.workMinutes = workMinutes;
            this.requiredMinutes = requiredMinutes;
            this.extraMinutes = extraMinutes;
            this.shortMinutes = shortMinutes;
            this.overtimeHours = overtimeHours;
            this.overtimeUnreadable = overtimeUnreadable;
        }
    }

    /** A labelled salary amount. */
    public static final class SalaryLine {
        public final String label;
        public final BigDecimal amount;

        public SalaryLine(String label, BigDecimal amount) {
            this.label = label;
            this.amount = amount;
        }
    }

    /** One subject's slice of the all-subjects view. */
    public static final class SubjectLine {
        public final String subject;
        public final String range;
        public final Totals totals;
        public final BigDecimal earned;
        public final BigDecimal advances;
        public final BigDecimal deductions;
        public final BigDecimal bonuses;
        public final BigDecimal net;

        public SubjectLine(String subject, String range, Totals totals, BigDecimal earned,
                           BigDecimal advances, BigDecimal deductions, BigDecimal bonuses, BigDecimal net) {
            this.subject = subject;
            this.range = range;
            this.totals = totals;
            this.earned = earned;
            this.advances = advances;
            this.deductions = deductions;
            this.bonuses = bonuses;
            this.net = net;
        }
    }

    /**
     * A mutable holder whose public fields are set directly before build. build can be called more
     * than once; each report gets its own copies of the lists but shares the same Totals object.
     */
    public static final class Builder {
        public String subject;
        public String group = "All subjects";
        public String range;
        /**
         * Every part is on by default; callers remove parts to hide them.
         */
        public Set<Part> parts = EnumSet.allOf(Part.class);

        public final List<Day> days = new ArrayList<>();
        public Totals totals = new Totals();

        public final List<SalaryLine> salary = new ArrayList<>();
        /**
         * earned and net start null, while the other amounts start at zero, so a report built
         * without salary data answers false to salarySet.
         */
        public BigDecimal earned;
        public final List<SalaryAdjustment> adjustments = new ArrayList<>();
        public BigDecimal advances = BigDecimal.ZERO;
        public BigDecimal deductions = BigDecimal.ZERO;
        public BigDecimal bonuses = BigDecimal.ZERO;
        public BigDecimal reimbursements = BigDecimal.ZERO;
        public BigDecimal net;

        public final List<SubjectLine> subjects = new ArrayList<>();

        public boolean workTimeAvailable = true;

        public String madeOn;

        public WorkReport build() {
            return new WorkReport(this);
        }
    }
}
