/*
 * Implements the attendance repository on top of the SubjectDBHandler singleton. Writes and plain
 * reads go straight through to it, while summaries, pay, percentages, month stats and note lists
 * are computed in memory from the row lists it returns. Statuses are strings: "present" and its
 * shift variants count as full days, their OT variants also add overtime hours fetched with a
 * separate getOT lookup, "half day" counts as half, and StatusRules and Hours decide overtime-only
 * rows. SummaryCounter and LeaveCounter are fresh per-call accumulators, fed one status or row at
 * a time and read once through result(). Apart from the Context, no state is kept between calls.
 */
package vellero.selfattendance.repository;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import vellero.selfattendance.data.LegacyReads;
import vellero.selfattendance.data.SubjectDBHandler;
import vellero.selfattendance.domain.AttendanceDay;
import vellero.selfattendance.domain.AttendanceSummary;
import vellero.selfattendance.domain.Hours;
import vellero.selfattendance.domain.LeaveSummary;
import vellero.selfattendance.domain.MonthStats;
import vellero.selfattendance.domain.StatusRules;
import vellero.selfattendance.domain.SummaryRange;
import vellero.selfattendance.model.Attendance;
import vellero.selfattendance.model.Attended;
import vellero.selfattendance.model.Subject;

/**
 * AttendanceRepository backed by SubjectDBHandler's public methods.
 */
public final class LegacyAttendanceRepository implements AttendanceRepository {
    /**
     * Only state held. Each db() or reads() call fetches the handler through it, so no handler
     * reference is kept between calls.
     */
    private final Context context;

    /**
     * Per-call accumulator for getSummary. It keeps the reads handle and subject name only for the
     * per-row overtime lookups, and a new one is made for each summary, so counts never carry over
     * between calls.
     */
    private static final class SummaryCounter {
        private final LegacyReads reads;
        private final String subject;
        int halfDays = 0;
        /**
         * Collects only half-day credit, 0.5 per half day, while full days go to presentCount. Two
         * half days give presentValue 1.0 and halfDays 2.
         */
        float presentValue = 0;
        int presentCount = 0, absentCount = 0;
        float otHours = 0f;
        int otDays = 0;
        /**
         * Stays null unless getSummary's date-range loop catches an exception. It is passed into
         * AttendanceSummary so callers can tell that the counts may be partial.
         */
        Exception failure;

        SummaryCounter(LegacyReads reads, String subject) {
            this.reads = reads;
            this.subject = subject;
        }

        /**
         * Branch order matters: the exact "present" test comes first, so "presentOT" reaches its
         * own later branch. Shift variants must match case exactly, while "present", "absent",
         * "half day" and "presentOT" ignore case. A status matching no branch, such as "holiday",
         * adds nothing.
         */
        void count(Attendance row) {
            if (row.getStatus().equalsIgnoreCase("present")) presentCount++;
            else if (row.getStatus().equals("presentM") || row.getStatus().equals("presentG")
                    || row.getStatus().equals("presentA") || row.getStatus().equals("presentN")) presentCount++;
            else if (row.getStatus().equals("presentMOT") || row.getStatus().equals("presentGOT")
                    || row.getStatus().equals("presentAOT") || row.getStatus().equals("presentNOT")) {
                // OT shift variants count as both a present day and an overtime day. The hours
                // come from a separate getOT lookup by month, day and subject, not from the row
                // itself.
                presentCount++;
                otDays++;
                // A non-numeric OT value adds no hours, but the day still counts as present.
                try {
                    otHours += Float.parseFloat(reads.getOT(row.getMonthYear(), row.getDay(), subject));
                } catch (NumberFormatException ignored) {
                }
            } else if (row.getStatus().equalsIgnoreCase("absent")) absentCount++;
            else if (row.getStatus().equalsIgnoreCase("half day")) {
                presentValue += 0.5;
                halfDays++;
            } else if (row.getStatus().equalsIgnoreCase("presentOT")) {
                // Counts like an OT shift variant: one present day, one overtime day and the
                // parsed hours.
                presentCount++;
                otDays++;
                otHours += Float.parseFloat(reads.getOT(row.getMonthYear(), row.getDay(), subject));
            } else if (StatusRules.isOvertimeOnly(row.getStatus())) {
                // Overtime-only rows add no present or absent count. When Hours.parse returns
                // null, the row adds neither an overtime day nor hours, so otDays only counts days
                // with readable hours.
                Float hours = Hours.parse(reads.getOT(row.getMonthYear(), row.getDay(), subject));
                if (hours != null) {
                    otDays++;
                    otHours += hours;
                }
            }
        }

