package vellero.selfattendance.repository;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import vellero.selfattendance.domain.LeaveAllowance;
import vellero.selfattendance.domain.SalaryProfile;
import vellero.selfattendance.domain.WorkScheduleRule;

/**
 * Maps the legacy preference stores to business settings. A pure function of
 * (legacy prefs, legacy settings): values that cannot be mapped exactly never
 * crash, they are left out and recorded as conflicts instead.
 */
public final class BusinessSettingsMapping {

    public static final String CALENDAR_PREFS = "custom_calendar_prefs";
    public static final String SETTINGS_PREFS = "settings";

    static final String PER_DAY = "per_day_sal_amount";   // Float, daily rate
    static final String PER_HOUR = "per_hour_sal_amount"; // Float, overtime hourly rate
    static final String TARGET = "attendance_target";     // Integer
    static final String WEEKLY_OFF = "weekly_off_days";   // comma-separated days 1..7

    /** Most fractional digits a rate may have. */
    static final int MAX_DECIMALS = 9;

    /** The four leave balances, with their leave types at the same index. */
    static final String[] BALANCE_KEYS = {
            "pl_balance", "cl_balance", "sl_balance", "ol_balance"};
    /**
     * map() pairs these with BALANCE_KEYS by position, so reordering one array without the other
     * files a balance under the wrong leave type.
     */
    static final String[] LEAVE_TYPES = {"PRIVILEGED", "CASUAL", "SICK", "OTHER"};

    /** Every legacy key this mapping reads. */
    static final Set<String> KEYS;

    static {
        // Add any newly read key here too, since KEYS is meant to list every legacy key. The set
        // is unmodifiable after class init.
        Set<String> keys = new HashSet<>(Arrays.asList(PER_DAY, PER_HOUR, TARGET, WEEKLY_OFF));
        keys.addAll(Arrays.asList(BALANCE_KEYS));
        KEYS = Collections.unmodifiableSet(keys);
    }

    /** Conflict kinds recorded by this mapping. */
    public static final String SETTING_NOT_EXACT = "SETTING_NOT_EXACT";
    public static final String LEAVE_BALANCE_MISMATCH = "LEAVE_BALANCE_MISMATCH";
    public static final String WEEKLY_OFF_TEXT_IGNORED = "WEEKLY_OFF_TEXT_IGNORED";

    static final List<String> KINDS = Collections.unmodifiableList(Arrays.asList(
            SETTING_NOT_EXACT, LEAVE_BALANCE_MISMATCH, WEEKLY_OFF_TEXT_IGNORED));

    /** The text stored for a balance that was never set. */
    static final String NOT_SET = "not set";

    private BusinessSettingsMapping() {
    }

    /**
     * The mapping result. Anything a legacy value cannot express exactly is
     * carried in the conflict list instead.
     */
    public static final class Mapped {
        @Nullable public final SalaryProfile salary;
        @NonNull public final List<LeaveAllowance> allowances;
        @Nullable public final WorkScheduleRule schedule;
        /** The legacy target as text, or null = not set. */
        @Nullable public final String targetPercent;
        @NonNull public final List<SettingConflict> conflicts;

        Mapped(@Nullable SalaryProfile salary, @NonNull List<LeaveAllowance> allowances,
               @Nullable WorkScheduleRule schedule, @Nullable String targetPercent,
               @NonNull List<SettingConflict> conflicts) {
            this.salary = salary;
            this.allowances = allowances;
            this.schedule = schedule;
            this.targetPercent = targetPercent;
            this.conflicts = conflicts;
        }

