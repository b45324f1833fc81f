package vellero.selfattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final int[] SWITCHES = {R.id.settings_lock_attendance_switch,
            R.id.settings_prefer_note_switch, R.id.settings_dark_mode_switch, R.id.consent_switch,
            R.id.do_not_sale_switch, R.id.child_privacy_mode_switch};

    private static Settings openSettings() {
        Robolectric.buildActivity(MainActivity.class).setup();
        return Robolectric.buildActivity(Settings.class).setup().get();
    }

    @Test
    public void switchesAreSavedAndReadBackAfterARestart() {
        Settings settings = openSettings();
        boolean[] before = new boolean[SWITCHES.length];
        for (int i = 0; i < SWITCHES.length; i++) {
            Switch view = settings.findViewById(SWITCHES[i]);
            before[i] = view.isChecked();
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
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        settings.finish();
        Settings again = openSettings();
        for (int i = 0; i < SWITCHES.length; i++) {
            assertEquals(!before[i], ((Switch) again.findViewById(SWITCHES[i])).isChecked());
        }
        ((Switch) again.findViewById(R.id.settings_dark_mode_switch)).performClick();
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
