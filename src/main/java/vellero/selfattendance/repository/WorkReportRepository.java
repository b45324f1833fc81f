/*
 * Builds work reports for one subject or a group of subjects. For each subject it picks a date
 * range (the salary cycle ending in a month, the plain month, all months or given dates), walks
 * the days to count marks, work time, overtime and day options, then adds salary lines from a pay
 * breakdown or, failing that, from the screen's per-day rate. build merges these per-subject
 * results into a WorkReport.Builder, and buildAll turns a detailed group request into one build
 * per subject. Most reads sit in try blocks that catch RuntimeException, so a failed read leaves
 * its part out instead of stopping the report.
 */
package vellero.selfattendance.repository;

import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import vellero.selfattendance.data.store.LegacyDays;
import vellero.selfattendance.data.store.StoreSubject;
import vellero.selfattendance.data.store.SubjectDbStore;
import vellero.selfattendance.domain.AttendanceDay;
import vellero.selfattendance.domain.AttendanceStatus;
import vellero.selfattendance.domain.AttendanceSummary;
import vellero.selfattendance.domain.Codes;
import vellero.selfattendance.domain.DayOption;
import vellero.selfattendance.domain.DayWorkTime;
import vellero.selfattendance.domain.Holiday;
import vellero.selfattendance.domain.SalaryAdjustment;
import vellero.selfattendance.domain.SalaryBreakdown;
import vellero.selfattendance.domain.SalaryCycle;
import vellero.selfattendance.domain.SalaryPay;
import vellero.selfattendance.domain.SalarySummary;
import vellero.selfattendance.domain.ShiftInfo;
import vellero.selfattendance.domain.SummaryRange;
import vellero.selfattendance.domain.WorkReport;
import vellero.selfattendance.domain.WorkScheduleRule;

/**
 * Builds the work report: the days' marks, the work time and the salary,
 * for one subject or for several.
 */
public final class WorkReportRepository {

    /**
     * How the range is chosen.
     */
    public enum Range {
        /**
         * Uses the request's year and month: the salary cycle ending in that month when there is
         * one, otherwise the calendar month.
         */
        MONTH,
        /**
         * Leaves the dates open, so the days come from the stored marks and punches.
         */
        ALL_MONTHS,
        /**
         * Uses request.from to request.to, both ISO dates, inclusive.
         */
        DATES
    }

    /**
     * Source of the subject record, the holidays and the work schedule rules read for the days.
     */
    private final SubjectDbStore store;

    private final AttendanceRepository attendance;
    private final DayOptionsRepository dayOptions;
    private final WorkTimeRepository work;
    private final ShiftRepository shifts;
    private final SalaryRepository salaries;

    public WorkReportRepository(Context context) {
        // The attendance repository comes from the shared accessor; the other repositories are
        // built new for this instance.
        this.attendance = Repositories.attendance(context);
        this.store = SubjectDbStore.get(context);
        this.work = new WorkTimeRepository(context);
        this.shifts = new ShiftRepository(context);
        this.salaries = new SalaryRepository(context);
        this.dayOptions = new DayOptionsRepository(context);
    }

    /**
     * An amount cut to two places, the way the calculator shows it.
     */
    static BigDecimal calculatorAmount(float value) {
        // Rounds to at most two places with DecimalFormat's default half-even mode and no
        // grouping, e.g. 1234.567f gives "1234.57". The US symbols keep the point a '.', which the
        // BigDecimal string constructor needs in order to parse the result.
        DecimalFormat format = new DecimalFormat(
                "0.##", DecimalFormatSymbols.getInstance(Locale.US));
        return new BigDecimal(format.format(value));
    }

    /**
     * A shallow copy: subjects, parts and appWideOffDays stay shared with the original, which is
     * enough because buildAll changes only subject on the copy.
     */
    private static Request copyOf(Request request) {
        Request copy = new Request();
        copy.subject = request.subject;
        copy.subjects = request.subjects;
        copy.range = request.range;
        copy.detailed = request.detailed;
        copy.year = request.year;
        copy.month = request.month;
        copy.from = request.from;
        copy.to = request.to;
        copy.parts = request.parts;
        copy.appWideOffDays = request.appWideOffDays;
        copy.today = request.today;
        copy.nowUtcMs = request.nowUtcMs;
        copy.perDay = request.perDay;
        copy.perHour = request.perHour;
        return copy;
    }

