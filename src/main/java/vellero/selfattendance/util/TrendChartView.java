/*
 * Draws an animated bar chart on the canvas from a float array, with optional labels under the
 * bars. setData stores the values, labels and colors, then runs an animator that moves
 * animFraction from 0 to 1 and redraws on each step. onDraw scales every bar to the largest value
 * and multiplies its height by animFraction, so the bars grow in. If there are no values it draws
 * nothing, and if no value is above zero it shows placeholder text instead.
 */
package vellero.selfattendance.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.text.DecimalFormat;

/**
 * A lightweight, animated bar chart drawn directly on the canvas – no third-party chart
 * library. Bars grow up from the baseline; value labels sit just above each bar and
 * optional x-axis labels sit below. Animates on every setData() call.
 */
public class TrendChartView extends View {

    private float[] values = new float[0];
    private String[] labels = new String[0];
    private String valuePrefix = "";
    private String valueSuffix = "";
    /**
     * Multiplies every bar height in onDraw; setData's animator moves it from 0 to 1.
     */
    private float animFraction = 1f;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat valueFormat = new DecimalFormat("#,##0.#");

    public TrendChartView(Context context) {
        super(context);
        init();
    }

    public TrendChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Converts density-independent units to pixels, so on a density-2 screen dp(10) returns 20.
     */
    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    private void init() {
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTextSize(dp(10));
        valuePaint.setFakeBoldText(true);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(dp(10));
        labelPaint.setColor(Color.GRAY);
    }

    /**
     * Binds new data and animates the bars in. labels[i] may be null to skip
     * drawing a label under bar i.
     */
    public void setData(float[] values, String[] labels, int barColor, int valueColor,
                        String valuePrefix, String valueSuffix) {
        this.values = values;
        this.labels = labels;
        this.valuePrefix = valuePrefix;
        this.valueSuffix = valueSuffix;
        barPaint.setColor(barColor);
        valuePaint.setColor(valueColor);

        // The fraction rises from 0 to 1 over 550 ms and slows near the end; each update calls
        // invalidate so onDraw repaints with the new height.
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(550);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(a -> {
            animFraction = (float) a.getAnimatedValue();
            invalidate();
        });
        anim.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (values.length == 0) return;

        float w = getWidth();
        float h = getHeight();
        float labelBlock = dp(16);
        float valueBlock = dp(13);
        // The bottom 16dp holds the x-axis labels and the top 13dp leaves room for the value text
        // above the tallest bar. For h=200 the baseline sits at 184 and bars can reach 171 high.
        float chartBottom = h - labelBlock;
        float chartHeight = chartBottom - valueBlock;

        float max = 0f;
        for (float v : values) if (v > max) max = v;
        // This happens only if every value is zero or negative. The text size is set back
        // afterwards because labelPaint is shared with the axis labels.
        if (max <= 0) {
            labelPaint.setTextSize(dp(11));
            canvas.drawText("No data yet", w / 2f, h / 2f, labelPaint);
            labelPaint.setTextSize(dp(10));
            return;
        }

        // Each value gets an equal column with a bar 45% of its width, centred. For w=300 and 5
        // values that gives 60px columns and 27px bars centred at 30, 90 and so on.
        float colWidth = w / values.length;
        float barWidth = colWidth * 0.45f;
        float corner = dp(3);

        for (int i = 0; i < values.length; i++) {
            float cx = i * colWidth + colWidth / 2f;
            // For value 5, max 10 and chartHeight 100, the bar is 50px tall once animFraction
            // reaches 1.
            float barHeight = (values[i] / max) * chartHeight * animFraction;
            if (values[i] > 0 && barHeight < dp(2)) barHeight = dp(2); // keep tiny bars visible

            RectF rect = new RectF(cx - barWidth / 2f, chartBottom - barHeight,
                    cx + barWidth / 2f, chartBottom);
            canvas.drawRoundRect(rect, corner, corner, barPaint);
            canvas.drawText(valuePrefix + valueFormat.format(values[i]) + valueSuffix,
                    cx, chartBottom - barHeight - dp(3), valuePaint);

            // Labels may be null or shorter than values; a missing entry just leaves that bar
            // without an axis label.
            if (labels != null && i < labels.length && labels[i] != null) {
                canvas.drawText(labels[i], cx, h - dp(4), labelPaint);
            }
        }
    }
}
