package vellero.selfattendance.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import vellero.selfattendance.AttendanceReminderReceiver;
import vellero.selfattendance.data.store.SubjectDbSchema;
import vellero.selfattendance.model.Subject;

/** Backup file, restore, snapshots, automatic backup, older databases and the diagnostic report. */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
    private Context context;
    private SubjectDBHandler db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = SubjectDBHandler.getInstance(context);
    }

    @After
    public void tearDown() {
        LegacyDbRestore.afterReplaceForTests = null;
        Snapshots.versionCodeForTests = 0L;
    }

    private void subject(String name, String day, String status) {
        Subject s = new Subject();
        s.setSubject_name(name);
        db.addSubject(s);
        db.addAttendance("Mar 2024", day, status, name);
    }

    private void weeklyOffs(String value) {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("weekly_off_days", value).commit();
    }

    @Test
    public void backupFileRestoresIntoAnEmptiedDatabase() throws Exception {
        subject("Maths", "4", "present");
        weeklyOffs("1,7");
        BackupArchive.Prepared prepared = BackupArchive.prepare(context);
        assertEquals(1, prepared.subjects);
        assertEquals(1, prepared.rows);
        File chosen = new File(context.getCacheDir(), "chosen.zip");
        Files.copy(prepared.archive.toPath(), chosen.toPath());

        db.deleteSubject("Maths");
        weeklyOffs("3");
        BackupRestore.Result result = BackupRestore.restore(context, chosen, chosen.length());
        assertTrue(result.message, result.restored);
        assertEquals(BackupRestore.Format.ARCHIVE, result.format);
        assertEquals("present", db.getStatus("Maths", "Mar 2024", "4"));
        assertEquals(new HashSet<>(Arrays.asList(1, 7)), AttendanceReminderReceiver.getWeeklyOffDays(context));
    }

    @Test
    public void snapshotsAreListedAndKeptToTheirCounts() throws Exception {
        subject("Maths", "4", "present");
        Calendar now = Calendar.getInstance();
        for (int daysAgo = 8; daysAgo >= 1; daysAgo--) {
            Calendar when = (Calendar) now.clone();
            when.add(Calendar.DAY_OF_MONTH, -daysAgo);
            Snapshots.create(context, Snapshots.Kind.DAILY, when, null);
        }
        assertEquals(7, count(Snapshots.Kind.DAILY));
        assertTrue(Snapshots.dailyIfDue(context, now) != null);
        assertNull(Snapshots.dailyIfDue(context, now)); // one a day
        assertEquals(7, count(Snapshots.Kind.DAILY));
        assertEquals(now.getTimeInMillis() / 1000,
                Snapshots.list(context).get(0).created.getTimeInMillis() / 1000); // newest first

        for (long version = 5; version <= 7; version++) {
            Snapshots.versionCodeForTests = version;
            Calendar when = (Calendar) now.clone();
            when.add(Calendar.MINUTE, (int) version);
            assertTrue(Snapshots.preUpdateIfDue(context, when) != null);
            assertNull(Snapshots.preUpdateIfDue(context, when)); // once per version
        }
        assertEquals(2, count(Snapshots.Kind.PRE_UPDATE));

        Snapshots.Info manual = Snapshots.create(context, Snapshots.Kind.MANUAL, now, "the big change?");
        assertEquals("Before the big change", manual.label());
    }

    private int count(Snapshots.Kind kind) {
        int n = 0;
        for (Snapshots.Info info : Snapshots.list(context)) if (info.kind == kind) n++;
        return n;
    }

    @Test
    public void automaticBackupDueAndKeepRules() throws Exception {
        Calendar now = Calendar.getInstance();
        Calendar earlierToday = (Calendar) now.clone();
        earlierToday.set(Calendar.HOUR_OF_DAY, 0);
        Calendar yesterday = (Calendar) now.clone();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        assertTrue(AutoBackup.isDue(0, false, now));
        assertFalse(AutoBackup.isDue(earlierToday.getTimeInMillis(), false, now));
        assertTrue(AutoBackup.isDue(earlierToday.getTimeInMillis(), true, now));
        assertTrue(AutoBackup.isDue(yesterday.getTimeInMillis(), false, now));

        subject("Maths", "4", "present");
        MemoryFolder folder = new MemoryFolder();
        for (int daysAgo = 7; daysAgo >= 1; daysAgo--) {
            Calendar day = (Calendar) now.clone();
            day.add(Calendar.DAY_OF_MONTH, -daysAgo);
            folder.files.put(AutoBackup.fileName(day), new byte[0]);
        }
        folder.files.put("SelfAttendance-auto-notes.zip", new byte[0]);
        folder.files.put("holiday photos.zip", new byte[0]);
        String written = AutoBackup.write(context, folder, now);

        assertEquals(AutoBackup.fileName(now), written);
        assertTrue(folder.files.get(written).length > 0);
        Calendar oldest = (Calendar) now.clone();
        oldest.add(Calendar.DAY_OF_MONTH, -7);
        assertFalse(folder.files.containsKey(AutoBackup.fileName(oldest)));
        assertEquals(AutoBackup.KEEP + 2, folder.files.size()); // other names are never touched
    }

    static final class MemoryFolder implements AutoBackup.Folder {
        final Map<String, byte[]> files = new TreeMap<>();

        @Override public List<String> names() {
            return new ArrayList<>(files.keySet());
        }

        @Override public OutputStream openForWrite(String name) {
            return new ByteArrayOutputStream() {
                @Override public void close() {
                    files.put(name, toByteArray());
                }
            };
        }

        @Override public void delete(String name) {
            files.remove(name);
        }
    }

    /** A database as the first versions wrote it: no ids, no day columns, none of the sa_ tables. */
    private File olderDatabase(int version, boolean withSubjects) {
        File file = new File(context.getCacheDir(), "older-" + version + withSubjects + ".db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        if (withSubjects) {
            old.execSQL("CREATE TABLE subjects(id INTEGER PRIMARY KEY,sub_name TEXT,tbl_name TEXT)");
            old.execSQL("INSERT INTO subjects VALUES (1, 'Old', 'subject1')");
            old.execSQL("CREATE TABLE subject1(id INTEGER PRIMARY KEY,monthyear TEXT,day TEXT,status TEXT,note TEXT,ot TEXT)");
            old.execSQL("INSERT INTO subject1 VALUES (1, 'Sept 2019', '2', 'absent', 'not set', 'not set')");
            old.execSQL("INSERT INTO subject1 VALUES (2, 'Sept 2019', '3', 'presentOT', 'late', '1')");
        } else {
            old.execSQL("CREATE TABLE notes(id INTEGER PRIMARY KEY, text TEXT)");
        }
        old.setVersion(version);
        old.close();
        return file;
    }

    @Test
    public void olderDatabaseIsCheckedSwappedInOrRolledBack() throws Exception {
        subject("Current", "1", "present");
        File junk = new File(context.getCacheDir(), "junk.db");
        Files.write(junk.toPath(), new byte[4096]);
        assertEquals(LegacyDbRestore.Problem.NOT_A_DATABASE, LegacyDbRestore.validate(junk, -1).problem);
        assertEquals(LegacyDbRestore.Problem.NEWER_VERSION, LegacyDbRestore.validate(olderDatabase(2, true), -1).problem);
        assertEquals(LegacyDbRestore.Problem.MISSING_TABLES, LegacyDbRestore.validate(olderDatabase(1, false), -1).problem);
        File older = olderDatabase(1, true);
        LegacyDbRestore.Check check = LegacyDbRestore.validate(older, older.length());
        assertTrue(check.ok());
        assertEquals(2, check.rows);

        // The copy is damaged once in place: the previous database comes back.
        LegacyDbRestore.afterReplaceForTests = () -> {
            try (RandomAccessFile live = new RandomAccessFile(context.getDatabasePath("subject_db"), "rw")) {
                live.write(new byte[100]);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        };
        LegacyDbRestore.Result rolled = LegacyDbRestore.replaceDatabase(context, older, older.length());
        assertEquals(LegacyDbRestore.Problem.ROLLED_BACK, rolled.problem);
        assertEquals(Arrays.asList("Current"), db.getAllSubjectNames());

        LegacyDbRestore.afterReplaceForTests = null;
        older = olderDatabase(1, true);
        LegacyDbRestore.Result swapped = LegacyDbRestore.replaceDatabase(context, older, older.length());
        assertTrue(swapped.detail, swapped.restored);
        assertEquals(Arrays.asList("Old"), db.getAllSubjectNames());
        assertEquals("late", db.getNote("Sept 2019", "3", "Old"));
        // Opened by the app, the older file gains this version's tables and day columns.
        assertTrue(db.putDayTimes("Old", "Sep 2019", "3", "10:00", "18:00", 0));
        assertTrue(db.withDatabase(false, d -> SubjectDbSchema.tableExists(d, SubjectDbSchema.SHIFTS)));
    }

    @Test
    public void diagnosticReportCountsWithoutNames() {
        subject("Private Name", "4", "present");
        db.putDayTimes("Private Name", "Mar 2024", "4", "09:00", "17:00", 0);
        String report = DiagnosticReport.build(context);
        assertTrue(report, report.contains("version 1 (this app: 1), 1 subject, 1 row"));
        assertTrue(report, report.contains("Health check: ok"));
        assertTrue(report, report.contains("days with an In / Out time 1"));
        assertTrue(report, report.contains("Daily reminder: off"));
        assertFalse(report, report.contains("Private Name"));
        assertFalse(report, report.contains("can't be read now"));
    }
}
