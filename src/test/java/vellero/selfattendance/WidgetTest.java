/*
 * Robolectric tests of the attendance widget: pinning it from Settings, choosing its subjects, the
 * rows built by AttendanceWidgetService, marking through the widget's broadcast, and the helpers
 * that turn statuses into labels and chip backgrounds. row() obtains the service's
 * RemoteViewsFactory as a widget host would, refreshes it, and inflates each row to read its
 * texts, so every call reflects the database at that moment. markFromWidget sends the ACTION_MARK
 * broadcast a row button would send and idles the looper so the receiver has finished. Subjects
 * and today's marks are set up through ReminderTest helpers, and Settings is opened through
 * SettingsTest.
 */
package vellero.selfattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import vellero.selfattendance.data.SubjectDBHandler;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Application used to build views, send broadcasts and query the widget manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private View row(String subject) {
        // The widget's list asks its service for the rows.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric
                .setupService(AttendanceWidgetService.class).onGetViewFactory(new Intent());
        // A factory loads its data in onDataSetChanged, so getCount and getViewAt are only
        // meaningful after this call.
        factory.onDataSetChanged();
        for (int i = 0; i < factory.getCount(); i++) {
            // apply() inflates the RemoteViews into a real view; the new FrameLayout only serves
            // as the parent for inflation.
            View row = factory.getViewAt(i).apply(app, new FrameLayout(app));
            if (subject.equals(text(row, R.id.row_subject))) return row;
        }
        // A missing subject fails the test with its name in the message.
        throw new AssertionError("no row for " + subject);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void markFromWidget(String subject, String status) {
        // An explicit intent, so only AttendanceWidget receives it.
        app.sendBroadcast(new Intent(app, AttendanceWidget.class)
                .setAction(AttendanceWidget.ACTION_MARK)
                .putExtra(AttendanceWidget.EXTRA_SUBJECT, subject)
                .putExtra(AttendanceWidget.EXTRA_STATUS, status));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void widgetIsPinnedShowsTodayAndMarksOnlyWithAPlan() {
        // Maths stays unmarked today while Physics is marked present, giving one row of each kind.
        SubjectDBHandler db = ReminderTest.subjects(app, "Maths", "Physics");
        Calendar now = Calendar.getInstance();
        // Uses the widget's own month key so the mark lands on the row the widget reads for today.
        db.addAttendance(AttendanceWidget.monthYearFromDate(now),
                String.valueOf(now.get(Calendar.DAY_OF_MONTH)), "present", "Physics");
        Settings settings = SettingsTest.openSettings(SettingsTest.home());
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager shadowManager = shadowOf(manager);

        // With pinning reported as supported, the button's request yields exactly one widget id
        // for AttendanceWidget, and no toast is shown.
        shadowManager.setRequestPinAppWidgetSupported(true);
        settings.findViewById(R.id.settings_add_widget).performClick();
        assertEquals(1, manager.getAppWidgetIds(new ComponentName(app, AttendanceWidget.class)).length);
        assertNull(ShadowToast.getLatestToast());

        // Only the first subject shows until others are chosen in Settings.
        settings.findViewById(R.id.settings_widget_subject).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks list position 1, the second subject, so that both subjects end up selected once
        // the dialog is confirmed.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Maths", "Physics"), AttendanceWidget.getWidgetSubjects(app));
        assertEquals("Widget subjects: 2 selected (tap to change)",
                text(settings.getWindow().getDecorView(), R.id.settings_widget_subject));

        // Creates a widget instance from the layout and returns its id; getViewFor then gives the
        // rendered view, which holds the date, the count and the premium hint.
        int id = shadowManager.createWidget(AttendanceWidget.class, R.layout.widget_attendance);
        View widget = shadowManager.getViewFor(id);
        // English "EEE, d MMM", e.g. "Tue, 5 Mar".
        assertEquals(new SimpleDateFormat("EEE, d MMM", Locale.ENGLISH).format(now.getTime()),
                text(widget, R.id.widget_date));
        assertEquals("2 subjects", text(widget, R.id.widget_subject_count));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_premium_hint).getVisibility());
        assertEquals("Not marked", text(row("Maths"), R.id.row_status_chip));
        assertEquals("Present", text(row("Physics"), R.id.row_status_chip));
        // Without a plan, the mark buttons on a row are hidden.
        assertEquals(View.GONE, row("Maths").findViewById(R.id.row_buttons).getVisibility());

        markFromWidget("Maths", "absent");
        // The refused mark leaves today's status empty.
        assertEquals("Marking from widget requires any premium plan.", ShadowToast.getTextOfLatestToast());
        assertEquals("", ReminderTest.today(db, "Maths"));

        // Once the flag is set, the same broadcast is accepted and the row shows its buttons and
        // the new chip.
        MainActivity.setBackupRestorePurchased(true);
        assertEquals(View.VISIBLE, row("Maths").findViewById(R.id.row_buttons).getVisibility());
        markFromWidget("Maths", "absent");
        assertEquals("absent", ReminderTest.today(db, "Maths"));
        assertEquals("Absent", text(row("Maths"), R.id.row_status_chip));
    }

    @Test
    public void statusLabelsAndMonthCount() {
        // Unmarked forms read "Not marked", shift variants such as presentMOT fold to "Present",
        // short codes are upper-cased, and "half day" becomes "Half day".
        assertEquals("Not marked", AttendanceWidget.displayStatus(null));
        assertEquals("Not marked", AttendanceWidget.displayStatus("NOT SET"));
        assertEquals("Present", AttendanceWidget.displayStatus("presentMOT"));
        assertEquals("CL", AttendanceWidget.displayStatus("cl"));
        assertEquals("Half day", AttendanceWidget.displayStatus("half day"));
        // Chip backgrounds follow the same grouping: empty is neutral, present variants share one,
        // half day matches in any case, and any other code such as "sl" gets the generic chip.
        assertEquals(R.drawable.widget_chip_neutral, AttendanceWidget.statusChipBackground(""));
        assertEquals(R.drawable.widget_btn_present, AttendanceWidget.statusChipBackground("presentOT"));
        assertEquals(R.drawable.widget_btn_half_day, AttendanceWidget.statusChipBackground("Half Day"));
        assertEquals(R.drawable.widget_chip_other, AttendanceWidget.statusChipBackground("sl"));

        // Only this month's "present..." days count.
        SubjectDBHandler db = ReminderTest.subjects(app, "Maths");
        Calendar now = Calendar.getInstance();
        String month = AttendanceWidget.monthYearFromDate(now);
        db.addAttendance(month, "1", "present", "Maths");
        db.addAttendance(month, "2", "presentOT", "Maths");
        db.addAttendance(month, "3", "absent", "Maths");
        // Day 1 "present" and day 2 "presentOT" count, while the absence and last month's present
        // day do not, so 2.
        now.add(Calendar.MONTH, -1);
        db.addAttendance(AttendanceWidget.monthYearFromDate(now), "1", "present", "Maths");
        assertEquals("2 present this month", text(row("Maths"), R.id.row_month_count));
    }
}
