package vellero.selfattendance;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import vellero.selfattendance.data.SubjectDBHandler;

/**
 * Receives the daily reminder alarm and shows notifications for every subject the
 * user chose to be reminded about that has no attendance marked for today yet.
 *
 * <p>Tapping a notification opens the app. With any premium plan the notification
 * also offers quick-mark buttons. After a reboot the alarm is scheduled again when
 * reminders are enabled.
 *
 * <p>If notifications are blocked for the app, the reminders are skipped silently.
 */
public class AttendanceReminderReceiver extends BroadcastReceiver {

    /**
     * Notifications are built against this channel ID. ensureChannel() creates the channel before
     * any reminder is posted.
     */
    public static final String CHANNEL_ID = "attendance_reminder";

    // ── Keys for the notification action intent ─────────────────────────
    public static final String EXTRA_NOTIFICATION_ID = "reminder_notification_id";

    /**
     * Action used by the {@link AlarmManager} to trigger the daily reminder.
     */
    public static final String ACTION_REMIND = "vellero.selfattendance.reminder.ACTION_REMIND";
    /**
     * Action fired when one of the notification's quick-action buttons
     * ("Present" / "Absent" / "Half Day") is tapped. Carries the target subject
     * name and the chosen status as string extras.
     */
    public static final String ACTION_MARK = "vellero.selfattendance.reminder.ACTION_MARK";
    /**
     * String extra: the subject name the user tapped a status for.
     */
    public static final String EXTRA_SUBJECT = "reminder_subject";
    /**
     * String extra: the status to record ("present" / "absent" / "half day").
     */
    public static final String EXTRA_STATUS = "reminder_status";

    // ── AlarmManager ────────────────────────────────────────────────────
    private static final int REQUEST_CODE_REMIND = 10;

    // ── Notification IDs ────────────────────────────────────────────────
    // First notification ID; each reminded subject adds its list index.
    private static final int NOTIFICATION_ID_BASE = 100;

    /**
     * Handles three actions: the daily alarm, a quick-mark button tap, and boot completed. Any
     * other action is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_REMIND.equals(action)) {
            showReminders(context);
        } else if (ACTION_MARK.equals(action)) {
            String subject = intent.getStringExtra(EXTRA_SUBJECT);
            String status = intent.getStringExtra(EXTRA_STATUS);
            // -1 means the intent carried no notification ID, and the cancel below is then
            // skipped.
            int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
            // Same any-premium gate the widget applies to quick-add: marking from
            // a notification is a paid capability.
            if (AttendanceWidget.isAnyPlanPurchased(context)) {
                // Goes through the same SubjectDBHandler.addAttendance() used by
                // the widget, writing only today's entry.
                if (subject != null && status != null) {
                    try {
                        SubjectDBHandler dbHandler = new SubjectDBHandler(context.getApplicationContext());
                        Calendar calendar = Calendar.getInstance();
                        // The key format matches the widget's: English month-year plus an unpadded
                        // day, e.g. "Jun 2026" and "5". Both paths therefore write the same entry.
                        String monthYear = AttendanceWidget.monthYearFromDate(calendar);
                        String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
                        dbHandler.addAttendance(monthYear, day, status, subject);
                        Toast.makeText(context, "Marked " + status + " for " + subject,
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        // Ignore if the database has not been initialized yet.
                    }
                }
            } else {
                Toast.makeText(context, "Marking from notification requires any premium plan.",
                        Toast.LENGTH_LONG).show();
            }
            // Dismiss this subject's notification so it does not linger.
            if (notificationId != -1) {
                NotificationManagerCompat.from(context).cancel(notificationId);
            }
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // Alarms do not survive a reboot, so the boot broadcast registers it again, but only
            // while reminders are turned on.
            if (isReminderEnabled(context)) {
                schedule(context);
            }
        }
    }

    // ── Settings ────────────────────────────────────────────────────────


    public static boolean isReminderEnabled(Context context) {
        // A failure reading preferences counts as reminders being off.
        try {
            return context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                    .getBoolean("reminder_enabled", false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * This only stores the flag. Callers schedule or cancel the alarm themselves.
     */
    public static void setReminderEnabled(Context context, boolean enabled) {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("reminder_enabled", enabled)
                .apply();
    }

    /** Hour of day (0-23) the reminder fires, defaulting to 8 PM. */
    public static int getReminderHour(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getInt("reminder_hour", 20);
    }

