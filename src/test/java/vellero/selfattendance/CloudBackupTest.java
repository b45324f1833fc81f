/*
 * Tests the cloud backup feature end to end: the purchase screen, Google sign-in through the
 * account picker's result, and backup, restore and delete against FirebaseFirestore. Before each
 * test, auth is signed out and BackupRestorePurchase's static flags are reset, since statics would
 * otherwise carry over between tests. A test opens BackupRestorePurchase from the drawer, reaches
 * FirebaseBackupRestore through the started intent, seeds Firestore documents under the collection
 * and document names the app reads, and checks toasts, snackbars, Firestore documents and the
 * SubjectDBHandler rows. waitFor is used wherever the screen's internet check answers from a
 * worker thread.
 */
package vellero.selfattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import vellero.selfattendance.model.Subject;
import vellero.selfattendance.repository.Repositories;

/** Cloud Backup/Restore: the purchase screen, Google sign-in, backup, restore and delete. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {

    /**
     * The collection of purchase records, one document per email.
     */
    private static final String PURCHASES = "self attendance purchase data for all users";
    /**
     * The id of the document in an email's collection that lists the backed-up subject names.
     */
    private static final String NAMES = "self attendance subject names list data for self attendance app id_1472024";

    private Context app;
    /**
     * Kept so the home can be paused, stopped and later restarted like an app sent to the
     * background.
     */
    private ActivityController<MainActivity> homeRun;
    private MainActivity home;

    @Before
    public void startHome() {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("firstStart", false).commit();
        FirebaseAuth.getInstance().signOut();
        BackupRestorePurchase.backupRestoreOpened = false;
        BackupRestorePurchase.newPurchased = false;
        BackupRestorePurchase.purchaseStatus = "not set";
        Repositories.resetForTests();
        homeRun = Robolectric.buildActivity(MainActivity.class).setup();
        home = homeRun.get();
        idle();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until done holds; the cloud screen's internet check answers from a worker. */
    private static void waitFor(BooleanSupplier done) {
        // A plain idle is not enough where the answer comes from a worker, so the shared loop from
        // ReportsTest keeps idling until the condition holds.
        ReportsTest.waitFor(done);
    }

    /** The drawer's Backup/Restore item; the home goes to the background. */
    private Activity openFromDrawer() {
        // Selects the drawer item, moves the home to the background and builds the activity it
        // started.
        NavigationView navigation = home.findViewById(R.id.navigation);
        assertTrue(navigation.getMenu().performIdentifierAction(R.id.backup_restore, 0));
        homeRun.pause().stop();
        return next(home, BackupRestorePurchase.class);
    }

    /** The home's rows as "name percent", top to bottom. */
    private List<String> homeRows() {
        // Lays the list out at a fixed size so its rows exist before they are read.
        RecyclerView list = home.findViewById(R.id.subject_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.subject_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.subject_row_progress_percent)).getText());
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // Fails when nothing was started or the intent names another class, then builds the
        // activity from that intent so its extras reach it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " not started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Signs in on the cloud screen; the account picker (the host's part) answers with email. */
    private static void signIn(FirebaseBackupRestore cloud, String email) {
        // The tap opens the account picker once the progress bar shows. Answering RESULT_OK with
        // KEY_ACCOUNT_NAME hands back the email the sign-in uses.
        cloud.findViewById(R.id.fbr_google_sign_in).performClick();
        waitFor(() -> shown(cloud, R.id.fbr_progress_bar)); // the picker is opening
        ShadowActivity.IntentForResult picker = shadowOf(cloud).getNextStartedActivityForResult();
        assertNotNull("no account picker", picker);
        shadowOf(cloud).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
        idle();
    }

    /** A purchase record as the app writes it for a new purchase. */
    private static void seedPurchase(String email) {
        // A purchase record under PURCHASES keyed by the email, with the status value a new
        // purchase writes.
        Map<String, Object> purchase = new HashMap<>();
        purchase.put("subName", "self attendance purchase data for user " + email);
        purchase.put("purchaseStatus", "backup_restore_purchased_5");
        purchase.put("purchaseToken", "test-token");
        purchase.put("purchaseTime", 1700000000000L);
        purchase.put("purchaseOrderID", "GPA.TEST-0001");
        FirebaseFirestore.getInstance().collection(PURCHASES).document(email).set(purchase);
    }

    private static void answer(boolean proceed) {
        // Waits until a dialog is showing, then taps continue when proceed is true and cancel
        // otherwise.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(proceed ? R.id.warning_prompt_continue : R.id.warning_prompt_cancel).performClick();
        idle();
    }

    private static String snackbar(Activity activity) {
        // Returns null when no snackbar is on screen.
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static DocumentSnapshot cloudDocument(String email, String id) {
        // The email is the collection and the id the document; the task's result is read directly.
        return FirebaseFirestore.getInstance().collection(email).document(id).get().getResult();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void unpaidSeesTheOfferCannotBuyAndAnEmailWithoutPurchaseIsSignedOut() {
        // Without a purchase the drawer item shows the offer with a non-empty price.
        Activity purchase = openFromDrawer();
        assertFalse(purchase.isFinishing());
        assertTrue(shown(purchase, R.id.purchase_view));
        assertTrue(((TextView) purchase.findViewById(R.id.price)).getText().length() > 0);

        // Buying fails here, so a snackbar reports it, nothing is marked purchased and no screen
        // is started.
        purchase.findViewById(R.id.purchase_view).performClick();
        idle();
        assertTrue(snackbar(purchase), snackbar(purchase).startsWith("Purchase did not go through"));
        assertFalse(MainActivity.isBackupRestorePurchased());
        assertFalse(BackupRestorePurchase.newPurchased);
        assertNull(shadowOf(purchase).getNextStartedActivity());

        // Verify purchase opens the cloud screen. Signing in as an email with no purchase record
        // shows the access warning, signs the user out again and hides backup and restore.
        assertTrue(shadowOf(purchase).clickMenuItem(R.id.verify_purchase));
        FirebaseBackupRestore cloud = next(purchase, FirebaseBackupRestore.class);
        signIn(cloud, "nobody@example.com");

        TextView warning = cloud.findViewById(R.id.backup_restore_warning);
        assertTrue(shown(cloud, R.id.backup_restore_warning));
        assertTrue(warning.getText().toString(), warning.getText().toString()
                .startsWith("nobody@example.com does not have access to backup/restore feature"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(shown(cloud, R.id.fbr_backup));
        assertFalse(shown(cloud, R.id.fbr_restore));
        assertFalse(MainActivity.isBackupRestorePurchased());

        // the picker backed out of: no account, nothing happens
        cloud.findViewById(R.id.fbr_google_sign_in).performClick();
        waitFor(() -> shown(cloud, R.id.fbr_progress_bar)); // the picker is opening
        ShadowActivity.IntentForResult picker = shadowOf(cloud).getNextStartedActivityForResult();
        // A cancelled picker result carries no intent.
        shadowOf(cloud).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void paidBacksUpRestoresAndDeletes() {
        String email = "owner@example.com";
        // Seeds a purchase and two subjects: Math with present, absent, present and Physics with a
        // half day, all in Jan 2025.
        seedPurchase(email);
        addSubject("Math", "present", "absent", "present");
        addSubject("Physics", "half day");

        Activity purchase = openFromDrawer();
        shadowOf(purchase).clickMenuItem(R.id.verify_purchase);
        FirebaseBackupRestore cloud = next(purchase, FirebaseBackupRestore.class);
        signIn(cloud, email);
        // After sign-in the button offers sign-out for that email, backup and restore appear, and
        // the purchase flag is set.
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals(" Sign out as " + email, ((Button) cloud.findViewById(R.id.fbr_google_sign_in)).getText().toString());
        assertTrue(shown(cloud, R.id.fbr_backup));
        assertTrue(shown(cloud, R.id.fbr_restore));
        assertTrue(MainActivity.isBackupRestorePurchased());

        // the internet check runs off the UI thread: the tap returns at once, the prompt follows its answer
        Dialog before = ShadowDialog.getLatestDialog();
        cloud.findViewById(R.id.fbr_backup).performClick();
        // The same latest dialog right after the tap shows the prompt has not opened yet.
        assertSame(before, ShadowDialog.getLatestDialog());
        answer(true);
        assertEquals("Backup Completed Successfully!", ShadowToast.getTextOfLatestToast());
        // Backup writes one document per subject, holding its days as a list under "attendance
        // backup", plus the names document listing both subjects.
        assertEquals(3, ((List<?>) cloudDocument(email, "Math").get("attendance backup")).size());
        Map<?, ?> day = (Map<?, ?>) ((List<?>) cloudDocument(email, "Physics").get("attendance backup")).get(0);
        assertEquals("Physics", day.get("subName"));
        assertEquals("half day", day.get("status"));
        assertEquals(List.of("Math", "Physics"), cloudDocument(email, NAMES).get("subjectNames"));
        assertTrue(shown(cloud, R.id.fbr_last_backup_section));
        assertTrue(((TextView) cloud.findViewById(R.id.fbr_last_backup)).getText().toString().startsWith("Last Backup : "));

        // Deleting both subjects locally makes the restore the only way they come back.
        MainActivity.subjectDBHandler.deleteSubject("Math");
        MainActivity.subjectDBHandler.deleteSubject("Physics");
        assertTrue(MainActivity.subjectDBHandler.getAllSubjectNames().isEmpty());

        cloud.findViewById(R.id.fbr_restore).performClick();
        answer(true);
        assertEquals("Backup Restored Successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Math", "Physics"), MainActivity.subjectDBHandler.getAllSubjectNames());
        assertEquals(3, MainActivity.subjectDBHandler.getAllAttendanceForExport("Math").size());
        assertEquals("half day", MainActivity.subjectDBHandler.getAllAttendanceForExport("Physics").get(0).getStatus());
        // Restore sets refreshStatus to "updated".
        assertEquals("updated", MainActivity.refreshStatus);

        // Deleting the backup removes the subject and names documents and hides the last-backup
        // section, so a later restore reports that no backup exists.
        cloud.findViewById(R.id.fbr_delete_backup).performClick();
        answer(true);
        assertEquals("Last Backup Deleted Successfully!", ShadowToast.getTextOfLatestToast());
        assertFalse(cloudDocument(email, "Math").exists());
        assertFalse(cloudDocument(email, NAMES).exists());
        assertFalse(shown(cloud, R.id.fbr_last_backup_section));

        cloud.findViewById(R.id.fbr_restore).performClick();
        answer(true);
        assertEquals("Error : Backup Not Found!", ShadowToast.getTextOfLatestToast());

        // back home, the restored subjects are listed
        cloud.finish();
        // Restarting and resuming the home refreshes its list. The rows are sorted because only
        // their content is checked: Math has 2 of 3 present (66.67%) and Physics one half day
        // (50%).
        homeRun.restart().start().resume();
        idle();
        List<String> rows = homeRows();
        Collections.sort(rows);
        assertEquals(List.of("Math 66.67%", "Physics 50%"), rows);
    }

    private void addSubject(String name, String... statuses) {
        Subject subject = new Subject();
        subject.setSubject_name(name);
        MainActivity.subjectDBHandler.addSubject(subject);
        for (int i = 0; i < statuses.length; i++) {
            // Statuses go on days 1, 2, 3 and so on of Jan 2025, in the order given.
            MainActivity.subjectDBHandler.addAttendance("Jan 2025", String.valueOf(i + 1), statuses[i], name);
        }
    }

    @Test
    public void anOwnerWhosePurchaseIsInTheOwnCollectionSignsInAfterABackup() {
        // the purchase record and an earlier backup as the app writes them into the email's collection
        String email = "early@example.com";
        // Unlike seedPurchase, the record sits in a list under "attendance backup" inside the
        // email's own collection, and its status has no numeric suffix.
        Map<String, Object> record = new HashMap<>();
        record.put("subName", "self attendance purchase data for user " + email);
        record.put("purchaseStatus", "backup_restore_purchased");
        Map<String, Object> purchaseDoc = new HashMap<>();
        purchaseDoc.put("attendance backup", List.of(record));
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection(email).document("self attendance purchase data for user " + email).set(purchaseDoc);
        // A one-day Gym backup and its names document, so the account also has a backup to
        // restore.
        Map<String, Object> day = new HashMap<>();
        day.put("subName", "Gym");
        day.put("monthYear", "Jan 2025");
        day.put("day", "1");
        day.put("status", "present");
        day.put("note", "not set");
        day.put("ot", "not set");
        Map<String, Object> subjectDoc = new HashMap<>();
        subjectDoc.put("attendance backup", List.of(day));
        db.collection(email).document("Gym").set(subjectDoc);
        Map<String, Object> names = new HashMap<>();
        names.put("subjectNames", List.of("Gym"));
        db.collection(email).document(NAMES).set(names);

        Activity purchase = openFromDrawer();
        shadowOf(purchase).clickMenuItem(R.id.verify_purchase);
        FirebaseBackupRestore cloud = next(purchase, FirebaseBackupRestore.class);
        signIn(cloud, email);
        // That record is accepted: the user stays signed in, restore shows, no warning appears and
        // the purchase flag is set.
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(shown(cloud, R.id.fbr_restore));
        assertFalse(shown(cloud, R.id.backup_restore_warning));
        assertTrue(MainActivity.isBackupRestorePurchased());
    }

    @Test
    public void signOutAsksFirstThenHidesBackupAndRestore() {
        String email = "leaver@example.com";
        seedPurchase(email);
        // With the purchase flag already set, the purchase screen finishes at once and goes
        // straight to the cloud screen.
        MainActivity.setBackupRestorePurchased(true);

        Activity purchase = openFromDrawer();
        assertTrue(purchase.isFinishing());
        FirebaseBackupRestore cloud = next(purchase, FirebaseBackupRestore.class);
        signIn(cloud, email);
        assertTrue(shown(cloud, R.id.fbr_backup));

        Button signOut = cloud.findViewById(R.id.fbr_google_sign_in);
        // Sign-out asks first; cancelling keeps the user signed in with backup still shown.
        signOut.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Sign Out ?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.warning_prompt_title)).getText().toString());
        answer(false);
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(shown(cloud, R.id.fbr_backup));

        // Confirming signs out from a worker, so the test waits for the user to clear before
        // checking the hidden buttons, the reset label and the cleared purchase state.
        signOut.performClick();
        answer(true);
        waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() == null);
        assertFalse(shown(cloud, R.id.fbr_backup));
        assertFalse(shown(cloud, R.id.fbr_restore));
        assertEquals(app.getString(R.string.sign_in_with_google), signOut.getText().toString());
        assertFalse(MainActivity.isBackupRestorePurchased());
        assertEquals("not set", BackupRestorePurchase.purchaseStatus);
    }

    @Test
    public void networkDownStopsEveryButton() {
        String email = "offline@example.com";
        seedPurchase(email);
        MainActivity.setBackupRestorePurchased(true);
        Activity purchase = openFromDrawer();
        FirebaseBackupRestore cloud = next(purchase, FirebaseBackupRestore.class);
        signIn(cloud, email);
        Dialog before = ShadowDialog.getLatestDialog();

        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes the internet check fail.
        shadowOf(network).setActiveNetworkInfo(null);

        // Backup, restore and delete each show the network snackbar and open no dialog.
        for (int id : new int[]{R.id.fbr_backup, R.id.fbr_restore, R.id.fbr_delete_backup}) {
            cloud.findViewById(id).performClick();
            idle();
            assertEquals("Can't connect to Network!", snackbar(cloud));
            assertSame(before, ShadowDialog.getLatestDialog());
        }
        // The sign-in button reports the same failure as a toast and leaves the user signed in.
        cloud.findViewById(R.id.fbr_google_sign_in).performClick();
        idle();
        assertEquals("Can't connect to Network!", ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
