/*
 * Gathers a year's per-day cell contents month by month and paints them onto calendar day cells,
 * with a matching legend. readYear walks months 1 to 12 and calls readMonth, which fills a Month
 * from the notes store, the note-mark table, CalendarMonthLayers and each day's status, turning
 * statuses into short labels through label. drawMarks paints a coloured cell from a Month and
 * drawUnmarked paints an uncoloured one. Both go through a shared Painter whose Paint objects get
 * their colour, stroke width and text size reset inside each draw call. The legend uses the same
 * drawing code through Sample drawables, each built around a one-day Month for day 1.
 */
package vellero.selfattendance;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import vellero.selfattendance.data.DisplayPrefs;
import vellero.selfattendance.data.SubjectDBHandler;
import vellero.selfattendance.domain.AttendanceColors;
import vellero.selfattendance.domain.CellLook;
import vellero.selfattendance.domain.Hours;
import vellero.selfattendance.domain.NoteMark;
import vellero.selfattendance.domain.ShiftLabels;
import vellero.selfattendance.domain.StatusRules;
import vellero.selfattendance.domain.YearOverview;
import vellero.selfattendance.repository.Repositories;

/**
 * Reads and paints the marks the year overview shows on each day cell: the day's label, the note indicator,
 * and the money and time marks – a dot when a day has an advance or payment, an open ring when it has In / Out time.
 */
final class YearDayMarks {

    /**
     * Holds only static helpers, so no instance is ever created.
     */
    private YearDayMarks() {
    }

    private static final String TAG = "SelfAttendance";

    /**
     * Parses each key through day(), so null, non-numeric and out-of-range keys are dropped
     * without error, and a null iterable is a no-op.
     */
    private static void addDays(Set<Integer> target, Iterable<String> days) {
        if (days == null) return;
        for (String day : days) {
            Integer parsed = day(day);
            if (parsed != null) target.add(parsed);
        }
    }

    /**
     * Adds the legend rows, one sample cell with its meaning each. A failure here drops the rows, not the screen.
     */
    static void addLegend(Context context, LinearLayout legend) {
        // A RuntimeException stops the remaining rows, but rows already added stay in the legend.
        try {
            // One Painter serves all six samples, so they share its paints and its density.
            Painter painter = new Painter(context);
            // The sample label is run through the same fitting and contrast logic as a real cell
            // label.
            legend.addView(row(context, new Sample(painter, 0, "M"),
                    "Text in a day: shift, overtime hours (OT2), leave type, custom shift, option or work mode"));
            legend.addView(row(context, new Sample(painter, 1, null),
                    "Note (or the note's own calendar indicator)"));
            legend.addView(row(context, new Sample(painter, 2, null),
                    "Advance or payment"));
            legend.addView(row(context, new Sample(painter, 3, null),
                    "In / Out time"));
            // Kinds 4 and 5 have no fill, so Sample draws them with drawUnmarked rather than
            // drawMarks.
            legend.addView(row(context, new Sample(painter, 4, null),
                    "Holiday from Settings (not marked)"));
            legend.addView(row(context, new Sample(painter, 5, null),
                    "Weekly off (not marked)"));
        } catch (RuntimeException e) {
            Log.w(TAG, "Year overview: the marks' legend not shown", e);
        }
    }

    /**
     * Dark text on light fills, white on dark.
     */
    static int contrast(int bg) {
        // Weights the red, green and blue channels into a 0..1 luminance and ignores alpha. For
        // the legend's 0xFF4CAF50: (76×0.299 + 175×0.587 + 80×0.114) / 255 ≈ 0.528, which gives
        // white text.
        double luminance = (0.299 * ((bg >> 16) & 0xff)
                + 0.587 * ((bg >> 8) & 0xff)
                + 0.114 * (bg & 0xff)) / 255.0;
        // The comparison is strict, so a luminance of exactly 0.6 still gets white text.
        return luminance > 0.6 ? 0xFF222222 : 0xFFFFFFFF;
    }

