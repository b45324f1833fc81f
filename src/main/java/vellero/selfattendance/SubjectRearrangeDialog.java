/*
 * Shows a dialog where the user reorders a copy of the subject names by dragging a handle, tapping
 * arrow buttons or using screen-reader actions. Every one of these paths ends in Rows.move, which
 * reorders the shared list in place and notifies the RecyclerView. Done saves that list with
 * SubjectOrder.saveManual, writes sort_method "manual" to the prefs file, then runs the host's
 * callback. Cancel discards the copy, and the caller's list is never changed.
 */
package vellero.selfattendance;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vellero.selfattendance.repository.SubjectOrder;

/**
 * "Rearrange subjects": a dialog listing every subject with a drag handle and
 * Move Up/Move Down buttons; tapping Done saves the list as the home-screen order.
 */
final class SubjectRearrangeDialog {

    private SubjectRearrangeDialog() {
    }

    /** Runs after the order has been saved. */
    interface Saved {
        /**
         * Called only after both the save and the preference write finished without a
         * RuntimeException.
         */
        void run();
    }

    /**
     * @param names subject display names in their current screen order
     * @param saved additional UI work for the host
     */
    static void show(Activity activity, List<String> names, Saved saved) {
        // Nothing to arrange with fewer than two subjects.
        if (names == null || names.size() < 2) {
            // A null list or fewer than two names shows this toast instead of the dialog, and the
            // Saved callback never runs.
            Toast.makeText(activity, "Add another subject to arrange them.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The adapter and the Done handler both hold this one list, so what Done saves is exactly
        // the order shown on screen.
        List<String> order = new ArrayList<>(names);

        LinearLayout body = PromptParts.box(activity);
        body.addView(PromptParts.intro(activity,
                "Drag a subject by its handle, or use the arrows. The home list keeps "
                        + "this order until you choose another one in Sort."));

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The drag callback is created before the adapter, and the adapter needs the
        // ItemTouchHelper that wraps the callback, so the callback reaches the adapter through
        // this array, which is filled when the adapter is set.
        Rows[] holder = new Rows[1];
        // Drag starts from the handle only; long-press drag is off.
        ItemTouchHelper touch = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean isLongPressDragEnabled() {
                // Long-press drag is turned off; drags begin only from the handle's touch listener
                // calling startDrag.
                return false;
            }

            @Override
            public boolean onMove(RecyclerView rv,
                                  RecyclerView.ViewHolder from,
                                  RecyclerView.ViewHolder to) {
                // Positions can be NO_POSITION (-1) while a layout is pending; move treats those
                // as no-ops.
                holder[0].move(from.getBindingAdapterPosition(), to.getBindingAdapterPosition());
                return true;
            }

            // Swipe directions are 0, so this is never called.
            @Override
            public void onSwiped(RecyclerView.ViewHolder vh, int direction) {
            }
        });
        list.setAdapter(holder[0] = new Rows(activity, order, touch));
        touch.attachToRecyclerView(list);
        // List height is 56dp per row plus 8dp, capped at half the screen height. For example,
        // with dp values of 112 and 16 px and a 1600 px screen, 5 rows give 576 px, and 10 rows
        // give 1136 px, which is capped to 800 px and the list scrolls.
        int rowHeight = AppPrompt.dp(activity, 56);
        int cap = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.5f);
        body.addView(list, new LinearLayout.LayoutParams(-1,
                Math.min(cap, rowHeight * order.size() + AppPrompt.dp(activity, 8))));

