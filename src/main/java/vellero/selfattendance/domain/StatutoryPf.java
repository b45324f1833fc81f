package vellero.selfattendance.domain;

import java.math.BigDecimal;

/**
 * The Provident Fund wage ceiling and the dates it changed.
 */
public final class StatutoryPf {

    // The ceiling in force from each date, oldest first; the first entry also covers every
    // earlier day.
    static final String[] FROM = {"1900-01-01", "2014-09-01", "2026-09-17"};
    static final BigDecimal[] CEILING = {new BigDecimal("6500"), new BigDecimal("15000"), new BigDecimal("25000")};

    private StatutoryPf() {
    }

    /** The wage ceiling in force on that date. */
    public static BigDecimal ceilingOn(String isoDate) {
        // Dates are compared as strings, which matches date order only for yyyy-MM-dd. FROM must
        // stay ascending and the same length as CEILING. The last entry not after the date wins,
        // e.g. a date between the second and third entries gets 15000.
        BigDecimal ceiling = CEILING[0];
        for (int i = 0; i < FROM.length; i++) {
            if (isoDate.compareTo(FROM[i]) >= 0) {
                ceiling = CEILING[i];
            }
        }
        return ceiling;
    }

    /** Whether the ceiling changed on that date. */
    public static boolean changesOn(String isoDate) {
        // Starts at 1 because the first entry is a floor for all earlier days, not a change.
        for (int i = 1; i < FROM.length; i++) {
            if (FROM[i].equals(isoDate)) {
                return true;
            }
        }
        return false;
    }
}