        /** True iff this mapping produced a REVIEW conflict of the kind for the key. */
        boolean review(@NonNull String file, @NonNull String key, @NonNull String kind) {
            for (SettingConflict c : conflicts) {
                if (c.severity == SettingConflict.Severity.REVIEW
                        && kind.equals(c.kind) && file.equals(c.legacyPrefFile)
                        && key.equals(c.legacyPrefKey)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Maps one (prefs, settings) snapshot. Never throws on legacy values.
     */
    public static Mapped map(@NonNull Map<String, ?> prefs, @NonNull Map<String, ?> settings) {
        // Conflicts are appended in a fixed order: salary, then balances in BALANCE_KEYS order,
        // then weekly offs, then target.
        List<SettingConflict> conflicts = new ArrayList<>();

        SalaryProfile salary = salary(prefs.get(PER_DAY), prefs.get(PER_HOUR), conflicts);

        List<LeaveAllowance> allowances = new ArrayList<>();
        for (int i = 0; i < BALANCE_KEYS.length; i++) {
            Integer days = balance(BALANCE_KEYS[i], prefs.get(BALANCE_KEYS[i]),
                    settings.get(BALANCE_KEYS[i]), conflicts);
            if (days == null) {
                continue; // nothing usable in copy A
            }
            LeaveAllowance allowance = new LeaveAllowance();
            allowance.scope = "APP";
            allowance.leaveType = LEAVE_TYPES[i];
            allowance.allowanceDays = days;
            allowance.source = "LEGACY_PREFS";
            allowances.add(allowance);
        }

        // Weekly offs come from the settings store, while rates, balances and target come from the
        // calendar store.
        Integer workingDaysMask = weeklyOffs(settings.get(WEEKLY_OFF), conflicts);
        WorkScheduleRule schedule = null;
        if (workingDaysMask != null) {
            schedule = new WorkScheduleRule();
            schedule.workingDaysMask = workingDaysMask;
            schedule.source = "LEGACY_PREFS";
        }

        return new Mapped(salary, allowances, schedule, target(prefs.get(TARGET), conflicts),
                conflicts);
    }

    @Nullable
    static SalaryProfile salary(@Nullable Object dayValue, @Nullable Object hourValue,
                                @NonNull List<SettingConflict> conflicts) {
        // Null and 0f (including -0f) both count as zero. A zero Integer is not zero here, so it
        // reaches rate() and is flagged.
        if (isZero(dayValue) && isZero(hourValue)) {
            return null; // default zero/absent -> no profile, no conflict
        }
        BigDecimal day = rate(PER_DAY, dayValue, conflicts);
        BigDecimal hour = rate(PER_HOUR, hourValue, conflicts);
        if (day == null && hour == null) {
            return null; // both rates rejected
        }
        // A rejected rate counts as zero only when choosing the scale. minor() still returns null
        // for it.
        BigDecimal d = day != null ? day : BigDecimal.ZERO;
        BigDecimal h = hour != null ? hour : BigDecimal.ZERO;
        // Both rates share one scale, at least 2.
        int scale = 2;
        // Example: a daily rate of 450.5 and an hourly rate of 62.125 give scale 3, so the stored
        // values are 450500 and 62125.
        for (BigDecimal v : new BigDecimal[]{d, h}) {
            scale = Math.max(scale, decimals(v));
        }
        Long dailyMinor = minor(PER_DAY, dayValue, day, scale, conflicts);
        Long overtimeMinor = minor(PER_HOUR, hourValue, hour, scale, conflicts);
        if (dailyMinor == null && overtimeMinor == null) {
            return null; // neither rate fits at the chosen scale
        }
        SalaryProfile profile = new SalaryProfile();
        profile.salaryType = "DAILY";
        profile.minorUnitScale = scale;
        profile.dailyRateMinor = dailyMinor;
        profile.overtimeRateMinor = overtimeMinor;
        profile.halfDayFactorMilli = 500;
        profile.source = "LEGACY_PREFS";
        return profile;
    }

    /** A finite non-negative decimal, or null (recorded as a conflict). */
    @Nullable
    private static BigDecimal rate(@NonNull String key, @Nullable Object value,
                                   @NonNull List<SettingConflict> conflicts) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // Only Float is accepted. A Double, Integer or String with the same number is a conflict.
        if (!(value instanceof Float)) {
            conflicts.add(notExact(CALENDAR_PREFS, key, value,
                    "stored as " + typeOf(value) + ", not a decimal number"));
            return null;
        }
        if (((Float) value).isNaN() || ((Float) value).isInfinite()) {
            conflicts.add(notExact(CALENDAR_PREFS, key, value, "not a finite number"));
            return null;
        }
        // String.valueOf gives the shortest text that reads back as the same float, so 0.1f
        // becomes 0.1 rather than its full binary expansion. Exponent forms such as "1.0E10" parse
        // as well.
        BigDecimal v = new BigDecimal(String.valueOf((Float) value));
        if (v.signum() < 0) {
            conflicts.add(notExact(CALENDAR_PREFS, key, value, "negative"));
            return null;
        }
        // Example: 1.0E-10f has 10 fractional digits and is rejected.
        if (decimals(v) > MAX_DECIMALS) {
            conflicts.add(notExact(CALENDAR_PREFS, key, value, "more than 9 decimals"));
            return null;
        }
        return v;
    }

    /** Significant fractional digits. */
    static int decimals(@NonNull BigDecimal v) {
        // A zero of any scale has no significant decimals, so it never raises the scale.
        if (v.signum() == 0) {
            return 0;
        }
        // Negative scales from stripping (1200 becomes 1.2E+3, scale -2) clamp to 0.
        return Math.max(0, v.stripTrailingZeros().scale());
    }

    @Nullable
    private static Long minor(@NonNull String key, @Nullable Object value,
                              @Nullable BigDecimal v, int scale,
                              @NonNull List<SettingConflict> conflicts) {
        if (v == null) {
            return null;
        }
        // The scale is at least decimals(v), so setScale only pads zeros and needs no rounding
        // mode.
        BigInteger unscaled = v.stripTrailingZeros().setScale(scale).unscaledValue();
        // More than 63 bits does not fit a non-negative long. Example: a rate near 3.4E38 at scale
        // 2.
        if (unscaled.bitLength() > 63) {
            conflicts.add(notExact(CALENDAR_PREFS, key, value,
                    "too large for a 64-bit whole number at scale " + scale));
            return null;
        }
        return unscaled.longValue();
    }

    /** Legacy Integer target as text; anything else is a conflict. */
    @Nullable
    static String target(@Nullable Object value, @NonNull List<SettingConflict> conflicts) {
        if (value == null) {
            return null;
        }
        if (!(value instanceof Integer)) {
            conflicts.add(notExact(CALENDAR_PREFS, TARGET, value,
                    "stored as " + typeOf(value) + ", not a whole number"));
            return null;
        }
        int v = (Integer) value;
        // 0 is the unset default. Negatives and values above 100 are flagged below, so only 1..100
        // is returned.
        if (v == 0) {
            return null; // 0 means not set
        }
        if (v < 1 || v > 100) {
            conflicts.add(notExact(CALENDAR_PREFS, TARGET, value, "outside 0-100"));
            return null;
        }
        return String.valueOf(v);
    }

    /**
     * Reads one leave balance from copy A (prefs). A settings copy whose
     * meaning differs from copy A is flagged for review.
     */
    @Nullable
    static Integer balance(@NonNull String key, @Nullable Object prefs,
                           @Nullable Object settings,
                           @NonNull List<SettingConflict> conflicts) {
        String prefsMeaning = balanceMeaning(prefs);
        Integer truth = null;
        // parseInt cannot fail here, because balanceMeaning only emits "D" after Integer.valueOf
        // succeeded. "-3" arrives as "D-3".
        if (prefsMeaning.startsWith("D")) {
            int days = Integer.parseInt(prefsMeaning.substring(1));
            if (days >= 0) {
                truth = days;
            } else {
                conflicts.add(notExact(CALENDAR_PREFS, key, prefs, "negative"));
            }
        } else if (prefsMeaning.startsWith("S")) {
            conflicts.add(notExact(CALENDAR_PREFS, key, prefs,
                    "not a whole number of days"));
        } else if (prefsMeaning.startsWith("T")) {
            conflicts.add(notExact(CALENDAR_PREFS, key, prefs,
                    "stored as " + typeOf(prefs)
                            + ", not text"));
        }
        // Meanings are compared rather than raw values, so "05" and "5" both give "D5" and match.
        // The settings copy is only checked, never used as the balance.
        if (!balanceMeaning(settings).equals(balanceMeaning(prefs))) {
            conflicts.add(conflict(LEAVE_BALANCE_MISMATCH, SettingConflict.Severity.REVIEW,
                    SETTINGS_PREFS, key, settings,
                    "copy A (" + CALENDAR_PREFS + ") is " + described(prefs)));
        }
        return truth;
    }

    /** One class per input: N(not set), D(whole-number text), S(other text), T(other type). */
    @NonNull
    static String balanceMeaning(@Nullable Object value) {
        // "not set" counts the same as absent, so neither is a conflict by itself.
        if (value == null || NOT_SET.equals(value)) {
            return "N";
        }
        if (value instanceof String) {
            try {
                return "D" + Integer.valueOf((String) value);
            } catch (NumberFormatException e) {
                // The raw text is kept, so " 5" and "5 " are different S meanings.
                return "S" + value;
            }
        }
        // Type and value are both included, so an Integer 5 and a Long 5 do not match.
        return "T" + typeOf(value) + ":" + value;
    }

    private static boolean isZero(@Nullable Object rawValue) {
        return rawValue == null || ((rawValue instanceof Float) && ((Float) rawValue) == 0f);
    }

    @NonNull
    private static String described(@Nullable Object value) {
        if (value == null) {
            return "not stored";
        }
        if (value instanceof String) {
            return "\"" + value + "\"";
        }
        return value + " (" + typeOf(value) + ")";
    }

    /**
     * Weekly-off days (1..7) turned into a working-days bitmask. Parts that
     * aren't a weekday are ignored and recorded as an INFO conflict. Returns
     * null when no weekly-off day remains (no rule).
     */
    @Nullable
    static Integer weeklyOffs(@Nullable Object value, @NonNull List<SettingConflict> conflicts) {
        boolean ignored = false;
        Set<Integer> calendarDays = new LinkedHashSet<>();
        // Absent means no rule and no conflict.
        if (value == null) {
            ignored = false;
        } else if (value instanceof String) {
            if (!legacyOffDays((String) value, calendarDays)) {
                ignored = true; // a part wasn't a number
            }
        } else {
            ignored = true; // not text
        }
        // The TreeSet removes duplicates, so "6,6" clears one bit once.
        Set<Integer> midnightDays = new TreeSet<>(); // sorted
        for (int day : calendarDays) {
            if (day >= 1 && day <= 7) {
                midnightDays.add(day);
            } else {
                ignored = true;
            }
        }
        if (ignored) {
            conflicts.add(conflict(WEEKLY_OFF_TEXT_IGNORED, SettingConflict.Severity.INFO,
                    SETTINGS_PREFS, WEEKLY_OFF, value,
                    "parts that aren't a weekday 1-7 were ignored, as the app ignores them"));
        }
        // Empty text or only commas gives no off days, so null is returned with no conflict.
        if (midnightDays.isEmpty()) {
            return null;
        }
        // Start with all seven days working and clear each off day.
        int mask = 127;
        for (int offDay : midnightDays) {
            mask &= ~(1 << WorkScheduleRule.bitOfCalendarDay(offDay));
        }
        return mask;
    }

    /** Parses comma-separated days into out. False if a part isn't a number. */
    static boolean legacyOffDays(@NonNull String rawOffs, @NonNull Set<Integer> out) {
        try {
            for (String part : rawOffs.split(",")) {
                // Blank parts are skipped, so "1,,7" and a trailing comma parse cleanly.
                if (part.trim().isEmpty()) {
                    continue;
                }
                out.add(Integer.parseInt(part.trim()));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @NonNull
    private static String typeOf(@NonNull Object value) {
        return value.getClass().getSimpleName();
    }

    @NonNull
    private static SettingConflict notExact(@NonNull String file, @NonNull String key,
                                            @Nullable Object value, @NonNull String detail) {
        return conflict(SETTING_NOT_EXACT, SettingConflict.Severity.REVIEW, file, key, value,
                detail);
    }

    @NonNull
    private static SettingConflict conflict(@NonNull String kind,
                                            @NonNull SettingConflict.Severity severity,
                                            @NonNull String file, @NonNull String key,
                                            @Nullable Object value,
                                            @NonNull String detail) {
        SettingConflict conflict = new SettingConflict();
        conflict.kind = kind;
        conflict.severity = severity;
        conflict.legacyPrefFile = file;
        conflict.legacyPrefKey = key;
        // The value is stored as text. A missing value stays null rather than becoming "null".
        conflict.legacyPrefValue = value == null ? null : String.valueOf(value);
        conflict.detail = detail;
        return conflict;
    }
}
