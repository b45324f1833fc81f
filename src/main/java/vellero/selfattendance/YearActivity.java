/*
 * Shows one subject's year as twelve tappable month tiles, plus year totals, a colour legend and
 * buttons for the previous and next year. reload() reads the whole year on a single background
 * thread, taking the records once, then each month's day statuses and summary, and then the day
 * marks. render() rebuilds the grid on the UI thread from that Loaded snapshot. A finished read is
 * dropped if the user has meanwhile paged to another year. Tapping a tile finishes the screen with
 * the year and month as its result, and the shown year survives recreation through the saved
 * state.
 */
package vellero.selfattendance;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vellero.selfattendance.data.DisplayPrefs;
import vellero.selfattendance.domain.AttendanceColors;
import vellero.selfattendance.domain.AttendanceSummary;
import vellero.selfattendance.domain.CellLook;
import vellero.selfattendance.domain.ShiftLabels;
import vellero.selfattendance.domain.SummaryRange;
import vellero.selfattendance.domain.YearOverview;
import vellero.selfattendance.model.Attendance;
import vellero.selfattendance.repository.Repositories;

/**
 * A full year's attendance on one screen as twelve mini calendars; tapping a
 * month hands it back as the result.
 */
public class YearActivity extends ScreenFragment {

    /**
     * Required: without a subject the screen finishes at once.
     */
    static final String EXTRA_SUBJECT = "subject";

    /**
     * Optional starting year, defaulting to the current calendar year; the same key holds the
     * saved year and the year in the result.
     */
    static final String EXTRA_YEAR = "year";

    /**
     * Result key for the tapped month, from 1 to 12.
     */
    static final String RESULT_MONTH = "month";

    /** Twelve months in one pass, off the main thread. */
    private static final ExecutorService READS = Executors.newSingleThreadExecutor();

    private GridLayout months;

    private TextView percent;

    private String subject;

    private TextView title;

    private TextView totals;

    /**
     * The year on screen; the previous and next buttons change it, and reload() compares finished
     * reads against it.
     */
    private int year;

    static Intent intent(Context from, String forSubject, int forYear) {
        return new Intent(from, YearActivity.class)
                .putExtra(EXTRA_SUBJECT, forSubject)
                .putExtra(EXTRA_YEAR, forYear);
    }

    /** The colour meanings, one line each. */
    private void buildLegend() {
        LinearLayout legend = findViewById(R.id.year_legend);
        AttendanceColors colors = DisplayPrefs.colors(host());
        // Each entry pairs an ARGB colour int with its label, and the loop casts the first element
        // back to Integer. Present, absent and half day follow the user's colour choices; the
        // other colours are fixed.
        Object[][] swatches = {
                {colors.present, "Present (incl. shifts and OT)"},
                {colors.absent, "Absent"},
                {colors.halfDay, "Half Day"},
                {CellLook.LEAVE_TEXT, "Leave (PL, CL, SL, other)"},
                {0xFF8E24AA, "Holiday"},
                {ContextCompat.getColor(host(), R.color.gray), "Weekly Off"},
                {0xFF00897B, "Overtime only (not counted as present)"},
        };
        for (Object[] swatch : swatches) {
            legend.addView(legendRow((Integer) swatch[0], (String) swatch[1]));
        }
        // YearDayMarks adds its own legend entries after the fixed ones.
        YearDayMarks.addLegend(host(), legend);
    }

    private View legendRow(int color, String text) {
        // Density turns dp into pixels, so the 14 dp dot becomes 28 px at density 2.
        float density = getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(host());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(0, Math.round(2 * density), 0, Math.round(2 * density));

        View dot = new View(host());
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(3 * density);
        dot.setBackground(shape);
        int dotSize = Math.round(14 * density);
        row.addView(dot, new LinearLayout.LayoutParams(dotSize, dotSize));

        TextView label = new TextView(host());
        label.setText(text);
        label.setTextColor(ContextCompat.getColor(host(), R.color.text_primary));
        label.setTextSize(14);
        label.setTypeface(SafeFonts.get(host(), R.font.source_sans_pro));
        label.setPadding(Math.round(8 * density), 0, 0, 0);
        row.addView(label);
        return row;
    }

