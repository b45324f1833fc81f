package vellero.selfattendance;

import android.content.Context;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import vellero.selfattendance.domain.SalaryAdjustment;
import vellero.selfattendance.repository.DayOptionsRepository;
import vellero.selfattendance.repository.DaysOffRepository;
import vellero.selfattendance.repository.SalaryRepository;
import vellero.selfattendance.repository.ShiftRepository;
import vellero.selfattendance.repository.WorkTimeRepository;

/**
 * What a subject's month carries beside the day statuses, keyed by day of month ("5"): custom
 * shift labels, day option labels, days with a ledger entry (money), days with In / Out time, and
 * the month's holidays and weekly offs.
 */
final class CalendarMonthLayers {
    Map<String, String> customShifts;
    Map<String, String> optionLabels;
    final Set<String> money = new HashSet<>();
    final Set<String> time = new HashSet<>();
    DaysOffRepository.Month daysOff;

    private CalendarMonthLayers() {
    }

    /** month is any day of the month; monthYear its "MMM yyyy" key. */
    static CalendarMonthLayers read(Context context, String subject, Calendar month, String monthYear) {
        int year = month.get(Calendar.YEAR);
        int number = month.get(Calendar.MONTH) + 1;
        CalendarMonthLayers layers = new CalendarMonthLayers();
        layers.customShifts = new ShiftRepository(context).customLabels(subject, year, number);
        layers.optionLabels = new DayOptionsRepository(context).monthLabels(subject, monthYear);
        String prefix = String.format(Locale.US, "%04d-%02d-", year, number);
        List<SalaryAdjustment> entries = new SalaryRepository(context).adjustments(subject);
        if (entries != null) {
            for (SalaryAdjustment entry : entries) {
                if (entry.isoDate != null && entry.isoDate.startsWith(prefix)) {
                    layers.money.add(String.valueOf(Integer.parseInt(entry.isoDate.substring(8, 10))));
                }
            }
        }
        for (Integer day : new WorkTimeRepository(context).daysWithInOut(subject, year, number)) {
            layers.time.add(String.valueOf(day));
        }
        layers.daysOff = new DaysOffRepository(context).month(subject, year, number,
                AttendanceReminderReceiver.getWeeklyOffDays(context));
        return layers;
    }
}
