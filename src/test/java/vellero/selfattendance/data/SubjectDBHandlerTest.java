/*
 * Robolectric tests of SubjectDBHandler's string-keyed API: adding subjects, marking days, notes
 * and overtime, reading them back, deleting, and ordering month keys that use either the "Sep" or
 * the "Sept" spelling. Each test takes the shared handler and resets Repositories, and the second
 * also checks the repository's newest-first list of notes.
 */
package vellero.selfattendance.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vellero.selfattendance.model.Attendance;
import vellero.selfattendance.model.Subject;
import vellero.selfattendance.repository.Repositories;

/** The legacy attendance API on a real database. */
@RunWith(RobolectricTestRunner.class)
public class SubjectDBHandlerTest {
    private Context context;
    private SubjectDBHandler db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = SubjectDBHandler.getInstance(context);
        Repositories.resetForTests();
    }

    private void add(String name) {
        Subject s = new Subject();
        s.setSubject_name(name);
        // A subject starts with its attendance table set to "not set".
        s.setAttendance_tbl("not set");
        db.addSubject(s);
    }

    @Test
    public void marksDaysAndReadsThemBack() {
        add("Maths");
        add("Maths"); // a repeated name adds nothing
        assertEquals(Arrays.asList("Maths"), db.getAllSubjectNames());

        db.addAttendance("Mar 2024", "4", "present", "Maths");
        db.addAttendance("Mar 2024", "5", "absent", "Maths");
        // Arguments are month key, day, status, subject and note text; the status given here is
        // "not set".
        db.addNote("Mar 2024", "5", "not set", "Maths", "Dentist");
        // Stores 2.5 overtime hours on day 6 with the status presentMOT.
        db.addOT("Mar 2024", "6", "Maths", "2.5", "presentMOT");
        assertEquals("present", db.getStatus("Maths", "Mar 2024", "4"));
        assertEquals("Dentist", db.getNote("Mar 2024", "5", "Maths"));
        assertEquals("2.5", db.getOT("Mar 2024", "6", "Maths"));
        // An unmarked day reads as an empty string, not null.
        assertEquals("", db.getStatus("Maths", "Mar 2024", "7"));
        // Lists the days in the month that have a note: only day 5.
        assertEquals(Arrays.asList("5"), db.getAllNotesTemp("Mar 2024", "Maths"));

        // Deleting a day with a note keeps the note; without one the row goes.
        db.deleteAttendance("Mar 2024", "5", "Maths");
        // The kept row of day 5 now has the status "not set".
        assertEquals("not set", db.getStatus("Maths", "Mar 2024", "5"));
        assertEquals("Dentist", db.getNote("Mar 2024", "5", "Maths"));
        db.deleteAttendance("Mar 2024", "4", "Maths");
        assertEquals("", db.getStatus("Maths", "Mar 2024", "4"));
        // Day 6 counts through its overtime mark; day 5, with only a note left, does not.
        assertEquals(1, db.getAllSubjectsForAttendance("Mar 2024", "6").size());
        assertEquals(0, db.getAllSubjectsForAttendance("Mar 2024", "5").size());

        db.deleteSubject("Maths");
        assertTrue(db.getAllSubjects().isEmpty());
    }

    private static List<String> dates(List<Attendance> rows) {
        List<String> dates = new ArrayList<>();
        // Joined as "day monthYear", e.g. "20 Aug 2024".
        for (Attendance row : rows) dates.add(row.getDay() + " " + row.getMonthYear());
        return dates;
    }

    @Test
    public void theSeptSpellingSortsAsSeptember() {
        add("Maths");
        db.addAttendance("Sept 2024", "10", "present", "Maths");
        db.addAttendance("Aug 2024", "20", "absent", "Maths");
        db.addAttendance("Sep 2024", "1", "present", "Maths");
        // "Sept" sorts as September: 1 Sep comes before 10 Sept by day number, and each keeps its
        // stored spelling.
        assertEquals(Arrays.asList("20 Aug 2024", "1 Sep 2024", "10 Sept 2024"),
                dates(db.getAllAttendanceSorted("Maths")));

        // Notes come newest first.
        add("Physics");
        db.addNote("Sep 2024", "1", "present", "Physics", "Trip");
        db.addNote("Aug 2024", "20", "absent", "Physics", "Fever");
        db.addNote("Sept 2024", "10", "present", "Physics", "Exam");
        // The same three dates in reverse order.
        assertEquals(Arrays.asList("10 Sept 2024", "1 Sep 2024", "20 Aug 2024"),
                dates(Repositories.attendance(context).getNoteEntriesNewestFirst("Physics")));
    }
}
