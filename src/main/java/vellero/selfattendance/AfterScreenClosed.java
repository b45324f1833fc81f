package vellero.selfattendance;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs something once any screen that is currently closing has gone from
 * display.
 *
 * If nothing is closing, the work runs on a later main-thread turn rather than
 * straight away. If a closing view never detaches, a fallback runs the work
 * after {@link #WAIT_MOST_MS}, so it is never lost.
 */
final class AfterScreenClosed {

    /** Longest wait for the closing views to detach before running anyway. */
    static final long WAIT_MOST_MS = 1000L;

    private AfterScreenClosed() {}

    /** The views of every screen that is asked to close and still on display. */
    static List<View> closingViews(FragmentManager fragmentManager) {
        // Only screens whose isFinishing is true count. A missing view, or one already off the
        // window, has nothing left to detach, so it is not waited on.
        List<View> views = new ArrayList<>();
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof ScreenFragment && ((ScreenFragment) fragment).isFinishing()) {
                View view = fragment.getView();
                if (view != null && view.isAttachedToWindow()) {
                    views.add(view);
                }
            }
        }
        return views;
    }

    /**
     * Runs {@code then} once no screen is closing — on a later turn if none is,
     * otherwise once the closing views have detached.
     */
    static void run(FragmentManager fragmentManager, Runnable then) {
        whenGone(closingViews(fragmentManager), then);
    }

    /**
     * Runs {@code then} once every view in {@code views} has detached from its
     * window, or after {@link #WAIT_MOST_MS} if one never does. Runs on a
     * later main-thread turn even when all the views are already gone.
     */
    static void whenGone(List<View> views, Runnable then) {
        // Always the main looper, so then runs on the main thread whichever thread calls this.
        final Handler handler = new Handler(Looper.getMainLooper());
        final List<View> waiting = new ArrayList<>();
        final List<View.OnAttachStateChangeListener> listeners = new ArrayList<>();

        final Runnable once = new Runnable() {
            private boolean ran;

            @Override
            public void run() {
                // Cannot fire twice: the last listener detaching and the
                // fallback both get here through this flag.
                if (ran) return;
                ran = true;
                // Drops the pending fallback so it does not stay queued once the work has run.
                handler.removeCallbacks(this);
                // waiting and listeners are parallel lists: index i of one pairs with index i of
                // the other. Any listeners still here belong to views that never detached.
                for (int i = 0; i < waiting.size(); i++) {
                    waiting.get(i).removeOnAttachStateChangeListener(listeners.get(i));
                }
                waiting.clear();
                listeners.clear();
                then.run();
            }
        };

        for (View view : views) {
            // A view listed twice would leave an entry in waiting that no detach removes, so
            // duplicates are skipped.
            if (view == null || !view.isAttachedToWindow() || waiting.contains(view)) {
                continue;
            }
            View.OnAttachStateChangeListener listener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View attached) {
                }

                @Override
                public void onViewDetachedFromWindow(View detached) {
                    // Removed at once so a later reattach and detach of the same view does not
                    // post again.
                    detached.removeOnAttachStateChangeListener(this);
                    int at = waiting.indexOf(detached);
                    // Not found when the fallback already ran and cleared both lists.
                    if (at >= 0) {
                        waiting.remove(at);
                        listeners.remove(at);
                    }
                    // Posted rather than run, so then starts after the detach in progress has
                    // finished.
                    if (waiting.isEmpty()) handler.post(once);
                }
            };
            view.addOnAttachStateChangeListener(listener);
            waiting.add(view);
            listeners.add(listener);
        }

        if (waiting.isEmpty()) {
            // Nothing to wait for; yield one turn so the caller's own
            // still-running work finishes first.
            handler.post(once);
        } else {
            handler.postDelayed(once, WAIT_MOST_MS);
        }
    }
}