    /**
     * Counts one day's mark into the right type's bucket, and returns the
     * word the report writes for it.
     *
     * <p>A day without a mark counts as a holiday or a weekly off when one
     * falls on it.</p>
     */
    static String count(WorkReport.Totals totals, AttendanceStatus status,
                        Holiday holiday, boolean weeklyOff) {
        // Each mark adds to at most one counter. An unmarked ordinary day and any status the
        // switch doesn't list add nothing.
        switch (status) {
            case PRESENT:
                totals.present++;
                return "Present";
            case HALF_DAY:
                totals.halfDays++;
                return "Half day";
            case ABSENT:
                totals.absent++;
                return "Absent";
            case PRIVILEGED_LEAVE:
            case CASUAL_LEAVE:
            case SICK_LEAVE:
            case OTHER_LEAVE: {
                String type;
                // The four leave cases share one branch, so the label is picked here and doubles
                // as the key in leaveByType.
                if (status == AttendanceStatus.PRIVILEGED_LEAVE) {
                    type = "Privileged leave";
                } else if (status == AttendanceStatus.CASUAL_LEAVE) {
                    type = "Casual leave";
                } else if (status == AttendanceStatus.SICK_LEAVE) {
                    type = "Sick leave";
                } else {
                    type = "Other leave";
                }
                totals.leave++;
                // The first leave of a type starts the count at 1, e.g. two sick leave days give
                // leave 2 and leaveByType {"Sick leave"=2}.
                Integer got = totals.leaveByType.get(type);
                totals.leaveByType.put(type, got == null ? 1 : got + 1);
                return type;
            }
            case HOLIDAY:
                totals.holidays++;
                return "Holiday";
            case WEEK_OFF:
                totals.weeklyOffs++;
                return "Weekly off";
            case NOT_SET:
            case NONE:
                // A holiday takes precedence over a weekly off on the same unmarked day.
                if (holiday != null) {
                    totals.holidays++;
                    return "Holiday";
                }
                if (weeklyOff) {
                    totals.weeklyOffs++;
                    return "Weekly off";
                }
                // An unmarked working day shows an empty status.
                return "";
            default:
                return "Can't be read";
        }
    }

    /**
     * A number of days with its unit.
     */
    private static String days(BigDecimal value) {
        // compareTo, not equals, so a scale difference doesn't matter: 1.00 gives "1 day" and 0.5
        // gives "0.5 days".
        return decimal(value) + (value.compareTo(BigDecimal.ONE) == 0 ? " day" : " days");
    }

