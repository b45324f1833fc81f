package vellero.selfattendance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Knows every secondary screen, and how to open one.
 *
 * The screens are fragments of MainActivity. A screen is described by an Intent it is given
 * (a class name, plus the args a fragment would have), and that intent means the same thing
 * whether MainActivity is open or has to be brought up first.
 */
final class Screens {

    /** The fragment a home-screen intent opens, on the not-running start. */
    static final String EXTRA_OPEN_SCREEN = "open_screen_class";

    private static final String TAG = "SelfAttendance";

    private Screens() {}

    private static ScreenFragment create(Class<? extends ScreenFragment> type, Bundle args) {
        try {
            // This needs a public no-argument constructor. Any failure here is logged and gives
            // null rather than a crash.
            ScreenFragment f = type.getDeclaredConstructor().newInstance();
            // Copy, so the fragment does not share the caller's bundle.
            f.setArguments(args != null ? new Bundle(args) : new Bundle());
            return f;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "Screen not opened: " + type.getSimpleName(), e);
            return null;
        }
    }

    /**
     * Reads and clears the deep-link extra for starts that land on MainActivity. Clearing it on
     * read makes sure the screen it names is opened from it only once.
     */
    static ScreenFragment fromHomeIntent(Intent intent) {
        if (intent == null) return null;
        String className = intent.getStringExtra(EXTRA_OPEN_SCREEN);
        if (className == null) return null;
        // The extra is removed before the class is looked up, so a name that fails to resolve is
        // dropped as well.
        intent.removeExtra(EXTRA_OPEN_SCREEN);
        try {
            Class<?> cls = Class.forName(className, false, Screens.class.getClassLoader());
            // The class name comes from the intent, so anything that is not a ScreenFragment is
            // refused before it is instantiated.
            if (!ScreenFragment.class.isAssignableFrom(cls)) return null;
            @SuppressWarnings("unchecked")
            Class<? extends ScreenFragment> type = (Class<? extends ScreenFragment>) cls;
            // The extras are read after the removal, so the fragment's args hold everything except
            // the screen name.
            return create(type, intent.getExtras());
        } catch (ClassNotFoundException e) {
            // A stale extra should never take the calendar down on the way in.
            return null;
        }
    }

    /**
     * Opens the screen an intent names, and says whether it did.
     *
     * On MainActivity the fragment is opened there directly. On another activity, MainActivity
     * is brought to the front (clear top, single top) and told which screen to open.
     */
    static boolean open(Activity from, Intent intent) {
        Class<? extends ScreenFragment> type = ScreenFragment.screenOf(intent);
        if (type == null || from == null) return false;

        if (from instanceof MainActivity) {
            ScreenFragment screen = create(type, intent.getExtras());
            if (screen == null) return false;
            ((MainActivity) from).openScreen(screen);
            return true;
        }

        Intent toMain = new Intent(from, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_OPEN_SCREEN, type.getName());
        // The caller's extras go along, so the fragment gets the same args it would get on the
        // direct path.
        if (intent.getExtras() != null) toMain.putExtras(intent.getExtras());
        from.startActivity(toMain);
        return true;
    }

    /**
     * Opens a screen that hands something back; this carries the result key and opens the screen.
     */
    static boolean openForResult(Activity from, Intent intent, String requestKey) {
        // This writes into the caller's intent, so the key reaches the fragment with the other
        // args.
        intent.putExtra("screen_result_key", requestKey);
        return open(from, intent);
    }
}