    /**
     * A stored day key → day of month (1..31), or null when it isn't a day.
     */
    private static Integer day(String key) {
        if (key == null) return null;
        try {
            // Trimming accepts padded keys such as " 07" (giving 7). "0", "32" and negative values
            // fall outside the range and give null.
            int d = Integer.parseInt(key.trim());
            return d >= 1 && d <= 31 ? d : null;
        } catch (NumberFormatException e) {
            // Non-numeric keys, and numbers too large for an int, end here as null.
            return null;
        }
    }

    /**
     * A short description of a month's marks, e.g. ", 5 notes, 5 days with advances or payments, 2 days with In / Out time".
     * Empty when the month carries none of them.
     */
    static String describe(Month details) {
        // A null Month gives an empty string, so callers can append the result unconditionally.
        if (details == null) return "";
        StringBuilder text = new StringBuilder();
        // Counts are set sizes, so each day counts once however many entries it has.
        if (!details.notes.isEmpty()) {
            text.append(", ").append(details.notes.size())
                    .append(details.notes.size() == 1 ? " note" : " notes");
        }
        if (!details.money.isEmpty()) {
            text.append(", ").append(details.money.size())
                    .append(details.money.size() == 1 ? " day" : " days")
                    .append(" with advances or payments");
        }
        if (!details.time.isEmpty()) {
            text.append(", ").append(details.time.size())
                    .append(details.time.size() == 1 ? " day" : " days")
                    .append(" with In / Out time");
        }
        return text.toString();
    }

    /**
     * Draws the first of the label's shortened forms (whole, up to the first space, up to the first '+', "OT")
     * that fits the cell, centred in a tone contrasting with the fill.
     */
    private static void drawLabel(Canvas canvas, Painter painter, String text, RectF cell, Integer fill) {
        // Without a fill, the label uses a fixed grey instead of the contrast colour.
        painter.label.setColor(fill == null ? 0xFF555555 : contrast(fill));
        // Using 92% of the width leaves a small margin on each side.
        float maxWidth = cell.width() * 0.92f;
        int space = text.indexOf(' ');
        int plus = text.indexOf('+');
        // The checks `> 0` skip a leading space or '+', which would otherwise give an empty
        // prefix. For "N+2 WFH" the candidates are the whole text, "N+2", "N" and nothing.
        String[] candidates = {
                text,
                space > 0 ? text.substring(0, space) : null,
                plus > 0 ? text.substring(0, plus) : null,
                text.startsWith("OT") ? "OT" : null
        };
        String shown = null;
        for (String candidate : candidates) {
            // The first candidate that fits wins. fit leaves the label paint at the size that
            // worked, and drawText below relies on that.
            if (candidate != null && shown == null) shown = fit(painter, candidate, maxWidth, cell.height());
        }
        // When no candidate fits even at 5dp, the cell shows no label.
        if (shown == null) return;
        Paint.FontMetrics fm = painter.label.getFontMetrics();
        // The ascent is negative and the descent positive, so subtracting half their sum from
        // centerY centres the glyph box vertically on the cell.
        canvas.drawText(shown, cell.centerX(), cell.centerY() - (fm.ascent + fm.descent) / 2f, painter.label);
    }

