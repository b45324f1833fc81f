/*
 * Shows one subject's attendance as a month grid and lets the user mark days, assign shifts,
 * record overtime and notes, and view counts, leave balances and a salary estimate. onCreate loads
 * saved choices from the intent and preferences, binds views and listeners, then calls
 * setMonthView. setMonthView rebuilds the grid adapter from the database rows for the displayed
 * month and calls displayAttendance to refresh the totals strip. Most edits made from the day
 * popup write through MainActivity.subjectDBHandler and then call setMonthView again, so the grid
 * is re-read rather than patched. The static selectedDate picks the displayed month, and its
 * English month label plus the day text form the database keys.
 */
package vellero.selfattendance;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import np.IntegrityChecker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import vellero.selfattendance.adapter.CalendarAdapter;
import vellero.selfattendance.data.SubjectDBHandler;
import vellero.selfattendance.model.Attendance;

import static java.util.Calendar.DATE;
import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.DAY_OF_WEEK;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.YEAR;

/**
 * Receives grid taps from CalendarAdapter through onItemClick. Its state lives in plain fields
 * that the dialogs' callbacks read when they fire, not when the dialog is built. A field changed
 * between opening a dialog and tapping its button is therefore seen by that button.
 */
public class CustomCalendar extends AppCompatActivity implements CalendarAdapter.OnItemListener {
    private static final Log log = LogFactory.getLog(CustomCalendar.class);
    private RecyclerView calendarRecyclerView;
    private TextView monthYearText;
    /**
     * Static, so it outlives this activity instance and is shared with any other instance in the
     * process. Its month and year choose the displayed grid and the monthly filters. After each
     * setMonthView its day field is 1, because daysInMonthArray moves it there.
     */
    public static Calendar selectedDate = Calendar.getInstance();
    /**
     * Reloaded from the database for this subject at the start of each count, summary or salary
     * pass. It is a snapshot and is not kept in step with later edits.
     */
    private ArrayList<Attendance> attendance;
    public Button nextMonthButton;
    public Button selectAttendanceMethod;
    public Button prevMonthButton;
    /**
     * Backing calendars for the two range pickers. Each range dialog replaces them with today,
     * sets them to the saved range if it parses, and each pick moves them.
     */
    public Calendar fromDateCalendar;
    public Calendar toDateCalendar;
    /**
     * Pick callbacks for the from and to fields. Both range dialogs reassign these fields, and the
     * touch handlers read them at tap time, so they act on whichever dialog was built last.
     */
    public DatePickerDialog.OnDateSetListener setListener1;
    public DatePickerDialog.OnDateSetListener setListener2;
    /**
     * Strip mode: 'all months', 'monthly' or 'from date to date'. Any other value leaves
     * displayAttendance's texts unchanged and makes displayMoreInfo show zeros.
     */
    public String aTMethod;
    /**
     * Inclusive range bounds for the strip, in 'd MMM yyyy' English form, or 'not set'. They
     * change only when the range dialog is confirmed.
     */
    public String fromDateString;
    public String toDateString;
    public TextView attendanceMethod;
    /**
     * Note text carried between the note dialog's states: the stored note when the dialog opens,
     * and the trimmed input when it is saved.
     */
    public String tempNote;
    /**
     * OT hours text for the day in the OT dialog: the stored value when the dialog opens, then the
     * trimmed input on each save.
     */
    public String tempOT;
    /**
     * Note dialog state, read by its OK button. 1 means a new note is being typed, 2 means an
     * existing note is shown read-only, and 3 means that note is being edited.
     */
    public int noteFlag;
    /**
     * Leave allowances as digit strings, or 'not set' when none is set. They are stored under
     * pl_balance, cl_balance, sl_balance and ol_balance in custom_calendar_prefs and parsed with
     * Integer.valueOf wherever they are compared.
     */
    public String plBalance;
    public String clBalance;
    public String slBalance;
    public String olBalance;
    /**
     * Balance-entry dialog, held in a field so its OK and cancel handlers can close it.
     */
    public AlertDialog alertDialog1;
    /**
     * OT dialog state, on the same scheme as noteFlag: 1 for a new entry, 2 for viewing, 3 for
     * editing.
     */
    public int otFlag;
    private Button moreInfo;
    /**
     * Subject key taken from the launching intent's 'arg' extra. It is passed with each database
     * call and used as the toolbar title.
     */
    public String subText;
    /**
     * True once the hint row has been dismissed. It is read once in initIMPData and is not updated
     * by the dismiss tap.
     */
    public boolean gotIt;
    /**
     * Status computed for the day being edited by addShift, deleteShift or overTime, then written
     * along with the OT hours.
     */
    public String otStatus;
    /**
     * Status the day falls back to if overTime's delete button removes the hours: the shift status
     * without the OT suffix, or plain 'present'.
     */
    public String otDeleteStatus;
    /**
     * The custom_calendar_settings file, which holds the last-seen day and the daily flags. It is
     * separate from custom_calendar_prefs, which holds modes, ranges, balances, rates and the hint
     * flag.
     */
    public SharedPreferences settings;
    /**
     * Shared English parser for the 'd MMM yyyy' keys. Single-digit days parse too, because when
     * parsing, numeric fields accept fewer digits than the pattern shows.
     */
    public SimpleDateFormat sdf;
    /**
     * Salary range mode, with the same three values as aTMethod. It is kept separately so the
     * salary dialog and the totals strip can cover different ranges.
     */
    public String aTMethodForSalCalc;
    public String fromDateStringForSalCalc;
    public String toDateStringForSalCalc;
    /**
     * Last rates used, loaded from preferences and rewritten on each successful calculation. A
     * rate of 0 means none, so the salary dialog leaves that field blank.
     */
    public Float perDaySalAmount;
    public Float perHourSalAmount;
    /**
     * deleteShift sets this to 1 when the day holds a shift. The popup resets it to 0 before each
     * call, so an earlier delete does not carry over.
     */
    public int shiftDeleteFlag;
    /**
     * Summary dialog, kept in a field so that saving balances can close it before displayMoreInfo
     * builds a fresh one.
     */
    AlertDialog alertDialogForDisplayMoreInfo;
    /**
     * Becomes 1 once the toolbar search picker has been used. Together with pickedYear,
     * pickedMonth and pickedDay it reopens the picker on the last pick.
     */
    int datePicked;
    boolean isClicked;
    int pickedYear;
    int pickedMonth;
    int pickedDay;
    boolean isPurchased;
    int adCount = 0;
    public ArrayList<Attendance> customDateAttendance;


    /**
     * Order matters here. initIMPData must run before anything reads settings, subText or
     * aTMethod. initWidgets must run before setListeners and setMonthView use the views, and
     * setMonthView needs both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Quit when the app integrity check fails
        if (!IntegrityChecker.verify(this)) { System.exit(0); finish(); return; }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_calendar);

        // From API 35 the window draws edge to edge. On each inset pass the listener paints the
        // decor view with the header colour, clears its padding and returns the insets unchanged,
        // so child views still receive them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            EdgeToEdge.enable(this);
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            WindowInsetsControllerCompat wic = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            wic.setAppearanceLightStatusBars(false);
            getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    v.setBackgroundColor(ContextCompat.getColor(CustomCalendar.this, R.color.header_bg_color));
                    v.setPadding(0, 0, 0, 0);
                    return insets;
                }
            });
        }

        initIMPData();
        initWidgets();
        setListeners();

        // Daily reset. The stored day in 'd MMM yyyy' form is compared with today. On the first
        // run it is only stored; when today is later, the stored day moves forward and
        // clicked_today and the banner display count are cleared. A stored day later than today
        // leaves everything as it is.
        String todaysDate = settings.getString("todays_date", "not set");
        if(todaysDate.equals("not set")) {
            int dd = Calendar.getInstance().get(DATE);
            String MMM = monthYearFromDate(Calendar.getInstance());
            todaysDate = dd + " " + MMM;
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("todays_date", todaysDate);
            editor.apply();
        } else {
            try {
                int dd1 = Calendar.getInstance().get(DATE);
                String MMM1 = monthYearFromDate(Calendar.getInstance());
                String todaysDateFromCalendar = dd1 + " " + MMM1;
                // Both sides are parsed and compared as dates, because comparing the strings would
                // not follow calendar order across months. A parse failure is only printed, and
                // the reset is skipped.
                Date date1 = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).parse(todaysDateFromCalendar);
                Date date2 = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).parse(todaysDate);

                if (date1.compareTo(date2) > 0) {
                    todaysDate = dd1 + " " + MMM1;
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("todays_date", todaysDate);
                    editor.putBoolean("clicked_today", false);
                    editor.putInt("banner_ad_display_count_custom_calendar", 0);
                    editor.apply();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Attaches the shared banner before the rest of the screen is wired. It returns at once if
        // no shared banner exists yet.
        attachSharedBanner();
        // The hint row shows until its label is tapped. The tap writes got_it to
        // custom_calendar_prefs, where initIMPData reads it on the next start, and hides the row
        // for this session. The local TextView shadows the boolean field of the same name.
        if(!gotIt) {
            LinearLayout gotItLayout = findViewById(R.id.custom_calendar_got_it_layout);
            gotItLayout.setVisibility(View.VISIBLE);
            TextView gotIt = findViewById(R.id.custom_calendar_got_it);
            gotIt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPreferences settings = getSharedPreferences("custom_calendar_prefs", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("got_it", true);
                    editor.apply();
                    gotItLayout.setVisibility(View.GONE);
                }
            });
        }
        // Swipes on the root layout move one month: a right swipe goes to the previous month and a
        // left swipe to the next. Both run the same stepping as the arrow buttons.
        LinearLayout customCalendarLayout = findViewById(R.id.custom_calendar_root_layout);
        customCalendarLayout.setOnTouchListener(new OnSwipeTouchListener(CustomCalendar.this) {
            public void onSwipeRight() {
                previousMonthActionForSwipe();
            }

            public void onSwipeLeft() {
                nextMonthActionForSwipe();
            }
        });

        // requireNonNull fails fast if the toolbar did not become the action bar. The title is the
        // subject key.
        Toolbar toolbar = findViewById(R.id.toolbar_cal);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle(subText);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // First grid build. It relies on subText and aTMethod, which initIMPData set earlier in
        // this method.
        setMonthView();

        // One-time tip. firstStart1 in the 'prefs' file starts true. The dialog cannot be
        // cancelled, so only its OK button clears the flag; until then the tip reappears on every
        // onCreate.
        final SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        if (Boolean.valueOf(prefs.getBoolean("firstStart1", true))) {

            LayoutInflater inflater1 = LayoutInflater.from(CustomCalendar.this);
            View warningPromptView = inflater1.inflate(R.layout.warning_prompt, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CustomCalendar.this);

            alertDialogBuilder.setView(warningPromptView);
            final AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setCancelable(false);

            TextView tipTV = warningPromptView.findViewById(R.id.warning_prompt_title);
            TextView msgTV = warningPromptView.findViewById(R.id.warning_prompt_text);
            final Button deleteButton = warningPromptView.findViewById(R.id.warning_prompt_cancel);
            final Button okButton = warningPromptView.findViewById(R.id.warning_prompt_continue);
            final LinearLayout rootLayout = warningPromptView.findViewById(R.id.warning_prompt_root_layout);

            // Reuses the warning prompt layout. Its cancel button is hidden, and the title and OK
            // button are restyled as a tip.
            rootLayout.setBackground(getDrawable(R.drawable.prompt_background_ot));
            deleteButton.setVisibility(View.GONE);
            tipTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tip, 0, 0, 0);
            tipTV.setTextColor(Color.parseColor("#2E8B57"));
            okButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_next, 0);
            okButton.setBackgroundResource(R.drawable.prev_next_button_bg);

            tipTV.setText("Tip");
            msgTV.setText("Click on Calendar Days to mark your Attendance.");

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("firstStart1", false);
                    editor.apply();
                    alertDialog.cancel();
                }
            });

            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alertDialog.show();
        }
    }

    /**
     * Inflates the toolbar menu whose search, salary and home items onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater menuInflater=getMenuInflater();
        menuInflater.inflate(R.menu.cal_option_menu_overall, menu);
        return true;
    }

    /**
     * Home closes the activity. Search opens a date picker that jumps the grid to the picked
     * month. pop_salary opens the salary dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;

            case R.id.search_attendance1:
                // datePicked becomes 1 after the first pick, so the picker reopens on the last picked
                // date; before that it opens on today.
                if(datePicked == 1) {
                    selectedDate.set(pickedYear, pickedMonth, pickedDay);
                } else {
                    selectedDate.set(Calendar.getInstance().get(YEAR), Calendar.getInstance().get(MONTH), Calendar.getInstance().get(DATE));
                }
                // The picked day is copied into CalendarAdapter's static fields before
                // setMonthView. This order is needed because setMonthView runs daysInMonthArray,
                // which sets selectedDate's day back to 1.
                DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        selectedDate.set(year, month, day);
                        pickedYear = year;
                        pickedMonth = month;
                        pickedDay = day;
                        datePicked = 1;
                        CalendarAdapter.currentDay = String.valueOf(selectedDate.get(DATE));
                        CalendarAdapter.currentMonthYear =  String.valueOf(monthYearFromDate(selectedDate));
                        setMonthView();
                    }
                };
                Configuration configuration = getResources().getConfiguration();
                // The picker theme comes from the current configuration through
                // MainActivity.getDatePickerTheme. The picker opens on selectedDate's year, month
                // and day.
                DatePickerDialog datePickerDialog = new DatePickerDialog(CustomCalendar.this, MainActivity.getDatePickerTheme(configuration), dateSetListener, selectedDate.get(YEAR), selectedDate.get(MONTH), selectedDate.get(DATE));

                datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                datePickerDialog.show();
                return true;

            case R.id.pop_salary:
                showSalaryCalculation();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Binds the views that later methods use without null checks. It must run before setListeners
     * and setMonthView.
     */
    private void initWidgets() {
        calendarRecyclerView = findViewById(R.id.calendarRecyclerView);
        monthYearText = findViewById(R.id.monthYearTV);
        moreInfo = findViewById(R.id.more_info);
        attendanceMethod = findViewById(R.id.attendance_method);
        selectAttendanceMethod = findViewById(R.id.select_attendance_method);
        prevMonthButton = findViewById(R.id.prev_month_button);
        nextMonthButton = findViewById(R.id.next_month_button);
    }

