/*
 * Declares the read queries over the legacy attendance data, each returning lists or single
 * strings for one subject, one month or one day, so callers depend on this contract rather than on
 * one implementation.
 */
package vellero.selfattendance.data;

import java.util.ArrayList;
import java.util.List;

import vellero.selfattendance.model.Attendance;
import vellero.selfattendance.model.Attended;
import vellero.selfattendance.model.Subject;

/** Read access to the legacy database. */
public interface LegacyReads {
    /**
     * Methods taking subjectName read only that subject's table; monthYear and day narrow results
     * to one entry.
     */
    ArrayList<Attendance> getAllAttendance(String subjectName);
    ArrayList<Attendance> getAllAttendanceForExport(String subjectName);
    ArrayList<Attendance> getAllAttendanceSorted(String subjectName);
    ArrayList<String> getAttendance(String subjectName, String monthYear);
    /**
     * Argument order here is monthYear then subjectName, the reverse of getAttendance; both are
     * strings, so swapping them still compiles.
     */
    ArrayList<String> getAllNotesTemp(String monthYear, String subjectName);
    String getStatus(String subjectName, String monthYear, String day);
    /**
     * Same reversed argument order as getAllNotesTemp, while getStatus above takes subjectName
     * first.
     */
    String getOT(String monthYear, String day, String subjectName);
    String getNote(String monthYear, String day, String subjectName);
    /**
     * No subject argument, so results aren't limited to one subject's table.
     */
    List<Attended> getAllSubjectsForQuickAttendance(String monthYear, String day);
    List<Attended> getAllSubjectsForAttendance(String monthYear, String day);
    List<Subject> getAllSubjects();
    List<String> getAllSubjectNames();
}