        AttendanceSummary result() {
            // The week-off field is fixed at 0 here; among the methods here, only getDaySummary
            // fills it.
            return new AttendanceSummary(presentCount, absentCount, halfDays, 0, presentValue, otHours, otDays, failure);
        }
    }

    /**
     * Package-private, so instances are created from within the repository package.
     */
    LegacyAttendanceRepository(Context context) {
        this.context = context;
    }
    /**
     * Used for writes. reads() goes through the same getInstance call but types the result as
     * LegacyReads, which limits read paths to that interface.
     */
    private SubjectDBHandler db() { return SubjectDBHandler.getInstance(context); }

    /**
     * Full-day presence test for pay and month stats. It accepts the exact-case shift and shift-OT
     * variants, plus "present" and "presentOT" in any case. Callers check endsWith("OT")
     * separately to decide whether overtime applies.
     */
    private static boolean isPresentFamily(String status) {
        return status.equalsIgnoreCase("present") || status.equals("presentM") || status.equals("presentG")
                || status.equals("presentA") || status.equals("presentN")
                || status.equalsIgnoreCase("presentOT") || status.equals("presentMOT")
                || status.equals("presentGOT") || status.equals("presentAOT") || status.equals("presentNOT");
    }

    private LegacyReads reads() { return SubjectDBHandler.getInstance(context); }

    /**
     * Per-call tally of leave, holiday, week-off and shift statuses. Unlike SummaryCounter, it
     * looks only at the status string and does no database lookups.
     */
    private static final class LeaveCounter {
        /**
         * totalLeaves sums only pl, cl, sl and leave. Holidays and week offs are counted but not
         * included in it.
         */
        int holidays = 0, weekOff = 0, pl = 0, cl = 0, sl = 0, leave = 0, totalLeaves = 0;
        /**
         * Each OT variant lands in the same bucket as its plain shift, so presentM and presentMOT
         * both raise morningShifts. Plain "present" and "presentOT" count no shift.
         */
        int morningShifts = 0, afternoonShifts = 0, nightShifts = 0, generalShifts = 0, totalShifts = 0;
        Exception failure;

        /**
         * Every comparison here ignores case, unlike SummaryCounter, where shift names must match
         * exactly.
         */
        void count(String status) {
            if (status.equalsIgnoreCase("holiday")) holidays++;
            else if (status.equalsIgnoreCase("week off")) weekOff++;
            else if (status.equalsIgnoreCase("pl")) { pl++; totalLeaves++; }
            else if (status.equalsIgnoreCase("cl")) { cl++; totalLeaves++; }
            else if (status.equalsIgnoreCase("sl")) { sl++; totalLeaves++; }
            else if (status.equalsIgnoreCase("leave")) { leave++; totalLeaves++; }
            else if (status.equalsIgnoreCase("presentM")) { morningShifts++; totalShifts++; }
            else if (status.equalsIgnoreCase("presentA")) { afternoonShifts++; totalShifts++; }
            else if (status.equalsIgnoreCase("presentN")) { nightShifts++; totalShifts++; }
            else if (status.equalsIgnoreCase("presentG")) { generalShifts++; totalShifts++; }
            else if (status.equalsIgnoreCase("presentMOT")) { morningShifts++; totalShifts++; }
            else if (status.equalsIgnoreCase("presentAOT")) { afternoonShifts++; totalShifts++; }
            else if (status.equalsIgnoreCase("presentNOT")) { nightShifts++; totalShifts++; }
            else if (status.equalsIgnoreCase("presentGOT")) { generalShifts++; totalShifts++; }
        }