        new AppPrompt(activity)
                .setTitle("Rearrange subjects")
                .setIcon(R.drawable.ic_drag_handle)
                .setView(body)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Done", (d, w) -> {
                    try {
                        // Saving comes first, so if it throws, the preference stays unchanged and
                        // the host callback does not run.
                        SubjectOrder.saveManual(activity, order);
                        activity.getSharedPreferences("prefs", android.content.Context.MODE_PRIVATE)
                                .edit().putString("sort_method", "manual").apply();
                        // A null callback is allowed; the order and preference are still saved.
                        if (saved != null) saved.run();
                    } catch (RuntimeException e) {
                        Toast.makeText(activity,
                                "Couldn't save the order. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    /**
     * Draggable rows; the mutable list backs the adapter directly.
     */
    private static final class Rows extends RecyclerView.Adapter<Rows.Holder> {

        private final Activity activity;
        /**
         * This is the same list object the dialog's Done handler saves, not a copy.
         */
        private final List<String> names;
        private final ItemTouchHelper drag;

        Rows(Activity activity, List<String> names, ItemTouchHelper drag) {
            this.activity = activity;
            this.names = names;
            this.drag = drag;
        }

        @Override
        public int getItemCount() {
            return names.size();
        }

        /**
         * Indexes outside the list, negative values and from == to return without change, so
         * arrows at the edges and NO_POSITION do nothing. Adjacent swaps shift the items in
         * between by one: moving 0 to 3 on [A,B,C,D] gives [B,C,D,A].
         */
        void move(int from, int to) {
            if (from < 0 || to < 0 || from >= names.size() || to >= names.size() || from == to) {
                return;
            }
            if (from < to) {
                for (int i = from; i < to; i++) Collections.swap(names, i, i + 1);
            } else {
                for (int i = from; i > to; i--) Collections.swap(names, i, i - 1);
            }
            // notifyItemMoved animates the row. The range change then rebinds every row between
            // the two ends, for example positions 1 to 3 when moving from 3 to 1, so their arrows
            // and position text match their new places. The payload goes to the default bind,
            // which ignores it and does a full bind.
            notifyItemMoved(from, to);
            // Rebind the shifted rows so their positions and arrows refresh.
            notifyItemRangeChanged(Math.min(from, to), Math.abs(from - to) + 1, "moved");
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(activity);
        }

        @Override
        public void onBindViewHolder(Holder h, int position) {
            String name = names.get(position);
            h.name.setText(name);
            // Up is disabled and dimmed to 0.3 on the first row, and Down on the last row.
            h.up.setEnabled(position > 0);
            h.up.setAlpha(position > 0 ? 1f : 0.3f);
            h.down.setEnabled(position < names.size() - 1);
            h.down.setAlpha(position < names.size() - 1 ? 1f : 0.3f);
            // Each arrow names the subject it moves.
            h.up.setContentDescription("Move " + name + " up");
            h.down.setContentDescription("Move " + name + " down");
            // The position is read at click time rather than captured at bind time, because the
            // row may have moved since it was bound.
            h.up.setOnClickListener(v -> {
                int p = h.getBindingAdapterPosition();
                move(p, p - 1);
            });
            h.down.setOnClickListener(v -> {
                int p = h.getBindingAdapterPosition();
                move(p, p + 1);
            });
            // Touching the handle starts a drag right away.
            h.handle.setOnTouchListener((v, event) -> {
                // Drag begins on the first touch of the handle. Returning false leaves the event
                // to continue through normal handling.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    drag.startDrag(h);
                }
                return false;
            });
            // Screen readers read the row as one item with its position.
            h.itemView.setContentDescription(
                    name + ", " + (position + 1) + " of " + names.size());
            // Drop the actions from the last bind before adding the ones that fit this position.
            ViewCompat.removeAccessibilityAction(h.itemView, h.upAction);
            ViewCompat.removeAccessibilityAction(h.itemView, h.downAction);
            // -1 records that no Move up action is registered on the first row. The same applies
            // to Move down on the last row.
            h.upAction = position > 0
                    ? ViewCompat.addAccessibilityAction(h.itemView, "Move up",
                    (v, args) -> {
                        int p = h.getBindingAdapterPosition();
                        move(p, p - 1);
                        return true;
                    })
                    : -1;
            h.downAction = position < names.size() - 1
                    ? ViewCompat.addAccessibilityAction(h.itemView, "Move down",
                    (v, args) -> {
                        int p = h.getBindingAdapterPosition();
                        move(p, p + 1);
                        return true;
                    })
                    : -1;
        }

        /**
         * Builds each row in code: a handle, a name that fills the remaining width, then up and
         * down arrows, each icon in a 40dp square. The row is 48dp tall, with 8dp side margins and
         * 4dp above and below.
         */
        static final class Holder extends RecyclerView.ViewHolder {

            final ImageView handle;
            final TextView name;
            final ImageView up;
            final ImageView down;
            // Custom accessibility action ids registered on the row, so repeated binds can drop the
            // stale one before adding a fresh one. -1 = none.
            int upAction = -1;
            int downAction = -1;

            Holder(Activity a) {
                super(new LinearLayout(a));
                LinearLayout root = (LinearLayout) itemView;
                root.setOrientation(LinearLayout.HORIZONTAL);
                root.setGravity(Gravity.CENTER_VERTICAL);
                root.setBackgroundResource(R.drawable.subject_row_border);
                int margin = AppPrompt.dp(a, 4);
                RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(-1,
                        AppPrompt.dp(a, 48));
                lp.setMargins(AppPrompt.dp(a, 8), margin, AppPrompt.dp(a, 8), margin);
                root.setLayoutParams(lp);

                int touch = AppPrompt.dp(a, 40);
                handle = image(a, R.drawable.ic_drag_handle);
                // Decorative: the row itself is announced.
                handle.setContentDescription(null);
                handle.setImportantForAccessibility(ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO);
                root.addView(handle, new LinearLayout.LayoutParams(touch, touch));

                name = new TextView(a);
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                name.setTypeface(AppPrompt.font(a), Typeface.BOLD);
                name.setTextColor(ContextCompat.getColor(a, R.color.text_primary));
                name.setSingleLine(true);
                name.setEllipsize(TextUtils.TruncateAt.END);
                // The row's content description already carries the name.
                name.setImportantForAccessibility(TextView.IMPORTANT_FOR_ACCESSIBILITY_NO);
                // Zero width with weight 1 makes the name take whatever width the icons leave;
                // long names are cut with an ellipsis.
                root.addView(name, new LinearLayout.LayoutParams(0, -2, 1));

                up = image(a, R.drawable.ic_move_up);
                down = image(a, R.drawable.ic_move_down);
                root.addView(up, new LinearLayout.LayoutParams(touch, touch));
                root.addView(down, new LinearLayout.LayoutParams(touch, touch));

                // Announce the row as a button.
                ViewCompat.setAccessibilityDelegate(root, new AccessibilityDelegateCompat() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host,
                                                                  AccessibilityNodeInfoCompat info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        // Reporting the Button class makes screen readers announce the row as a
                        // button.
                        info.setClassName(Button.class.getName());
                    }
                });
            }

            /**
             * Gives the icon the theme's borderless selectable background when the attribute
             * resolves to a resource. A resourceId of 0 (for example, a plain colour value) leaves
             * the icon without a background.
             */
            private static ImageView image(Activity a, int resource) {
                ImageView v = new ImageView(a);
                v.setImageResource(resource);
                v.setScaleType(ImageView.ScaleType.CENTER);
                TypedValue out = new TypedValue();
                if (a.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless,
                        out, true) && out.resourceId != 0) {
                    v.setBackgroundResource(out.resourceId);
                }
                return v;
            }
        }
    }
}
