package vellero.selfattendance.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;

import vellero.selfattendance.data.CalendarViewHolder;
import vellero.selfattendance.data.SubjectDBHandler;
import vellero.selfattendance.domain.NoteMark;

/**
 * Shared presentation of a day's note mark in the calendar cells.
 */
final class NoteMarkCells {

    /** Smallest the mark may be shrunk to before the dot is shown alone. */
    static final float MIN_SP = 6f;
    /** The mark's regular size. */
    static final float MAX_SP = 10f;

    private NoteMarkCells() {}

    /**
     * The largest size at which the mark fits the cell, or 0 when nothing
     * fits and the dot should show alone. Sized against the view's own span,
     * at the view's own density.
     */
    static float fit(TextView marked, String text) {
        DisplayMetrics metricsOfDisplay = marked.getResources().getDisplayMetrics();
        float density = metricsOfDisplay.density;
        ViewGroup.LayoutParams params = marked.getLayoutParams();
        // Layout widths and heights of MATCH_PARENT and WRAP_CONTENT are negative, so only a fixed
        // size counts; otherwise a 24 by 12 dp span is assumed.
        float widthPx = (params != null && params.width > 0)
                ? params.width : 24f * density;
        float heightPx = (params != null && params.height > 0)
                ? params.height : 12f * density;
        // A copy of the paint, so trying sizes never changes the view's own text size.
        Paint paint = new Paint(marked.getPaint());
        // Tries nine sizes, 10, 9.5, down to 6, and the first that fits wins.
        for (float sp = MAX_SP; sp >= MIN_SP; sp -= 0.5f) {
            paint.setTextSize(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, sp, metricsOfDisplay));
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Ascent is negative, so descent minus ascent is the full line height.
            if (paint.measureText(text) <= widthPx
                    && (metrics.descent - metrics.ascent) <= heightPx) {
                return sp;
            }
        }
        return 0f;
    }

    /** The note marks from the database, empty when they cannot be read. */
    static Map<String, String> load(Context context, String subject, String date) {
        try {
            return SubjectDBHandler.getInstance(context).noteMarks(subject, date);
        } catch (RuntimeException e) {
            return Collections.emptyMap();
        }
    }

    /**
     * Marks a cell with a day's note: the mark itself when it fits, the muted
     * dot alone otherwise.
     */
    static void show(CalendarViewHolder holder, String mark) {
        String text = NoteMark.shown(mark);
        TextView marked = holder.noteMark;
        // With no shown text or no view for the mark, the dot stands in alone.
        if (text == null || marked == null) {
            holder.noteDot.setVisibility(View.VISIBLE);
            return;
        }
        float sp = fit(marked, text);
        if (sp <= 0) {
            // A mark that does not fit: muted dot alone.
            holder.noteDot.setVisibility(View.VISIBLE);
            return;
        }
        marked.setText(text);
        marked.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        marked.setVisibility(View.VISIBLE);
        holder.noteDot.setVisibility(View.GONE);
    }

    /** The spoken form of a day's note, as a continuation of its label. */
    static String spoken(String mark) {
        String text = NoteMark.shown(mark);
        // A shown mark "A" gives ", note marked A".
        return text == null ? ", note" : ", note marked " + text;
    }
}
