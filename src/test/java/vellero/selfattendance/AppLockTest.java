package vellero.selfattendance;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    @Test
    public void needsUnlockFollowsTheSwitchTheScreenLockAndTheTimeAway() {
        Context context = RuntimeEnvironment.getApplication();
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        assertFalse(AppLock.needsUnlock(context));

        // No screen lock on the device: the app lock turns itself off.
        shadowOf(keyguard).setIsDeviceSecure(false);
        AppLock.setEnabled(context, true);
        assertFalse(AppLock.needsUnlock(context));
        assertFalse(AppLock.enabled(context));

        shadowOf(keyguard).setIsDeviceSecure(true);
        AppLock.setEnabled(context, true);
        assertFalse(AppLock.needsUnlock(context));

        // The app goes to the background; under AWAY_MS nothing is due, from it on the lock shows.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AppLock.Watcher watcher = new AppLock.Watcher();
        watcher.onActivityStarted(activity);
        watcher.onActivityStopped(activity);
        ShadowSystemClock.advanceBy(Duration.ofMillis(AppLock.AWAY_MS - 1_000L));
        assertFalse(AppLock.needsUnlock(context));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_000L));
        assertTrue(AppLock.needsUnlock(context));

        AppLock.unlocked();
        assertFalse(AppLock.needsUnlock(context));
    }
}
