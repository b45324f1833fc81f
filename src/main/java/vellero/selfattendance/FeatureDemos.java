/*
 * Adds a "See how it works" link under matching section titles in a settings sheet, and opens an
 * animated demo of that feature in a dialog when the link is tapped. addLinks goes through the
 * DEMOS table and, for each entry, searches the sheet's view tree with findTitle for a TextView
 * whose text exactly matches the entry's title. For each title it finds, it picks an anchor view
 * and inserts a link built by link into the anchor's LinearLayout parent. Tapping a link calls
 * show, which puts a FeatureDemoView above the caption and displays them in an AppPrompt. The
 * DEMOS table is the only state, and it is read-only.
 */
package vellero.selfattendance;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Adds a "See how it works" link under each section title in an options sheet, opening a small
 * animated mock of that feature in a dialog.
 *
 * <p>The title {@link TextView} is found by its text and the link is added as a sibling. The demos
 * themselves are drawn by {@link FeatureDemoView}.
 */
final class FeatureDemos {
    private FeatureDemos() {}

    /** One demo: the section title, the feature to draw, and a caption for the dialog. */
    static final class Demo {
        final String title;
        final FeatureDemoView.Feature feature;
        final String caption;

        Demo(String title, FeatureDemoView.Feature feature, String caption) {
            this.title = title;
            this.feature = feature;
            this.caption = caption;
        }
    }

    /**
     * Links are inserted in this order. Each title must match the sheet's text exactly, character
     * for character, or that entry gets no link.
     */
    static final Demo[] DEMOS = {
            new Demo("Calendar Day Menu", FeatureDemoView.Feature.DAY_MENU,
                    "Untick an option here and it no longer shows when you tap a day on the calendar."),
            new Demo("Attendance Options", FeatureDemoView.Feature.OPTIONS,
                    "Add your own options, like Work From Home. Tap a day and pick one: the day counts as you set it."),
            new Demo("Dark Mode", FeatureDemoView.Feature.DARK_MODE,
                    "Turn it on and the whole app switches to dark colours, easier on the eyes at night."),
            new Demo("Daily Reminder", FeatureDemoView.Feature.REMINDER,
                    "At your chosen time, a notification asks you to mark today, if you haven't yet."),
            new Demo("Home Screen Widget", FeatureDemoView.Feature.WIDGET,
                    "See and mark today's attendance from your phone's home screen, without opening the app."),
            new Demo("Weekly Off Days", FeatureDemoView.Feature.WEEKLY_OFF,
                    "Your off days are greyed out on the calendar, and the reminder doesn't ask about them."),
            new Demo("Holidays", FeatureDemoView.Feature.HOLIDAYS,
                    "Add a holiday and it shows on the calendar with its name. No work is needed that day."),
            new Demo("Attendance Target", FeatureDemoView.Feature.TARGET,
                    "Set a goal, like 75%. A subject below it shows its percentage in red."),
            new Demo("Fixed Break", FeatureDemoView.Feature.FIXED_BREAK,
                    "Your usual break is taken off the time between In and Out, so the hours worked are right."),
            new Demo("Shifts", FeatureDemoView.Feature.SHIFTS,
                    "Give each shift its hours. Pick a shift for a day and its In / Out time fills itself."),
            new Demo("Required Work", FeatureDemoView.Feature.REQUIRED_WORK,
                    "Set the hours of a normal day. Time beyond them shows as extra, and can be saved as overtime."),
            new Demo("Lock Attendance", FeatureDemoView.Feature.LOCK_ATTENDANCE,
                    "Only today can be marked: past days can't be changed by mistake."),
            new Demo("App Lock", FeatureDemoView.Feature.APP_LOCK,
                    "The app asks for your fingerprint, face or screen lock each time it opens."),
            new Demo("Prefer Note", FeatureDemoView.Feature.PREFER_NOTE,
                    "Tap a day that has a note: the note shows first, then the options."),
    };