    /**
     * A coloured cell's content: the label, then the note mark top-right (the note's own indicator, or a dot),
     * the money dot top-left and the time ring bottom-left.
     */
    static void drawMarks(Canvas canvas, Painter painter, Month details, int day,
                          RectF cell, Integer fill) {
        // A null Month draws nothing, not even the label.
        if (details == null) return;
        float w = cell.width();
        String label = details.labels.get(day);
        // The label is drawn first, so the dots and the note mark sit on top of it.
        if (label != null) drawLabel(canvas, painter, label, cell, fill);
        // The mark radius is 11% of the cell width, with a minimum of 1.6dp. For a 40px cell at
        // density 2: m = max(3.2, 4.4) = 4.4 and pad = max(1, 1.6) = 1.6, so the money dot is
        // centred 6px in from the top-left corner.
        float m = Math.max(1.6f * painter.density, w * 0.11f);
        float pad = Math.max(1f, w * 0.04f);
        // A stored note mark is drawn only when the day is also in notes; a mark without a note
        // shows nothing.
        if (details.notes.contains(day)) {
            String mark = details.noteMarks.get(day);
            String shown = mark == null ? null : NoteMark.shown(mark);
            // A null or empty result from NoteMark.shown falls back to the plain yellow dot.
            boolean dated = shown != null && !shown.isEmpty();
            if (dated) drawNoteMark(canvas, painter, shown, cell, m);
            else
                dot(canvas, painter, cell.right - pad - m, cell.top + pad + m, m, painter.noteColor, true);
        }
        // Money takes the top-left corner and time the bottom-left, so a day with both shows both
        // marks.
        if (details.money.contains(day))
            dot(canvas, painter, cell.left + pad + m, cell.top + pad + m, m, painter.markColor, true);
        if (details.time.contains(day))
            dot(canvas, painter, cell.left + pad + m, cell.bottom - pad - m, m, painter.markColor, false);
    }

    private static void drawNoteMark(Canvas canvas, Painter painter, String text, RectF cell, float m) {
        // Starts the text at 42% of the cell width, with a minimum of 5dp.
        painter.mark.setTextSize(Math.max(5f * painter.density, cell.width() * 0.42f));
        painter.mark.setColor(painter.noteColor);
        float limit = cell.width() * 0.6f;
        float natural = painter.mark.measureText(text);
        // Scales the size down in proportion so the text is at most 60% of the width. For a 40px
        // cell the limit is 24; text measuring 30 at size 16.8 drops to 16.8×24/30 = 13.44.
        if (natural > limit) painter.mark.setTextSize(painter.mark.getTextSize() * limit / natural);
        Paint.FontMetrics fm = painter.mark.getFontMetrics();
        float half = painter.mark.measureText(text) / 2f;
        // Takes the further-left of two centres, so the text's right end never passes the cell's
        // right edge and its centre stays at least m in from that edge.
        float cx = Math.min(cell.right - half, cell.right - m);
        // The baseline sits 0.8×|ascent| below the top, so tall glyphs can rise about a fifth of
        // the ascent above the cell.
        float cy = cell.top - fm.ascent * 0.8f;
        canvas.drawText(text, cx, cy, painter.mark);
    }

    /**
     * An uncoloured cell: a holiday's ring, a weekly off's faint wash; a plain day gets nothing.
     */
    static boolean drawUnmarked(Canvas canvas, Painter painter, Month details, int day, RectF cell, float radius) {
        // The return value tells the caller whether anything was drawn. A day that is both a
        // holiday and a weekly off gets only the holiday ring.
        if (details == null) return false;
        if (details.holidays.contains(day)) {
            painter.ring.setColor(painter.holidayColor);
            // The stroke width is set on every call because dot() also changes the ring paint's
            // colour and width.
            painter.ring.setStrokeWidth(1.5f * painter.density);
            canvas.drawRoundRect(cell, radius, radius, painter.ring);
            return true;
        }
        if (details.weeklyOffs.contains(day)) {
            // Keeps the grey's RGB and replaces its alpha with 0x40, roughly a quarter opacity,
            // drawn with the fill paint.
            painter.dot.setColor((painter.offColor & 0x00FFFFFF) | 0x40000000);
            canvas.drawRoundRect(cell, radius, radius, painter.dot);
            return true;
        }
        return false;
    }

