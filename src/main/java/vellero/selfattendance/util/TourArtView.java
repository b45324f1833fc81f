package vellero.selfattendance.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import vellero.selfattendance.R;

/**
 * The app tour's picture for each page: one plain solid shape per page in the tour's accent
 * colour (placeholder art).
 */
public class TourArtView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int scene;

    public TourArtView(Context context) {
        this(context, null);
    }

    public TourArtView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.tour_accent));
    }

    /** Whether the art should stay without motion; the placeholder shapes never move. */
    public void setStill(boolean still) {
    }

    /** The page whose shape is drawn. */
    public void setScene(int scene) {
        this.scene = scene;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) * 0.38f;
        path.reset();
        switch (scene % 7) {
            case 0: // a circle
                canvas.drawCircle(cx, cy, r, paint);
                return;
            case 1: // a square
                canvas.drawRect(cx - r, cy - r, cx + r, cy + r, paint);
                return;
            case 2: // a triangle
                path.moveTo(cx, cy - r);
                path.lineTo(cx + r, cy + r);
                path.lineTo(cx - r, cy + r);
                break;
            case 3: // a diamond
                path.moveTo(cx, cy - r);
                path.lineTo(cx + r, cy);
                path.lineTo(cx, cy + r);
                path.lineTo(cx - r, cy);
                break;
            case 4: // a rounded rectangle
                canvas.drawRoundRect(cx - r, cy - r * 0.7f, cx + r, cy + r * 0.7f, r * 0.3f, r * 0.3f, paint);
                return;
            case 5: // a hexagon
                for (int i = 0; i < 6; i++) {
                    double a = Math.PI / 3 * i;
                    float x = cx + (float) (r * Math.cos(a)), y = cy + (float) (r * Math.sin(a));
                    if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                }
                break;
            default: // an oval
                canvas.drawOval(cx - r, cy - r * 0.75f, cx + r, cy + r * 0.75f, paint);
                return;
        }
        path.close();
        canvas.drawPath(path, paint);
    }
}