    /** Attach demo links beneath every matching section title in {@code sheetRoot}. Safe to call on
     *  any sheet; sections without a demo are left alone. */
    static void addLinks(Activity activity, View sheetRoot) {
        // Each entry searches the whole tree again, so a sheet is walked once per demo.
        for (Demo demo : DEMOS) {
            TextView title = findTitle(sheetRoot, demo.title);
            // A sheet without this section is skipped, so the same table works for any sheet.
            if (title == null) continue;
            View anchor = title;
            // A title inside a horizontal row: attach the link to the row, so it lands on a line of
            // its own.
            if (title.getParent() instanceof LinearLayout
                    && ((LinearLayout) title.getParent()).getOrientation() == LinearLayout.HORIZONTAL) {
                // The link is then inserted relative to the row in the row's own parent, not next
                // to the title inside the row.
                anchor = (View) title.getParent();
            }
            // Insertion needs a LinearLayout parent. Under any other parent the section gets no
            // link.
            if (!(anchor.getParent() instanceof LinearLayout)) continue;
            // Example: an anchor at index 3 of 6 children gives index 5, which puts the link after
            // child 4. An anchor at index 4 of 5 gives min(6, 5) = 5, which appends the link at
            // the end.
            LinearLayout parent = (LinearLayout) anchor.getParent();
            // Insert after the view that follows the title.
            parent.addView(link(activity, demo), Math.min(parent.indexOfChild(anchor) + 2, parent.getChildCount()));
        }
    }

    /** Finds the first {@link TextView} under {@code root} whose text is exactly {@code title}. */
    static TextView findTitle(View root, String title) {
        // contentEquals compares characters, so styled title text still matches a plain String.
        if (root instanceof TextView && title.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        // The search is depth-first and checks each view before its children. It returns the first
        // match in child order.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTitle(group.getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static TextView link(Activity activity, Demo demo) {
        // Converts dp values to pixels. For example, at density 2.0, 6 dp becomes 12 px.
        float d = activity.getResources().getDisplayMetrics().density;
        TextView link = new TextView(activity);
        link.setText("See how it works");
        link.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        link.setTypeface(AppPrompt.font(activity));
        link.setTextColor(ContextCompat.getColor(activity, R.color.sign_in));
        link.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_play_demo, 0, 0, 0);
        link.setCompoundDrawablePadding((int) (6 * d));
        link.setGravity(Gravity.CENTER_VERTICAL);
        link.setPadding(0, (int) (6 * d), (int) (8 * d), (int) (2 * d));
        android.util.TypedValue ripple = new android.util.TypedValue();
        // The ripple background is set only when the theme resolves the attribute to a real
        // resource. Otherwise the link keeps no background.
        if (activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)
                && ripple.resourceId != 0) {
            link.setBackgroundResource(ripple.resourceId);
        }
        // Includes the section title, so screen readers can tell the links apart.
        link.setContentDescription("See how " + demo.title + " works");
        link.setOnClickListener(v -> show(activity, demo));
        // Uses LinearLayout params, because addLinks only ever inserts the link into a
        // LinearLayout.
        link.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return link;
    }

    /**
     * Builds a fresh preview and dialog on each tap. Nothing is kept between calls.
     */
    static void show(Activity activity, Demo demo) {
        float d = activity.getResources().getDisplayMetrics().density;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);

        FeatureDemoView preview = new FeatureDemoView(activity, demo.feature);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 8 dp side and bottom margins separate the preview from the dialog edges and from the
        // caption below it.
        previewParams.setMargins((int) (8 * d), 0, (int) (8 * d), (int) (8 * d));
        content.addView(preview, previewParams);
        content.addView(PromptParts.intro(activity, demo.caption));

        // The button has no listener of its own.
        new AppPrompt(activity)
                .setIcon(R.drawable.ic_play_demo)
                .setTitle(demo.title)
                .setView(content)
                .setPositiveButton("Got it", null)
                .show();
    }
}