    /** Minute (0-59) the reminder fires, defaulting to :00. */
    public static int getReminderMinute(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getInt("reminder_minute", 0);
    }

    /**
     * This only persists the time. An alarm that is already set keeps its old trigger until
     * schedule() runs again.
     */
    public static void setReminderTime(Context context, int hour, int minute) {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit()
                .putInt("reminder_hour", hour)
                .putInt("reminder_minute", minute)
                .apply();
    }

    /**
     * The subjects the user opted in to be reminded about, in display order.
     * Only names that still exist are returned. When the preference has never
     * been set ("not set") every existing subject is reminded about by default.
     */
    public static List<String> getReminderSubjects(Context context) {
        List<String> selected = new ArrayList<>();
        // "not set" is a sentinel distinct from "". If the value was never saved, every subject is
        // reminded. A saved empty list reads back as "", which yields no subjects because empty
        // names are skipped.
        String stored = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("reminder_subjects", "not set");
        try {
            List<String> allSubjects = new SubjectDBHandler(context.getApplicationContext())
                    .getAllSubjectNames();
            // With no subjects at all, both the default and a stored list give an empty result.
            if (allSubjects.isEmpty()) {
                return selected;
            }
            if (stored.equals("not set")) {
                // Default: remind about every subject.
                selected.addAll(allSubjects);
                return selected;
            }
            for (String name : stored.split("\n")) {
                // Names deleted since they were saved are dropped. The order follows the stored
                // string.
                if (!name.isEmpty() && allSubjects.contains(name)) {
                    selected.add(name);
                }
            }
        } catch (Exception e) {
            // Ignore if the database has not been initialized yet.
        }
        return selected;
    }

    /**
     * The weekly off days for all subjects, as Calendar days 1..7, from "weekly_off_days"
     * (comma-separated). Parts that aren't a weekday are ignored; empty when never set.
     */
    public static Set<Integer> getWeeklyOffDays(Context context) {
        Set<Integer> days = new TreeSet<>();
        String stored = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("weekly_off_days", "");
        for (String part : stored.split(",")) {
            try {
                int day = Integer.parseInt(part.trim());
                if (day >= 1 && day <= 7) {
                    days.add(day);
                }
            } catch (NumberFormatException ignored) {
                // not a weekday
            }
        }
        return days;
    }

    /** Persists the subjects the user opted in to be reminded about. */
    public static void setReminderSubjects(Context context, List<String> subjects) {
        // Names are joined with "\n", e.g. ["Maths", "Physics"] becomes "Maths\nPhysics". An empty
        // list stores "", which reads back as no subjects rather than the default.
        StringBuilder stored = new StringBuilder();
        for (int i = 0; i < subjects.size(); i++) {
            if (i > 0) {
                stored.append("\n");
            }
            stored.append(subjects.get(i));
        }
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit()
                .putString("reminder_subjects", stored.toString())
                .apply();
    }

    // ── Scheduling ──────────────────────────────────────────────────────

    /** Schedules (or replaces) the repeating daily reminder alarm. */
    public static void schedule(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                return;
            }

            // The trigger is today at the chosen time, or tomorrow if that moment is now or
            // already past. E.g. at 21:30 with a 20:00 reminder, the first firing is tomorrow at
            // 20:00.
            Calendar triggerAt = Calendar.getInstance();
            triggerAt.set(Calendar.HOUR_OF_DAY, getReminderHour(context));
            triggerAt.set(Calendar.MINUTE, getReminderMinute(context));
            triggerAt.set(Calendar.SECOND, 0);
            triggerAt.set(Calendar.MILLISECOND, 0);
            if (triggerAt.getTimeInMillis() <= System.currentTimeMillis()) {
                triggerAt.add(Calendar.DAY_OF_MONTH, 1);
            }

