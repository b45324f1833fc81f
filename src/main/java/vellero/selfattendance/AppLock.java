/*
 * Decides, from static process-wide state, whether the app must show its unlock screen when an
 * activity resumes. When Watcher is registered for lifecycle callbacks, it counts started
 * activities so it can tell when the whole app has gone to the background, and it records that
 * moment. On each resume it asks needsUnlock and launches AppLockActivity, with at most one lock
 * screen open at a time. The boolean stored under KEY in the "settings" preferences turns the
 * feature on, and it is turned off again if the device loses its screen lock. AppLockActivity
 * reports back through unlocked() and lockScreenClosed().
 */
package vellero.selfattendance;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

/** App-wide UI lock: a secure screen opens when the app returns after being closed. */
final class AppLock {
    /** Time the app may spend in the background before a new unlock is required. */
    static final long AWAY_MS = 30_000L;
    static final String KEY = "app_lock";

    /**
     * Starts false in every new process, so the first resume after a process start asks for an
     * unlock whenever the lock is enabled.
     */
    private static boolean unlocked;
    /**
     * True while a lock screen has been launched and not yet destroyed; it stops Watcher from
     * stacking a second one.
     */
    private static boolean showing;
    /**
     * A value of -1 means no background period is being timed.
     */
    private static long leftAt = -1L;
    /**
     * Count of activities between onActivityStarted and onActivityStopped; when it reaches 0, no
     * activity of the app is visible.
     */
    private static int started;

    private AppLock() {}

    static boolean deviceSecure(Context context) {
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        return keyguard != null && keyguard.isDeviceSecure();
    }

    /** Hides recents previews while the lock is enabled. */
    static void protectRecents(Activity activity) {
        if (Build.VERSION.SDK_INT >= 33) {
            activity.setRecentsScreenshotEnabled(!enabled(activity));
        }
    }

    static boolean enabled(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean(KEY, false);
    }

    /**
     * With the lock on and unlocked, an unlock is due only after the app has stayed in the
     * background for AWAY_MS. For example, leftAt 100000 and now 125000 gives 25000, so no prompt;
     * now 131000 gives 31000, so the lock shows. elapsedRealtime keeps counting during sleep and
     * ignores wall-clock changes.
     */
    static boolean needsUnlock(Context context) {
        if (!enabled(context)) return false;
        if (!deviceSecure(context)) {
            // The device no longer has a screen lock: turn the app lock off.
            setEnabled(context, false);
            return false;
        }
        if (!unlocked) return true;
        return leftAt >= 0L
                && SystemClock.elapsedRealtime() - leftAt >= AWAY_MS;
    }

    static void lockScreenClosed() {
        showing = false;
    }

    static void setEnabled(Context context, boolean value) {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY, value)
                .apply();
        if (value) {
            // Enabling the lock counts as unlocked for the current session.
            unlocked = true;
            leftAt = -1L;
        }
    }

    static void unlocked() {
        unlocked = true;
        leftAt = -1L;
    }

    static final class Watcher implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
            protectRecents(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            started++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // The lock screen itself must not trigger the lock, or it would keep relaunching
            // itself.
            if (activity instanceof AppLockActivity || showing) {
                return;
            }
            if (!needsUnlock(activity)) {
                // Back within AWAY_MS: the background period has ended.
                leftAt = -1L;
                return;
            }
            // Cleared before launching so that needsUnlock keeps returning true until
            // AppLockActivity calls unlocked().
            unlocked = false;
            showing = true;
            activity.startActivity(new Intent(activity, AppLockActivity.class));
            activity.overridePendingTransition(0, 0);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Math.max stops the counter from going below zero.
            started = Math.max(0, started - 1);
            // The timer starts only from an unlocked state; while locked, needsUnlock already
            // returns true.
            if (started == 0 && unlocked) {
                leftAt = SystemClock.elapsedRealtime();
            }
        }

        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    }
}
