package vellero.selfattendance;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import vellero.selfattendance.data.SubjectDBHandler;

/**
 * Home-screen widget that lists the subjects the user selected. Each row shows
 * today's attendance status and the monthly total of "present" days.
 *
 * <p>Rows are provided by {@link AttendanceWidgetService}, which backs the
 * widget's collection view.
 *
 * <p>The selected subjects are stored as a single newline-joined string in the
 * "widget_prefs" SharedPreferences (shared by every widget instance).
 *
 * <p><b>Marking from the widget is a paid feature.</b> Each subject row exposes
 * Present / Absent / Half Day buttons, but those are only shown to users who have
 * bought <em>any</em> plan (Reports or Backup &amp; Restore). Without a plan the
 * buttons are hidden, the row stays read-only (it still shows today's status and
 * the monthly present count), and a note prompts the user to open the app.
 *
 * <p>Marking writes go through {@link SubjectDBHandler#addAttendance}, the same
 * method the reminder quick-marks use.
 */
public class AttendanceWidget extends AppWidgetProvider {

    public static final String WIDGET_PREFS = "widget_prefs";
    public static final String KEY_WIDGET_SUBJECT = "widget_subject";

    // ── Inline quick-add (PREMIUM) ──────────────────────────────────────
    /** Broadcast action fired when a row's status button is tapped. */
    public static final String ACTION_MARK = "vellero.selfattendance.widget.ACTION_MARK";
    /** String extra on the quick-add intent holding the subject to mark. */
    public static final String EXTRA_SUBJECT = "widget_mark_subject";
    /** String extra on the quick-add intent holding the status to record. */
    public static final String EXTRA_STATUS = "widget_mark_status";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, buildViews(context, appWidgetId));
        }
        // Makes each list's factory reload through onDataSetChanged(), so the rows refresh along
        // with the header.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_subject_list);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Must run first so the standard widget broadcasts still reach onUpdate() and the other
        // callbacks.
        super.onReceive(context, intent);
        // Non-premium row taps also arrive with this action, carrying only a subject. They end in
        // the premium toast below.
        if (ACTION_MARK.equals(intent.getAction())) {
            // Marking is a paid feature. The rows hide the buttons without a plan,
            // but guard here too in case a click arrives anyway.
            if (isAnyPlanPurchased(context)) {
                String status = intent.getStringExtra(EXTRA_STATUS);
                String subject = intent.getStringExtra(EXTRA_SUBJECT);
                if (status != null && subject != null) {
                    try {
                        SubjectDBHandler dbHandler = new SubjectDBHandler(context.getApplicationContext());
                        Calendar calendar = Calendar.getInstance();
                        String monthYear = monthYearFromDate(calendar);
                        String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
                        dbHandler.addAttendance(monthYear, day, status, subject);
                        Toast.makeText(context, "Marked " + status + " for " + subject,
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        // Tell the user the mark was not saved.
                        Toast.makeText(context, "Could not mark " + status + " for " + subject,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(context, "Marking from widget requires any premium plan.",
                        Toast.LENGTH_LONG).show();
            }
            // Refresh the row so the newly-marked status/count shows immediately.
            updateAllWidgets(context);
        }
    }

    /** Refreshes every placed instance of this widget. */
    public static void updateAllWidgets(Context context) {
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, AttendanceWidget.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            // With no placed widgets there is nothing to refresh.
            if (appWidgetIds == null || appWidgetIds.length <= 0) {
                return;
            }
            for (int appWidgetId : appWidgetIds) {
                appWidgetManager.updateAppWidget(appWidgetId, buildViews(context, appWidgetId));
            }
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_subject_list);
        } catch (Exception e) {
            // Never let a widget refresh crash the app.
        }
    }

    private static RemoteViews buildViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_attendance);

        Calendar calendar = Calendar.getInstance();
        List<String> subjects = getWidgetSubjects(context);

        // User-specific text: header date + subject count.
        views.setTextViewText(R.id.widget_date, headerDateFromDate(calendar));
        if (subjects.isEmpty()) {
            // The count stays blank with no subjects, while the empty view covers the list.
            views.setTextViewText(R.id.widget_subject_count, "");
        } else if (subjects.size() == 1) {
            views.setTextViewText(R.id.widget_subject_count, "1 subject");
        } else {
            views.setTextViewText(R.id.widget_subject_count, subjects.size() + " subjects");
        }

        // Point the list at the service that provides the rows.
        Intent serviceIntent = new Intent(context, AttendanceWidgetService.class);
        // Intent equality ignores extras. Encoding the whole intent, widget ID included, into its
        // data URI is what makes each widget's intent distinct.
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Make the intent unique per widget so RemoteViewsFactory is not shared.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_subject_list, serviceIntent);
        views.setEmptyView(R.id.widget_subject_list, R.id.widget_empty);

        // One broadcast template drives the per-row button fill-ins.
        // Mutable so the OS can merge each button's EXTRA_SUBJECT / EXTRA_STATUS
        // into the action intent.
        Intent markTemplate = new Intent(context, AttendanceWidget.class);
        markTemplate.setAction(ACTION_MARK);
        // Fill-ins need a mutable PendingIntent. From Android 12 the flag must be explicit; older
        // versions are mutable without it.
        PendingIntent markTemplatePendingIntent = PendingIntent.getBroadcast(
                context, 4, markTemplate,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE : 0)
                        | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setPendingIntentTemplate(R.id.widget_subject_list, markTemplatePendingIntent);

        // The premium hint is only shown to non-premium users who have subjects.
        boolean anyPremium = isAnyPlanPurchased(context);
        views.setViewVisibility(R.id.widget_premium_hint,
                (anyPremium || subjects.isEmpty()) ? View.GONE : View.VISIBLE);

        // Tapping the header opens the app.
        views.setOnClickPendingIntent(R.id.widget_header, getOpenAppPendingIntent(context));

        // Tapping the empty placeholder also opens the app.
        views.setOnClickPendingIntent(R.id.widget_empty, getOpenAppPendingIntent(context));

        // Tapping the premium hint opens the app.
        views.setOnClickPendingIntent(R.id.widget_premium_hint, getOpenAppPendingIntent(context));

        return views;
    }

    private static PendingIntent getOpenAppPendingIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The header, empty view and hint share request code 0 and an equal intent, so they
        // resolve to one PendingIntent.
        return PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Whether the user has purchased <em>any</em> plan (Reports or Backup &amp;
     * Restore). Gates the widget's and the reminder's inline marking buttons.
     */
    public static boolean isAnyPlanPurchased(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            // Either purchase flag is enough.
            return sharedPreferences.getBoolean("reports_purchased", false)
                    || sharedPreferences.getBoolean("backup_restore_purchased", false);
        } catch (Exception e) {
            // A read failure counts as no plan, which hides the marking buttons and shows the
            // hint.
            return false;
        }
    }

    /**
     * Returns the ordered list of subjects the user opted in to show on the widget.
     * Only subjects that still exist are returned. When the preference has never
     * been set, the very first subject is shown by default.
     */
    public static List<String> getWidgetSubjects(Context context) {
        List<String> selected = new ArrayList<>();
        String stored = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE)
                .getString(KEY_WIDGET_SUBJECT, "not set");
        try {
            List<String> allSubjects = new SubjectDBHandler(context.getApplicationContext())
                    .getAllSubjectNames();
            if (allSubjects.isEmpty()) {
                return selected;
            }
            // The widget defaults to the first subject only, unlike the reminder list, which
            // defaults to every subject.
            if (stored.equals("not set")) {
                // Default: show the very first subject only.
                selected.add(allSubjects.get(0));
                return selected;
            }
            // A saved empty list is stored as "" and yields no subjects here, not the default.
            for (String name : stored.split("\n")) {
                if (!name.isEmpty() && allSubjects.contains(name)) {
                    selected.add(name);
                }
            }
        } catch (Exception e) {
            // Ignore if the database has not been initialized yet.
        }
        return selected;
    }

    /** Persists the subjects chosen by the user and refreshes all widgets. */
    public static void setWidgetSubjects(Context context, List<String> subjects) {
        StringBuilder stored = new StringBuilder();
        for (int i = 0; i < subjects.size(); i++) {
            if (i > 0) {
                stored.append("\n");
            }
            stored.append(subjects.get(i));
        }
        context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_WIDGET_SUBJECT, stored.toString())
                .apply();
        // Refreshes right away so placed widgets show the new selection.
        updateAllWidgets(context);
    }

    /** Friendly label for a stored status (or "Not marked" when nothing is set). */
    static String displayStatus(String status) {
        // The same unmarked rule as the reminder check: null, empty, or "not set" in any case.
        if (status == null || status.isEmpty() || status.equalsIgnoreCase("not set")) {
            return "Not marked";
        }
        // Any status beginning with "present", in any case, reads as "Present".
        if (status.toLowerCase(Locale.ENGLISH).startsWith("present")) {
            return "Present";
        }
        if (status.equalsIgnoreCase("pl") || status.equalsIgnoreCase("cl") || status.equalsIgnoreCase("sl")) {
            return status.toUpperCase(Locale.ENGLISH);
        }
        // The status is non-empty here, so substring is safe. Only the first letter is raised,
        // e.g. "half day" becomes "Half day".
        return status.substring(0, 1).toUpperCase(Locale.ENGLISH) + status.substring(1);
    }

    /**
     * Status-chip background drawable for a stored status: present, absent and
     * half day get their own chip, unmarked statuses a neutral chip, and any
     * other value (e.g. pl/cl/sl) a generic "other" chip.
     */
    static int statusChipBackground(String status) {
        // Uses the same unmarked rule as displayStatus() so the label and chip agree.
        if (status == null || status.isEmpty() || status.equalsIgnoreCase("not set")) {
            return R.drawable.widget_chip_neutral;
        }
        if (status.toLowerCase(Locale.ENGLISH).startsWith("present")) {
            return R.drawable.widget_btn_present;
        }
        if (status.equalsIgnoreCase("absent")) {
            return R.drawable.widget_btn_absent;
        }
        if (status.equalsIgnoreCase("half day")) {
            return R.drawable.widget_btn_half_day;
        }
        return R.drawable.widget_chip_other;
    }

    /** Month-year label (e.g. "Jun 2026") used as the attendance month key. */
    static String monthYearFromDate(Calendar calendar) {
        // A fixed English locale keeps the key the same in every device language. It has to match
        // the keys attendance is stored under.
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.ENGLISH);
        return monthFormat.format(calendar.getTime()) + " " + calendar.get(Calendar.YEAR);
    }

    /** Short header label (e.g. "Mon, 15 Jun") for the widget. */
    private static String headerDateFromDate(Calendar calendar) {
        SimpleDateFormat headerFormat = new SimpleDateFormat("EEE, d MMM", Locale.ENGLISH);
        return headerFormat.format(calendar.getTime());
    }
}
