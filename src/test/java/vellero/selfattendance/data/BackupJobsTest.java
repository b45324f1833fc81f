/*
 * Robolectric tests of the backup helpers against the shared SubjectDBHandler: dated snapshots
 * with their retention counts and due checks, AutoBackup's due rule, LegacyDbRestore's validation
 * and database swap, and the diagnostic report. Two static hooks, afterReplaceForTests and
 * versionCodeForTests, let a test damage the swapped file or pose as a given app version; tearDown
 * resets both so later tests see the defaults. subject() adds a subject with one March 2024 mark,
 * so the database being copied or counted is not empty.
 */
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

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import vellero.selfattendance.data.store.SubjectDbSchema;
import vellero.selfattendance.model.Subject;
import vellero.selfattendance.repository.WorkTimeRepository;

/** Snapshots, automatic backup's due rule, older databases and the diagnostic report. */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
    private Context context;
    private SubjectDBHandler db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The shared handler instance; the restore tests check through it what the live database
        // holds.
        db = SubjectDBHandler.getInstance(context);
    }

    @After
    public void tearDown() {
        // Both hooks are static, so if left set they would act on every later test.
        LegacyDbRestore.afterReplaceForTests = null;
        Snapshots.versionCodeForTests = 0L;
    }

    private void subject(String name, String day, String status) {
        Subject s = new Subject();
        s.setSubject_name(name);
        db.addSubject(s);
        // One attendance row, so snapshots and row counts have data to work on.
        db.addAttendance("Mar 2024", day, status, name);
    }

    @Test
    public void snapshotsAreListedAndKeptToTheirCounts() throws Exception {
        subject("Maths", "4", "present");
        Calendar now = Calendar.getInstance();
        // Eight daily snapshots dated from 8 days ago to yesterday; only 7 are kept afterwards, so
        // the oldest is dropped.
        for (int daysAgo = 8; daysAgo >= 1; daysAgo--) {
            Calendar when = (Calendar) now.clone();
            when.add(Calendar.DAY_OF_MONTH, -daysAgo);
            Snapshots.create(context, Snapshots.Kind.DAILY, when, null);
        }
        assertEquals(7, count(Snapshots.Kind.DAILY));
        // None exists for today, so the first call creates one and pruning keeps the count at 7;
        // the second call on the same day returns null.
        assertTrue(Snapshots.dailyIfDue(context, now) != null);
        assertNull(Snapshots.dailyIfDue(context, now)); // one a day
        assertEquals(7, count(Snapshots.Kind.DAILY));
        // Times are compared in whole seconds.
        assertEquals(now.getTimeInMillis() / 1000,
                Snapshots.list(context).get(0).created.getTimeInMillis() / 1000); // newest first

        // Versions 5, 6 and 7, each at a different minute, each create a snapshot on the first
        // call only, yet only 2 are counted afterwards, so older pre-update snapshots are pruned
        // to two.
        for (long version = 5; version <= 7; version++) {
            Snapshots.versionCodeForTests = version;
            Calendar when = (Calendar) now.clone();
            when.add(Calendar.MINUTE, (int) version);
            assertTrue(Snapshots.preUpdateIfDue(context, when) != null);
            assertNull(Snapshots.preUpdateIfDue(context, when)); // once per version
        }
        assertEquals(2, count(Snapshots.Kind.PRE_UPDATE));

        Snapshots.Info manual = Snapshots.create(context, Snapshots.Kind.MANUAL, now, "the big change?");
        // The label drops the trailing "?" and prefixes "Before ": "the big change?" becomes
        // "Before the big change".
        assertEquals("Before the big change", manual.label());
    }

    private int count(Snapshots.Kind kind) {
        int n = 0;
        for (Snapshots.Info info : Snapshots.list(context)) if (info.kind == kind) n++;
        return n;
    }

    @Test
    public void automaticBackupDueRules() throws Exception {
        Calendar now = Calendar.getInstance();
        Calendar earlierToday = (Calendar) now.clone();
        // Hour 0 of the same date: earlier on the same day, not a day before.
        earlierToday.set(Calendar.HOUR_OF_DAY, 0);
        Calendar yesterday = (Calendar) now.clone();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // A last time of 0 is due; earlier today is not due unless the second argument is true;
        // yesterday is due.
        assertTrue(AutoBackup.isDue(0, false, now));
        assertFalse(AutoBackup.isDue(earlierToday.getTimeInMillis(), false, now));
        assertTrue(AutoBackup.isDue(earlierToday.getTimeInMillis(), true, now));
        assertTrue(AutoBackup.isDue(yesterday.getTimeInMillis(), false, now));
    }

    /** A database as the first versions wrote it: no ids, no day columns, none of the sa_ tables. */
    private File olderDatabase(int version, boolean withSubjects) {
        // The name carries the version and the flag, e.g. "older-1true.db", so the variants do not
        // share a file.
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
        // setVersion writes SQLite's user_version: 2 is rejected as newer, while 1 with subjects
        // passes validation.
        old.setVersion(version);
        old.close();
        return file;
    }

    @Test
    public void olderDatabaseIsCheckedSwappedInOrRolledBack() throws Exception {
        subject("Current", "1", "present");
        File junk = new File(context.getCacheDir(), "junk.db");
        // 4096 bytes with no SQLite header, so it is rejected as not a database.
        Files.write(junk.toPath(), new byte[4096]);
        assertEquals(LegacyDbRestore.Problem.NOT_A_DATABASE, LegacyDbRestore.validate(junk, -1).problem);
        assertEquals(LegacyDbRestore.Problem.NEWER_VERSION, LegacyDbRestore.validate(olderDatabase(2, true), -1).problem);
        assertEquals(LegacyDbRestore.Problem.MISSING_TABLES, LegacyDbRestore.validate(olderDatabase(1, false), -1).problem);
        File older = olderDatabase(1, true);
        LegacyDbRestore.Check check = LegacyDbRestore.validate(older, older.length());
        assertTrue(check.ok());
        // The two attendance rows of subject1.
        assertEquals(2, check.rows);

        // While other work holds the database, the restore waits, then is refused as busy.
        CountDownLatch inside = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The holder enters withDatabase, signals through inside, then blocks on release, so the
        // restore below runs while the database is held.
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
            assertEquals(LegacyDbRestore.Problem.BUSY, LegacyDbRestore.replaceDatabase(context, older, older.length()).problem);
        } finally {
            release.countDown();
            holder.join();
        }
        // The refused restore left the current data in place.
        assertEquals(Arrays.asList("Current"), db.getAllSubjectNames());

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
        // The result's detail is the failure message if the swap did not happen.
        assertTrue(swapped.detail, swapped.restored);
        assertEquals(Arrays.asList("Old"), db.getAllSubjectNames());
        // The note comes from the old file's note column for the 'presentOT' day.
        assertEquals("late", db.getNote("Sept 2019", "3", "Old"));
        // Opened by the app, the older file gains this version's tables and day columns.
        assertTrue(new WorkTimeRepository(context).saveInOut("Old", "2019-09-03", 600, 1080, 0, TimeZone.getDefault()).saved());
        assertTrue(db.withDatabase(false, d -> SubjectDbSchema.tableExists(d, SubjectDbSchema.SHIFTS)));
    }

    @Test
    public void diagnosticReportCountsWithoutNames() {
        subject("Private Name", "4", "present");
        // 540 to 1020 minutes, 9:00 to 17:00, gives one day with an In / Out time.
        new WorkTimeRepository(context).saveInOut("Private Name", "2024-03-04", 540, 1020, 0, TimeZone.getDefault());
        String report = DiagnosticReport.build(context);
        assertTrue(report, report.contains("version 1 (this app: 1), 1 subject, 1 row"));
        assertTrue(report, report.contains("Health check: ok"));
        assertTrue(report, report.contains("days with an In / Out time 1"));
        assertTrue(report, report.contains("Daily reminder: off"));
        // The report gives counts only, so the subject's name must not appear anywhere in it.
        assertFalse(report, report.contains("Private Name"));
        assertFalse(report, report.contains("can't be read now"));
    }
}
