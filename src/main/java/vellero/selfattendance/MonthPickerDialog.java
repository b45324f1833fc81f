/*
 * Builds a modal dialog that shows one year's twelve months as tiles, lets the user step the year
 * with arrow buttons, and reports a tapped month through Picked after dismissing. show reads the
 * years out of the marked keys and keeps the displayed year in a one-element array. A render
 * Runnable reads that year each time it rebuilds the grid and the summary line, and the arrow
 * listeners change the year and run render again. tile builds each month's view, with fill,
 * border, label weight and dot set from the selected, current and marked flags. Marked keys are
 * matched as lowercase "month year" strings such as "mar 2024".
 */
package vellero.selfattendance;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Month picker: a year of month tiles with arrows to change the year.
 *
 * The selected month is filled, the current month has a thicker border, and months
 * with attendance are bold with a dot under the name.
 */
final class MonthPickerDialog {

    /**
     * The index is the month minus one, because months passed through this class run from 1 to 12.
     * The same names label the tiles and build the lookup keys, so month 3 of 2024 becomes "Mar
     * 2024" and then "mar 2024".
     */
    static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    /**
     * The month given to picked runs from 1 to 12, and the dialog is already dismissed when it is
     * called.
     */
    interface Picked {
        void picked(int year, int month);
    }

    private MonthPickerDialog() {}

