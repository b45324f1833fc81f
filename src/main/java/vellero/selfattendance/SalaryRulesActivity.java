/*
 * Edits the salary rules of one subject, named by the intent extra, and writes them back as a pay
 * keyed by its effective-from date, plus the subject's standard work hours when those change.
 * onCreateScreen binds the views and starts two background reads on one shared thread: load for
 * the pays and standard hours, and fixedBreak for the break rows. Each read posts back to the UI
 * thread, where fill copies the values into the form. The fields current, ownPays, currentHours,
 * lateStart and from are shared by fill, the pickers and save. save is ignored until loaded is
 * set, then validates with inline errors, builds the pay and queues the writes; saved closes the
 * screen or points at the rejected field.
 */
package vellero.selfattendance;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vellero.selfattendance.domain.AttendanceStatus;
import vellero.selfattendance.domain.BreakRule;
import vellero.selfattendance.domain.Money;
import vellero.selfattendance.domain.PfRules;
import vellero.selfattendance.domain.SalaryPay;
import vellero.selfattendance.domain.WorkHoursRule;
import vellero.selfattendance.repository.SalaryRepository;
import vellero.selfattendance.repository.WorkTimeRepository;

/**
 * The screen for a subject's salary rules: the basis (daily / monthly /
 * hourly), the pay amount, the standard hours, the fixed break, the rules,
 * the pay cycle and the date the pay applies from.
 */
public class SalaryRulesActivity extends ScreenFragment {

    /**
     * Effective date meaning the pay applies from the start; showFrom shows it as "From the
     * beginning" and pickFrom seeds the date picker with today instead.
     */
    static final String BEGINNING = "1900-01-01";
    /**
     * Sentinel returned by optional for malformed or negative input; save compares it by
     * reference, so only this instance means an error.
     */
    private static final BigDecimal BAD = new BigDecimal("-1");
    static final String EXTRA_SUBJECT = "subject";
    /**
     * Static, so every instance of this screen shares one thread: loads, fixed-break reads and
     * saves run one at a time in the order they were queued.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    private RadioGroup basis;
    private EditText perDay;
    private EditText perHour;
    private EditText monthly;
    private EditText hourly;
    private EditText offDayOt;
    private EditText deduction;
    private EditText lateAmount;
    private EditText lateGrace;
    private EditText lateStartField;
    private EditText stdHours;
    private EditText stdMinutes;
    private EditText fromField;
    private SwitchCompat payWeeklyOffs;
    private SwitchCompat payHolidays;
    private SwitchCompat payLeaves;
    private Spinner cycle;
    private PfRulesSection pf;

    private String subject;
    private SalaryPay current;
    /**
     * The subject's own pays; save looks here for a pay with the same effective-from date to reuse
     * its id and createdAt, and showHistory lists their dates.
     */
    private List<SalaryPay> ownPays = new ArrayList<>();
    /**
     * Late start as minutes since midnight (hour * 60 + minute), or null when none is set; taken
     * from a loaded late rule or from pickLateStart.
     */
    @Nullable private Integer lateStart;
    @Nullable private WorkHoursRule currentHours;
    /**
     * Standard minutes shown when the form was filled, 0 for none; save writes the standard only
     * when the entered value differs from it.
     */
    private int startStandardMinutes;

    /**
     * Effective date of the pay being edited, as yyyy-MM-dd text; it decides which stored pay a
     * save replaces.
     */
    private String from = BEGINNING;
    /**
     * Set only after a successful load has filled the form, so save cannot write defaults over
     * pays it has not read yet.
     */
    private boolean loaded;

    private void clearErrors() {
        for (EditText e : new EditText[] {perDay, perHour, monthly, hourly,
                offDayOt, deduction, lateAmount, lateGrace, stdHours, stdMinutes}) {
            // The error sits on the field's grandparent when that is a TextInputLayout; fields
            // wrapped in any other way are skipped. The late-start and from fields are not in this
            // list.
            View row = (View) e.getParent().getParent();
            if (row instanceof TextInputLayout) {
                ((TextInputLayout) row).setError(null);
            }
        }
    }

