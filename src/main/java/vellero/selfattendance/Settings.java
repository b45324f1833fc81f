/*
 * Settings screen that shows stored preferences in switches and text rows and writes every change
 * back. onCreate runs the integrity check and sets up the toolbar, plus edge-to-edge drawing on
 * the newest platform versions. It then calls initReferences, setStates and setListeners in that
 * order, so the switches get their stored values before any listener exists and nothing is written
 * back or scheduled during setup. Lock, note, privacy and dark mode flags go through static
 * MainActivity accessors, reminder settings through AttendanceReminderReceiver and widget subjects
 * through AttendanceWidget. Turning the reminder on may pass through a notification permission
 * request, whose answer arrives in onRequestPermissionsResult.
 */
package vellero.selfattendance;

import android.Manifest;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.safedk.android.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import np.IntegrityChecker;

import vellero.selfattendance.data.SubjectDBHandler;

public class Settings extends AppCompatActivity {
    /**
     * Request code that ties the notification permission request made in the reminder listener to
     * its result in onRequestPermissionsResult; results carrying any other code are passed over
     * there.
     */
    private static final int REQUEST_CODE_NOTIFICATIONS = 55;

    // View references
    private Switch lockAttendanceSwitch, preferNoteSwitch;
    private LinearLayout settingsPrivacyPolicy;
    private Switch consentSwitch, doNotSaleSwitch, childPrivacyModeSwitch, darkModeSwitch;
    private Switch reminderSwitch;
    private TextView reminderTimeText;
    private TextView reminderSubjectsText;
    private TextView widgetSubjectText;
    private LinearLayout addWidgetLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the integrity check fails the process exits before the layout is set, so none of
        // the setup below runs.
        if (!IntegrityChecker.verify(this)) {
            System.exit(0);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // Only on the newest platform versions: content is drawn behind the system bars and status
        // bar icons are set for a dark background. Each time insets are applied, the decor view is
        // painted with the header colour and its padding is cleared. Returning the insets
        // unchanged still passes them on to child views.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            EdgeToEdge.enable(this);
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            WindowInsetsControllerCompat windowInsetsControllerCompat = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            windowInsetsControllerCompat.setAppearanceLightStatusBars(false);
            getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    view.setBackgroundColor(ContextCompat.getColor(Settings.this, R.color.header_bg_color));
                    view.setPadding(0, 0, 0, 0);
                    return insets;
                }
            });
        }

        // Set Toolbar as ActionBar
        Toolbar toolbar = findViewById(R.id.toolbar_settings);
        setSupportActionBar(toolbar);

        // Set and enable Up button (Back Button)
        getSupportActionBar().setTitle("Settings");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Initialize references
        initReferences();

        // Set switches to correct state
        setStates();

        // Set listeners
        setListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up arrow is handled here, and it simply closes this screen; every other item
        // goes to the default handling.
        switch (item.getItemId()) {
            // If back button is clicked in action bar
            case android.R.id.home:
                // Close current activity
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Looks up every view that setStates and setListeners use, so it must run after
     * setContentView; before that, each lookup would return null.
     */
    private void initReferences() {
        lockAttendanceSwitch = (Switch) findViewById(R.id.settings_lock_attendance_switch);
        settingsPrivacyPolicy = (LinearLayout) findViewById(R.id.settings_privacy_policy);
        preferNoteSwitch = (Switch) findViewById(R.id.settings_prefer_note_switch);
        consentSwitch = (Switch) findViewById(R.id.consent_switch);
        doNotSaleSwitch = (Switch) findViewById(R.id.do_not_sale_switch);
        childPrivacyModeSwitch = (Switch) findViewById(R.id.child_privacy_mode_switch);
        darkModeSwitch = (Switch) findViewById(R.id.settings_dark_mode_switch);
        reminderSwitch = (Switch) findViewById(R.id.settings_reminder_switch);
        reminderTimeText = (TextView) findViewById(R.id.settings_reminder_time);
        reminderSubjectsText = (TextView) findViewById(R.id.settings_reminder_subjects);
        addWidgetLayout = (LinearLayout) findViewById(R.id.settings_add_widget);
        widgetSubjectText = (TextView) findViewById(R.id.settings_widget_subject);
    }

    /**
     * Copies stored values into the controls while no listeners are attached yet. The consent
     * switch is inverted: it is checked when MainActivity.getConsent() is false, so stored consent
     * true shows the switch off. The three refresh calls at the end fill the reminder and widget
     * text rows.
     */
    private void setStates() {
        boolean stateLockAttendanceSwitch = MainActivity.getLockStatus();
        if (stateLockAttendanceSwitch)
            lockAttendanceSwitch.setChecked(true);
        else
            lockAttendanceSwitch.setChecked(false);

        boolean statePreferNoteSwitch = MainActivity.getPreferNote();
        if (statePreferNoteSwitch)
            preferNoteSwitch.setChecked(true);
        else
            preferNoteSwitch.setChecked(false);

        boolean stateConsentSwitch = MainActivity.getConsent();
        boolean stateDoNotSaleSwitch = MainActivity.getDoNotSale();
        boolean stateChildPrivacyModeSwitch = MainActivity.getChildPrivacyMode();

        if (stateConsentSwitch)
            consentSwitch.setChecked(false);
        else
            consentSwitch.setChecked(true);

        if (stateDoNotSaleSwitch)
            doNotSaleSwitch.setChecked(true);
        else
            doNotSaleSwitch.setChecked(false);

        if (stateChildPrivacyModeSwitch)
            childPrivacyModeSwitch.setChecked(true);
        else
            childPrivacyModeSwitch.setChecked(false);

        boolean darkModeSwitch = MainActivity.getDarkMode();
        if (darkModeSwitch)
            this.darkModeSwitch.setChecked(true);
        else
            this.darkModeSwitch.setChecked(false);

        boolean reminderEnabled = AttendanceReminderReceiver.isReminderEnabled(this);
        if (reminderEnabled)
            this.reminderSwitch.setChecked(true);
        else
            this.reminderSwitch.setChecked(false);
        refreshReminderTimeText();
        refreshReminderSubjectsText();
        refreshWidgetSubjectText();
    }

    /**
     * Builds the row label from the stored reminder subjects. An empty list says none are
     * selected, one subject is named, and more show only the count; for example, three subjects
     * give "Reminder subjects: 3 selected (tap to change)".
     */
    private void refreshReminderSubjectsText() {
        List<String> selected = AttendanceReminderReceiver.getReminderSubjects(this);
        if (selected.isEmpty()) {
            reminderSubjectsText.setText("Reminder subjects: none selected (tap to choose)");
        } else if (selected.size() == 1) {
            reminderSubjectsText.setText("Reminder subjects: 1 selected - "
                    + selected.get(0) + " (tap to change)");
        } else {
            reminderSubjectsText.setText("Reminder subjects: " + selected.size()
                    + " selected (tap to change)");
        }
    }

    /**
     * Sets a calendar for today to the stored hour and minute and formats it as 12-hour English
     * time; for example, hour 18 and minute 5 give "6:05 PM". Only the time fields are shown, so
     * the date part of the calendar does not matter.
     */
    private void refreshReminderTimeText() {
        Calendar reminderCalendar = Calendar.getInstance();
        reminderCalendar.set(Calendar.HOUR_OF_DAY, AttendanceReminderReceiver.getReminderHour(this));
        reminderCalendar.set(Calendar.MINUTE, AttendanceReminderReceiver.getReminderMinute(this));
        String reminderTime = new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(reminderCalendar.getTime());
        reminderTimeText.setText("Reminder time: " + reminderTime + " (tap to change)");
    }

    /**
     * Stores the enabled flag before scheduling, then confirms with a toast. It is reached either
     * straight from the switch or after the notification permission is granted.
     */
    private void enableReminder() {
        AttendanceReminderReceiver.setReminderEnabled(this, true);
        AttendanceReminderReceiver.schedule(this);
        Toast.makeText(this, "Daily reminder enabled.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array is treated as a denial. Unchecking the switch on denial
        // re-runs its listener's off branch, which stores the disabled flag and cancels any
        // schedule.
        if (requestCode == REQUEST_CODE_NOTIFICATIONS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                enableReminder();
            } else {
                reminderSwitch.setChecked(false);
                Toast.makeText(this,
                        "Notification permission is required for the daily reminder.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Uses the same three-way labelling as the reminder row, but reads the widget's subject list.
     */
    private void refreshWidgetSubjectText() {
        List<String> selected = AttendanceWidget.getWidgetSubjects(this);
        if (selected.isEmpty()) {
            widgetSubjectText.setText("Widget subjects: none selected (tap to choose)");
        } else if (selected.size() == 1) {
            widgetSubjectText.setText("Widget subjects: 1 selected - "
                    + selected.get(0) + " (tap to change)");
        } else {
            widgetSubjectText.setText("Widget subjects: " + selected.size()
                    + " selected (tap to change)");
        }
    }

    /**
     * Handlers are attached only after setStates, so the initial setChecked calls do not trigger
     * writes, permission requests or scheduling.
     */
    private void setListeners() {
        lockAttendanceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                MainActivity.changeLockStatus(true);
            } else {
                MainActivity.changeLockStatus(false);
            }
        });

        // Opens the privacy policy page in whichever app handles viewing links, going through
        // startActivitySafely.
        settingsPrivacyPolicy.setOnClickListener(v -> {
            Uri uri = Uri.parse("https://privacy-policy.example/privacy");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivitySafely(this, intent);
        });

        preferNoteSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
                MainActivity.setPreferNote(true);
            else
                MainActivity.setPreferNote(false);
        });

        // Inverted the same way as in setStates: checking the switch stores consent as false, and
        // unchecking it stores true.
        consentSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
                MainActivity.changeConsent(false);
            else
                MainActivity.changeConsent(true);
        });

        doNotSaleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
                MainActivity.changeDoNotSale(true);
            else
                MainActivity.changeDoNotSale(false);
        });

        childPrivacyModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
                MainActivity.changeChildPrivacyMode(true);
            else
                MainActivity.changeChildPrivacyMode(false);
        });

        // Stores the choice and sets the app-wide night mode, which AppCompat applies to
        // activities that are already running.
        darkModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                MainActivity.changeDarkMode(true);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                MainActivity.changeDarkMode(false);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        });

        // Turning the switch on needs at least one stored reminder subject; otherwise the switch
        // is flipped back, which re-enters this listener with isChecked false. On Android 13 and
        // later without notification permission, the switch stays checked while the permission is
        // requested and onRequestPermissionsResult settles the outcome. On older versions, or when
        // permission is already granted, the reminder is enabled at once. Turning the switch off
        // stores the flag and cancels the schedule.
        reminderSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                List<String> selected = AttendanceReminderReceiver.getReminderSubjects(this);
                if (selected.isEmpty()) {
                    reminderSwitch.setChecked(false);
                    Toast.makeText(this,
                            "Select at least one reminder subject first.",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && ContextCompat.checkSelfPermission(this,
                        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            REQUEST_CODE_NOTIFICATIONS);
                } else {
                    enableReminder();
                }
            } else {
                AttendanceReminderReceiver.setReminderEnabled(this, false);
                AttendanceReminderReceiver.cancel(this);
            }
        });

        // Opens a 12-hour time picker preset to the stored time. Confirming saves the time and
        // updates the label, and the alarm is rescheduled only if the reminder is on, so a new
        // time takes effect without enabling the reminder.
        reminderTimeText.setOnClickListener(v -> {
            TimePickerDialog tpd = new TimePickerDialog(this,
                    (view, hourOfDay, minute) -> {
                        AttendanceReminderReceiver.setReminderTime(this, hourOfDay, minute);
                        refreshReminderTimeText();
                        if (AttendanceReminderReceiver.isReminderEnabled(this)) {
                            AttendanceReminderReceiver.schedule(this);
                        }
                    },
                    AttendanceReminderReceiver.getReminderHour(this),
                    AttendanceReminderReceiver.getReminderMinute(this),
                    false);
            tpd.show();
        });

        reminderSubjectsText.setOnClickListener(v -> {
            List<String> allSubjects;
            // A database failure is treated the same as having no subjects, so the dialog is never
            // opened with an empty list.
            try {
                allSubjects = new SubjectDBHandler(getApplicationContext()).getAllSubjectNames();
            } catch (Exception e) {
                allSubjects = new ArrayList<>();
            }
            if (allSubjects.isEmpty()) {
                Toast.makeText(this, "Add a subject in the app first.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Pre-ticks each subject that is already stored. Stored names that are no longer in
            // the database do not appear here and are dropped on Save.
            List<String> selected = AttendanceReminderReceiver.getReminderSubjects(this);
            String[] items = allSubjects.toArray(new String[0]);
            boolean[] checked = new boolean[items.length];
            for (int i = 0; i < items.length; i++)
                checked[i] = selected.contains(items[i]);

            // The checked array is updated as boxes are toggled and is read only on Save, so
            // Cancel leaves the stored list unchanged.
            new AlertDialog.Builder(this)
                    .setTitle("Reminder Subjects")
                    .setMultiChoiceItems(items, checked,
                            (dialog, which, isChecked) -> checked[which] = isChecked)
                    .setPositiveButton("Save", (dialog, which) -> {
                        List<String> newSelection = new ArrayList<>();
                        for (int i = 0; i < items.length; i++) {
                            if (checked[i])
                                newSelection.add(items[i]);
                        }
                        AttendanceReminderReceiver.setReminderSubjects(this, newSelection);
                        refreshReminderSubjectsText();
                        // Saving an empty selection while the reminder is on unchecks the switch;
                        // its listener then stores the disabled flag and cancels the schedule.
                        if (newSelection.isEmpty()
                                && AttendanceReminderReceiver.isReminderEnabled(this)) {
                            reminderSwitch.setChecked(false);
                            Toast.makeText(this,
                                    "Daily reminder turned off: no subjects selected.",
                                    Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });

        // On Android 8 and later, when the launcher supports pinning, asks it to pin the widget.
        // Here pinned only means the request was sent, not that the user accepted it. In every
        // other case a toast explains how to add the widget by hand.
        addWidgetLayout.setOnClickListener(v -> {
            boolean pinned = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppWidgetManager appWidgetManager = getSystemService(AppWidgetManager.class);
                if (appWidgetManager != null && appWidgetManager.isRequestPinAppWidgetSupported()) {
                    appWidgetManager.requestPinAppWidget(
                            new ComponentName(this, AttendanceWidget.class), null, null);
                    pinned = true;
                }
            }
            if (!pinned) {
                Toast.makeText(this,
                        "Long press your home screen and add the Self Attendance widget from the widgets list.",
                        Toast.LENGTH_LONG).show();
            }
        });

        // Same flow as the reminder subject picker, but it saves to the widget's list and has no
        // switch to turn off when the selection is empty.
        widgetSubjectText.setOnClickListener(v -> {
            List<String> allSubjects;
            try {
                allSubjects = new SubjectDBHandler(getApplicationContext()).getAllSubjectNames();
            } catch (Exception e) {
                allSubjects = new ArrayList<>();
            }
            if (allSubjects.isEmpty()) {
                Toast.makeText(this, "Add a subject in the app first.", Toast.LENGTH_SHORT).show();
                return;
            }

            List<String> selected = AttendanceWidget.getWidgetSubjects(this);
            String[] items = allSubjects.toArray(new String[0]);
            boolean[] checked = new boolean[items.length];
            for (int i = 0; i < items.length; i++)
                checked[i] = selected.contains(items[i]);

            new AlertDialog.Builder(this)
                    .setTitle("Widget Subjects")
                    .setMultiChoiceItems(items, checked,
                            (dialog, which, isChecked) -> checked[which] = isChecked)
                    .setPositiveButton("Save", (dialog, which) -> {
                        List<String> newSelection = new ArrayList<>();
                        for (int i = 0; i < items.length; i++) {
                            if (checked[i])
                                newSelection.add(items[i]);
                        }
                        AttendanceWidget.setWidgetSubjects(this, newSelection);
                        refreshWidgetSubjectText();
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });
    }

    // Logs the call and starts the activity; a null intent is ignored.
    public static void startActivitySafely(Settings settings, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lsaurabhrao/selfattendance/Settings;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        settings.startActivity(intent);
    }
}