            // Inexact repeating is good enough for a reminder that can slip
            // by a few minutes.
            alarmManager.setInexactRepeating(
                    AlarmManager.RTC_WAKEUP,
                    triggerAt.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY,
                    getRemindPendingIntent(context));
        } catch (Exception e) {
            // Never let a scheduling problem crash the app.
        }
    }

    /** Cancels the daily reminder alarm. */
    public static void cancel(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // The alarm is matched by an equal PendingIntent. This must build the same
                // component, action and request code as schedule().
                alarmManager.cancel(getRemindPendingIntent(context));
            }
        } catch (Exception e) {
            // Never let a scheduling problem crash the app.
        }
    }

    /**
     * Component, action and request code never change here. A new schedule() call therefore
     * replaces the existing alarm instead of adding a second one.
     */
    private static PendingIntent getRemindPendingIntent(Context context) {
        Intent intent = new Intent(context, AttendanceReminderReceiver.class);
        intent.setAction(ACTION_REMIND);
        return PendingIntent.getBroadcast(
                context,
                REQUEST_CODE_REMIND,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // ── Notifications ───────────────────────────────────────────────────

    /** Posts a reminder notification for every chosen subject still unmarked for today. */
    private static void showReminders(Context context) {
        // Checked again at fire time, so a disabled reminder stays quiet even if an alarm is still
        // pending.
        if (!isReminderEnabled(context)) {
            return;
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Skip silently when notifications are blocked for the app.
        if (!notificationManager.areNotificationsEnabled()) {
            return;
        }
        ensureChannel(context);

        Calendar calendar = Calendar.getInstance();
        String monthYear = AttendanceWidget.monthYearFromDate(calendar);
        String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        // The inline quick-action buttons are a paid feature; without any plan the
        // reminder still fires but only opens the app (like free-tier widget rows).
        boolean isPremium = AttendanceWidget.isAnyPlanPurchased(context);

        List<String> subjects = getReminderSubjects(context);
        // IDs come from the position in the selected list, not the subject. E.g. the third subject
        // gets 102, and a subject's ID can change if the list changes.
        for (int i = 0; i < subjects.size(); i++) {
            String subject = subjects.get(i);
            // Only nag about subjects that genuinely have nothing marked today.
            // A read failure skips the subject rather than firing a false reminder.
            String status;
            try {
                SubjectDBHandler dbHandler = new SubjectDBHandler(context.getApplicationContext());
                status = dbHandler.getStatus(subject, monthYear, day);
            } catch (Exception e) {
                continue;
            }
            // Empty or "not set" (any case) means unmarked. Any other stored value, including
            // leave codes, counts as marked.
            if (!status.isEmpty() && !status.equalsIgnoreCase("not set")) {
                continue;
            }
            // Each subject gets its own notification ID so a quick-marked
            // subject can be dismissed independently of the others.
            int notificationId = NOTIFICATION_ID_BASE + i;
            try {
                notificationManager.notify(
                        notificationId,
                        buildNotification(context, subject, notificationId, isPremium));
            } catch (SecurityException securityException) {
                // Posting is not permitted; skip this subject.
            }
        }
    }

    private static Notification buildNotification(
            Context context, String subject, int notificationId, boolean isPremium) {
        Intent openApp = new Intent(context, MainActivity.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // notificationId doubles as a per-subject request code so each
        // reminder notification keeps its own content intent.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                notificationId,
                openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.date_image)
                .setContentTitle("Attendance not marked")
                .setContentText("Mark today's attendance for " + subject + ".")
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Each button gets its own request code, derived from the notification ID. E.g.
        // notification 101 gives 1011, 1012 and 1013.
        if (isPremium) {
            builder.addAction(0, "Present", getMarkPendingIntent(
                    context, subject, "present", notificationId, 1));
            builder.addAction(0, "Absent", getMarkPendingIntent(
                    context, subject, "absent", notificationId, 2));
            builder.addAction(0, "Half Day", getMarkPendingIntent(
                    context, subject, "half day", notificationId, 3));
        }
        return builder.build();
    }

    /**
     * Broadcast PendingIntent that marks {@code status} for {@code subject} when a
     * quick-action button is tapped. {@code requestOffset} namespaces the request
     * code per button so the three actions never collide on the same PendingIntent.
     */
    private static PendingIntent getMarkPendingIntent(
            Context context, String subject, String status, int notificationId, int requestOffset) {
        Intent intent = new Intent(context, AttendanceReminderReceiver.class);
        intent.setAction(ACTION_MARK);
        intent.putExtra(EXTRA_SUBJECT, subject);
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        // PendingIntents that differ only in extras are treated as the same. Without distinct
        // request codes, FLAG_UPDATE_CURRENT would make every button carry the last subject and
        // status.
        return PendingIntent.getBroadcast(
                context,
                notificationId * 10 + requestOffset,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Creates the single notification channel used for reminders (idempotent). */
    private static void ensureChannel(Context context) {
        // Channels exist only from Android 8.0; earlier versions post without one. Recreating an
        // existing channel on every reminder keeps its importance and the user's settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Attendance Reminder",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Daily reminder when today's attendance is not marked yet");
            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
