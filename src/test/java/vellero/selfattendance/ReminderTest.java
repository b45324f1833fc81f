/*
 * Robolectric tests of the daily attendance reminder. Turning it on in Settings schedules a
 * repeating daily alarm, and firing that alarm posts a notification that names the subjects not
 * yet marked today. A boot broadcast schedules it again, and marking from the notification's
 * buttons needs a purchase. fire() sends the next scheduled alarm's PendingIntent, idles the main
 * looper, and returns every notification posted so far. The tests share the app context and the
 * alarm manager's shadow; subjects() creates the database content.
 */
package vellero.selfattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import vellero.selfattendance.data.SubjectDBHandler;
import vellero.selfattendance.model.Subject;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * Both fields are set per test instance. alarms is the shadow used to read, fire and remove
     * scheduled alarms.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    /**
     * Package-visible so other tests can seed subjects too. Each name becomes a subject with an
     * empty attendance table value.
     */
    static SubjectDBHandler subjects(Application app, String... names) {
        SubjectDBHandler db = new SubjectDBHandler(app);
        for (String name : names) {
            Subject subject = new Subject();
            subject.setSubject_name(name);
            subject.setAttendance_tbl("");
            db.addSubject(subject);
        }
        return db;
    }

    /**
     * Looks up today's status by month-year and day of month; the purchase test reads "" for an
     * unmarked day.
     */
    static String today(SubjectDBHandler db, String subject) {
        Calendar now = Calendar.getInstance();
        return db.getStatus(subject, AttendanceWidget.monthYearFromDate(now),
                String.valueOf(now.get(Calendar.DAY_OF_MONTH)));
    }

    private List<Notification> fire() {
        // peek leaves the alarm scheduled, so a later fire() in the same test sends it again. A
        // failing send becomes an AssertionError.
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        try {
            alarm.operation.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void dailyReminderNotifiesUnmarkedSubjectsAndSurvivesAReboot() {
        // Physics is marked present today, so only Maths should appear in the notification text.
        SubjectDBHandler db = subjects(app, "Maths", "Physics");
        Calendar now = Calendar.getInstance();
        db.addAttendance(AttendanceWidget.monthYearFromDate(now),
                String.valueOf(now.get(Calendar.DAY_OF_MONTH)), "present", "Physics");
        // Granted in advance, so switching the reminder on does not stop to ask for it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Settings settings = SettingsTest.openSettings(SettingsTest.home());

        settings.findViewById(R.id.settings_reminder_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets 7:30 and confirms with the positive button before the switch is turned on.
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Switch reminder = settings.findViewById(R.id.settings_reminder_switch);
        reminder.performClick();
        ShadowLooper.idleMainLooper();

        // The alarm must repeat every day and fire at 7:30 local time.
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));

        List<Notification> shown = fire();
        assertEquals(1, shown.size());
        assertEquals("Mark today's attendance for Maths.",
                shown.get(0).extras.getString(Notification.EXTRA_TEXT));

        // A reboot clears alarms; the boot broadcast sets the reminder again.
        alarms.getNextScheduledAlarm();
        assertNull(alarms.peekNextScheduledAlarm());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertEquals(alarm.triggerAtTime, alarms.peekNextScheduledAlarm().triggerAtTime);

        // A second click turns the reminder off: no alarms remain and the enabled flag is false.
        reminder.performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(AttendanceReminderReceiver.isReminderEnabled(app));

        // Denying the notification permission leaves the reminder off.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        reminder.performClick();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        settings.onRequestPermissionsResult(55,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(reminder.isChecked());
        assertFalse(AttendanceReminderReceiver.isReminderEnabled(app));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void markingFromTheNotificationNeedsAPlan() throws Exception {
        SubjectDBHandler db = subjects(app, "Maths");
        SettingsTest.home();
        // Enabled and scheduled directly, without going through Settings; home() is started first.
        AttendanceReminderReceiver.setReminderEnabled(app, true);
        AttendanceReminderReceiver.schedule(app);

        // Unpaid: no buttons, and a stale button's broadcast marks nothing.
        assertNull(fire().get(0).actions);
        app.sendBroadcast(new Intent(app, AttendanceReminderReceiver.class)
                .setAction(AttendanceReminderReceiver.ACTION_MARK)
                .putExtra(AttendanceReminderReceiver.EXTRA_SUBJECT, "Maths")
                .putExtra(AttendanceReminderReceiver.EXTRA_STATUS, "present"));
        ShadowLooper.idleMainLooper();
        assertEquals("Marking from notification requires any premium plan.",
                ShadowToast.getTextOfLatestToast());
        assertEquals("", today(db, "Maths"));

        // After the purchase flag is set, the next fire() builds buttons. Sending Present marks
        // today as present and clears the notification.
        MainActivity.setBackupRestorePurchased(true);
        Notification.Action[] buttons = fire().get(0).actions;
        assertEquals("Present", buttons[0].title.toString());
        buttons[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals("present", today(db, "Maths"));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications().isEmpty());
    }

    @Test
    public void triggerTimeAndSubjectListRules() {
        // The chosen minute has just begun (passed): tomorrow. One hour on: within a day.
        Calendar now = Calendar.getInstance();
        // Round 0 sets the reminder to the current hour and minute. That minute has already begun,
        // so the trigger is tomorrow, more than 23 hours ahead. Round 1 sets the next hour, which
        // is within a day. Example: at 14:37:20, 14:37 gives tomorrow 14:37:00, about 23h59m40s
        // ahead, while 15:37 gives about 59m40s. The % 24 wraps 23 + 1 to 0.
        for (int hourOn : new int[]{0, 1}) {
            int hour = (now.get(Calendar.HOUR_OF_DAY) + hourOn) % 24;
            AttendanceReminderReceiver.setReminderTime(app, hour, now.get(Calendar.MINUTE));
            AttendanceReminderReceiver.schedule(app);
            // Taking the alarm removes it, so the next round reads the alarm it scheduled itself.
            long trigger = alarms.getNextScheduledAlarm().triggerAtTime;
            long ahead = trigger - System.currentTimeMillis();
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(trigger);
            assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(0, at.get(Calendar.SECOND));
            assertTrue(ahead > (hourOn == 0 ? 23 : 0) * 3_600_000L && ahead <= 86_400_000L);
        }

        // Rules: no subjects gives an empty list. By default every subject is included, in the
        // order added. A stored list keeps its own order and drops names that are not subjects,
        // such as "Gone". A stored empty list stays empty instead of falling back to all subjects.
        assertTrue(AttendanceReminderReceiver.getReminderSubjects(app).isEmpty());
        subjects(app, "Maths", "Physics", "Art");
        assertEquals(Arrays.asList("Maths", "Physics", "Art"),
                AttendanceReminderReceiver.getReminderSubjects(app));
        AttendanceReminderReceiver.setReminderSubjects(app, Arrays.asList("Art", "Gone", "Maths"));
        assertEquals(Arrays.asList("Art", "Maths"), AttendanceReminderReceiver.getReminderSubjects(app));
        AttendanceReminderReceiver.setReminderSubjects(app, Collections.emptyList());
        assertTrue(AttendanceReminderReceiver.getReminderSubjects(app).isEmpty());
    }
}
