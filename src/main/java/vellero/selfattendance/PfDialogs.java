/*
 * Builds the PF screens: the settings dialog, the breakdown of one month, the month-by-month
 * history dialog and the one-line summary of a pay's rules. In edit, a refresh runnable re-derives
 * which fields are visible from the radio groups and the EPS box. The Save handler turns the
 * fields into a PfRules, checks it, and only then closes the dialog and hands the rules to the
 * callback. history keeps the shown year and month in an array; each change computes that whole
 * month on a shared single background thread and posts the result to fillMonth on the UI thread.
 * Each field's caption wrapper is kept in its tag so show can hide both together.
 */
package vellero.selfattendance;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vellero.selfattendance.domain.PfRules;
import vellero.selfattendance.domain.PfSummary;
import vellero.selfattendance.domain.SalaryBreakdown;
import vellero.selfattendance.domain.SalaryPay;
import vellero.selfattendance.repository.SalaryRepository;

/** The PF screens: the settings dialog and the per-month history view. */
final class PfDialogs {

    /**
     * summary also reuses this text after "Statutory: ", so the dialog note and the rules summary
     * always match.
     */
    static final String STATUTORY_HELP =
            "Employee 12%, employer 12% (8.33% of it to the pension, EPS), on wages up to the ceiling: 15,000, and 25,000 from 17 Sep 2026.";

    static final String WAGES_HELP =
            "PF wages are usually Basic + DA, not the whole salary. Use a percent of the pay, or a fixed monthly wage.";

    /**
     * One worker thread shared by every history dialog, so month calculations run one at a time in
     * the order asked. When months are flipped quickly, the results are posted in that same order,
     * and the last one, which matches the header, is what stays on screen.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    private PfDialogs() {
    }

    /** Receives the rules once they are saved. */
    interface Saved {
        void rules(PfRules rules);
    }