    /**
     * Rebuilds the grid from scratch: a new adapter gets the day cells, the month's stored
     * statuses, the subject and the month label, over a seven-column GridLayoutManager. Then the
     * totals strip is refreshed. The database handler is created here if MainActivity's static
     * field is still null.
     */
    private void setMonthView() {
        monthYearText.setText(monthYearFromDate(selectedDate));
        ArrayList<String> daysInMonth = daysInMonthArray(selectedDate);
        // Drops the first of the 42 cells and appends a blank, so the grid keeps 42 cells and
        // every day moves one column left. For example, a month starting on Wednesday gives
        // DAY_OF_WEEK 4, so '1' is built at index 4; after the removal it sits at index 3, the
        // fourth column of a Sunday-first week.
        daysInMonth.remove(0);
        daysInMonth.add("");
        if (MainActivity.subjectDBHandler == null) { MainActivity.subjectDBHandler = new SubjectDBHandler(getApplicationContext());}
        // Stored statuses are looked up by subject and the English month label from
        // monthYearFromDate.
        ArrayList<String> attendance = MainActivity.subjectDBHandler.getAttendance(subText, monthYearFromDate(selectedDate));
        CalendarAdapter calendarAdapter = new CalendarAdapter(daysInMonth, this, attendance, subText, monthYearFromDate(selectedDate));
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 7);
        calendarRecyclerView.setLayoutManager(layoutManager);
        calendarRecyclerView.setAdapter(calendarAdapter);
        displayAttendance();
    }

    /**
     * Builds 42 cells, six weeks of seven: blanks before the first day, then the day numbers, then
     * blanks. Cell i (counting from 1) holds i minus the first weekday when i lies in (dayOfWeek,
     * daysInMonth + dayOfWeek]. For example, 30 days starting on a Sunday (dayOfWeek 1) fill cells
     * 2 to 31 with 1 to 30. It also sets the passed calendar's day to 1.
     */
    private ArrayList<String> daysInMonthArray(Calendar date) {
        ArrayList<String> daysInMonthArray = new ArrayList<>();
        int daysInMonth = date.getActualMaximum(DAY_OF_MONTH);
        date.set(DAY_OF_MONTH, 1);
        int dayOfWeek = date.get(DAY_OF_WEEK);
        for (int i = 1; i <= 42; i++) {
            if (i <= daysInMonth + dayOfWeek && i > dayOfWeek) {
                daysInMonthArray.add(String.valueOf(i - dayOfWeek));
            } else {
                daysInMonthArray.add("");
            }
        }
        return daysInMonthArray;
    }

    /**
     * Returns the English three-letter month, a space and the year. This label is the month key
     * for the database and the header text; a null argument means the current date. Putting a day
     * number and a space in front gives the 'd MMM yyyy' form that sdf parses.
     */
    public String monthYearFromDate(Calendar date) {
        if (date == null) date = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM", Locale.ENGLISH);
        return dateFormat.format(date.getTime()) + " " + date.get(YEAR);
    }

    /**
     * Steps back one month. From January (index 0) it goes to December (11) of the previous year.
     * Because each setMonthView leaves the day at 1, setting MONTH cannot spill into the following
     * month, as it could from a 31st.
     */
    public void previousMonthAction(View view) {
        int currentmonth = selectedDate.get(MONTH);
        if ((currentmonth + 1) == 1) {
            selectedDate.set(MONTH, 11);
            selectedDate.set(YEAR, selectedDate.get(YEAR) - 1);
        } else {
            selectedDate.set(MONTH, currentmonth - 1);
        }
        setMonthView();
    }

    /**
     * Same stepping as previousMonthAction, for the swipe callback, which has no View to pass.
     */
    public void previousMonthActionForSwipe() {
        int currentmonth = selectedDate.get(MONTH);
        if ((currentmonth + 1) == 1) {
            selectedDate.set(MONTH, 11);
            selectedDate.set(YEAR, selectedDate.get(YEAR) - 1);
        } else {
            selectedDate.set(MONTH, currentmonth - 1);
        }
        setMonthView();
    }

    /**
     * Steps forward one month. From December (index 11) it goes to January (0) of the next year,
     * again with the day already at 1.
     */
    public void nextMonthAction(View view) {
        int currentmonth = selectedDate.get(MONTH);
        if ((currentmonth + 1) == 12) {
            selectedDate.set(MONTH, 0);
            selectedDate.set(YEAR, selectedDate.get(YEAR) + 1);
        } else {
            selectedDate.set(MONTH, currentmonth + 1);
        }
        setMonthView();
    }

    /**
     * Same stepping as nextMonthAction, for the swipe callback.
     */
    public void nextMonthActionForSwipe() {
        int currentmonth = selectedDate.get(MONTH);
        if ((currentmonth + 1) == 12) {
            selectedDate.set(MONTH, 0);
            selectedDate.set(YEAR, selectedDate.get(YEAR) + 1);
        } else {
            selectedDate.set(MONTH, currentmonth + 1);
        }
        setMonthView();
    }

    /**
     * Handles a grid tap. The day popup is built first, with a handler for each item, and is then
     * shown or held back depending on MainActivity's lock state and note preference. Plain
     * attendance items write a status string for the displayed month and this day, then redraw.
     * Shift, note and OT items go through their own methods.
     */
    @Override
    public void onItemClick(int position, String dayText, View view) {

        // The note is fetched before anything is shown, because its presence decides between the
        // note dialog and the popup.
        String dbNote = MainActivity.subjectDBHandler.getNote(monthYearFromDate(selectedDate), dayText, subText);

        PopupMenu popup = new PopupMenu(this, view);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()){

                    // The status literals written here ('absent', 'present', 'half day', 'pl',
                    // 'cl', 'sl', 'leave', 'week off', 'holiday') are the same strings the
                    // counting loops match. Renaming one needs the same change in those loops.
                    case R.id.pop_absent:
                        MainActivity.subjectDBHandler.addAttendance(monthYearFromDate(selectedDate), dayText, "absent", subText);
                        setMonthView();
                        return true;

                    case R.id.pop_present:
                        MainActivity.subjectDBHandler.addAttendance(monthYearFromDate(selectedDate), dayText, "present", subText);
                        setMonthView();
                        return true;

                    // Shift items go through addShift, which keeps any overtime hours already
                    // stored for the day.
                    case R.id.pop_g:
                        addShift(dayText, "G");
                        return true;

                    case R.id.pop_m:
                        addShift(dayText, "M");
                        return true;

                    case R.id.pop_a:
                        addShift(dayText, "A");
                        return true;

                    case R.id.pop_n:
                        addShift(dayText, "N");
                        return true;

                    // Cleared first, because deleteShift writes only when it sets the flag to 1
                    // itself.
                    case R.id.pop_c:
                        shiftDeleteFlag = 0;
                        deleteShift(dayText);
                        return true;

                    case R.id.pop_half_day:
                        MainActivity.subjectDBHandler.addAttendance(monthYearFromDate(selectedDate), dayText, "half day", subText);
                        setMonthView();
                        return true;

                    case R.id.pop_pl:
                        MainActivity.subjectDBHandler.addAttendance(monthYearFromDate(selectedDate), dayText, "pl", subText);
                        setMonthView();
                        return true;

                    case R.id.pop_cl:
                        MainActivity.subjectDBHandler.addAttendance(monthYearFromDate(selectedDate), dayText, "cl", subText);
                        setMonthView();
                        return true;

                    case R.id.pop_sl:
                        MainActivity.subjectDBHandler.addAttendance(monthYearFromDate(selectedDate), dayText, "sl", subText);
                        setMonthView();
                        return true;

                    case R.id.pop_ol:
                        MainActivity.subjectDBHandler.addAttendance(monthYearFromDate(selectedDate), dayText, "leave", subText);
                        setMonthView();
                        return true;

                    case R.id.pop_week_off:
                        MainActivity.subjectDBHandler.addAttendance(monthYearFromDate(selectedDate), dayText, "week off", subText);
                        setMonthView();
                        return true;

                    case R.id.pop_holiday:
                        MainActivity.subjectDBHandler.addAttendance(monthYearFromDate(selectedDate), dayText, "holiday", subText);
                        setMonthView();
                        return true;

                    // noteState 1 opens the note dialog without the options button, because the
                    // popup is already in use.
                    case R.id.pop_note:
                        note(dayText, dbNote, popup, 1);
                        return true;

                    // Removes the day's record for this subject through deleteAttendance, then
                    // redraws.
                    case R.id.pop_remove:
                        MainActivity.subjectDBHandler.deleteAttendance(monthYearFromDate(selectedDate), dayText, subText);
                        setMonthView();
                        return true;

                    case R.id.pop_ot:
                        overTime(dayText);
                        return true;

                    default:
                        return false;
                }
            }
        });

        popup.inflate(R.menu.cal_day_menu);

        // When locked, blank cells do nothing, and only today's cell opens the popup; the match
        // compares the header text with today's month label. For other days, a read-only dialog
        // shows their OT hours and note, or nothing appears if both are empty.
        if (MainActivity.getLockStatus()) {
            if (dayText.equals("")) { return; }
            if (dayText.equals(String.valueOf(Calendar.getInstance().get(DATE))) && monthYearText.getText().toString().trim().equals(monthYearFromDate(Calendar.getInstance()))) {
                // A stored note opens first when the note preference is on; otherwise the popup is
                // shown. setForceShowIcon needs API 29.
                if (dbNote.equals("") || !MainActivity.getPreferNote()) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) { popup.setForceShowIcon(true); }
                        popup.show();
                } else { note(dayText, dbNote, popup, 2); }
                return;
            }
            // Read-only view: the note field loses its key listener, and only the sections that
            // have data are made visible.
            String oTHours = MainActivity.subjectDBHandler.getOT(monthYearFromDate(selectedDate), dayText, subText);
            if (!oTHours.equals("") || !dbNote.equals("")) {
                LayoutInflater inflater = LayoutInflater.from(CustomCalendar.this);
                View promptView = inflater.inflate(R.layout.day_details, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CustomCalendar.this);
                TextView dateTV = (TextView) promptView.findViewById(R.id.day_details_date);
                TextView oTTV = (TextView) promptView.findViewById(R.id.day_details_ot);
                TextInputLayout dayNote = promptView.findViewById(R.id.day_details_note);
                LinearLayout oTLayout = promptView.findViewById(R.id.day_details_ot_root_layout);
                LinearLayout noteLayout = promptView.findViewById(R.id.day_details_note_root_layout);
                dateTV.setText(dayText + " " + monthYearFromDate(selectedDate));
                if (!oTHours.equals("")) {
                    oTLayout.setVisibility(View.VISIBLE);
                    oTTV.setText(oTHours + " hrs");
                }
                if (!dbNote.equals("")) {
                    noteLayout.setVisibility(View.VISIBLE);
                    dayNote.getEditText().setText(dbNote);
                    dayNote.getEditText().setKeyListener(null);
                    dayNote.requestFocus();
                }
                alertDialogBuilder.setView(promptView);
                final AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                alertDialog.show();
            }
        } else {
            // When unlocked, a stored note with the note preference on opens the note dialog,
            // whose options button leads to the popup. The blank-cell check comes after that, so
            // it only guards the popup.
            if (!dbNote.equals("") && MainActivity.getPreferNote()) {
                note(dayText, dbNote, popup, 2);
            } else {
                if (dayText.equals("")) { return; }
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) { popup.setForceShowIcon(true); }
                popup.show();
            }
        }
    }

    /**
     * Removes the shift letter from a day. Plain shift statuses become 'present' with OT hours
     * 'not set'. Shift-with-OT statuses become 'presentOT' and keep their hours; for example,
     * 'presentNOT' with hours '2' becomes 'presentOT' with '2'. Any other status leaves the flag
     * at 0, and nothing is written.
     */
    public void deleteShift(String dayText) {
        String oTHours = MainActivity.subjectDBHandler.getOT(monthYearFromDate(selectedDate), dayText, subText);
        otStatus = MainActivity.subjectDBHandler.getStatus(subText, monthYearFromDate(selectedDate), dayText);
        if(otStatus.equals("presentM") || otStatus.equals("presentG") || otStatus.equals("presentA") || otStatus.equals("presentN")) {
            shiftDeleteFlag = 1;
            oTHours = "not set";
            otStatus = "present";
        } else if(otStatus.equals("presentMOT") || otStatus.equals("presentGOT") || otStatus.equals("presentAOT") || otStatus.equals("presentNOT")) {
            shiftDeleteFlag = 1;
            otStatus = "presentOT";
        }
        if(shiftDeleteFlag == 1) {
            MainActivity.subjectDBHandler.deleteOT(monthYearFromDate(selectedDate), dayText, subText, otStatus, oTHours);
            setMonthView();
        }
    }

    /**
     * Sets the day to a shift while keeping any overtime. The four shift-with-OT statuses and
     * 'presentOT' become 'present' + shift + 'OT' with their hours kept. Any other status becomes
     * 'present' + shift with hours 'not set'. For example, 'presentGOT' with 'N' gives
     * 'presentNOT', and 'absent' with 'M' gives 'presentM'. The row is written through addOT.
     */
    public void addShift(String dayText, String assignedShift) {
        String oTHours = MainActivity.subjectDBHandler.getOT(monthYearFromDate(selectedDate), dayText, subText);
        otStatus = MainActivity.subjectDBHandler.getStatus(subText, monthYearFromDate(selectedDate), dayText);
        if(otStatus.equals("presentM") || otStatus.equals("presentG") || otStatus.equals("presentA") || otStatus.equals("presentN")) {
            oTHours = "not set";
            otStatus = "present" + assignedShift;
        } else if(otStatus.equals("presentMOT") || otStatus.equals("presentGOT") || otStatus.equals("presentAOT") || otStatus.equals("presentNOT")) {
            otStatus = "present" + assignedShift + "OT";
        } else {
            if(otStatus.equals("presentOT")) {
                otStatus = "present" + assignedShift + "OT";
            } else {
                oTHours = "not set";
                otStatus = "present" + assignedShift;
            }
        }
        MainActivity.subjectDBHandler.addOT(monthYearFromDate(selectedDate), dayText, subText, oTHours, otStatus);
        setMonthView();
    }

    /**
     * Note dialog for one day, driven by noteFlag. With no note it opens in state 1, editable,
     * with the keyboard forced up. With a note it opens in state 2, showing the note read-only
     * with EDIT, BACK and delete buttons. OK in state 2 switches to editing (state 3), and OK in
     * state 3 saves and returns to state 2. noteState 2 adds a button that closes the dialog and
     * opens the day popup.
     */
    private void note(String dayText, String _tempNote, PopupMenu popup, int noteState) {
        tempNote = _tempNote;
        LayoutInflater inflater = LayoutInflater.from(CustomCalendar.this);
        View promptView = inflater.inflate(R.layout.add_note_prompt, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CustomCalendar.this);
        alertDialogBuilder.setView(promptView);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        final TextInputLayout noteEditText0 = promptView.findViewById(R.id.note_prompt_edit_text_0);
        final TextInputLayout noteEditText1 = promptView.findViewById(R.id.note_prompt_edit_text_1);
        final Button deleteNote = (Button) promptView.findViewById(R.id.note_prompt_delete);
        final Button cancelButton = (Button) promptView.findViewById(R.id.note_prompt_cancel);
        final Button okButton = (Button) promptView.findViewById(R.id.note_prompt_add);

        if (noteState == 2) {
            Button popupMenu = (Button) promptView.findViewById(R.id.note_prompt_options);
            popupMenu.setVisibility(View.VISIBLE);
            popupMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    alertDialog.cancel();
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) { popup.setForceShowIcon(true); }
                    popup.show();
                }
            });
        }

        // Clears the empty-note error as soon as the text changes.
        noteEditText1.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                noteEditText1.setError(null);
            }
        });

        // Deletes the note, hides the keyboard, closes the dialog and redraws the grid.
        deleteNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.subjectDBHandler.deleteNote(monthYearFromDate(selectedDate), dayText, subText);
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                alertDialog.cancel();
                setMonthView();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                alertDialog.cancel();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // State 1 rejects a blank note. Otherwise it saves the trimmed text, passing 'not
                // set' as the third argument, then hides the keyboard, closes the dialog and
                // redraws.
                if (noteFlag == 1) {
                    tempNote = noteEditText1.getEditText().getText().toString().trim();
                    if (tempNote.equalsIgnoreCase("")) {
                        noteEditText1.setError("Note cannot be empty!");
                        return;
                    }
                    MainActivity.subjectDBHandler.addNote(monthYearFromDate(selectedDate), dayText, "not set", subText, noteEditText1.getEditText().getText().toString().trim());
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    alertDialog.cancel();
                    setMonthView();
                } else if (noteFlag == 2) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    okButton.setText("SAVE");
                    cancelButton.setText("CANCEL");
                    noteEditText0.setVisibility(View.GONE);
                    noteEditText1.setVisibility(View.VISIBLE);
                    noteEditText1.getEditText().setText(tempNote);
                    noteEditText1.getEditText().requestFocus();
                    alertDialog.setCanceledOnTouchOutside(false);
                    noteEditText1.getEditText().setSelection(noteEditText1.getEditText().length());
                    noteFlag = 3;
                } else if (noteFlag == 3) {
                    tempNote = noteEditText1.getEditText().getText().toString().trim();
                    if (tempNote.equalsIgnoreCase("")) {
                        noteEditText1.setError("Note cannot be empty!");
                        return;
                    }
                    MainActivity.subjectDBHandler.addNote(monthYearFromDate(selectedDate), dayText, "not set", subText, noteEditText1.getEditText().getText().toString().trim());
                    okButton.setText("EDIT");
                    cancelButton.setText("BACK");
                    noteFlag = 2;
                    alertDialog.setCanceledOnTouchOutside(true);
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    noteEditText1.setVisibility(View.GONE);
                    noteEditText0.setVisibility(View.VISIBLE);
                    noteEditText0.getEditText().setText(tempNote);
                    noteEditText0.requestFocus();
                }

            }
        });

        // The starting state depends on the note passed in; an empty string means the day has no
        // note.
        if (!_tempNote.equalsIgnoreCase("")) {
            deleteNote.setVisibility(View.VISIBLE);
            okButton.setText("EDIT");
            cancelButton.setText("BACK");
            noteFlag = 2;
            noteEditText0.getEditText().setText(tempNote);
            noteEditText0.getEditText().setKeyListener(null);
        } else {
            noteFlag = 1;
            noteEditText0.setVisibility(View.GONE);
            noteEditText1.setVisibility(View.VISIBLE);
            noteEditText1.requestFocus();
            alertDialog.setCanceledOnTouchOutside(false);
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }

    /**
     * OT dialog for one day. The status to write is worked out first: a plain shift gains 'OT'
     * (for example 'presentM' becomes 'presentMOT'), a shift with OT stays as it is, and anything
     * else, such as 'absent' or a leave, becomes 'presentOT'. otDeleteStatus is the status written
     * if the hours are deleted. The dialog then runs the same three-state flow as the note dialog,
     * driven by otFlag.
     */
    private void overTime(String dayText) {
        tempOT = MainActivity.subjectDBHandler.getOT(monthYearFromDate(selectedDate), dayText, subText);
        otStatus = MainActivity.subjectDBHandler.getStatus(subText, monthYearFromDate(selectedDate), dayText);
        if(otStatus.equals("presentM") || otStatus.equals("presentG") || otStatus.equals("presentA") || otStatus.equals("presentN")) {
            otStatus += "OT";
        } else if(!(otStatus.equals("presentMOT") || otStatus.equals("presentGOT") || otStatus.equals("presentAOT") || otStatus.equals("presentNOT"))) {
            otStatus = "presentOT";
        }
        if(otStatus.equals("presentMOT")) {
            otDeleteStatus = "presentM";
        } else if (otStatus.equals("presentGOT")) {
            otDeleteStatus = "presentG";
        } else if (otStatus.equals("presentAOT")) {
            otDeleteStatus = "presentA";
        } else if (otStatus.equals("presentNOT")) {
            otDeleteStatus = "presentN";
        } else {
            otDeleteStatus = "present";
        }
        LayoutInflater inflater = LayoutInflater.from(CustomCalendar.this);
        View promptView = inflater.inflate(R.layout.add_ot_prompt, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CustomCalendar.this);
        alertDialogBuilder.setView(promptView);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        final TextInputLayout oTEditText0 = promptView.findViewById(R.id.add_ot_et);
        final TextInputLayout oTEditText1 = promptView.findViewById(R.id.add_ot_et_1);
        final Button deleteOT = (Button) promptView.findViewById(R.id.ot_prompt_delete);
        final Button cancelButton = (Button) promptView.findViewById(R.id.ot_prompt_cancel);
        final Button okButton = (Button) promptView.findViewById(R.id.ot_prompt_add);
        // Clears the input error as soon as the text changes.
        oTEditText1.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) { oTEditText1.setError(null); }
        });

        // Delete writes hours 'not set' with otDeleteStatus, so a 'presentMOT' day returns to
        // 'presentM' and any other OT day to 'present'.
        deleteOT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                otStatus = MainActivity.subjectDBHandler.getStatus(subText, monthYearFromDate(selectedDate), monthYearFromDate(selectedDate));
                MainActivity.subjectDBHandler.addOT(monthYearFromDate(selectedDate), dayText, subText, "not set", otDeleteStatus);
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                alertDialog.cancel();
                setMonthView();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                alertDialog.cancel();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (otFlag == 1) {
                    tempOT = oTEditText1.getEditText().getText().toString().trim();
                    // The state 1 pattern accepts an optional sign followed by digits, a decimal
                    // such as '.5', or the empty string. The empty case is then caught by the next
                    // check, which has its own message.
                    if (!tempOT.matches("([+-]?(\\d+|\\d*\\.\\d+))?")) {
                        oTEditText1.setError("Please enter number only!");
                        return;
                    }
                    if (tempOT.equalsIgnoreCase("")) {
                        oTEditText1.setError("OverTime cannot be empty!");
                        return;
                    }
                    // Writes the hours and the derived status together, then closes the dialog and
                    // redraws.
                    MainActivity.subjectDBHandler.addOT(monthYearFromDate(selectedDate), dayText, subText, tempOT, otStatus);
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    alertDialog.cancel();
                    setMonthView();
                } else if (otFlag == 2) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    otFlag = 3;
                    okButton.setText("SAVE");
                    cancelButton.setText("CANCEL");
                    oTEditText0.setVisibility(View.GONE);
                    oTEditText1.setVisibility(View.VISIBLE);
                    oTEditText1.getEditText().setText(tempOT);
                    oTEditText1.getEditText().requestFocus();
                    alertDialog.setCanceledOnTouchOutside(false);
                    oTEditText1.getEditText().setSelection(oTEditText0.getEditText().length());
                } else if (otFlag == 3) {
                    tempOT = oTEditText1.getEditText().getText().toString().trim();
                    // State 3 uses a stricter pattern: digits are required before any decimal
                    // point, and an exponent is allowed. So '.5' is rejected here although state 1
                    // accepts it.
                    if (!tempOT.matches("[+-]?[0-9]+(\\.[0-9]+)?([Ee][+-]?[0-9]+)?")) {
                        oTEditText1.setError("Please enter number only!");
                        return;
                    }
                    if (tempOT.equalsIgnoreCase("")) {
                        oTEditText1.setError("OverTime cannot be empty!");
                        return;
                    }
                    // Saves, shows the value read-only again and redraws, so the day's OT mark
                    // updates while the dialog stays open.
                    MainActivity.subjectDBHandler.addOT(monthYearFromDate(selectedDate), dayText, subText, tempOT, otStatus);
                    otFlag = 2;
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    oTEditText1.setVisibility(View.GONE);
                    oTEditText0.setVisibility(View.VISIBLE);
                    oTEditText0.getEditText().setText(tempOT);
                    oTEditText0.requestFocus();
                    okButton.setText("EDIT");
                    cancelButton.setText("BACK");
                    alertDialog.setCanceledOnTouchOutside(true);
                    setMonthView();
                }

            }
        });

        // tempOT, as read from the database, sets the starting state; an empty string means the
        // day has no hours.
        if (!tempOT.equalsIgnoreCase("")) {
            oTEditText0.getEditText().setText(tempOT);
            oTEditText0.getEditText().setKeyListener(null);
            oTEditText0.requestFocus();
            okButton.setText("EDIT");
            cancelButton.setText("BACK");
            otFlag = 2;
            deleteOT.setVisibility(View.VISIBLE);
        } else {
            oTEditText0.setVisibility(View.GONE);
            oTEditText1.setVisibility(View.VISIBLE);
            oTEditText1.requestFocus();
            alertDialog.setCanceledOnTouchOutside(false);
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            otFlag = 1;
        }
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }

    /**
     * Summary dialog. It counts holidays, week offs, each leave type and each shift over the range
     * that aTMethod selects, then shows leave use against the saved balances. Its set-balance
     * button opens a second dialog that saves the balances and rebuilds this one.
     */
    private void displayMoreInfo() {
        LayoutInflater inflater = LayoutInflater.from(CustomCalendar.this);
        View promptView = inflater.inflate(R.layout.more_info_prompt, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CustomCalendar.this);
        alertDialogBuilder.setView(promptView);
        TextView holidays = promptView.findViewById(R.id.over_holiday);
        TextView weeklyOff = promptView.findViewById(R.id.over_week_off);
        TextView privilegedLeaves = promptView.findViewById(R.id.over_pl);
        TextView casualLeaves = promptView.findViewById(R.id.over_cl);
        TextView sickLeaves = promptView.findViewById(R.id.over_sl);
        TextView otherLeaves = promptView.findViewById(R.id.over_ol);
        TextView totalLeaves = promptView.findViewById(R.id.over_total_leaves);
        TextView morningShifts = promptView.findViewById(R.id.over_m);
        TextView afternoonShifts = promptView.findViewById(R.id.over_a);
        TextView nightShifts = promptView.findViewById(R.id.over_n);
        TextView generalShifts = promptView.findViewById(R.id.over_g);
        TextView totalShifts = promptView.findViewById(R.id.over_total_shifts);
        Button setBalance = promptView.findViewById(R.id.over_leave_set_balance);
        setBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = LayoutInflater.from(CustomCalendar.this);
                View promptView = inflater.inflate(R.layout.input_prompt, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CustomCalendar.this);
                alertDialogBuilder.setView(promptView);
                alertDialog1 = alertDialogBuilder.create();
                TextInputLayout pLBalanceET = promptView.findViewById(R.id.prompt_edit_text_1);
                TextInputLayout cLBalanceET = promptView.findViewById(R.id.prompt_edit_text_2);
                TextInputLayout sLBalanceET = promptView.findViewById(R.id.prompt_edit_text_3);
                TextInputLayout oLBalanceET = promptView.findViewById(R.id.prompt_edit_text_4);
                TextView usedLeaves = promptView.findViewById(R.id.prompt_text_view_2);
                pLBalanceET.setVisibility(View.VISIBLE);
                cLBalanceET.setVisibility(View.VISIBLE);
                sLBalanceET.setVisibility(View.VISIBLE);
                oLBalanceET.setVisibility(View.VISIBLE);
                usedLeaves.setVisibility(View.VISIBLE);
                // Number keyboards for the balance fields, whose contents are later read with
                // Integer.valueOf.
                pLBalanceET.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                cLBalanceET.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                sLBalanceET.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                oLBalanceET.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                pLBalanceET.setHint("Privileged leave balance");
                cLBalanceET.setHint("Casual leave balance");
                sLBalanceET.setHint("Sick leave balance");
                oLBalanceET.setHint("Other leave balance");

                // Stored balances prefill the fields; 'not set' leaves a field blank.
                if(!(plBalance.equals("not set"))) { pLBalanceET.getEditText().setText(plBalance); }
                if(!(clBalance.equals("not set"))) { cLBalanceET.getEditText().setText(clBalance); }
                if(!(slBalance.equals("not set"))) { sLBalanceET.getEditText().setText(slBalance); }
                if(!(olBalance.equals("not set"))) { oLBalanceET.getEditText().setText(olBalance); }

                Button okButton = (Button) promptView.findViewById(R.id.prompt_add);
                Button cancelButton = (Button) promptView.findViewById(R.id.prompt_cancel);

                okButton.setText("Ok");
                okButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_present, 0, 0, 0);

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // All four balances are reset to 'not set', and each blank or zero entry
                        // stays that way, so a zero balance is stored as none. For example, fields
                        // '12', '', '0' and '5' save as '12', 'not set', 'not set' and '5'.
                        olBalance = slBalance = clBalance = plBalance = "not set";

                        if(!(pLBalanceET.getEditText().getText().toString().trim().isEmpty()) && Integer.valueOf(pLBalanceET.getEditText().getText().toString().trim()) != 0){
                            plBalance = pLBalanceET.getEditText().getText().toString().trim();
                        }
                        if(!(cLBalanceET.getEditText().getText().toString().trim().isEmpty()) && Integer.valueOf(cLBalanceET.getEditText().getText().toString().trim()) != 0){
                            clBalance = cLBalanceET.getEditText().getText().toString().trim();
                        }
                        if(!(sLBalanceET.getEditText().getText().toString().trim().isEmpty()) && Integer.valueOf(sLBalanceET.getEditText().getText().toString().trim()) != 0){
                            slBalance = sLBalanceET.getEditText().getText().toString().trim();
                        }
                        if(!(oLBalanceET.getEditText().getText().toString().trim().isEmpty()) && Integer.valueOf(oLBalanceET.getEditText().getText().toString().trim()) != 0){
                            olBalance = oLBalanceET.getEditText().getText().toString().trim();
                        }

                        SharedPreferences settings = getSharedPreferences("custom_calendar_prefs", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("pl_balance", plBalance);
                        editor.putString("cl_balance", clBalance);
                        editor.putString("sl_balance", slBalance);
                        editor.putString("ol_balance", olBalance);
                        editor.apply();

                        // The same four values, in PL, CL, SL, OL order, are handed to
                        // MainActivity.setLeaveBalances.
                        List<String> leaveBalances = new ArrayList<String>();
                        leaveBalances.add(plBalance);
                        leaveBalances.add(clBalance);
                        leaveBalances.add(slBalance);
                        leaveBalances.add(olBalance);
                        MainActivity.setLeaveBalances(leaveBalances);
                        // Both dialogs close, and displayMoreInfo runs again so the leave lines
                        // are redrawn against the new balances.
                        alertDialog1.cancel();
                        alertDialogForDisplayMoreInfo.cancel();
                        displayMoreInfo();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog1.cancel();
                    }
                });
                alertDialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                alertDialog1.show();

            }
        });

        // Fresh rows for the subject. Each row matches at most one status branch below; unmatched
        // statuses such as 'absent' count nowhere.
        attendance = MainActivity.subjectDBHandler.getAllAttendance(subText);

        int morningShiftCount = 0;
        int afternoonShiftCount = 0;
        int nightShiftCount = 0;
        int generalShiftCount = 0;
        int holidayCount = 0;
        int weeklyOffDays = 0;
        int privilegedLeaveCount = 0;
        int casualLeaveCount = 0;
        int sickLeaveCount = 0;
        int otherLeaveCount = 0;
        int totalLeaveCount = 0;
        int shifts = 0;

        // All months: every row counts. A shift, with or without OT, adds one to its own shift and
        // to the shift total. Leave types also add to the leave total; holidays and week offs do
        // not.
        if(aTMethod.equalsIgnoreCase("all months")) {

            for (int i = 0; i < attendance.size(); i++) {

                if (attendance.get(i).getStatus().equalsIgnoreCase("holiday")) {
                    holidayCount++;
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("week off")) {
                    weeklyOffDays++;
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("pl")) {
                    privilegedLeaveCount++;
                    totalLeaveCount++;
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("cl")) {
                    casualLeaveCount++;
                    totalLeaveCount++;
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("sl")) {
                    sickLeaveCount++;
                    totalLeaveCount++;
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("leave")) {
                    otherLeaveCount++;
                    totalLeaveCount++;
                }  else if (attendance.get(i).getStatus().equalsIgnoreCase("presentM")) {
                    morningShiftCount++;
                    shifts++;
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentA")) {
                    afternoonShiftCount++;
                    shifts++;
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentN")) {
                    nightShiftCount++;
                    shifts++;
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentG")) {
                    generalShiftCount++;
                    shifts++;
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentMOT")) {
                    morningShiftCount++;
                    shifts++;
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentAOT")) {
                    afternoonShiftCount++;
                    shifts++;
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentNOT")) {
                    nightShiftCount++;
                    shifts++;
                }  else if (attendance.get(i).getStatus().equalsIgnoreCase("presentGOT")) {
                    generalShiftCount++;
                    shifts++;
                }
            }

        } else if(aTMethod.equalsIgnoreCase("monthly")) {

            // Monthly: only rows whose month label equals the displayed month's label are counted.
            for (int i = 0; i < attendance.size(); i++) {
                String monthYear = monthYearFromDate(selectedDate);
                if (attendance.get(i).getMonthYear().equalsIgnoreCase(monthYear)) {
                    if (attendance.get(i).getStatus().equalsIgnoreCase("holiday")) {
                        holidayCount++;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("week off")) {
                        weeklyOffDays++;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("pl")) {
                        privilegedLeaveCount++;
                        totalLeaveCount++;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("cl")) {
                        casualLeaveCount++;
                        totalLeaveCount++;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("sl")) {
                        sickLeaveCount++;
                        totalLeaveCount++;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("leave")) {
                        otherLeaveCount++;
                        totalLeaveCount++;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentM")) {
                        morningShiftCount++;
                        shifts++;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentA")) {
                        afternoonShiftCount++;
                        shifts++;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentN")) {
                        nightShiftCount++;
                        shifts++;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentG")) {
                        generalShiftCount++;
                        shifts++;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentMOT")) {
                        morningShiftCount++;
                        shifts++;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentAOT")) {
                        afternoonShiftCount++;
                        shifts++;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentNOT")) {
                        nightShiftCount++;
                        shifts++;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentGOT")) {
                        generalShiftCount++;
                        shifts++;
                    }
                }
            }
        } else if(aTMethod.equalsIgnoreCase("from date to date")) {

            // Range: rows with a 'not set' day or month are skipped. The rest are rebuilt into 'd
            // MMM yyyy' and counted when they fall strictly between the bounds or equal one of
            // them as text, so both ends are inclusive. A parse failure ends the loop, keeps the
            // counts so far and shows the exception in a toast.
            try {
                for (int i = 0; i < attendance.size(); i++) {
                    String day = attendance.get(i).getDay();
                    if (!day.equals("not set") && !attendance.get(i).getMonthYear().equals("not set")) {
                        String adminInput = attendance.get(i).getDay() + " " + attendance.get(i).getMonthYear();

                        if ((sdf.parse(fromDateString).compareTo(sdf.parse(adminInput)) < 0 && sdf.parse(toDateString).compareTo(sdf.parse(adminInput)) > 0) || fromDateString.equals(adminInput) || toDateString.equals(adminInput)) {

                            if (attendance.get(i).getStatus().equalsIgnoreCase("holiday")) {
                                holidayCount++;
                            } else if (attendance.get(i).getStatus().equalsIgnoreCase("week off")) {
                                weeklyOffDays++;
                            } else if (attendance.get(i).getStatus().equalsIgnoreCase("pl")) {
                                privilegedLeaveCount++;
                                totalLeaveCount++;
                            } else if (attendance.get(i).getStatus().equalsIgnoreCase("cl")) {
                                casualLeaveCount++;
                                totalLeaveCount++;
                            } else if (attendance.get(i).getStatus().equalsIgnoreCase("sl")) {
                                sickLeaveCount++;
                                totalLeaveCount++;
                            } else if (attendance.get(i).getStatus().equalsIgnoreCase("leave")) {
                                otherLeaveCount++;
                                totalLeaveCount++;
                            } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentM")) {
                                morningShiftCount++;
                                shifts++;
                            } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentA")) {
                                afternoonShiftCount++;
                                shifts++;
                            } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentN")) {
                                nightShiftCount++;
                                shifts++;
                            } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentG")) {
                                generalShiftCount++;
                                shifts++;
                            } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentMOT")) {
                                morningShiftCount++;
                                shifts++;
                            } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentAOT")) {
                                afternoonShiftCount++;
                                shifts++;
                            } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentNOT")) {
                                nightShiftCount++;
                                shifts++;
                            } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentGOT")) {
                                generalShiftCount++;
                                shifts++;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                android.util.Log.d("ParseException", "displayMoreInfo: 33333");
                Toast.makeText(CustomCalendar.this, e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
        holidays.setText("Holidays : " + holidayCount);
        weeklyOff.setText("Weekly Off : " + weeklyOffDays);
        morningShifts.setText("Morning shift : " + morningShiftCount);
        afternoonShifts.setText("Afternoon shift : " + afternoonShiftCount);
        nightShifts.setText("Night shift : " + nightShiftCount);
        generalShifts.setText("General shift : " + generalShiftCount);
        totalLeaves.setText("Total leaves : " + totalLeaveCount);
        totalShifts.setText("Total shifts : " + shifts);

        // With a balance, the leave left is the balance minus the leave used, floored at 0. One
        // colour is used when none is left, a second when more than half is used (integer half),
        // and a third otherwise. For example, balance 10 with 6 used leaves 4, and 6 > 5 picks the
        // second colour. Balance 3 with 1 used gives 1 > 1, which is false, so the third.
        if(!(plBalance.equals("not set"))) {
            int plLeft = 0;
            if(Integer.valueOf(plBalance) > privilegedLeaveCount) {
                plLeft = Integer.valueOf(plBalance) - privilegedLeaveCount;
            }
            privilegedLeaves.setText("PL : " + privilegedLeaveCount + " / " + plBalance + " (" + plLeft + " left)");
            if(plLeft == 0) {
                privilegedLeaves.setTextColor(Color.parseColor("#D2042D"));
            } else if(privilegedLeaveCount > (Integer.valueOf(plBalance) / 2)) {
                privilegedLeaves.setTextColor(Color.parseColor("#FF7518"));
            } else {
                privilegedLeaves.setTextColor(Color.parseColor("#00AF33"));
            }
        } else {
            privilegedLeaves.setText("Privileged leaves : " + privilegedLeaveCount);
        }

        // Casual leave uses the same left, floor and colour rules.
        if(!(clBalance.equals("not set"))) {
            int clLeft = 0;
            if(Integer.valueOf(clBalance) > casualLeaveCount) {
                clLeft = Integer.valueOf(clBalance) - casualLeaveCount;
            }
            casualLeaves.setText("CL : " + casualLeaveCount + " / " + clBalance + " (" + clLeft + " left)");
            if(clLeft == 0) {
                casualLeaves.setTextColor(Color.parseColor("#D2042D"));
            } else if(casualLeaveCount > (Integer.valueOf(clBalance) / 2)) {
                casualLeaves.setTextColor(Color.parseColor("#FF7518"));
            } else {
                casualLeaves.setTextColor(Color.parseColor("#00AF33"));
            }
        } else {
            casualLeaves.setText("Casual leaves : " + casualLeaveCount);
        }

        // Sick leave uses the same left, floor and colour rules.
        if(!(slBalance.equals("not set"))) {
            int slLeft = 0;
            if(Integer.valueOf(slBalance) > sickLeaveCount) {
                slLeft = Integer.valueOf(slBalance) - sickLeaveCount;
            }
            sickLeaves.setText("SL : " + sickLeaveCount + " / " + slBalance + " (" + slLeft + " left)");
            if(slLeft == 0) {
                sickLeaves.setTextColor(Color.parseColor("#D2042D"));
            } else if(sickLeaveCount > (Integer.valueOf(slBalance) / 2)) {
                sickLeaves.setTextColor(Color.parseColor("#FF7518"));
            } else {
                sickLeaves.setTextColor(Color.parseColor("#00AF33"));
            }
        } else {
            sickLeaves.setText("Sick leaves : " + sickLeaveCount);
        }

        // Other leave uses the same left, floor and colour rules.
        if(!(olBalance.equals("not set"))) {
            int olLeft = 0;
            if(Integer.valueOf(olBalance) > otherLeaveCount) {
                olLeft = Integer.valueOf(olBalance) - otherLeaveCount;
            }
            otherLeaves.setText("OL : " + otherLeaveCount + " / " + olBalance + " (" + olLeft + " left)");
            if(olLeft == 0) {
                otherLeaves.setTextColor(Color.parseColor("#D2042D"));
            } else if(otherLeaveCount > (Integer.valueOf(olBalance) / 2)) {
                otherLeaves.setTextColor(Color.parseColor("#FF7518"));
            } else {
                otherLeaves.setTextColor(Color.parseColor("#00AF33"));
            }
        } else {
            otherLeaves.setText("Other leaves : " + otherLeaveCount);
        }

        // Created last and kept in the field, so the balance handler can close it.
        alertDialogForDisplayMoreInfo = alertDialogBuilder.create();
        alertDialogForDisplayMoreInfo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialogForDisplayMoreInfo.show();
    }

    /**
     * Refreshes the totals strip for aTMethod. 'present' and each shift status count as present.
     * Shift-with-OT statuses and 'presentOT' also add an OT day and that day's hours, re-read from
     * the database and parsed as a float. Half days count one each and add 0.5 toward the
     * percentage. The label under the strip names the mode.
     */
    public void displayAttendance() {
        TextView present = findViewById(R.id.present);
        TextView absent = findViewById(R.id.absent);
        TextView percentage = findViewById(R.id.percent);
        TextView halfDay = findViewById(R.id.half_day);
        TextView oTHours = findViewById(R.id.ot_hours);
        attendance = MainActivity.subjectDBHandler.getAllAttendance(subText);
        // Uses the device locale and at most two decimals for the percentage and the OT hours.
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        if(aTMethod.equalsIgnoreCase("all months")) {
            int presentCount = 0;
            int halfDayCount = 0;
            int absentCount = 0;
            int otDays = 0;
            float totalHalfDays = 0;
            float totalOTHours = 0;
            for(int i=0; i<attendance.size(); i++) {
                if(attendance.get(i).getStatus().equalsIgnoreCase("present")) {
                    presentCount++;
                } else if (attendance.get(i).getStatus().equals("presentM") || attendance.get(i).getStatus().equals("presentG") || attendance.get(i).getStatus().equals("presentA") || attendance.get(i).getStatus().equals("presentN")) {
                    presentCount++;
                } else if (attendance.get(i).getStatus().equals("presentMOT") || attendance.get(i).getStatus().equals("presentGOT") || attendance.get(i).getStatus().equals("presentAOT") || attendance.get(i).getStatus().equals("presentNOT")) {
                    presentCount++;
                    otDays++;
                    // Hours are re-queried for each row. A stored value that Float.parseFloat
                    // cannot read throws NumberFormatException, and the all-months and monthly
                    // modes do not catch it here.
                    totalOTHours += Float.parseFloat(MainActivity.subjectDBHandler.getOT(attendance.get(i).getMonthYear(), attendance.get(i).getDay(), subText));
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("absent")) {
                    absentCount++;
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("half day")) {
                    halfDayCount++;
                    totalHalfDays += (float) 0.5;
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentOT")) {
                    presentCount++;
                    otDays++;
                    totalOTHours += Float.parseFloat(MainActivity.subjectDBHandler.getOT(attendance.get(i).getMonthYear(), attendance.get(i).getDay(), subText));
                }
            }
            // With half days, the percentage is (present + 0.5 per half day) / (present + absent +
            // half days) * 100. For example, 8 present, 1 absent and 2 half days give (8 + 1) / 11
            // = 81.82%. The half days are in the denominator, so it is nonzero in this branch.
            if(halfDayCount != 0) {
                present.setText("Present : " + presentCount);
                percentage.setText("Percentage : " + decimalFormat.format(((totalHalfDays + presentCount) / (presentCount + absentCount + halfDayCount)) * 100) + "%");
                halfDay.setText("Half Days : " + halfDayCount);
            } else {
                // Without half days, the percentage is present / (present + absent). When present
                // is 0 the text is fixed at 0%, which also covers 0/0; otherwise the denominator
                // is at least 1. For example, 8 present and 1 absent give 88.89%.
                float percentageCount = ((float) presentCount/(presentCount+absentCount))*100;
                present.setText("Present : " + presentCount);
                if(presentCount == 0 && halfDayCount == 0) { percentage.setText("Percentage : " + 0 + "%"); } else { percentage.setText("Percentage : " + decimalFormat.format(percentageCount) + "%"); }
                halfDay.setText("Half Days : " + halfDayCount);
            }
            absent.setText("Absent : " + absentCount);
            oTHours.setText("OT : " + decimalFormat.format(totalOTHours) + " hrs" + " - " + otDays + " days");
            attendanceMethod.setText("Attendance for all months");
        } else if(aTMethod.equalsIgnoreCase("monthly")) {
            int presentCount = 0;
            int halfDayCount = 0;
            int absentCount = 0;
            int otDays = 0;
            float totalHalfDays = 0;
            float totalOTHours = 0;
            for(int i=0; i<attendance.size(); i++) {
                // Monthly: only rows for the displayed month, with the same counting and
                // percentage rules.
                if(attendance.get(i).getMonthYear().equalsIgnoreCase(monthYearFromDate(selectedDate))) {
                    if(attendance.get(i).getStatus().equalsIgnoreCase("present")) {
                        presentCount++;
                    } else if (attendance.get(i).getStatus().equals("presentM") || attendance.get(i).getStatus().equals("presentG") || attendance.get(i).getStatus().equals("presentA") || attendance.get(i).getStatus().equals("presentN")) {
                        presentCount++;
                    } else if (attendance.get(i).getStatus().equals("presentMOT") || attendance.get(i).getStatus().equals("presentGOT") || attendance.get(i).getStatus().equals("presentAOT") || attendance.get(i).getStatus().equals("presentNOT")) {
                        presentCount++;
                        otDays++;
                        totalOTHours += Float.parseFloat(MainActivity.subjectDBHandler.getOT(attendance.get(i).getMonthYear(), attendance.get(i).getDay(), subText));
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("absent")) {
                        absentCount++;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("half day")) {
                        halfDayCount++;
                        totalHalfDays += (float) 0.5;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentOT")) {
                        presentCount++;
                        otDays++;
                        totalOTHours += Float.parseFloat(MainActivity.subjectDBHandler.getOT(attendance.get(i).getMonthYear(), attendance.get(i).getDay(), subText));
                    }
                }
            }
            if(halfDayCount != 0) {
                present.setText("Present : " + presentCount);
                percentage.setText("Percentage : " + decimalFormat.format(((totalHalfDays + presentCount) / (presentCount + absentCount + halfDayCount)) * 100) + "%");
                halfDay.setText("Half Days : " + halfDayCount);
            } else {
                float percentageCount = ((float) presentCount/(presentCount+absentCount))*100;
                present.setText("Present : " + presentCount);
                if(presentCount == 0 && halfDayCount == 0) { percentage.setText("Percentage : " + 0 + "%"); } else { percentage.setText("Percentage : " + decimalFormat.format(percentageCount) + "%"); }
                halfDay.setText("Half Days : " + halfDayCount);
            }
            absent.setText("Absent : " + absentCount);
            oTHours.setText("OT : " + decimalFormat.format(totalOTHours) + " hrs" + " - " + otDays + " days");
            attendanceMethod.setText("Attendance for this month");
        } else if(aTMethod.equalsIgnoreCase("from date to date")) {

            // Range: bounds are inclusive, as in displayMoreInfo, and rows with a blank or 'not
            // set' day or month are skipped. The texts are set only after the loop, so any parse
            // or number failure keeps the strip's previous text and shows a toast.
            try {
                int presentCount = 0;
                int halfDayCount = 0;
                int absentCount = 0;
                int otDays = 0;
                float totalHalfDays = 0;
                float totalOTHours = 0;
                for (int i = 0; i < attendance.size(); i++) {
                    String day = attendance.get(i).getDay();
                    if(!day.equals("not set") && !attendance.get(i).getMonthYear().equals("not set") && !attendance.get(i).getDay().equals("") && !attendance.get(i).getMonthYear().equals("")) {
                        String adminInput = attendance.get(i).getDay() + " " + attendance.get(i).getMonthYear();

                        if ((sdf.parse(fromDateString).compareTo(sdf.parse(adminInput)) < 0 && sdf.parse(toDateString).compareTo(sdf.parse(adminInput)) > 0) || fromDateString.equals(adminInput) || toDateString.equals(adminInput)) {
                            if (attendance.get(i).getStatus().equalsIgnoreCase("present")) {
                                presentCount++;
                            } else if (attendance.get(i).getStatus().equals("presentM") || attendance.get(i).getStatus().equals("presentG") || attendance.get(i).getStatus().equals("presentA") || attendance.get(i).getStatus().equals("presentN")) {
                                presentCount++;
                            } else if (attendance.get(i).getStatus().equals("presentMOT") || attendance.get(i).getStatus().equals("presentGOT") || attendance.get(i).getStatus().equals("presentAOT") || attendance.get(i).getStatus().equals("presentNOT")) {
                                presentCount++;
                                otDays++;
                                totalOTHours += Float.parseFloat(MainActivity.subjectDBHandler.getOT(attendance.get(i).getMonthYear(), attendance.get(i).getDay(), subText));
                            } else if (attendance.get(i).getStatus().equalsIgnoreCase("absent")) {
                                absentCount++;
                            } else if (attendance.get(i).getStatus().equalsIgnoreCase("half day")) {
                                halfDayCount++;
                                totalHalfDays += (float) 0.5;
                            } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentOT")) {
                                presentCount++;
                                otDays++;
                                totalOTHours += Float.parseFloat(MainActivity.subjectDBHandler.getOT(attendance.get(i).getMonthYear(), attendance.get(i).getDay(), subText));
                            }
                        }
                    }
                }
                if (halfDayCount != 0) {
                    present.setText("Present : " + presentCount);
                    percentage.setText("Percentage : " + decimalFormat.format(((totalHalfDays + presentCount) / (presentCount + absentCount + halfDayCount)) * 100) + "%");
                    halfDay.setText("Half Days : " + halfDayCount);
                } else {
                    float percentageCount = ((float) presentCount / (presentCount + absentCount)) * 100;
                    present.setText("Present : " + presentCount);
                    if (presentCount == 0 && halfDayCount == 0) {
                        percentage.setText("Percentage : " + 0 + "%");
                    } else {
                        percentage.setText("Percentage : " + decimalFormat.format(percentageCount) + "%");
                    }
                    halfDay.setText("Half Days : " + halfDayCount);
                }
                absent.setText("Absent : " + absentCount);
                oTHours.setText("OT : " + decimalFormat.format(totalOTHours) + " hrs" + " - " + otDays + " days");
                // The label shows both range bounds.
                attendanceMethod.setText(fromDateString + "  -  " + toDateString);
            } catch (Exception e) {
                android.util.Log.d("ParseException", "displayMoreInfo: 44444");
                e.printStackTrace();
                Toast.makeText(CustomCalendar.this, e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Salary dialog. It counts present days, half days and OT hours over the range that
     * aTMethodForSalCalc selects, then computes (present + 0.5 per half day) * per-day rate + OT
     * hours * hourly rate. Its range choice is separate from the strip's.
     */
    private void showSalaryCalculation() {

        LayoutInflater inflater = LayoutInflater.from(CustomCalendar.this);
        View calculateSalaryPrompt = inflater.inflate(R.layout.calculate_salary_prompt, null);
        AlertDialog.Builder calculateSalaryPromptBuilder = new AlertDialog.Builder(CustomCalendar.this);
        calculateSalaryPromptBuilder.setView(calculateSalaryPrompt);
        final AlertDialog calculateSalaryPromptCreate = calculateSalaryPromptBuilder.create();
        calculateSalaryPromptCreate.setCanceledOnTouchOutside(false);

        final TextView attendanceMethodForSalCalc = calculateSalaryPrompt.findViewById(R.id.prompt_calculate_salary_attendance_method);
        final TextView salaryTextView = calculateSalaryPrompt.findViewById(R.id.prompt_calculate_salary_salary_text);
        final TextInputLayout perDaySalaryAmount = calculateSalaryPrompt.findViewById(R.id.prompt__calculate_salary_per_day_sal);
        final TextInputLayout overTimeSalaryAmount = calculateSalaryPrompt.findViewById(R.id.prompt__calculate_salary_ot_per_hour_sal);
        final Button calculateSalary = (Button) calculateSalaryPrompt.findViewById(R.id.prompt__calculate_salary);
        final Button cancelCalculateSalary = (Button) calculateSalaryPrompt.findViewById(R.id.prompt__calculate_salary_cancel);
        final Button selectAttendanceMethodForSalaryCalc = (Button) calculateSalaryPrompt.findViewById(R.id.prompt_calculate_salary_select_attendance_method);

        // The label names the salary range mode; an unknown mode leaves the layout's text.
        if(aTMethodForSalCalc.equals("all months")) {
            attendanceMethodForSalCalc.setText("Salary for all months");
        } else if (aTMethodForSalCalc.equals("monthly")) {
            attendanceMethodForSalCalc.setText("Salary for this month");
        } else if (aTMethodForSalCalc.equals("from date to date")) {
            attendanceMethodForSalCalc.setText("Salary for " + fromDateStringForSalCalc + " - " + toDateStringForSalCalc);
        }

        // Saved rates prefill their fields when nonzero, with the cursor at the end.
        if(perDaySalAmount != 0) {
            perDaySalaryAmount.getEditText().setText(String.valueOf(perDaySalAmount));
            perDaySalaryAmount.getEditText().setSelection(perDaySalaryAmount.getEditText().length());
        }
        if(perHourSalAmount != 0) {
            overTimeSalaryAmount.getEditText().setText(String.valueOf(perHourSalAmount));
            overTimeSalaryAmount.getEditText().setSelection(overTimeSalaryAmount.getEditText().length());
        }

        // Focus goes to the per-day field, and the keyboard is forced up.
        perDaySalaryAmount.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        perDaySalaryAmount.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                perDaySalaryAmount.setError(null);
            }
        });
        cancelCalculateSalary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                calculateSalaryPromptCreate.cancel();
            }
        });
        overTimeSalaryAmount.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                overTimeSalaryAmount.setError(null);
            }
        });
        // A new range choice also hides the last result, since that result no longer matches the
        // range.
        selectAttendanceMethodForSalaryCalc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAttendanceMethodForSalaryCalculation(view, attendanceMethodForSalCalc, salaryTextView);
            }
        });

        // Counts are recomputed from fresh rows on each tap. Unlike the strip, absent rows add
        // nothing. The range branch applies the same inclusive bounds, using the salary range
        // strings.
        calculateSalary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int presentCount = 0;
                float totalHalfDays = 0;
                float totalOTHours = 0;
                attendance = MainActivity.subjectDBHandler.getAllAttendance(subText);
                DecimalFormat decimalFormat = new DecimalFormat();
                decimalFormat.setMaximumFractionDigits(2);
                if(aTMethodForSalCalc.equalsIgnoreCase("all months")) {

                    for (int i = 0; i < attendance.size(); i++) {
                        if (attendance.get(i).getStatus().equalsIgnoreCase("present")) {
                            presentCount++;
                        } else if (attendance.get(i).getStatus().equals("presentM") || attendance.get(i).getStatus().equals("presentG") || attendance.get(i).getStatus().equals("presentA") || attendance.get(i).getStatus().equals("presentN")) {
                            presentCount++;
                        } else if (attendance.get(i).getStatus().equals("presentMOT") || attendance.get(i).getStatus().equals("presentGOT") || attendance.get(i).getStatus().equals("presentAOT") || attendance.get(i).getStatus().equals("presentNOT")) {
                            presentCount++;
                            totalOTHours += Float.parseFloat(MainActivity.subjectDBHandler.getOT(attendance.get(i).getMonthYear(), attendance.get(i).getDay(), subText));
                        } else if (attendance.get(i).getStatus().equalsIgnoreCase("absent")) {
                        } else if (attendance.get(i).getStatus().equalsIgnoreCase("half day")) {
                            totalHalfDays += (float) 0.5;
                        } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentOT")) {
                            presentCount++;
                            totalOTHours += Float.parseFloat(MainActivity.subjectDBHandler.getOT(attendance.get(i).getMonthYear(), attendance.get(i).getDay(), subText));
                        }
                    }

                } else if(aTMethodForSalCalc.equalsIgnoreCase("monthly")) {

                    for (int i = 0; i < attendance.size(); i++) {
                        if (attendance.get(i).getMonthYear().equalsIgnoreCase(monthYearFromDate(selectedDate))) {
                            if (attendance.get(i).getStatus().equalsIgnoreCase("present")) {
                                presentCount++;
                            } else if (attendance.get(i).getStatus().equals("presentM") || attendance.get(i).getStatus().equals("presentG") || attendance.get(i).getStatus().equals("presentA") || attendance.get(i).getStatus().equals("presentN")) {
                                presentCount++;
                            } else if (attendance.get(i).getStatus().equals("presentMOT") || attendance.get(i).getStatus().equals("presentGOT") || attendance.get(i).getStatus().equals("presentAOT") || attendance.get(i).getStatus().equals("presentNOT")) {
                                presentCount++;
                                totalOTHours += Float.parseFloat(MainActivity.subjectDBHandler.getOT(attendance.get(i).getMonthYear(), attendance.get(i).getDay(), subText));
                            } else if (attendance.get(i).getStatus().equalsIgnoreCase("absent")) {
                            } else if (attendance.get(i).getStatus().equalsIgnoreCase("half day")) {
                                totalHalfDays += (float) 0.5;
                            } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentOT")) {
                                presentCount++;
                                totalOTHours += Float.parseFloat(MainActivity.subjectDBHandler.getOT(attendance.get(i).getMonthYear(), attendance.get(i).getDay(), subText));
                            }
                        }
                    }

                } else if(aTMethodForSalCalc.equalsIgnoreCase("from date to date")) {

                    try {
                        for (int i = 0; i < attendance.size(); i++) {
                            boolean dayNotSet = attendance.get(i).getDay().equals("not set");
                            if(!dayNotSet && !attendance.get(i).getMonthYear().equals("not set") && !attendance.get(i).getDay().equals("") && !attendance.get(i).getMonthYear().equals("")) {
                                String adminInput = attendance.get(i).getDay() + " " + attendance.get(i).getMonthYear();

                                if ((sdf.parse(fromDateStringForSalCalc).compareTo(sdf.parse(adminInput)) < 0 && sdf.parse(toDateStringForSalCalc).compareTo(sdf.parse(adminInput)) > 0) || fromDateStringForSalCalc.equals(adminInput) || toDateStringForSalCalc.equals(adminInput)) {
                                    if (attendance.get(i).getStatus().equalsIgnoreCase("present")) {
                                        presentCount++;
                                    } else if (attendance.get(i).getStatus().equals("presentM") || attendance.get(i).getStatus().equals("presentG") || attendance.get(i).getStatus().equals("presentA") || attendance.get(i).getStatus().equals("presentN")) {
                                        presentCount++;
                                    } else if (attendance.get(i).getStatus().equals("presentMOT") || attendance.get(i).getStatus().equals("presentGOT") || attendance.get(i).getStatus().equals("presentAOT") || attendance.get(i).getStatus().equals("presentNOT")) {
                                        presentCount++;
                                        totalOTHours += Float.parseFloat(MainActivity.subjectDBHandler.getOT(attendance.get(i).getMonthYear(), attendance.get(i).getDay(), subText));
                                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("absent")) {
                                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("half day")) {
                                        totalHalfDays += (float) 0.5;
                                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentOT")) {
                                        presentCount++;
                                        totalOTHours += Float.parseFloat(MainActivity.subjectDBHandler.getOT(attendance.get(i).getMonthYear(), attendance.get(i).getDay(), subText));
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        android.util.Log.d("ParseException", "displayMoreInfo: 55555");
                        Toast.makeText(CustomCalendar.this, e.toString(), Toast.LENGTH_SHORT).show();
                    }
                }

                // Each half day already contributes 0.5 through totalHalfDays.
                float salPresent = presentCount + totalHalfDays;
                String perDaySal = perDaySalaryAmount.getEditText().getText().toString().trim();
                String perHourSal = overTimeSalaryAmount.getEditText().getText().toString().trim();

                // The per-day rate is required. The hourly rate is required only when some OT
                // hours were counted.
                if(perDaySal.equalsIgnoreCase("")) {
                    perDaySalaryAmount.setError("Enter per day salary!");
                    return;
                } else if(totalOTHours != 0 && perHourSal.trim().isEmpty()){
                    overTimeSalaryAmount.setError("Enter overtime salary!");
                    return;
                }

                // Accepts numbers with an optional sign, fraction and exponent; a leading point,
                // as in '.5', is rejected.
                if (!perDaySal.matches("[+-]?[0-9]+(\\.[0-9]+)?([Ee][+-]?[0-9]+)?")) {
                    perDaySalaryAmount.setError("Please enter number!");
                    return;
                }

                float perDaySalFI = Float.parseFloat(perDaySal);
                float perHourSalFI = 0;
                // The hourly rate is parsed when it is needed or when it is given. Left blank with
                // no OT, it stays 0.
                if(totalOTHours != 0 || !perHourSal.isEmpty()) {
                    if (!perHourSal.matches("[+-]?[0-9]+(\\.[0-9]+)?([Ee][+-]?[0-9]+)?")) {
                        overTimeSalaryAmount.setError("Please enter number!");
                        return;
                    }
                    perHourSalFI = Float.parseFloat(perHourSal);
                }

                // Rates are saved to custom_calendar_prefs and to the fields, with a blank hourly
                // rate stored as 0, so the next opening prefills them.
                SharedPreferences settings = getSharedPreferences("custom_calendar_prefs", 0);
                SharedPreferences.Editor editor = settings.edit();

                editor.putFloat("per_day_sal_amount", Float.parseFloat(perDaySal));

                if(perHourSal.trim().isEmpty()) {
                    editor.putFloat("per_hour_sal_amount", 0);
                } else {
                    editor.putFloat("per_hour_sal_amount", Float.parseFloat(perHourSal));
                }
                editor.apply();
                perDaySalAmount = Float.parseFloat(perDaySal);
                if(perHourSal.trim().isEmpty()) { perHourSalAmount = Float.parseFloat("0"); } else { perHourSalAmount = Float.parseFloat(perHourSal); }

                // For example, 20 present days, 2 half days (1.0), 5 OT hours, a per-day rate of
                // 500 and an hourly rate of 50 give 21 * 500 + 5 * 50 = 10750.
                float salaryAmount = salPresent * perDaySalFI + totalOTHours * perHourSalFI;
                salaryTextView.setVisibility(View.VISIBLE);
                salaryTextView.setText("Salary amount : " + decimalFormat.format(salaryAmount));
            }
        });

        calculateSalaryPromptBuilder.setCancelable(true).setNegativeButton("CANCEL",
                (dialogInterface, i) -> dialogInterface.cancel());

        calculateSalaryPromptCreate.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        calculateSalaryPromptCreate.show();
    }

    /**
     * Reattaches the shared banner to this layout on each resume. Its refresh restarts unless
     * SharedBannerAd reports today's cap.
     */
    @Override
    protected void onResume() {
        super.onResume();
        attachSharedBanner();
        if (SharedBannerAd.adView != null && !SharedBannerAd.isCappedForToday(this)) {
            SharedBannerAd.adView.startAutoRefresh();
        }
    }

    /**
     * Stops banner refresh while the activity is in the background; onResume starts it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (SharedBannerAd.adView != null) SharedBannerAd.adView.stopAutoRefresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Places the banner full width at the bottom of the root layout, with a 31-pixel top margin
     * (LayoutParams margins are in pixels). Does nothing until the shared banner exists.
     */
    private void attachSharedBanner() {
        if (SharedBannerAd.adView == null) return;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        params.topMargin = 31;
        SharedBannerAd.attachTo((LinearLayout) findViewById(R.id.custom_calendar_root_layout), params);
    }

    /**
     * Reads the daily flag that onCreate resets to false when a new day is seen.
     */
    public boolean isClickedToday() {
        return settings.getBoolean("clicked_today", false);
    }

    /**
     * Loads state from the intent and from custom_calendar_prefs, and opens
     * custom_calendar_settings as settings. Defaults are 'monthly' for both modes, 'not set' for
     * ranges and balances, false for the hint and 0 for the rates. This must run before the first
     * setMonthView, which uses subText and aTMethod.
     */
    public void initIMPData() {
        settings = getSharedPreferences("custom_calendar_settings", 0);
        Intent intent = getIntent();
        subText = intent.getStringExtra("arg");
        SharedPreferences sharedPreferences = getSharedPreferences("custom_calendar_prefs", 0);
        aTMethod = sharedPreferences.getString("attendance_method", "monthly");
        fromDateString = sharedPreferences.getString("attendance_from", "not set");
        toDateString = sharedPreferences.getString("attendance_to", "not set");
        plBalance = sharedPreferences.getString("pl_balance", "not set");
        clBalance = sharedPreferences.getString("cl_balance", "not set");
        slBalance = sharedPreferences.getString("sl_balance", "not set");
        olBalance = sharedPreferences.getString("ol_balance", "not set");
        gotIt = sharedPreferences.getBoolean("got_it", false);
        sdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        aTMethodForSalCalc = sharedPreferences.getString("attendance_method_for_sal_calc", "monthly");
        fromDateStringForSalCalc = sharedPreferences.getString("attendance_from_sal_calc", "not set");
        toDateStringForSalCalc = sharedPreferences.getString("attendance_to_sal_calc", "not set");
        perDaySalAmount = sharedPreferences.getFloat("per_day_sal_amount", 0);
        perHourSalAmount = sharedPreferences.getFloat("per_hour_sal_amount", 0);
    }

    /**
     * Wires the summary, mode and month buttons. initWidgets must run first, or these views are
     * null.
     */
    public void setListeners() {
        moreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayMoreInfo();
            }
        });
        selectAttendanceMethod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAttendanceMethod(view);
            }
        });
        prevMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                previousMonthAction(view);
            }
        });
        nextMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextMonthAction(view);
            }
        });
    }

    /**
     * Mode popup for the strip. The first two items save the mode and apply it at once. The range
     * item defers to selectDate, which changes the mode only when its dialog is confirmed.
     */
    public void setAttendanceMethod(View view) {

        PopupMenu popup = new PopupMenu(this, view);
        popup.getMenuInflater().inflate(R.menu.attendance_method_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(menuItem -> {
            SharedPreferences sharedPreferences = getSharedPreferences("custom_calendar_prefs", 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            switch (menuItem.getItemId()){
                case R.id.attendance_method_all_months:

                    editor.putString("attendance_method", "all months");
                    editor.apply();
                    aTMethod = "all months";
                    displayAttendance();
                    return true;

                case R.id.attendance_method_by_month:
                    editor.putString("attendance_method", "monthly");
                    editor.apply();
                    aTMethod = "monthly";
                    displayAttendance();
                    return true;

                case R.id.attendance_method_from_date_to_date:
                    selectDate();
                    return true;

                default:
                    return false;
            }
        });
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) { popup.setForceShowIcon(true); }
        popup.show();
    }

    /**
     * Range dialog for the summary. The fields cannot be typed in; each tap opens a date picker,
     * whose result fills the field; fromDateString and toDateString change only once confirmed. A
     * saved range prefills the fields and the pickers.
     */
    public void selectDate() {

        // Fresh calendars on each call, so without a saved range both pickers open on today.
        fromDateCalendar = Calendar.getInstance();
        toDateCalendar = Calendar.getInstance();

        int dd = Calendar.getInstance().get(DATE);
        String MMM = monthYearFromDate(Calendar.getInstance());
        String currentDate = dd + MMM;

        LayoutInflater inflater = LayoutInflater.from(CustomCalendar.this);
        View promptView = inflater.inflate(R.layout.input_prompt, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CustomCalendar.this);
        alertDialogBuilder.setView(promptView);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        final TextInputLayout fromDate = promptView.findViewById(R.id.prompt_edit_text_1);
        final TextInputLayout toDate = promptView.findViewById(R.id.prompt_edit_text_2);
        fromDate.setVisibility(View.VISIBLE);
        toDate.setVisibility(View.VISIBLE);
        fromDate.getEditText().setKeyListener(null);
        toDate.getEditText().setKeyListener(null);

        // A saved range is parsed back into the pickers and fields. On failure, the pickers stay
        // on today and a toast shows the error.
        if(!fromDateString.equals("not set") && !toDateString.equals("not set")) {
            try {
                fromDateCalendar.setTime(sdf.parse(fromDateString));
                toDateCalendar.setTime(sdf.parse(toDateString));
                fromDate.getEditText().setText(fromDateString);
                toDate.getEditText().setText(toDateString);
            } catch (Exception e) {
                android.util.Log.d("ParseException", "displayMoreInfo: 66666");
                Toast.makeText(CustomCalendar.this, e.toString(), Toast.LENGTH_SHORT).show();
            }
        }

        final Button okButton = (Button) promptView.findViewById(R.id.prompt_add);
        final Button cancelButton = (Button) promptView.findViewById(R.id.prompt_cancel);

        setListener1 = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                fromDateCalendar.set(year, month, day);
                // Shown as day, a space and the month-year with no leading zero, the same form
                // records are rebuilt into when filtering.
                fromDate.getEditText().setText(day + " " + monthYearFromDate(fromDateCalendar));
            }
        };

        setListener2 = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                toDateCalendar.set(year, month, day);
                toDate.getEditText().setText(day + " " + monthYearFromDate(toDateCalendar));
            }
        };

        // Opens the picker on ACTION_DOWN only, so one tap opens one picker. Returning false lets
        // the field handle the touch as well.
        fromDate.getEditText().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                fromDate.setError(null);
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    Configuration configuration = getResources().getConfiguration();
                    DatePickerDialog datePickerDialog =  new DatePickerDialog(CustomCalendar.this, MainActivity.getDatePickerTheme(configuration), setListener1, fromDateCalendar.get(YEAR), fromDateCalendar.get(MONTH), fromDateCalendar.get(DATE));
                    datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    datePickerDialog.show();
                }
                return false;
            }
        });

        toDate.getEditText().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                toDate.setError(null);
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    Configuration configuration = getResources().getConfiguration();
                    DatePickerDialog datePickerDialog =  new DatePickerDialog(CustomCalendar.this, MainActivity.getDatePickerTheme(configuration), setListener2, toDateCalendar.get(YEAR), toDateCalendar.get(MONTH), toDateCalendar.get(DATE));
                    datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    datePickerDialog.show();
                }
                return false;
            }
        });

        okButton.setText("Ok");
        okButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_present, 0, 0, 0);

        // Checks run in order: both fields must be filled, then 'to' must be strictly later than
        // 'from', so equal dates are rejected. Only then are the range and mode saved, the fields
        // updated and the strip redrawn. A parse failure shows a toast and leaves the dialog open.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (fromDate.getEditText().getText().toString().trim().isEmpty()) {
                        fromDate.setError("Please select from date!");
                        return;
                    }
                    if (toDate.getEditText().getText().toString().trim().isEmpty()) {
                        toDate.setError("Please select To date!");
                        return;
                    }
                    String from = fromDate.getEditText().getText().toString().trim();
                    String to = toDate.getEditText().getText().toString().trim();
                    if ((sdf.parse(from).compareTo(sdf.parse(to)) > 0) || (sdf.parse(from).compareTo(sdf.parse(to)) == 0)) {
                        toDate.setError("Please select greater date than 'From date'!");
                        return;
                    }

                    SharedPreferences sharedPreferences = getSharedPreferences("custom_calendar_prefs", 0);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("attendance_from", from);
                    editor.putString("attendance_to", to);
                    editor.putString("attendance_method", "from date to date");
                    editor.apply();
                    fromDateString = from;
                    toDateString = to;
                    aTMethod = "from date to date";
                    displayAttendance();
                    alertDialog.cancel();

                } catch (Exception e) {
                    android.util.Log.d("ParseException", "displayMoreInfo: 77777");
                    Toast.makeText(CustomCalendar.this, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancelButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_absent, 0, 0, 0);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }

    /**
     * Same popup pattern for the salary range. Each direct choice saves the mode, updates the
     * salary dialog's label and hides the result that no longer matches.
     */
    public void setAttendanceMethodForSalaryCalculation(View view, TextView attendanceMethodForSalCalc, TextView salaryTextView) {

        PopupMenu popup = new PopupMenu(this, view);
        popup.getMenuInflater().inflate(R.menu.attendance_method_menu_for_sal_calc, popup.getMenu());
        popup.setOnMenuItemClickListener(menuItem -> {
            SharedPreferences sharedPreferences = getSharedPreferences("custom_calendar_prefs", 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            switch (menuItem.getItemId()){
                case R.id.attendance_method_all_months_sal_calc:

                    editor.putString("attendance_method_for_sal_calc", "all months");
                    editor.apply();
                    aTMethodForSalCalc = "all months";
                    attendanceMethodForSalCalc.setText("Salary for all months");
                    salaryTextView.setVisibility(View.GONE);
                    return true;

                case R.id.attendance_method_by_month_sal_calc:

                    editor.putString("attendance_method_for_sal_calc", "monthly");
                    editor.apply();
                    aTMethodForSalCalc = "monthly";
                    attendanceMethodForSalCalc.setText("Salary for this month");
                    salaryTextView.setVisibility(View.GONE);
                    return true;

                case R.id.attendance_method_from_date_to_date_sal_calc:
                    selectDateForSalaryCalculation(view, attendanceMethodForSalCalc, salaryTextView);
                    return true;

                default:
                    return false;
            }
        });
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) { popup.setForceShowIcon(true); }
        popup.show();
    }

    /**
     * Range dialog for the salary, with the same rules as selectDate. It reads and writes the
     * _sal_calc keys and fields and restyles the dialog. It reuses setListener1, setListener2 and
     * the two range calendars, replacing whatever selectDate left there.
     */
    public void selectDateForSalaryCalculation(View view, TextView attendanceMethodForSalCalc, TextView salaryTextView) {

        // Hides the keyboard, which the salary dialog forced up; confirming the range forces it up
        // again for the rate fields.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        fromDateCalendar = Calendar.getInstance();
        toDateCalendar = Calendar.getInstance();

        int dd = Calendar.getInstance().get(DATE);
        String MMM = monthYearFromDate(Calendar.getInstance());
        String currentDate = dd + MMM;

        LayoutInflater inflater = LayoutInflater.from(CustomCalendar.this);
        View promptView = inflater.inflate(R.layout.input_prompt, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CustomCalendar.this);
        alertDialogBuilder.setView(promptView);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        final LinearLayout alertDialogBox = promptView.findViewById(R.id.input_prompt_root_layout);
        alertDialogBox.setBackgroundResource(R.drawable.prompt_background_ot);
        final TextInputLayout fromDate = promptView.findViewById(R.id.prompt_edit_text_1);
        final TextInputLayout toDate = promptView.findViewById(R.id.prompt_edit_text_2);
        fromDate.setVisibility(View.VISIBLE);
        toDate.setVisibility(View.VISIBLE);
        fromDate.getEditText().setKeyListener(null);
        toDate.getEditText().setKeyListener(null);

        if(!fromDateStringForSalCalc.equals("not set") && !toDateStringForSalCalc.equals("not set")) {
            try {
                fromDateCalendar.setTime(sdf.parse(fromDateStringForSalCalc));
                toDateCalendar.setTime(sdf.parse(toDateStringForSalCalc));
                fromDate.getEditText().setText(fromDateStringForSalCalc);
                toDate.getEditText().setText(toDateStringForSalCalc);
            } catch (Exception e) {
                android.util.Log.d("ParseException", "displayMoreInfo: 88888");
                Toast.makeText(CustomCalendar.this, e.toString(), Toast.LENGTH_SHORT).show();
            }
        }

        final Button okButton = (Button) promptView.findViewById(R.id.prompt_add);
        final Button cancelButton = (Button) promptView.findViewById(R.id.prompt_cancel);

        setListener1 = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                fromDateCalendar.set(year, month, day);
                fromDate.getEditText().setText(day + " " + monthYearFromDate(fromDateCalendar));
            }
        };

        setListener2 = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                toDateCalendar.set(year, month, day);
                toDate.getEditText().setText(day + " " + monthYearFromDate(toDateCalendar));
            }
        };

        fromDate.getEditText().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                fromDate.setError(null);
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    Configuration configuration = getResources().getConfiguration();
                    DatePickerDialog datePickerDialog =  new DatePickerDialog(CustomCalendar.this, MainActivity.getDatePickerTheme(configuration), setListener1, fromDateCalendar.get(YEAR), fromDateCalendar.get(MONTH), fromDateCalendar.get(DATE));
                    datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    datePickerDialog.show();
                }
                return false;
            }
        });

        toDate.getEditText().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                toDate.setError(null);
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    Configuration configuration = getResources().getConfiguration();
                    DatePickerDialog datePickerDialog =  new DatePickerDialog(CustomCalendar.this, MainActivity.getDatePickerTheme(configuration), setListener2, toDateCalendar.get(YEAR), toDateCalendar.get(MONTH), toDateCalendar.get(DATE));
                    datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    datePickerDialog.show();
                }
                return false;
            }
        });

        okButton.setText("Ok");
        okButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ok_sal_calc, 0, 0, 0);
        okButton.setBackgroundResource(R.drawable.ot_button_border);

        // Confirming saves the range and mode for the salary only; the strip's range is untouched.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (fromDate.getEditText().getText().toString().trim().isEmpty()) {
                        fromDate.setError("Please select from date!");
                        return;
                    }
                    if (toDate.getEditText().getText().toString().trim().isEmpty()) {
                        toDate.setError("Please select To date!");
                        return;
                    }
                    String from = fromDate.getEditText().getText().toString().trim();
                    String to = toDate.getEditText().getText().toString().trim();
                    if ((sdf.parse(from).compareTo(sdf.parse(to)) > 0) || (sdf.parse(from).compareTo(sdf.parse(to)) == 0)) {
                        toDate.setError("Please select greater date than 'From date'!");
                        return;
                    }

                    SharedPreferences sharedPreferences = getSharedPreferences("custom_calendar_prefs", 0);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("attendance_from_sal_calc", from);
                    editor.putString("attendance_to_sal_calc", to);
                    editor.putString("attendance_method_for_sal_calc", "from date to date");
                    editor.apply();
                    fromDateStringForSalCalc = from;
                    toDateStringForSalCalc = to;
                    aTMethodForSalCalc = "from date to date";
                    alertDialog.cancel();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    attendanceMethodForSalCalc.setText("Salary for " + fromDateStringForSalCalc + " - " + toDateStringForSalCalc);
                    salaryTextView.setVisibility(View.GONE);

                } catch (Exception e) {
                    android.util.Log.d("ParseException", "displayMoreInfo: 9999");
                    Toast.makeText(CustomCalendar.this, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancelButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cancel_ot, 0, 0, 0);
        cancelButton.setBackgroundResource(R.drawable.ot_button_border);

        cancelButton.setOnClickListener(view1 -> alertDialog.cancel());
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Outside taps do not dismiss this dialog; only OK and cancel close it.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
}