    /**
     * One day's cell text from its record: the leave type, OT hours, custom shift or work mode, followed by the
     * option. Holiday and weekly-off days get no text; an unmarked day gets none.
     */
    static String label(String monthYear, String subject, String day, String status, String custom, String option,
                        AttendanceColors colors, ShiftLabels shiftLabels) {
        // Unmarked days return early, before any lowercasing or repository lookup.
        if (StatusRules.isUnmarked(status)) return "";
        String lowerStatus = status.toLowerCase(Locale.ROOT);
        // The OT hours are looked up only when the lowercased status contains "ot"; other days get
        // an empty string.
        String ot = lowerStatus.contains("ot")
                ? Repositories.attendance().getOT(monthYear, day, subject) : "";
        String kind = CellLook.of(status, ot, colors, shiftLabels).info;
        String text;
        // The cell colour already conveys holidays and weekly offs, so those days carry no text of
        // their own.
        if (kind.equals("Holiday") || kind.equals("Weekly Off")) {
            text = "";
        } else if (kind.equals("Leave")) {
            text = "L";
        } else if (kind.startsWith("OT ")) {
            // Drops the space after the prefix, so a kind of "OT 2.5" becomes "OT2.5".
            text = "OT" + kind.substring(3);
        } else {
            text = kind;
        }
        // A present or half day with a custom shift shows the shift, with its OT hours when it has overtime.
        if (custom != null && (lowerStatus.startsWith("present") || lowerStatus.equals("half day"))) {
            Float hours = Hours.parse(ot);
            // This check is case-sensitive on the original status. When the hours can't be parsed,
            // the label becomes the shift plus "+OT"; otherwise it becomes the shift, "+" and the
            // compact hours.
            text = status.endsWith("OT")
                    ? (hours == null ? custom + "+OT" : custom + "+" + Hours.compact(hours))
                    : custom;
        }
        // The option is joined with a space, for example "L" and "WFH" give "L WFH". When the
        // label is too wide, drawLabel can then shorten it back to "L".
        return option == null || option.isEmpty() ? text
                : text.isEmpty() ? option : text + " " + option;
    }

    /**
     * One month's cell contents, keyed by day of month.
     */
    static final class Month {
        /**
         * Holds only non-empty texts, so a missing key means the day has no label.
         */
        final Map<Integer, String> labels = new HashMap<>();
        final Set<Integer> notes = new HashSet<>();
        /**
         * Day → the stored note mark.
         */
        final Map<Integer, String> noteMarks = new HashMap<>();
        /**
         * The days carrying an advance or payment.
         */
        final Set<Integer> money = new HashSet<>();
        /**
         * The days carrying In / Out time.
         */
        final Set<Integer> time = new HashSet<>();
        /**
         * Filled from the keys of the day-off layer's holiday map.
         */
        final Set<Integer> holidays = new HashSet<>();
        final Set<Integer> weeklyOffs = new HashSet<>();
    }

    /**
     * The paints and colours the cell marks and the legend share.
     */
    static final class Painter {
        /**
         * Only alignment, boldness and stroke style are fixed here; colour, size and width are set
         * at draw time.
         */
        final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The note and holiday colours are fixed, while the mark and weekly-off colours come from
         * app resources.
         */
        final int noteColor = CellLook.NOTE;
        final int markColor;
        final int offColor;
        final int holidayColor = 0xFF8E24AA;
        final float density;

        Painter(Context context) {
            // The density converts every dp-based size in this class into pixels.
            density = context.getResources().getDisplayMetrics().density;
            label.setTextAlign(Paint.Align.CENTER);
            label.setFakeBoldText(true);
            mark.setTextAlign(Paint.Align.CENTER);
            ring.setStyle(Paint.Style.STROKE);
            markColor = ContextCompat.getColor(context, R.color.sign_in);
            offColor = ContextCompat.getColor(context, R.color.gray);
        }
    }

    private static void dot(Canvas canvas, Painter painter, float cx, float cy, float radius, int color, boolean filled) {
        dot(canvas, painter.dot, painter.ring, cx, cy, radius, color, filled, painter.density);
    }