    /**
     * Reads each day of the range: counts its mark, work time, overtime and
     * options, and with detail adds a line for the day.
     */
    private void days(String subjectName, Request request, Subject result, boolean detail) {
        // Keys the subject's attendance rows by ISO date, reads the holidays, schedule rules,
        // punches and day choices, then counts each date of the range through count, the work time
        // and the options. Only the single-subject report passes detail, so only it gets the
        // per-day lines.
        Map<String, AttendanceDay> byDate = new HashMap<>();
        List<AttendanceDay> month = attendance.getDays(subjectName);
        for (AttendanceDay day : month) {
            // Rows that have no stored row, no month or no day number can't be placed on a date
            // and are skipped.
            if (!day.hasRow() || day.monthYear == null || day.day == null) {
                continue;
            }
            String isoDate = LegacyDays.exactIsoDate(day.monthYear, day.day);
            // When two rows map to the same date, the first one read wins.
            if (isoDate == null || byDate.containsKey(isoDate)) {
                continue;
            }
            byDate.put(isoDate, day);
        }

        List<Holiday> holidays = Collections.emptyList();
        List<WorkScheduleRule> rules = Collections.emptyList();
        Map<String, WorkTimeRepository.InOut> punches = new HashMap<>();
        Map<String, DayOptionsRepository.DayChoice> choices = new HashMap<>();
        String subjectId = null;
        try {
            StoreSubject subject = store.subjectNamed(subjectName);
            if (subject == null) {
                // With no stored subject, the holidays and rules stay empty and subjectId stays
                // null, so no holiday badge is found.
                result.workTimeAvailable = false;
            } else {
                subjectId = subject.id;
                holidays = store.getHolidays();
                rules = store.getWorkScheduleRules();
                punches.putAll(work.inOutByDay(subjectName));
                // The choices have their own catch so that a failure there keeps the punches and
                // holidays already read.
                try {
                    choices.putAll(dayOptions.choices(subjectName));
                } catch (RuntimeException e) {
                    // The choices didn't read: the days go out without them.
                }
            }
        } catch (RuntimeException e) {
            // The store didn't open: the day badges and the days worked drop out, the classification does not.
            result.workTimeAvailable = false;
            // Everything the outer try may have filled is reset, so no day gets data read only
            // partly before the failure.
            subjectId = null;
            holidays = Collections.emptyList();
            rules = Collections.emptyList();
            punches.clear();
        }

        // ISO dates sort lexically in date order, so the TreeSet both orders the days and drops
        // repeats.
        TreeSet<String> dates = new TreeSet<>();
        // With a range, every day from..to is listed even without a row; if from is after to, the
        // loop adds nothing.
        if (result.from != null && result.to != null) {
            String date = result.from;
            while (date.compareTo(result.to) <= 0) {
                dates.add(date);
                date = DaysOffRepository.plusDays(date, 1);
            }
        } else {
            // Without a range, only dates that have a mark or a punch appear.
            dates.addAll(byDate.keySet());
            dates.addAll(punches.keySet());
        }

        for (String isoDate : dates) {
            AttendanceDay day = byDate.get(isoDate);
            // A date with no row counts as NONE, so count can still mark it a holiday or weekly
            // off.
            AttendanceStatus status = day == null ? AttendanceStatus.NONE : day.status;
            Holiday holiday = subjectId == null
                    ? null : BusinessSettingsRepository.holidayOn(holidays, subjectId, isoDate);
            boolean weeklyOff = DaysOffRepository.weeklyOff(rules, subjectId, isoDate, request.appWideOffDays);
            String statusText = count(result.totals, status, holiday, weeklyOff);

            WorkTimeRepository.InOut inOut = punches.get(isoDate);
            List<String> punchList = new ArrayList<>();
            boolean open = false;
            DayWorkTime worked = null;
            // Work time is read only for days with a Punch In; a missing Punch Out leaves the day
            // open and its punch reads like "09:00-".
            if (inOut != null && inOut.inMinute != null) {
                open = inOut.outMinute == null;
                punchList.add(hhmm(inOut.inMinute) + "-"
                        + (open ? "" : hhmm(inOut.outMinute)));
                // A null result from safeDayOn leaves this day out of every work-time total below.
                worked = safeDayOn(subjectName, isoDate, request.nowUtcMs);
            }
            if (worked != null) {
                result.totals.atWorkMinutes += worked.atWorkMinutes;
                result.totals.breakMinutes += worked.breakMinutes();
                result.totals.workMinutes += worked.workMinutes();
                result.totals.extraMinutes += worked.extraMinutes();
                result.totals.shortMinutes += worked.shortMinutes();
                // daysWorked counts days with positive work minutes, whatever the mark says.
                if (worked.workMinutes() > 0) {
                    result.totals.daysWorked++;
                }
            }

            BigDecimal overtime = null;
            boolean overtimeUnreadable = false;
            // day can't be null here: a date without a row has status NONE, never PRESENT.
            if (status == AttendanceStatus.PRESENT && day.overtime) {
                overtime = SalaryCalculator.hours(day.overtimeHours);
                // A null from SalaryCalculator.hours is flagged on the day line and kept out of
                // the total.
                if (overtime == null) {
                    // The overtime value couldn't be read: flag it, and
                    // total only what was read.
                    overtimeUnreadable = true;
                } else {
                    result.totals.overtimeHours = result.totals.overtimeHours.add(overtime);
                }
            }

            DayOptionsRepository.DayChoice choice = choices.get(isoDate);
            if (choice != null) {
                // A choice can carry an option and a work mode; each one present is counted under
                // its own name, so a day with both adds one to each.
                DayOption[] chosen = {choice.option, choice.workMode};
                for (DayOption option : chosen) {
                    if (option == null) {
                        continue;
                    }
                    Integer got = result.totals.optionCounts.get(option.name);
                    result.totals.optionCounts.put(option.name, got == null ? 1 : got + 1);
                }
            }

            if (detail) {
                String shift = null;
                // The shift is shown only for days worked.
                if (subjectId != null
                        && (status == AttendanceStatus.PRESENT
                        || status == AttendanceStatus.HALF_DAY)) {
                    // The shift is read one day at a time, and a failure drops only this day's
                    // shift.
                    try {
                        ShiftInfo info = this.shifts.dayShift(subjectName, isoDate);
                        shift = info == null ? null : info.name;
                    } catch (RuntimeException e) {
                        // The shift didn't read: the day goes out without it.
                        shift = null;
                    }
                }
                // A day without work time shows zeros and a null required time, not a missing
                // line.
                result.days.add(new WorkReport.Day(
                        isoDate, statusText,
                        holiday == null ? null : holiday.name,
                        shift, day == null ? null : LegacyDays.note(day.note), punchList, open,
                        worked == null ? 0 : worked.atWorkMinutes,
                        worked == null ? 0 : worked.breakMinutes(),
                        worked == null ? 0 : worked.workMinutes(),
                        worked == null ? null : worked.requiredMinutes,
                        worked == null ? 0 : worked.extraMinutes(),
                        worked == null ? 0 : worked.shortMinutes(),
                        overtime,
                        overtimeUnreadable,
                        choice == null ? null : choice.names()));
            }
        }
    }