        LeaveSummary result() {
            return new LeaveSummary(holidays, weekOff, pl, cl, sl, leave, totalLeaves,
                    morningShifts, afternoonShifts, nightShifts, generalShifts, totalShifts, failure);
        }
    }

    /**
     * Writes pass their arguments to the handler unchanged; no validation or normalization happens
     * in this class.
     */
    @Override public void addAttendance(String monthYear, String day, String status, String subjectName) { db().addAttendance(monthYear,day,status,subjectName); }
    @Override public void addNote(String monthYear, String day, String status, String subjectName, String note) { db().addNote(monthYear,day,status,subjectName,note); }
    @Override public void addOT(String monthYear, String day, String subjectName, String ot, String otStatus) { db().addOT(monthYear,day,subjectName,ot,otStatus); }
    @Override public void addSubject(Subject subject) { db().addSubject(subject); }
    @Override public void deleteAttendance(String monthYear, String day, String subjectName) { db().deleteAttendance(monthYear,day,subjectName); }
    @Override public void deleteNote(String monthYear, String day, String subjectName) { db().deleteNote(monthYear,day,subjectName); }
    @Override public void deleteOT(String monthYear, String day, String subjectName, String status, String ot) { db().deleteOT(monthYear,day,subjectName,status,ot); }
    @Override public void deleteSubject(String subject) { db().deleteSubject(subject); }
    @Override public void editSubjectName(String oldName, String newName) { db().editSubjectName(oldName,newName); }

    /**
     * Plain reads return the LegacyReads results without conversion.
     */
    @Override public ArrayList<Attendance> getAllAttendance(String subject) { return reads().getAllAttendance(subject); }
    @Override public ArrayList<Attendance> getAllAttendanceForExport(String subject) { return reads().getAllAttendanceForExport(subject); }
    @Override public ArrayList<Attendance> getAllAttendanceSorted(String subject) { return reads().getAllAttendanceSorted(subject); }
    @Override public ArrayList<String> getAllNotesTemp(String monthYear, String subjectName) { return reads().getAllNotesTemp(monthYear,subjectName); }
    @Override public List<String> getAllSubjectNames() { return reads().getAllSubjectNames(); }
    @Override public List<Subject> getAllSubjects() { return reads().getAllSubjects(); }
    @Override public List<Attended> getAllSubjectsForAttendance(String monthYear, String day) { return reads().getAllSubjectsForAttendance(monthYear,day); }
    @Override public List<Attended> getAllSubjectsForQuickAttendance(String monthYear, String day) { return reads().getAllSubjectsForQuickAttendance(monthYear,day); }
    @Override public ArrayList<String> getAttendance(String subjectName, String monthYear) { return reads().getAttendance(subjectName,monthYear); }

    @Override
    public AttendanceDay getDay(String subject, String monthYear, String day) {
        // The lookups use monthYear as given, while the returned AttendanceDay carries the
        // normalized form from normalizeMonthYear.
        LegacyReads reads = reads();
        return AttendanceDay.fromLegacy(SubjectDBHandler.normalizeMonthYear(monthYear), day,
                reads.getStatus(subject, monthYear, day), reads.getNote(monthYear, day, subject),
                reads.getOT(monthYear, day, subject));
    }

    /**
     * Tallies statuses across every subject for one day, one status per Attended row.
     */
    @Override
    public LeaveSummary getDayLeaveSummary(String monthYear, String day) {
        List<Attended> rows = reads().getAllSubjectsForAttendance(monthYear, day);
        LeaveCounter counter = new LeaveCounter();
        for (int i = 0; i < rows.size(); i++) counter.count(rows.get(i).getStatus());
        return counter.result();
    }