    /**
     * A filled dot with a white rim, or an open ring drawn in the colour over a wider white ring.
     */
    private static void dot(Canvas canvas, Paint dotPaint, Paint ringPaint, float cx, float cy, float radius,
                            int color, boolean filled, float density) {
        // Resets the ring paint to white first, since a previous open ring left it in the mark
        // colour.
        ringPaint.setColor(0xFFFFFFFF);
        ringPaint.setStrokeWidth(Math.max(1f, 0.8f * density));
        // A filled mark is a coloured disc outlined in white at the same radius.
        if (filled) {
            dotPaint.setColor(color);
            canvas.drawCircle(cx, cy, radius, dotPaint);
            canvas.drawCircle(cx, cy, radius, ringPaint);
        } else {
            // An open mark is a wide white stroke with a narrower coloured stroke on top, both at
            // 85% of the radius.
            ringPaint.setStrokeWidth(Math.max(1.5f, 1.6f * density));
            canvas.drawCircle(cx, cy, radius * 0.85f, ringPaint);
            ringPaint.setColor(color);
            ringPaint.setStrokeWidth(Math.max(1f, 1f * density));
            canvas.drawCircle(cx, cy, radius * 0.85f, ringPaint);
        }
    }

    /**
     * Sizes the label paint down from 8dp in half-dp steps until the text fits; null when it doesn't fit at 5dp.
     */
    private static String fit(Painter painter, String text, float maxWidth, float maxHeight) {
        // Starts at the smaller of 8dp and 55% of the cell height. At density 2 with a 20px-high
        // cell, it tries 11 and 10 and then gives up. If 55% of the height is below 5dp, the loop
        // never runs and the result is null.
        float size = Math.min(8f * painter.density, maxHeight * 0.55f);
        float floor = 5f * painter.density;
        while (size >= floor) {
            painter.label.setTextSize(size);
            if (painter.label.measureText(text) <= maxWidth) return text;
            size -= 0.5f * painter.density;
        }
        return null;
    }

