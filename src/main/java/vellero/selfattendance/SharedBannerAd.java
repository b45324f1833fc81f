/*
 * Keeps one banner ad view in static fields so that screens can share it, moving it between
 * containers with attachTo and tearing it down with hideAndStop. Daily display and click counts
 * live in the "settings" preferences. Each counter method, and isCappedForToday, first calls
 * resetIfNewDay, which zeroes both counts whenever the stored day string differs from today.
 * isCappedForToday reports whether either count has reached its daily limit.
 */
package vellero.selfattendance;

import android.view.ViewGroup;

import com.applovin.mediation.ads.MaxAdView;

public class SharedBannerAd {

    public static MaxAdView adView = null;
    public static boolean retryPending = false;
    public static boolean displayCountedThisSession = false;

    /**
     * Daily limits checked by isCappedForToday; reaching either one caps the banner, for example
     * at the 7th display or the 3rd click of a day.
     */
    public static final int MAX_DAILY_CLICKS = 3;
    public static final int MAX_DAILY_DISPLAYS = 7;

    private static String today() {
        // Day string used to reset the daily counters.
        return new java.text.SimpleDateFormat("dd MMM yyyy", java.util.Locale.ENGLISH)
                .format(java.util.Calendar.getInstance().getTime());
    }

    private static android.content.SharedPreferences prefs(android.content.Context context) {
        // Banner counters are kept in the 'settings' preferences under a 'shared_banner_' prefix.
        return context.getSharedPreferences("settings", android.content.Context.MODE_PRIVATE);
    }

    /**
     * The first call on a new day resets both counters to zero and records today's string, so
     * counts never carry over between days. The "not set" default never matches a formatted day,
     * so the very first use also starts from zero.
     */
    private static void resetIfNewDay(android.content.Context context) {
        android.content.SharedPreferences prefs = prefs(context);
        String storedDate = prefs.getString("shared_banner_date", "not set");
        if (!storedDate.equals(today())) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            editor.putString("shared_banner_date", today());
            editor.putInt("shared_banner_display_count", 0);
            editor.putInt("shared_banner_click_count", 0);
            editor.apply();
        }
    }

    public static int incrementDisplayCount(android.content.Context context) {
        resetIfNewDay(context);
        android.content.SharedPreferences prefs = prefs(context);
        // Read, increment, write: returns the new count, for example 1 for the first display of
        // the day.
        int count = prefs.getInt("shared_banner_display_count", 0) + 1;
        android.content.SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("shared_banner_display_count", count);
        editor.apply();
        return count;
    }

    public static int incrementClickCount(android.content.Context context) {
        resetIfNewDay(context);
        android.content.SharedPreferences prefs = prefs(context);
        int count = prefs.getInt("shared_banner_click_count", 0) + 1;
        android.content.SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("shared_banner_click_count", count);
        editor.apply();
        return count;
    }

    /**
     * Resets first so that the previous day's counts never cap today. The result is true once
     * displays reach 7 or clicks reach 3.
     */
    public static boolean isCappedForToday(android.content.Context context) {
        resetIfNewDay(context);
        android.content.SharedPreferences prefs = prefs(context);
        int displayCount = prefs.getInt("shared_banner_display_count", 0);
        int clickCount = prefs.getInt("shared_banner_click_count", 0);
        return displayCount >= MAX_DAILY_DISPLAYS || clickCount >= MAX_DAILY_CLICKS;
    }

    /**
     * Moves the shared view into container. It does nothing when there is no view or no container,
     * or when the view is already there; otherwise it first detaches the view from its old parent,
     * since a view can have only one parent. Any exception is swallowed.
     */
    public static void attachTo(ViewGroup container, ViewGroup.LayoutParams params) {
        if (adView == null || container == null) return;
        try {
            android.view.View existingParent = (android.view.View) adView.getParent();
            if (existingParent == container) return;
            if (existingParent instanceof ViewGroup) {
                ((ViewGroup) existingParent).removeView(adView);
            }
            container.addView(adView, params);
        } catch (Exception ignored) {}
    }

    /**
     * Stops refreshing, detaches and destroys the view, then clears the field even if one of those
     * steps threw. After that, attachTo does nothing until a new view is assigned.
     */
    public static void hideAndStop() {
        if (adView == null) return;
        try {
            adView.stopAutoRefresh();
            android.view.View existingParent = (android.view.View) adView.getParent();
            if (existingParent instanceof ViewGroup) {
                ((ViewGroup) existingParent).removeView(adView);
            }
            adView.destroy();
        } catch (Exception ignored) {}
        adView = null;
    }
}
