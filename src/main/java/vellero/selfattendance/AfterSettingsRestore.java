package vellero.selfattendance;

import android.content.Context;
import android.util.Log;

/**
 * Brings the settings the app keeps in its own fields back into line after the
 * preferences have been restored: the currency and the main screen's sort order.
 */
public final class AfterSettingsRestore {

    private AfterSettingsRestore() {
    }

    public static void run(Context context) {
        refreshCurrencies(context);
        refreshSortOrder(context);
    }

    private static void refreshCurrencies(Context context) {
        // Each refresh is guarded on its own, so a failing currency still lets the sort order
        // refresh.
        try {
            Currencies.apply(context);
        } catch (RuntimeException error) {
            Log.w("SelfAttendance", "Restored currency shows at the next start", error);
        }
    }

    private static void refreshSortOrder(Context context) {
        try {
            // Uses "modified" when no sort order was restored.
            MainActivity.sortMethod = context
                    .getSharedPreferences("prefs", Context.MODE_PRIVATE)
                    .getString("sort_method", "modified");
        } catch (RuntimeException error) {
            Log.w("SelfAttendance", "Restored order shows at the next start", error);
        }
    }
}
