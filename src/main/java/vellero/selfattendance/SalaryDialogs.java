/*
 * Builds the salary screens of a subject. It works out what a range, one month or several months
 * earned, lists and edits the subject's pays, and formats a salary breakdown as styled text. Entry
 * points that use the repository read the activity's data on the calling thread and hand the
 * repository work to the single WORK thread. They post results back with runOnUiThread and drop
 * them once gone reports the activity finishing or destroyed. Month ranges go through
 * Range.resolved, which swaps a calendar month for the salary cycle ending in it. The pay editor
 * and the delete prompt write through save and confirmDelete, whose Op returns null on success or
 * a Problem that message turns into text.
 */
package vellero.selfattendance;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vellero.selfattendance.data.store.LegacyDays;
import vellero.selfattendance.domain.AttendanceStatus;
import vellero.selfattendance.domain.Codes;
import vellero.selfattendance.domain.SalaryBreakdown;
import vellero.selfattendance.domain.SalaryCycle;
import vellero.selfattendance.domain.SalaryPay;
import vellero.selfattendance.repository.SalaryRepository;
import vellero.selfattendance.repository.WorkTimeRepository;

// The Salary 2.0 dialogs of a subject: what it earned and its pays. Every
// repository call runs off the main thread and its result lands back on it.
final class SalaryDialogs {

    // A decimal a parser accepts: no Infinity/NaN and no hex float.
    static final String NUMBER =
            "[+-]?[0-9]+(\\.[0-9]+)?([Ee][+-]?[0-9]+)?";

    // One worker thread for all repository calls.
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    // The leave kinds a pay can count as paid, with their labels, in the same order.
    private static final String[] LEAVE_NAMES = {
            "Privileged leave", "Casual leave", "Sick leave", "Other leave"};
    /**
     * Indexed together with LEAVE_NAMES: entry i of both arrays, and checkbox i in editPay, refer
     * to the same leave kind, so a change to one array must be mirrored in the other.
     */
    private static final AttendanceStatus[] LEAVES = {AttendanceStatus.PRIVILEGED_LEAVE,
            AttendanceStatus.CASUAL_LEAVE, AttendanceStatus.SICK_LEAVE,
            AttendanceStatus.OTHER_LEAVE};

    /**
     * Holds only static helpers, so no instance is ever made.
     */
    private SalaryDialogs() {
    }

    // The salary for a range, or null when there is no range, the calculation
    // fails, or the result is neither Salary 2.0 nor over a salary cycle.
    static void calculate(Activity activity, String subjectKey, Range range, String perDayText,
                          String perHourText, Result result) {
        // With no range the callback still fires, with null, on the caller's thread and without
        // touching the worker.
        if (range == null) {
            result.shown(null);
            return;
        }
        // The repository, weekly offs and today's date are taken here on the calling thread, so
        // the task reads fixed values; today is fixed when the call is made, not when the task
        // runs.
        SalaryRepository repository = new SalaryRepository(activity.getApplicationContext());
        Set<Integer> weeklyOff = AttendanceReminderReceiver.getWeeklyOffDays(activity);
        String today = today();

        WORK.execute(() -> {
            boolean cycle = false;
            SalaryBreakdown computed = null;
            try {
                // A monthOrCycle range becomes the salary cycle ending in its month, if any;
                // span.cycle records which case happened.
                Range span = range.resolved(repository, subjectKey);
                cycle = span.cycle;
                // Typed rates that are empty or not finite numbers reach the repository as zero,
                // through typedRate.
                computed = repository.calculate(subjectKey, span.from, span.to,
                        typedRate(perDayText), typedRate(perHourText), weeklyOff, today);
            } catch (RuntimeException e) {
            }
            // The empty catch leaves computed null, so a thrown failure also shows as null. A
            // non-null breakdown is passed on only when it is Salary 2.0 or covers a resolved
            // cycle; a plain range whose result has salary2 false yields null.
            SalaryBreakdown shown = computed != null && (computed.salary2 || cycle)
                    ? computed : null;
            activity.runOnUiThread(() -> {
                // The activity may have closed while the worker ran, so the callback is skipped
                // when gone is true.
                if (!gone(activity)) {
                    result.shown(shown);
                }
            });
        });
    }

    /**
     * Reports what one month earned, over the salary cycle ending in it when there is one: earned
     * gets the amount and the cycle label, or a null label when the month is used as is. When
     * earnedIn finds nothing, earned is never called.
     */
    static void monthEarned(Activity activity, String subjectKey, Calendar month,
                            float perDayRate, float perHourRate, Earned earned) {
        // The Range is built from the Calendar before the task is queued, so later changes to that
        // Calendar don't reach the worker.
        Range range = Range.monthOrCycle(month);
        SalaryRepository repository = new SalaryRepository(activity.getApplicationContext());
        Set<Integer> weeklyOff = AttendanceReminderReceiver.getWeeklyOffDays(activity);
        String today = today();

        WORK.execute(() -> {
            Earning result = earnedIn(repository, subjectKey, range, perDayRate, perHourRate,
                    weeklyOff, today);
            if (result == null) {
                return; // nothing to show
            }
            activity.runOnUiThread(() -> {
                if (!gone(activity)) {
                    earned.earned(result.amount, result.cycle);
                }
            });
        });
    }