    /**
     * A pay is described only by its amount, formatted through Money.rupees.
     */
    static String describe(SalaryPay pay) {
        return Money.rupees(pay.amount);
    }

    private void error(EditText field, String message) {
        // Uses the enclosing TextInputLayout when there is one and the EditText's own error
        // otherwise; the focus request brings the user to the field.
        View row = (View) field.getParent().getParent();
        if (row instanceof TextInputLayout) {
            ((TextInputLayout) row).setError(message);
        } else {
            field.setError(message);
        }
        field.requestFocus();
    }

    private void fill() {
        // These defaults are written by save for daily pays; 0 stands for none and shows as an
        // empty field, while a stored 500.0f shows as "500.0".
        SharedPreferences perDaySp = getSharedPreferences("custom_calendar_prefs", Context.MODE_PRIVATE);
        float spPerDay = perDaySp.getFloat("per_day_sal_amount", 0.0f);
        float spPerHour = perDaySp.getFloat("per_hour_sal_amount", 0.0f);
        // With no pay loaded only the daily defaults are shown; otherwise the form is set from the
        // loaded pay.
        if (current == null) {
            perDay.setText(spPerDay == 0.0f ? "" : String.valueOf(spPerDay));
            perHour.setText(spPerHour == 0.0f ? "" : String.valueOf(spPerHour));
        } else {
            // MONTHLY and HOURLY pick their own radio button and amount field; any other type
            // falls to per day, and the amount goes only into the field that matches.
            basis.check(
                    current.type == SalaryPay.Type.MONTHLY ? R.id.basis_monthly
                            : current.type == SalaryPay.Type.HOURLY ? R.id.basis_hourly
                            : R.id.basis_per_day);
            (current.type == SalaryPay.Type.MONTHLY ? monthly
                    : current.type == SalaryPay.Type.HOURLY ? hourly : perDay)
                    .setText(plain(current.amount));
            perHour.setText(plain(current.overtimePerHour));
            offDayOt.setText(plain(current.rules.offDayOvertimePerHour));
            deduction.setText(plain(current.rules.monthlyDeduction));
            // An unset weekly-off rule defaults to on for a monthly pay and off otherwise; an
            // unset holiday rule defaults to on.
            payWeeklyOffs.setChecked(current.rules.payWeeklyOffs != null
                    ? current.rules.payWeeklyOffs : current.type == SalaryPay.Type.MONTHLY);
            payHolidays.setChecked(current.rules.payHolidays == null || current.rules.payHolidays);
            // Shown as on when any leave status is paid, while save writes either all four leave
            // statuses or none.
            payLeaves.setChecked(!current.paidLeave.isEmpty());
            // Spinner position is the cycle start day minus one, and position 0 is the calendar
            // month. For example, start day 15 selects position 14 ("From the 15th to the 14th");
            // day 1 or null selects 0, and the cap of 30 matches start day 31.
            cycle.setSelection(current.cycleStartDay != null && current.cycleStartDay > 1
                    ? Math.min(30, current.cycleStartDay - 1) : 0);
            if (current.late != null) {
                lateAmount.setText(plain(current.late.amount));
                lateGrace.setText(current.late.graceMinutes == 0 ? ""
                        : String.valueOf(current.late.graceMinutes));
                // The late start is taken only from an existing late rule. Otherwise it is
                // cleared.
                lateStart = current.late.startMinute;
            } else {
                lateAmount.setText("");
                lateGrace.setText("");
                lateStart = null;
            }
            // Keeping the loaded pay's date makes a plain save replace that pay rather than add a
            // new one.
            from = current.effectiveFrom;
        }
        // Captured so only a real change rewrites the standard on save.
        startStandardMinutes = currentHours == null || currentHours.requiredMinutes == null
                ? 0 : currentHours.requiredMinutes;
        // The minutes are split into the two fields: 510 shows as 8 and 30, while 480 shows 8 and
        // leaves the minutes field empty. At 0 both fields keep their layout text.
        if (startStandardMinutes > 0) {
            stdHours.setText(String.valueOf(startStandardMinutes / 60));
            if (startStandardMinutes % 60 != 0) {
                stdMinutes.setText(String.valueOf(startStandardMinutes % 60));
            }
        }
        // Shown through InOutTimeDialog.clock; empty when no late start is set.
        lateStartField.setText(lateStart == null ? "" : InOutTimeDialog.clock(lateStart));
        showFrom();
        showHistory();
        // Called after basis.check so that only the amount field for the loaded basis is visible.
        showBasisFields();
        // The PF section follows the loaded pay.
        if (pf != null) {
            // Receives the loaded pay, which is null when the subject has none.
            pf.load(current);
        }
    }

