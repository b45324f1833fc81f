/*
 * Shows one subject's attendance as a month grid and lets the user mark each day with a status, a
 * shift, overtime hours or a note. Every record goes through the shared database handler on
 * MainActivity. onViewCreated loads preferences and widgets. setMonthView then builds a 42-cell
 * grid for the static selectedDate and calls displayAttendance, which refreshes the present,
 * absent, percentage and overtime totals for the chosen counting mode: all months, the shown
 * month, or a saved date range. Day taps reach onItemClick, whose popup actions write the database
 * and rebuild the grid. displayMoreInfo and showSalaryCalculation count the same status strings to
 * report leaves, shifts and pay; the salary dialog keeps its own mode and range.
 */
package vellero.selfattendance;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import vellero.selfattendance.adapter.CalendarAdapter;
import vellero.selfattendance.data.SubjectDBHandler;
import vellero.selfattendance.model.Attendance;

/**
 * Receives day taps from CalendarAdapter through onItemClick. setMonthView creates a new adapter
 * with this fragment as its listener on every redraw, so a tap always refers to the month
 * currently in selectedDate.
 */
public class CalendarFragment extends Fragment implements CalendarAdapter.OnItemListener {

    private static final Log log = LogFactory.getLog(CalendarFragment.class);

    private TextView monthYearText;
    private RecyclerView calendarRecyclerView;
    /**
     * Static, so the displayed month is shared by every instance and survives the fragment being
     * recreated. setMonthView leaves its day of month at 1, because daysInMonthArray edits this
     * same Calendar object.
     */
    public static Calendar selectedDate = Calendar.getInstance();
    /**
     * Subject key, read from the "arg" argument in initIMPData. Every database read and write in
     * this class is scoped by it, and it is also shown as the toolbar title.
     */
    public String subText;
    /**
     * Reloaded with every record of the subject by displayAttendance, displayMoreInfo and the
     * salary button before each of them counts statuses.
     */
    private ArrayList<Attendance> attendance;

    private Button moreInfo;
    public Button selectAttendanceMethod, prevMonthButton, nextMonthButton;
    /**
     * Parses range endpoints and record dates written as day, English short month and year.
     * Single-digit days parse as well, because SimpleDateFormat's numeric fields accept fewer
     * digits than the pattern letters when parsing.
     */
    public SimpleDateFormat sdf;
    public TextView attendanceMethod;
    /**
     * aTMethod holds "all months", "monthly" or "from date to date" and picks the branch in
     * displayAttendance and displayMoreInfo. The range strings stay "not set" until a range is
     * confirmed. Each balance string holds a non-zero whole number or "not set". tempNote, tempOT,
     * otStatus and otDeleteStatus carry state between the button handlers of the note and overtime
     * dialogs.
     */
    public String aTMethod, fromDateString, toDateString, tempNote, tempOT, otStatus, otDeleteStatus, plBalance, clBalance, slBalance, olBalance;
    /**
     * noteFlag and otFlag give the state of the open note or overtime dialog: 1 is entering a new
     * value, 2 is showing a saved value read-only, and 3 is editing it. shiftDeleteFlag is reset
     * to 0 before deleteShift runs and is set to 1 only when the day's status carries a shift
     * letter.
     */
    public int noteFlag, otFlag, shiftDeleteFlag;
    int adCount = 0;
    public boolean gotIt;
    boolean isClicked, isPurchased;
    /**
     * datePicked becomes 1 after the first date chosen through the search item. From then on the
     * search picker opens at pickedYear, pickedMonth and pickedDay instead of today.
     */
    int pickedYear, pickedMonth, pickedDay, datePicked;
    /**
     * Replaced each time a range dialog opens. Each listener therefore writes into that dialog's
     * own text fields and into the current fromDateCalendar or toDateCalendar.
     */
    public DatePickerDialog.OnDateSetListener setListener1, setListener2;
    public Calendar fromDateCalendar, toDateCalendar;

    private View rootView;
    /**
     * Points at the custom_calendar_settings file, which holds only the daily keys: todays_date,
     * clicked_today and the banner counter. Every other setting lives in custom_calendar_prefs,
     * which is opened by name wherever it is needed.
     */
    public SharedPreferences settings;

    /**
     * Kept as fields so the Ok handler of the balance dialog can close both itself and the summary
     * dialog before displayMoreInfo reopens the summary with the new balances.
     */
    public AlertDialog alertDialog1;
    AlertDialog alertDialogForDisplayMoreInfo;

    public ArrayList<Attendance> customDateAttendance;

    /**
     * The salary dialog keeps its own mode and range, separate from aTMethod and the display
     * range. They are stored under the *_sal_calc keys, so changing one never moves the other.
     */
    public String aTMethodForSalCalc, fromDateStringForSalCalc, toDateStringForSalCalc;
    public Calendar selectDateCalendar;
    /**
     * Last per-day and per-hour overtime rates, loaded from preferences, where 0 means nothing
     * saved. showSalaryCalculation prefills its fields only when a rate is non-zero.
     */
    public Float perDaySalAmount, perHourSalAmount;


