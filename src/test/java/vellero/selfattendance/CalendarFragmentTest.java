/*
 * Drives a subject's calendar the way a user would and checks both the screen and the database.
 * Each test starts MainActivity on a fresh repository, adds the one subject "Work" through the
 * shared SubjectDBHandler, and taps its home row to open CalendarFragment. It then clicks views,
 * popup items, toolbar items and dialogs. Every click idles the main looper so posted work settles
 * before an assertion. Menus and dialogs are reached through ShadowPopupMenu and ShadowDialog's
 * latest instance, so each must be opened just before it is used. startHome has to run before
 * db(), mark or openCalendar, and the view helpers need calendar, which openCalendar sets.
 */
package vellero.selfattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Calendar;

import vellero.selfattendance.data.CalendarViewHolder;
import vellero.selfattendance.data.SubjectDBHandler;
import vellero.selfattendance.model.Subject;
import vellero.selfattendance.repository.Repositories;

/** A subject's calendar, opened from the home as the app does. */
@RunWith(RobolectricTestRunner.class)
public class CalendarFragmentTest {

    /**
     * The only subject any test adds; every status, OT and note lookup below is keyed on this
     * name.
     */
    private static final String SUBJECT = "Work";

    /**
     * Set by startHome; used to reach the fragment manager, the back dispatcher and the subject
     * list.
     */
    private MainActivity home;
    /**
     * Set by openCalendar, and reassigned when a test opens the calendar again; view()
     * dereferences it, so screen helpers only work after a calendar has been opened.
     */
    private CalendarFragment calendar;
    /**
     * Captured when the test instance is built, so thisMonth and today describe the month the
     * calendar opens on.
     */
    private final Calendar now = Calendar.getInstance();
    private final String thisMonth = MainActivity.monthYearFromDate(now);
    /**
     * The day number without padding, e.g. "7", which is the form cell() compares against a cell's
     * dayOfMonth text.
     */
    private final String today = String.valueOf(now.get(Calendar.DAY_OF_MONTH));

    // ---- moving through months ----

    @Test
    public void opensOnThisMonthChangesMonthsJumpsToADateAndCloses() {
        // Passing true stores firstStart1 as true, which is what makes the first-visit tip dialog
        // and the got-it banner appear.
        open(true);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("Click on Calendar Days to mark your Attendance.", text(tip, R.id.warning_prompt_text));
        click(tip.findViewById(R.id.warning_prompt_continue));
        assertFalse(tip.isShowing());
        click(view(R.id.custom_calendar_got_it));
        assertEquals(View.GONE, view(R.id.custom_calendar_got_it_layout).getVisibility());

        assertEquals(SUBJECT, ((Toolbar) view(R.id.toolbar_cal)).getTitle().toString());
        assertEquals(thisMonth, text(R.id.monthYearTV));
        assertNotNull(cell(today));

        // One step back and then two forward leave the view one month ahead of today's month.
        click(view(R.id.prev_month_button));
        assertEquals(month(-1), text(R.id.monthYearTV));
        click(view(R.id.next_month_button));
        click(view(R.id.next_month_button));
        assertEquals(month(1), text(R.id.monthYearTV));
        // A negative dx drags leftward and moves forward a month; the positive drag returns to
        // month(1).
        swipe(-400);
        assertEquals(month(2), text(R.id.monthYearTV));
        swipe(400);
        assertEquals(month(1), text(R.id.monthYearTV));

        // The toolbar search item opens a DatePickerDialog; confirming 9 March 2021 redraws the
        // grid for "Mar 2021".
        toolbarItem(R.id.search_attendance1);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2021, Calendar.MARCH, 9);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Mar 2021", text(R.id.monthYearTV));
        assertNotNull(cell("9"));

