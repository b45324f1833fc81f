/*
 * Robolectric tests that drive the settings screen as a user would, entering it from the home's
 * navigation drawer. startHome and home build a home that skips first-start handling, and
 * openSettings taps the drawer item, checks the captured intent and builds Settings from it. The
 * main test flips every switch, checks MainActivity's static getters and the default night mode,
 * then builds a fresh home and reopens settings to see that the values were kept. A night mode
 * change recreates every registered AppCompat activity, so the tests prune AppCompatDelegate's
 * static list before toggling dark mode, and the @After method resets night mode.
 */
package vellero.selfattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import vellero.selfattendance.repository.Repositories;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The six switch ids, in the order they are clicked and read back; the restart check pairs
     * each with before[i] by index, so the order must stay the same in both loops.
     */
    private static final int[] SWITCHES = {R.id.settings_lock_attendance_switch,
            R.id.settings_prefer_note_switch, R.id.settings_dark_mode_switch, R.id.consent_switch,
            R.id.do_not_sale_switch, R.id.child_privacy_mode_switch};

    /** The home, started as the launcher does after the first start. */
    static ActivityController<MainActivity> startHome() {
        // Runs before the flags are written and the activity is built, so every home made here
        // starts after the repository reset.
        Repositories.resetForTests();
        // Both first-start flags are set false so the home opens directly; commit writes
        // synchronously, so MainActivity's setup already reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("firstStart", false).putBoolean("firstStart1", false).commit();
        // setup drives create, start, resume and visible, and the idle runs any work those posted
        // to the main looper.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return home;
    }

    static MainActivity home() {
        return startHome().get();
    }

    /** Settings, opened from the home's drawer. */
    static Settings openSettings(MainActivity home) {
        NavigationView navigation = home.findViewById(R.id.navigation);
        // Fires the drawer item as a tap would; Robolectric records the started intent instead of
        // launching it, so Settings is built by hand from that intent, keeping its extras.
        navigation.getMenu().performIdentifierAction(R.id.settings, 0);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(Settings.class, started).setup().get();
    }

    private static Settings openSettings() {
        return openSettings(home());
    }

    /**
     * A night mode change recreates every live AppCompat activity; only these are left to follow
     * it (a static view of the app keeps an earlier test's home alive, in a window long gone).
     */
    @SuppressWarnings("unchecked")
    private static void onlyTheseFollowNightMode(AppCompatActivity... activities) throws Exception {
        // Reflects into AppCompatDelegate's private static collection of weak delegate references;
        // removeIf drops every entry whose delegate is not in keep, cleared references included,
        // so with no arguments the collection is emptied.
        Field field = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        field.setAccessible(true);
        List<AppCompatDelegate> keep = new ArrayList<>();
        for (AppCompatActivity activity : activities) keep.add(activity.getDelegate());
        ((Collection<WeakReference<AppCompatDelegate>>) field.get(null))
                .removeIf(delegate -> !keep.contains(delegate.get()));
    }

    /**
     * Empties the delegate list before resetting night mode, so the reset recreates no activity
     * and the next test starts with night mode unspecified.
     */
    @After
    public void nightModeAsAtStart() throws Exception {
        onlyTheseFollowNightMode();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    /**
     * A RecyclerView has child views only after a layout pass, so the whole window is measured and
     * laid out at a fixed 1080 by 1920 size before cells are searched.
     */
    private static View layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return root;
    }

    /** Taps the day in the open calendar; true when its day menu opened. */
    private static boolean dayMenuOpens(MainActivity home, String day) {
        // Cleared first so that a popup left from an earlier tap is not taken as this day's menu.
        ShadowPopupMenu.setLatestPopupMenu(null);
        RecyclerView days = layout(home.getWindow().getDecorView()).findViewById(R.id.calendarRecyclerView);
        for (int i = 0; i < days.getChildCount(); i++) {
            View cell = days.getChildAt(i);
            // The first cell whose day text equals the given string is tapped; contentEquals
            // compares the string with the view's CharSequence.
            if (day.contentEquals(((TextView) cell.findViewById(R.id.cellDayText)).getText())) {
                cell.performClick();
                ShadowLooper.idleMainLooper();
                return ShadowPopupMenu.getLatestPopupMenu() != null;
            }
        }
        // Fails the test when no laid-out cell shows that day.
        throw new AssertionError("no day " + day);
    }

    @Test
    public void switchesAreSavedAndReadBackAfterARestart() throws Exception {
        MainActivity first = home();
        Settings settings = openSettings(first);
        // Only these two activities follow the dark mode change, so old homes from earlier tests
        // are not recreated in dead windows.
        onlyTheseFollowNightMode(first, settings);
        boolean[] before = new boolean[SWITCHES.length];
        for (int i = 0; i < SWITCHES.length; i++) {
            Switch view = settings.findViewById(SWITCHES[i]);
            before[i] = view.isChecked();
            // Each switch is clicked once, so its stored value should become the opposite of what
            // it showed at first.
            view.performClick();
        }
        ShadowLooper.idleMainLooper();
        assertTrue(MainActivity.getLockStatus());
        assertTrue(MainActivity.getPreferNote());
        assertTrue(MainActivity.getDarkMode());
        // The consent switch is shown inverted: it starts on and turning it off stores consent.
        assertTrue(MainActivity.getConsent());
        assertTrue(MainActivity.getDoNotSale());
        assertTrue(MainActivity.getChildPrivacyMode());
        // Turning dark mode on has to set the app-wide default night mode to yes.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // A restart: the home comes back with the subject; the lock leaves only today open.
        settings.finish();
        ReminderTest.subjects(RuntimeEnvironment.getApplication(), "Maths");
        MainActivity home = home();
        // Dark mode is on, so the home comes back dark.
        assertTrue(Color.luminance(((ColorDrawable) home.findViewById(R.id.home_content).getBackground()).getColor()) < 0.1f);
        RecyclerView subjects = layout(home.getWindow().getDecorView()).findViewById(R.id.subject_list);
        subjects.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // The locked day is 1, or 2 when today is the 1st, so it is never today: its menu must
        // stay closed while today's opens.
        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        assertFalse(dayMenuOpens(home, today.equals("1") ? "2" : "1"));
        assertTrue(dayMenuOpens(home, today));

        Settings again = openSettings(home);
        for (int i = 0; i < SWITCHES.length; i++) {
            // Each switch now shows the opposite of its first state, so every value was read back
            // from storage.
            assertEquals(!before[i], ((Switch) again.findViewById(SWITCHES[i])).isChecked());
        }
        // The new home and settings replace the earlier pair before dark mode is toggled off.
        onlyTheseFollowNightMode(home, again);
        ((Switch) again.findViewById(R.id.settings_dark_mode_switch)).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertFalse(MainActivity.getDarkMode());
    }

    @Test
    public void privacyPolicyOpensItsPageInAnotherApp() {
        Settings settings = openSettings();
        settings.findViewById(R.id.settings_privacy_policy).performClick();
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://privacy-policy.example/privacy"), opened.getData());
    }
}
