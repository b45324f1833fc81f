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
import java.util.EnumSet;
import java.util.List;

import vellero.selfattendance.data.SubjectDBHandler;
import vellero.selfattendance.domain.AttendanceStatus;
import vellero.selfattendance.domain.PfRules;
import vellero.selfattendance.domain.SalaryAdjustment;
import vellero.selfattendance.domain.SalaryPay;
import vellero.selfattendance.domain.WorkReport;
import vellero.selfattendance.model.Subject;

/** The work report's salary when a pay is stored (as a restored backup brings it); March 2024, Sundays off. */
@RunWith(RobolectricTestRunner.class)
public class ReportSalaryTest {
    private Context context;
    private SubjectDBHandler db;
    private SalaryRepository salaries;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Repositories.resetForTests();
        db = SubjectDBHandler.getInstance(context);
        salaries = new SalaryRepository(context);
    }

    private void subject(String name) {
        Subject s = new Subject();
        s.setSubject_name(name);
        s.setAttendance_tbl("not set");
        db.addSubject(s);
    }

    private static WorkReportRepository.Request march(String subject) {
        return WorkReportRepositoryTest.march(subject, 500f, 50f);
    }

    /** Each salary line as "label = amount". */
    private static List<String> lines(WorkReport report) {
        List<String> out = new ArrayList<>();
        for (WorkReport.SalaryLine line : report.salary) {
            out.add(line.label + (line.amount == null ? "" : " = " + line.amount.stripTrailingZeros().toPlainString()));
        }
        return out;
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(expected, actual.stripTrailingZeros().toPlainString());
    }

    private void adjust(String isoDate, SalaryAdjustment.Kind kind, String amount) {
        assertNull(salaries.saveAdjustment("Alpha",
                new SalaryAdjustment(null, null, isoDate, kind, new BigDecimal(amount), null, 0, 0)));
    }

    @Test
    public void dailyPayPricesDaysFromItsDateWithOvertimeAndAdjustments() {
        subject("Alpha");
        // Before the pay: the calculator's rate, 1.5 days at 500.
        db.addAttendance("Mar 2024", "4", "present", "Alpha");
        db.addAttendance("Mar 2024", "5", "half day", "Alpha");
        // From the 6th, 800 a day, overtime 100 an hour, privileged leave paid.
        SalaryPay pay = SalaryPay.draft("2024-03-06", SalaryPay.Type.DAILY, new BigDecimal("800"),
                new BigDecimal("100"), null, EnumSet.of(AttendanceStatus.PRIVILEGED_LEAVE), null);
        assertNull(salaries.savePay("Alpha", false, pay));
        db.addAttendance("Mar 2024", "6", "absent", "Alpha");
        db.addOT("Mar 2024", "7", "Alpha", "2", "presentOT");
        db.addAttendance("Mar 2024", "8", "half day", "Alpha");
        db.addAttendance("Mar 2024", "11", "pl", "Alpha");
        db.addAttendance("Mar 2024", "12", "cl", "Alpha");
        adjust("2024-03-15", SalaryAdjustment.Kind.BONUS, "300");
        adjust("2024-03-20", SalaryAdjustment.Kind.ADVANCE, "500");
        adjust("2024-04-05", SalaryAdjustment.Kind.DEDUCTION, "1000");

        WorkReport report = new WorkReportRepository(context).build(march("Alpha"));
        // 7th 1 + 8th 0.5 + paid leave 1; the absence, the unpaid casual leave and the
        // unmarked Sundays (a daily pay leaves weekly offs unpaid) add nothing.
        assertEquals(List.of(
                "At the calculator's rates, before 6 Mar 2024: 1.5 days = 750",
                "Daily 800, 6 Mar 2024 to 31 Mar 2024: 2.5 days = 2000",
                "Overtime: 2 h = 200"), lines(report));
        assertAmount("2950", report.earned);
        // Only the adjustments dated in March are listed and counted.
        assertEquals(2, report.adjustments.size());
        assertAmount("300", report.bonuses);
        assertAmount("500", report.advances);
        assertAmount("0", report.deductions);
        assertAmount("2750", report.net);
    }

    @Test
    public void monthlyPayProratesTheMonthAndTakesOffPfUpToTheCeiling() {
        subject("Beta");
        subject("Alpha");
        // 62000 a month: 2000 for each of March's 31 days, statutory PF.
        SalaryPay pay = SalaryPay.draft("2024-03-01", SalaryPay.Type.MONTHLY, new BigDecimal("62000"),
                null, null, null, null);
        assertNull(salaries.savePay("Beta", false, pay, PfRules.statutory()));
        for (int day = 4; day <= 8; day++) {
            db.addAttendance("Mar 2024", String.valueOf(day), "present", "Beta");
        }
        db.addAttendance("Mar 2024", "11", "absent", "Beta");
        db.addAttendance("Mar 2024", "12", "half day", "Beta");
        db.addAttendance("Mar 2024", "4", "present", "Alpha");

        // 5 present + 0.5 + the 5 Sundays a monthly pay keeps paid = 10.5 days, 21000.
        // PF wages are held to the 15000 ceiling: 12% is 1800 off the net, and the employer's
        // 1800 splits into EPS 8.33% (1249.5, rounded to 1250) and EPF 550.
        WorkReport report = new WorkReportRepository(context).build(march("Beta"));
        assertEquals(List.of(
                "Monthly 62,000, 1 Mar 2024 to 31 Mar 2024: 10.5 days = 21000",
                "Employee PF, taken off the net salary = -1800",
                "Employer PF 550 + pension (EPS) 1,250, paid by the employer"), lines(report));
        assertAmount("21000", report.earned);
        assertAmount("19200", report.net);

        // Without the PF part, nothing is taken off.
        WorkReportRepository.Request noPf = march("Beta");
        noPf.parts = EnumSet.of(WorkReport.Part.ATTENDANCE, WorkReport.Part.SALARY);
        WorkReport plain = new WorkReportRepository(context).build(noPf);
        assertEquals(List.of("Monthly 62,000, 1 Mar 2024 to 31 Mar 2024: 10.5 days = 21000"), lines(plain));
        assertAmount("21000", plain.net);

        // All subjects: Beta's pay does not reach Alpha, who is priced at the calculator's 500.
        WorkReport all = new WorkReportRepository(context).build(march(null));
        assertEquals(2, all.subjects.size());
        assertAmount("21500", all.earned);
        assertAmount("19700", all.net);
    }
}