    /** The PF settings for a pay. A fixed monthly wage is offered only for monthly pays. */
    static void edit(Activity activity, PfRules existing, SalaryPay.Type type, Saved saved) {
        // A pay with no rules starts from the statutory ones. The enabled flag of what comes back
        // is not final: PfRulesSection.settingsSaved re-applies its own switch.
        PfRules start = existing == null ? PfRules.statutory() : existing.withEnabled(true);

        LinearLayout body = PromptParts.box(activity);
        body.addView(PromptParts.intro(activity, "Worked out for each calendar month and taken off the salary (the "
                + "employee's share and VPF). The employer's share is shown, not taken off."));

        body.addView(PromptParts.label(activity, "Settings"));
        RadioGroup mode = PromptParts.segmented(activity, new String[]{"Statutory", "Custom"},
                start.isStatutory() ? 0 : 1);
        body.addView(mode, PromptParts.segmentedParams(activity));
        TextView statutoryHelp = PromptParts.note(activity, STATUTORY_HELP);
        body.addView(statutoryHelp);

        LinearLayout customBox = new LinearLayout(activity);
        customBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(customBox);

        // The wages PF is worked out on.
        customBox.addView(PromptParts.label(activity, "PF wages"));
        // Only monthly pays get the fixed option. The fixed button is preselected only when the
        // pay is monthly and the stored basis is fixed; for example, a non-monthly pay with a
        // stored fixed basis opens on "% of pay".
        RadioGroup basis = PromptParts.segmented(activity, type == SalaryPay.Type.MONTHLY
                ? new String[]{"% of pay", "Fixed monthly"} : new String[]{"% of pay"},
                start.basis == PfRules.Basis.FIXED_MONTHLY && type == SalaryPay.Type.MONTHLY ? 1 : 0);
        customBox.addView(basis, PromptParts.segmentedParams(activity));
        // field adds a captioned wrapper to customBox and returns only the EditText. Both percent
        // and fixed wage fields are always built; refresh decides which one is seen.
        EditText wagePercent = field(activity, customBox, "Percent of the pay", PfRules.percent(start.wagePercentMilli));
        EditText fixedWage = field(activity, customBox, "Monthly PF wages",
                start.fixedWage == null ? "" : start.fixedWage.stripTrailingZeros().toPlainString());
        CheckBox includeOvertime = check(activity, customBox, "Include overtime pay", start.includeOvertime);
        customBox.addView(PromptParts.note(activity, WAGES_HELP));

        // Rates.
        customBox.addView(PromptParts.label(activity, "Rates (%)"));
        EditText employeeRate = field(activity, customBox, "Employee", PfRules.percent(start.employeeRateMilli));
        EditText employerRate = field(activity, customBox, "Employer", PfRules.percent(start.employerRateMilli));
        CheckBox splitEps = check(activity, customBox, "Part of the employer's share to the pension (EPS)", start.eps);
        EditText epsRate = field(activity, customBox, "Pension (EPS)", PfRules.percent(start.epsRateMilli));
        EditText vpfRate = field(activity, customBox, "Voluntary PF (VPF)", PfRules.percent(start.vpfRateMilli));

        // The ceiling.
        customBox.addView(PromptParts.label(activity, "Wage ceiling"));
        // The button is picked by the enum ordinal and read back through Ceiling.values()[picked],
        // so these labels must stay in the enum's declaration order. Index 1 is the custom
        // ceiling, as refresh and the Save handler both assume.
        RadioGroup ceiling = PromptParts.segmented(activity, new String[]{"Statutory", "Your own", "None"},
                start.ceiling.ordinal());
        customBox.addView(ceiling, PromptParts.segmentedParams(activity));
        EditText customCeiling = field(activity, customBox, "Ceiling",
                start.customCeiling == null ? "" : start.customCeiling.stripTrailingZeros().toPlainString());
        customBox.addView(PromptParts.note(activity, "The pension (EPS) is never worked out on more than "
                + "the statutory ceiling."));

        // Stays hidden until say puts a message in it; it is never hidden again while the dialog
        // is open.
        TextView error = PromptParts.note(activity, "");
        error.setTextColor(ContextCompat.getColor(activity, R.color.absent));
        error.setVisibility(View.GONE);
        body.addView(error);

        // Recomputes every visibility from the current choices. It runs on each radio or checkbox
        // change, and once at the end of the setup so the first look matches start.
        Runnable refresh = () -> {
            boolean custom = PromptParts.picked(mode) == 1;
            customBox.setVisibility(custom ? View.VISIBLE : View.GONE);
            statutoryHelp.setVisibility(custom ? View.GONE : View.VISIBLE);

            // The fixed basis only counts for monthly pays, the same test the Save handler uses,
            // so a hidden choice can never take effect.
            boolean fixed = type == SalaryPay.Type.MONTHLY && PromptParts.picked(basis) == 1;
            show(wagePercent, !fixed);
            show(fixedWage, fixed);
            includeOvertime.setVisibility(fixed ? View.GONE : View.VISIBLE);
            show(epsRate, splitEps.isChecked());
            show(customCeiling, PromptParts.picked(ceiling) == 1);
        };
        mode.setOnCheckedChangeListener((group, id) -> refresh.run());
        basis.setOnCheckedChangeListener((group, id) -> refresh.run());
        ceiling.setOnCheckedChangeListener((group, id) -> refresh.run());
        splitEps.setOnCheckedChangeListener((button, on) -> refresh.run());
        refresh.run();

        // Save gets a null listener here and a real one after show. That keeps the dialog open
        // when the input is invalid, because the replaced click handler dismisses only on success.
        AppPrompt prompt = new AppPrompt(activity)
                .setTitle("PF settings")
                .setIcon(R.drawable.ic_calculate_salary)
                .setView(body)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", null);
        AlertDialog dialog = prompt.create();
        dialog.show();
        Button accept = prompt.getButton(AlertDialog.BUTTON_POSITIVE);
        // The button is looked up after show. If it is not found, Save does nothing.
        if (accept != null) {
            accept.setOnClickListener(unused -> {
                PfRules chosen;
                // Statutory ignores every custom field, even ones that were edited.
                if (PromptParts.picked(mode) == 0) {
                    chosen = PfRules.statutory();
                } else {
                    boolean fixed = type == SalaryPay.Type.MONTHLY && PromptParts.picked(basis) == 1;
                    // A negative result from PfRules.milli is what the check below treats as an
                    // unreadable or out-of-range percent.
                    int wageMilli = PfRules.milli(text(wagePercent));
                    int employeeMilli = PfRules.milli(text(employeeRate));
                    int employerMilli = PfRules.milli(text(employerRate));
                    // With the EPS split off, the earlier EPS rate is carried over unchanged, so
                    // it comes back if the split is turned on again.
                    int epsMilli = splitEps.isChecked() ? PfRules.milli(text(epsRate)) : start.epsRateMilli;
                    // An empty VPF field means no VPF rather than an error.
                    int vpfMilli = text(vpfRate).isEmpty() ? 0 : PfRules.milli(text(vpfRate));

                    // The wage percent is checked only for the percent basis. The fixed basis
                    // keeps start.wagePercentMilli, so a bad entry in that hidden field is
                    // ignored.
                    if ((!fixed && wageMilli < 0) || employeeMilli < 0 || employerMilli < 0
                            || epsMilli < 0 || vpfMilli < 0) {
                        say(error, "Enter each rate as a percent from 0 to 100, e.g. 12 or 8.33.");
                        return;
                    }
                    // amount gives null for an empty, non-positive or over-precise entry. That
                    // null goes into PfRules, whose problem check runs next.
                    BigDecimal wage = fixed ? amount(text(fixedWage)) : null;
                    int picked = PromptParts.picked(ceiling);
                    BigDecimal custom = picked == 1 ? amount(text(customCeiling)) : null;
                    // Overtime is forced off for a fixed wage, because the checkbox is hidden then
                    // and may still hold an older value.
                    chosen = new PfRules(true,
                            fixed ? PfRules.Basis.FIXED_MONTHLY : PfRules.Basis.EARNED_PERCENT,
                            fixed ? start.wagePercentMilli : wageMilli, wage,
                            !fixed && includeOvertime.isChecked(),
                            employeeMilli, employerMilli, splitEps.isChecked(), epsMilli, vpfMilli,
                            PfRules.Ceiling.values()[picked], custom);
                }

                // Validation comes before dismissal, so the callback only ever receives rules with
                // no problem for this pay type.
                String problem = chosen.problem(type);
                if (problem != null) {
                    say(error, problem);
                    return;
                }
                dialog.dismiss();
                saved.rules(chosen);
            });
        }
    }

