/*
 * Works out which salary profile, work schedule, leave allowance and holiday apply to a subject on
 * an ISO date, and whether that date is a working day. Salary, allowances and the target come only
 * from the legacy preference stores, which BusinessSettingsMapping maps again on every call.
 * Schedules merge stored rules with the mapped legacy rule, and holidays come only from the store.
 * Each date-taking reader checks the date, then passes a row list to a static resolver that
 * filters by scope and date window and keeps one winner. The row comparison in newer decides ties
 * within a scope.
 */
package vellero.selfattendance.repository;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vellero.selfattendance.data.store.SubjectDbStore;
import vellero.selfattendance.domain.Codes;
import vellero.selfattendance.domain.Holiday;
import vellero.selfattendance.domain.LeaveAllowance;
import vellero.selfattendance.domain.SalaryProfile;
import vellero.selfattendance.domain.WorkScheduleRule;

/**
 * Business-settings readers by effective date.
 * Each resolver prefers a subject row over an app row; among rows of the same
 * scope the later start wins, then USER rows, then the newer update, then the
 * larger id. Holidays prefer subject-scoped rows.
 */
public final class BusinessSettingsRepository {

    /**
     * Prefers the application context; the passed context is used only if getApplicationContext
     * returns null.
     */
    private final Context app;
    private final SubjectDbStore store;

    public BusinessSettingsRepository(@NonNull Context context) {
        this.app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        this.store = SubjectDbStore.get(context);
    }

    @NonNull
    public static BusinessSettingsRepository of(@NonNull Context context) {
        return new BusinessSettingsRepository(context);
    }

    /** ISO date (yyyy-MM-dd) or throw. */
    @NonNull
    private static String checked(@NonNull String isoDate) {
        // The resolvers compare dates as plain strings, which orders correctly only for
        // zero-padded yyyy-MM-dd text, so bad input is rejected before any comparison.
        if (!Codes.isValidIsoDate(isoDate)) {
            throw new IllegalArgumentException("Not an ISO date (yyyy-MM-dd)");
        }
        return isoDate;
    }

    /** True if the row has started by the date; no start means always started. */
    private static boolean startsBy(@Nullable String effectiveFrom, @NonNull String isoDate) {
        // String comparison works here because both sides are fixed-width ISO dates; a row
        // starting on the date itself counts as started.
        return effectiveFrom == null || effectiveFrom.compareTo(isoDate) <= 0;
    }

    /** True if the row hasn't ended before the date; no end means open-ended. */
    private static boolean endsBy(@NonNull String isoDate, @Nullable String effectiveTo) {
        // The end is inclusive: a row whose effectiveTo equals the date still applies.
        return effectiveTo == null || effectiveTo.compareTo(isoDate) >= 0;
    }

    /** Compares start dates; a missing start sorts first. */
    private static int compareStarts(@Nullable String a, @Nullable String b) {
        // An undated start counts as the oldest, so in newer any dated row beats an undated one of
        // the same scope.
        if (a == null) return b == null ? 0 : -1;
        if (b == null) return 1;
        return a.compareTo(b);
    }

    /** True if row a should win over row b of the same scope. */
    private static boolean newer(@Nullable String aEffectiveFrom, @Nullable String aSource,
                                 long aUpdatedAt, @Nullable String aId,
                                 @Nullable String bEffectiveFrom, @Nullable String bSource,
                                 long bUpdatedAt, @Nullable String bId) {
        // Tie-break order: later start, then a USER source, then larger updatedAt, then larger id.
        final int byStart = compareStarts(aEffectiveFrom, bEffectiveFrom);
        if (byStart != 0) return byStart > 0;
        final boolean aUser = "USER".equals(aSource);
        final boolean bUser = "USER".equals(bSource);
        if (aUser != bUser) return aUser;
        if (aUpdatedAt != bUpdatedAt) return aUpdatedAt > bUpdatedAt;
        // If a has no id, a never wins; if only b lacks an id, a wins. With equal ids the row
        // already held as best stays.
        if (aId != null) {
            return bId == null || aId.compareTo(bId) > 0;
        }
        return false;
    }

