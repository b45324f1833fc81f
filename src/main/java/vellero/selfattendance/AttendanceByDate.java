package vellero.selfattendance;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.Calendar;

import vellero.selfattendance.adapter.AttendanceAdapter;
import vellero.selfattendance.data.SubjectDBHandler;
import vellero.selfattendance.util.Util;

/**
 * Attendance for one picked date. Extra "function": "quick" lists every subject and a tap marks
 * it for that date with the calendar's day choices; "search" lists only the subjects marked that
 * day, coloured by their status.
 */
public class AttendanceByDate extends AppCompatActivity implements AttendanceAdapter.OnItemListener {
    // Read by AttendanceAdapter: which list to load, and where to say that nothing was found.
    public static String function = "quick";
    public static TextView suggestion_text;

    private TextView selectDate, atSuggestion;
    private RecyclerView recyclerView;
    private final Calendar selectedDate = Calendar.getInstance();
    private String monthYear, day;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_by_date);

        function = getIntent().getStringExtra("function");
        if (function == null) {
            function = "quick";
        }
        if (MainActivity.subjectDBHandler == null) {
            MainActivity.subjectDBHandler = SubjectDBHandler.getInstance(getApplicationContext());
        }

        Toolbar toolbar = findViewById(R.id.toolbar_att_by_date);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(function.equals("quick") ? "Quick Attendance" : "Search Attendance");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        selectDate = findViewById(R.id.select_date);
        atSuggestion = findViewById(R.id.at_suggestion);
        suggestion_text = findViewById(R.id.suggestion_text);
        recyclerView = findViewById(R.id.att_by_date);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        selectDate.setOnClickListener(v -> pickDate());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void pickDate() {
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                selectedDate.set(year, month, dayOfMonth);
                showAttendance();
            }
        };
        DatePickerDialog dialog = new DatePickerDialog(this, MainActivity.getDatePickerTheme(getResources().getConfiguration()),
                listener, selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /** Lists the subjects for the picked date; the keys are the database's ("5", "Mar 2024"). */
    private void showAttendance() {
        monthYear = MainActivity.monthYearFromDate(selectedDate);
        day = String.valueOf(selectedDate.get(Calendar.DAY_OF_MONTH));
        selectDate.setText(day + " " + monthYear);
        atSuggestion.setVisibility(View.GONE);
        // The adapter only ever shows the empty-list message, so it is hidden before each list.
        suggestion_text.setVisibility(View.GONE);
        recyclerView.setAdapter(new AttendanceAdapter(monthYear, day, this, this));
    }

    @Override
    public void onItemClick(int position, String subName, View cell, ProgressBar progressBar, TextView progressPercent, TextView percentSign) {
        // Search only shows the marks; quick marks the picked date.
        if (!function.equals("quick")) {
            return;
        }
        Calendar today = Calendar.getInstance();
        if (MainActivity.getLockStatus() && !(day + " " + monthYear).equals(
                today.get(Calendar.DAY_OF_MONTH) + " " + MainActivity.monthYearFromDate(today))) {
            Toast.makeText(this, "Attendance is locked: only today can be marked", Toast.LENGTH_SHORT).show();
            return;
        }
        PopupMenu popupMenu = new PopupMenu(this, cell);
        popupMenu.inflate(R.menu.cal_day_menu);
        // Shifts, overtime and notes need the calendar's own dialogs: they stay in the calendar.
        Menu menu = popupMenu.getMenu();
        for (int id : new int[]{R.id.pop_shift, R.id.pop_ot, R.id.pop_note}) {
            menu.findItem(id).setVisible(false);
        }
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            String status = statusFor(menuItem.getItemId());
            if (menuItem.getItemId() == R.id.pop_remove) {
                MainActivity.subjectDBHandler.deleteAttendance(monthYear, day, subName);
            } else if (status != null) {
                MainActivity.subjectDBHandler.addAttendance(monthYear, day, status, subName);
            } else {
                return false;
            }
            Util.setProgress(this, subName, progressBar, progressPercent);
            Snackbars.make(recyclerView, subName + ": " + menuItem.getTitle() + " on " + day + " " + monthYear, Snackbar.LENGTH_SHORT).show();
            return true;
        });
        popupMenu.show();
    }

    /** The status each of the calendar's day choices stores (as CalendarFragment stores it). */
    private static String statusFor(int itemId) {
        if (itemId == R.id.pop_present) return "present";
        if (itemId == R.id.pop_absent) return "absent";
        if (itemId == R.id.pop_half_day) return "half day";
        if (itemId == R.id.pop_week_off) return "week off";
        if (itemId == R.id.pop_holiday) return "holiday";
        if (itemId == R.id.pop_pl) return "pl";
        if (itemId == R.id.pop_cl) return "cl";
        if (itemId == R.id.pop_sl) return "sl";
        if (itemId == R.id.pop_ol) return "leave";
        return null;
    }
}