    /**
     * Reads the subject's own fixed break and the one for all subjects as of today on the
     * background thread, then writes a summary into the row. With open set it also opens the
     * dialog, whose completion calls this again with false to refresh the row.
     */
    private void fixedBreak(boolean open) {
        WorkTimeRepository repository = new WorkTimeRepository(getApplicationContext());
        String date = SalaryScreen.today();
        WORK.execute(() -> {
            BreakRule own = null;
            BreakRule appWide = null;
            // Cleared when either read throws; the row then shows the unavailable text and no
            // dialog opens.
            boolean reachable = true;
            try {
                own = repository.ownFixedBreakOn(subject, date);
                appWide = repository.appWideFixedBreakOn(date);
            } catch (RuntimeException failure) {
                reachable = false;
            }
            // Effectively final copies, which the UI lambda needs to read them.
            boolean ok = reachable;
            BreakRule ownBreak = own;
            BreakRule appWideBreak = appWide;
            runOnUiThread(() -> {
                // The screen may have closed while the read ran; its views are left alone then.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                TextView field =
                        findViewById(R.id.rules_fixed_break);
                if (!ok) {
                    field.setText("Not available on this phone right now");
                    return;
                }
                // The subject's own break takes precedence; otherwise the row names the break for
                // all subjects.
                field.setText((ownBreak != null
                        ? "Own: " + WorkTimeDialog.describe(ownBreak)
                        : "Uses the one for all subjects: "
                                + WorkTimeDialog.describe(appWideBreak))
                        + " (tap to change)");
                if (open) {
                    WorkTimeDialog.fixedBreakDialog(host(), subject,
                            ownBreak, appWideBreak, () -> fixedBreak(false));
                }
            });
        });
    }

    /**
     * Builds the intent that opens this screen; onCreateScreen reads the subject back from
     * EXTRA_SUBJECT.
     */
    static Intent intent(Context context,
            String subject) {
        return new Intent(context, SalaryRulesActivity.class)
                .putExtra(EXTRA_SUBJECT, subject);
    }

    /**
     * Reads the subject's pays, the pay in force today and today's standard hours on the
     * background thread, then fills the form on the UI thread.
     */
    private void load() {
        SalaryRepository repository = new SalaryRepository(getApplicationContext());
        WorkTimeRepository workTime = new WorkTimeRepository(getApplicationContext());
        String date = SalaryScreen.today();
        WORK.execute(() -> {
            List<SalaryPay> all = null;
            SalaryPay currentPay = null;
            WorkHoursRule rule = null;
            try {
                all = repository.ownPays(subject);
                // When no pay is in force today, the last pay in the list returned by the
                // repository is used instead.
                currentPay = repository.ownPayOn(subject, date);
                if (currentPay == null && all != null && !all.isEmpty()) {
                    currentPay = all.get(all.size() - 1);
                }
                // The standard in force today: own link, else app-wide.
                rule = workTime.ownRequiredOn(subject, date);
                // Without a standard linked to the subject, the one for all subjects applies.
                if (rule == null) {
                    rule = workTime.appWideRequiredOn(date);
                }
            } catch (RuntimeException failure) {
                // Any failure drops the whole result: a null list tells the UI step to report
                // "still being set up" and close, even if some reads had already succeeded.
                all = null;
            }
            List<SalaryPay> loadedAll = all;
            SalaryPay loadedCurrent = currentPay;
            WorkHoursRule loadedRule = rule;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // A null list from ownPays itself takes this path too.
                if (loadedAll == null) {
                    Toast.makeText(host(), "This subject is still being "
                                    + "set up. Try again in a few seconds.",
                            Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                ownPays = loadedAll;
                current = loadedCurrent;
                currentHours = loadedRule;
                fill();
                // Only this path sets loaded, so after a failed load the screen closes without
                // ever allowing a save.
                loaded = true;
            });
        });
    }

