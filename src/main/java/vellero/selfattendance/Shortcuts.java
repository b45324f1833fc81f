/*
 * Builds four launcher shortcuts that each relaunch MainActivity carrying an EXTRA_OPEN id, and
 * turns that id back into a screen when MainActivity hands its intent to open(). The same string
 * serves as the shortcut id and the extra value, so open() can report use of the shortcut with the
 * id it reads from the intent. publish() registers the shortcuts. open() consumes the extra,
 * reports the use, then starts AttendanceByDate, Reports or BackupRestorePurchase.
 */
package vellero.selfattendance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.List;

/** Launcher shortcuts published through {@code ShortcutManagerCompat}. */
final class Shortcuts {

    /**
     * The value stored under this key is always one of the OPEN_ ids below, which are also the
     * shortcut ids given to the Builder.
     */
    static final String EXTRA_OPEN = "vellero.selfattendance.extra.OPEN";

    static final String OPEN_QUICK = "quick";
    static final String OPEN_SEARCH = "search";
    static final String OPEN_REPORTS = "reports";
    static final String OPEN_BACKUP = "backup";

    private Shortcuts() {
    }

    /** Opens a shortcut target if the intent carries one. Returns true if it did. */
    static boolean open(Activity activity, Intent intent) {
        // A null intent or one without the extra returns false, so the caller carries on with its
        // normal startup.
        String target = intent == null ? null : intent.getStringExtra(EXTRA_OPEN);
        if (target == null) {
            return false;
        }
        // Removing the extra means a second call with the same Intent object returns false instead
        // of opening the target again.
        intent.removeExtra(EXTRA_OPEN);
        Intent next;
        switch (target) {
            case OPEN_QUICK -> next = new Intent(activity, AttendanceByDate.class)
                    .putExtra("function", "quick");
            case OPEN_SEARCH -> next = new Intent(activity, AttendanceByDate.class)
                    .putExtra("function", "search");
            case OPEN_REPORTS -> next = new Intent(activity, Reports.class);
            case OPEN_BACKUP -> next = new Intent(activity, BackupRestorePurchase.class);
            // An unrecognised id returns false, but the extra has already been removed at this
            // point.
            default -> {
                return false;
            }
        }
        // Use is reported only for the four known ids, before the new screen starts.
        reportUsed(activity, target);
        activity.startActivity(next);
        return true;
    }

    /**
     * Publishes the dynamic shortcuts, trimmed to the launcher's per-activity limit.
     */
    static void publish(Context context) {
        try {
            List<ShortcutInfoCompat> shortcuts = new ArrayList<>();
            shortcuts.add(shortcut(context, OPEN_QUICK, "Quick Attendance",
                    "Mark attendance for a date", R.drawable.ic_shortcut_quick, 0));
            shortcuts.add(shortcut(context, OPEN_SEARCH, "Search Attendance",
                    "Search attendance by date", R.drawable.ic_shortcut_search, 1));
            shortcuts.add(shortcut(context, OPEN_REPORTS, "Reports",
                    "PDF and Excel reports", R.drawable.ic_shortcut_reports, 2));
            shortcuts.add(shortcut(context, OPEN_BACKUP, "Cloud Backup",
                    "Cloud Backup/Restore", R.drawable.ic_shortcut_backup, 3));
            // Launchers cap the number of shortcuts an activity can register.
            int limit = ShortcutManagerCompat.getMaxShortcutCountPerActivity(context);
            // A non-positive limit leaves all four shortcuts. With a limit of 3, the list is cut
            // to ranks 0 to 2 and Cloud Backup is dropped.
            if (limit > 0 && shortcuts.size() > limit) {
                shortcuts = shortcuts.subList(0, limit);
            }
            ShortcutManagerCompat.setDynamicShortcuts(context, shortcuts);
        } catch (RuntimeException e) {
            // Any RuntimeException from building or registering is logged and swallowed, so
            // startup never fails because of shortcuts.
            Log.w("SelfAttendance", "Shortcuts not published", e);
        }
    }

    static void reportUsed(Context context, String shortcutId) {
        try {
            ShortcutManagerCompat.reportShortcutUsed(context, shortcutId);
        } catch (RuntimeException e) {
            Log.w("SelfAttendance", "Shortcut use not reported", e);
        }
    }

    private static ShortcutInfoCompat shortcut(Context context, String id, String label,
                                               String longLabel, int icon, int rank) {
        // CLEAR_TOP with SINGLE_TOP clears any activities above an existing MainActivity and hands
        // the intent to that instance instead of creating another one.
        Intent intent = new Intent(context, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .putExtra(EXTRA_OPEN, id)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The id passed here is the same string put into the intent extra above.
        return new ShortcutInfoCompat.Builder(context, id)
                .setShortLabel(label)
                .setLongLabel(longLabel)
                .setIcon(IconCompat.createWithResource(context, icon))
                .setIntent(intent)
                .setRank(rank)
                .build();
    }
}
