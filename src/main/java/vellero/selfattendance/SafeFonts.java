package vellero.selfattendance;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

/**
 * Loads a font resource without ever failing a screen: a font that cannot be read gives the
 * default typeface.
 */
final class SafeFonts {

    private SafeFonts() {
    }

    static Typeface get(Context context, int font) {
        try {
            Typeface typeface = ResourcesCompat.getFont(context, font);
            return typeface == null ? Typeface.DEFAULT : typeface;
        } catch (RuntimeException e) {
            return Typeface.DEFAULT;
        }
    }
}