    /**
     * Uses the same classification as SummaryCounter, but across all subjects on one day, with
     * overtime looked up by each row's subject name. It also counts "week off" rows, which the
     * per-subject summary leaves at 0.
     */
    @Override
    public AttendanceSummary getDaySummary(String monthYear, String day) {
        LegacyReads reads = reads();
        int presentCount = 0, absentCount = 0, halfDays = 0, otDays = 0, weekOffDays = 0;
        float presentDays = 0f, otHours = 0f;
        List<Attended> rows = reads.getAllSubjectsForAttendance(monthYear, day);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getStatus().equalsIgnoreCase("present") || rows.get(i).getStatus().equals("presentM") ||
                    rows.get(i).getStatus().equals("presentG") || rows.get(i).getStatus().equals("presentA")
                    || rows.get(i).getStatus().equals("presentN"))
                presentCount++;
            else if (rows.get(i).getStatus().equals("presentMOT") || rows.get(i).getStatus().equals("presentGOT")
                    || rows.get(i).getStatus().equals("presentAOT") || rows.get(i).getStatus().equals("presentNOT")) {
                presentCount++;
                otDays++;
                otHours += Float.parseFloat(reads.getOT(monthYear, day, rows.get(i).getSubName()));
            } else if (rows.get(i).getStatus().equalsIgnoreCase("absent")) absentCount++;
            else if (rows.get(i).getStatus().equalsIgnoreCase("week off")) weekOffDays++;
            else if (rows.get(i).getStatus().equalsIgnoreCase("half day")) {
                // Half days add 0.5 to presentDays and are not counted in presentCount.
                presentDays += 0.5;
                halfDays++;
            } else if (rows.get(i).getStatus().equalsIgnoreCase("presentOT")) {
                presentCount++;
                otDays++;
                otHours += Float.parseFloat(reads.getOT(monthYear, day, rows.get(i).getSubName()));
            } else if (StatusRules.isOvertimeOnly(rows.get(i).getStatus())) {
                Float hours = Hours.parse(reads.getOT(monthYear, day, rows.get(i).getSubName()));
                if (hours != null) {
                    otDays++;
                    otHours += hours;
                }
            }
        }
        // The failure argument is null because nothing in this loop records an exception.
        return new AttendanceSummary(presentCount, absentCount, halfDays, weekOffDays, presentDays, otHours, otDays, null);
    }

    @Override
    public List<AttendanceDay> getDays(String subject) {
        // Builds one AttendanceDay per export row, in the order getAllAttendanceForExport returns
        // them.
        List<AttendanceDay> days = new ArrayList<>();
        ArrayList<Attendance> rows = reads().getAllAttendanceForExport(subject);
        for (int i = 0; i < rows.size(); i++) {
            Attendance row = rows.get(i);
            String note = row.getNote();
            String ot = row.getOt();
            String monthYear = row.getMonthYear();
            String day = row.getDay();
            String status = row.getStatus();
            // A literal "not set" note or OT value becomes an empty string, so AttendanceDay never
            // receives the placeholder; status passes through unchanged.
            if ("not set".equalsIgnoreCase(note)) note = "";
            if ("not set".equalsIgnoreCase(ot)) ot = "";
            days.add(AttendanceDay.fromLegacy(monthYear, day, status, note, ot));
        }
        return days;
    }

    /**
     * Sums one subject's pay for one month: perDayValue per full present day, half of it per half
     * day, and OT hours times otPerHour for OT and overtime-only days. With perDayValue 100 and
     * otPerHour 20, a "presentMOT" row with OT "2" gives 100 + 40, a "half day" row gives 50 and
     * an "absent" row gives nothing, for 190 in all.
     */
    @Override
    public float getEarnedInMonth(String subject, String monthYear, float perDayValue, float otPerHour) {
        LegacyReads reads = reads();
        float pay = 0f;
        ArrayList<Attendance> rows = reads.getAllAttendance(subject);
        for (int i = 0; i < rows.size(); i++) {
            Attendance row = rows.get(i);
            // Rows from another month, matched ignoring case, and rows without a usable day are
            // skipped.
            if (row.getMonthYear() == null || !row.getMonthYear().equalsIgnoreCase(monthYear) || row.getDay() == null
                    || row.getDay().equals("") || row.getDay().equals("not set")) continue;
            // A null status becomes empty, which matches no branch and is skipped.
            String status = row.getStatus() != null ? row.getStatus() : "";
            float deltaPay;
            if (isPresentFamily(status)) {
                // Day pay is added before the OT lookup, so a present day still earns perDayValue
                // when its OT value is missing or not numeric and the catch below skips only the
                // overtime.
                pay += perDayValue;
                if (!status.endsWith("OT")) continue;
                try {
                    String ot = reads.getOT(row.getMonthYear(), row.getDay(), subject);
                    deltaPay = Float.parseFloat(ot) * otPerHour;
                } catch (Exception ignored) {
                    continue;
                }
            } else if (status.equalsIgnoreCase("half day")) {
                deltaPay = 0.5f * perDayValue;
            } else if (StatusRules.isOvertimeOnly(status)) {
                Float otHours = Hours.parse(reads.getOT(row.getMonthYear(), row.getDay(), subject));
                if (otHours == null) continue;
                deltaPay = otHours * otPerHour;
            } else continue;
            // Shared exit for the half-day, OT and overtime-only branches; every other status has
            // already continued.
            pay += deltaPay;
        }
        return pay;
    }

    @Override
    public float getHomePercentage(String subject) {
        // halfDays holds 0.5 per half day while halfDayCount counts them; the first feeds the
        // numerator and the second the denominator.
        int present = 0, absent = 0, halfDayCount = 0;
        float halfDays = 0f, percentage;
        ArrayList<Attendance> rows = reads().getAllAttendance(subject);
        // An empty history returns 0 at once instead of reaching the division.
        if (rows.isEmpty()) return 0f;
        for (int i = 0; i < rows.size(); i++) {
            // Statuses such as holiday, week off or leave match no branch and affect neither side
            // of the ratio.
            if (rows.get(i).getStatus().equalsIgnoreCase("present") || rows.get(i).getStatus().equals("presentM") ||
                    rows.get(i).getStatus().equals("presentG") || rows.get(i).getStatus().equals("presentA") ||
                    rows.get(i).getStatus().equals("presentN") || rows.get(i).getStatus().equals("presentMOT") ||
                    rows.get(i).getStatus().equals("presentGOT") || rows.get(i).getStatus().equals("presentAOT")
                    || rows.get(i).getStatus().equals("presentNOT")) present++;
            else if (rows.get(i).getStatus().equalsIgnoreCase("absent")) absent++;
            else if (rows.get(i).getStatus().equalsIgnoreCase("half day")) {
                halfDays += 0.5;
                halfDayCount++;
            } else if (rows.get(i).getStatus().equalsIgnoreCase("presentOT")) present++;
        }
        // Half days count fully in the denominator but as half in the numerator. 3 present, 1
        // absent and 2 half days give (1 + 3) / 6 * 100, about 66.7; with no half days, 3 present
        // and 1 absent give 75.
        if (halfDayCount != 0) percentage = (halfDays + present) / ((float) (present + absent + halfDayCount)) * 100;
        else percentage = (float) present / ((float) (absent + present)) * 100;
        return percentage;
    }

    /**
     * Selects rows with the same three range modes as getSummary and tallies their statuses with
     * LeaveCounter.
     */
    @Override
    public LeaveSummary getLeaveSummary(String subject, SummaryRange range) {
        ArrayList<Attendance> rows = reads().getAllAttendance(subject);
        LeaveCounter counter = new LeaveCounter();
        // ALL_MONTHS counts every row, including those whose day or month is "not set".
        if (range.mode == SummaryRange.Mode.ALL_MONTHS) {
            for (int i = 0; i < rows.size(); i++) counter.count(rows.get(i).getStatus());
        } else if (range.mode == SummaryRange.Mode.MONTH) {
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getMonthYear().equalsIgnoreCase(range.monthYear))
                    counter.count(rows.get(i).getStatus());
            }
        } else {
            SimpleDateFormat format = range.dateFormat;
            String from = range.from;
            String to = range.to;
            try {
                for (int i = 0; i < rows.size(); i++) {
                    // Placeholder or empty dates are skipped before parsing, so they cannot raise
                    // a parse error.
                    if (rows.get(i).getDay().equals("not set") || rows.get(i).getMonthYear().equals("not set")
                            || rows.get(i).getDay().equals("") || rows.get(i).getMonthYear().equals("")) continue;
                    String date = rows.get(i).getDay() + " " + rows.get(i).getMonthYear();
                    // The range is inclusive: a row counts if its parsed date is strictly between
                    // from and to, or if its date string equals either bound exactly. The equality
                    // checks cover the endpoints that the strict comparisons exclude.
                    if ((format.parse(from).compareTo(format.parse(date)) < 0 && format.parse(to).compareTo(format.parse(date)) > 0)
                            || from.equals(date) || to.equals(date)) {
                        counter.count(rows.get(i).getStatus());
                    }
                }
            } catch (Exception ex) {
                // Any exception ends the loop. Rows counted so far stay in the tally, and the
                // exception goes into the result's failure field.
                counter.failure = ex;
            }
        }
        return counter.result();
    }

    /**
     * Builds one MonthStats per requested month, in the order of monthYears, from a single pass
     * over the subject's rows.
     */
    @Override
    public List<MonthStats> getMonthStats(String subject, List<String> monthYears) {
        LegacyReads reads = reads();
        // month doubles as the search index; reaching size after the search means no requested
        // month matched.
        int size = monthYears.size(), month;
        float[] present = new float[size];
        int[] total = new int[size];
        int[] absent = new int[size];
        float[] otHours = new float[size];
        ArrayList<Attendance> rows = reads.getAllAttendance(subject);
        for (int i = 0; i < rows.size(); i++) {
            Attendance row = rows.get(i);
            if (row.getMonthYear() == null || row.getDay() == null || row.getDay().equals("")
                    || row.getDay().equals("not set")) continue;
            // The linear search stops at the first month equal ignoring case, so a month listed
            // twice gets all its rows at the first position and zeros at the later one.
            for (month = 0; month < size; month++) {
                if (monthYears.get(month).equalsIgnoreCase(row.getMonthYear())) break;
            }
            // Row belongs to none of the requested months
            if (month == size) continue;
            String status = row.getStatus() != null ? row.getStatus() : "";
            if (isPresentFamily(status)) {
                // total counts present, half-day and absent rows, while overtime-only rows add
                // hours but no day. 2 present, 1 half day and 1 absent give present 2.5, total 4
                // and absent 1.
                present[month] += 1f;
                total[month]++;
                // OT days add hours through a separate getOT lookup. A missing or non-numeric
                // value is dropped, and the day stays counted.
                if (status.endsWith("OT")) {
                    try {
                        String ot = reads.getOT(row.getMonthYear(), row.getDay(), subject);
                        otHours[month] += Float.parseFloat(ot);
                    } catch (Exception ignored) {
                    }
                }
            } else if (status.equalsIgnoreCase("half day")) {
                present[month] += 0.5f;
                total[month]++;
            } else if (status.equalsIgnoreCase("absent")) {
                total[month]++;
                absent[month]++;
            } else if (StatusRules.isOvertimeOnly(status)) {
                Float hours = Hours.parse(reads.getOT(row.getMonthYear(), row.getDay(), subject));
                if (hours != null) otHours[month] += hours;
            }
        }
        // Requested months with no rows still appear, with all values zero.
        List<MonthStats> out = new ArrayList<>(size);
        for (month = 0; month < size; month++)
            out.add(new MonthStats(monthYears.get(month), present[month], total[month], absent[month], otHours[month]));
        return out;
    }

    @Override public String getNote(String monthYear, String day, String subjectName) { return reads().getNote(monthYear,day,subjectName); }

    @Override
    public ArrayList<Attendance> getNoteEntriesNewestFirst(String subject) {
        // Keeps export rows that carry a real note and a usable day, then orders them newest
        // first.
        ArrayList<Attendance> notes = new ArrayList<>();
        ArrayList<Attendance> rows = reads().getAllAttendanceForExport(subject);
        for (int i = 0; i < rows.size(); i++) {
            Attendance row = rows.get(i);
            if (row.getNote() == null || row.getNote().equals("") || row.getNote().equalsIgnoreCase("not set")
                    || row.getDay() == null || row.getDay().equals("") || row.getDay().equals("not set"))
                continue;
            notes.add(row);
        }

        // Dates are built as day + " " + monthYear, so monthYear must parse as "MMM yyyy" with
        // English month names, once normalizeMonthYear has turned a stored "Sept" into "Sep".
        final SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
        // Parsing right before left in the comparison reverses the order to newest first. If
        // either date fails to parse, the pair compares equal, and because Collections.sort is
        // stable, such rows keep their export order relative to the row they were compared with.
        Collections.sort(notes, (left, right) -> {
            try {
                String leftDate = left.getDay() + " " + SubjectDBHandler.normalizeMonthYear(left.getMonthYear());
                String rightDate = right.getDay() + " " + SubjectDBHandler.normalizeMonthYear(right.getMonthYear());
                return format.parse(rightDate).compareTo(format.parse(leftDate));
            } catch (Exception ignored) {
                return 0;
            }
        });
        return notes;
    }

    @Override public String getOT(String monthYear, String day, String subjectName) { return reads().getOT(monthYear,day,subjectName); }
    @Override public String getStatus(String subjectName, String monthYear, String day) { return reads().getStatus(subjectName,monthYear,day); }

    /**
     * Counts one subject's rows through SummaryCounter after selecting them by range mode: every
     * row, rows of one month ignoring case, or rows in an inclusive date range. The range's own
     * SimpleDateFormat must accept dates built as day, a space, then monthYear.
     */
    @Override
    public AttendanceSummary getSummary(String subject, SummaryRange range) {
        LegacyReads reads = reads();
        ArrayList<Attendance> rows = reads.getAllAttendance(subject);
        SummaryCounter counter = new SummaryCounter(reads, subject);
        if (range.mode == SummaryRange.Mode.ALL_MONTHS) {
            for (int i = 0; i < rows.size(); i++) counter.count(rows.get(i));
        } else if (range.mode == SummaryRange.Mode.MONTH) {
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getMonthYear().equalsIgnoreCase(range.monthYear)) counter.count(rows.get(i));
            }
        } else {
            SimpleDateFormat format = range.dateFormat;
            String from = range.from;
            String to = range.to;
            try {
                for (int i = 0; i < rows.size(); i++) {
                    if (rows.get(i).getDay().equals("not set") || rows.get(i).getMonthYear().equals("not set")
                            || rows.get(i).getDay().equals("") || rows.get(i).getMonthYear().equals("")) continue;
                    String date = rows.get(i).getDay() + " " + rows.get(i).getMonthYear();
                    // Same inclusive test as in getLeaveSummary: strictly between the parsed
                    // bounds, or equal to either bound's string.
                    if ((format.parse(from).compareTo(format.parse(date)) < 0 && format.parse(to).compareTo(format.parse(date)) > 0)
                            || from.equals(date) || to.equals(date)) {
                        counter.count(rows.get(i));
                    }
                }
            } catch (Exception ex) {
                // Counts already added stay in the summary; the exception is reported alongside
                // them.
                counter.failure = ex;
            }
        }
        return counter.result();
    }

    /**
     * Delegates to the handler's resetSubject; what gets cleared is decided there.
     */
    @Override public void resetSubject(String subject) { db().resetSubject(subject); }
}