    /**
     * A RuntimeException partway through returns the Month as filled so far, so earlier parts such
     * as notes can still show.
     */
    private static Month readMonth(Context context, String subject, int year, int monthNumber,
                                   Map<Integer, String> statuses, AttendanceColors colors, ShiftLabels shiftLabels) {
        Month out = new Month();
        // The same month key addresses notes, note marks, layers and OT hours.
        String monthYear = YearOverview.monthYear(year, monthNumber);
        try {
            for (String key : Repositories.attendance().getAllNotesTemp(monthYear, subject)) {
                Integer day = day(key);
                if (day != null) out.notes.add(day);
            }
            // Entries with an invalid day or a null mark are skipped.
            for (Map.Entry<String, String> entry : SubjectDBHandler.getInstance(context)
                    .noteMarks(monthYear, subject).entrySet()) {
                Integer day = day(entry.getKey());
                if (day == null || entry.getValue() == null) continue;
                out.noteMarks.put(day, entry.getValue());
            }
            // clear() drops today's time fields before the anchor is set; months are zero-based in
            // Calendar, so the anchor is the 1st of this month.
            Calendar anchor = Calendar.getInstance();
            anchor.clear();
            anchor.set(year, monthNumber - 1, 1);
            CalendarMonthLayers layers = CalendarMonthLayers.read(context, subject, anchor, monthYear);
            // Without layers these become empty maps, so custom shift and option lookups return
            // null instead of failing.
            Map<String, String> customShifts = layers == null
                    ? Collections.emptyMap() : layers.customShifts;
            Map<String, String> options = layers == null
                    ? Collections.emptyMap() : layers.optionLabels;
            if (layers != null) {
                addDays(out.money, layers.money);
                addDays(out.time, layers.time);
                if (layers.daysOff != null) {
                    addDays(out.holidays, layers.daysOff.holidays.keySet());
                    addDays(out.weeklyOffs, layers.daysOff.weeklyOffs);
                }
            }
            for (Map.Entry<Integer, String> entry : statuses.entrySet()) {
                // Status keys are ints, but the layer maps use strings, so the day is converted
                // before the lookups.
                String key = String.valueOf(entry.getKey());
                String text = label(monthYear, subject, key, entry.getValue(),
                        customShifts.get(key), options.get(key), colors, shiftLabels);
                if (!text.isEmpty()) out.labels.put(entry.getKey(), text);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Year overview: a month's details not read; its colours show", e);
        }
        return out;
    }

    /**
     * The year's cell contents, one entry per month; null when they couldn't be read.
     */
    static List<Month> readYear(Context context, String subject, int year,
                                List<Map<Integer, String>> months) {
        try {
            List<Month> out = new ArrayList<>();
            // Colours and shift labels are read once and reused for all twelve months.
            AttendanceColors colors = DisplayPrefs.colors(context);
            ShiftLabels shiftLabels = DisplayPrefs.shiftLabels(context);
            for (int month = 1; month <= 12; month++) {
                // A null or short months list gives empty statuses for the missing months; a
                // successful result always has twelve entries.
                Map<Integer, String> statuses = months != null && months.size() >= month
                        ? months.get(month - 1) : Collections.emptyMap();
                out.add(readMonth(context, subject, year, month, statuses, colors, shiftLabels));
            }
            return out;
        } catch (RuntimeException e) {
            Log.w(TAG, "Year overview: the days' details not read; the colours show", e);
            return null;
        }
    }

    static List<Month> readYear(ScreenFragment fragment, String subject, int year,
                                List<Map<Integer, String>> months) {
        try {
            // Uses the application context for every read.
            return readYear(fragment.getApplicationContext(), subject, year, months);
        } catch (RuntimeException e) {
            Log.w(TAG, "Year overview: the days' details not read; the colours show", e);
            return null;
        }
    }

    /**
     * The legend's sample cell, drawn the cells' own way. kind 0 is a label, 1 the note dot, 2 the money dot,
     * 3 the time ring, 4 the holiday ring, any other the weekly off's wash.
     */
    private static final class Sample extends Drawable {
        private final Painter painter;
        private final int kind;
        private final String text;
        private final RectF cell = new RectF();
        private final Paint square = new Paint(Paint.ANTI_ALIAS_FLAG);

        Sample(Painter painter, int kind, String text) {
            this.painter = painter;
            this.kind = kind;
            this.text = text;
        }

        @Override
        public void draw(Canvas c) {
            // Takes its size from the bounds on each draw, so the sample follows its view's size.
            cell.set(getBounds());
            float radius = cell.width() * 0.18f;
            // A throwaway one-day Month lets the sample go through the real drawing functions for
            // day 1.
            Month details = new Month();
            // Green is the sample fill; the holiday and weekly-off kinds clear it to take the
            // uncoloured path.
            Integer fill = 0xFF4CAF50;
            switch (kind) {
                case 0:
                    details.labels.put(1, text);
                    break;
                case 1:
                    details.notes.add(1);
                    break;
                case 2:
                    details.money.add(1);
                    break;
                case 3:
                    details.time.add(1);
                    break;
                case 4:
                    details.holidays.add(1);
                    fill = null;
                    break;
                default:
                    details.weeklyOffs.add(1);
                    fill = null;
            }
            if (fill != null) {
                square.setColor(fill);
                c.drawRoundRect(cell, radius, radius, square);
                YearDayMarks.drawMarks(c, painter, details, 1, cell, fill);
            } else {
                YearDayMarks.drawUnmarked(c, painter, details, 1, cell, radius);
            }
        }

        /**
         * Alpha and colour filters are ignored, so the sample always draws at full strength.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the corners are rounded and the unmarked samples are
            // mostly transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Builds one legend line: an 18dp square view with the sample as background, followed by its
     * text.
     */
    private static View row(Context context, Drawable sample, String label) {
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(0, Math.round(2f * density), 0, Math.round(2f * density));
        View icon = new View(context);
        icon.setBackground(sample);
        int size = Math.round(18f * density);
        line.addView(icon, new LinearLayout.LayoutParams(size, size));
        TextView text = new TextView(context);
        text.setText(label);
        text.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
        text.setTextSize(14f);
        text.setTypeface(SafeFonts.get(context, R.font.source_sans_pro));
        text.setPadding(Math.round(6f * density), 0, 0, 0);
        // Zero width with weight 1 gives the text all the remaining width, so long descriptions
        // wrap beside the icon.
        line.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return line;
    }
}