    @Nullable
    private static BigDecimal number(EditText field) {
        // Trims the text and accepts a comma as the decimal separator, so "12,5" gives 12.5; empty
        // or unparsable text gives null.
        String raw = field.getText().toString().trim().replace(',', '.');
        if (raw.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(raw);
        } catch (NumberFormatException failure) {
            return null;
        }
    }

    /** Optional money field; {@code BAD} with an inline error when malformed. */
    private BigDecimal optional(EditText field) {
        if (field.getText().toString().trim().isEmpty()) {
            return null;
        }
        BigDecimal value = number(field);
        // Zero is accepted here; negatives and unparsable text both raise the inline error.
        if (value == null || value.signum() < 0) {
            error(field, "Please enter number!");
            return BAD;
        }
        return value;
    }

    /**
     * Suffix for a day number; 11 to 13 are special cased before the last-digit rule, so 11 gives
     * "11th", 21 "21st" and 22 "22nd".
     */
    static String ordinal(int day) {
        if (day >= 11 && day <= 13) {
            return day + "th";
        }
        switch (day % 10) {
            case 1: return day + "st";
            case 2: return day + "nd";
            case 3: return day + "rd";
            default: return day + "th";
        }
    }

    /**
     * Same basis mapping as save; PfRulesSection receives it as a supplier so it can read the
     * basis chosen at any moment.
     */
    private SalaryPay.Type payType() {
        return basis.getCheckedRadioButtonId() == R.id.basis_monthly
                ? SalaryPay.Type.MONTHLY
                : basis.getCheckedRadioButtonId() == R.id.basis_hourly
                ? SalaryPay.Type.HOURLY : SalaryPay.Type.DAILY;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the SAVE action, which onOptionsItemSelected sends to save.
        menu.add(0, 1, 0, "SAVE").setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    protected void onCreateScreen(Bundle savedInstanceState) {
        setContentView(R.layout.activity_salary_rules);
        subject = getIntent().getStringExtra(EXTRA_SUBJECT);
        setSupportActionBar(findViewById(R.id.toolbar_salary_rules));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Salary rules · " + subject);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        basis = (RadioGroup) findViewById(R.id.rules_basis);
        perDay = (EditText) findViewById(R.id.rules_per_day);
        perHour = (EditText) findViewById(R.id.rules_per_hour);
        monthly = (EditText) findViewById(R.id.rules_monthly);
        hourly = (EditText) findViewById(R.id.rules_hourly);
        offDayOt = (EditText) findViewById(R.id.rules_off_day_ot);
        deduction = (EditText) findViewById(R.id.rules_deduction);
        lateAmount = (EditText) findViewById(R.id.rules_late_amount);
        lateGrace = (EditText) findViewById(R.id.rules_late_grace);
        lateStartField = (EditText) findViewById(R.id.rules_late_start);
        stdHours = (EditText) findViewById(R.id.rules_std_hours);
        stdMinutes = (EditText) findViewById(R.id.rules_std_minutes);
        fromField = (EditText) findViewById(R.id.rules_from);
        payWeeklyOffs = (SwitchCompat) findViewById(R.id.rules_pay_weekly_offs);
        payHolidays = (SwitchCompat) findViewById(R.id.rules_pay_holidays);
        payLeaves = (SwitchCompat) findViewById(R.id.rules_pay_leaves);
        cycle = (Spinner) findViewById(R.id.rules_cycle);
        List<String> cycleItems = new ArrayList<>();
        cycleItems.add("Calendar month (1st to last day)");
        // Positions 1 to 30 stand for cycle start days 2 to 31; day 2 reads "From the 2nd to the
        // 1st", and days 29 to 31 note the shorter months.
        for (int day = 2; day <= 31; day++) {
            cycleItems.add("From the " + ordinal(day) + " to the "
                    + ordinal(day - 1)
                    + (day > 28 ? " (the last day in shorter months)" : ""));
        }
        ArrayAdapter<String> cycleAdapter = new ArrayAdapter<>(host(),
                android.R.layout.simple_spinner_item, cycleItems);
        cycleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cycle.setAdapter(cycleAdapter);

        // Per day is the default until load fills the form.
        basis.check(R.id.basis_per_day);
        basis.setOnCheckedChangeListener((group, id) -> showBasisFields());
        showBasisFields();
        fromField.setOnClickListener(v -> pickFrom());
        findViewById(R.id.rules_from_beginning).setOnClickListener(v -> {
            from = BEGINNING;
            showFrom();
        });
        lateStartField.setOnClickListener(v -> pickLateStart());
        findViewById(R.id.rules_all_pays).setOnClickListener(
                v -> SalaryDialogs.pays(host(), subject, this::load));

        // Currency row for the money fields.
        Currencies.bindRow(host(), findViewById(R.id.rules_currency), null);

        // Own fixed break: the row opens its dialog when tapped.
        findViewById(R.id.rules_fixed_break).setOnClickListener(
                v -> fixedBreak(true));
        // PF rules section.
        pf = PfRulesSection.attach(host(), this::findViewById, subject,
                this::payType);
        // Both reads are queued on the same single thread, so the load finishes before the
        // fixed-break read starts.
        load();
        fixedBreak(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without saving.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == 1) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Empty text gives whenEmpty and unparsable text gives -1; "8.5" gives -1, which every
     * caller's range check rejects.
     */
    private static int whole(EditText field, int whenEmpty) {
        String raw = field.getText().toString().trim();
        if (raw.isEmpty()) {
            return whenEmpty;
        }
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException failure) {
            return -1;
        }
    }

    private static String plain(@Nullable BigDecimal value) {
        // Null and zero both show as empty; 250.00 shows as "250", and 1E+3 as "1000".
        return value == null || value.signum() == 0
                ? "" : value.stripTrailingZeros().toPlainString();
    }

    private void pickFrom() {
        // The seed is read by fixed substrings of the yyyy-MM-dd text. DatePickerDialog months
        // count from zero, so the month is lowered by one here and raised by one in the callback:
        // index 2 is stored as "03".
        String seed = BEGINNING.equals(from) ? SalaryScreen.today() : from;
        new DatePickerDialog(host(),
                (view, year, month, day) -> {
                    from = String.format(Locale.US, "%04d-%02d-%02d", year,
                            month + 1, day);
                    showFrom();
                },
                Integer.parseInt(seed.substring(0, 4)),
                Integer.parseInt(seed.substring(5, 7)) - 1,
                Integer.parseInt(seed.substring(8, 10))).show();
    }

    private void pickLateStart() {
        // Starts at 9:00 (540 minutes) when no late start is set; the picker uses a 12-hour clock.
        int minutes = lateStart == null ? 9 * 60 : lateStart;
        new TimePickerDialog(host(),
                (view, hour, minute) -> {
                    // Stored as minutes since midnight: 9:15 gives 555.
                    lateStart = hour * 60 + minute;
                    lateStartField.setText(InOutTimeDialog.clock(lateStart));
                },
                minutes / 60, minutes % 60, false).show();
    }

    private void save() {
        // A tap before load has finished does nothing.
        if (!loaded) {
            return;
        }
        clearErrors();
        // Same basis mapping as payType; the amount is read only from the field of the chosen
        // basis.
        SalaryPay.Type type = basis.getCheckedRadioButtonId() == R.id.basis_monthly
                ? SalaryPay.Type.MONTHLY
                : basis.getCheckedRadioButtonId() == R.id.basis_hourly
                ? SalaryPay.Type.HOURLY : SalaryPay.Type.DAILY;
        EditText amountField = type == SalaryPay.Type.MONTHLY ? monthly
                : type == SalaryPay.Type.HOURLY ? hourly : perDay;
        BigDecimal amount = number(amountField);
        // The main amount is required and must be greater than 0; zero, empty and unparsable input
        // all fail here.
        if (amount == null || amount.signum() <= 0) {
            error(amountField, "Enter an amount greater than 0");
            return;
        }
        // All four optional fields are checked before the early return, so each malformed one
        // shows its error and the focus ends on the last one that failed.
        BigDecimal perHourOt = optional(perHour);
        BigDecimal offOt = optional(offDayOt);
        BigDecimal deduct = optional(deduction);
        BigDecimal lateAmount = optional(this.lateAmount);
        if (perHourOt == BAD || offOt == BAD || deduct == BAD || lateAmount == BAD) {
            return;
        }
        // Empty grace counts as 0; unparsable text gives -1 and fails the range check.
        int lateGrace = whole(this.lateGrace, 0);
        if (lateGrace < 0 || lateGrace > 720) {
            error(this.lateGrace, "0 to 720 minutes");
            return;
        }
        // The standard hours: empty means none.
        int hours = whole(stdHours, 0);
        int minutes = whole(stdMinutes, 0);
        // Hours must be 0 to 24 and minutes 0 to 59; a bad minutes value is reported ahead of a
        // bad hours value.
        if (hours < 0 || hours > 24 || minutes < 0 || minutes > 59) {
            error(minutes < 0 || minutes > 59 ? stdMinutes : stdHours,
                    minutes < 0 || minutes > 59 ? "0 to 59" : "At most 24 hours");
            return;
        }
        int standardMinutes = hours * 60 + minutes;
        // Covers 24 hours plus extra minutes: 24 h 30 min gives 1470, which is over 1440 and
        // rejected, while exactly 24 h passes.
        if (standardMinutes > 24 * 60) {
            error(stdHours, "At most 24 hours");
            return;
        }

        // The leave switch pays all four leave statuses, or none of them.
        EnumSet<AttendanceStatus> paidLeave = payLeaves.isChecked()
                ? EnumSet.of(AttendanceStatus.PRIVILEGED_LEAVE,
                        AttendanceStatus.CASUAL_LEAVE, AttendanceStatus.SICK_LEAVE,
                        AttendanceStatus.OTHER_LEAVE)
                : EnumSet.noneOf(AttendanceStatus.class);
        // Inverse of fill: position 0 gives null for the calendar month, and position p gives
        // start day p + 1.
        Integer cycleStart = cycle.getSelectedItemPosition() <= 0 ? null
                : cycle.getSelectedItemPosition() + 1;
        // A late rule exists only with a nonzero amount; it keeps the chosen start, which may be
        // null, and the grace.
        SalaryPay.LateRule late = lateAmount == null || lateAmount.signum() == 0 ? null
                : new SalaryPay.LateRule(lateStart, lateGrace, lateAmount);
        // A zero deduction is stored as null, while a zero off-day overtime rate is kept.
        SalaryPay.Rules rules = new SalaryPay.Rules(payWeeklyOffs.isChecked(),
                payHolidays.isChecked(), offOt,
                deduct == null || deduct.signum() == 0 ? null : deduct);
        // True when the subject has no pays and every rule field is at its default, ignoring the
        // amount and overtime rate. In that case no pay is written, and only the standard hours
        // are saved if they changed.
        boolean pureReset = current == null && ownPays.isEmpty()
                && type == SalaryPay.Type.DAILY && cycleStart == null
                && !payWeeklyOffs.isChecked() && !payHolidays.isChecked()
                && !payLeaves.isChecked() && offOt == null
                && rules.monthlyDeduction == null && late == null
                && (pf == null || !pf.isOn());
        // PF rules validate before anything is saved.
        if (pf != null && pf.problem(type) != null) {
            return;
        }
        // Remember the daily rates as defaults.
        SharedPreferences prefs = getSharedPreferences("custom_calendar_prefs", Context.MODE_PRIVATE);
        // Written before the background save runs, so these defaults stay even if that save then
        // fails.
        if (type == SalaryPay.Type.DAILY) {
            prefs.edit()
                    .putFloat("per_day_sal_amount", amount.floatValue())
                    .putFloat("per_hour_sal_amount",
                            perHourOt == null ? 0.0f : perHourOt.floatValue())
                    .apply();
        }
        // The pay is keyed by its effective-from date; a pure reset writes
        // no pay.
        SalaryPay pay;
        if (pureReset) {
            pay = null;
        } else {
            // Looks for a stored pay with the same effective date; the last match wins, and its id
            // and createdAt are reused so that the save replaces it.
            SalaryPay existing = null;
            for (SalaryPay candidate : ownPays) {
                if (candidate.effectiveFrom.equals(from)) {
                    existing = candidate;
                }
            }
            // Standard minutes go into the pay only for an hourly basis with a nonzero standard; a
            // new pay gets a null id and createdAt 0.
            pay = new SalaryPay(
                    existing == null ? null : existing.id, null, from, type,
                    amount, perHourOt,
                    type == SalaryPay.Type.HOURLY && standardMinutes > 0
                            ? standardMinutes : null, 500, paidLeave, late,
                    cycleStart, rules,
                    existing == null ? 0 : existing.createdAt, 0);
        }
        String ruleFrom = from;
        // When the standard in force is the subject's own and starts later than the pay, the new
        // standard takes that later date. Plain string comparison orders yyyy-MM-dd dates
        // correctly, so a pay from BEGINNING does not move an own standard that starts later back
        // to the beginning.
        if (currentHours != null && currentHours.subjectId != null
                && currentHours.effectiveFrom.compareTo(ruleFrom) > 0) {
            ruleFrom = currentHours.effectiveFrom;
        }
        // Compared with the value captured by fill, so editing only the pay adds no new standard.
        boolean standardChanged = standardMinutes != startStandardMinutes;
        // The PF rules and the final copies are taken on the UI thread before the background
        // write, which needs effectively final values.
        PfRulesSection pfState = pf;
        PfRules pfRules = pfState == null ? null : pfState.toSave();
        EditText focus = amountField;
        SalaryRepository repository = new SalaryRepository(getApplicationContext());
        WorkTimeRepository workTime = new WorkTimeRepository(getApplicationContext());
        String ruleFromFinal = ruleFrom;
        int standardMinutesFinal = standardMinutes;
        WORK.execute(() -> {
            SalaryRepository.Problem problem = null;
            WorkTimeRepository.Problem hourProblem = null;
            try {
                if (pay != null) {
                    // When a PF section exists, its rules are saved together with the pay.
                    problem = pfState == null
                            ? repository.savePay(subject, false, pay)
                            : repository.savePay(subject, false, pay, pfRules);
                }
                // The standard is written only when the pay saved without a problem, or when no
                // pay was written. If either write throws, the whole save reports UNAVAILABLE.
                if (problem == null && standardChanged) {
                    hourProblem = workTime.setRequired(subject,
                            standardMinutesFinal > 0
                                    ? standardMinutesFinal : null, ruleFromFinal);
                }
            } catch (RuntimeException failure) {
                problem = SalaryRepository.Problem.UNAVAILABLE;
            }
            // When the pay saved but the standard hours were refused, the screen stays open, so
            // the pay list is read again for the next save to find the saved pay.
            List<SalaryPay> refreshedPays = null;
            // The list is read again only when the pay saved but the standard hours were refused.
            if (pay != null && problem == null && hourProblem != null) {
                try {
                    refreshedPays = repository.ownPays(subject);
                } catch (RuntimeException failure) {
                    refreshedPays = null;
                }
            }
            SalaryRepository.Problem finalProblem = problem;
            WorkTimeRepository.Problem finalHours = hourProblem;
            List<SalaryPay> finalPays = refreshedPays;
            runOnUiThread(() -> {
                // The list is replaced only while the screen is still open.
                if (finalPays != null && !isFinishing() && !isDestroyed()) {
                    ownPays = finalPays;
                }
                saved(finalProblem, finalHours, focus);
            });
        });
    }

    private void showBasisFields() {
        // Shows only the amount field of the checked basis and hides the other two.
        int id = basis.getCheckedRadioButtonId();
        findViewById(R.id.rules_per_day_layout).setVisibility(
                id == R.id.basis_per_day ? View.VISIBLE : View.GONE);
        findViewById(R.id.rules_monthly_layout).setVisibility(
                id == R.id.basis_monthly ? View.VISIBLE : View.GONE);
        findViewById(R.id.rules_hourly_layout).setVisibility(
                id == R.id.basis_hourly ? View.VISIBLE : View.GONE);
    }

    /**
     * Full success closes the screen with RESULT_OK. A refused standard alone shows a toast and
     * leaves the screen open, and a pay problem is shown on the matching field.
     */
    private void saved(SalaryRepository.Problem problem,
            @Nullable WorkTimeRepository.Problem hourProblem, EditText focus) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (problem == null && hourProblem == null) {
            Toast.makeText(host(), "Salary rules saved", Toast.LENGTH_SHORT)
                    .show();
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }
        if (problem == null) {
            // The pay saved; only the standard hours were refused.
            Toast.makeText(host(), InOutTimeDialog.message(hourProblem),
                    Toast.LENGTH_LONG).show();
            return;
        }
        switch (problem) {
            case AMOUNT:
            case DECIMALS:
            case TOO_LARGE:
                // The three amount problems are all shown on the amount field that was saved from.
                error(focus, problem == SalaryRepository.Problem.DECIMALS
                        ? "At most 4 decimals"
                        : problem == SalaryRepository.Problem.TOO_LARGE
                        ? "This amount is too large" : "Enter an amount greater than 0");
                break;
            case HOURS:
                error(stdHours, "Set the standard hours (more than 0) for an hourly pay");
                break;
            case GRACE:
                error(lateGrace, "0 to 720 minutes");
                break;
            case NOT_READY:
                Toast.makeText(host(), "This subject is still being set up. Try again in a few seconds.",
                        Toast.LENGTH_LONG).show();
                break;
            case UNAVAILABLE:
            default:
                Toast.makeText(host(), "The rules can't be saved on this phone right now.",
                        Toast.LENGTH_LONG).show();
                break;
        }
    }

    private void showFrom() {
        // BEGINNING gets its own wording; any other date is formatted by
        // LedgerEntryDialog.legacyDate.
        fromField.setText(BEGINNING.equals(from) ? "From the beginning"
                : LedgerEntryDialog.legacyDate(from));
    }

    private void showHistory() {
        // Lists the effective dates of the subject's other pays.
        TextView history = findViewById(R.id.rules_history);
        // This local list shadows the from field; it collects the dates of every pay except the
        // loaded one.
        List<String> from = new ArrayList<>();
        for (SalaryPay pay : ownPays) {
            // With no pay loaded, every pay is listed.
            if (current == null || !pay.id.equals(current.id)) {
                from.add(BEGINNING.equals(pay.effectiveFrom)
                        ? "the beginning"
                        : LedgerEntryDialog.legacyDate(pay.effectiveFrom));
            }
        }
        // Hidden when the subject has no other pays.
        history.setVisibility(from.isEmpty() ? View.GONE : View.VISIBLE);
        history.setText("Other rules of this subject apply from: "
                + TextUtils.join(", ", from));
    }

}
