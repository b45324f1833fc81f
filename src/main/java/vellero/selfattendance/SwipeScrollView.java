/*
 * Extends NestedScrollView to detect horizontal page swipes while still scrolling vertically.
 * dispatchTouchEvent sees every event before the children do: DOWN records the start point, and
 * MOVE locks sideways once horizontal travel clearly dominates. Once locked, onInterceptTouchEvent
 * takes the gesture from the children and onTouchEvent consumes it so nothing scrolls. On UP,
 * travel past minSwipe posts the listener. Nothing is reported and nothing locks until setOnSwipe
 * has supplied a listener, and a second finger cancels tracking.
 */
package vellero.selfattendance;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.core.widget.NestedScrollView;

public class SwipeScrollView extends NestedScrollView {

    /** Horizontal travel, in dp, that counts as a page swipe. */
    static final int MIN_SWIPE_DP = 60;

    private final int touchSlop;
    private final float minSwipe;
    private float downX;
    private float downY;
    private boolean tracking;
    private boolean sideways;
    private OnSwipe onSwipe;

    public interface OnSwipe {
        /** @param leftward true for a right-to-left swipe */
        void swiped(boolean leftward);
    }

    public SwipeScrollView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Converts the dp threshold to pixels; for example, at density 2.75 the threshold is 165
        // px.
        minSwipe = MIN_SWIPE_DP * context.getResources().getDisplayMetrics().density;
    }

    public SwipeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        minSwipe = MIN_SWIPE_DP * context.getResources().getDisplayMetrics().density;
    }

    public SwipeScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        minSwipe = MIN_SWIPE_DP * context.getResources().getDisplayMetrics().density;
    }

    /** True once a drag reads as left/right rather than up/down. */
    static boolean isSideways(float dx, float dy, float slop) {
        // Needs more than twice the slop horizontally and 1.5 times the vertical travel. With slop
        // 16 and dx 40, dy 20 passes (40 > 32 and 40 > 30), but dy 30 fails (40 is not more than
        // 45).
        return Math.abs(dx) > slop * 2 && Math.abs(dx) > Math.abs(dy) * 1.5f;
    }

    /** Whether a finger travel counts as a page swipe. */
    static boolean isSwipe(float dx, float dy, float minSwipe) {
        // The ratio here is looser than in isSideways, so a swipe can fire on UP even if the drag
        // never locked as sideways.
        return Math.abs(dx) >= minSwipe && Math.abs(dx) > Math.abs(dy);
    }

    public void setOnSwipe(OnSwipe listener) {
        this.onSwipe = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                tracking = true;
                sideways = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The check stops once sideways is locked, and it is skipped when no listener is
                // set.
                if (tracking && onSwipe != null && !sideways) {
                    float dx = ev.getX() - downX;
                    float dy = ev.getY() - downY;
                    if (isSideways(dx, dy, touchSlop)) {
                        sideways = true;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger stops tracking and unlocks, so a pinch or two-finger gesture
                // never counts as a page swipe.
                tracking = false;
                sideways = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                break;
            case MotionEvent.ACTION_UP:
                if (tracking && onSwipe != null) {
                    float dx = ev.getX() - downX;
                    float dy = ev.getY() - downY;
                    if (isSwipe(dx, dy, minSwipe)) {
                        // A swipe is leftward when the finger ends to the left of where it
                        // started.
                        boolean leftward = ev.getX() < downX;
                        // Posting runs the callback after this touch dispatch has finished.
                        post(() -> onSwipe.swiped(leftward));
                    }
                }
                tracking = false;
                break;
        }
        // The superclass always gets the event, so vertical scrolling and child clicks work as
        // usual while no swipe is locked.
        boolean handled = super.dispatchTouchEvent(ev);
        // The lock is cleared only after super has dispatched UP or CANCEL, so the intercept and
        // touch handlers still see it for that final event.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP
                || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            sideways = false;
        }
        return handled;
    }

    /** Once a sideways swipe is locked, take the touch away from children. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked, this returns true and the children stop receiving the gesture.
        return sideways || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Consuming the events while locked keeps NestedScrollView from scrolling during a
        // horizontal swipe.
        if (sideways) {
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
