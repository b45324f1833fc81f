package vellero.selfattendance.repository;

import java.util.ArrayList;
import java.util.List;

import vellero.selfattendance.domain.AttendanceDay;
import vellero.selfattendance.domain.AttendanceSummary;
import vellero.selfattendance.domain.LeaveSummary;
import vellero.selfattendance.domain.MonthStats;
import vellero.selfattendance.domain.SummaryRange;
import vellero.selfattendance.model.Attendance;
import vellero.selfattendance.model.Attended;
import vellero.selfattendance.model.Subject;

/**
 * Storage contract for subjects and their per-date attendance, overtime and notes, plus dashboard
 * queries. Subjects are keyed by subjectName text, and entries by subject, monthYear and day, all
 * passed as strings.
 */
public interface AttendanceRepository {

    List<Subject> getAllSubjects();

    List<String> getAllSubjectNames();

    List<Attended> getAllSubjectsForAttendance(
            String monthYear,
            String day
    );

    void addSubject(Subject subject);

    void deleteSubject(String subjectName);

    void deleteAttendance(
            String monthYear,
            String day,
            String subjectName
    );

    void addAttendance(
            String monthYear,
            String day,
            String status,
            String subjectName
    );

    /**
     * The ot and otStatus are passed as text, like every other argument here.
     */
    void addOT(
            String monthYear,
            String day,
            String subjectName,
            String ot,
            String otStatus
    );

    /**
     * Takes five values like addOT, not just monthYear, day and subjectName, but status comes
     * before ot here.
     */
    void deleteOT(
            String monthYear,
            String day,
            String subjectName,
            String status,
            String ot
    );

    void addNote(
            String monthYear,
            String day,
            String status,
            String subjectName,
            String note
    );

    /**
     * Keyed only by monthYear, day and subjectName, unlike addNote, which also takes a status and
     * a note.
     */
    void deleteNote(
            String monthYear,
            String day,
            String subjectName
    );

    void resetSubject(String subjectName);

    /* ===== Dashboard / Summary ===== */

    AttendanceSummary getSummary(
            String subjectName,
            SummaryRange range
    );

    AttendanceSummary getDaySummary(
            String monthYear,
            String day
    );

    LeaveSummary getLeaveSummary(
            String subjectName,
            SummaryRange range
    );

    LeaveSummary getDayLeaveSummary(
            String monthYear,
            String day
    );

    /**
     * The day and hourly amounts come from the caller rather than being looked up here, so the
     * caller decides which rates apply to the month.
     */
    float getEarnedInMonth(String subjectName,
                           String month,
                           float perDayAmt,
                           float perHourAmt
    );

    float getHomePercentage(String subjectName);

    /* ===== Attendance / Notes ===== */

    List<AttendanceDay> getDays(String subjectName);

    AttendanceDay getDay(
            String subjectName,
            String monthYear,
            String day
    );

    /**
     * These return ArrayList rather than List, so implementations must hand back that concrete
     * type.
     */
    ArrayList<Attendance> getNoteEntriesNewestFirst(String subjectName);

    ArrayList<Attendance> getAllAttendanceSorted(String subjectName);

    ArrayList<Attendance> getAllAttendance(String subjectName);

    ArrayList<Attendance> getAllAttendanceForExport(String subjectName);

    ArrayList<String> getAllNotesTemp(
            String monthYear,
            String subjectName
    );

    ArrayList<String> getAttendance(
            String subjectName,
            String monthYear
    );

    String getNote(
            String monthYear,
            String day,
            String subjectName
    );

    String getOT(
            String monthYear,
            String day,
            String subjectName
    );

    String getStatus(
            String subjectName,
            String monthYear,
            String day
    );

    void editSubjectName(
            String oldName,
            String newName
    );

    /**
     * Same arguments as getAllSubjectsForAttendance; the monthYear and day select which entries
     * count.
     */
    List<Attended> getAllSubjectsForQuickAttendance(
            String monthYear,
            String day
    );

    List<MonthStats> getMonthStats(
            String subjectName,
            List<String> months
    );
}