    /**
     * Builds a single-line decimal number field with a caption above it, both inside a wrapper
     * that is added to parent. The hint doubles as caption and content description.
     */
    private static EditText field(Activity activity, LinearLayout parent, String hint, String value) {
        EditText field = new EditText(activity);
        field.setHint(hint);
        field.setContentDescription(hint);
        field.setText(value);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        field.setTextColor(ContextCompat.getColor(activity, R.color.text_primary));
        field.setBackgroundResource(R.drawable.edit_text_background);
        int pad = AppPrompt.dp(activity, 12);
        field.setPadding(pad, AppPrompt.dp(activity, 10), pad, AppPrompt.dp(activity, 10));

        // The caption sits above the field; the two are shown and hidden together.
        TextView caption = PromptParts.note(activity, hint);
        LinearLayout group = new LinearLayout(activity);
        group.setOrientation(LinearLayout.VERTICAL);
        group.addView(caption);
        LinearLayout.LayoutParams width = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = AppPrompt.dp(activity, 8);
        width.setMargins(margin, 0, margin, AppPrompt.dp(activity, 4));
        group.addView(field, width);
        parent.addView(group);
        // Remember the wrapper so it can be hidden with the field.
        field.setTag(group);
        return field;
    }

    /** Adds the per-day share of one month to {@code body}: what is deducted and what the employer pays. */
    static void fillMonth(Context context, LinearLayout body, PfSummary month) {
        // A null month comes from history when the calculation failed or gave nothing; either way
        // the empty state is shown.
        if (month == null || month.months.isEmpty()) {
            body.addView(PromptParts.empty(context, R.drawable.ic_calculate_salary,
                    "No PF this month. PF is worked out for pays that have it turned on in Salary rules."));
            return;
        }
        // Only the first month is shown; history always asks for a range inside one calendar
        // month.
        PfSummary.Month m = month.months.get(0);
        body.addView(line(context, "PF wages", money(context, m.wages)));
        body.addView(line(context, "Contributions on", money(context, m.contributionWages)));
        // An empty note means no ceiling applied, so no line is added.
        if (!m.ceilingNote.isEmpty()) {
            body.addView(PromptParts.note(context, "Ceiling: " + m.ceilingNote
                    + (m.split ? ". Worked out in parts, each for its share of the month." : ".")));
        }
        body.addView(PromptParts.label(context, "Taken off the salary"));
        body.addView(line(context, "Employee PF", money(context, m.employee)));
        // The VPF row appears only when non-zero, while the employee row always appears.
        if (m.vpf.signum() != 0) {
            body.addView(line(context, "Voluntary PF (VPF)", money(context, m.vpf)));
        }
        body.addView(PromptParts.label(context, "Paid by the employer"));
        body.addView(line(context, "Employer PF (EPF)", money(context, m.employerEpf)));
        body.addView(line(context, "Pension (EPS)", money(context, m.eps)));
        body.addView(PromptParts.note(context, "The employer also pays EDLI and admin charges (0.5% each), "
                + "not shown. Amounts are rounded to the rupee for the month."));

        // Each paid day of the month: employee's part / employer's part.
        body.addView(PromptParts.label(context, "Each day's share (estimates)"));
        int days = 0;
        // days may hold entries outside this month. Only keys starting with the month's key and
        // days with non-zero wages are listed and counted.
        for (Map.Entry<String, PfSummary.Day> entry : month.days.entrySet()) {
            PfSummary.Day d = entry.getValue();
            if (!entry.getKey().startsWith(m.month) || d.wages.signum() == 0) {
                continue;
            }
            days++;
            // The left figure is everything taken off for the day (employee plus VPF); the right
            // is the employer's EPF plus EPS.
            String value = money(context, d.employee.add(d.vpf)) + "  /  "
                    + money(context, d.employerEpf.add(d.eps));
            body.addView(line(context, HolidayDialogs.pretty(d.date), value));
        }
        if (days == 0) {
            body.addView(PromptParts.note(context, "No paid days yet."));
        } else {
            body.addView(PromptParts.note(context,
                    "Employee / employer, for each paid day. They add up to the month."));
        }
    }