        // The home row shows 0% before any mark. After 9 Mar is marked present and back removes
        // the fragment, the row reads 100%, so the home list is refreshed when the calendar
        // closes.
        assertEquals("0%", ((TextView) row().findViewById(R.id.subject_row_progress_percent)).getText().toString());
        pick("9", R.id.pop_present);
        home.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertNull(home.getSupportFragmentManager().findFragmentById(R.id.calendar_fragment_container));
        assertEquals("100%", ((TextView) row().findViewById(R.id.subject_row_progress_percent)).getText().toString());
    }

    // ---- marking a day ----

    @Test
    public void marksADayFromItsCellMenu() {
        open(false);
        // Each row is {menu item, stored status, cell label}. The picks overwrite today's mark in
        // order, so pop_remove clears it to "" and the final pop_c returns a shift mark to plain
        // "present" with no label.
        Object[][] marks = {
                {R.id.pop_present, "present", ""}, {R.id.pop_absent, "absent", ""},
                {R.id.pop_half_day, "half day", ""}, {R.id.pop_week_off, "week off", "Weekly Off"},
                {R.id.pop_holiday, "holiday", "Holiday"}, {R.id.pop_pl, "pl", "PL"},
                {R.id.pop_cl, "cl", "CL"}, {R.id.pop_sl, "sl", "SL"}, {R.id.pop_ol, "leave", "Leave"},
                {R.id.pop_remove, "", ""}, {R.id.pop_m, "presentM", "M"}, {R.id.pop_a, "presentA", "A"},
                {R.id.pop_n, "presentN", "N"}, {R.id.pop_g, "presentG", "G"}, {R.id.pop_c, "present", ""}};
        for (Object[] mark : marks) {
            pick(today, (Integer) mark[0]);
            assertEquals(mark[1], status(today));
            assertEquals(mark[2], cell(today).dayInfo.getText().toString());
        }

        // The first OT pick shows the entry field add_ot_et_1; saving "2" stores status presentOT
        // with 2 hours and labels the cell "OT".
        pick(today, R.id.pop_ot);
        type(R.id.add_ot_et_1, "2");
        click(R.id.ot_prompt_add);
        assertEquals("presentOT", status(today));
        assertEquals("2", db().getOT(thisMonth, today, SUBJECT));
        assertEquals("OT", cell(today).dayInfo.getText().toString());
        // With hours already stored, the dialog shows them in add_ot_et. The first add click
        // switches to the editable add_ot_et_1 and the second saves, which is why add is clicked
        // twice around the typing.
        pick(today, R.id.pop_ot);
        assertEquals("2", field(R.id.add_ot_et).getEditText().getText().toString());
        click(R.id.ot_prompt_add);
        type(R.id.add_ot_et_1, "3.5");
        click(R.id.ot_prompt_add);
        assertEquals("3.5", db().getOT(thisMonth, today, SUBJECT));
        // Deleting overtime puts the status back to "present" and leaves an empty OT string.
        click(R.id.ot_prompt_delete);
        assertEquals("present", status(today));
        assertEquals("", db().getOT(thisMonth, today, SUBJECT));

        // Notes follow the same pattern as OT: the first add saves a new note, and on an existing
        // note a first add switches to editing before the second saves.
        pick(today, R.id.pop_note);
        type(R.id.note_prompt_edit_text_1, "Late bus");
        click(R.id.note_prompt_add);
        assertEquals("Late bus", db().getNote(thisMonth, today, SUBJECT));
        pick(today, R.id.pop_note);
        click(R.id.note_prompt_add);
        type(R.id.note_prompt_edit_text_1, "Early bus");
        click(R.id.note_prompt_add);
        assertEquals("Early bus", db().getNote(thisMonth, today, SUBJECT));

        // With the note preference on, a plain tap opens the note dialog with its options row
        // visible instead of the day menu.
        MainActivity.setPreferNote(true);
        tap(today);
        assertEquals(View.VISIBLE, dialogView(R.id.note_prompt_options).getVisibility());
        click(R.id.note_prompt_delete);
        assertEquals("", db().getNote(thisMonth, today, SUBJECT));

        MainActivity.changeLockStatus(true);
        // Picks day 2 when today is the 1st, so the two days never coincide.
        String other = today.equals("1") ? "2" : "1";
        // Clearing the latest popup first makes a null afterwards mean the tap opened no menu;
        // under the lock only today's cell still opens one.
        ShadowPopupMenu.setLatestPopupMenu(null);
        tap(other);
        assertNull(ShadowPopupMenu.getLatestPopupMenu());
        tap(today);
        assertNotNull(ShadowPopupMenu.getLatestPopupMenu());
    }

    /** Today's cell tapped in the followed subject's calendar ends the guide, though today was marked before it began. */
    @Test
    public void tappingTodayEndsTheOnboardingGuide() {
        startHome();
        // Today is already present before the guide restarts, so the guide must count the new pick
        // and not only a change of status.
        mark(thisMonth, today, "present");
        OnboardingGuide.restart(home);
        openCalendar(false);
        pick(today, R.id.pop_present);
        home.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(OnboardingGuide.State.COMPLETED, OnboardingGuide.state(home));
    }

    // ---- totals and salary ----

    @Test
    public void totalsOverviewAndQuickSalary() {
        startHome();
        // This month has days 1 present, 2 absent, 3 half day, 4 present with 2 OT hours, and 5
        // PL; the previous month has day 10 present and day 11 absent.
        mark(month(0), "1", "present");
        mark(month(0), "2", "absent");
        mark(month(0), "3", "half day");
        mark(month(0), "5", "pl");
        db().addOT(month(0), "4", SUBJECT, "2", "presentOT");
        mark(month(-1), "10", "present");
        mark(month(-1), "11", "absent");
        openCalendar(false);

        // This month: 2 present (days 1 and 4), 1 absent, 1 half day, with PL left out of the
        // base, gives (2 + 0.5) / 4 = 62.5%.
        assertTotals("Attendance for this month", "Present : 2", "Absent : 1", "Half Days : 1",
                "Percentage : 62.5%", "OT : 2 hrs - 1 days");
        method(R.id.attendance_method_all_months);
        // All months add 1 present and 1 absent: (3 + 0.5) / 6 = 58.33%.
        assertTotals("Attendance for all months", "Present : 3", "Absent : 2", "Half Days : 1",
                "Percentage : 58.33%", "OT : 2 hrs - 1 days");
        method(R.id.attendance_method_from_date_to_date);
        setRange(-1, 10, 0, 2);
        // From the 10th of last month to the 2nd of this month the range holds days 10, 11, 1 and
        // 2: 2 of 4 present is 50%, and the day 4 overtime falls outside it.
        assertTotals("10 " + month(-1) + "  -  2 " + month(0), "Present : 2", "Absent : 2",
                "Half Days : 0", "Percentage : 50%", "OT : 0 hrs - 0 days");

        method(R.id.attendance_method_by_month);
        // The overview dialog counts the single PL on day 5 both as a privileged leave and in the
        // total.
        click(view(R.id.more_info));
        assertEquals("Privileged leaves : 1", text(ShadowDialog.getLatestDialog(), R.id.over_pl));
        assertEquals("Total leaves : 1", text(ShadowDialog.getLatestDialog(), R.id.over_total_leaves));
        ShadowDialog.getLatestDialog().dismiss();

        // The salary prompt opens on this month's method, and its own method menu is switched to a
        // date range here.
        toolbarItem(R.id.pop_salary);
        Dialog salary = ShadowDialog.getLatestDialog();
        assertEquals("Salary for this month", text(salary, R.id.prompt_calculate_salary_attendance_method));
        type(R.id.prompt__calculate_salary_per_day_sal, "100");
        type(R.id.prompt__calculate_salary_ot_per_hour_sal, "50");
        click(R.id.prompt_calculate_salary_select_attendance_method);
        popupItem(R.id.attendance_method_from_date_to_date_sal_calc);
        // From the 10th of last month to the 3rd of this month there are 2 present days plus a
        // half day, so 2.5 × 100 = 250; the day 4 overtime is outside the range.
        setRange(-1, 10, 0, 3);
        click(salary.findViewById(R.id.prompt__calculate_salary));
        assertEquals("Salary amount : 250", text(salary, R.id.prompt_calculate_salary_salary_text));
        // with no overtime in the range the overtime rate is not needed, and a stray dot counts as none
        ((TextInputLayout) salary.findViewById(R.id.prompt__calculate_salary_ot_per_hour_sal)).getEditText().setText(".");
        click(salary.findViewById(R.id.prompt__calculate_salary));
        assertEquals("Salary amount : 250", text(salary, R.id.prompt_calculate_salary_salary_text));
    }

    // ---- input and range rules ----

    @Test
    public void overtimeInputRefusesASignAloneAndEditErrorsShowOnTheVisibleField() {
        open(false);
        pick(today, R.id.pop_ot);
        // Each row is {input, expected error}. A lone sign, two dots and an empty field are all
        // refused, and today's status stays "".
        String[][] refused = {{"+", "Please enter number only!"}, {"-", "Please enter number only!"},
                {"1.2.3", "Please enter number only!"}, {"", "OverTime cannot be empty!"}};
        for (String[] input : refused) {
            type(R.id.add_ot_et_1, input[0]);
            click(R.id.ot_prompt_add);
            assertEquals(input[1], String.valueOf(field(R.id.add_ot_et_1).getError()));
            assertEquals("", status(today));
        }
        // 1.5 is accepted, and the OT line reports those hours over one overtime day.
        type(R.id.add_ot_et_1, "1.5");
        click(R.id.ot_prompt_add);
        assertEquals("1.5", db().getOT(thisMonth, today, SUBJECT));
        assertEquals("OT : 1.5 hrs - 1 days", text(R.id.ot_hours));

        // Editing existing overtime: the first add switches to add_ot_et_1. A refused value must
        // show its error on that visible field, keep the dialog open and leave the stored 1.5
        // untouched.
        pick(today, R.id.pop_ot);
        Dialog edit = ShadowDialog.getLatestDialog();
        click(R.id.ot_prompt_add);
        type(R.id.add_ot_et_1, "+");
        click(R.id.ot_prompt_add);
        TextInputLayout shown = field(R.id.add_ot_et_1);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals("Please enter number only!", String.valueOf(shown.getError()));
        assertTrue(edit.isShowing());
        assertEquals("1.5", db().getOT(thisMonth, today, SUBJECT));
    }

    @Test
    public void rangeIsKeptAndAnEmptyOrBackwardRangeIsRefused() {
        startHome();
        // Marks the 28th of last month present, and this month's day 1 absent and days 2 and 3
        // present.
        mark(month(-1), "28", "present");
        mark(month(0), "1", "absent");
        mark(month(0), "2", "present");
        mark(month(0), "3", "present");
        openCalendar(false);
        method(R.id.attendance_method_from_date_to_date);
        // Stores the range from the 28th of last month to the 2nd of this month.
        setRange(-1, 28, 0, 2);

        // Each row is {from month offset, from day, to month offset, to day}. The same day twice
        // and a backward range are both refused with an error on the "to" field while the dialog
        // stays open.
        for (int[] wrong : new int[][]{{0, 2, 0, 2}, {0, 3, 0, 1}}) {
            method(R.id.attendance_method_from_date_to_date);
            Dialog range = ShadowDialog.getLatestDialog();
            setRange(wrong[0], wrong[1], wrong[2], wrong[3]);
            assertTrue(range.isShowing());
            assertEquals("Please select greater date than 'From date'!",
                    String.valueOf(((TextInputLayout) range.findViewById(R.id.prompt_edit_text_2)).getError()));
            click(range.findViewById(R.id.prompt_cancel));
        }
        // a cancelled range leaves the stored one counting when the month view redraws
        click(view(R.id.prev_month_button));
        // The stored range still counts 2 present (the 28th and the 2nd) after the grid moves to
        // the previous month; day 3 lies outside it.
        assertEquals("Present : 2", text(R.id.present));

        // the range is kept for the next opening of the calendar
        openCalendar(false);
        // The method label shows the stored range in the "day month  -  day month" form, two
        // spaces around the dash.
        assertEquals("28 " + month(-1) + "  -  2 " + month(0), text(R.id.attendance_method));
    }

    @Test
    public void shiftsAndOvertimeKeepEachOther() {
        open(false);
        String other = today.equals("1") ? "2" : "1";
        // Today starts as presentOT with 2 hours, and the other day is given a night shift.
        db().addOT(thisMonth, today, SUBJECT, "2", "presentOT");
        pick(other, R.id.pop_n);
        // A morning shift on a day with overtime combines into presentMOT, keeps the 2 hours and
        // is labelled "M + OT".
        pick(today, R.id.pop_m);
        assertEquals("presentMOT", status(today));
        assertEquals("2", db().getOT(thisMonth, today, SUBJECT));
        assertEquals("M + OT", cell(today).dayInfo.getText().toString());
        assertEquals("OT : 2 hrs - 1 days", text(R.id.ot_hours));
        // Both the overtime shift day and the night shift day count as present.
        assertEquals("Present : 2", text(R.id.present));
        click(view(R.id.more_info));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Morning shift : 1", text(info, R.id.over_m));
        assertEquals("Night shift : 1", text(info, R.id.over_n));
        assertEquals("Total shifts : 2", text(info, R.id.over_total_shifts));
        info.dismiss();

        // Deleting OT from presentMOT leaves presentM, and adding it back gives presentMOT again.
        pick(today, R.id.pop_ot);
        click(R.id.ot_prompt_delete);
        assertEquals("presentM", status(today));
        pick(today, R.id.pop_ot);
        type(R.id.add_ot_et_1, "1");
        click(R.id.ot_prompt_add);
        assertEquals("presentMOT", status(today));
        // pop_c drops the shift but keeps overtime, so the day becomes presentOT with its 1 hour.
        // Plain present keeps presentOT, and only absent clears both the status and the stored
        // hours.
        pick(today, R.id.pop_c);
        assertEquals("presentOT", status(today));
        assertEquals("1", db().getOT(thisMonth, today, SUBJECT));
        pick(today, R.id.pop_present);
        assertEquals("presentOT", status(today));
        pick(today, R.id.pop_absent);
        assertEquals("absent", status(today));
        assertEquals("", db().getOT(thisMonth, today, SUBJECT));
    }

    @Test
    public void lockedDaysShowOnlyTheirDetails() {
        startHome();
        // Picks day 2 when today is the 1st, so the noted day is never today.
        String noted = today.equals("1") ? "2" : "1";
        db().addOT(thisMonth, noted, SUBJECT, "2", "presentOT");
        db().addNote(thisMonth, noted, "not set", SUBJECT, "Stock count");
        openCalendar(false);
        // The lock is turned on after the calendar opens, and the latest popup is cleared so a
        // later null means no menu opened.
        MainActivity.changeLockStatus(true);
        ShadowPopupMenu.setLatestPopupMenu(null);

        // On a locked day with data, a tap opens a details dialog showing the date, the hours as
        // "2 hrs" and the note, instead of a menu.
        tap(noted);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals(noted + " " + thisMonth, text(details, R.id.day_details_date));
        assertEquals("2 hrs", text(details, R.id.day_details_ot));
        assertEquals("Stock count", ((TextInputLayout) details.findViewById(R.id.day_details_note)).getEditText().getText().toString());
        assertEquals(View.VISIBLE, details.findViewById(R.id.day_details_ot_root_layout).getVisibility());
        details.dismiss();
        // today's day number in another year is locked too
        toolbarItem(R.id.search_attendance1);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Moves back four years to the same month and day, so today's day number is shown in an
        // earlier month.
        picker.updateDate(now.get(Calendar.YEAR) - 4, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        // No menu opens even for today's number outside the current month.
        tap(today);
        assertNull(ShadowPopupMenu.getLatestPopupMenu());
    }

    @Test
    public void quickSalaryChecksItsRatesAndRemembersThem() {
        startHome();
        // Day 1 is present and day 2 is present with 4 OT hours, so this month has overtime to
        // price.
        mark(month(0), "1", "present");
        db().addOT(month(0), "2", SUBJECT, "4", "presentOT");
        openCalendar(false);
        toolbarItem(R.id.pop_salary);
        Dialog salary = ShadowDialog.getLatestDialog();
        TextInputLayout perDay = field(R.id.prompt__calculate_salary_per_day_sal);
        TextInputLayout perHour = field(R.id.prompt__calculate_salary_ot_per_hour_sal);
        // An empty per-day rate is refused first. Once it is set, the overtime rate is required
        // because the month has overtime, a non-number is refused, and the result stays hidden.
        click(R.id.prompt__calculate_salary);
        assertEquals("Enter per day salary!", String.valueOf(perDay.getError()));
        type(R.id.prompt__calculate_salary_per_day_sal, "80");
        click(R.id.prompt__calculate_salary);
        assertEquals("Enter overtime salary!", String.valueOf(perHour.getError()));
        type(R.id.prompt__calculate_salary_ot_per_hour_sal, "x");
        click(R.id.prompt__calculate_salary);
        assertEquals("Please enter number!", String.valueOf(perHour.getError()));
        assertEquals(View.GONE, salary.findViewById(R.id.prompt_calculate_salary_salary_text).getVisibility());
        type(R.id.prompt__calculate_salary_ot_per_hour_sal, "10");
        click(R.id.prompt__calculate_salary);
        // 2 present days × 80 plus 4 hours × 10 is 160 + 40 = 200.
        assertEquals("Salary amount : 200", text(salary, R.id.prompt_calculate_salary_salary_text));
        click(R.id.prompt__calculate_salary_cancel);

        // Reopening the prompt fills both rates back in, written as decimals.
        toolbarItem(R.id.pop_salary);
        assertEquals("80.0", field(R.id.prompt__calculate_salary_per_day_sal).getEditText().getText().toString());
        assertEquals("10.0", field(R.id.prompt__calculate_salary_ot_per_hour_sal).getEditText().getText().toString());
    }

    @Test
    public void leaveBalancesShowWhatIsLeftAndZeroMeansNotSet() {
        startHome();
        // Two CL days are marked. In the balance prompt, field 1 gets "0" and field 2 gets "2".
        mark(month(0), "1", "cl");
        mark(month(0), "2", "cl");
        openCalendar(false);
        click(view(R.id.more_info));
        click(R.id.over_leave_set_balance);
        type(R.id.prompt_edit_text_1, "0");
        type(R.id.prompt_edit_text_2, "2");
        click(R.id.prompt_add);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Privileged leaves : 0", text(info, R.id.over_pl));
        // The CL line shows used / balance and what is left. With 2 of 2 used it reads 0 left, in
        // colour 0xFFD2042D.
        assertEquals("CL : 2 / 2 (0 left)", text(info, R.id.over_cl));
        assertEquals(0xFFD2042D, ((TextView) info.findViewById(R.id.over_cl)).getCurrentTextColor());
        assertEquals("Total leaves : 2", text(info, R.id.over_total_leaves));
        info.dismiss();

        openCalendar(false);
        click(view(R.id.more_info));
        click(R.id.over_leave_set_balance);
        // Reopening shows the CL balance of 2 again, while the zero entered in field 1 comes back
        // as an empty field.
        assertEquals("2", field(R.id.prompt_edit_text_2).getEditText().getText().toString());
        assertEquals("", field(R.id.prompt_edit_text_1).getEditText().getText().toString());
    }

    // ---- helpers ----

    /** Starts the home (not its first start) with the subject added. */
    private void startHome() {
        // Resets the repositories and stores firstStart as false before the activity is built, so
        // the home starts in its regular state.
        Repositories.resetForTests();
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putBoolean("firstStart", false).commit();
        // setup() runs the activity through create, start and resume.
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Subject subject = new Subject();
        subject.setSubject_name(SUBJECT);
        // The subject is written straight to the database, so updateData and an idle are needed
        // before the home list shows its row.
        db().addSubject(subject);
        home.updateData();
        idle();
    }

    /** Opens the subject's calendar by tapping its row on the home. */
    private void openCalendar(boolean firstVisit) {
        // firstStart1 is stored before the tap, because the calendar reads it when it opens to
        // decide on the first-visit tip.
        home.getSharedPreferences("prefs", 0).edit().putBoolean("firstStart1", firstVisit).commit();
        click(row());
        // The fragment is looked up in the container the row tap fills; it is null if the tap
        // opened nothing.
        calendar = (CalendarFragment) home.getSupportFragmentManager().findFragmentById(R.id.calendar_fragment_container);
    }

    private View row() {
        // The list is measured and laid out at a fixed 1080×1920 so the RecyclerView creates its
        // row views; the first child is the single subject's row.
        RecyclerView list = home.findViewById(R.id.subject_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(0);
    }

    private void open(boolean firstVisit) {
        startHome();
        openCalendar(firstVisit);
    }

    private SubjectDBHandler db() {
        // The static handler on MainActivity is the one the home and the calendar both use, so
        // writes here are seen by the screen.
        return MainActivity.subjectDBHandler;
    }

    /**
     * Reads the month shown in the title, not thisMonth, so the status follows the grid after it
     * jumps to another month.
     */
    private String status(String day) {
        return db().getStatus(SUBJECT, text(R.id.monthYearTV), day);
    }

    /**
     * Pins day 1 and shifts by offset months. Offset 0 is this month and -1 the previous one,
     * formatted with the same MainActivity.monthYearFromDate as the calendar title.
     */
    private String month(int offset) {
        Calendar date = Calendar.getInstance();
        date.set(Calendar.DAY_OF_MONTH, 1);
        date.add(Calendar.MONTH, offset);
        return MainActivity.monthYearFromDate(date);
    }

    private void mark(String monthYear, String day, String status) {
        // Writes the mark straight to the database without touching the screen.
        db().addAttendance(monthYear, day, status, SUBJECT);
    }

    private void assertTotals(String method, String present, String absent, String halfDays, String percent, String ot) {
        // Checks the six labels of the totals panel in one call.
        assertEquals(method, text(R.id.attendance_method));
        assertEquals(present, text(R.id.present));
        assertEquals(absent, text(R.id.absent));
        assertEquals(halfDays, text(R.id.half_day));
        assertEquals(percent, text(R.id.percent));
        assertEquals(ot, text(R.id.ot_hours));
    }

    /** Picks a way of counting from the calendar's method button. */
    private void method(int itemId) {
        click(view(R.id.select_attendance_method));
        popupItem(itemId);
    }

    private static void popupItem(int itemId) {
        // The popup is never drawn, so its click listener is called directly with the item found
        // by id. The menu must have been opened by the last tap or click.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        idle();
    }

    /** Fills the open from-to dialog through its date pickers and confirms it. */
    private static void setRange(int fromMonth, int fromDay, int toMonth, int toDay) {
        // Month arguments are offsets from this month and days are day numbers: setRange(-1, 10,
        // 0, 2) means the 10th of last month to the 2nd of this month.
        Dialog range = ShadowDialog.getLatestDialog();
        pickDate(range, R.id.prompt_edit_text_1, fromMonth, fromDay);
        pickDate(range, R.id.prompt_edit_text_2, toMonth, toDay);
        click(range.findViewById(R.id.prompt_add));
    }

    private static void pickDate(Dialog range, int fieldId, int monthOffset, int day) {
        // The date field opens its picker from a touch, so a down and a cancel are sent instead of
        // performClick.
        View field = ((TextInputLayout) range.findViewById(fieldId)).getEditText();
        long t = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Day 1 is set before the month shift, and the real day is then set through updateDate.
        Calendar date = Calendar.getInstance();
        date.set(Calendar.DAY_OF_MONTH, 1);
        date.add(Calendar.MONTH, monthOffset);
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), day);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static void idle() {
        // Runs everything queued on the main looper, so dialogs, redraws and database callbacks
        // finish before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        // requireView throws if the fragment has no view.
        return calendar.requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void click(View view) {
        // performClick returns true only when a click listener ran, so clicking a view with no
        // listener fails the test.
        assertTrue(view.performClick());
        idle();
    }

    private static View dialogView(int id) {
        // Always the most recent dialog, so the id helpers act on whichever dialog opened last.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static void click(int dialogViewId) {
        click(dialogView(dialogViewId));
    }

    private static TextInputLayout field(int id) {
        return (TextInputLayout) dialogView(id);
    }

    private static void type(int fieldId, String value) {
        // Only sets the text; nothing is submitted until a button is clicked.
        field(fieldId).getEditText().setText(value);
    }

    private CalendarViewHolder cell(String day) {
        // Searches only the grid's laid-out child views for the first cell whose day text matches,
        // and returns null when none does.
        RecyclerView days = (RecyclerView) view(R.id.calendarRecyclerView);
        for (int i = 0; i < days.getChildCount(); i++) {
            CalendarViewHolder holder = (CalendarViewHolder) days.getChildViewHolder(days.getChildAt(i));
            if (day.contentEquals(holder.dayOfMonth.getText())) {
                return holder;
            }
        }
        return null;
    }

    private void tap(String day) {
        click(cell(day).itemView);
    }

    /** Taps a day and picks an item of the day menu that opens. */
    private void pick(String day, int itemId) {
        // Clears the last popup first, so if the tap opens no menu popupItem fails on null instead
        // of picking from an older menu.
        ShadowPopupMenu.setLatestPopupMenu(null);
        tap(day);
        popupItem(itemId);
    }

    private void toolbarItem(int itemId) {
        Toolbar toolbar = (Toolbar) view(R.id.toolbar_cal);
        // performIdentifierAction returns true only when the toolbar's menu handled the item.
        assertTrue(toolbar.getMenu().performIdentifierAction(itemId, 0));
        idle();
    }

    private void swipe(float dx) {
        // across the month's name: the grid's RecyclerView keeps the touches it gets
        View root = view(R.id.custom_calendar_root_layout);
        int[] rootAt = new int[2], labelAt = new int[2];
        root.getLocationInWindow(rootAt);
        view(R.id.monthYearTV).getLocationInWindow(labelAt);
        long t = SystemClock.uptimeMillis();
        // The touch point is the root's horizontal centre and the vertical centre of the month
        // label, measured relative to the root.
        float x = root.getWidth() / 2f, y = labelAt[1] - rootAt[1] + view(R.id.monthYearTV).getHeight() / 2f;
        // A down, a move halfway and an up at x + dx over 40 ms form one horizontal drag through
        // the root.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
        idle();
    }
}