    /**
     * Inflates the calendar layout without attaching it and keeps the result in rootView, because
     * every later widget lookup searches that view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.custom_calendar, container, false);
        return rootView;
    }

    /**
     * Order matters here. initIMPData must run first, since initWidgets, setListeners, the toolbar
     * title and setMonthView all read the settings, subText, the counting modes and sdf that it
     * loads.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initIMPData();  // define all the variable

        initWidgets();
        setListeners();

        // On the first run the key is missing and today is simply stored. On later runs today and
        // the stored day are compared as dates, and the reset happens only when today is strictly
        // later. A clock moved backwards therefore leaves the stored day and the flags unchanged.
        if (settings.getString("todays_date", "not set").equals("not set")) {
            String today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + " " + monthYearFromDate(Calendar.getInstance());
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("todays_date", today);
            editor.apply();
        } else {
            try {
                // Both sides are written as day, short month and year, then parsed with the same
                // pattern, so the comparison is on whole days only. A ParseException is printed
                // and skips the reset for this open.
                Date handlerDate = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).parse(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + " " + monthYearFromDate(Calendar.getInstance()));
                Date persisterDate = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).parse(settings.getString("todays_date", "2 Oct 2022"));
                int res = handlerDate.compareTo(persisterDate);
                if (res > 0) {
                    // a new day: store it and reset the daily flags
                    String today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + " " + monthYearFromDate(Calendar.getInstance());
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("todays_date", today);
                    editor.putBoolean("clicked_today", false);
                    editor.putInt("banner_ad_display_count_custom_calendar", 0);
                    editor.apply();

                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // gotIt comes from custom_calendar_prefs. The hint is shown on every open until its button
        // writes got_it to that same file, so reopening the calendar after one tap no longer shows
        // it.
        if (!gotIt) {
            LinearLayout custom_calendar_got_it_layout = rootView.findViewById(R.id.custom_calendar_got_it_layout);
            custom_calendar_got_it_layout.setVisibility(View.VISIBLE);
            TextView custom_calendar_got_it = rootView.findViewById(R.id.custom_calendar_got_it);
            custom_calendar_got_it.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPreferences settings = requireActivity().getSharedPreferences("custom_calendar_prefs", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("got_it", true);
                    editor.apply();
                    custom_calendar_got_it_layout.setVisibility(View.GONE);
                }
            });

        }

        LinearLayout root_layout = rootView.findViewById(R.id.custom_calendar_root_layout);
        // Swipes on the root layout change the month: a left swipe moves forward and a right swipe
        // moves back, using the same month arithmetic as the arrow buttons.
        root_layout.setOnTouchListener(new OnSwipeTouchListener(requireActivity()) {

            @Override
            public void onSwipeLeft() {
                nextMonthActionForSwipe();
            }

            @Override
            public void onSwipeRight() {
                previousMonthActionForSwipe();
            }
        });


        // The toolbar is configured directly instead of through the activity's action bar. The
        // navigation icon closes the calendar, and menu item clicks go to handleMenuItem.
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_cal);
        toolbar.setTitle(subText);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(view1 -> closeCalendar());
        toolbar.inflateMenu(R.menu.cal_option_menu_overall);
        toolbar.setOnMenuItemClickListener(this::handleMenuItem);

        // Builds the grid and the totals. It depends on initWidgets having found the views and on
        // initIMPData having loaded aTMethod and subText.
        setMonthView();


        // One-time tip kept in the separate "prefs" file. It appears while firstStart1 is true,
        // which is also the default when the key is missing.
        SharedPreferences prefsFirstStart = requireActivity().getSharedPreferences("prefs", 0);
        Boolean firstStart1 = prefsFirstStart.getBoolean("firstStart1", true);

        if (firstStart1) {

            // build alert dialog
            LayoutInflater li = LayoutInflater.from(requireActivity());
            View promptsView = li.inflate(R.layout.warning_prompt, null);
            AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(requireActivity());
            alertDialogBuilderUserInput.setView(promptsView);
            final AlertDialog alertDialog = alertDialogBuilderUserInput.create();
            alertDialog.setCancelable(false);

            // reference views
            final TextView title = (TextView) promptsView.findViewById(R.id.warning_prompt_title);
            final TextView text = (TextView) promptsView.findViewById(R.id.warning_prompt_text);
            Button cancel = (Button) promptsView.findViewById(R.id.warning_prompt_cancel);
            Button okay = (Button) promptsView.findViewById(R.id.warning_prompt_continue);
            LinearLayout promptLayout = (LinearLayout) promptsView.findViewById(R.id.warning_prompt_root_layout);

            promptLayout.setBackground(requireActivity().getDrawable(R.drawable.prompt_background_ot));
            // Only the continue button is used. Because the dialog is not cancelable, that button
            // is the only way to close it, and it is also what clears the flag.
            cancel.setVisibility(View.GONE);
            title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tip, 0, 0, 0);
            title.setTextColor(Color.parseColor("#2E8B57"));
            okay.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_next, 0);
            okay.setBackgroundResource(R.drawable.prev_next_button_bg);


            title.setText("Tip");
            text.setText("Click on Calendar Days to mark your Attendance.");


            okay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SharedPreferences.Editor editor = prefsFirstStart.edit();
                    editor.putBoolean("firstStart1", false);
                    editor.apply();
                    alertDialog.cancel();
                }
            });

            // A transparent window background lets the layout's own drawable form the visible
            // dialog shape. Every dialog in this class does the same.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alertDialog.show();
        }
    }

    /**
     * Returns true for the salary, search and home items. Any other id returns false, so the
     * toolbar can pass it on.
     */
    private boolean handleMenuItem(MenuItem menuItem) {

        switch (menuItem.getItemId()) {

            case R.id.pop_salary:

                showSalaryCalculation();

                return true;

            case R.id.search_attendance1:

                // The picker opens at the last picked date if there is one, otherwise at today.
                // Writing that date into selectedDate first means the picker reads its initial
                // year, month and day from there.
                if (datePicked == 1) {
                    selectedDate.set(pickedYear, pickedMonth, pickedDay);
                } else {
                    selectedDate.set(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DATE));
                }

                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // Only the month and year matter for the grid. The day and the month key
                        // are also copied into the static CalendarAdapter fields before the grid
                        // is rebuilt for the chosen month.
                        selectedDate.set(year, month, day);
                        pickedYear = year;
                        pickedMonth = month;
                        pickedDay = day;
                        datePicked = 1;
                        CalendarAdapter.currentDay = String.valueOf(selectedDate.get(Calendar.DAY_OF_MONTH));
                        CalendarAdapter.currentMonthYear = String.valueOf(monthYearFromDate(selectedDate));
                        setMonthView();
                    }
                };
                // The dialog theme comes from MainActivity, based on the current resource
                // configuration.
                DatePickerDialog dialog = new DatePickerDialog(CalendarFragment.this.requireActivity(), MainActivity.getDatePickerTheme(getResources().getConfiguration()), listener, selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));

                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
                return true;

            case android.R.id.home:
                closeCalendar();
                return true;

            default:
                return false;
        }
    }

    /**
     * Needs rootView from onCreateView. The buttons found here get their click handlers in
     * setListeners, so this must run before it.
     */
    private void initWidgets() {
        calendarRecyclerView = rootView.findViewById(R.id.calendarRecyclerView);
        monthYearText = rootView.findViewById(R.id.monthYearTV);
        moreInfo = rootView.findViewById(R.id.more_info);
        attendanceMethod = rootView.findViewById(R.id.attendance_method);
        selectAttendanceMethod = rootView.findViewById(R.id.select_attendance_method);
        prevMonthButton = rootView.findViewById(R.id.prev_month_button);
        nextMonthButton = rootView.findViewById(R.id.next_month_button);
    }

    /**
     * Rebuilds the whole month view. It sets the header text, builds the 42-cell day list, loads
     * that month's records, attaches a fresh adapter to a 7-column grid and finally refreshes the
     * totals.
     */
    private void setMonthView() {
        monthYearText.setText(monthYearFromDate(selectedDate));

        // daysInMonthArray always puts one more leading blank than the weekday offset needs.
        // Removing the first cell and appending a blank shifts day 1 into its Sunday-first column
        // and keeps 42 cells. For example, a month that starts on Wednesday (DAY_OF_WEEK 4) first
        // has four blanks; after this there are three, so day 1 sits at index 3.
        ArrayList<String> daysInMonth = daysInMonthArray(selectedDate);
        daysInMonth.remove(0);
        daysInMonth.add("");

        // The shared handler is created lazily with the application context if MainActivity has
        // not set it yet. onItemClick and the other counting methods use it without this check, so
        // they depend on a redraw having happened first.
        if (MainActivity.subjectDBHandler == null) {
            MainActivity.subjectDBHandler = new SubjectDBHandler(requireActivity().getApplicationContext());
        }
        // Records for this subject in the displayed month only. They are handed to the adapter
        // together with the month key.
        ArrayList<String> attendance = MainActivity.subjectDBHandler.getAttendance(subText, monthYearFromDate(selectedDate));

        CalendarAdapter calendarAdapter = new CalendarAdapter(daysInMonth, this, attendance,subText, monthYearFromDate(selectedDate));
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(requireActivity().getApplicationContext(), 7);
        calendarRecyclerView.setLayoutManager(layoutManager);
        calendarRecyclerView.setAdapter(calendarAdapter);

        displayAttendance();
    }

    /**
     * Returns 42 strings, six weeks of seven, with blanks around the day numbers. firstDayOfMonth
     * is the same object as date, so the caller's Calendar is left on day 1 of its month. Because
     * selectedDate always sits on day 1 after a redraw, later set(MONTH) calls cannot roll over
     * from a day such as 31.
     */
    private ArrayList<String> daysInMonthArray(Calendar date) {
        ArrayList<String> daysInMonthArray = new ArrayList<>();
        int daysInMonth = date.getActualMaximum(Calendar.DAY_OF_MONTH);

        Calendar firstDayOfMonth = date;
        firstDayOfMonth.set(Calendar.DAY_OF_MONTH, 1);
        int firstDayOfWeek = firstDayOfMonth.get(Calendar.DAY_OF_WEEK);

        // Cell i holds i minus firstDayOfWeek when that falls inside the month, otherwise a blank.
        // With DAY_OF_WEEK 4 and 31 days, cells 1 to 4 are blank, cells 5 to 35 hold 1 to 31, and
        // cells 36 to 42 are blank. The widest case, 31 days starting on Saturday (7), ends at
        // cell 38, so 42 cells always fit.
        for (int i = 1; i <= 42; i++) {
            if (i <= firstDayOfWeek || i > daysInMonth + firstDayOfWeek) {
                daysInMonthArray.add("");
            } else {
                daysInMonthArray.add(String.valueOf(i - firstDayOfWeek));
            }
        }

        return daysInMonthArray;
    }

    /**
     * Produces the month key used for database records and the header: the English short month
     * name, a space, then the year. A null argument falls back to the current date. The fixed
     * English locale keeps keys the same whatever the device language.
     */
    public String monthYearFromDate(Calendar date) {

        if (date == null) {
            date = Calendar.getInstance();
        }

        SimpleDateFormat formatter = new SimpleDateFormat("MMM", Locale.ENGLISH);
        return formatter.format(date.getTime()) + " " + date.get(Calendar.YEAR);
    }

    /**
     * Steps selectedDate back one month and redraws. January (MONTH 0) wraps to December (11) of
     * the previous year. The view parameter is not read; it only matches the click handler's call.
     */
    public void previousMonthAction(View view) {
        int month = selectedDate.get(Calendar.MONTH);
        if (month + 1 == 1) {
            selectedDate.set(Calendar.MONTH, 11);
            selectedDate.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR) - 1);
        } else {
            month -= 1;
            selectedDate.set(Calendar.MONTH, month);
        }
        setMonthView();
    }

    /**
     * Same arithmetic as previousMonthAction, without the view parameter, for use by the swipe
     * listener.
     */
    public void previousMonthActionForSwipe() {
        int month = selectedDate.get(Calendar.MONTH);
        if (month + 1 == 1) {
            selectedDate.set(Calendar.MONTH, 11);
            selectedDate.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR) - 1);
        } else {
            month -= 1;
            selectedDate.set(Calendar.MONTH, month);
        }
        setMonthView();
    }

    /**
     * Moves forward one month. When the incremented month reaches 12, it wraps to January (0) and
     * the year goes up by one. For example, December is MONTH 11, becomes 12, and so the result is
     * January of the following year.
     */
    public void nextMonthAction(View view) {
        int month = selectedDate.get(Calendar.MONTH);
        month += 1;
        if (month == 12) {
            selectedDate.set(Calendar.MONTH, 0);
            selectedDate.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR) + 1);
        } else {
            selectedDate.set(Calendar.MONTH, month);
        }
        setMonthView();
    }

    /**
     * Swipe counterpart of nextMonthAction, with identical arithmetic.
     */
    public void nextMonthActionForSwipe() {
        int month = selectedDate.get(Calendar.MONTH);
        month += 1;
        if (month == 12) {
            selectedDate.set(Calendar.MONTH, 0);
            selectedDate.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR) + 1);
        } else {
            selectedDate.set(Calendar.MONTH, month);
        }
        setMonthView();
    }

    /**
     * Handles a tap on a grid cell. dayText is the cell's day number as text, or empty for a
     * filler cell. The day's note is fetched up front because it decides whether the note dialog
     * opens instead of the menu, and the menu's note item reuses it.
     */
    @Override
    public void onItemClick(int position, String dayText, View v) {

        OnboardingGuide.dayTapped(requireActivity(), subText, selectedDate, dayText);
        String dbNote = MainActivity.subjectDBHandler.getNote(monthYearFromDate(selectedDate), dayText, subText);

        // Every menu action addresses its record by the month key of selectedDate, dayText and
        // subText. The plain status items write the record and redraw immediately, so the grid and
        // totals always reflect the change.
        PopupMenu popupMenu = new PopupMenu(requireActivity(), v);
        PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                switch (menuItem.getItemId()) {

                    // The shift items go through addShift, which merges the chosen shift into any
                    // present or overtime status the day already has.
                    case R.id.pop_m:

                        addShift(dayText, "M");
                        return true;

                    case R.id.pop_a:

                        addShift(dayText, "A");
                        return true;

                    case R.id.pop_n:

                        addShift(dayText, "N");
                        return true;

                    case R.id.pop_g:

                        addShift(dayText, "G");
                        return true;

                    case R.id.pop_c:

                        // Reset before each call, because deleteShift acts only when it sets the
                        // flag back to 1 itself.
                        shiftDeleteFlag = 0;
                        deleteShift(dayText);
                        return true;

                    case R.id.pop_present:
                        // These status strings are exactly what displayAttendance, displayMoreInfo
                        // and the salary total match on, so changing a literal here needs the same
                        // change in those methods.
                        MainActivity.subjectDBHandler.addAttendance(monthYearFromDate(selectedDate), dayText, "present", subText);
                        setMonthView();
                        return true;

                    case R.id.pop_ot:
                        overTime(dayText);
                        return true;

                    case R.id.pop_absent:
                        MainActivity.subjectDBHandler.addAttendance(monthYearFromDate(selectedDate), dayText, "absent", subText);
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
                        // Other leave is stored as "leave", which displayMoreInfo counts under OL.
                        MainActivity.subjectDBHandler.addAttendance(monthYearFromDate(selectedDate), dayText, "leave", subText);
                        setMonthView();
                        return true;

                    case R.id.pop_half_day:
                        MainActivity.subjectDBHandler.addAttendance(monthYearFromDate(selectedDate), dayText, "half day", subText);
                        setMonthView();
                        return true;

                    case R.id.pop_remove:
                        MainActivity.subjectDBHandler.deleteAttendance(monthYearFromDate(selectedDate), dayText, subText);
                        setMonthView();
                        return true;

                    case R.id.pop_note:
                        note(dayText, dbNote, popupMenu, 1);
                        return true;

                    default:
                        return false;
                }
            }
        };

        popupMenu.setOnMenuItemClickListener(menuItemClickListener);
        popupMenu.inflate(R.menu.cal_day_menu);

        // When locked, only today's cell in the current month opens the menu or the note dialog.
        // The header text is compared with today's month key, so the same day number in another
        // browsed month does not qualify. Any other non-blank day can at most open a read-only
        // summary.
        if (MainActivity.getLockStatus()) {
            if (!dayText.equals("")) {
                if (dayText.equals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))) && monthYearText.getText().toString().trim().equals(monthYearFromDate(Calendar.getInstance()))) {

                    // With preferNote on and a saved note, the note dialog opens first in mode 2,
                    // which has a button that leads on to this menu.
                    if (dbNote.equals("") || !MainActivity.getPreferNote()) {
                        // setForceShowIcon exists only from API 29, so on older devices the menu
                        // is shown without its icons.
                        if (android.os.Build.VERSION.SDK_INT >= 29) {
                            popupMenu.setForceShowIcon(true);
                        }
                        popupMenu.show();
                    } else {
                        note(dayText, dbNote, popupMenu, 2);
                    }
                } else {

                    String dbOT = MainActivity.subjectDBHandler.getOT(monthYearFromDate(selectedDate), dayText, subText);
                    // locked days only show their details, if any
                    if (!dbOT.equals("") || !dbNote.equals("")) {

                        LayoutInflater li = LayoutInflater.from(requireActivity());
                        View promptsView = li.inflate(R.layout.day_details, null);
                        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(requireActivity());

                        final TextView day_details_date = (TextView) promptsView.findViewById(R.id.day_details_date);
                        final TextView day_details_ot = (TextView) promptsView.findViewById(R.id.day_details_ot);
                        final TextInputLayout day_details_note = (TextInputLayout) promptsView.findViewById(R.id.day_details_note);
                        LinearLayout ot_layout = (LinearLayout) promptsView.findViewById(R.id.day_details_ot_root_layout);
                        LinearLayout note_layout = (LinearLayout) promptsView.findViewById(R.id.day_details_note_root_layout);


                        day_details_date.setText(dayText + " " + monthYearFromDate(selectedDate));
                        // Each section is shown only when it has content. The note field gets a
                        // null key listener so its text can be read and scrolled but not edited.
                        if (!dbOT.equals("")) {
                            ot_layout.setVisibility(View.VISIBLE);
                            day_details_ot.setText(dbOT + " hrs");
                        }
                        if (!dbNote.equals("")) {
                            note_layout.setVisibility(View.VISIBLE);
                            day_details_note.getEditText().setText(dbNote);
                            day_details_note.getEditText().setKeyListener(null);
                            day_details_note.requestFocus();
                        }
                        alertDialogBuilderUserInput.setView(promptsView);

                        final AlertDialog alertDialog = alertDialogBuilderUserInput.create();
                        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        alertDialog.show();
                    }
                }
            }
        } else {

            // Unlocked: any non-blank day opens the menu, unless a note exists and preferNote is
            // on, in which case the note dialog opens directly.
            if (dbNote.equals("") || !MainActivity.getPreferNote()) {
                if (!dayText.equals("")) {
                    if (android.os.Build.VERSION.SDK_INT >= 29) {
                        popupMenu.setForceShowIcon(true);
                    }
                    popupMenu.show();
                }
            } else {
                note(dayText, dbNote, popupMenu, 2);
            }
        }
    }

    /**
     * Removes the shift letter from a day's status. A plain shift status such as presentM becomes
     * "present", with overtime set to "not set". A shift with overtime such as presentMOT becomes
     * "presentOT" and keeps its hours. Any other status leaves shiftDeleteFlag at 0, so nothing is
     * written and no redraw happens.
     */
    public void deleteShift(String dayText) {

        String dbOT = MainActivity.subjectDBHandler.getOT(monthYearFromDate(selectedDate), dayText, subText);
        otStatus = MainActivity.subjectDBHandler.getStatus(subText, monthYearFromDate(selectedDate), dayText);

        if (otStatus.equals("presentM") || otStatus.equals("presentG") || otStatus.equals("presentA") || otStatus.equals("presentN")) {
            shiftDeleteFlag = 1;
            otStatus = "present";
            dbOT = "not set";
        } else if (otStatus.equals("presentMOT") || otStatus.equals("presentGOT") || otStatus.equals("presentAOT") || otStatus.equals("presentNOT")) {
            shiftDeleteFlag = 1;
            otStatus = "presentOT";
        }

        if (shiftDeleteFlag == 1) {
            MainActivity.subjectDBHandler.deleteOT(monthYearFromDate(selectedDate), dayText, subText, otStatus, dbOT);
            setMonthView();
        }
    }

    /**
     * Marks the day present in the given shift (M, A, N or G) and keeps overtime only if the day
     * already had it. With shift "N": presentM becomes presentN with overtime "not set";
     * presentMOT or presentOT becomes presentNOT with the stored hours kept; any other status,
     * such as absent, becomes presentN with overtime "not set". The result is written through
     * addOT and the grid is redrawn.
     */
    public void addShift(String dayText, String shift) {

        String dbOT = MainActivity.subjectDBHandler.getOT(monthYearFromDate(selectedDate), dayText, subText);

        otStatus = MainActivity.subjectDBHandler.getStatus(subText, monthYearFromDate(selectedDate), dayText);
        if (otStatus.equals("presentM") || otStatus.equals("presentG") || otStatus.equals("presentA") || otStatus.equals("presentN")) {
            otStatus = "present" + shift;
            dbOT = "not set";
        } else if (otStatus.equals("presentMOT") || otStatus.equals("presentGOT") || otStatus.equals("presentAOT") || otStatus.equals("presentNOT")) {
            otStatus = "present" + shift + "OT";
        } else {
            if (!otStatus.equals("presentOT")) {
                otStatus = "present" + shift;
                dbOT = "not set";
            } else {
                otStatus = "present" + shift + "OT";

            }
        }

        MainActivity.subjectDBHandler.addOT(monthYearFromDate(selectedDate), dayText, subText, dbOT, otStatus);
        setMonthView();
    }

    /**
     * Opens the note dialog for one day. Two fields share the layout: editText0 shows a saved note
     * read-only, and editText1 takes input. noteFlag drives the add button: 1 saves a new note, 2
     * switches to editing, and 3 saves the edit and returns to viewing. prefNote 2 means the
     * dialog replaced the day menu, so an extra button leads back to it.
     */
    private void note(final String dayValue, String dbNote, PopupMenu popupMenu, int prefNote) {

        // Holds the note text across the button presses of this dialog. Its emptiness also picks
        // the starting mode further down.
        tempNote = dbNote;
        LayoutInflater li = LayoutInflater.from(requireActivity());
        final View promptsView = li.inflate(R.layout.add_note_prompt, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(requireActivity());
        alertDialogBuilderUserInput.setView(promptsView);
        final AlertDialog alertDialog = alertDialogBuilderUserInput.create();

        final TextInputLayout editText0 = (TextInputLayout) promptsView.findViewById(R.id.note_prompt_edit_text_0);
        final TextInputLayout editText1 = (TextInputLayout) promptsView.findViewById(R.id.note_prompt_edit_text_1);
        Button delete = (Button) promptsView.findViewById(R.id.note_prompt_delete);
        Button cancel = (Button) promptsView.findViewById(R.id.note_prompt_cancel);
        Button add = (Button) promptsView.findViewById(R.id.note_prompt_add);

        if (prefNote == 2) {
            Button note_prompt_options = (Button) promptsView.findViewById(R.id.note_prompt_options);
            note_prompt_options.setVisibility(View.VISIBLE);
            // Hides the keyboard and closes this dialog, then shows the popup menu that
            // onItemClick built for the same day.
            note_prompt_options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(requireActivity().INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    alertDialog.cancel();

                    if (android.os.Build.VERSION.SDK_INT >= 29) {
                        popupMenu.setForceShowIcon(true);
                    }
                    popupMenu.show();
                }
            });
        }

        // Typing clears any earlier "cannot be empty" error on the input field.
        editText1.getEditText().addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                editText1.setError(null);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });

        // Delete is made visible only when a note already exists. It removes the note, closes the
        // dialog and redraws the grid.
        delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.subjectDBHandler.deleteNote(monthYearFromDate(selectedDate), dayValue, subText);
                InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(requireActivity().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                alertDialog.cancel();
                setMonthView();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(requireActivity().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                alertDialog.cancel();
            }
        });

        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The text is trimmed before the check, so a note made only of spaces counts as
                // empty and is rejected with an error instead of saved.
                if (noteFlag == 1) {
                    tempNote = editText1.getEditText().getText().toString().trim();
                    if (tempNote.equalsIgnoreCase("")) {
                        editText1.setError("Note cannot be empty!");
                    } else {
                        MainActivity.subjectDBHandler.addNote(monthYearFromDate(selectedDate), dayValue, "not set", subText, editText1.getEditText().getText().toString().trim());
                        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(requireActivity().INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        alertDialog.cancel();
                        setMonthView();
                    }
                } else if (noteFlag == 2) {
                    // Switches from viewing to editing. The keyboard is forced open, the saved
                    // text is copied into the input field with the cursor at its end, and outside
                    // taps stop closing the dialog while editing.
                    InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(requireActivity().INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    add.setText("SAVE");
                    cancel.setText("CANCEL");
                    editText0.setVisibility(View.GONE);
                    editText1.setVisibility(View.VISIBLE);
                    editText1.getEditText().setText(tempNote);
                    editText1.getEditText().requestFocus();
                    alertDialog.setCanceledOnTouchOutside(false);
                    editText1.getEditText().setSelection(editText1.getEditText().length());
                    noteFlag = 3;
                } else if (noteFlag == 3) {
                    // Saves the edit and keeps the dialog open in viewing mode with the new text,
                    // so the user can edit again or leave with BACK.
                    tempNote = editText1.getEditText().getText().toString().trim();
                    if (tempNote.equalsIgnoreCase("")) {
                        editText1.setError("Note cannot be empty!");
                    } else {
                        MainActivity.subjectDBHandler.addNote(monthYearFromDate(selectedDate), dayValue, "not set", subText, editText1.getEditText().getText().toString().trim());

                        add.setText("EDIT");
                        cancel.setText("BACK");
                        noteFlag = 2;
                        alertDialog.setCanceledOnTouchOutside(true);

                        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(requireActivity().INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(add.getWindowToken(), 0);

                        editText1.setVisibility(View.GONE);
                        editText0.setVisibility(View.VISIBLE);
                        editText0.getEditText().setText(tempNote);
                        editText0.requestFocus();
                    }
                }
            }
        });

        // Starting mode: an existing note opens read-only with delete, EDIT and BACK. Otherwise
        // the input field opens with the keyboard forced up and outside taps disabled.
        if (!tempNote.equalsIgnoreCase("")) {
            delete.setVisibility(View.VISIBLE);
            add.setText("EDIT");
            cancel.setText("BACK");
            editText0.getEditText().setText(tempNote);
            editText0.getEditText().setKeyListener(null);
            noteFlag = 2;
        } else {
            editText0.setVisibility(View.GONE);
            editText1.setVisibility(View.VISIBLE);
            editText1.requestFocus();
            alertDialog.setCanceledOnTouchOutside(false);

            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(requireActivity().INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            noteFlag = 1;
        }

        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }

    /**
     * Opens the overtime-hours dialog for one day. otStatus becomes the status written on save: a
     * plain shift gains the OT suffix, a shift with OT stays, and anything else becomes presentOT.
     * otDeleteStatus is what a delete returns to. For example, presentA gives presentAOT and
     * presentA, while absent gives presentOT and present.
     */
    private void overTime(String dayValue) {

        // tempOT holds the stored hours. An empty value is what selects new-entry mode further
        // down.
        tempOT = MainActivity.subjectDBHandler.getOT(monthYearFromDate(selectedDate), dayValue, subText);

        otStatus = MainActivity.subjectDBHandler.getStatus(subText, monthYearFromDate(selectedDate), dayValue);
        if (otStatus.equals("presentM") || otStatus.equals("presentG") || otStatus.equals("presentA") || otStatus.equals("presentN")) {
            otStatus = otStatus + "OT";
        } else if (otStatus.equals("presentMOT") || otStatus.equals("presentGOT") || otStatus.equals("presentAOT") || otStatus.equals("presentNOT")) {
            // already a shift with overtime, keep it
        } else {
            otStatus = "presentOT";
        }

        // Strips the OT suffix for the delete action; every status that is not one of the four
        // shift-with-OT values reverts to plain "present".
        if (otStatus.equals("presentMOT")) {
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


        LayoutInflater li = LayoutInflater.from(requireActivity());
        View promptsView = li.inflate(R.layout.add_ot_prompt, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(requireActivity());
        alertDialogBuilderUserInput.setView(promptsView);
        final AlertDialog alertDialog = alertDialogBuilderUserInput.create();


        final TextInputLayout editText0 = (TextInputLayout) promptsView.findViewById(R.id.add_ot_et);
        final TextInputLayout editText1 = (TextInputLayout) promptsView.findViewById(R.id.add_ot_et_1);
        Button delete = (Button) promptsView.findViewById(R.id.ot_prompt_delete);
        Button cancel = (Button) promptsView.findViewById(R.id.ot_prompt_cancel);
        Button add = (Button) promptsView.findViewById(R.id.ot_prompt_add);

        editText1.getEditText().addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                editText1.setError(null);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                otStatus = MainActivity.subjectDBHandler.getStatus(subText, monthYearFromDate(selectedDate), monthYearFromDate(selectedDate));
                // Writes overtime "not set" together with otDeleteStatus, which drops the OT part
                // of the status, then closes the dialog and redraws.
                MainActivity.subjectDBHandler.addOT(monthYearFromDate(selectedDate), dayValue, subText, "not set", otDeleteStatus);
                InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(requireActivity().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                alertDialog.cancel();
                setMonthView();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(requireActivity().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                alertDialog.cancel();
            }
        });

        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The whole first pattern is optional, so it also accepts the empty string, which
                // the inner check then rejects with its own message. It accepts forms such as 2,
                // -1.5 and .5.
                if (otFlag == 1) {
                    tempOT = editText1.getEditText().getText().toString().trim();
                    if (tempOT.matches("([+-]?\\d*\\.?\\d+)?")) {
                        if (tempOT.equalsIgnoreCase("")) {
                            editText1.setError("OverTime cannot be empty!");
                        } else {
                            MainActivity.subjectDBHandler.addOT(monthYearFromDate(selectedDate), dayValue, subText, tempOT, otStatus);
                            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(requireActivity().INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            alertDialog.cancel();
                            setMonthView();
                        }

                    } else {
                        editText1.setError("Please enter number only!");
                    }

                } else if (otFlag == 2) {
                    // Switches from viewing to editing: the keyboard is forced open, the saved
                    // hours move into the input field, and outside taps stop closing the dialog.
                    InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(requireActivity().INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    otFlag = 3;
                    add.setText("SAVE");
                    cancel.setText("CANCEL");
                    editText0.setVisibility(View.GONE);
                    editText1.setVisibility(View.VISIBLE);
                    editText1.getEditText().setText(tempOT);
                    editText1.getEditText().requestFocus();
                    alertDialog.setCanceledOnTouchOutside(false);
                    editText1.getEditText().setSelection(editText0.getEditText().length());
                } else if (otFlag == 3) {
                    tempOT = editText1.getEditText().getText().toString().trim();
                    // Editing uses a stricter pattern. Digits are required before any decimal
                    // point, and an exponent is allowed, so 2, 1.5 and 1e1 pass while .5 and the
                    // empty string fail.
                    if (tempOT.matches("[+-]?[0-9]+(\\.[0-9]+)?([Ee][+-]?[0-9]+)?")) {
                        if (tempOT.equalsIgnoreCase("")) {
                            editText1.setError("OverTime cannot be empty!");
                        } else {
                            MainActivity.subjectDBHandler.addOT(monthYearFromDate(selectedDate), dayValue, subText, tempOT, otStatus);

                            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(requireActivity().INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            // After saving, the dialog goes back to viewing mode (otFlag 2) with
                            // the new value, and the grid behind it is redrawn.
                            otFlag = 2;
                            editText1.setVisibility(View.GONE);
                            editText0.setVisibility(View.VISIBLE);
                            editText0.getEditText().setText(tempOT);
                            editText0.requestFocus();

                            add.setText("EDIT");
                            cancel.setText("BACK");
                            alertDialog.setCanceledOnTouchOutside(true);
                            setMonthView();
                        }
                    }else {
                        editText1.setError("Please enter number only!");
                    }
                }
            }
        });

        // Starting mode: existing hours open read-only with delete, EDIT and BACK. Otherwise the
        // input field opens with the keyboard forced up and outside taps disabled.
        if (!tempOT.equalsIgnoreCase("")) {

            editText0.getEditText().setText(tempOT);
            editText0.getEditText().setKeyListener(null);
            editText0.requestFocus();

            add.setText("EDIT");
            cancel.setText("BACK");
            otFlag = 2;
            delete.setVisibility(View.VISIBLE);
        } else {
            editText0.setVisibility(View.GONE);
            editText1.setVisibility(View.VISIBLE);
            editText1.requestFocus();

            alertDialog.setCanceledOnTouchOutside(false);

            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(requireActivity().INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            otFlag = 1;
        }
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }


    /**
     * Builds the summary dialog of holidays, weekly offs, each leave type and each shift for the
     * subject. It counts under the same mode and range as the main totals (aTMethod). A Set
     * balance button opens a nested dialog; saving there closes both dialogs and calls this method
     * again, so the counts are redrawn against the new balances.
     */
    private void displayMoreInfo() {

        LayoutInflater li = LayoutInflater.from(requireActivity());
        View promptsView = li.inflate(R.layout.more_info_prompt, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(requireActivity());
        alertDialogBuilderUserInput.setView(promptsView);

        TextView overHoliday = (TextView) promptsView.findViewById(R.id.over_holiday);
        TextView overWeekOff = (TextView) promptsView.findViewById(R.id.over_week_off);
        TextView overPl = (TextView) promptsView.findViewById(R.id.over_pl);
        TextView overCl = (TextView) promptsView.findViewById(R.id.over_cl);
        TextView overSl = (TextView) promptsView.findViewById(R.id.over_sl);
        TextView overOl = (TextView) promptsView.findViewById(R.id.over_ol);
        TextView overTotalLeave = (TextView) promptsView.findViewById(R.id.over_total_leaves);
        TextView overM = (TextView) promptsView.findViewById(R.id.over_m);
        TextView overA = (TextView) promptsView.findViewById(R.id.over_a);
        TextView overN = (TextView) promptsView.findViewById(R.id.over_n);
        TextView overG = (TextView) promptsView.findViewById(R.id.over_g);
        TextView overTotalShifts = (TextView) promptsView.findViewById(R.id.over_total_shifts);

        Button setBalance = (Button) promptsView.findViewById(R.id.over_leave_set_balance);
        setBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                LayoutInflater li1 = LayoutInflater.from(requireActivity());
                View promptsView1 = li1.inflate(R.layout.input_prompt, null);
                AlertDialog.Builder alertDialogBuilderUserInput1 = new AlertDialog.Builder(requireActivity());
                alertDialogBuilderUserInput1.setView(promptsView1);

                alertDialog1 = alertDialogBuilderUserInput1.create();


                final TextInputLayout privilegedInput = (TextInputLayout) promptsView1.findViewById(R.id.prompt_edit_text_1);
                final TextInputLayout casualInput = (TextInputLayout) promptsView1.findViewById(R.id.prompt_edit_text_2);
                final TextInputLayout sickInput = (TextInputLayout) promptsView1.findViewById(R.id.prompt_edit_text_3);
                final TextInputLayout otherInput = (TextInputLayout) promptsView1.findViewById(R.id.prompt_edit_text_4);
                TextView textView2 = (TextView) promptsView1.findViewById(R.id.prompt_text_view_2);

                privilegedInput.setVisibility(View.VISIBLE);
                casualInput.setVisibility(View.VISIBLE);
                sickInput.setVisibility(View.VISIBLE);
                otherInput.setVisibility(View.VISIBLE);

                textView2.setVisibility(View.VISIBLE);

                privilegedInput.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                casualInput.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                sickInput.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                otherInput.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);

                privilegedInput.setHint("Privileged leave balance");
                casualInput.setHint("Casual leave balance");
                sickInput.setHint("Sick leave balance");
                otherInput.setHint("Other leave balance");

                // Saved balances prefill their fields; "not set" leaves a field empty.
                if (!plBalance.equals("not set")) {
                    privilegedInput.getEditText().setText(plBalance);
                }

                if (!clBalance.equals("not set")) {
                    casualInput.getEditText().setText(clBalance);
                }

                if (!slBalance.equals("not set")) {
                    sickInput.getEditText().setText(slBalance);
                }

                if (!olBalance.equals("not set")) {
                    otherInput.getEditText().setText(olBalance);
                }

                final Button buttonPositive = (Button) promptsView1.findViewById(R.id.prompt_add);
                final Button buttonNegative = (Button) promptsView1.findViewById(R.id.prompt_cancel);


                buttonPositive.setText("Ok");
                buttonPositive.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_present, 0, 0, 0);
                buttonPositive.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // Each balance is reset first and set only when its field holds a non-zero
                        // number, so a blank or 0 stores "not set" and removes that balance. For
                        // example, PL 12, CL blank, SL 0 and OL 3 store 12, not set, not set, 3.
                        // The number input type limits entry to digits for Integer.valueOf.
                        plBalance = "not set";
                        clBalance = "not set";
                        slBalance = "not set";
                        olBalance = "not set";

                        String pl, cl, sl, ol;
                        pl = "not set";
                        cl = "not set";
                        sl = "not set";
                        ol = "not set";

                        if (!privilegedInput.getEditText().getText().toString().trim().isEmpty() && Integer.valueOf(privilegedInput.getEditText().getText().toString().trim()) != 0) {
                            pl = privilegedInput.getEditText().getText().toString().trim();
                            plBalance = pl;
                        }

                        if (!casualInput.getEditText().getText().toString().trim().isEmpty() && Integer.valueOf(casualInput.getEditText().getText().toString().trim()) != 0) {
                            cl = casualInput.getEditText().getText().toString().trim();
                            clBalance = cl;
                        }

                        if (!sickInput.getEditText().getText().toString().trim().isEmpty() && Integer.valueOf(sickInput.getEditText().getText().toString().trim()) != 0) {
                            sl = sickInput.getEditText().getText().toString().trim();
                            slBalance = sl;
                        }

                        if (!otherInput.getEditText().getText().toString().trim().isEmpty() && Integer.valueOf(otherInput.getEditText().getText().toString().trim()) != 0) {
                            ol = otherInput.getEditText().getText().toString().trim();
                            olBalance = ol;
                        }


                        SharedPreferences settings = requireActivity().getSharedPreferences("custom_calendar_prefs", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("pl_balance", pl);
                        editor.putString("cl_balance", cl);
                        editor.putString("sl_balance", sl);
                        editor.putString("ol_balance", ol);
                        editor.apply();

                        // Passed to MainActivity in PL, CL, SL, OL order.
                        List<String> balances = new ArrayList<>();
                        balances.add(plBalance);
                        balances.add(clBalance);
                        balances.add(slBalance);
                        balances.add(olBalance);
                        MainActivity.setLeaveBalances(balances);

                        alertDialog1.cancel();
                        alertDialogForDisplayMoreInfo.cancel();
                        displayMoreInfo();
                    }
                });

                buttonNegative.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        alertDialog1.cancel();
                    }
                });

                alertDialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                alertDialog1.show();
            }
        });

        // The full record list is reloaded on each open, and the mode then decides which records
        // count.
        attendance = MainActivity.subjectDBHandler.getAllAttendance(subText);

        int plCount, clCount, slCount, olCount, holidayCount, weekOffCount, morningCount, afternoonCount, nightCount, generalCount, totalLeaves, totalShifts;

        // Each mode resets all counters and applies the same classification. Present, absent, half
        // day and presentOT records match none of the branches and are not counted here. Each
        // shift-with-OT status counts toward its shift exactly like the plain shift.
        if (aTMethod.equalsIgnoreCase("all months")) {

            plCount = 0;
            clCount = 0;
            slCount = 0;
            olCount = 0;
            holidayCount = 0;
            weekOffCount = 0;
            morningCount = 0;
            afternoonCount = 0;
            nightCount = 0;
            generalCount = 0;
            totalLeaves = 0;
            totalShifts = 0;

            for (int i = 0; i < attendance.size(); i++) {
                if (attendance.get(i).getStatus().equalsIgnoreCase("holiday")) {
                    holidayCount = holidayCount + 1;
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("week off")) {
                    weekOffCount = weekOffCount + 1;
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("pl")) {
                    plCount = plCount + 1;
                    totalLeaves = totalLeaves + 1;
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("cl")) {
                    clCount = clCount + 1;
                    totalLeaves = totalLeaves + 1;
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("sl")) {
                    slCount = slCount + 1;
                    totalLeaves = totalLeaves + 1;
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("leave")) {
                    olCount = olCount + 1;
                    totalLeaves = totalLeaves + 1;
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentM")) {
                    morningCount = morningCount + 1;
                    totalShifts = totalShifts + 1;
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentA")) {
                    afternoonCount = afternoonCount + 1;
                    totalShifts = totalShifts + 1;
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentN")) {
                    nightCount = nightCount + 1;
                    totalShifts = totalShifts + 1;
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentG")) {
                    generalCount = generalCount + 1;
                    totalShifts = totalShifts + 1;
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentMOT")) {
                    morningCount = morningCount + 1;
                    totalShifts = totalShifts + 1;
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentAOT")) {
                    afternoonCount = afternoonCount + 1;
                    totalShifts = totalShifts + 1;
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentNOT")) {
                    nightCount = nightCount + 1;
                    totalShifts = totalShifts + 1;
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentGOT")) {
                    generalCount = generalCount + 1;
                    totalShifts = totalShifts + 1;
                }
            }
        } else if (aTMethod.equalsIgnoreCase("monthly")) {

            plCount = 0;
            clCount = 0;
            slCount = 0;
            olCount = 0;
            holidayCount = 0;
            weekOffCount = 0;
            morningCount = 0;
            afternoonCount = 0;
            nightCount = 0;
            generalCount = 0;
            totalLeaves = 0;
            totalShifts = 0;

            for (int i = 0; i < attendance.size(); i++) {
                String dbMonthYear = attendance.get(i).getMonthYear();
                // "monthly" means the month currently shown in the grid, matched by the month key
                // text.
                if (dbMonthYear.equalsIgnoreCase(monthYearFromDate(selectedDate))) {
                    if (attendance.get(i).getStatus().equalsIgnoreCase("holiday")) {
                        holidayCount = holidayCount + 1;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("week off")) {
                        weekOffCount = weekOffCount + 1;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("pl")) {
                        plCount = plCount + 1;
                        totalLeaves = totalLeaves + 1;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("cl")) {
                        clCount = clCount + 1;
                        totalLeaves = totalLeaves + 1;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("sl")) {
                        slCount = slCount + 1;
                        totalLeaves = totalLeaves + 1;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("leave")) {
                        olCount = olCount + 1;
                        totalLeaves = totalLeaves + 1;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentM")) {
                        morningCount = morningCount + 1;
                        totalShifts = totalShifts + 1;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentA")) {
                        afternoonCount = afternoonCount + 1;
                        totalShifts = totalShifts + 1;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentN")) {
                        nightCount = nightCount + 1;
                        totalShifts = totalShifts + 1;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentG")) {
                        generalCount = generalCount + 1;
                        totalShifts = totalShifts + 1;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentMOT")) {
                        morningCount = morningCount + 1;
                        totalShifts = totalShifts + 1;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentAOT")) {
                        afternoonCount = afternoonCount + 1;
                        totalShifts = totalShifts + 1;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentNOT")) {
                        nightCount = nightCount + 1;
                        totalShifts = totalShifts + 1;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentGOT")) {
                        generalCount = generalCount + 1;
                        totalShifts = totalShifts + 1;
                    }
                }
            }
        } else if (aTMethod.equalsIgnoreCase("from date to date")) {

            plCount = 0;
            clCount = 0;
            slCount = 0;
            olCount = 0;
            holidayCount = 0;
            weekOffCount = 0;
            morningCount = 0;
            afternoonCount = 0;
            nightCount = 0;
            generalCount = 0;
            totalLeaves = 0;
            totalShifts = 0;

            try {
                for (int i = 0; i < attendance.size(); i++) {
                    String day = attendance.get(i).getDay();
                    // A record without a day or a month key cannot be placed on a date, so it is
                    // skipped instead of parsed.
                    if (day.equals("not set") || attendance.get(i).getMonthYear().equals("not set"))
                        continue;
                    String dayMonthYear = attendance.get(i).getDay() + " " + attendance.get(i).getMonthYear();

                    // A record counts when its date lies strictly between the endpoints by parsed
                    // comparison, or when its text equals either endpoint. Equal dates compare as
                    // 0 and fail both strict tests, so the text match is what makes both ends
                    // inclusive; it works because pickers and records both write the day without a
                    // leading zero.
                    if ((sdf.parse(fromDateString).compareTo(sdf.parse(dayMonthYear)) < 0 && sdf.parse(toDateString).compareTo(sdf.parse(dayMonthYear)) > 0) || fromDateString.equals(dayMonthYear) || toDateString.equals(dayMonthYear)) {
                        if (attendance.get(i).getStatus().equalsIgnoreCase("holiday")) {
                            holidayCount = holidayCount + 1;
                        } else if (attendance.get(i).getStatus().equalsIgnoreCase("week off")) {
                            weekOffCount = weekOffCount + 1;
                        } else if (attendance.get(i).getStatus().equalsIgnoreCase("pl")) {
                            plCount = plCount + 1;
                            totalLeaves = totalLeaves + 1;
                        } else if (attendance.get(i).getStatus().equalsIgnoreCase("cl")) {
                            clCount = clCount + 1;
                            totalLeaves = totalLeaves + 1;
                        } else if (attendance.get(i).getStatus().equalsIgnoreCase("sl")) {
                            slCount = slCount + 1;
                            totalLeaves = totalLeaves + 1;
                        } else if (attendance.get(i).getStatus().equalsIgnoreCase("leave")) {
                            olCount = olCount + 1;
                            totalLeaves = totalLeaves + 1;
                        } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentM")) {
                            morningCount = morningCount + 1;
                            totalShifts = totalShifts + 1;
                        } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentA")) {
                            afternoonCount = afternoonCount + 1;
                            totalShifts = totalShifts + 1;
                        } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentN")) {
                            nightCount = nightCount + 1;
                            totalShifts = totalShifts + 1;
                        } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentG")) {
                            generalCount = generalCount + 1;
                            totalShifts = totalShifts + 1;
                        } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentMOT")) {
                            morningCount = morningCount + 1;
                            totalShifts = totalShifts + 1;
                        } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentAOT")) {
                            afternoonCount = afternoonCount + 1;
                            totalShifts = totalShifts + 1;
                        } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentNOT")) {
                            nightCount = nightCount + 1;
                            totalShifts = totalShifts + 1;
                        } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentGOT")) {
                            generalCount = generalCount + 1;
                            totalShifts = totalShifts + 1;
                        }
                    }
                }
            } catch (Exception e) {
                // A failure stops counting partway; the counts gathered so far are still shown,
                // and the exception text appears as a toast.
                android.util.Log.d("ParseException", "displayMoreInfo: 33333");
                Toast.makeText(requireActivity(), e.toString(), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Any other mode value shows all counts as zero.
            plCount = 0;
            clCount = 0;
            slCount = 0;
            olCount = 0;
            holidayCount = 0;
            weekOffCount = 0;
            morningCount = 0;
            afternoonCount = 0;
            nightCount = 0;
            generalCount = 0;
            totalLeaves = 0;
            totalShifts = 0;
        }

        // Holidays, weekly offs and the two totals are always plain counts. Only the four leave
        // lines change form depending on whether a balance is set.
        overHoliday.setText("Holidays : " + holidayCount);
        overWeekOff.setText("Weekly Off : " + weekOffCount);
        overM.setText("Morning shift : " + morningCount);
        overA.setText("Afternoon shift : " + afternoonCount);
        overN.setText("Night shift : " + nightCount);
        overG.setText("General shift : " + generalCount);
        overTotalLeave.setText("Total leaves : " + totalLeaves);
        overTotalShifts.setText("Total shifts : " + totalShifts);


        // With a balance set, the line shows used / balance and how many are left. Its colour is
        // the first one when nothing is left, the second when usage is above half the balance
        // (integer division), and the third otherwise. For example, with balance 10 and 6 used, 4
        // are left and 6 > 5 gives the second colour; with 5 used it stays on the third.
        if (!plBalance.equals("not set")) {

            int bal = 0;
            // Left never drops below 0: with balance 3 and 5 used, bal stays 0 instead of -2, so
            // the line reads 5 / 3 (0 left).
            if (Integer.valueOf(plBalance) > plCount) {
                bal = Integer.valueOf(plBalance) - plCount;
            }
            overPl.setText("PL : " + plCount + " / " + plBalance + " (" + bal + " left)");
            if (bal == 0) {
                overPl.setTextColor(Color.parseColor("#D2042D"));
            } else if (plCount > Integer.valueOf(plBalance) / 2) {
                overPl.setTextColor(Color.parseColor("#FF7518"));
            } else {
                overPl.setTextColor(Color.parseColor("#00AF33"));
            }
        } else {
            overPl.setText("Privileged leaves : " + plCount);
        }

        // CL, SL and OL follow the same used, left and colour rule as PL above, each against its
        // own balance.
        if (!clBalance.equals("not set")) {

            int bal = 0;
            if (Integer.valueOf(clBalance) > clCount) {
                bal = Integer.valueOf(clBalance) - clCount;
            }
            overCl.setText("CL : " + clCount + " / " + clBalance + " (" + bal + " left)");
            if (bal == 0) {
                overCl.setTextColor(Color.parseColor("#D2042D"));
            } else if (clCount > Integer.valueOf(clBalance) / 2) {
                overCl.setTextColor(Color.parseColor("#FF7518"));
            } else {
                overCl.setTextColor(Color.parseColor("#00AF33"));
            }

        } else {
            overCl.setText("Casual leaves : " + clCount);
        }

        if (!slBalance.equals("not set")) {

            int bal = 0;
            if (Integer.valueOf(slBalance) > slCount) {
                bal = Integer.valueOf(slBalance) - slCount;
            }
            overSl.setText("SL : " + slCount + " / " + slBalance + " (" + bal + " left)");
            if (bal == 0) {
                overSl.setTextColor(Color.parseColor("#D2042D"));
            } else if (slCount > Integer.valueOf(slBalance) / 2) {
                overSl.setTextColor(Color.parseColor("#FF7518"));
            } else {
                overSl.setTextColor(Color.parseColor("#00AF33"));
            }
        } else {
            overSl.setText("Sick leaves : " + slCount);
        }


        if (!olBalance.equals("not set")) {

            int bal = 0;
            if (Integer.valueOf(olBalance) > olCount) {
                bal = Integer.valueOf(olBalance) - olCount;
            }
            overOl.setText("OL : " + olCount + " / " + olBalance + " (" + bal + " left)");
            if (bal == 0) {
                overOl.setTextColor(Color.parseColor("#D2042D"));
            } else if (olCount > Integer.valueOf(olBalance) / 2) {
                overOl.setTextColor(Color.parseColor("#FF7518"));
            } else {
                overOl.setTextColor(Color.parseColor("#00AF33"));
            }

        } else {
            overOl.setText("Other leaves : " + olCount);
        }

        // The dialog is created only after all its text is set, and it is stored in the field that
        // the balance dialog closes.
        alertDialogForDisplayMoreInfo = alertDialogBuilderUserInput.create();
        alertDialogForDisplayMoreInfo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialogForDisplayMoreInfo.show();
    }

    /**
     * Recomputes the totals under the grid: present, absent, half days, percentage, and overtime
     * hours and days, for the mode in aTMethod, and labels the mode. It reads rootView directly,
     * so it can only run after onCreateView. A mode other than the three known values leaves the
     * text as it was.
     */
    public void displayAttendance() {


        TextView present = (TextView) rootView.findViewById(R.id.present);
        TextView absent = (TextView) rootView.findViewById(R.id.absent);
        TextView percent = (TextView) rootView.findViewById(R.id.percent);
        TextView halfDay = (TextView) rootView.findViewById(R.id.half_day);
        TextView oTHours = (TextView) rootView.findViewById(R.id.ot_hours);

        attendance = MainActivity.subjectDBHandler.getAllAttendance(subText);

        // Keeps at most two decimal places in the percentage and overtime hours; grouping and
        // separators follow the default locale.
        DecimalFormat formatter = new DecimalFormat();
        formatter.setMaximumFractionDigits(2);

        float totalDays, totalOTHours;
        int plusPresent, minusAbsent, onlyMinusAbsent, countHalfDays, countOTDays;

        if (aTMethod.equalsIgnoreCase("all months")) {

            plusPresent = 0;
            countHalfDays = 0;
            totalDays = 0;
            totalOTHours = 0;
            onlyMinusAbsent = 0;
            minusAbsent = 0;
            countOTDays = 0;

            // Present, any shift and presentOT all count as present. Shift-with-OT and presentOT
            // also add one overtime day and their hours, parsed from the stored OT text. Half days
            // are counted separately and add 0.5 each to totalDays. Leave, holiday and week-off
            // records stay outside the percentage altogether.
            for (int i = 0; i < attendance.size(); i++) {
                if (attendance.get(i).getStatus().equalsIgnoreCase("present")) {
                    plusPresent = plusPresent + 1;
                } else if (attendance.get(i).getStatus().equals("presentM") || attendance.get(i).getStatus().equals("presentG") || attendance.get(i).getStatus().equals("presentA") || attendance.get(i).getStatus().equals("presentN")) {
                    plusPresent = plusPresent + 1;
                } else if (attendance.get(i).getStatus().equals("presentMOT") || attendance.get(i).getStatus().equals("presentGOT") || attendance.get(i).getStatus().equals("presentAOT") || attendance.get(i).getStatus().equals("presentNOT")) {
                    plusPresent = plusPresent + 1;
                    countOTDays++;
                    totalOTHours = totalOTHours + Float.parseFloat(MainActivity.subjectDBHandler.getOT(attendance.get(i).getMonthYear(), attendance.get(i).getDay(), subText));
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("absent")) {
                    onlyMinusAbsent = onlyMinusAbsent + 1;
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("half day")) {
                    countHalfDays = countHalfDays + 1;
                    totalDays = (float) (totalDays + 0.5);
                } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentOT")) {
                    countOTDays++;
                    plusPresent = plusPresent + 1;
                    totalOTHours = totalOTHours + Float.parseFloat(MainActivity.subjectDBHandler.getOT(attendance.get(i).getMonthYear(), attendance.get(i).getDay(), subText));
                }
            }


            // With half days, each counts as half present in the numerator and as one whole day in
            // the denominator. For example, 18 present, 2 absent and 2 half days give (18 + 1) /
            // (18 + 2 + 2) = 86.36%. Without half days the result is present / (present + absent).
            if (countHalfDays != 0) {

                totalDays = plusPresent + totalDays;
                minusAbsent = onlyMinusAbsent + countHalfDays;

                present.setText("Present : " + plusPresent);
                float perc = (totalDays / (plusPresent + minusAbsent)) * 100;
                percent.setText("Percentage : " + formatter.format(perc) + "%");
                halfDay.setText("Half Days : " + countHalfDays);

            } else {

                float perc = ((float) plusPresent / (float) (plusPresent + onlyMinusAbsent)) * 100;

                present.setText("Present : " + plusPresent);
                // With no present days the text is fixed at 0%. This also covers the case with no
                // counted records at all, where the division would be 0 / 0.
                if (plusPresent == 0 && countHalfDays == 0) {
                    percent.setText("Percentage : 0%");
                } else {
                    percent.setText("Percentage : " + formatter.format(perc) + "%");
                }
                halfDay.setText("Half Days : " + countHalfDays);

            }

            absent.setText("Absent : " + onlyMinusAbsent);
            oTHours.setText("OT : " + (formatter.format(totalOTHours)) + " hrs" + " - " + countOTDays + " days");
            attendanceMethod.setText("Attendance for all months");

        } else if (aTMethod.equalsIgnoreCase("monthly")) {

            plusPresent = 0;
            countHalfDays = 0;
            totalDays = 0;
            totalOTHours = 0;
            onlyMinusAbsent = 0;
            minusAbsent = 0;
            countOTDays = 0;

            for (int i = 0; i < attendance.size(); i++) {
                String dbMonthYear = attendance.get(i).getMonthYear();
                // Only records whose month key equals the shown month take part.
                if (dbMonthYear.equalsIgnoreCase(monthYearFromDate(selectedDate))) {

                    if (attendance.get(i).getStatus().equalsIgnoreCase("present")) {
                        plusPresent = plusPresent + 1;
                    } else if (attendance.get(i).getStatus().equals("presentM") || attendance.get(i).getStatus().equals("presentG") || attendance.get(i).getStatus().equals("presentA") || attendance.get(i).getStatus().equals("presentN")) {
                        plusPresent = plusPresent + 1;
                    } else if (attendance.get(i).getStatus().equals("presentMOT") || attendance.get(i).getStatus().equals("presentGOT") || attendance.get(i).getStatus().equals("presentAOT") || attendance.get(i).getStatus().equals("presentNOT")) {
                        plusPresent = plusPresent + 1;
                        countOTDays++;
                        totalOTHours = totalOTHours + Float.parseFloat(MainActivity.subjectDBHandler.getOT(attendance.get(i).getMonthYear(), attendance.get(i).getDay(), subText));
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("absent")) {
                        onlyMinusAbsent = onlyMinusAbsent + 1;
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("half day")) {
                        countHalfDays = countHalfDays + 1;
                        totalDays = (float) (totalDays + 0.5);
                    } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentOT")) {
                        countOTDays++;
                        plusPresent = plusPresent + 1;
                        totalOTHours = totalOTHours + Float.parseFloat(MainActivity.subjectDBHandler.getOT(attendance.get(i).getMonthYear(), attendance.get(i).getDay(), subText));
                    }
                }
            }

            if (countHalfDays != 0) {

                totalDays = plusPresent + totalDays;
                minusAbsent = onlyMinusAbsent + countHalfDays;

                present.setText("Present : " + plusPresent);
                float perc = (totalDays / (plusPresent + minusAbsent)) * 100;
                percent.setText("Percentage : " + formatter.format(perc) + "%");
                halfDay.setText("Half Days : " + countHalfDays);

            } else {

                float perc = ((float) plusPresent / (float) (plusPresent + onlyMinusAbsent)) * 100;

                present.setText("Present : " + plusPresent);
                if (plusPresent == 0 && countHalfDays == 0) {
                    percent.setText("Percentage : 0%");
                } else {
                    percent.setText("Percentage : " + formatter.format(perc) + "%");
                }
                halfDay.setText("Half Days : " + countHalfDays);

            }

            absent.setText("Absent : " + onlyMinusAbsent);
            oTHours.setText("OT : " + (formatter.format(totalOTHours)) + " hrs" + " - " + countOTDays + " days");
            attendanceMethod.setText("Attendance for this month");


        } else if (aTMethod.equalsIgnoreCase("from date to date")) {

            plusPresent = 0;
            countHalfDays = 0;
            totalDays = 0;
            totalOTHours = 0;
            onlyMinusAbsent = 0;
            minusAbsent = 0;
            countOTDays = 0;

            try {
                for (int i = 0; i < attendance.size(); i++) {

                    String day = attendance.get(i).getDay();
                    // Records missing a day or month key, either as "not set" or as empty text,
                    // are skipped before parsing.
                    if (day.equals("not set") || attendance.get(i).getMonthYear().equals("not set") || attendance.get(i).getDay().equals("") || attendance.get(i).getMonthYear().equals(""))
                        continue;
                    String dayMonthYear = attendance.get(i).getDay() + " " + attendance.get(i).getMonthYear();

                    // Same inclusive range test as in displayMoreInfo: strictly inside by parsed
                    // date, or equal as text to either endpoint.
                    if ((sdf.parse(fromDateString).compareTo(sdf.parse(dayMonthYear)) < 0 && sdf.parse(toDateString).compareTo(sdf.parse(dayMonthYear)) > 0) || fromDateString.equals(dayMonthYear) || toDateString.equals(dayMonthYear)) {

                        if (attendance.get(i).getStatus().equalsIgnoreCase("present")) {
                            plusPresent = plusPresent + 1;
                        } else if (attendance.get(i).getStatus().equals("presentM") || attendance.get(i).getStatus().equals("presentG") || attendance.get(i).getStatus().equals("presentA") || attendance.get(i).getStatus().equals("presentN")) {
                            plusPresent = plusPresent + 1;
                        } else if (attendance.get(i).getStatus().equals("presentMOT") || attendance.get(i).getStatus().equals("presentGOT") || attendance.get(i).getStatus().equals("presentAOT") || attendance.get(i).getStatus().equals("presentNOT")) {
                            plusPresent = plusPresent + 1;
                            countOTDays++;
                            totalOTHours = totalOTHours + Float.parseFloat(MainActivity.subjectDBHandler.getOT(attendance.get(i).getMonthYear(), attendance.get(i).getDay(), subText));
                        } else if (attendance.get(i).getStatus().equalsIgnoreCase("absent")) {
                            onlyMinusAbsent = onlyMinusAbsent + 1;
                        } else if (attendance.get(i).getStatus().equalsIgnoreCase("half day")) {
                            countHalfDays = countHalfDays + 1;
                            totalDays = (float) (totalDays + 0.5);
                        } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentOT")) {
                            countOTDays++;
                            plusPresent = plusPresent + 1;
                            totalOTHours = totalOTHours + Float.parseFloat(MainActivity.subjectDBHandler.getOT(attendance.get(i).getMonthYear(), attendance.get(i).getDay(), subText));
                        }
                    }
                }


                if (countHalfDays != 0) {

                    totalDays = plusPresent + totalDays;
                    minusAbsent = onlyMinusAbsent + countHalfDays;

                    present.setText("Present : " + plusPresent);
                    float perc = (totalDays / (plusPresent + minusAbsent)) * 100;
                    percent.setText("Percentage : " + formatter.format(perc) + "%");
                    halfDay.setText("Half Days : " + countHalfDays);

                } else {

                    float perc = ((float) plusPresent / (float) (plusPresent + onlyMinusAbsent)) * 100;

                    present.setText("Present : " + plusPresent);
                    if (plusPresent == 0 && countHalfDays == 0) {
                        percent.setText("Percentage : 0%");
                    } else {
                        percent.setText("Percentage : " + formatter.format(perc) + "%");
                    }
                    halfDay.setText("Half Days : " + countHalfDays);

                }

                absent.setText("Absent : " + onlyMinusAbsent);
                oTHours.setText("OT : " + (formatter.format(totalOTHours)) + " hrs" + " - " + countOTDays + " days");
                // The range label is the two endpoint strings themselves.
                attendanceMethod.setText(fromDateString + "  -  " + toDateString);

            } catch (Exception e) {
                // A parse or number failure leaves the previous call's totals on screen and shows
                // the exception text.
                android.util.Log.d("ParseException", "displayMoreInfo: 44444");
                e.printStackTrace();
                Toast.makeText(requireActivity(), e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the salary dialog. Pay is the present days, with half days as 0.5, times the per-day
     * rate, plus the overtime hours times the hourly rate. Days and hours are counted over the
     * salary mode and range, which are chosen inside this dialog and kept apart from the main
     * view's mode. Entered rates are saved and prefilled next time.
     */
    private void showSalaryCalculation() {

        LayoutInflater li = LayoutInflater.from(requireActivity());
        final View promptsView = li.inflate(R.layout.calculate_salary_prompt, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(requireActivity());
        alertDialogBuilderUserInput.setView(promptsView);
        final AlertDialog alertDialog = alertDialogBuilderUserInput.create();
        alertDialog.setCanceledOnTouchOutside(false);

        final TextView attendanceMethodForSalCalc = (TextView) promptsView.findViewById(R.id.prompt_calculate_salary_attendance_method);
        final TextView salaryTextView = (TextView) promptsView.findViewById(R.id.prompt_calculate_salary_salary_text);
        final TextInputLayout per_day_sal = (TextInputLayout) promptsView.findViewById(R.id.prompt__calculate_salary_per_day_sal);
        final TextInputLayout ot_sal = (TextInputLayout) promptsView.findViewById(R.id.prompt__calculate_salary_ot_per_hour_sal);
        final Button calculate_salary = (Button) promptsView.findViewById(R.id.prompt__calculate_salary);
        final Button calculate_salary_cancel = (Button) promptsView.findViewById(R.id.prompt__calculate_salary_cancel);
        final Button calculate_salary_select_attendance_method = (Button) promptsView.findViewById(R.id.prompt_calculate_salary_select_attendance_method);


        if (aTMethodForSalCalc.equals("all months")) {
            attendanceMethodForSalCalc.setText("Salary for all months");
        } else if (aTMethodForSalCalc.equals("monthly")) {
            attendanceMethodForSalCalc.setText("Salary for this month");
        } else if (aTMethodForSalCalc.equals("from date to date")) {
            attendanceMethodForSalCalc.setText("Salary for " + fromDateStringForSalCalc + " - " + toDateStringForSalCalc);
        }

        // A stored rate of 0 counts as nothing saved, so the field stays empty and shows its hint.
        if (!(perDaySalAmount == 0)) {
            per_day_sal.getEditText().setText(String.valueOf(perDaySalAmount));
            per_day_sal.getEditText().setSelection(per_day_sal.getEditText().length());
        }

        if (!(perHourSalAmount == 0)) {
            ot_sal.getEditText().setText(String.valueOf(perHourSalAmount));
            ot_sal.getEditText().setSelection(ot_sal.getEditText().length());
        }

        per_day_sal.requestFocus();

        // The keyboard is forced open so the per-day field, which has just taken focus, can be
        // typed into right away.
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(requireActivity().INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        per_day_sal.getEditText().addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                per_day_sal.setError(null);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });

        calculate_salary_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(requireActivity().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                alertDialog.cancel();
            }
        });

        ot_sal.getEditText().addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                ot_sal.setError(null);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });

        // Changing the mode here updates the label and hides the earlier result, since that result
        // belonged to the old mode.
        calculate_salary_select_attendance_method.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAttendanceMethodForSalaryCalculation(view, attendanceMethodForSalCalc, salaryTextView);
            }
        });

        calculate_salary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Uses the same present and overtime classification as displayAttendance, but only
                // the sums matter here, with no percentage or per-category counts.
                attendance = MainActivity.subjectDBHandler.getAllAttendance(subText);
                DecimalFormat formatter = new DecimalFormat();
                formatter.setMaximumFractionDigits(2);

                float totalDays;
                float totalOTHours;

                if (aTMethodForSalCalc.equalsIgnoreCase("all months")) {

                    totalDays = 0;
                    totalOTHours = 0;

                    for (int i = 0; i < attendance.size(); i++) {
                        if (attendance.get(i).getStatus().equalsIgnoreCase("present")) {
                            totalDays = totalDays + 1;
                        } else if (attendance.get(i).getStatus().equals("presentM") || attendance.get(i).getStatus().equals("presentG") || attendance.get(i).getStatus().equals("presentA") || attendance.get(i).getStatus().equals("presentN")) {
                            totalDays = totalDays + 1;
                        } else if (attendance.get(i).getStatus().equals("presentMOT") || attendance.get(i).getStatus().equals("presentGOT") || attendance.get(i).getStatus().equals("presentAOT") || attendance.get(i).getStatus().equals("presentNOT")) {
                            totalDays = totalDays + 1;
                            totalOTHours = totalOTHours + Float.parseFloat(MainActivity.subjectDBHandler.getOT(attendance.get(i).getMonthYear(), attendance.get(i).getDay(), subText));
                        } else if (attendance.get(i).getStatus().equalsIgnoreCase("absent")) {
                            // absent days add nothing
                        } else if (attendance.get(i).getStatus().equalsIgnoreCase("half day")) {
                            totalDays = (float) (totalDays + 0.5);
                        } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentOT")) {
                            totalDays = totalDays + 1;
                            totalOTHours = totalOTHours + Float.parseFloat(MainActivity.subjectDBHandler.getOT(attendance.get(i).getMonthYear(), attendance.get(i).getDay(), subText));
                        }
                    }

                } else if (aTMethodForSalCalc.equalsIgnoreCase("monthly")) {

                    totalDays = 0;
                    totalOTHours = 0;

                    for (int i = 0; i < attendance.size(); i++) {
                        String dbMonthYear = attendance.get(i).getMonthYear();
                        if (dbMonthYear.equalsIgnoreCase(monthYearFromDate(selectedDate))) {
                            if (attendance.get(i).getStatus().equalsIgnoreCase("present")) {
                                totalDays = totalDays + 1;
                            } else if (attendance.get(i).getStatus().equals("presentM") || attendance.get(i).getStatus().equals("presentG") || attendance.get(i).getStatus().equals("presentA") || attendance.get(i).getStatus().equals("presentN")) {
                                totalDays = totalDays + 1;
                            } else if (attendance.get(i).getStatus().equals("presentMOT") || attendance.get(i).getStatus().equals("presentGOT") || attendance.get(i).getStatus().equals("presentAOT") || attendance.get(i).getStatus().equals("presentNOT")) {
                                totalDays = totalDays + 1;
                                totalOTHours = totalOTHours + Float.parseFloat(MainActivity.subjectDBHandler.getOT(attendance.get(i).getMonthYear(), attendance.get(i).getDay(), subText));
                            } else if (attendance.get(i).getStatus().equalsIgnoreCase("absent")) {
                                // absent days add nothing
                            } else if (attendance.get(i).getStatus().equalsIgnoreCase("half day")) {
                                totalDays = (float) (totalDays + 0.5);
                            } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentOT")) {
                                totalDays = totalDays + 1;
                                totalOTHours = totalOTHours + Float.parseFloat(MainActivity.subjectDBHandler.getOT(attendance.get(i).getMonthYear(), attendance.get(i).getDay(), subText));
                            }
                        }
                    }
                } else if (aTMethodForSalCalc.equalsIgnoreCase("from date to date")) {

                    totalDays = 0;
                    totalOTHours = 0;

                    try {

                        for (int i = 0; i < attendance.size(); i++) {
                            String week = attendance.get(i).getDay();
                            if (week.equals("not set") || attendance.get(i).getMonthYear().equals("not set") || attendance.get(i).getDay().equals("") || attendance.get(i).getMonthYear().equals(""))
                                continue;
                            String dayMonthYear = attendance.get(i).getDay() + " " + attendance.get(i).getMonthYear();

                            if ((sdf.parse(fromDateStringForSalCalc).compareTo(sdf.parse(dayMonthYear)) < 0 && sdf.parse(toDateStringForSalCalc).compareTo(sdf.parse(dayMonthYear)) > 0) || fromDateStringForSalCalc.equals(dayMonthYear) || toDateStringForSalCalc.equals(dayMonthYear)) {
                                if (attendance.get(i).getStatus().equalsIgnoreCase("present")) {
                                    totalDays = totalDays + 1;
                                } else if (attendance.get(i).getStatus().equals("presentM") || attendance.get(i).getStatus().equals("presentG") || attendance.get(i).getStatus().equals("presentA") || attendance.get(i).getStatus().equals("presentN")) {
                                    totalDays = totalDays + 1;
                                } else if (attendance.get(i).getStatus().equals("presentMOT") || attendance.get(i).getStatus().equals("presentGOT") || attendance.get(i).getStatus().equals("presentAOT") || attendance.get(i).getStatus().equals("presentNOT")) {
                                    totalDays = totalDays + 1;
                                    totalOTHours = totalOTHours + Float.parseFloat(MainActivity.subjectDBHandler.getOT(attendance.get(i).getMonthYear(), attendance.get(i).getDay(), subText));
                                } else if (attendance.get(i).getStatus().equalsIgnoreCase("absent")) {
                                    // absent days add nothing
                                } else if (attendance.get(i).getStatus().equalsIgnoreCase("half day")) {
                                    totalDays = (float) (totalDays + 0.5);
                                } else if (attendance.get(i).getStatus().equalsIgnoreCase("presentOT")) {
                                    totalDays = totalDays + 1;
                                    totalOTHours = totalOTHours + Float.parseFloat(MainActivity.subjectDBHandler.getOT(attendance.get(i).getMonthYear(), attendance.get(i).getDay(), subText));
                                }
                            }
                        }
                    } catch (Exception e) {
                        android.util.Log.d("ParseException", "displayMoreInfo: 55555");
                        Toast.makeText(requireActivity(), e.toString(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Any other mode pays nothing: both totals are 0.
                    totalDays = 0;
                    totalOTHours = 0;
                }

                String amount = per_day_sal.getEditText().getText().toString().trim();
                String amount1 = ot_sal.getEditText().getText().toString().trim();


                // Checks run in order: a per-day rate is required; an overtime rate is required
                // only when there are overtime hours to pay; and the per-day text must be a
                // number. Only after all three pass are the rates parsed.
                if (amount.equalsIgnoreCase("")) {
                    per_day_sal.setError("Enter per day salary!");
                } else if (totalOTHours != 0 && amount1.trim().isEmpty()) {
                    ot_sal.setError("Enter overtime salary!");
                } else if (amount.matches("[+-]?[0-9]+(\\.[0-9]+)?([Ee][+-]?[0-9]+)?")) {

                    float perDaySal, perHourOtSal;

                    perDaySal = Float.parseFloat(amount);

                    // With no overtime hours the hourly rate is taken as 0 whatever was typed, so
                    // an invalid overtime field does not block the result.
                    if (totalOTHours != 0) {
                        if (amount1.matches("[+-]?[0-9]+(\\.[0-9]+)?([Ee][+-]?[0-9]+)?")) {
                            perHourOtSal = Float.parseFloat(amount1);
                        } else {
                            ot_sal.setError("Please enter number!");
                            return;
                        }
                    } else {
                        perHourOtSal = 0;
                    }

                    // Rates are saved before the result is shown. An overtime field that is not a
                    // number saves 0, which leaves that field empty on the next open.
                    SharedPreferences settings = requireActivity().getSharedPreferences("custom_calendar_prefs", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putFloat("per_day_sal_amount", Float.parseFloat(amount));
                    if (!amount1.matches("[+-]?[0-9]+(\\.[0-9]+)?([Ee][+-]?[0-9]+)?")) {
                        editor.putFloat("per_hour_sal_amount", 0);
                    } else {
                        editor.putFloat("per_hour_sal_amount", Float.parseFloat(amount1));
                    }
                    editor.apply();


                    // The in-memory copies are updated too, so reopening the dialog in the same
                    // session prefills the same values.
                    perDaySalAmount = Float.parseFloat(amount);
                    if (!amount1.matches("[+-]?[0-9]+(\\.[0-9]+)?([Ee][+-]?[0-9]+)?")) {
                        perHourSalAmount = Float.parseFloat("0");
                    } else {
                        perHourSalAmount = Float.parseFloat(amount1);
                    }

                    salaryTextView.setVisibility(View.VISIBLE);
                    // For example, 20 present days and 1 half day give 20.5; at 500 per day plus 6
                    // overtime hours at 100, the result is 20.5 × 500 + 6 × 100 = 10850, shown
                    // with up to two decimals.
                    salaryTextView.setText("Salary amount : " + formatter.format((totalDays * perDaySal) + (totalOTHours * perHourOtSal)));
                } else {
                    per_day_sal.setError("Please enter number!");
                }
            }
        });

        alertDialogBuilderUserInput
                .setCancelable(true)
                .setNegativeButton("CANCEL",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }

    /**
     * Closes the calendar through the host activity. When the host is not MainActivity, nothing
     * happens.
     */
    private void closeCalendar() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).closeCalendarFragment();
        }
    }

    private void attachSharedBanner() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Loads the fragment's state before any view work. It puts the daily settings file into the
     * field and reads the subject from the "arg" argument. From custom_calendar_prefs it reads the
     * display mode and range, the leave balances, the hint flag, and the salary mode, range and
     * rates. The local settings variable shadows the field, so the field keeps pointing at
     * custom_calendar_settings.
     */
    public void initIMPData() {

        settings = requireActivity().getSharedPreferences("custom_calendar_settings", 0);

        // The arguments bundle must be set before the view is created; getArguments() returns null
        // otherwise, and this line would throw.
        subText = getArguments().getString("arg");

        SharedPreferences settings = requireActivity().getSharedPreferences("custom_calendar_prefs", 0);
        aTMethod = settings.getString("attendance_method", "monthly");
        fromDateString = settings.getString("attendance_from", "not set");
        toDateString = settings.getString("attendance_to", "not set");
        plBalance = settings.getString("pl_balance", "not set");
        clBalance = settings.getString("cl_balance", "not set");
        slBalance = settings.getString("sl_balance", "not set");
        olBalance = settings.getString("ol_balance", "not set");
        gotIt = settings.getBoolean("got_it", false);


        // One pattern serves all range parsing. Records and picker results are both written as
        // day, space, English short month, space, year, which matches it.
        sdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);


        aTMethodForSalCalc = settings.getString("attendance_method_for_sal_calc", "monthly");
        fromDateStringForSalCalc = settings.getString("attendance_from_sal_calc", "not set");
        toDateStringForSalCalc = settings.getString("attendance_to_sal_calc", "not set");

        perDaySalAmount = settings.getFloat("per_day_sal_amount", 0);
        perHourSalAmount = settings.getFloat("per_hour_sal_amount", 0);
    }

    /**
     * Wires the four buttons found by initWidgets, so it must run after that method.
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
     * Popup that chooses how the main totals are counted. "All months" and "monthly" are saved and
     * applied at once. The range item opens selectDate, which saves the mode only after a valid
     * range is confirmed.
     */
    public void setAttendanceMethod(View view) {

        PopupMenu popup = new PopupMenu(requireActivity(), view);
        popup.getMenuInflater().inflate(R.menu.attendance_method_menu, popup.getMenu());

        popup.setOnMenuItemClickListener(item -> {
            SharedPreferences settings = requireActivity().getSharedPreferences("custom_calendar_prefs", 0);
            SharedPreferences.Editor editor = settings.edit();
            switch (item.getItemId()) {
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
            }
            return false;
        });

        if (android.os.Build.VERSION.SDK_INT >= 29) {
            popup.setForceShowIcon(true);
        }
        popup.show();
    }

    /**
     * Range dialog for the main totals. The two fields cannot be typed into; touching one opens a
     * date picker, whose result is written back as day, space and month key, the same text form
     * records use. The pickers start at the saved range when one exists, otherwise at today.
     */
    public void selectDate() {

        fromDateCalendar = Calendar.getInstance();
        toDateCalendar = Calendar.getInstance();

        String presentDateMonthYear = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + monthYearFromDate(Calendar.getInstance());

        LayoutInflater li = LayoutInflater.from(requireActivity());
        View promptsView = li.inflate(R.layout.input_prompt, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(requireActivity());
        alertDialogBuilderUserInput.setView(promptsView);
        final AlertDialog alertDialog = alertDialogBuilderUserInput.create();

        final TextInputLayout editText1 = (TextInputLayout) promptsView.findViewById(R.id.prompt_edit_text_1);
        final TextInputLayout editText2 = (TextInputLayout) promptsView.findViewById(R.id.prompt_edit_text_2);
        editText1.setVisibility(View.VISIBLE);
        editText2.setVisibility(View.VISIBLE);

        editText1.getEditText().setKeyListener(null);
        editText2.getEditText().setKeyListener(null);

        // Parsing the saved range also moves the calendars the pickers open at. A failure shows
        // the exception text, and both pickers then start at today.
        if (!(fromDateString.equals("not set") || toDateString.equals("not set"))) {
            try {
                fromDateCalendar.setTime(sdf.parse(fromDateString));
                toDateCalendar.setTime(sdf.parse(toDateString));
                editText1.getEditText().setText(fromDateString);
                editText2.getEditText().setText(toDateString);
            } catch (Exception e) {
                android.util.Log.d("ParseException", "displayMoreInfo: 66666");
                Toast.makeText(requireActivity(), e.toString(), Toast.LENGTH_SHORT).show();
            }
        }

        final Button buttonPositive = (Button) promptsView.findViewById(R.id.prompt_add);
        final Button buttonNegative = (Button) promptsView.findViewById(R.id.prompt_cancel);

        setListener1 = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                fromDateCalendar.set(year, month, day);
                editText1.getEditText().setText(day + " " + monthYearFromDate(fromDateCalendar));
            }

        };


        setListener2 = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                toDateCalendar.set(year, month, day);
                editText2.getEditText().setText(day + " " + monthYearFromDate(toDateCalendar));
            }
        };

        editText1.getEditText().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                editText1.setError(null);
                // The picker opens on ACTION_DOWN only, so one tap opens one dialog. Returning
                // false lets the field still handle the touch normally.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    DatePickerDialog dialog = new DatePickerDialog(CalendarFragment.this.requireActivity(), MainActivity.getDatePickerTheme(getResources().getConfiguration()), setListener1, fromDateCalendar.get(Calendar.YEAR), fromDateCalendar.get(Calendar.MONTH), fromDateCalendar.get(Calendar.DATE));
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();
                }
                return false;
            }
        });

        editText2.getEditText().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                editText2.setError(null);
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    DatePickerDialog dialog = new DatePickerDialog(CalendarFragment.this.requireActivity(), MainActivity.getDatePickerTheme(getResources().getConfiguration()), setListener2, toDateCalendar.get(Calendar.YEAR), toDateCalendar.get(Calendar.MONTH), toDateCalendar.get(Calendar.DATE));
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();
                }
                return false;
            }
        });

        buttonPositive.setText("Ok");
        buttonPositive.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_present, 0, 0, 0);
        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The fields change the range only once it is confirmed.
                    String from = editText1.getEditText().getText().toString().trim();
                    String to = editText2.getEditText().getText().toString().trim();
                    // The To date must be strictly later than the From date: a To date that is
                    // earlier or equal shows an error on the To field. For example, the same day
                    // in both fields is rejected, so only ranges of at least two days pass.
                    if (from.isEmpty()) {
                        editText1.setError("Please select from date!");
                    } else if (to.isEmpty()) {
                        editText2.setError("Please select To date!");
                    } else if (!(sdf.parse(from).compareTo(sdf.parse(to)) <= 0) || (sdf.parse(from).compareTo(sdf.parse(to)) == 0)) {
                        editText2.setError("Please select greater date than 'From date'!");
                    } else {
                        // The saved keys and the in-memory fields are updated together, and the
                        // totals are redrawn before the dialog closes.
                        SharedPreferences settings = requireActivity().getSharedPreferences("custom_calendar_prefs", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("attendance_from", from);
                        editor.putString("attendance_to", to);
                        editor.putString("attendance_method", "from date to date");
                        editor.apply();
                        fromDateString = from;
                        toDateString = to;
                        aTMethod = "from date to date";
                        displayAttendance();
                        alertDialog.cancel();
                    }
                } catch (Exception e) {
                    android.util.Log.d("ParseException", "displayMoreInfo: 77777");
                    Toast.makeText(requireActivity(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        buttonNegative.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_absent, 0, 0, 0);
        buttonNegative.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });

        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }

    /**
     * Salary counterpart of setAttendanceMethod. It changes only the salary mode and the salary
     * dialog's label, never the main totals.
     */
    public void setAttendanceMethodForSalaryCalculation(View view, TextView attendanceMethodForSalCalc, TextView salaryTextView) {

        PopupMenu popup = new PopupMenu(requireActivity(), view);
        popup.getMenuInflater().inflate(R.menu.attendance_method_menu_for_sal_calc, popup.getMenu());

        popup.setOnMenuItemClickListener(item -> {
            SharedPreferences settings = requireActivity().getSharedPreferences("custom_calendar_prefs", 0);
            SharedPreferences.Editor editor = settings.edit();
            switch (item.getItemId()) {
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
            }
            return false;
        });

        if (android.os.Build.VERSION.SDK_INT >= 29) {
            popup.setForceShowIcon(true);
        }
        popup.show();
    }


    /**
     * Same range dialog as selectDate, styled for the salary dialog, but it writes the *_sal_calc
     * keys and fields instead. It neither redraws the main totals nor computes pay; it only
     * updates the salary dialog's label and hides its old result. The keyboard is hidden first so
     * the pickers are not covered.
     */
    public void selectDateForSalaryCalculation(View view, TextView attendanceMethodForSalCalc, TextView salaryTextView) {

        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(requireActivity().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);


        fromDateCalendar = Calendar.getInstance();
        toDateCalendar = Calendar.getInstance();

        String presentDateMonthYear = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + monthYearFromDate(Calendar.getInstance());

        LayoutInflater li = LayoutInflater.from(requireActivity());
        View promptsView = li.inflate(R.layout.input_prompt, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(requireActivity());
        alertDialogBuilderUserInput.setView(promptsView);
        final AlertDialog alertDialog = alertDialogBuilderUserInput.create();
        LinearLayout promptsLayout = (LinearLayout) promptsView.findViewById(R.id.input_prompt_root_layout);
        promptsLayout.setBackgroundResource(R.drawable.prompt_background_ot);

        final TextInputLayout editText1 = (TextInputLayout) promptsView.findViewById(R.id.prompt_edit_text_1);
        final TextInputLayout editText2 = (TextInputLayout) promptsView.findViewById(R.id.prompt_edit_text_2);
        editText1.setVisibility(View.VISIBLE);
        editText2.setVisibility(View.VISIBLE);

        editText1.getEditText().setKeyListener(null);
        editText2.getEditText().setKeyListener(null);

        if (!(fromDateStringForSalCalc.equals("not set") || toDateStringForSalCalc.equals("not set"))) {
            try {
                fromDateCalendar.setTime(sdf.parse(fromDateStringForSalCalc));
                toDateCalendar.setTime(sdf.parse(toDateStringForSalCalc));
                editText1.getEditText().setText(fromDateStringForSalCalc);
                editText2.getEditText().setText(toDateStringForSalCalc);
            } catch (Exception e) {
                android.util.Log.d("ParseException", "displayMoreInfo: 88888");
                Toast.makeText(requireActivity(), e.toString(), Toast.LENGTH_SHORT).show();
            }
        }

        final Button buttonPositive = (Button) promptsView.findViewById(R.id.prompt_add);
        final Button buttonNegative = (Button) promptsView.findViewById(R.id.prompt_cancel);

        setListener1 = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                fromDateCalendar.set(year, month, day);
                editText1.getEditText().setText(day + " " + monthYearFromDate(fromDateCalendar));
            }

        };

        setListener2 = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                toDateCalendar.set(year, month, day);
                editText2.getEditText().setText(day + " " + monthYearFromDate(toDateCalendar));
            }
        };

        editText1.getEditText().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                editText1.setError(null);
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    DatePickerDialog dialog = new DatePickerDialog(CalendarFragment.this.requireActivity(), MainActivity.getDatePickerTheme(getResources().getConfiguration()), setListener1, fromDateCalendar.get(Calendar.YEAR), fromDateCalendar.get(Calendar.MONTH), fromDateCalendar.get(Calendar.DATE));
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();
                }
                return false;
            }
        });

        editText2.getEditText().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                editText2.setError(null);
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    DatePickerDialog dialog = new DatePickerDialog(CalendarFragment.this.requireActivity(), MainActivity.getDatePickerTheme(getResources().getConfiguration()), setListener2, toDateCalendar.get(Calendar.YEAR), toDateCalendar.get(Calendar.MONTH), toDateCalendar.get(Calendar.DATE));
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();
                }
                return false;
            }
        });

        buttonPositive.setText("Ok");
        buttonPositive.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ok_sal_calc, 0, 0, 0);
        buttonPositive.setBackgroundResource(R.drawable.ot_button_border);
        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The fields change the range only once it is confirmed.
                    String from = editText1.getEditText().getText().toString().trim();
                    String to = editText2.getEditText().getText().toString().trim();
                    if (from.isEmpty()) {
                        editText1.setError("Please select from date!");
                    } else if (to.isEmpty()) {
                        editText2.setError("Please select To date!");
                    } else if (!(sdf.parse(from).compareTo(sdf.parse(to)) <= 0) || (sdf.parse(from).compareTo(sdf.parse(to)) == 0)) {
                        editText2.setError("Please select greater date than 'From date'!");
                    } else {
                        SharedPreferences settings = requireActivity().getSharedPreferences("custom_calendar_prefs", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("attendance_from_sal_calc", from);
                        editor.putString("attendance_to_sal_calc", to);
                        editor.putString("attendance_method_for_sal_calc", "from date to date");
                        editor.apply();
                        fromDateStringForSalCalc = from;
                        toDateStringForSalCalc = to;
                        aTMethodForSalCalc = "from date to date";
                        alertDialog.cancel();
                        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(requireActivity().INPUT_METHOD_SERVICE);
                        // The keyboard was hidden when this dialog opened; it is forced back up
                        // for the salary dialog's rate fields.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        attendanceMethodForSalCalc.setText("Salary for " + fromDateStringForSalCalc + " - " + toDateStringForSalCalc);
                        salaryTextView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    android.util.Log.d("ParseException", "displayMoreInfo: 9999");
                    Toast.makeText(requireActivity(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        buttonNegative.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cancel_ot, 0, 0, 0);
        buttonNegative.setBackgroundResource(R.drawable.ot_button_border);
        buttonNegative.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });

        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }


    /**
     * Reads the flag from the daily settings file, which onViewCreated resets to false when the
     * date changes. No code in this class sets it to true.
     */
    public boolean isClickedToday() {
        return settings.getBoolean("clicked_today", false);
    }
}
