package vellero.selfattendance.domain;

import java.text.SimpleDateFormat;

/**
 * The period a work summary covers: all months, one calendar month, or a
 * custom from/to date range. The range only carries the raw values.
 */
public final class SummaryRange {

    public enum Mode { ALL_MONTHS, MONTH, DATE_RANGE }

    public final Mode mode;
    /** The month for {@link Mode#MONTH}; null otherwise. */
    public final String monthYear;
    /** The dates for {@link Mode#DATE_RANGE}; null otherwise. */
    public final String from;
    public final String to;
    /** The date format the from/to strings were produced with. */
    public final SimpleDateFormat dateFormat;

    /**
     * Private, so only the factories build ranges. Each factory fills just the fields of its mode
     * and leaves the rest null.
     */
    private SummaryRange(Mode mode, String monthYear, String from, String to,
            SimpleDateFormat dateFormat) {
        this.mode = mode;
        this.monthYear = monthYear;
        this.from = from;
        this.to = to;
        this.dateFormat = dateFormat;
    }

    public static SummaryRange allMonths() {
        // Every field except mode is null, including dateFormat.
        return new SummaryRange(Mode.ALL_MONTHS, null, null, null, null);
    }

    public static SummaryRange month(String monthYear) {
        return new SummaryRange(Mode.MONTH, monthYear, null, null, null);
    }

    /**
     * The format is kept with the strings so readers parse from/to with the same pattern that
     * produced them.
     */
    public static SummaryRange dateRange(String from, String to, SimpleDateFormat dateFormat) {
        return new SummaryRange(Mode.DATE_RANGE, null, from, to, dateFormat);
    }
}
