/*
 * Gathers the text of a payslip as label and value rows, so that PayslipPdf can draw it without
 * further formatting. build turns an attendance summary, an optional leave summary and the
 * period's salary adjustments into attendance and payment rows. fileName derives a file name from
 * the subject and period.
 */
package vellero.selfattendance.report;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import vellero.selfattendance.domain.AttendanceSummary;
import vellero.selfattendance.domain.Hours;
import vellero.selfattendance.domain.LeaveSummary;
import vellero.selfattendance.domain.Money;
import vellero.selfattendance.domain.SalaryAdjustment;
import vellero.selfattendance.domain.SalaryLines;
import vellero.selfattendance.domain.ShiftLabels;

/** The contents of a payslip; {@link PayslipPdf} draws it. */
public final class Payslip {

    public final String subject;
    public final String period;
    public final String generated;

    /** Salary breakdown lines. */
    public final List<SalaryLines.Line> salary;
    /** The total payable, or null when there is none. */
    public final String total;

    public final List<Row> attendance;
    public final List<Row> payments;

    /** A label/value pair. */
    public static final class Row {
        public final String label;
        public final String value;

        Row(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    /**
     * The lists are kept as passed; build always passes lists it has just created.
     */
    private Payslip(String subject, String period, String generated, List<SalaryLines.Line> salary,
                    String total, List<Row> attendance, List<Row> payments) {
        this.subject = subject;
        this.period = period;
        this.generated = generated;
        this.salary = salary;
        this.total = total;
        this.attendance = attendance;
        this.payments = payments;
    }

    /**
     * Builds the slip: attendance rows from the summaries, and one payment row per adjustment whose
     * label starts with the matching entry of {@code adjustmentLabels}.
     */
    public static Payslip build(String subject, String period, String generated,
                                List<SalaryLines.Line> salary, String total,
                                AttendanceSummary summary, LeaveSummary leave,
                                ShiftLabels labels, List<SalaryAdjustment> adjustments,
                                List<String> adjustmentLabels) {
        List<Row> att = new ArrayList<>();
        att.add(new Row("Present", String.valueOf(summary.present)));
        att.add(new Row("Absent", String.valueOf(summary.absent)));
        att.add(new Row("Half days", String.valueOf(summary.halfDays)));
        // Without a leave summary, the leave, weekly-off, holiday and shift rows are all left out.
        if (leave != null) {
            // Example: 3 leaves with PL 1 and CL 2 read "3 (PL 1, CL 2, SL 0, other 0)"; zero
            // leaves read just "0".
            att.add(new Row("Leaves", leave.totalLeaves == 0 ? "0"
                    : leave.totalLeaves + " (PL " + leave.privileged + ", CL " + leave.casual + ", SL "
                            + leave.sick + ", other " + leave.other + ")"));
            att.add(new Row("Weekly offs", String.valueOf(leave.weekOffs)));
            att.add(new Row("Holidays", String.valueOf(leave.holidays)));
        }
        att.add(new Row("Overtime", Hours.format(summary.overtimeHours) + " on "
                + summary.overtimeDays + " days"));
        if (leave != null && leave.totalShifts > 0) {
            List<String> parts = new ArrayList<>();
            // counts[i] is paired with ShiftLabels.SHIFTS[i], so this array must follow the same
            // shift order and have at least as many entries. Shifts with a zero count are left out
            // of the row.
            int[] counts = {leave.morning, leave.afternoon, leave.night, leave.general};
            for (int i = 0; i < ShiftLabels.SHIFTS.length; i++) {
                if (counts[i] > 0) parts.add(labels.name(ShiftLabels.SHIFTS[i]) + " " + counts[i]);
            }
            att.add(new Row("Shifts", TextUtils.join(", ", parts)));
        }
        float percent = summary.percent();
        // percent == percent is false only for NaN
        att.add(new Row("Attendance", (percent == percent ? new DecimalFormat("0.##").format(percent) : "0") + "%"));
        List<Row> pay = new ArrayList<>();
        // adjustmentLabels is read by the same index, so it must have at least as many entries as
        // adjustments.
        for (int i = 0; i < adjustments.size(); i++) {
            SalaryAdjustment a = adjustments.get(i);
            // The label is the entry, two spaces and the kind's label, followed by " · " and the
            // note only when the note is non-empty.
            String label = adjustmentLabels.get(i) + "  " + a.kind.label
                    + (a.note == null || a.note.isEmpty() ? "" : " · " + a.note);
            // A negative sign gets a minus-sign character; anything else, including zero, gets a
            // plus.
            pay.add(new Row(label, (a.sign() < 0 ? "−" : "+") + Money.rupees(a.amount)));
        }
        return new Payslip(subject, period, generated, salary, total, att, pay);
    }

    /**
     * Subject + period as a path-safe file name. A range written with an en dash or a hyphen
     * reads "to", and characters not allowed in file names become underscores.
     */
    public static String fileName(String subject, String period) {
        // Only a dash with a space on both sides becomes "to". Subject "Site" with period "P1 -
        // P2" gives "Site P1 to P2 Payslip.pdf", while "P1-P2" keeps its hyphen.
        String name = (subject + " " + period + " Payslip.pdf")
                .replace(" – ", " to ").replace(" - ", " to ");
        // Backslash, slash, colon, asterisk, question mark, double quote, angle brackets and pipe
        // each become an underscore.
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
