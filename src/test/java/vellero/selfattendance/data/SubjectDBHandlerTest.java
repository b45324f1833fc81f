package vellero.selfattendance.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;

import vellero.selfattendance.data.store.SubjectDbSchema;
import vellero.selfattendance.domain.AttendanceSummary;
import vellero.selfattendance.domain.SummaryRange;
import vellero.selfattendance.model.Subject;
import vellero.selfattendance.repository.AttendanceRepository;
import vellero.selfattendance.repository.Repositories;
import vellero.selfattendance.repository.SubjectOrder;

/** The legacy attendance API and the members the newer layers call, on a real database. */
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
        db.addNote("Mar 2024", "5", "not set", "Maths", "Dentist");
        db.addOT("Mar 2024", "6", "Maths", "2.5", "presentMOT");
        assertEquals("present", db.getStatus("Maths", "Mar 2024", "4"));
        assertEquals("Dentist", db.getNote("Mar 2024", "5", "Maths"));
        assertEquals("2.5", db.getOT("Mar 2024", "6", "Maths"));
        assertEquals("", db.getStatus("Maths", "Mar 2024", "7"));
        assertEquals(Arrays.asList("5"), db.getAllNotesTemp("Mar 2024", "Maths"));

        // A plain "present" keeps a shift/OT day as it is; another status replaces it and its OT.
        db.addAttendance("Mar 2024", "6", "present", "Maths");
        assertEquals("presentMOT", db.getStatus("Maths", "Mar 2024", "6"));
        db.addAttendance("Mar 2024", "6", "absent", "Maths");
        assertEquals("absent", db.getStatus("Maths", "Mar 2024", "6"));
        assertEquals("", db.getOT("Mar 2024", "6", "Maths"));

        // Deleting a day with a note keeps the note; without one the row goes.
        db.deleteAttendance("Mar 2024", "5", "Maths");
        assertEquals("not set", db.getStatus("Maths", "Mar 2024", "5"));
        assertEquals("Dentist", db.getNote("Mar 2024", "5", "Maths"));
        db.deleteAttendance("Mar 2024", "4", "Maths");
        assertEquals("", db.getStatus("Maths", "Mar 2024", "4"));
        assertEquals(1, db.getAllSubjectsForAttendance("Mar 2024", "6").size());
        assertEquals(0, db.getAllSubjectsForAttendance("Mar 2024", "5").size());

        db.deleteSubject("Maths");
        assertTrue(db.getAllSubjects().isEmpty());
    }

    @Test
    public void dayExtrasLiveOnTheDayRow() {
        add("Shop");
        // The database opened with this version's tables and the subject got its id and columns.
        assertTrue(db.withDatabase(false, d -> SubjectDbSchema.tableExists(d, SubjectDbSchema.SHIFTS)
                && SubjectDbSchema.columns(d, "subjects").contains(SubjectDbSchema.SUBJECT_ID)));

        // A day written under "Sept" is the same day as "Sep".
        db.addAttendance("Sept 2024", "3", "present", "Shop");
        assertTrue(db.putDayTimes("Shop", "Sep 2024", "3", "09:00", "17:30", 30));
        db.putDayOption("Shop", "Sep 2024", "3", "opt");
        db.putDayCustomShift("Shop", "Sep 2024", "3", "shift");
        db.putDayNoteMark("Shop", "Sep 2024", "3", "★");
        SubjectDBHandler.DayExtras day = db.dayExtras("Shop", "Sep 2024", "3");
        assertEquals("09:00", day.inTime);
        assertEquals("17:30", day.outTime);
        assertEquals(Integer.valueOf(30), day.breakMinutes);
        assertEquals("opt", day.optionId);
        assertEquals("shift", day.customShiftId);
        assertNull(day.workModeId);
        assertEquals("★", db.noteMark("Sep 2024", "3", "Shop"));
        assertEquals("★", db.noteMarks("Sep 2024", "Shop").get("3"));

        assertTrue(db.putDayTimes("Shop", "Sep 2024", "3", null, null, null));
        assertFalse(db.dayExtras("Shop", "Sep 2024", "3").hasTime());
        // Times on an unmarked day make its row, unmarked until "present" marks it.
        assertTrue(db.putDayTimes("Shop", "Sep 2024", "4", "08:00", null, 0));
        assertEquals("not set", db.getStatus("Shop", "Sep 2024", "4"));
        db.addAttendance("Sep 2024", "4", "present", "Shop");
        assertEquals("present", db.getStatus("Shop", "Sep 2024", "4"));
        // Clearing a day that has no row makes none; an unknown subject is refused.
        assertTrue(db.putDayTimes("Shop", "Sep 2024", "5", null, null, null));
        assertEquals(2, db.dayExtras("Shop").size());
        assertFalse(db.putDayTimes("Nobody", "Sep 2024", "4", "09:00", null, 0));
        assertNull(db.dayExtras("Nobody", "Sep 2024", "4"));
    }

    @Test
    public void closedDatabaseWaitsForWorkAndTimesOut() throws Exception {
        add("Busy");
        CountDownLatch inside = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Thread holder = new Thread(() -> db.withDatabase(false, d -> {
            inside.countDown();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            return null;
        }));
        holder.start();
        inside.await();
        try {
            db.readWithDatabaseClosed(200, () -> "copied");
            fail("busy database must time out");
        } catch (TimeoutException expected) {
        } finally {
            release.countDown();
            holder.join();
        }
        assertEquals("copied", db.readWithDatabaseClosed(200, () -> "copied"));
    }

    @Test
    public void modifiedAndActivityOrdersFollowTheMarks() {
        add("A");
        add("B");
        add("C");
        List<Subject> added = db.getAllSubjects(); // C, B, A (newest first)
        String today = new java.text.SimpleDateFormat("MMM yyyy", Locale.ENGLISH)
                .format(Calendar.getInstance().getTime());
        String day = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        sleep();
        db.addAttendance("Jan 2001", "1", "present", "B"); // B changed last, but long ago
        sleep();
        db.addAttendance(today, day, "present", "A");
        sleep();
        db.addNote("Jan 2001", "2", "not set", "B", "old note");

        assertEquals(Arrays.asList("B", "A", "C"), names(SubjectOrder.arrange(context, added, SubjectOrder.MODIFIED)));
        // Latest marked day first; C, never marked, last.
        assertEquals(Arrays.asList("A", "B", "C"), names(SubjectOrder.arrange(context, added, SubjectOrder.ACTIVITY)));

        db.deleteSubject("B");
        long metaRows = db.withDatabase(false, d -> {
            Cursor c = d.rawQuery("SELECT COUNT(*) FROM sa_subject_meta", null);
            try {
                c.moveToFirst();
                return c.getLong(0);
            } finally {
                c.close();
            }
        });
        assertEquals(2, metaRows); // A and C (C touched when added)
    }

    @Test
    public void homePercentageAndSummaries() {
        add("Work");
        AttendanceRepository repo = Repositories.attendance(context);
        repo.addAttendance("Jan 2024", "2", "present", "Work");
        repo.addAttendance("Jan 2024", "3", "absent", "Work");
        repo.addOT("Jan 2024", "4", "Work", "1.5", "presentOT");
        repo.addAttendance("Feb 2024", "1", "half day", "Work");
        repo.addAttendance("Feb 2024", "2", "presentG", "Work");
        repo.addAttendance("Feb 2024", "3", "holiday", "Work");
        // 3 present + 0.5 of one half day, over 5 counted days.
        assertEquals(70f, repo.getHomePercentage("Work"), 0.01f);

        AttendanceSummary all = repo.getSummary("Work", SummaryRange.allMonths());
        assertEquals(3, all.present);
        assertEquals(1, all.absent);
        assertEquals(1, all.halfDays);
        assertEquals(1.5f, all.overtimeHours, 0.001f);
        AttendanceSummary feb = repo.getSummary("Work", SummaryRange.month("Feb 2024"));
        assertEquals(1, feb.present);
        assertEquals(1, feb.halfDays);
        AttendanceSummary range = repo.getSummary("Work", SummaryRange.dateRange("3 Jan 2024", "1 Feb 2024",
                new java.text.SimpleDateFormat("d MMM yyyy", Locale.ENGLISH)));
        assertEquals(1, range.present);
        assertEquals(1, range.absent);
        assertEquals(1, range.halfDays);
        assertNull(range.failure);
        assertEquals(1, repo.getLeaveSummary("Work", SummaryRange.allMonths()).holidays);
        add("Empty");
        assertEquals(0f, repo.getHomePercentage("Empty"), 0f);
    }

    private static List<String> names(List<Subject> subjects) {
        String[] out = new String[subjects.size()];
        for (int i = 0; i < out.length; i++) out[i] = subjects.get(i).getSubject_name();
        return Arrays.asList(out);
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException ignored) {
        }
    }
}