    // The earning of each listed month (over its salary cycle where one ends in
    // it); reported only when at least one month has an amount.
    static void monthsEarned(Activity activity, String subjectKey, String[] displayMonths,
                             float perDayRate, float perHourRate, MonthsEarned earned) {
        SalaryRepository repository = new SalaryRepository(activity.getApplicationContext());
        Set<Integer> weeklyOff = AttendanceReminderReceiver.getWeeklyOffDays(activity);
        String today = today();

        // Months are worked one after another on the single worker; earnedIn catches its own
        // failures, so a failed calculation leaves only that month's slot null.
        WORK.execute(() -> {
            BigDecimal[] amounts = new BigDecimal[displayMonths.length];
            boolean any = false;
            for (int i = 0; i < displayMonths.length; i++) {
                // exactIsoDate yields an ISO date whose first seven characters give year and
                // month; an entry it can't read gives null here and its slot stays null.
                String monthKey = LegacyDays.exactIsoDate(displayMonths[i], "1");
                if (monthKey == null) {
                    continue;
                }
                // clear drops the time and other fields of the current instant, so only the year,
                // month and day 1 set next count.
                Calendar month = Calendar.getInstance();
                month.clear();
                // The month in the key is 1-based and Calendar's is 0-based, hence the minus one.
                month.set(Integer.parseInt(monthKey.substring(0, 4)),
                        Integer.parseInt(monthKey.substring(5, 7)) - 1, 1);
                Earning result = earnedIn(repository, subjectKey, Range.monthOrCycle(month),
                        perDayRate, perHourRate, weeklyOff, today);
                // Nothing to show for that month stays null.
                amounts[i] = result == null ? null : result.amount;
                // any turns true on the first month with an amount and stays true.
                any = any || amounts[i] != null;
            }
            // With every slot null the callback is never called, not even with an all-null array.
            if (!any) {
                return;
            }
            activity.runOnUiThread(() -> {
                if (!gone(activity)) {
                    earned.earned(amounts);
                }
            });
        });
    }

    // What a range earned, named by its span when it resolved to a salary
    // cycle; null when there is nothing to show or the calculation fails.
    private static Earning earnedIn(SalaryRepository repository, String subjectKey, Range shown,
                                    float perDayRate, float perHourRate,
                                    Set<Integer> weeklyOff, String today) {
        try {
            // Resolving happens here on the worker, since it may query the repository for a cycle.
            Range span = shown.resolved(repository, subjectKey);
            // The float rates go through String.valueOf so the BigDecimal gets the float's short
            // decimal text, e.g. 0.1f becomes 0.1 rather than the float's exact binary value.
            SalaryBreakdown result = repository.calculate(subjectKey, span.from, span.to,
                    new BigDecimal(String.valueOf(perDayRate)),
                    new BigDecimal(String.valueOf(perHourRate)), weeklyOff, today);
            if (result == null) {
                return null;
            }
            // A resolved cycle is shown whatever salary2 says, labelled by the day and short month
            // of its first and last day joined with " - ".
            if (span.cycle) {
                return new Earning(result.earned, dayMonth(span.from) + " - "
                        + dayMonth(span.to));
            }
            // Outside a cycle only a Salary 2.0 result counts; anything else falls through to
            // null.
            if (result.salary2) {
                return new Earning(result.earned, null);
            }
        } catch (RuntimeException e) {
            // Treated as nothing to show.
        }
        return null;
    }

    // An ISO date as day and short month, without the year.
    private static String dayMonth(String isoDate) {
        Calendar day = Calendar.getInstance();
        day.clear();
        // Precondition: isoDate is yyyy-MM-dd, read by fixed substrings with the month made
        // 0-based; inside earnedIn's try, a malformed date throws and is caught as nothing to
        // show.
        day.set(Integer.parseInt(isoDate.substring(0, 4)),
                Integer.parseInt(isoDate.substring(5, 7)) - 1,
                Integer.parseInt(isoDate.substring(8, 10)));
        // A new SimpleDateFormat per call avoids sharing formatter state between threads; "d MMM"
        // gives the day without a leading zero and the locale's short month.
        return new SimpleDateFormat("d MMM", Locale.getDefault()).format(day.getTime());
    }

    // The subject's pays: add one, or pick one to change or delete.
    static void pays(Activity activity, String subjectKey, Runnable onDone) {
        SalaryRepository repository = new SalaryRepository(activity.getApplicationContext());
        WORK.execute(() -> {
            List<SalaryPay> pays = null;
            try {
                // A thrown read leaves pays null, which the UI step below reports as NOT_READY.
                pays = repository.pays(subjectKey);
            } catch (RuntimeException e) {
            }
            // Copied into a final local because the lambda below can only capture effectively
            // final variables.
            final List<SalaryPay> list = pays;
            activity.runOnUiThread(() -> {
                if (gone(activity)) {
                    return;
                }
                // onDone still runs, just as when the list dialog is closed, so the flow ends even
                // though no list is shown.
                if (list == null) {
                    Toast.makeText(activity,
                            message(SalaryRepository.Problem.NOT_READY), Toast.LENGTH_LONG).show();
                    onDone.run();
                    return;
                }
                // Adding, changing or deleting a pay ends in reopen, which queries the pays again
                // and rebuilds this dialog so the list shows the change; onDone is only run when
                // this list itself is closed or cancelled.
                Runnable reopen = () -> pays(activity, subjectKey, onDone);
                AppPrompt prompt = new AppPrompt(activity)
                        .setIcon(R.drawable.ic_tune)
                        .setTitle("Pay for " + subjectKey)
                        .setPositiveButton("Add a pay", (d, w) ->
                                editPay(activity, repository, subjectKey, null, reopen))
                        .setNegativeButton("Close", (d, w) -> onDone.run())
                        .setOnCancelListener(d -> onDone.run());
                if (list.isEmpty()) {
                    prompt.setMessage("No pay from a date yet: every day is paid at the "
                            + "calculator's rates (per day, and overtime per hour). A pay "
                            + "applies from its date on, so the days before it keep their salary.");
                } else {
                    // Labels are built in list order, so the index picked below maps straight back
                    // through list.get(which).
                    String[] labels = new String[list.size()];
                    for (int i = 0; i < labels.length; i++) {
                        SalaryPay pay = list.get(i);
                        labels[i] = describe(pay)
                                + (pay.forAllSubjects() ? " (all subjects)" : "");
                    }
                    prompt.setItems(labels, (d, which) -> editPay(activity, repository,
                            subjectKey, list.get(which), reopen));
                }
                prompt.show();
            });
        });
    }