    // --- legacy fallback: maps both legacy preference stores on each call

    @NonNull
    private BusinessSettingsMapping.Mapped legacy() {
        // Both stores are read through getAll and mapped again each time, so every reader sees the
        // current preference values.
        return BusinessSettingsMapping.map(
                app.getSharedPreferences(BusinessSettingsMapping.CALENDAR_PREFS,
                        Context.MODE_PRIVATE).getAll(),
                app.getSharedPreferences(BusinessSettingsMapping.SETTINGS_PREFS,
                        Context.MODE_PRIVATE).getAll());
    }

    // --- readers ---

    @Nullable
    public SalaryProfile salaryProfileOn(@Nullable String subjectId, @NonNull String isoDate) {
        final BusinessSettingsMapping.Mapped prefs = legacy();
        // The mapping yields at most one salary profile; wrapping it in a list lets it go through
        // the same resolver as multi-row sources.
        final List<SalaryProfile> rows = prefs.salary == null
                ? Collections.<SalaryProfile>emptyList()
                : Collections.singletonList(prefs.salary);
        // The date is checked after the preferences are read, so an invalid date still costs one
        // mapping before the exception.
        return salaryOn(rows, subjectId, checked(isoDate));
    }

    @Nullable
    static SalaryProfile salaryOn(@NonNull List<SalaryProfile> rows, @Nullable String subjectId,
                                  @NonNull String isoDate) {
        SalaryProfile best = null;
        boolean bestSubject = false;
        for (SalaryProfile row : rows) {
            // With a null subjectId no row is subject-scoped, so only rows without a subjectId
            // survive the next check.
            final boolean subjectScoped = subjectId != null && subjectId.equals(row.subjectId);
            if (!subjectScoped && row.subjectId != null) {
                continue;
            }
            // Salary rows are limited only by their start; there is no end-date check, unlike
            // schedules and allowances.
            if (!startsBy(row.effectiveFrom, isoDate)) {
                continue;
            }
            // && binds tighter than ||, so newer is consulted only when both rows share a scope. A
            // subject row always displaces an app row, and an app row never displaces a subject
            // row.
            if (best == null
                    || (subjectScoped && !bestSubject)
                    || subjectScoped == bestSubject
                            && newer(row.effectiveFrom, row.source, row.updatedAt, row.id,
                            best.effectiveFrom, best.source, best.updatedAt, best.id)) {
                best = row;
                bestSubject = subjectScoped;
            }
        }
        return best;
    }

    @Nullable
    public WorkScheduleRule workScheduleOn(@Nullable String subjectId, @NonNull String isoDate) {
        // Copied into a new list so that appending the legacy rule does not touch the list the
        // store returned.
        List<WorkScheduleRule> rules = new ArrayList<>(store.getWorkScheduleRules());
        final BusinessSettingsMapping.Mapped prefs = legacy();
        // The legacy rule joins last and competes through the same scope and newer rules as stored
        // rules.
        if (prefs.schedule != null) {
            rules.add(prefs.schedule);
        }
        return scheduleOn(rules, subjectId, checked(isoDate));
    }

    @Nullable
    static WorkScheduleRule scheduleOn(@NonNull List<WorkScheduleRule> rows,
                                       @Nullable String subjectId, @NonNull String isoDate) {
        WorkScheduleRule best = null;
        boolean bestSubject = false;
        for (WorkScheduleRule row : rows) {
            final boolean subjectScoped = subjectId != null && subjectId.equals(row.subjectId);
            if (!subjectScoped && row.subjectId != null) {
                continue;
            }
            if (!startsBy(row.effectiveFrom, isoDate) || !endsBy(isoDate, row.effectiveTo)) {
                continue;
            }
            if (best == null
                    || (subjectScoped && !bestSubject)
                    || subjectScoped == bestSubject
                            && newer(row.effectiveFrom, row.source, row.updatedAt, row.id,
                            best.effectiveFrom, best.source, best.updatedAt, best.id)) {
                best = row;
                bestSubject = subjectScoped;
            }
        }
        return best;
    }