    /**
     * selectedYear and selectedMonth give the filled tile and the year the picker opens on.
     * calendarYear and calendarMonth give the bordered tile and the target of the this-month
     * button, and marked holds lowercase keys such as "mar 2024".
     */
    static void show(Activity activity, int selectedYear, int selectedMonth,
                     int calendarYear, int calendarMonth,
                     Set<String> marked, Picked picked) {

        View view = LayoutInflater.from(activity).inflate(R.layout.month_picker_prompt, null);
        TextView yearText = view.findViewById(R.id.picker_year);
        GridLayout months = view.findViewById(R.id.picker_months);
        TextView markedText = view.findViewById(R.id.picker_marked);
        TextView yearsText = view.findViewById(R.id.picker_years);

        // A TreeSet keeps the years sorted and drops duplicates, so keys for two months of 2024
        // list 2024 once.
        Set<Integer> years = new TreeSet<>();
        for (String key : marked) {
            // A key must split on a single space into exactly two parts, for example "mar 2024"
            // into "mar" and "2024". Keys of any other shape, or with a year that is not a number,
            // are skipped silently.
            String[] parts = key.trim().split(" ");
            if (parts.length == 2) {
                try {
                    years.add(Integer.parseInt(parts[1]));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // The years line is filled and made visible only when attendance spans at least two years;
        // with one year or none the view keeps the visibility set in the layout.
        if (years.size() > 1) {
            StringBuilder line = new StringBuilder("Years with attendance: ");
            boolean first = true;
            for (int year : years) {
                if (!first) line.append(", ");
                line.append(year);
                first = false;
            }
            yearsText.setText(line);
            yearsText.setVisibility(View.VISIBLE);
        }

        AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();
        // The default window background is replaced with a transparent one, so only the inflated
        // layout's own background is visible.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        // Held in an array so the year arrows can change it from inside the lambdas.
        final int[] year = {selectedYear};
        // render rebuilds the grid and summary for year[0]; it runs once before the dialog shows
        // and again after every arrow tap.
        final Runnable[] render = {null};
        render[0] = () -> {
            yearText.setText(String.valueOf(year[0]));
            // The old tiles must go first, or each change of year would append another twelve
            // tiles to the grid.
            months.removeAllViews();
            List<String> shown = new ArrayList<>();
            for (int month = 1; month <= 12; month++) {
                // Lowercasing with Locale.ROOT makes the match independent of the device locale;
                // for example, month 3 shown in 2024 looks up "mar 2024".
                boolean hasDots = marked.contains((MONTHS[month - 1] + " " + year[0]).toLowerCase(Locale.ROOT));
                if (hasDots) shown.add(MONTHS[month - 1]);
                // The loop variable changes on each pass, so the click lambda needs its own
                // effectively final copy of the month.
                int pickedMonth = month;
                // A tile is filled only when the shown year equals selectedYear, so after arrowing
                // to another year no tile is filled. The border follows the same rule with the
                // calendar year.
                months.addView(tile(activity, year[0], month,
                        year[0] == selectedYear && month == selectedMonth,
                        year[0] == calendarYear && month == calendarMonth,
                        hasDots, () -> {
                            dialog.dismiss();
                            // year[0] is read at tap time, and it still equals the tile's year
                            // because every change of year rebuilds all the tiles.
                            picked.picked(year[0], pickedMonth);
                        }));
            }
            // The summary lists marked months in calendar order, because shown is filled from
            // month 1 to month 12.
            markedText.setText(shown.isEmpty() ? "No attendance in " + year[0]
                    : "Attendance in: " + TextUtils.join(", ", shown));
        };
        render[0].run();

        view.findViewById(R.id.picker_prev_year).setOnClickListener(v -> {
            // The year has no lower or upper bound; each tap moves it by one and redraws.
            year[0]--;
            render[0].run();
        });
        view.findViewById(R.id.picker_next_year).setOnClickListener(v -> {
            year[0]++;
            render[0].run();
        });
        // This button jumps to the calendar month whatever year is on screen.
        view.findViewById(R.id.picker_this_month).setOnClickListener(v -> {
            dialog.dismiss();
            picked.picked(calendarYear, calendarMonth);
        });

        dialog.show();
    }

    /**
     * Builds one tile as a vertical LinearLayout with the month label over a 6dp dot. Every size
     * is given in dp and multiplied by the screen density.
     */
    private static View tile(Activity activity, int year, int month, boolean selected,
                             boolean current, boolean hasDots, Runnable onClick) {
        float dp = activity.getResources().getDisplayMetrics().density;
        int signIn = ContextCompat.getColor(activity, R.color.sign_in);

        LinearLayout tile = new LinearLayout(activity);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);

        GradientDrawable box = new GradientDrawable();
        box.setCornerRadius(6 * dp);
        box.setColor(selected ? signIn : ContextCompat.getColor(activity, R.color.card_bg));
        // The current month gets a 2dp border in the sign_in colour, and other months get 1dp in
        // blue_gray; at density 2.0 these round to 4px and 2px.
        box.setStroke(Math.round((current ? 2 : 1) * dp), current ? signIn
                : ContextCompat.getColor(activity, R.color.blue_gray));
        tile.setBackground(box);

        TypedValue ripple = new TypedValue();
        // The ripple foreground is added only when the theme resolves selectableItemBackground.
        if (activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)) {
            tile.setForeground(ContextCompat.getDrawable(activity, ripple.resourceId));
        }
        tile.setClickable(true);
        tile.setFocusable(true);

        TextView label = new TextView(activity);
        label.setText(MONTHS[month - 1]);
        // A selected tile shows white text on the sign_in fill, and bold type marks a month that
        // has attendance.
        label.setTextColor(selected ? 0xFFFFFFFF : ContextCompat.getColor(activity, R.color.text_primary));
        label.setTypeface(hasDots ? android.graphics.Typeface.DEFAULT_BOLD : android.graphics.Typeface.DEFAULT);
        label.setGravity(Gravity.CENTER);
        tile.addView(label);

        // Every tile gets a dot, which is transparent when the month has no attendance, so labels
        // sit at the same height in all tiles. The dot turns white on a selected tile so it stays
        // visible on the fill.
        View dot = new View(activity);
        GradientDrawable fill = new GradientDrawable();
        fill.setShape(GradientDrawable.OVAL);
        fill.setColor(!hasDots ? Color.TRANSPARENT : selected ? 0xFFFFFFFF
                : ContextCompat.getColor(activity, R.color.present));
        dot.setBackground(fill);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
                Math.round(6 * dp), Math.round(6 * dp));
        dotParams.topMargin = Math.round(3 * dp);
        tile.addView(dot, dotParams);

        // The content description reads, for example, "Mar 2024, has attendance", or just "Mar
        // 2024" when nothing is marked.
        tile.setContentDescription(MONTHS[month - 1] + " " + year
                + (hasDots ? ", has attendance" : ""));

        // Weight 1 on both specs with a width of 0 makes the tiles share the grid's width evenly,
        // whatever column count the layout sets.
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED, 1f),
                GridLayout.spec(GridLayout.UNDEFINED, 1f));
        params.width = 0;
        params.height = Math.round(50 * dp);
        params.setMargins(Math.round(3 * dp), Math.round(3 * dp), Math.round(3 * dp), Math.round(3 * dp));
        tile.setLayoutParams(params);
        tile.setOnClickListener(v -> onClick.run());
        return tile;
    }
}
