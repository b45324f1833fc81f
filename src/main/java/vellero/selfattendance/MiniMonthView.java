package vellero.selfattendance;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

import vellero.selfattendance.domain.AttendanceColors;
import vellero.selfattendance.domain.CellLook;
import vellero.selfattendance.domain.ShiftLabels;

/**
 * One month of the year overview as a small grid, a week to a row from Sunday: each day cell is
 * filled with its status colour and carries the marks YearDayMarks paints; today is outlined.
 */
public class MiniMonthView extends View {
    private final YearDayMarks.Painter painter;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF cell = new RectF();
    private int year, month;
    private Map<Integer, String> statuses = Collections.emptyMap();
    private AttendanceColors colors = AttendanceColors.LEGACY;
    private ShiftLabels shiftLabels;
    private int todayDay;
    private YearDayMarks.Month marks;

    public MiniMonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        painter = new YearDayMarks.Painter(context);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(1.5f * painter.density);
        outline.setColor(0xFF1976D2);
    }

    /** month is 1 to 12; statuses are keyed by day of month. */
    void bind(int year, int month, Map<Integer, String> statuses, AttendanceColors colors,
              ShiftLabels shiftLabels, Calendar today) {
        this.year = year;
        this.month = month;
        this.statuses = statuses == null ? Collections.emptyMap() : statuses;
        this.colors = colors;
        this.shiftLabels = shiftLabels;
        todayDay = today.get(Calendar.YEAR) == year && today.get(Calendar.MONTH) == month - 1
                ? today.get(Calendar.DAY_OF_MONTH) : 0;
        invalidate();
    }

    void setMarks(YearDayMarks.Month marks) {
        this.marks = marks;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        setMeasuredDimension(width, width * 6 / 7);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (month == 0) return;
        Calendar first = Calendar.getInstance();
        first.clear();
        first.set(year, month - 1, 1);
        int offset = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        float size = getWidth() / 7f;
        float gap = size * 0.08f;
        float radius = size * 0.18f;
        for (int day = 1; day <= days; day++) {
            int index = offset + day - 1;
            float left = (index % 7) * size, top = (index / 7) * size;
            cell.set(left + gap, top + gap, left + size - gap, top + size - gap);
            String status = statuses.get(day);
            Integer color = status == null ? null : CellLook.of(status, null, colors, shiftLabels).fill;
            if (color != null) {
                fill.setColor(color);
                canvas.drawRoundRect(cell, radius, radius, fill);
            } else {
                YearDayMarks.drawUnmarked(canvas, painter, marks, day, cell, radius);
            }
            YearDayMarks.drawMarks(canvas, painter, marks, day, cell, color);
            if (day == todayDay) canvas.drawRoundRect(cell, radius, radius, outline);
        }
    }
}