    /** Reads all twelve months of the subject's year. */
    private static Loaded load(String subject, int year) {
        // The subject's records are read once and split by month through statusByDay, while each
        // month's summary is a separate repository call, twelve in all.
        ArrayList<Attendance> records =
                Repositories.attendance().getAllAttendance(subject);
        Loaded loaded = new Loaded(year);
        // Months are 1-based here, but each list stores month at index month - 1, which render()
        // depends on.
        for (int month = 1; month <= 12; month++) {
            loaded.days.add(YearOverview.statusByDay(records, year, month));
            loaded.months.add(Repositories.attendance().getSummary(
                    subject, SummaryRange.month(YearOverview.monthYear(year, month))));
        }
        return loaded;
    }

    /** Re-reads the year off the main thread. */
    private void reload() {
        // The title changes at once, before the data for that year arrives.
        title.setText(String.valueOf(year));
        // Captured so the task reads the year that was asked for, even if the buttons change year
        // before it runs.
        final int onYear = year;
        READS.execute(() -> {
            Loaded loaded;
            try {
                loaded = load(subject, onYear);
                // The day marks shown on the month tiles.
                loaded.marks = YearDayMarks.readYear(this, subject, onYear, loaded.days);
            } catch (RuntimeException unreadable) {
                // A runtime failure in either the months or the day marks becomes null, which
                // render() shows as an error message.
                loaded = null;
            }
            Loaded result = loaded;
            runOnUiThread(() -> {
                // After two quick taps on next, the first year's result arrives with onYear no
                // longer equal to year and is discarded; the later reload draws the year now
                // shown.
                if (isFinishing() || isDestroyed() || onYear != year) {
                    return;
                }
                render(result);
            });
        });
    }

    private void render(Loaded loaded) {
        // The grid is cleared first, so the error state leaves no tiles from an earlier year.
        months.removeAllViews();
        if (loaded == null) {
            percent.setText("The year can't be shown right now.");
            totals.setText("Please try again.");
            return;
        }
        int present = 0;
        int absent = 0;
        int halfDays = 0;
        float halfDayCredit = 0;
        float overtimeHours = 0;
        int overtimeDays = 0;
        int leaves = 0;
        // Adds up the twelve monthly summaries; leaves are counted from each month's day statuses
        // rather than taken from the summary.
        for (int i = 0; i < 12; i++) {
            AttendanceSummary summary = loaded.months.get(i);
            present += summary.present;
            absent += summary.absent;
            halfDays += summary.halfDays;
            halfDayCredit += summary.halfDayCredit;
            overtimeHours += summary.overtimeHours;
            overtimeDays += summary.overtimeDays;
            leaves += YearOverview.leaves(loaded.days.get(i));
        }
        // One number for the whole year, from the same rule the months use.
        DecimalFormat twoPlaces = new DecimalFormat();
        // Up to two decimals, so 87.5 shows as "87.5" and 87.456 as "87.46".
        twoPlaces.setMaximumFractionDigits(2);
        // A summary built from the year's totals, with 0 and null for two fields that are not
        // totalled, goes through the same percent rule as a single month; a null result means
        // nothing was counted.
        Float yearPercent = YearOverview.percent(new AttendanceSummary(
                present, absent, halfDays, 0, halfDayCredit, overtimeHours, overtimeDays, null));
        percent.setText(yearPercent == null
                ? "No attendance marked in " + loaded.year
                : "Percentage : " + twoPlaces.format(yearPercent) + "%");
        StringBuilder yearTotals = new StringBuilder()
                .append("Present ").append(present)
                .append(" · Absent ").append(absent)
                .append(" · Half days ").append(halfDays)
                .append(" · Leaves ").append(leaves);
        // The overtime part is added only when at least one day had overtime.
        if (overtimeDays > 0) {
            yearTotals.append(" · OT ").append(twoPlaces.format(overtimeHours))
                    .append(" hrs on ").append(overtimeDays).append(" days");
        }
        totals.setText(yearTotals);

        AttendanceColors colors = DisplayPrefs.colors(host());
        ShiftLabels shiftLabels = DisplayPrefs.shiftLabels(host());
        // One "today" is taken per render and shared by all twelve grids.
        Calendar today = Calendar.getInstance();
        LayoutInflater inflater = LayoutInflater.from(host());
        int gap = Math.round(4 * getResources().getDisplayMetrics().density);
        for (int month = 1; month <= 12; month++) {
            Map<Integer, String> dayStatuses = loaded.days.get(month - 1);
            Float monthPercent = YearOverview.percent(loaded.months.get(month - 1));
            View tile = inflater.inflate(R.layout.item_year_month, months, false);
            String monthShort = YearOverview.monthName(month);
            // A month's percentage is rounded to a whole number, so 87.6 shows "88%"; a month with
            // nothing counted shows a dash.
            String percentText = monthPercent == null
                    ? "–" : Math.round(monthPercent) + "%";
            ((TextView) tile.findViewById(R.id.month_name)).setText(monthShort);
            ((TextView) tile.findViewById(R.id.month_percent)).setText(percentText);
            MiniMonthView grid = tile.findViewById(R.id.month_grid);
            grid.bind(loaded.year, month, dayStatuses, colors, shiftLabels, today);
            // The whole marks list can be null, and then each grid gets null marks.
            grid.setMarks(loaded.marks == null ? null : loaded.marks.get(month - 1));
            // The spoken label for the tile, for example "Mar YYYY, 88%, 20 days marked", followed
            // by the marks text from YearDayMarks.
            tile.setContentDescription(monthShort + " " + loaded.year
                    + (monthPercent == null ? ", nothing counted"
                            : ", " + percentText)
                    + ", " + dayStatuses.size() + " days marked"
                    + YearDayMarks.describe(loaded.marks == null ? null : loaded.marks.get(month - 1)));
            final int chosen = month;
            tile.setOnClickListener(view -> {
                // The result carries loaded.year, the year this render was built from, together
                // with the month from 1 to 12.
                setResult(RESULT_OK, new Intent()
                        .putExtra(EXTRA_YEAR, loaded.year)
                        .putExtra(RESULT_MONTH, chosen));
                finish();
            });
            // UNDEFINED row and column let GridLayout place the tiles in order, and zero width
            // with weight 1 gives every column an equal share.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(GridLayout.UNDEFINED, 1f));
            params.width = 0;
            params.setMargins(gap, gap, gap, gap);
            months.addView(tile, params);
        }
    }

