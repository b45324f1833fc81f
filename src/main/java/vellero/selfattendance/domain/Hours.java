package vellero.selfattendance.domain;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Formats and parses hours. Hours are stored as decimal hours and shown as {@code 9h} / {@code 9:30} /
 * {@code 0:30} / {@code 6m} / {@code 1h 30m}.
 */
public final class Hours {
    private Hours() {
    }

    /**
     * The compact form: minutes after a colon -- {@code 9:30}, {@code -1:00}, {@code 0:19}; whole hours
     * as {@code 9h}.
     */
    public static String compact(double hours) {
        Parts p = split(hours);
        String sign = p.negative ? "-" : "";
        if (p.minutes == 0) return sign + p.hours + "h";
        return sign + p.hours + ":" + String.format(Locale.ROOT, "%02d", p.minutes);
    }

    public static String format(double hours) {
        Parts p = split(hours);
        String sign = p.negative ? "-" : "";
        // Zero shows as "0h" with no sign.
        if (p.hours == 0 && p.minutes == 0) return "0h";
        if (p.minutes == 0) return sign + p.hours + "h";
        if (p.hours == 0) return sign + p.minutes + "m";
        return sign + p.hours + "h " + p.minutes + "m";
    }

    public static String formatMinutes(long minutes) {
        // Example: 90 minutes is 1.5 h, shown as "1h 30m".
        return format(minutes / 60.0);
    }

    /**
     * Parses stored decimal-hours text. Returns null for null, blank, "Not set", or anything that is not
     * a finite number.
     */
    public static Float parse(String text) {
        if (text == null) return null;
        String trimmed = text.trim();
        if (trimmed.isEmpty() || trimmed.equalsIgnoreCase("not set")) return null;
        try {
            float value = Float.parseFloat(trimmed);
            // Float.parseFloat accepts "NaN" and "Infinity", so those are turned away here.
            return Float.isNaN(value) || Float.isInfinite(value) ? null : value;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Parts split(double hours) {
        // Rounds the absolute value to whole minutes first, so 9.999 h becomes 600 minutes and
        // shows as "10h". The sign is kept only when something is left after rounding, so -0.001
        // never shows as "-0h".
        long total = Math.round(Math.abs(hours) * 60.0);
        return new Parts((int) (total / 60), (int) (total % 60), hours < 0 && total > 0);
    }

    /** Stored decimal-hours text for an hours:minutes edit, rounded to 4 decimals. */
    public static String stored(int hours, int minutes, boolean negative) {
        // Example: 1 h 20 m is 1.3333..., stored as "1.3333"; 9 h 30 m gives "9.5". toPlainString
        // keeps whole values such as 10 as "10" rather than "1E+1".
        double value = hours + minutes / 60.0;
        String text = new BigDecimal(value)
                .setScale(4, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString();
        // A negative flag on 0:00 is dropped, so zero is always stored as "0".
        return negative && value > 0 ? "-" + text : text;
    }

    public static final class Parts {
        public final int hours;
        public final int minutes;
        public final boolean negative;

        Parts(int hours, int minutes, boolean negative) {
            this.hours = hours;
            this.minutes = minutes;
            this.negative = negative;
        }
    }
}
