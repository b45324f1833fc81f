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
 * queries. Subjects are keyed by subjectId text, and entries by subject, date and session, all
 * passed as strings.
 */
public interface AttendanceRepository {

    List<Subject> getAllSubjects();

    List<String> getAllSubjectNames();

    List<Attended> getAllSubjectsForAttendance(
            String date,
            String selectedSession
    );

    void addSubject(Subject subject);

    void deleteSubject(String subjectId);

    void deleteAttendance(
            String subjectId,
            String date,
            String selectedSession
    );

    void addAttendance(
            String subjectId,
            String date,
            String attendanceStatus,
            String selectedSession
    );

    /**
     * The balance and otType are passed as text, like every other argument here.
     */
    void addOT(
            String subjectId,
            String date,
            String session,
            String balance,
            String otType
    );

    /**
     * Takes the same five values as addOT, not just subject, date and session.
     */
    void deleteOT(
            String subjectId,
            String date,
            String session,
            String balance,
            String otType
    );

    void addNote(
            String subjectId,
            String date,
            String session,
            String balance,
            String noteType
    );

    /**
     * Keyed only by subject, date and session, unlike addNote, which also takes a balance and a
     * note type.
     */
    void deleteNote(
            String subjectId,
            String date,
            String session
    );

    void resetSubject(String subjectId);

    /* ===== Dashboard / Summary ===== */

    AttendanceSummary getSummary(
            String subjectId,
            SummaryRange range
    );

    AttendanceSummary getDaySummary(
            String subjectId,
            String date
    );

    LeaveSummary getLeaveSummary(
            String subjectId,
            SummaryRange range
    );

    LeaveSummary getDayLeaveSummary(
            String subjectId,
            String date
    );

    /**
     * The day and hourly amounts come from the caller rather than being looked up here, so the
     * caller decides which rates apply to the month.
     */
    float getEarnedInMonth(String subjectId,
                           String month,
                           float postAmt,
                           float perHourAmt
    );

    float getHomePercentage(String subjectId);

    /* ===== Attendance / Notes ===== */

    List<AttendanceDay> getDays(String subjectId);

    AttendanceDay getDay(
            String subjectId,
            String date,
            String session
    );

    /**
     * These return ArrayList rather than List, so implementations must hand back that concrete
     * type.
     */
    ArrayList<Attendance> getNoteEntriesNewestFirst(String subjectId);

    ArrayList<Attendance> getAllAttendanceSorted(String subjectId);

    ArrayList<Attendance> getAllAttendance(String subjectId);

    ArrayList<Attendance> getAllAttendanceForExport(String subjectId);

    ArrayList<String> getAllNotesTemp(
            String subjectId,
            String date
    );

    ArrayList<String> getAttendance(
            String subjectId,
            String date
    );

    String getNote(
            String subjectId,
            String date,
            String note
    );

    String getOT(
            String subjectId,
            String date,
            String ot
    );

    String getStatus(
            String subjectId,
            String date,
            String session
    );

    void editSubjectName(
            String subjectId,
            String name
    );

    /**
     * Same arguments as getAllSubjectsForAttendance; the date and session select which entries
     * count.
     */
    List<Attended> getAllSubjectsForQuickAttendance(
            String date,
            String session
    );

    List<MonthStats> getMonthStats(
            String subjectId,
            List<String> months
    );
}
