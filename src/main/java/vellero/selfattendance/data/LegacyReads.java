package vellero.selfattendance.data;

import java.util.ArrayList;
import java.util.List;

import vellero.selfattendance.model.Attendance;
import vellero.selfattendance.model.Attended;
import vellero.selfattendance.model.Subject;

/** Read access to the legacy database. */
public interface LegacyReads {
    /**
     * Methods taking tableName read only that table; date and slot narrow results to one entry.
     */
    ArrayList<Attendance> getAllAttendance(String tableName);
    ArrayList<Attendance> getAllAttendanceForExport(String tableName);
    ArrayList<Attendance> getAllAttendanceSorted(String tableName);
    ArrayList<String> getAttendance(String tableName, String date);
    ArrayList<String> getAllNotesTemp(String tableName, String slot);
    String getStatus(String tableName, String date, String slot);
    String getOT(String tableName, String date, String slot);
    String getNote(String tableName, String date, String slot);
    List<Attended> getAllSubjectsForQuickAttendance(String date, String slot);
    List<Attended> getAllSubjectsForAttendance(String date, String slot);
    List<Subject> getAllSubjects();
    List<String> getAllSubjectNames();
}
