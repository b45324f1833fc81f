/*
 * Renders the app's first windows to PNG files and prints their visible texts; it asserts nothing.
 * start() launches MainActivity with a launcher intent and checks whether the home started an
 * activity for a result. If it did, that intent is used to build the tour screen, which is
 * pictured and skipped, and its result code is handed back to the home. The home is then given
 * window focus and pictured. show() lays the decor view out at the display size, lets a second of
 * animations run, lays it out again, draws it into a bitmap under target/, and finally walks the
 * view tree to print its texts.
 */
package vellero.selfattendance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The README's start command (not one of the tests): opens MainActivity as the launcher does,
 * saves a picture of each window shown and prints the texts on it. On this fresh start the app
 * tour comes first; it is skipped as a user would, and the home follows.
 *
 * <p>{@code mvn -B -q test -Dtest=StartApp} writes target/start-tour.png and target/start-home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class StartApp {

    /**
     * NATIVE graphics mode is what makes draw() produce real pixels; the qualifiers fix a 360x740
     * dp screen at xhdpi, which is 720x1480 pixels.
     */
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("vellero.selfattendance", MainActivity.class.getName());
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity home = started.get();
        ShadowLooper.idleMainLooper();
        // Null when nothing was started for a result, in which case only the home is pictured.
        ShadowActivity.IntentForResult tour = shadowOf(home).getNextStartedActivityForResult();
        if (tour != null) {
            // Robolectric records started activities but never launches them, so the tour is built
            // here from the recorded intent.
            AppTourActivity shown = Robolectric.buildActivity(AppTourActivity.class, tour.intent).setup().get();
            ShadowLooper.idleMainLooper();
            show(shown, "start-tour.png");
            shown.findViewById(R.id.tour_skip).performClick();
            // Delivers the tour's result code to the home, as the system does when a
            // started-for-result activity finishes; no data intent is passed.
            shadowOf(home).receiveResult(tour.intent, shadowOf(shown).getResultCode(), null);
            ShadowLooper.idleMainLooper();
        }
        // The home window has the focus once the tour is gone, as on a device.
        started.windowFocusChanged(true);
        show(home, "start-home.png");
    }

    private static void show(Activity activity, String file) throws Exception {
        View window = activity.getWindow().getDecorView();
        // Taken from the display metrics that the qualifiers set, for example 720 by 1480 pixels.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // EXACTLY specs force the decor view to fill the whole display whatever its content asks
        // for.
        window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, width, height);
        // Runs pre-draw listeners, which views may use to start animations or settle state before
        // the first frame.
        window.getViewTreeObserver().dispatchOnPreDraw();
        // Lets fades and entrances finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The second pre-draw and layout pass picks up any size or visibility changes made while
        // the looper ran.
        window.getViewTreeObserver().dispatchOnPreDraw();
        window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, width, height);
        // ARGB_8888 keeps transparency; PNG is lossless, so the quality value of 100 has no
        // effect.
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File out = new File("target", file);
        // Creates target/ relative to the working directory if it does not exist yet.
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + ": picture in " + out.getPath());
        printTexts(window);
    }

    private static void printTexts(View view) {
        // isShown() is false when this view or any ancestor is not visible, so a whole hidden
        // subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Texts that are empty after trimming are left out.
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println(text.toString().trim());
            }
        } else if (view.getContentDescription() != null && !(view instanceof ViewGroup)) {
            System.out.println("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first, with children in layout order, so lines print roughly top to bottom.
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
