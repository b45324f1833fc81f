package vellero.selfattendance.domain;

import java.math.BigDecimal;

/** One point in a subject's pay history. */
public final class SalaryProfile {
    public static final String DAILY = "DAILY";
    public static final String HOURLY = "HOURLY";
    public static final String MONTHLY = "MONTHLY";

    public String id;
    public String subjectId;
    /** Day from which this profile applies. */
    public String effectiveFrom;

    /**
     * Defaults to DAILY; nothing here checks that the value is one of the three constants.
     */
    public String salaryType = DAILY;
    public Long baseSalaryMinor;
    public Long dailyRateMinor;
    public Long hourlyRateMinor;
    public String currencyCode;
    public int minorUnitScale = 2;

    /** Explicit per-hour overtime rate, in minor units. */
    public Long overtimeRateMinor;
    public Integer overtimeMultiplierMilli;
    public Integer requiredMinutesPerDay;
    /** Fraction of a day paid for a Half Day, in milli-units. */
    public int halfDayFactorMilli = 500;

    public String salaryCycle;
    public Integer cycleStartDay;
    public long createdAt;
    public long updatedAt;
    public String source;

    /**
     * Converts stored minor units to a decimal using minorUnitScale, e.g. 150000 at scale 2 gives
     * 1500.00. Returns null, not zero, when no daily rate is stored.
     */
    public BigDecimal dailyRate() {
        return dailyRateMinor == null ? null : BigDecimal.valueOf(dailyRateMinor, minorUnitScale);
    }

    /**
     * Same conversion as dailyRate: null when no explicit overtime rate is stored.
     */
    public BigDecimal overtimeRate() {
        return overtimeRateMinor == null ? null : BigDecimal.valueOf(overtimeRateMinor, minorUnitScale);
    }
}