    /**
     * At most two places, no grouping, US point, e.g. 7.50 gives "7.5".
     */
    private static String decimal(BigDecimal value) {
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US))
                .format(value);
    }

    private static String hhmm(int minuteOfDay) {
        // Minute of day 545 gives "09:05".
        return String.format(Locale.US, "%02d:%02d", minuteOfDay / 60, minuteOfDay % 60);
    }

    private static String hoursText(BigDecimal minutes) {
        // Minutes are rounded half-up to whole minutes before the split, e.g. 125.5 gives 126 and
        // then "2 h 6 min".
        long total = minutes.setScale(0, RoundingMode.HALF_UP).longValue();
        return (total / 60) + " h " + (total % 60) + " min";
    }

    /**
     * The day string the stores work on: the day of the month, then the
     * legacy month and year.
     */
    static String legacyDate(String isoDate) {
        // The day of the month is parsed to an int so its leading zero drops, e.g. "2026-03-05"
        // gives "5 " followed by the legacy month and year.
        return Integer.parseInt(isoDate.substring(8, 10)) + " "
                + WorkTimeRepository.legacyMonthYear(isoDate);
    }

    /**
     * An amount the way it is read: thousands grouped, up to the given
     * places, no trailing zeros.
     */
    private static String money(BigDecimal amount, int places) {
        // setMaximumFractionDigits overrides the pattern's two places, e.g. money(1234567.891, 2)
        // gives "1,234,567.89", while rates use four places.
        DecimalFormat format = new DecimalFormat(
                "#,##0.##", DecimalFormatSymbols.getInstance(Locale.US));
        format.setMaximumFractionDigits(places);
        return format.format(amount);
    }

    /**
     * The month's caption, as the stores keep it.
     */
    static String monthYear(int year, int month) {
        // The caption is taken from the first day of the month through the same conversion the
        // stores use.
        return WorkTimeRepository.legacyMonthYear(Codes.isoDate(year, month, 1));
    }

    /**
     * The breakdown with Provident Fund taken out when the report leaves
     * the PF part out.
     */
    private static SalaryBreakdown pfAsChosen(SalaryBreakdown breakdown, Request request) {
        // A null parts set keeps PF; it is taken out only when parts is given and lacks PF.
        if (breakdown != null && request.parts != null
                && !request.parts.contains(WorkReport.Part.PF)) {
            return breakdown.withoutPf();
        }
        return breakdown;
    }

    /**
     * Prints the Provident Fund lines: what is taken off the employee's pay
     * and what the employer pays above it.
     */
    private static void pfLines(SalaryBreakdown breakdown, Subject result) {
        // A breakdown without PF, or with nothing in it, prints no PF lines.
        if (breakdown.pf == null || !breakdown.pf.any()) {
            return;
        }
        // The employee share is negated because it lowers the net; the note shows when only part
        // of a month is covered.
        result.salary.add(new WorkReport.SalaryLine(
                "Employee PF, taken off the net salary"
                        + (breakdown.pf.wholeMonths ? "" : " (these days' share of the month)"),
                breakdown.pf.employee.negate()));
        if (breakdown.pf.vpf.signum() != 0) {
            result.salary.add(new WorkReport.SalaryLine(
                    "Voluntary PF (VPF), taken off the net salary",
                    breakdown.pf.vpf.negate()));
        }
        // The employer line carries no amount, so it shows the employer's part in text only.
        result.salary.add(new WorkReport.SalaryLine(
                "Employer PF " + money(breakdown.pf.employerEpf, 2)
                        + " + pension (EPS) " + money(breakdown.pf.eps, 2)
                        + ", paid by the employer", null));
    }

    /**
     * "1 Nov 2026" from an ISO date.
     */
    public static String pretty(String isoDate) {
        // The calendar and the formatter both use UTC, so the day can't shift across a time zone;
        // clear() zeroes the time fields.
        GregorianCalendar calendar = new GregorianCalendar(
                TimeZone.getTimeZone("UTC"), Locale.ENGLISH);
        calendar.clear();
        // Calendar months count from zero, hence the minus 1, e.g. "2026-11-01" gives "1 Nov
        // 2026".
        calendar.set(Integer.parseInt(isoDate.substring(0, 4)),
                Integer.parseInt(isoDate.substring(5, 7)) - 1,
                Integer.parseInt(isoDate.substring(8, 10)));
        SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(calendar.getTime());
    }

    /**
     * The day's work time, or null when it can't be read.
     */
    private DayWorkTime safeDayOn(String subjectName, String isoDate, long nowUtcMs) {
        // Lets the days loop go on when one day's work time fails to read.
        try {
            return this.work.dayOn(subjectName, isoDate, nowUtcMs);
        } catch (RuntimeException e) {
            // A failed read drops this day's work time, not the whole report.
            return null;
        }
    }

    /**
     * The salary: from the pay breakdown when there is one for the report,
     * otherwise from the per-day rate the screen sent.
     */
    private void salary(String subjectName, Request request, Subject result, SummaryRange monthRange) {
        // Going through String.valueOf keeps the float's short decimal form, e.g. 0.1f gives 0.1
        // and not the long binary expansion new BigDecimal(float) would give.
        BigDecimal perDay = new BigDecimal(String.valueOf(request.perDay));
        BigDecimal perHour = new BigDecimal(String.valueOf(request.perHour));

        SalaryBreakdown breakdown = null;
        try {
            // The breakdown covers result.from to result.to, which stay null for all months.
            breakdown = salaries.calculate(subjectName, result.from, result.to,
                    perDay, perHour, request.appWideOffDays, request.today);
        } catch (RuntimeException e) {
            // A failed read: it falls to the per-day rate of the screen below.
            breakdown = null;
        }
        breakdown = pfAsChosen(breakdown, request);
        // The breakdown is used when it carries the pay setup (salary2) or the range is a salary
        // cycle. A cycle has no monthRange, so a cycle whose breakdown failed ends on the no-rate
        // line below.
        if (breakdown != null && (breakdown.salary2 || result.cycle)) {
            salary2(breakdown, result);
            // The adjustments dated within the range.
            try {
                List<SalaryAdjustment> all = this.salaries.adjustments(subjectName);
                if (all != null) {
                    for (SalaryAdjustment done : all) {
                        // Both bounds are inclusive, and a null bound leaves that side open.
                        if (result.from != null && done.isoDate.compareTo(result.from) < 0) {
                            continue;
                        }
                        if (result.to != null && done.isoDate.compareTo(result.to) > 0) {
                            continue;
                        }
                        result.adjustments.add(done);
                    }
                }
            } catch (RuntimeException e) {
                // The adjustments didn't read: the report goes out without them.
            }
            // The per-day fallback below is skipped once the breakdown has written the salary.
            return;
        }

        // A zero or negative rate, or a range with no attendance summary, gives one explanatory
        // line and leaves earned and net null.
        if (request.perDay <= 0f || monthRange == null) {
            result.salary.add(new WorkReport.SalaryLine(
                    "No salary rate is set (calendar menu, Calculate salary)", null));
            return;
        }
        AttendanceSummary sums = attendance.getSummary(subjectName, monthRange);
        // The per-day and per-hour rates are applied to the attendance summary of monthRange.
        SalarySummary summary = SalarySummary.of(sums, request.perDay, request.perHour);
        result.salary.add(new WorkReport.SalaryLine(
                "Present days " + decimal(new BigDecimal(String.valueOf(summary.paidDays)))
                        + " x " + money(perDay, 4) + " a day", null));
        if (summary.overtimeHours != 0f) {
            result.salary.add(new WorkReport.SalaryLine(
                    "Overtime " + decimal(new BigDecimal(String.valueOf(summary.overtimeHours)))
                            + " h x " + money(perHour, 4) + " an hour", null));
        }
        // The summary's failure marks days that couldn't be read and are missing from the amount.
        if (sums.failure != null) {
            result.salary.add(new WorkReport.SalaryLine(
                    "Some days couldn't be read and aren't counted", null));
        }
        result.earned = calculatorAmount(summary.amount);
        // This path reads no adjustments, so the net equals what was earned.
        result.net = result.earned;
    }

    /**
     * The salary lines of a pay breakdown: the old rates, each pay, overtime,
     * lateness, unread values and PF, and the totals.
     */
    private static void salary2(SalaryBreakdown breakdown, Subject result) {
        // The old-rate line shows when either its days or its amount is nonzero.
        if (breakdown.oldRateDays.signum() != 0 || breakdown.oldRateAmount.signum() != 0) {
            result.salary.add(new WorkReport.SalaryLine(
                    "At the calculator's rates"
                            + (breakdown.firstPayDate == null ? ""
                            : ", before " + pretty(breakdown.firstPayDate))
                            + ": " + days(breakdown.oldRateDays),
                    breakdown.oldRateAmount));
        }
        for (SalaryBreakdown.PayPart part : breakdown.parts) {
            // Any pay type other than monthly or daily is labelled hourly.
            String type = part.pay.type == SalaryPay.Type.MONTHLY
                    ? "Monthly"
                    : part.pay.type == SalaryPay.Type.DAILY ? "Daily" : "Hourly";
            result.salary.add(new WorkReport.SalaryLine(
                    type + " " + money(part.pay.amount, 4)
                            + (part.pay.forAllSubjects() ? " (all subjects)" : "")
                            + ", " + pretty(part.from)
                            + (part.from.equals(part.to) ? "" : " to " + pretty(part.to))
                            + ": "
                            + (part.paidMinutes != null
                            ? hoursText(part.paidMinutes) : days(part.paidDays)),
                    part.amount));
        }
        if (breakdown.overtimeHours.signum() != 0) {
            result.salary.add(new WorkReport.SalaryLine(
                    "Overtime: " + decimal(breakdown.overtimeHours) + " h",
                    breakdown.overtimeAmount));
        }
        if (breakdown.unpaidOvertimeHours.signum() != 0) {
            result.salary.add(new WorkReport.SalaryLine(
                    "Overtime of a pay without an overtime rate: "
                            + decimal(breakdown.unpaidOvertimeHours) + " h, not paid", null));
        }
        // The lateness amount is negated because it is taken off.
        if (breakdown.lateDays > 0) {
            result.salary.add(new WorkReport.SalaryLine(
                    "Late: " + breakdown.lateDays
                            + (breakdown.lateDays == 1 ? " day" : " days"),
                    breakdown.lateAmount.negate()));
        }
        if (breakdown.daysWithoutHours > 0) {
            result.salary.add(new WorkReport.SalaryLine(
                    breakdown.daysWithoutHours + " paid "
                            + (breakdown.daysWithoutHours == 1 ? "day" : "days")
                            + " without Punch In/Out and no hours a day: not paid", null));
        }
        if (breakdown.openPunchDays > 0) {
            result.salary.add(new WorkReport.SalaryLine(
                    "A Punch In without Punch Out is paid once it ends", null));
        }
        // Both counts go into one line, e.g. one unreadable day and two unreadable overtime values
        // give "3 unreadable values".
        if (breakdown.unreadableDays > 0 || breakdown.unreadableOvertime > 0) {
            result.salary.add(new WorkReport.SalaryLine(
                    "Not counted: "
                            + (breakdown.unreadableDays + breakdown.unreadableOvertime)
                            + " unreadable "
                            + (breakdown.unreadableDays + breakdown.unreadableOvertime == 1
                            ? "value" : "values"), null));
        }
        // The PF lines come after every other line, just before the totals are copied.
        pfLines(breakdown, result);

        result.earned = breakdown.earned;
        result.advances = breakdown.advances;
        result.deductions = breakdown.deductions;
        result.bonuses = breakdown.bonuses;
        result.reimbursements = breakdown.reimbursements;
        // The net is the breakdown's own total, not a sum of the lines above.
        result.net = breakdown.total;
    }

    /**
     * One subject: its range, the days, the totals and the salary. The
     * adjustments shown are the ones of this one subject.
     */
    private Subject subject(String subjectName, Request request, boolean detail) {
        // The range must be set before days and salary run, since both read from, to and cycle
        // from the result.
        Subject result = new Subject();
        SummaryRange monthRange = null;

        switch (request.range) {
            case MONTH: {
                SalaryCycle cycle = null;
                try {
                    // A cycle ending in the chosen month replaces the calendar month, e.g. a cycle
                    // 26 Oct to 25 Nov for November.
                    cycle = salaries.cycleEndingIn(subjectName, request.year, request.month);
                } catch (RuntimeException e) {
                    // A failed read: the plain month is used.
                    cycle = null;
                }
                if (cycle != null) {
                    result.from = cycle.from;
                    result.to = cycle.to;
                    result.cycle = true;
                    result.range = pretty(cycle.from) + " - " + pretty(cycle.to);
                } else {
                    // Only the plain month sets monthRange, which the per-day salary fallback
                    // needs.
                    result.from = Codes.isoDate(request.year, request.month, 1);
                    result.to = Codes.isoDate(request.year, request.month,
                            SalaryCycle.daysInMonth(request.year, request.month));
                    result.range = monthYear(request.year, request.month);
                    monthRange = SummaryRange.month(result.range);
                }
                break;
            }
            case ALL_MONTHS:
                // from and to stay null here, so the days come from the stored data and the
                // breakdown gets open bounds.
                result.range = "All months";
                monthRange = SummaryRange.allMonths();
                break;
            case DATES:
                result.from = request.from;
                result.to = request.to;
                result.range = pretty(request.from) + " - " + pretty(request.to);
                // The attendance summary works on legacy day strings, so the ISO bounds are
                // converted and a matching parse format is passed.
                monthRange = SummaryRange.dateRange(
                        legacyDate(request.from), legacyDate(request.to),
                        new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH));
                break;
        }

        // days runs before salary; the salary path doesn't read the day totals.
        days(subjectName, request, result, detail);
        salary(subjectName, request, result, monthRange);
        return result;
    }

    /**
     * The report of one subject, or a line for each chosen subject with
     * the totals of them all.
     */
    public WorkReport build(Request request) {
        WorkReport.Builder builder = new WorkReport.Builder();
        // EnumSet.copyOf throws IllegalArgumentException on an empty collection that isn't an
        // EnumSet, so the empty case is built with noneOf.
        builder.parts = request.parts.isEmpty()
                ? EnumSet.noneOf(WorkReport.Part.class)
                : EnumSet.copyOf(request.parts);
        builder.madeOn = request.today;

        // A single subject gets the full detailed report with its day lines and adjustments.
        if (request.subject != null) {
            Subject result = subject(request.subject, request, true);
            builder.subject = request.subject;
            builder.range = result.range;
            builder.days.addAll(result.days);
            builder.totals = result.totals;
            builder.salary.addAll(result.salary);
            builder.earned = result.earned;
            builder.adjustments.addAll(result.adjustments);
            builder.advances = result.advances;
            builder.deductions = result.deductions;
            builder.bonuses = result.bonuses;
            builder.reimbursements = result.reimbursements;
            builder.net = result.net;
            builder.workTimeAvailable = result.workTimeAvailable;
            return builder.build();
        }

        // The group caption uses the plain month, even where a subject's own line shows a salary
        // cycle.
        builder.range = request.range == Range.MONTH
                ? monthYear(request.year, request.month)
                : request.range == Range.ALL_MONTHS
                ? "All months" : pretty(request.from) + " - " + pretty(request.to);

        List<String> names = chosen(request);
        // The group label appears only when subjects were chosen, e.g. three names give "3
        // subjects"; a report of all subjects has none.
        if (request.subjects != null) {
            builder.group = names.size() == 1
                    ? names.get(0) : names.size() + " subjects";
        }

        WorkReport.Totals totals = new WorkReport.Totals();
        // earned and net stay null until some subject has an amount, so a null total means no
        // subject had one.
        BigDecimal earned = null;
        BigDecimal net = null;
        for (String name : names) {
            Subject part = subject(name, request, false);
            builder.subjects.add(new WorkReport.SubjectLine(
                    name, part.range, part.totals, part.earned,
                    part.advances, part.deductions, part.bonuses, part.net));
            totals.add(part.totals);
            if (part.earned != null) {
                earned = earned == null ? part.earned : earned.add(part.earned);
            }
            if (part.net != null) {
                net = net == null ? part.net : net.add(part.net);
            }
            // The Subject amounts start at zero, so adding them needs no null check.
            builder.advances = builder.advances.add(part.advances);
            builder.deductions = builder.deductions.add(part.deductions);
            builder.bonuses = builder.bonuses.add(part.bonuses);
            builder.reimbursements = builder.reimbursements.add(part.reimbursements);
            // One subject without work time marks the whole group as without it.
            builder.workTimeAvailable &= part.workTimeAvailable;
        }
        builder.totals = totals;
        builder.earned = earned;
        builder.net = net;
        return builder.build();
    }

    /**
     * Every report to hand over. A subject chosen alone is one report; in
     * the detailed mode each chosen subject gets a report of its own.
     */
    public List<WorkReport> buildAll(Request request) {
        List<WorkReport> reports = new ArrayList<>();
        // A report with a single subject, or one that isn't detailed, comes out as one report.
        if (!request.detailed || request.subject != null) {
            reports.add(build(request));
            return reports;
        }
        for (String name : chosen(request)) {
            // The copy keeps the caller's request unchanged while each subject gets its own.
            Request one = copyOf(request);
            one.subject = name;
            reports.add(build(one));
        }
        return reports;
    }

    /**
     * The subjects the report covers, in the order the attendance lists
     * them, without repeats.
     */
    List<String> chosen(Request request) {
        // With no selection, every subject the attendance lists is covered, in its order.
        List<String> all = attendance.getAllSubjectNames();
        if (request.subjects == null) {
            return all;
        }
        List<String> kept = new ArrayList<>();
        for (String candidate : all) {
            // Names that the attendance doesn't list are dropped, and repeats are kept once.
            if (request.subjects.contains(candidate) && !kept.contains(candidate)) {
                kept.add(candidate);
            }
        }
        return kept;
    }

    /**
     * What the report asks.
     */
    public static final class Request {
        /**
         * When set, the report is for this subject alone and subjects is not used.
         */
        public String subject;
        /**
         * Null means every subject.
         */
        public List<String> subjects;
        public Range range = Range.MONTH;
        public boolean detailed;
        /**
         * year and month are read only for the MONTH range.
         */
        public int year;
        public int month;
        /**
         * ISO dates, read only for the DATES range.
         */
        public String from;
        public String to;
        /**
         * Parts the report shows; leaving out PF also takes PF out of the salary.
         */
        public Set<WorkReport.Part> parts = EnumSet.allOf(WorkReport.Part.class);
        /**
         * Rates for the per-day salary fallback when no pay breakdown applies.
         */
        public float perDay;
        public float perHour;
        /**
         * Passed to the weekly-off check and to the salary calculation.
         */
        public Set<Integer> appWideOffDays = Collections.emptySet();
        /**
         * Written as the report's date and passed to the salary calculation.
         */
        public String today;
        /**
         * Passed to each day's work-time read.
         */
        public long nowUtcMs;
    }

    /**
     * One subject's part of the report.
     */
    private static final class Subject {
        /**
         * The caption shown for this subject's range.
         */
        String range;
        /**
         * ISO bounds, inclusive, or both null for all months.
         */
        String from;
        String to;
        /**
         * Set when the range is a salary cycle, which sends the salary through the breakdown path.
         */
        boolean cycle;
        /**
         * Cleared when the stored subject is missing or the store fails to read.
         */
        boolean workTimeAvailable = true;
        final List<WorkReport.Day> days = new ArrayList<>();
        final WorkReport.Totals totals = new WorkReport.Totals();
        final List<WorkReport.SalaryLine> salary = new ArrayList<>();
        final List<SalaryAdjustment> adjustments = new ArrayList<>();
        /**
         * Stays null when no salary amount could be worked out.
         */
        BigDecimal earned;
        /**
         * Zero unless a pay breakdown sets them.
         */
        BigDecimal advances = BigDecimal.ZERO;
        BigDecimal deductions = BigDecimal.ZERO;
        BigDecimal bonuses = BigDecimal.ZERO;
        BigDecimal reimbursements = BigDecimal.ZERO;
        /**
         * Null when no salary amount could be worked out; otherwise the final amount after
         * adjustments.
         */
        BigDecimal net;
    }
}