    // A date picker opened on isoDate; only valid dates are handed on.
    static void pickDate(Activity activity, String isoDate, Picked picked) {
        // Precondition: isoDate is yyyy-MM-dd; its fixed substrings give the picker's starting
        // year, 0-based month and day.
        DatePickerDialog dialog = new DatePickerDialog(activity,
                MainActivity.getDatePickerTheme(activity.getResources().getConfiguration()),
                (picker, year, month, day) -> {
                    // The picker's month is 0-based, so 1 is added before building the ISO date; a
                    // date failing isValidIsoDate is dropped and picked is not called.
                    String date = Codes.isoDate(year, month + 1, day);
                    if (Codes.isValidIsoDate(date)) {
                        picked.picked(date);
                    }
                },
                Integer.parseInt(isoDate.substring(0, 4)),
                Integer.parseInt(isoDate.substring(5, 7)) - 1,
                Integer.parseInt(isoDate.substring(8, 10)));
        dialog.show();
    }

    /**
     * Builds and shows the form for a new pay (existing null) or for changing one; Cancel, back, a
     * finished Delete prompt and a successful Save all end in onDone. Choices changed inside
     * lambdas live in one-element arrays, since lambdas can only capture effectively final locals.
     */
    private static void editPay(Activity activity, SalaryRepository repository, String subjectKey,
                                SalaryPay existing, Runnable onDone) {
        LinearLayout body = box(activity);

        // In the choice list below, index 1 means all subjects and index 0 just this subject.
        boolean[] allSubjects = {existing != null && existing.forAllSubjects()};
        TextView forField = row(activity, "For: " + (allSubjects[0] ? "all subjects" : subjectKey));
        forField.setOnClickListener(v -> new AppPrompt(activity)
                .setTitle("Pay for")
                .setSingleChoiceItems(new String[]{subjectKey, "All subjects"},
                        allSubjects[0] ? 1 : 0, (d, which) -> {
                            allSubjects[0] = which == 1;
                            forField.setText("For: " + (allSubjects[0] ? "all subjects" : subjectKey));
                            d.dismiss();
                        })
                .setNegativeButton("Cancel", null)
                .show());
        body.addView(forField);

        // A new pay defaults to day 01 of the current month: the first eight characters of today's
        // ISO date keep the year and month with their dashes.
        String[] from = {existing != null ? existing.effectiveFrom
                : today().substring(0, 8) + "01"};
        TextView fromField = row(activity, "From: " + HolidayDialogs.pretty(from[0]));
        // The picker opens on the current choice, and a picked date replaces both it and the row
        // text.
        fromField.setOnClickListener(v -> pickDate(activity, from[0], date -> {
            from[0] = date;
            fromField.setText("From: " + HolidayDialogs.pretty(from[0]));
        }));
        body.addView(fromField);

        // The salary cycle's first day; null is the calendar month.
        Integer[] cycleDay = {existing != null && existing.cycleStartDay != null
                && existing.cycleStartDay != 1 ? existing.cycleStartDay : null};
        TextView cycleView = row(activity, cycleText(cycleDay[0]));
        cycleView.setOnClickListener(v -> {
            // One choice per day of the month, the 1st first.
            String[] labels = new String[31];
            for (int day = 1; day <= 31; day++) {
                labels[day - 1] = cycleChoice(day);
            }
            new AppPrompt(activity)
                    .setTitle("Salary cycle starts on")
                    .setSingleChoiceItems(labels, cycleDay[0] != null ? cycleDay[0] - 1 : 0,
                            (d, which) -> {
                                // Index 0 maps back to null, never to 1, so this picker only
                                // stores calendar months as null; index 24 gives 25.
                                cycleDay[0] = which == 0 ? null : which + 1;
                                cycleView.setText(cycleText(cycleDay[0]));
                                d.dismiss();
                            })
                    .setNegativeButton("Cancel", null)
                    .show();
        });
        body.addView(cycleView);

        RadioGroup type = new RadioGroup(activity);
        RadioButton monthly = radio(activity, "Monthly salary");
        RadioButton daily = radio(activity, "Daily wage");
        RadioButton hourly = radio(activity, "Hourly wage");
        type.addView(monthly);
        type.addView(daily);
        type.addView(hourly);
        body.addView(type);

        TextInputLayout amountField = number(activity, "Salary a month", true);
        EditText amount = amountField.getEditText();
        body.addView(amountField);
        // Hours a day is shown only for hourly pays (describeType hides it otherwise), and save
        // reads it only then.
        TextInputLayout hoursField = number(activity, "Hours a day without In / Out time "
                + "(e.g. 8)", true);
        EditText hoursPerDay = hoursField.getEditText();
        body.addView(hoursField);
        TextInputLayout overtimeField = number(activity, "Overtime pay an hour (empty: "
                + "not paid)", true);
        EditText overtimePay = overtimeField.getEditText();
        body.addView(overtimeField);

        TextView explanation = note(activity, "");
        body.addView(explanation);

        TextView leaveLabel = note(activity, "Paid leave:");
        body.addView(leaveLabel);
        // One checkbox per LEAVES entry, checked when the existing pay already counts that kind as
        // paid.
        CheckBox[] paidLeave = new CheckBox[LEAVES.length];
        for (int i = 0; i < LEAVES.length; i++) {
            paidLeave[i] = AppPrompt.checkBox(activity, null);
            paidLeave[i].setText(LEAVE_NAMES[i]);
            paidLeave[i].setChecked(existing != null && existing.paidLeave.contains(LEAVES[i]));
            body.addView(paidLeave[i]);
        }

        CheckBox lateRule = AppPrompt.checkBox(activity, null);
        lateRule.setText("Take off an amount for each late day");
        body.addView(lateRule);
        LinearLayout lateFields = new LinearLayout(activity);
        lateFields.setOrientation(LinearLayout.VERTICAL);
        // Amount, start time and grace sit in lateFields so the whole block shows or hides with
        // one visibility change.
        TextInputLayout lateField = number(activity, "Amount for a late day", true);
        EditText lateAmount = lateField.getEditText();
        lateFields.addView(lateField);

        // Minutes after midnight, or null when only the day's shift sets the start.
        Integer[] workStart = {existing != null && existing.late != null
                ? existing.late.startMinute : null};
        TextView startField = row(activity, startText(workStart[0]));
        startField.setOnClickListener(v -> new AppPrompt(activity)
                .setTitle("Work starts at")
                .setItems(new String[]{"Set a time", "Only the day's shift"}, (d, which) -> {
                    if (which == 1) {
                        workStart[0] = null;
                        startField.setText(startText(null));
                        return;
                    }
                    // With no time set the picker opens at 9:00, i.e. 540 minutes; a stored 570
                    // opens at 9:30.
                    int minute = workStart[0] != null ? workStart[0] : 9 * 60;
                    new TimePickerDialog(activity, (picker, hour, min) -> {
                        // The picked time is stored as hour * 60 + min, e.g. 13:05 gives 785.
                        workStart[0] = hour * 60 + min;
                        startField.setText(startText(workStart[0]));
                    }, minute / 60, minute % 60, DateFormat.is24HourFormat(activity)).show();
                })
                .show());
        lateFields.addView(startField);

        // Grace has no decimal flag, so whole minutes are typed; save still checks that it parses
        // as an int.
        TextInputLayout graceField = number(activity, "Grace minutes (e.g. 10)", false);
        EditText grace = graceField.getEditText();
        lateFields.addView(graceField);
        lateFields.addView(note(activity, "Late: the day's first Punch In is after the "
                + "start of the day's shift (else the time above) plus the grace minutes. "
                + "Only present working days with a Punch In are checked."));
        body.addView(lateFields);

        // Prefill comes before the late block's visibility is set below, so that block opens
        // visible when the pay has a late rule.
        if (existing != null) {
            amount.setText(plain(existing.amount));
            if (existing.hoursPerDayMinutes != null) {
                // Stored minutes become hours with 2 decimals, e.g. 450 becomes 7.50, shown by
                // plain as 7.5.
                hoursPerDay.setText(plain(BigDecimal.valueOf(existing.hoursPerDayMinutes)
                        .divide(BigDecimal.valueOf(60), 2, RoundingMode.HALF_UP)));
            }
            if (existing.overtimePerHour != null) {
                overtimePay.setText(plain(existing.overtimePerHour));
            }
            if (existing.late != null) {
                lateRule.setChecked(true);
                lateAmount.setText(plain(existing.late.amount));
                grace.setText(String.valueOf(existing.late.graceMinutes));
            }
        }

        // Fits the amount hint, the hours field's visibility and the explanation to the chosen
        // type.
        Runnable describeType = () -> {
            boolean perHour = hourly.isChecked();
            AppPrompt.hint(amount, monthly.isChecked() ? "Salary a month"
                    : perHour ? "Pay an hour" : "Pay a day");
            hoursField.setVisibility(perHour ? View.VISIBLE : View.GONE);
            explanation.setText(monthly.isChecked()
                    ? "A day is worth the salary ÷ the days of its cycle (a calendar month "
                    + "unless a cycle is set above), so a full cycle pays one salary. Paid: "
                    + "present days, half days (half), weekly offs, paid holidays, paid leave. "
                    + "Not paid: absent days, unpaid leave, days with nothing marked."
                    : perHour
                    ? "Paid: the time punched in and out, paid breaks included. A present "
                    + "day without punches, a paid holiday and paid leave get the hours a "
                    + "day. Not paid: weekly offs, absent days."
                    : "Paid: present days, half days (half), paid holidays, paid leave. "
                    + "Not paid: weekly offs, absent days, unpaid leave, days with nothing "
                    + "marked.");
            // These two sentences follow the type's text whichever type is chosen.
            explanation.append(" Overtime entered for a day is paid at the overtime pay."
                    + " A day marked Holiday is paid unless its holiday in Settings is unpaid.");
        };
        // The listener is set before the initial check so choosing the starting type can already
        // update the texts; the run below does it once more in any case.
        type.setOnCheckedChangeListener((group, checked) -> describeType.run());
        // A new pay starts as monthly; an existing pay that is neither monthly nor daily selects
        // hourly.
        if (existing == null || existing.type == SalaryPay.Type.MONTHLY) {
            monthly.setChecked(true);
        } else if (existing.type == SalaryPay.Type.DAILY) {
            daily.setChecked(true);
        } else {
            hourly.setChecked(true);
        }
        describeType.run();

        lateFields.setVisibility(lateRule.isChecked() ? View.VISIBLE : View.GONE);
        lateRule.setOnCheckedChangeListener((b, checked) ->
                lateFields.setVisibility(checked ? View.VISIBLE : View.GONE));

        // Save gets a null listener here; its real listener is put on the button after create, so
        // a failed check returns early and the dialog stays open.
        AppPrompt prompt = new AppPrompt(activity)
                .setIcon(R.drawable.ic_tune)
                .setTitle(existing == null ? "Add a pay" : "Change pay")
                .setView(body)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", (d, w) -> onDone.run())
                .setOnCancelListener(d -> onDone.run());
        if (existing != null) {
            // Delete hands onDone to confirmDelete, which runs it whatever the answer.
            prompt.setNeutralButton("Delete", (d, w) -> confirmDelete(activity,
                    "Delete this pay? Its days will be paid by the pay before it, or"
                            + " at the calculator's rates.",
                    () -> repository.deletePay(existing.id), onDone));
        }
        AlertDialog dialog = prompt.create();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            SalaryPay.Type chosen = monthly.isChecked() ? SalaryPay.Type.MONTHLY
                    : daily.isChecked() ? SalaryPay.Type.DAILY : SalaryPay.Type.HOURLY;
            // salary is required: null means empty or invalid, and the field already shows the
            // error. overtime and hoursADay are optional: null means empty, BAD means invalid.
            // Comparing with == works because parse returns the BAD instance itself.
            BigDecimal salary = parse(amount, true);
            BigDecimal overtime = parse(overtimePay, false);
            // For monthly and daily pays the hours field is ignored and null is passed on.
            BigDecimal hoursADay = chosen == SalaryPay.Type.HOURLY ? parse(hoursPerDay, false) : null;
            if (salary == null || overtime == BAD || hoursADay == BAD) {
                return;
            }
            Set<AttendanceStatus> leaves = EnumSet.noneOf(AttendanceStatus.class);
            for (int i = 0; i < LEAVES.length; i++) {
                if (paidLeave[i].isChecked()) {
                    leaves.add(LEAVES[i]);
                }
            }
            SalaryPay.LateRule late = null;
            if (lateRule.isChecked()) {
                BigDecimal latePer = parse(lateAmount, true);
                if (latePer == null) {
                    return;
                }
                int graceMinutes;
                try {
                    // An empty grace field means 0; text that isn't an int, e.g. 7.5, sets the
                    // error and stops the save.
                    graceMinutes = grace.getText().toString().trim().isEmpty() ? 0
                            : Integer.parseInt(grace.getText().toString().trim());
                } catch (NumberFormatException e) {
                    grace.setError("Enter whole minutes");
                    return;
                }
                late = new SalaryPay.LateRule(workStart[0], graceMinutes, latePer);
            }
            // Hours become whole minutes rounded half up: 7.5 gives 450, and 8.333 gives 499.98,
            // then 500.
            Integer hoursPerDayMinutes = hoursADay == null ? null
                    : hoursADay.multiply(BigDecimal.valueOf(60)).setScale(0, RoundingMode.HALF_UP).intValue();
            SalaryPay draft = SalaryPay.draft(from[0], chosen, salary, overtime,
                    hoursPerDayMinutes, leaves, late);
            if (existing != null) {
                // Keeps the existing pay's id, subject, half-day factor, timestamps and rules and
                // takes every other field from the form, so saving updates that pay rather than
                // adding one.
                draft = new SalaryPay(existing.id, existing.subjectId, draft.effectiveFrom,
                        draft.type, draft.amount, draft.overtimePerHour, draft.hoursPerDayMinutes,
                        existing.halfDayFactorMilli, draft.paidLeave, draft.late,
                        existing.createdAt, existing.updatedAt).withRules(existing.rules);
            }
            boolean forAll = allSubjects[0];
            // The cycle choice is applied last, on top of either draft.
            SalaryPay changed = draft.withCycle(cycleDay[0]);
            // forAll and changed are effectively final locals, so the write lambda run on the
            // worker can capture them.
            save(activity, dialog, () -> repository.savePay(subjectKey, forAll, changed),
                    onDone);
        });
        dialog.show();
    }

    // Whether the activity can no longer show anything.
    static boolean gone(Activity activity) {
        return activity.isFinishing() || activity.isDestroyed();
    }

    // The text shown for a repository problem.
    static String message(SalaryRepository.Problem problem) {
        // A problem without a case of its own, such as UNAVAILABLE from a failed delete, gets the
        // default text.
        switch (problem) {
            case NOT_READY:
                return "This subject is still being set up. Please try again in a few seconds.";
            case AMOUNT:
                return "Enter an amount more than 0.";
            case DECIMALS:
                return "Too many decimals: at most 4 for a pay and 2 for an advance,"
                        + " deduction or bonus.";
            case TOO_LARGE:
                return "That amount is too large.";
            case HOURS:
                return "Hours a day must be more than 0 and at most 24.";
            case GRACE:
                return "Grace minutes must be 0 to 720.";
            case DATE:
                return "That isn't a date this app can use.";
            case DATE_TAKEN:
                return "Another pay for the same subjects starts that day."
                        + " Change that one instead.";
            case NOTE:
                return "A note is at most 60 characters.";
            case NOT_FOUND:
                return "That no longer exists.";
            case CYCLE:
                return "A salary cycle starts on a day from 1 to 31.";
            case INVALID_PF:
                return "Check the PF settings: they can't be used for this pay.";
            default:
                return "Salary 2.0 isn't available on this phone right now.";
        }
    }

    private static void confirmDelete(Activity activity, String message, Op delete,
                                      Runnable onDone) {
        // Either answer, and cancelling, ends with onDone.
        new AppPrompt(activity)
                .setMessage(message)
                .setPositiveButton("Delete", (dialog, which) -> WORK.execute(() -> {
                    // A thrown delete counts as UNAVAILABLE, so the user still sees a message.
                    SalaryRepository.Problem problem;
                    try {
                        problem = delete.run();
                    } catch (RuntimeException e) {
                        problem = SalaryRepository.Problem.UNAVAILABLE;
                    }
                    final SalaryRepository.Problem result = problem;
                    activity.runOnUiThread(() -> {
                        if (gone(activity)) {
                            return;
                        }
                        // null means the delete worked; onDone runs after either toast, unlike in
                        // save.
                        Toast.makeText(activity, result == null ? "Deleted."
                                : message(result), Toast.LENGTH_SHORT).show();
                        onDone.run();
                    });
                }))
                .setNegativeButton("Cancel", (dialog, which) -> onDone.run())
                .setOnCancelListener(dialog -> onDone.run())
                .show();
    }

    // Runs a write off the main thread: on success closes the dialog and calls
    // onDone, otherwise says what went wrong and leaves the dialog open.
    private static void save(Activity activity, AlertDialog dialog, Op write, Runnable onDone) {
        WORK.execute(() -> {
            SalaryRepository.Problem problem;
            // failed separates a thrown write from a returned Problem: both leave the dialog open,
            // but with different messages.
            boolean failed;
            try {
                problem = write.run();
                failed = false;
            } catch (RuntimeException e) {
                problem = null;
                failed = true;
            }
            final boolean didFail = failed;
            final SalaryRepository.Problem result = problem;
            activity.runOnUiThread(() -> {
                if (gone(activity)) {
                    return;
                }
                if (didFail) {
                    Toast.makeText(activity, "Couldn't save. Please try again.",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (result != null) {
                    Toast.makeText(activity, message(result), Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(activity, "Saved.", Toast.LENGTH_SHORT).show();
                // Only on success is the dialog dismissed and onDone called.
                dialog.dismiss();
                onDone.run();
            });
        });
    }

    /**
     * One line per pay for the list, e.g. "from <date>, monthly 30,000, cycle 25th to 24th,
     * overtime 150/h"; amounts keep up to 4 decimals in the default locale's number pattern.
     */
    static String describe(SalaryPay pay) {
        StringBuilder line = new StringBuilder("from ").append(HolidayDialogs.pretty(pay.effectiveFrom))
                .append(", ").append(typeName(pay.type).toLowerCase(Locale.ROOT))
                .append(' ').append(money(4).format(pay.amount));
        // A cycle starting on day 1 is the calendar month and is left out; a start of 25 reads
        // "cycle 25th to 24th".
        if (pay.cycleStart() != 1) {
            line.append(", cycle ").append(ordinal(pay.cycleStart()))
                    .append(" to ").append(ordinal(pay.cycleStart() - 1));
        }
        if (pay.overtimePerHour != null) {
            line.append(", overtime ").append(money(4).format(pay.overtimePerHour)).append("/h");
        }
        if (pay.late != null) {
            line.append(", late -").append(money(4).format(pay.late.amount));
        }
        if (!pay.paidLeave.isEmpty()) {
            // Only whether any leave is paid is shown, not which kinds.
            line.append(", paid leave");
        }
        return line.toString();
    }

    private static String typeName(SalaryPay.Type type) {
        return type == SalaryPay.Type.MONTHLY ? "Monthly"
                : type == SalaryPay.Type.DAILY ? "Daily" : "Hourly";
    }

    // An English ordinal: "1st", "2nd", "11th", "21st" ...
    static String ordinal(int day) {
        String suffix;
        // 11, 12 and 13 (and 111 to 113) take "th" even though they end in 1, 2 or 3; 21 takes
        // "st", 22 "nd", 103 "rd".
        if (day % 100 >= 11 && day % 100 <= 13) {
            suffix = "th";
        } else {
            switch (day % 10) {
                case 1: suffix = "st"; break;
                case 2: suffix = "nd"; break;
                case 3: suffix = "rd"; break;
                default: suffix = "th"; break;
            }
        }
        return day + suffix;
    }

    static String cycleText(Integer startDay) {
        // null and 1 both mean calendar months. Starts from 29 to 31 add a note for short months,
        // e.g. 31 reads "the 31st to the 30th; a month without the 31st starts on its last day".
        return startDay == null || startDay == 1
                ? "Salary cycle: calendar months, the 1st to the end (tap to change)"
                : "Salary cycle: the " + ordinal(startDay) + " to the "
                + ordinal(startDay - 1)
                + (startDay >= 29 ? "; a month without the "
                        + ordinal(startDay) + " starts on its last day" : "")
                + " (tap to change)";
    }

    // The picker label for a cycle start day.
    static String cycleChoice(int day) {
        // Day 1 reads as calendar months; e.g. day 30 reads "30th to the 29th (or the month's last
        // day)".
        return day == 1 ? "1st: calendar months"
                : ordinal(day) + " to the " + ordinal(day - 1)
                        + (day >= 29 ? " (or the month's last day)" : "");
    }

    // Names the salary cycle ending in the shown month, when there is one.
    static void cycleLabel(Activity activity, String subjectKey, Calendar month,
                           Labelled labelled) {
        // Year and month are read on the calling thread, so the task works from these ints and not
        // from the Calendar.
        int year = month.get(Calendar.YEAR);
        int monthNumber = month.get(Calendar.MONTH) + 1;
        SalaryRepository repository = new SalaryRepository(activity.getApplicationContext());
        WORK.execute(() -> {
            SalaryCycle cycle = null;
            try {
                cycle = repository.cycleEndingIn(subjectKey, year, monthNumber);
            } catch (RuntimeException e) {
            }
            // When no cycle ends in that month or the query throws, nothing is posted and the
            // callback is never called.
            if (cycle == null) {
                return;
            }
            String label = "Salary for " + HolidayDialogs.pretty(cycle.from) + " - "
                    + HolidayDialogs.pretty(cycle.to);
            activity.runOnUiThread(() -> {
                if (!gone(activity)) {
                    labelled.label(label);
                }
            });
        });
    }

    interface Labelled {
        void label(String phrase);
    }

    interface Earned {
        /**
         * cycle is the day-and-month label of a resolved cycle, or null for a month used as is.
         */
        void earned(BigDecimal amount, String cycle);
    }

    interface MonthsEarned {
        void earned(BigDecimal[] amounts); // null: nothing to show for that month
    }

    /**
     * What earnedIn hands back: the earned amount and the cycle label, which is null outside a
     * cycle.
     */
    private static final class Earning {
        final BigDecimal amount;
        final String cycle;

        Earning(BigDecimal amount, String cycle) {
            this.amount = amount;
            this.cycle = cycle;
        }
    }

    // An inclusive ISO date range; monthOrCycle ranges become the salary cycle
    // ending in the shown month when there is one.
    static final class Range {
        final String from;
        final String to;
        /**
         * True only for ranges made by monthOrCycle; year and month are set only then and are what
         * resolved looks up.
         */
        final boolean monthOrCycle;
        final int year;
        final int month;
        // Set only on a range resolved to a salary cycle.
        final boolean cycle;

        Range(String from, String to) {
            // A plain range: resolved returns it as is, and it is never flagged as a cycle.
            this(from, to, false, 0, 0, false);
        }

        private Range(String from, String to, boolean monthOrCycle, int year, int month,
                      boolean cycle) {
            this.from = from;
            this.to = to;
            this.monthOrCycle = monthOrCycle;
            this.year = year;
            this.month = month;
            this.cycle = cycle;
        }

        /**
         * The whole calendar month of the given Calendar; getActualMaximum gives its real last
         * day, e.g. 29 for February in a leap year.
         */
        static Range month(Calendar month) {
            int year = month.get(Calendar.YEAR);
            int monthNumber = month.get(Calendar.MONTH) + 1;
            int lastDay = month.getActualMaximum(Calendar.DAY_OF_MONTH);
            return new Range(Codes.isoDate(year, monthNumber, 1),
                    Codes.isoDate(year, monthNumber, lastDay));
        }

        static Range monthOrCycle(Calendar month) {
            Range calendarMonth = month(month);
            // Keeps the calendar month as from and to; resolved falls back to it when no cycle
            // ends in that month.
            return new Range(calendarMonth.from, calendarMonth.to, true,
                    month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1, false);
        }

        Range resolved(SalaryRepository repository, String subjectKey) {
            // Plain and already resolved ranges come back unchanged, so resolving a result again
            // makes no further query.
            if (!monthOrCycle) {
                return this;
            }
            SalaryCycle cycle = repository.cycleEndingIn(subjectKey, year, month);
            // The result is never monthOrCycle; with no cycle it is the calendar month with cycle
            // false.
            return cycle == null ? new Range(from, to)
                    : new Range(cycle.from, cycle.to, false, 0, 0, true);
        }
    }

    interface Picked {
        void picked(String isoDate);
    }

    interface Result {
        /**
         * breakdown is null when there is nothing to show.
         */
        void shown(SalaryBreakdown breakdown);
    }

    interface Op {
        /**
         * Returns null on success or the Problem to report; it may throw, and save and
         * confirmDelete catch that.
         */
        SalaryRepository.Problem run();
    }

    // The salary summary: the total, then smaller lines for what makes it up.
    // Money shows at most 2 decimals.
    static CharSequence text(SalaryBreakdown breakdown) {
        // Totals and part amounts use at most 2 decimals, while the pay rates inside part lines
        // keep up to 4.
        DecimalFormat money = money(2);
        SpannableStringBuilder text = new SpannableStringBuilder("Salary amount : "
                + money.format(breakdown.total));
        List<String> lines = new ArrayList<>();
        // Days paid at the calculator's rates are listed only when they have days or an amount.
        if (breakdown.oldRateDays.signum() != 0 || breakdown.oldRateAmount.signum() != 0) {
            lines.add("Rates above"
                    + (breakdown.firstPayDate != null
                    ? ", before " + HolidayDialogs.pretty(breakdown.firstPayDate) : "") + ": "
                    + days(breakdown.oldRateDays) + ", "
                    + money.format(breakdown.oldRateAmount));
        }
        for (SalaryBreakdown.PayPart part : breakdown.parts) {
            lines.add(typeName(part.pay.type) + " " + money(4).format(part.pay.amount)
                    + (part.pay.forAllSubjects() ? " (all subjects)" : "") + ", "
                    + HolidayDialogs.pretty(part.from) + (part.from.equals(part.to) ? ""
                            : " to " + HolidayDialogs.pretty(part.to)) + ": "
                    + (part.paidMinutes != null ? hours(part.paidMinutes)
                    : days(part.paidDays)) + ", "
                    + money.format(part.amount));
        }
        if (breakdown.overtimeHours.signum() != 0) {
            lines.add("Overtime: " + decimal(breakdown.overtimeHours) + " h, "
                    + money.format(breakdown.overtimeAmount));
        }
        if (breakdown.unpaidOvertimeHours.signum() != 0) {
            lines.add("Overtime of a pay without an overtime rate: "
                    + decimal(breakdown.unpaidOvertimeHours) + " h, not paid");
        }
        if (breakdown.lateDays > 0) {
            lines.add("Late: " + breakdown.lateDays + " day"
                    + (breakdown.lateDays == 1 ? "" : "s") + ", -"
                    + money.format(breakdown.lateAmount));
        }
        // The adjustments line joins only the non-zero sums with " · ", e.g. "Advances -500 ·
        // Bonuses +200".
        if (breakdown.hasAdjustments()) {
            lines.add("Earned: " + money.format(breakdown.earned));
            StringBuilder adjustments = new StringBuilder();
            append(adjustments, "Advances -", breakdown.advances, money);
            append(adjustments, "Deductions -", breakdown.deductions, money);
            append(adjustments, "Bonuses +", breakdown.bonuses, money);
            append(adjustments, "Reimbursements +", breakdown.reimbursements, money);
            // otherAdjustments is a count, written as "N not counted".
            if (breakdown.otherAdjustments > 0) {
                adjustments.append(adjustments.length() == 0 ? "" : " · ")
                        .append(breakdown.otherAdjustments).append(" not counted");
            }
            lines.add(adjustments.toString());
        }
        if (breakdown.daysWithoutHours > 0) {
            lines.add(breakdown.daysWithoutHours + " paid "
                    + (breakdown.daysWithoutHours == 1 ? "day" : "days")
                    + " without Punch In/Out: set hours a day in the pay to pay them");
        }
        if (breakdown.openPunchDays > 0) {
            lines.add("A Punch In without Punch Out is paid once it ends");
        }
        if (breakdown.unreadableOvertime > 0 || breakdown.unreadableDays > 0) {
            lines.add("Not counted: "
                    + (breakdown.unreadableDays > 0
                        ? breakdown.unreadableDays + " unreadable "
                            + (breakdown.unreadableDays == 1 ? "day" : "days") : "")
                    + (breakdown.unreadableDays > 0 && breakdown.unreadableOvertime > 0
                        ? ", " : "")
                    + (breakdown.unreadableOvertime > 0
                        ? breakdown.unreadableOvertime + " unreadable overtime" : ""));
        }
        if (!lines.isEmpty()) {
            // descriptionStart marks the end of the total, so the 0.62 size span covers only the
            // lines added here and the total keeps its size.
            int descriptionStart = text.length();
            for (String line : lines) {
                text.append('\n').append(line);
            }
            text.setSpan(new RelativeSizeSpan(0.62f), descriptionStart, text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    private static void append(StringBuilder line, String name, BigDecimal amount,
                               DecimalFormat money) {
        // Zero sums are skipped, and a separator is added only after a first entry.
        if (amount.signum() == 0) {
            return;
        }
        line.append(line.length() == 0 ? "" : " · ").append(name)
                .append(money.format(amount));
    }

    private static String days(BigDecimal days) {
        // compareTo ignores scale, so 1.00 reads "1 day" while 0.5 reads "0.5 days".
        return decimal(days) + (days.compareTo(BigDecimal.ONE) == 0 ? " day" : " days");
    }

    // A pay worked in minutes reads back in hours: "336 h 0 min", not days.
    private static String hours(BigDecimal totalMinutes) {
        // Minutes are rounded half up to whole ones first, e.g. 125.5 gives 126, read as "2 h 6
        // min".
        long minutes = totalMinutes.setScale(0, RoundingMode.HALF_UP).longValue();
        return minutes / 60 + " h " + minutes % 60 + " min";
    }

    private static String decimal(BigDecimal value) {
        // Up to two decimals with no trailing zeros, e.g. 7.50 shows as 7.5 and 8 as 8.
        return new DecimalFormat("0.##").format(value);
    }

    private static String plain(BigDecimal value) {
        // Drops trailing zeros without scientific notation, e.g. 30000.0000 becomes 30000, not
        // 3E+4.
        return value.stripTrailingZeros().toPlainString();
    }

    private static DecimalFormat money(int maxDecimals) {
        // A fresh format per call in the default locale's pattern, capped at maxDecimals fraction
        // digits.
        DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(maxDecimals);
        return format;
    }

    // A typed rate as a decimal; zero when it isn't a finite number.
    static BigDecimal typedRate(String text) {
        String value = text == null ? "" : text.trim();
        // The whole text must match NUMBER: "12.5" and "1e3" pass, while ".5", "5.", "NaN" and hex
        // floats give zero.
        if (!value.matches(NUMBER)) {
            return BigDecimal.ZERO;
        }
        float rate = Float.parseFloat(value);
        // A matching text can still overflow a float, e.g. "1e50" parses to Infinity and gives
        // zero.
        if (!Float.isNaN(rate) && !Float.isInfinite(rate)) {
            // String.valueOf keeps the float's short decimal text, so "12.5" stays 12.5.
            return new BigDecimal(String.valueOf(rate));
        }
        return BigDecimal.ZERO;
    }

    /**
     * A sentinel told apart by identity: parse returns this very object for an invalid optional
     * field.
     */
    private static final BigDecimal BAD = new BigDecimal("-1");

    // A non-negative decimal, with the error set on the field otherwise: null
    // when empty or invalid in a required field, BAD when invalid in an
    // optional one, null when an optional field is empty.
    private static BigDecimal parse(EditText field, boolean required) {
        String text = field.getText().toString().trim();
        if (text.isEmpty()) {
            if (required) {
                field.setError("Enter an amount");
            }
            return null;
        }
        try {
            // BigDecimal accepts exponents such as 1E3, and zero passes; only negative values are
            // turned away.
            BigDecimal value = new BigDecimal(text);
            if (value.signum() < 0) {
                field.setError("Enter an amount more than 0");
                return required ? null : BAD;
            }
            return value;
        } catch (NumberFormatException e) {
            field.setError("Enter a number");
            return required ? null : BAD;
        }
    }

    private static TextInputLayout number(Activity activity, String hint, boolean decimal) {
        TextInputLayout field = AppPrompt.field(activity, hint,
                InputType.TYPE_CLASS_NUMBER
                        | (decimal ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
        // Input is capped at 18 characters.
        field.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
        return field;
    }

    static RadioButton radio(Activity activity, String text) {
        RadioButton radio = AppPrompt.radio(activity, text);
        // A generated id lets the RadioGroup keep only one of its buttons checked.
        radio.setId(View.generateViewId());
        return radio;
    }

    static LinearLayout box(Activity activity) {
        // Side padding of 12 dp, with none at the top or bottom.
        int gap = dp(activity, 12);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(gap, 0, gap, 0);
        return body;
    }

    static TextView note(Activity activity, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        view.setTypeface(AppPrompt.font(activity));
        view.setTextColor(ContextCompat.getColor(activity, R.color.text_secondary));
        int gap = dp(activity, 8);
        int vertical = dp(activity, 6);
        view.setPadding(gap, vertical, gap, vertical);
        view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        return view;
    }

    // A tappable row of text with the theme's ripple.
    static TextView row(Activity activity, String label) {
        TextView row = new TextView(activity);
        row.setText(label);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setTypeface(AppPrompt.font(activity));
        row.setTextColor(ContextCompat.getColor(activity, R.color.text_primary));
        int gap = dp(activity, 10);
        int side = dp(activity, 8);
        row.setPadding(side, gap, side, gap);
        TypedValue ripple = new TypedValue();
        // When the ripple attribute can't be resolved, the row keeps no background but stays
        // clickable.
        if (activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)) {
            row.setBackgroundResource(ripple.resourceId);
        }
        row.setFocusable(true);
        row.setClickable(true);
        row.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        return row;
    }

    // The late rule's work start, in minutes after midnight, or the day's shift when null.
    private static String startText(Integer minute) {
        // Formats the minutes as hh:mm with Locale.US digits, e.g. 570 shows 09:30.
        return minute == null ? "Work starts at: the day's shift only (tap to set a time)"
                : String.format(Locale.US, "Work starts at %02d:%02d, when the day's shift"
                                + " has no start (tap to change)",
                        minute / 60, minute % 60);
    }

    static int dp(Activity activity, int value) {
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 12 dp at density 2.75
        // gives 33.5, cast to 33.
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    static String today() {
        // Today's ISO date in the device's default time zone, at the moment of the call.
        return WorkTimeRepository.isoDate(System.currentTimeMillis(), TimeZone.getDefault());
    }
}