    /** Opens the PF history: one month at a time, starting with the current one. */
    static void history(Activity activity, String payId) {
        // Single-element arrays let the click lambdas change the month and reach the runnable. The
        // month is kept 1-based (Calendar.MONTH + 1), and the previous/next wrap logic relies on
        // that.
        int[] month = new int[2]; // year, month
        Calendar now = Calendar.getInstance();
        month[0] = now.get(Calendar.YEAR);
        month[1] = now.get(Calendar.MONTH) + 1;

        LinearLayout body = PromptParts.box(activity);
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView previous = PromptParts.link(activity, "‹ Previous");
        TextView current = new TextView(activity);
        current.setGravity(Gravity.CENTER);
        current.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        current.setTypeface(AppPrompt.font(activity), Typeface.BOLD);
        current.setTextColor(ContextCompat.getColor(activity, R.color.text_primary));
        current.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        TextView next = PromptParts.link(activity, "Next ›");
        previous.setContentDescription("Previous month");
        next.setContentDescription("Next month");
        header.addView(previous);
        header.addView(current, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(next);
        body.addView(header);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        body.addView(content);

        Runnable[] show = new Runnable[1];
        show[0] = () -> {
            // Zero-padded year-month key. For example, year 2025 and month 3 give "2025-03", and
            // the range runs from "2025-03-01" to "2025-03-31".
            String key = String.format(Locale.US, "%04d-%02d", month[0], month[1]);
            current.setText(monthName(month[0], month[1]));
            content.removeAllViews();
            content.addView(PromptParts.note(activity, "Working it out…"));
            // The repository, weekly off days and today are all gathered on the UI thread before
            // the work is handed to the background thread.
            SalaryRepository repository = new SalaryRepository(activity.getApplicationContext());
            Set<Integer> offDays = AttendanceReminderReceiver.getWeeklyOffDays(activity);
            String today = SalaryDialogs.today();
            String from = key + "-01";
            String to = key + String.format(Locale.US, "-%02d", daysInMonth(month[0], month[1]));
            // Extra amounts of zero are passed, so only the pay itself is worked out. A
            // RuntimeException is swallowed and leaves calculated null, which fillMonth shows as
            // "No PF this month".
            WORK.execute(() -> {
                SalaryBreakdown calculated = null;
                try {
                    calculated = repository.calculate(payId, from, to, BigDecimal.ZERO, BigDecimal.ZERO,
                            offDays, today);
                } catch (RuntimeException ignored) {
                }
                final SalaryBreakdown breakdown = calculated;
                activity.runOnUiThread(() -> {
                    // The result is dropped if the activity is closing, so no views are filled for
                    // a screen that is going away.
                    if (activity.isFinishing()) return;
                    content.removeAllViews();
                    fillMonth(activity, content, breakdown == null ? null : breakdown.pf);
                });
            });
        };
        previous.setOnClickListener(v -> {
            // Month 1 steps back to month 12 of the previous year; Next does the mirror step from
            // 12 to month 1 of the next year.
            if (--month[1] == 0) {
                month[1] = 12;
                --month[0];
            }
            show[0].run();
        });
        next.setOnClickListener(v -> {
            if (++month[1] == 13) {
                month[1] = 1;
                ++month[0];
            }
            show[0].run();
        });

        // The dialog is shown before the first run, so the "Working it out…" note appears inside a
        // visible dialog.
        new AppPrompt(activity)
                .setTitle("PF history")
                .setIcon(R.drawable.ic_calculate_salary)
                .setView(body)
                .setPositiveButton("Close", null)
                .show();
        show[0].run();
    }

    private static CheckBox check(Activity activity, LinearLayout parent, String label, boolean checked) {
        CheckBox box = new CheckBox(activity);
        box.setText(label);
        box.setChecked(checked);
        box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        box.setTextColor(ContextCompat.getColor(activity, R.color.text_primary));
        box.setMinHeight(AppPrompt.dp(activity, 44));
        parent.addView(box);
        return box;
    }

    private static TextView line(Context context, String label, String value) {
        TextView row = PromptParts.note(context, label + ":  " + value);
        row.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        return row;
    }

    /**
     * Groups thousands and shows at most two decimals, dropping trailing zeros; for example,
     * 1234.50 becomes "1,234.5". The chosen currency's symbol and a space go in front, or nothing
     * if no currency is chosen.
     */
    static String money(Context context, BigDecimal amount) {
        Currencies.Currency currency = Currencies.chosen(context);
        DecimalFormat format = new DecimalFormat("#,##0.##");
        return (currency == null ? "" : currency.symbol + " ") + format.format(amount);
    }

    /**
     * clear() resets the fields left from getInstance(), and month - 1 converts to Calendar's
     * 0-based months. The name follows the device locale.
     */
    private static String monthName(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(calendar.getTime());
    }

    /**
     * Gives the last day used for the range's end; for example, year 2024 and month 2 give 29.
     */
    private static int daysInMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private static String text(EditText field) {
        return field.getText().toString().trim();
    }

    /**
     * Commas are stripped first, so "1,500.50" parses as 1500.50. Zero, negative values or more
     * than two decimals (for example "12.345") give null, as does unparseable text.
     */
    private static BigDecimal amount(String text) {
        try {
            BigDecimal value = new BigDecimal(text.replace(",", ""));
            return value.signum() > 0 && value.scale() <= 2 ? value : null;
        } catch (RuntimeException bad) {
            return null;
        }
    }

    /**
     * Shows the message and also announces it, so a screen reader user hears why Save did nothing.
     */
    private static void say(TextView error, String message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
        error.announceForAccessibility(message);
    }

    /**
     * Hides or shows the wrapper kept in the tag, so the caption follows its field.
     */
    private static void show(EditText field, boolean visible) {
        ((View) field.getTag()).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The summary line for the Salary rules section. */
    static String summary(PfRules rules) {
        // Null or disabled rules give the same "Off" line. PfRulesSection.summaryText adds the
        // would-be settings for disabled rules.
        if (rules == null || !rules.enabled) {
            return "Off. Turn it on to work out the employee's and employer's PF from this pay.";
        }
        if (rules.isStatutory()) {
            return "Statutory: " + STATUTORY_HELP;
        }
        // Built piece by piece: the rates, EPS only when split, VPF only when above zero, then the
        // basis and the ceiling, ending with a full stop.
        StringBuilder text = new StringBuilder("Custom: employee ")
                .append(PfRules.percent(rules.employeeRateMilli)).append("%, employer ")
                .append(PfRules.percent(rules.employerRateMilli)).append('%');
        if (rules.eps) {
            text.append(" (").append(PfRules.percent(rules.epsRateMilli)).append("% to EPS)");
        }
        if (rules.vpfRateMilli > 0) {
            text.append(", VPF ").append(PfRules.percent(rules.vpfRateMilli)).append('%');
        }
        text.append(rules.basis == PfRules.Basis.FIXED_MONTHLY
                ? ", on a fixed monthly wage of " + plain(rules.fixedWage)
                : ", on " + PfRules.percent(rules.wagePercentMilli) + "% of the pay"
                        + (rules.includeOvertime ? " with overtime" : ""));
        text.append(rules.ceiling == PfRules.Ceiling.NONE ? ", no ceiling"
                : rules.ceiling == PfRules.Ceiling.CUSTOM
                        ? ", up to " + plain(rules.customCeiling) : ", up to the statutory ceiling");
        return text.append('.').toString();
    }

    private static String plain(BigDecimal amount) {
        // A null amount gives an empty string, so the summary still builds if the fixed wage or
        // custom ceiling is missing.
        return amount == null ? "" : new DecimalFormat("#,##0.##").format(amount);
    }
}
