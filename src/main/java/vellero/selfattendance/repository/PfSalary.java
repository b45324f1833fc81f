package vellero.selfattendance.repository;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import vellero.selfattendance.data.store.SubjectDbStore;
import vellero.selfattendance.domain.PfRules;
import vellero.selfattendance.domain.PfSummary;
import vellero.selfattendance.domain.SalaryBreakdown;
import vellero.selfattendance.domain.SalaryPay;

/**
 * Adds PF to the salary the calculator produces. PF is worked out over whole
 * months; any failure here leaves the breakdown as it was handed in.
 */
final class PfSalary {
    private static final String TAG = "SelfAttendance";

    private PfSalary() {
    }

    static SalaryBreakdown apply(SubjectDbStore store, SalaryCalculator.Input input, SalaryBreakdown salary) {
        // With no pays, no PF rules can apply.
        if (salary == null || input.pays.isEmpty()) {
            return salary;
        }
        try {
            Map<String, PfRules> configured = new HashMap<>();
            Map<String, PfRules> stored = store.getPf();
            for (SalaryPay pay : input.pays) {
                PfRules rules = stored.get(pay.id);
                // Only enabled rules for pays in this input take part.
                if (rules != null && rules.enabled) {
                    configured.put(pay.id, rules);
                }
            }
            if (configured.isEmpty()) {
                return salary;
            }
            // Salary is recomputed over whole months so that monthly ceilings and proration see
            // every day. The breakdown handed in keeps its own range; only the PF summary is
            // added.
            PfSummary pf = PfCalculator.calculate(SalaryCalculator.calculate(wholeMonths(input)).dayPays, input.pays,
                    input.subjectId, configured, input.from, input.to);
            return pf == null ? salary : salary.withPf(pf);
        } catch (RuntimeException error) {
            Log.w(TAG, "PF couldn't be worked out; the salary is shown without it", error);
            return salary;
        }
    }

    /**
     * Copy of the input widened to whole months, with day records turned on, so
     * every month is seen from its first day to its last.
     */
    static SalaryCalculator.Input wholeMonths(SalaryCalculator.Input input) {
        SalaryCalculator.Input whole = new SalaryCalculator.Input();
        // from moves back to the first of its month, and to moves forward to the last day of its
        // month.
        whole.from = input.from == null ? null : input.from.substring(0, 7) + "-01";
        whole.to = input.to == null ? null : PfCalculator.lastDay(input.to.substring(0, 7));
        whole.today = input.today;
        whole.subjectId = input.subjectId;
        whole.rows = input.rows;
        whole.pays = input.pays;
        whole.oldPerDay = input.oldPerDay;
        whole.oldPerHour = input.oldPerHour;
        whole.holidays = input.holidays;
        whole.weeklyOff = input.weeklyOff;
        whole.paidMinutes = input.paidMinutes;
        whole.firstPunch = input.firstPunch;
        whole.openPunchDays = input.openPunchDays;
        whole.shiftStart = input.shiftStart;
        whole.payPercent = input.payPercent;
        // Day records are needed because PF reads dayPays.
        whole.recordDays = true;
        return whole;
    }
}