    @Override
    protected void onCreateScreen(Bundle savedInstanceState) {
        setContentView(R.layout.activity_year);
        subject = getIntent().getStringExtra(EXTRA_SUBJECT);
        // Without a subject the screen finishes before any view is wired or any read is queued.
        if (subject == null) {
            finish();
            return;
        }
        // A saved year takes precedence over the intent, so the year the user paged to survives
        // recreation.
        year = savedInstanceState != null ? savedInstanceState.getInt(EXTRA_YEAR)
                : getIntent().getIntExtra(EXTRA_YEAR, Calendar.getInstance()
                        .get(Calendar.YEAR));
        setSupportActionBar(findViewById(R.id.toolbar_year));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Year · " + subject);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        title = findViewById(R.id.year_title);
        percent = findViewById(R.id.year_percent);
        totals = findViewById(R.id.year_totals);
        months = findViewById(R.id.year_months);
        findViewById(R.id.year_prev).setOnClickListener(view -> {
            year--;
            reload();
        });
        findViewById(R.id.year_next).setOnClickListener(view -> {
            year++;
            reload();
        });
        // The legend is built once here; the months are first loaded in onResume.
        buildLegend();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes the screen without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, which is also how the first load happens, so returning to the
        // screen shows current data.
        reload();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under EXTRA_YEAR, which onCreateScreen reads back.
        outState.putInt(EXTRA_YEAR, year);
    }

    /** Twelve months read in one background pass. */
    private static final class Loaded {

        /**
         * One status map per month from statusByDay, stored at index month - 1.
         */
        final List<Map<Integer, String>> days = new ArrayList<>();
        final int year;

        /**
         * One summary per month, stored at the same index as days.
         */
        final List<AttendanceSummary> months = new ArrayList<>();
        /** The day marks of each month, from YearDayMarks; may be null. */
        java.util.List<YearDayMarks.Month> marks;

        Loaded(int year) {
            this.year = year;
        }
    }
}
