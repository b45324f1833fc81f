package vellero.selfattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    /** AppLock's state as a new process starts it (tests share one process). */
    @Before
    public void newProcess() throws Exception {
        Object[][] start = {{"unlocked", false}, {"showing", false}, {"leftAt", -1L}, {"started", 0}};
        for (Object[] field : start) {
            Field f = AppLock.class.getDeclaredField((String) field[0]);
            f.setAccessible(true);
            f.set(null, field[1]);
        }
    }

    private static ActivityController<AppLockActivity> lockScreen() {
        Intent lock = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppLockActivity.class.getName(), lock.getComponent().getClassName());
        return Robolectric.buildActivity(AppLockActivity.class, lock).setup();
    }

    @Test
    public void lockScreenCoversTheAppUntilUnlockedAndAgainAfterTimeAway() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        // This version has no setting for the lock; it is on when its stored flag is.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean(AppLock.KEY, true).commit();

        ActivityController<MainActivity> home = SettingsTest.startHome();
        ActivityController<AppLockActivity> screen = lockScreen();
        assertTrue(AppLock.needsUnlock(context));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertFalse(AppLock.needsUnlock(context));

        // Away for AWAY_MS: the lock shows again on return, and Back there closes the app.
        home.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofMillis(AppLock.AWAY_MS));
        home.restart().start().resume();
        screen = lockScreen();
        screen.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.get().isFinishing());
    }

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
        // Back in time: staying in the app past AWAY_MS brings no lock.
        watcher.onActivityStarted(activity);
        watcher.onActivityResumed(activity);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_000L));
        assertFalse(AppLock.needsUnlock(context));
        watcher.onActivityStopped(activity);
        ShadowSystemClock.advanceBy(Duration.ofMillis(AppLock.AWAY_MS));
        assertTrue(AppLock.needsUnlock(context));

        AppLock.unlocked();
        assertFalse(AppLock.needsUnlock(context));
    }
}
