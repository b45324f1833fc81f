/*
 * Drives the AttendanceByDate screen through the real home. startHome sets the home field, so each
 * test calls it before openFromDrawer. openFromDrawer then taps a drawer item and builds the
 * screen from the intent the home fired. Next, pick sets a date through the screen's
 * DatePickerDialog. Finally, names and row lay the list out and read its rows by subject name.
 */
package vellero.selfattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import vellero.selfattendance.data.CalendarViewHolder;
import vellero.selfattendance.model.Subject;
import vellero.selfattendance.repository.Repositories;

/** Quick marking and search for one date, opened from the home's drawer. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceByDateTest {

    private MainActivity home;

    @Before
    public void resetRepositories() {
        // Runs before each test, so every test starts from the repositories' reset state rather
        // than state left by an earlier test.
        Repositories.resetForTests();
    }

    /** Starts the home (after the tour), then adds these subjects, the first one oldest. */
    private void startHome(String... subjects) {
        // This uses commit rather than apply, so the flag is written before the home reads it and
        // the tour is skipped.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("firstStart", false).commit();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup drives the home through onCreate, onStart and onResume, and idling runs its posted
        // work before the subjects are added.
        ShadowLooper.idleMainLooper();
        for (String name : subjects) {
            Subject s = new Subject();
            s.setSubject_name(name);
            // Subjects are added after the home started, so the home list only shows them after
            // updateData below.
            MainActivity.subjectDBHandler.addSubject(s);
        }
        home.updateData();
    }

    /** Opens the drawer item and starts the screen it asked for. */
    private AttendanceByDate openFromDrawer(int item, String function) {
        NavigationView navigation = home.findViewById(R.id.navigation);
        // performIdentifierAction runs the drawer item as a tap would, and the home responds by
        // starting the screen.
        navigation.getMenu().performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity removes the intent it returns, so each drawer tap must be read
        // exactly once.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(AttendanceByDate.class.getName(), started.getComponent().getClassName());
        assertEquals(function, started.getStringExtra("function"));
        // Building from the fired intent carries its "function" extra ("quick" or "search") into
        // the screen.
        return Robolectric.buildActivity(AttendanceByDate.class, started).setup().get();
    }

    private static void pick(AttendanceByDate screen, Calendar date) {
        screen.findViewById(R.id.select_date).performClick();
        // The date is set on the dialog and confirmed with its positive button, as a user would
        // do, and then posted work is idled.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static RecyclerView list(AttendanceByDate screen) {
        return laidOut(screen.findViewById(R.id.att_by_date));
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // Measuring and laying out at a fixed 1080 by 1920 px creates the row holders that
        // findViewHolderForAdapterPosition returns, so every row must fit in that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The subject names in a list of subject rows, in order. */
    private static List<String> names(RecyclerView list) {
        laidOut(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.subject_name)).getText().toString());
        }
        return names;
    }

    private static List<String> names(AttendanceByDate screen) {
        return names(list(screen));
    }

    private static View row(RecyclerView list, String name) {
        // The row is found by the name's position in names(list), which also lays the list out
        // again.
        return list.findViewHolderForAdapterPosition(names(list).indexOf(name)).itemView;
    }

    private static View row(AttendanceByDate screen, String name) {
        return row(list(screen), name);
    }

    private static String key(Calendar date) {
        // This is the day, a space, then monthYear: the text the date button shows and the
        // suggestion message ends with.
        return date.get(Calendar.DAY_OF_MONTH) + " " + MainActivity.monthYearFromDate(date);
    }

    @Test
    public void quickListsEverySubjectAndMarksThePickedDateUnlessLocked() {
        startHome("Math", "Art");
        AttendanceByDate screen = openFromDrawer(R.id.quick_at, "quick");
        // A day of this month other than today (the calendar opens on this month).
        Calendar past = Calendar.getInstance();
        // Day 1 is picked, or day 2 when today is the 1st, so the date stays in this month and is
        // never today.
        past.set(Calendar.DAY_OF_MONTH, past.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        pick(screen, past);
        String monthYear = MainActivity.monthYearFromDate(past), day = String.valueOf(past.get(Calendar.DAY_OF_MONTH));

        assertEquals(key(past), ((TextView) screen.findViewById(R.id.select_date)).getText().toString());
        // Art comes first although Math was added first: without name sorting the newest subject
        // is listed first.
        assertEquals(List.of("Art", "Math"), names(screen));
        TextView percent = row(screen, "Math").findViewById(R.id.subject_row_progress_percent);
        assertFalse(percent.getText().toString().isEmpty());

        // In quick mode a tap opens the day-choice popup; the PL item is fired through the popup's
        // listener.
        row(screen, "Math").performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertFalse(popup.getMenu().findItem(R.id.pop_note).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.pop_pl));
        assertEquals("pl", MainActivity.subjectDBHandler.getStatus("Math", monthYear, day));
        // An unmarked subject's status reads as the empty string.
        assertEquals("", MainActivity.subjectDBHandler.getStatus("Art", monthYear, day));
        // The subject's calendar, opened from the home, shows the mark.
        row((RecyclerView) home.findViewById(R.id.subject_list), "Math").performClick();
        ShadowLooper.idleMainLooper();
        // The calendar cells are found by their day text; a PL mark shows as "PL" in the cell's
        // info.
        RecyclerView days = laidOut(home.findViewById(R.id.calendarRecyclerView));
        String info = null;
        for (int i = 0; i < days.getChildCount(); i++) {
            CalendarViewHolder cell = (CalendarViewHolder) days.getChildViewHolder(days.getChildAt(i));
            if (day.contentEquals(cell.dayOfMonth.getText())) {
                info = cell.dayInfo.getText().toString();
            }
        }
        assertEquals("PL", info);

        // Locked: another day is refused, today opens the day choices.
        MainActivity.changeLockStatus(true);
        row(screen, "Art").performClick();
        assertSame(popup, ShadowPopupMenu.getLatestPopupMenu());
        assertEquals("Attendance is locked: only today can be marked", ShadowToast.getTextOfLatestToast());
        assertEquals("", MainActivity.subjectDBHandler.getStatus("Art", monthYear, day));

        Calendar today = Calendar.getInstance();
        pick(screen, today);
        row(screen, "Art").performClick();
        PopupMenu todays = ShadowPopupMenu.getLatestPopupMenu();
        // assertNotSame proves that today's tap built a new popup.
        assertNotSame(popup, todays);
        shadowOf(todays).getOnMenuItemClickListener().onMenuItemClick(todays.getMenu().findItem(R.id.pop_present));
        assertEquals("present", MainActivity.subjectDBHandler.getStatus("Art",
                MainActivity.monthYearFromDate(today), String.valueOf(today.get(Calendar.DAY_OF_MONTH))));
    }

    @Test
    public void searchListsOnlyTheSubjectsMarkedThatDay() {
        startHome("Math", "Art", "Bio");
        Calendar date = Calendar.getInstance();
        // The date is two days back, so the day after it, used later, is still in the past.
        date.add(Calendar.DAY_OF_MONTH, -2);
        String monthYear = MainActivity.monthYearFromDate(date), day = String.valueOf(date.get(Calendar.DAY_OF_MONTH));
        MainActivity.subjectDBHandler.addAttendance(monthYear, day, "present", "Math");
        MainActivity.subjectDBHandler.addAttendance(monthYear, day, "absent", "Bio");
        // Art only has a note with status "not set", so the search must leave it out.
        MainActivity.subjectDBHandler.addNote(monthYear, day, "not set", "Art", "only a note");

        AttendanceByDate screen = openFromDrawer(R.id.date_wise_at, "search");
        pick(screen, date);
        // Bio comes before Math because it was added later and the default order is newest first.
        assertEquals(List.of("Bio", "Math"), names(screen));
        assertEquals(R.drawable.present_btn_bg, shadowOf(((TextView) row(screen, "Math").findViewById(R.id.subject_name))
                .getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.absent_btn_bg, shadowOf(((TextView) row(screen, "Bio").findViewById(R.id.subject_name))
                .getBackground()).getCreatedFromResId());
        TextView suggestion = screen.findViewById(R.id.suggestion_text);
        assertEquals(View.GONE, suggestion.getVisibility());
        // Search only shows: a tap marks nothing.
        row(screen, "Math").performClick();
        // Null here shows that no popup was created in this test at all.
        assertNull(ShadowPopupMenu.getLatestPopupMenu());

        Calendar empty = (Calendar) date.clone();
        // The day after the marked date has no attendance, so the list empties and the suggestion
        // names that date.
        empty.add(Calendar.DAY_OF_MONTH, 1);
        pick(screen, empty);
        assertEquals(0, list(screen).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, suggestion.getVisibility());
        assertEquals("No attendance found for " + key(empty), suggestion.getText().toString());

        // Going back to the marked date hides the suggestion again.
        pick(screen, date);
        assertEquals(View.GONE, suggestion.getVisibility());
    }

    @Test
    public void listSortsByNameOnlyWhenTheHomeDoes() {
        startHome("beta", "Gamma", "Alpha");
        AttendanceByDate screen = openFromDrawer(R.id.quick_at, "quick");
        Calendar today = Calendar.getInstance();
        pick(screen, today);
        // Any order but name lists as the database returns: newest first, even after beta is marked.
        assertEquals(List.of("Alpha", "Gamma", "beta"), names(screen));
        row(screen, "beta").performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.pop_present));
        pick(screen, today);
        assertEquals(List.of("Alpha", "Gamma", "beta"), names(screen));

        // The sort is switched on the home's menu, and the open screen picks it up at the next
        // pick.
        shadowOf(home).clickMenuItem(R.id.by_name);
        pick(screen, today);
        // The result is Alpha, beta, Gamma, so case is ignored; a plain character order would put
        // Gamma before beta.
        assertEquals(List.of("Alpha", "beta", "Gamma"), names(screen));
    }
}
