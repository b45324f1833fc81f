/*
 * Robolectric tests that start MainActivity, read the dynamic shortcuts it publishes through
 * ShortcutManagerCompat, and replay each shortcut's intent, both as a cold launch and as a new
 * intent to a home that is already running. setUp stores firstStart as false in "prefs" before any
 * activity is built. start() idles the main looper so work posted during creation has run before
 * anything is checked. assertOpened takes the next started activity off the shadow's queue and
 * then requires the queue to be empty, which is how "once" is proved.
 */
package vellero.selfattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import vellero.selfattendance.repository.Repositories;

/** The launcher's shortcuts: published by the home, each opening its screen once. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {

    /**
     * Application context, used for the shortcut queries and for building intents.
     */
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Called before each test so repository state from an earlier test does not carry over.
        Repositories.resetForTests();
        // commit() writes synchronously, so the flag is already stored when start() builds the
        // activity.
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("firstStart", false).commit();
    }

    private static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // setup() runs create, start and resume; idling then runs whatever those callbacks posted,
        // such as publishing shortcuts or starting a screen.
        ShadowLooper.idleMainLooper();
        return home;
    }

    /** The shortcuts the launcher holds, in the order of their rank. */
    private List<ShortcutInfoCompat> shortcuts() {
        List<ShortcutInfoCompat> shortcuts = new ArrayList<>(ShortcutManagerCompat.getDynamicShortcuts(app));
        // The launcher list has no promised order, so it is sorted by rank to make list
        // comparisons stable.
        shortcuts.sort(Comparator.comparingInt(ShortcutInfoCompat::getRank));
        return shortcuts;
    }

    /** Their intents, as the launcher sends them. */
    private List<Intent> published() {
        List<Intent> intents = new ArrayList<>();
        for (ShortcutInfoCompat shortcut : shortcuts()) {
            // Each intent is copied, so a test can deliver it several times without altering the
            // shortcut's own intent.
            intents.add(new Intent(shortcut.getIntent()));
        }
        return intents;
    }

    private static void assertOpened(MainActivity home, Class<?> screen, String function) {
        // The first call consumes the started intent; the null expected from the second call shows
        // that no second screen was opened.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertEquals(function, started.getStringExtra("function"));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void theFirstStartPublishesTheFourShortcuts() {
        // The store starts empty, so every shortcut counted below was published by this single
        // start.
        assertEquals(0, ShortcutManagerCompat.getDynamicShortcuts(app).size());
        start(new Intent(app, MainActivity.class));
        List<String> ids = new ArrayList<>(), labels = new ArrayList<>();
        for (ShortcutInfoCompat shortcut : shortcuts()) {
            ids.add(shortcut.getId());
            labels.add(shortcut.getLongLabel().toString());
            // Each shortcut targets MainActivity itself; the home decides which screen to open
            // from the intent.
            assertEquals(MainActivity.class.getName(), shortcut.getIntent().getComponent().getClassName());
        }
        assertEquals(List.of("quick", "search", "reports", "backup"), ids);
        assertEquals(List.of("Mark attendance for a date", "Search attendance by date",
                "PDF and Excel reports", "Cloud Backup/Restore"), labels);
    }

    @Test
    public void eachShortcutOpensItsScreenOnceOnAColdStartAndAsANewIntent() {
        // One full run and teardown of the home publishes the shortcuts before any of them is
        // replayed.
        start(new Intent(app, MainActivity.class)).pause().stop().destroy();
        List<Intent> shortcuts = published();
        // Indexed in rank order, as published() returns them: quick and search both open
        // AttendanceByDate and differ only in the "function" extra, while reports and backup carry
        // none, so null is expected.
        Class<?>[] screens = {AttendanceByDate.class, AttendanceByDate.class, Reports.class, BackupRestorePurchase.class};
        String[] functions = {"quick", "search", null, null};
        for (int i = 0; i < shortcuts.size(); i++) {
            // Cold start: the home opens the screen; the same intent again opens nothing.
            Intent intent = new Intent(shortcuts.get(i));
            ActivityController<MainActivity> cold = start(intent);
            assertOpened(cold.get(), screens[i], functions[i]);
            // Delivering the same intent again to the cold-started home must not open the screen a
            // second time.
            cold.newIntent(intent);
            ShadowLooper.idleMainLooper();
            assertNull(shadowOf(cold.get()).getNextStartedActivity());
            cold.pause().stop().destroy();

            // The home already open: a new intent opens the screen, once.
            ActivityController<MainActivity> running = start(new Intent(app, MainActivity.class));
            // A plain launch opens nothing, so anything started after newIntent comes from the
            // shortcut alone.
            assertNull(shadowOf(running.get()).getNextStartedActivity());
            Intent again = new Intent(shortcuts.get(i));
            running.newIntent(again);
            ShadowLooper.idleMainLooper();
            assertOpened(running.get(), screens[i], functions[i]);
            // The identical intent delivered a second time must start nothing more.
            running.newIntent(again);
            ShadowLooper.idleMainLooper();
            assertNull(shadowOf(running.get()).getNextStartedActivity());
            running.pause().stop().destroy();
        }
    }
}
