/*
 * Checks, under Robolectric, how WorkReportRepository turns the attendance, overtime and punch
 * records stored through SubjectDBHandler and WorkTimeRepository into a report's day rows, totals
 * and salary lines for March 2024. Each test adds subjects and marks, builds a request with march,
 * then reads the built report. The march helper is package-visible so ReportSalaryTest builds its
 * requests the same way. setUp calls Repositories.resetForTests before it takes the database
 * handler, and every test keeps that order.
 */
package vellero.selfattendance.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import vellero.selfattendance.data.SubjectDBHandler;
import vellero.selfattendance.domain.WorkReport;
import vellero.selfattendance.model.Subject;

/** The work report's counts and its salary lines when no pay is set (March 2024: the 1st is a Friday). */
@RunWith(RobolectricTestRunner.class)
public class WorkReportRepositoryTest {
    private Context context;
    private SubjectDBHandler db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Repositories.resetForTests();
        db = SubjectDBHandler.getInstance(context);
    }

    private void subject(String name) {
        Subject s = new Subject();
        s.setSubject_name(name);
        s.setAttendance_tbl("not set");
        db.addSubject(s);
    }

    /**
     * Builds a March 2024 request with Sundays as the app-wide weekly off. A null subject asks for
     * all subjects and turns detailed off. today and nowUtcMs are fixed values, so the report does
     * not read the clock of the machine running the test.
     */
    static WorkReportRepository.Request march(String subject, float perDay, float perHour) {
        WorkReportRepository.Request r = new WorkReportRepository.Request();
        r.subject = subject;
        r.detailed = subject != null;
        r.year = 2024;
        r.month = 3;
        r.perDay = perDay;
        r.perHour = perHour;
        r.appWideOffDays = Collections.singleton(Calendar.SUNDAY);
        r.today = "2024-04-02";
        r.nowUtcMs = 1712016000000L;
        return r;
    }

    /**
     * Keeps only each salary line's label, since these tests check the wording and read the
     * amounts through earned and net.
     */
    private static List<String> labels(WorkReport report) {
        List<String> out = new ArrayList<>();
        for (WorkReport.SalaryLine line : report.salary) {
            out.add(line.label);
        }
        return out;
    }

    @Test
    public void countsEachMarkOnceAndSaysWhenNoRateIsSet() {
        subject("Alpha");
        subject("Beta");
        db.addAttendance("Mar 2024", "4", "present", "Alpha");
        db.addAttendance("Mar 2024", "5", "absent", "Alpha");
        db.addAttendance("Mar 2024", "6", "half day", "Alpha");
        db.addAttendance("Mar 2024", "7", "pl", "Alpha");
        db.addAttendance("Mar 2024", "8", "cl", "Alpha");
        db.addAttendance("Mar 2024", "11", "holiday", "Alpha");
        db.addAttendance("Mar 2024", "12", "week off", "Alpha");
        // A mark wins over the weekly off it falls on.
        db.addAttendance("Mar 2024", "10", "present", "Alpha");
        db.addOT("Mar 2024", "13", "Alpha", "2.5", "presentOT");
        db.addAttendance("Mar 2024", "4", "absent", "Beta");

        WorkReport report = new WorkReportRepository(context).build(march("Alpha", 0f, 0f));
        WorkReport.Totals t = report.totals;
        // Present counts the 4th, the 10th and the overtime day of the 13th. The holiday and the
        // marked week off go to their own totals, not to absent.
        assertEquals(3, t.present);
        assertEquals(1, t.absent);
        assertEquals(1, t.halfDays);
        assertEquals(2, t.leave);
        assertEquals(Map.of("Privileged leave", 1, "Casual leave", 1), t.leaveByType);
        assertEquals(1, t.holidays);
        // The marked weekly off and the unmarked Sundays 3, 17, 24 and 31.
        assertEquals(5, t.weeklyOffs);
        assertEquals(new BigDecimal("2.5"), t.overtimeHours);
        // days holds one row per date, so index 2 is the 3rd (an unmarked Sunday), 9 is the 10th,
        // 6 is the 7th, and 13 is the 14th, an unmarked Thursday whose text is empty.
        assertEquals(31, report.days.size());
        assertEquals("Weekly off", report.days.get(2).attendance);
        assertEquals("Present", report.days.get(9).attendance);
        assertEquals("Privileged leave", report.days.get(6).attendance);
        assertEquals("", report.days.get(13).attendance);
        assertEquals("Mar 2024", report.range);

        // No rate: one line says so, and there is no figure to total.
        assertEquals(List.of("No salary rate is set (calendar menu, Calculate salary)"), labels(report));
        assertNull(report.earned);
        assertNull(report.net);

        // All subjects: a line each, and the totals of both.
        WorkReport all = new WorkReportRepository(context).build(march(null, 0f, 0f));
        // Beta's single absence joins Alpha's for 2 absent, while present stays 3 because Beta has
        // no present mark.
        assertEquals(2, all.subjects.size());
        assertEquals(3, all.totals.present);
        assertEquals(2, all.totals.absent);
        assertNull(all.earned);
    }

    @Test
    public void classicPerDaySalaryWhenNoPayIsSet() {
        subject("Alpha");
        db.addAttendance("Mar 2024", "4", "present", "Alpha");
        db.addAttendance("Mar 2024", "5", "half day", "Alpha");
        db.addAttendance("Mar 2024", "6", "absent", "Alpha");
        db.addOT("Mar 2024", "7", "Alpha", "2.5", "presentOT");
        db.addAttendance("Apr 2024", "1", "present", "Alpha");

        // The calendar's figure: 2.5 days at 500 and 2.5 hours at 100.
        WorkReport month = new WorkReportRepository(context).build(march("Alpha", 500f, 100f));
        assertEquals(List.of("Present days 2.5 x 500 a day", "Overtime 2.5 h x 100 an hour"),
                labels(month));
        assertEquals(new BigDecimal("1500"), month.earned);
        assertEquals(month.earned, month.net);

        // All months takes April's day too; the total is cut to the calculator's two places.
        WorkReportRepository.Request all = march("Alpha", 333.333f, 0f);
        all.range = WorkReportRepository.Range.ALL_MONTHS;
        WorkReport allMonths = new WorkReportRepository(context).build(all);
        // The float 333.333 times 3.5 is about 1166.665, which the report gives as 1166.67.
        assertEquals("Present days 3.5 x 333.333 a day", labels(allMonths).get(0));
        assertEquals(new BigDecimal("1166.67"), allMonths.earned);

        // Dates take only the days between them, both ends in.
        WorkReportRepository.Request dates = march("Alpha", 500f, 100f);
        dates.range = WorkReportRepository.Range.DATES;
        dates.from = "2024-03-05";
        dates.to = "2024-03-06";
        WorkReport two = new WorkReportRepository(context).build(dates);
        // The 5th's half day gives 0.5 and the 6th's absence nothing, so 0.5 x 500 = 250. The
        // 7th's overtime falls outside, so there is no overtime line.
        assertEquals(List.of("Present days 0.5 x 500 a day"), labels(two));
        assertEquals(new BigDecimal("250"), two.earned);
        assertEquals(2, two.days.size());
    }

    @Test
    public void anOpenPunchRunsToNowAndShiftOvertimeWithoutHoursAddsNone() {
        subject("Alpha");
        // A shift day whose overtime hours hold the placeholder.
        db.addOT("Mar 2024", "4", "Alpha", "not set", "presentMOT");
        // In at 9:00 on the 29th, not out yet; now is 12:00 that day.
        new WorkTimeRepository(context).saveInOut("Alpha", "2024-03-29", 540, null, 0, TimeZone.getDefault());
        WorkReportRepository.Request request = march("Alpha", 500f, 100f);
        // Calendar.getInstance uses the default zone, the same one handed to saveInOut, so both
        // times read in one zone.
        Calendar now = Calendar.getInstance();
        now.set(2024, Calendar.MARCH, 29, 12, 0, 0);
        request.nowUtcMs = now.getTimeInMillis();

        WorkReport report = new WorkReportRepository(context).build(request);
        // 540 is 9:00 as minutes from midnight (9 x 60), and the null out time leaves the punch
        // open, so it runs to 12:00 for 180 minutes.
        assertEquals(180, report.totals.atWorkMinutes);
        // Only the 4th's shift day is priced, as one present day. With its hours unset, no
        // overtime line appears even at 100 an hour.
        assertEquals(List.of("Present days 1 x 500 a day"), labels(report));
    }
}