    @Nullable
    public LeaveAllowance leaveAllowanceOn(@Nullable String subjectId,
                                           @NonNull String leaveType,
                                           @NonNull String isoDate) {
        final BusinessSettingsMapping.Mapped mapped = legacy();
        return allowanceOn(mapped.allowances, subjectId, leaveType, checked(isoDate));
    }

    @Nullable
    static LeaveAllowance allowanceOn(@NonNull List<LeaveAllowance> rows,
                                      @Nullable String subjectId, @NonNull String leaveType,
                                      @NonNull String isoDate) {
        LeaveAllowance best = null;
        boolean bestSubject = false;
        for (LeaveAllowance row : rows) {
            // Unlike the other resolvers, scope comes from the scope field: a subject row needs
            // scope SUBJECT and a matching subjectId. Rows with scope APP apply to every subject,
            // and any other scope is skipped.
            final boolean subjectScoped = subjectId != null
                    && "SUBJECT".equals(row.scope)
                    && subjectId.equals(row.subjectId);
            final boolean appScoped = "APP".equals(row.scope);
            if (!subjectScoped && !appScoped) {
                continue;
            }
            if (!leaveType.equals(row.leaveType)) {
                continue;
            }
            // Both ends of the allowance period are inclusive; a missing start or end leaves that
            // side open.
            if (!startsBy(row.periodStart, isoDate) || !endsBy(isoDate, row.periodEnd)) {
                continue;
            }
            if (best == null
                    || (subjectScoped && !bestSubject)
                    || subjectScoped == bestSubject
                            && newer(row.periodStart, row.source, row.updatedAt, row.id,
                            best.periodStart, best.source, best.updatedAt, best.id)) {
                best = row;
                bestSubject = subjectScoped;
            }
        }
        return best;
    }

    @Nullable
    public Holiday holidayOn(@Nullable String subjectId, @NonNull String isoDate) {
        return holidayOn(store.getHolidays(), subjectId, checked(isoDate));
    }

    @Nullable
    static Holiday holidayOn(@NonNull List<Holiday> rows, @Nullable String subjectId,
                             @NonNull String isoDate) {
        Holiday best = null;
        for (Holiday row : rows) {
            // Only an exact date match counts. A row for the asked subject returns at once. Among
            // app-wide rows the last one in list order is kept, and rows for other subjects are
            // ignored.
            if (!row.isoDate.equals(isoDate)) continue;
            if (subjectId != null && subjectId.equals(row.subjectId)) {
                return row;
            }
            if (row.subjectId == null) best = row;
        }
        return best;
    }

    /** True if a schedule rule applies on the date and marks its weekday as off. */
    public boolean isWeeklyOff(@Nullable String subjectId, @NonNull String isoDate) {
        final WorkScheduleRule rule = workScheduleOn(subjectId, isoDate);
        // With no applicable rule the date is never a weekly off, so having no schedule makes
        // every weekday a working day.
        return rule != null && !rule.isWorkingDay(Codes.calendarDayOfWeek(isoDate));
    }

    /** Neither a weekly off nor a holiday. */
    public boolean isWorkingDay(@Nullable String subjectId, @NonNull String isoDate) {
        // Both checks do their own reads of the store and preferences, so one call maps the legacy
        // preferences and reads the store's holidays separately.
        return !isWeeklyOff(subjectId, isoDate) && holidayOn(subjectId, isoDate) == null;
    }

    /** The legacy attendance target, or null when not set. */
    @Nullable
    public Integer attendanceTargetPercent() {
        final BusinessSettingsMapping.Mapped prefs = legacy();
        // The mapping only produces this text from an int between 1 and 100, so parsing it back
        // cannot fail.
        return prefs.targetPercent == null ? null : Integer.valueOf(prefs.targetPercent);
    }
}
