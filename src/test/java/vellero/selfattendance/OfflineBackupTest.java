/*
 * Robolectric tests that drive the home activity through the backup-folder reminder card, the
 * backup screen's save and restore of a zip file, automatic backup into a folder chosen through a
 * document tree, and snapshots. Each test seeds the database with subject(), starts the home with
 * start(), and then clicks views, answers pickers through pick() and confirms prompts through
 * press(). After each step, drain() waits for work handed to BackupWork.EXECUTOR and for the
 * main-thread steps that work posts, so assertions see the finished result. State shared across
 * steps is the SubjectDBHandler instance, the app's shared preferences and the TemporaryFolder.
 */
package vellero.selfattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import vellero.selfattendance.data.AutoBackup;
import vellero.selfattendance.data.BackupRestore;
import vellero.selfattendance.data.Snapshots;
import vellero.selfattendance.data.SubjectDBHandler;
import vellero.selfattendance.model.Subject;
import vellero.selfattendance.repository.Repositories;

/** Offline backup run from the home: folder reminder, backup file, restore, automatic backup, snapshots. */
@RunWith(RobolectricTestRunner.class)
public class OfflineBackupTest {

    /**
     * Gives each test a fresh directory for chosen backup files and folders, removed after the
     * test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Context app;
    private SubjectDBHandler db;
    /**
     * Computed when the test instance is built, in the form MainActivity.monthYearFromDate gives,
     * so marks seeded with it fall in the current month.
     */
    private final String month = MainActivity.monthYearFromDate(Calendar.getInstance());
    /**
     * The activity from the latest start(). The helpers click and read views through it, so each
     * new start() points them at the new instance.
     */
    private MainActivity home;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Reset before anything touches the database, so each test begins from what its own setup
        // writes.
        Repositories.resetForTests();
        // Both flags are written before any start(), so the home reads them when it is created.
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("firstStart", false).commit();
        app.getSharedPreferences("onboarding_guide", Context.MODE_PRIVATE).edit().putString("state", "COMPLETED").commit();
        db = SubjectDBHandler.getInstance(app);
    }

    /**
     * Adds the subject, then one mark for the given day of the current month under that name.
     */
    private void subject(String name, String day, String status) {
        Subject subject = new Subject();
        subject.setSubject_name(name);
        db.addSubject(subject);
        db.addAttendance(month, day, status, name);
    }

    /**
     * Stored as comma-separated day numbers. The restore test reads "1,7" back as the set {1, 7}
     * through AttendanceReminderReceiver.getWeeklyOffDays.
     */
    private void weeklyOffs(String value) {
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("weekly_off_days", value).commit();
    }

    /** Starts the home with its window focused; the start's backup work runs once it is up. */
    private MainActivity start() throws Exception {
        // A task that waits on the latch is queued on the backup executor before the start submits
        // anything. countDown after setup and focus releases it, and drain then waits for what the
        // start queued.
        CountDownLatch hold = new CountDownLatch(1);
        BackupWork.EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of dropping it.
                Thread.currentThread().interrupt();
            }
        });
        // setup() takes the activity to resumed; focus is then sent separately, because the doc
        // above ties the start's work to a focused window.
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
        started.windowFocusChanged(true);
        home = started.get();
        hold.countDown();
        drain();
        return home;
    }

    /** Waits for the backup thread's work and the main-thread steps it posts, a few rounds deep. */
    private static void drain() throws Exception {
        // Each round submits an empty task and waits up to 20 seconds for it; a timeout throws and
        // fails the test. On an executor that runs tasks in order, get returns only after the
        // tasks queued before it. Idling the main looper then runs the steps they posted, which
        // may queue more background work, hence four rounds. A chain deeper than four hops would
        // not be waited for.
        for (int i = 0; i < 4; i++) {
            BackupWork.EXECUTOR.submit(() -> { }).get(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The backup screen, opened over the home as the reminder opens it. */
    private void openScreen() throws Exception {
        // From here on, the backup screen's ids are looked up through home, which click() and
        // text() rely on.
        home.startActivity(BackupFileActivity.intent(home));
        drain();
    }

    private void click(int id) throws Exception {
        home.findViewById(id).performClick();
        drain();
    }

    /** Answers the picker the screen just started, with the given document or folder. */
    private Intent pick(Uri chosen) throws Exception {
        // Takes the intent the screen started for a result and returns RESULT_OK with the chosen
        // Uri as data, as a picker would. The intent is returned so callers can check its action.
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        drain();
        return picker.intent;
    }

    private static String title(Dialog prompt) {
        return ((TextView) prompt.findViewById(R.id.warning_prompt_title)).getText().toString();
    }

    private static Dialog prompt(String title) {
        // The most recent dialog must be showing and carry the expected title; otherwise the test
        // fails here.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(title, title(prompt));
        return prompt;
    }

    private static void press(Dialog prompt) throws Exception {
        // Confirms the prompt through its continue button, then lets the resulting work finish.
        prompt.findViewById(R.id.warning_prompt_continue).performClick();
        drain();
    }

    private File saveBackupFile() throws Exception {
        // The save writes to this file through its file Uri, and the test then opens it as a zip.
        File target = new File(temp.getRoot(), "chosen.zip");
        click(R.id.backup_file_save);
        Intent picker = pick(Uri.fromFile(target));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The suggested document name must start with this prefix.
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).startsWith("SelfAttendance-backup-"));
        return target;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Searches only the home window's views, not those of dialogs.
        return text(home.getWindow().getDecorView(), id);
    }

    @Test
    public void reminderShowsOnceAndChooseOpensTheFolderPicker() throws Exception {
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // No dialog has been shown in this test yet, so getLatestDialog is still null.
        assertTrue("no card without subjects", ShadowDialog.getLatestDialog() == null);

        subject("Maths", "3", "present");
        // updateData picks up the new subject, and the two seconds of idling let a delayed card
        // appear.
        home.updateData();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(card.isShowing());
        card.findViewById(R.id.backup_reminder_close).performClick();
        assertFalse(card.isShowing());
        // For good: neither a return to the home nor a new start shows it again.
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // If no new dialog appeared, the latest is still the closed card, so "not showing" covers
        // both cases.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Clearing this store makes the card show again, which shows that the store is what
        // remembers the close.
        app.getSharedPreferences("backup_folder_reminder", Context.MODE_PRIVATE).edit().clear().commit();
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        card = ShadowDialog.getLatestDialog();
        // Choose must close the card, show the backup screen in the home's screen_container, start
        // the folder picker, and record the reminder as answered.
        card.findViewById(R.id.backup_reminder_choose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(card.isShowing());
        assertEquals(View.VISIBLE, home.findViewById(R.id.screen_container).getVisibility());
        assertNotNull(home.findViewById(R.id.auto_backup_choose));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE,
                shadowOf(home).getNextStartedActivityForResult().intent.getAction());
        assertTrue(BackupFolderReminder.answered(app));
    }

    @Test
    public void saveWritesTheBackupFileAndShowsWhen() throws Exception {
        subject("Maths", "3", "present");
        start();
        openScreen();
        assertEquals("No backup file saved yet", text(R.id.backup_file_last));
        File saved = saveBackupFile();
        Set<String> entries = new HashSet<>();
        try (ZipFile zip = new ZipFile(saved)) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                entries.add(entry.getName());
            }
        }
        // The three entries must be present; other entries are allowed. The set is printed if the
        // check fails.
        assertTrue(entries.toString(), entries.containsAll(Arrays.asList("manifest.json", "subject_db", "preferences.json")));
        assertTrue(text(R.id.backup_file_last).startsWith("Last saved: "
                + Snapshots.describeTime(Calendar.getInstance()).substring(0, 6)));
    }

    @Test
    public void restoreBringsTheFileBackAndRefusesOtherFiles() throws Exception {
        subject("Maths", "3", "present");
        weeklyOffs("1,7");
        start();
        openScreen();
        File saved = saveBackupFile();

        // Changes made after the save (Maths on the 3rd now absent, a new subject Art, off days
        // "3") must all be undone by the restore.
        db.addAttendance(month, "3", "absent", "Maths");
        subject("Art", "4", "present");
        weeklyOffs("3");
        click(R.id.backup_file_restore);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(Uri.fromFile(saved)).getAction());
        // Confirming the restore must lead to the restart prompt.
        press(prompt("Restore this backup?"));
        prompt("Restart Required");
        assertEquals(Arrays.asList("Maths"), db.getAllSubjectNames());
        assertEquals("present", db.getStatus("Maths", month, "3"));
        assertEquals(new HashSet<>(Arrays.asList(1, 7)), AttendanceReminderReceiver.getWeeklyOffDays(app));
        // Among the listed snapshots, one must carry the reason "restoring a backup", taken before
        // the data was replaced.
        boolean safety = false;
        for (Snapshots.Info snapshot : Snapshots.list(app)) {
            safety |= "restoring a backup".equals(snapshot.reason);
        }
        assertTrue("safety snapshot", safety);

        // A .zip name holding plain text. It must be refused by its content: the mark made on day
        // 5 survives, and the incoming copy is not left on disk.
        File notes = temp.newFile("notes.zip");
        Files.write(notes.toPath(), "just some notes".getBytes("UTF-8"));
        db.addAttendance(month, "5", "absent", "Maths");
        click(R.id.backup_file_restore);
        pick(Uri.fromFile(notes));
        prompt("Not a backup file");
        assertEquals("absent", db.getStatus("Maths", month, "5"));
        assertFalse(BackupRestore.incomingFile(app).exists());
    }

    @Test
    public void automaticBackupToTheChosenFolder() throws Exception {
        subject("Maths", "3", "present");
        // FolderProvider.serve gives a document-tree Uri over the local folder, so the picker can
        // answer with it.
        File folder = temp.newFolder("Backups");
        Uri tree = FolderProvider.serve(folder);
        Calendar day = Calendar.getInstance();
        String today = AutoBackup.fileName(day);
        // Eight auto-backup files, one for each of the past eight days. After the loop, day is
        // eight days back. A non-matching notes.txt sits beside them.
        for (int i = 0; i < 8; i++) {
            day.add(Calendar.DAY_OF_MONTH, -1);
            assertTrue(new File(folder, AutoBackup.fileName(day)).createNewFile());
        }
        String oldest = AutoBackup.fileName(day);
        assertTrue(new File(folder, "notes.txt").createNewFile());
        start();
        openScreen();
        assertEquals("Off", text(R.id.auto_backup_status));

        click(R.id.auto_backup_choose);
        pick(tree);
        // Choosing the folder writes today's file at once. The old ones are then trimmed to
        // AutoBackup.KEEP files, and the oldest file goes first.
        assertTrue(new File(folder, today).length() > 0);
        assertEquals(AutoBackup.KEEP, autoFiles(folder).size());
        assertFalse(new File(folder, oldest).exists());
        assertTrue(new File(folder, "notes.txt").exists());
        assertTrue(text(R.id.auto_backup_status), text(R.id.auto_backup_status)
                .startsWith("On · folder \"Backups\"\nLast automatic backup: "));

        // With today's file removed, Backup now must write it again.
        new File(folder, today).delete();
        click(R.id.auto_backup_now);
        assertTrue(new File(folder, today).isFile());

        // The next start on a new day backs up by itself.
        new File(folder, today).delete();
        // Setting the last backup time one day back makes the next start treat today as not yet
        // backed up.
        app.getSharedPreferences("auto_backup_prefs", Context.MODE_PRIVATE).edit()
                .putLong("last", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)).commit();
        start();
        assertTrue(new File(folder, today).isFile());

        openScreen();
        // Turning off needs confirmation; it must release the persisted folder permission, after
        // which a start writes nothing.
        click(R.id.auto_backup_off);
        press(prompt("Turn off automatic backup?"));
        assertEquals("Off", text(R.id.auto_backup_status));
        assertTrue(app.getContentResolver().getPersistedUriPermissions().isEmpty());
        new File(folder, today).delete();
        start();
        assertFalse(new File(folder, today).exists());
    }

    /**
     * Counts only names with the auto-backup prefix, so notes.txt is left out of the total
     * compared with KEEP.
     */
    private static List<String> autoFiles(File folder) {
        List<String> names = new ArrayList<>();
        for (String name : folder.list()) {
            if (name.startsWith("SelfAttendance-auto-")) {
                names.add(name);
            }
        }
        return names;
    }

    @Test
    public void snapshotNowThenRestoreIt() throws Exception {
        subject("Maths", "3", "present");
        // A journal holding only "{" is left in place, so the start meets a cut-short restore it
        // has to finish.
        Files.write(BackupRestore.journalFile(app).toPath(), "{".getBytes("UTF-8"));
        start();
        // The start finished the cut-short restore and took today's snapshot.
        assertFalse(BackupRestore.journalFile(app).exists());
        // The start must also have taken a snapshot of kind DAILY.
        Set<Snapshots.Kind> kinds = new HashSet<>();
        for (Snapshots.Info snapshot : Snapshots.list(app)) {
            kinds.add(snapshot.kind);
        }
        assertTrue(kinds.toString(), kinds.contains(Snapshots.Kind.DAILY));
        openScreen();

        // The manual snapshot's row must sum up what setup seeded: one subject with one mark.
        click(R.id.snapshot_now);
        View row = snapshotRow("Saved manually");
        assertEquals("1 subject · 1 attendance entry", text(row, R.id.snapshot_summary));

        db.addAttendance(month, "3", "absent", "Maths");
        subject("Art", "4", "present");
        // Data is changed after the snapshot, and restoring that row must bring back exactly the
        // snapshot's state.
        row.findViewById(R.id.snapshot_restore).performClick();
        drain();
        press(prompt("Restore this backup?"));
        prompt("Restart Required");
        assertEquals(Arrays.asList("Maths"), db.getAllSubjectNames());
        assertEquals("present", db.getStatus("Maths", month, "3"));
    }

    /**
     * Searches only the list's direct children, and skips rows without a label view. A missing
     * label fails the test with its name.
     */
    private View snapshotRow(String label) {
        ViewGroup list = home.findViewById(R.id.snapshot_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.snapshot_label) != null && label.equals(text(row, R.id.snapshot_label))) {
                return row;
            }
        }
        throw new AssertionError("no snapshot " + label);
    }
}
