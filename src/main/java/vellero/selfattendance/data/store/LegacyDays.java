/*
 * Converts between the older attendance format and ISO yyyy-MM-dd dates and minute counts. The
 * older format keeps a month-year text with a separate day field, clock times as "HH:mm", and
 * notes that may read "not set". exactIsoDate parses strictly against a fixed pattern, while
 * isoDate first normalises the month text and then parses it. monthYear and day split an ISO date
 * back into the older fields, and minute and clock convert between "HH:mm" and minutes past
 * midnight.
 */
package vellero.selfattendance.data.store;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vellero.selfattendance.data.SubjectDBHandler;

public final class LegacyDays {
  private LegacyDays() {}

  /**
   * Both "Sept" and "Sep" are accepted, and matches() requires the whole string to be a month, one
   * space and four digits.
   */
  private static final Pattern EXACT_MONTH =
      Pattern.compile("(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sept|Sep"
          + "|Oct|Nov|Dec) ([0-9]{4})");
  /**
   * One or two digits with no leading zero, so "07" and "0" are rejected here.
   */
  private static final Pattern EXACT_DAY =
      Pattern.compile("[1-9][0-9]?");
  private static final List<String> MONTHS =
      Arrays.asList("Jan", "Feb", "Mar", "Apr", "May", "Jun",
          "Jul", "Aug", "Sep", "Oct", "Nov", "Dec");

  /** Converts an exact "Mon yyyy" month and a day to an ISO date, or null if invalid. */
  public static String exactIsoDate(String monthYear, String legacyDay) {
    if (monthYear == null || legacyDay == null) {
      return null;
    }
    Matcher monthMatcher = EXACT_MONTH.matcher(monthYear);
    if (!monthMatcher.matches() || !EXACT_DAY.matcher(legacyDay).matches()) {
      return null;
    }
    int year = Integer.parseInt(monthMatcher.group(2));
    String legacyMonth = monthMatcher.group(1);
    // "Sept" is mapped to "Sep" so indexOf finds it; the result is zero-based, as Calendar months
    // are.
    int monthIndex = MONTHS.indexOf("Sept".equals(legacyMonth) ? "Sep" : legacyMonth);
    int day = Integer.parseInt(legacyDay);
    if (year < 1900 || year > 2199) {
      return null;
    }
    GregorianCalendar calendar = new GregorianCalendar();
    // A non-lenient calendar throws on getTimeInMillis for an impossible day; for example, day 30
    // in Feb returns null instead of rolling into March.
    calendar.setLenient(false);
    calendar.clear();
    try {
      calendar.set(year, monthIndex, day);
      calendar.getTimeInMillis();
    } catch (IllegalArgumentException invalidDate) {
      return null;
    }
    return String.format(Locale.US, "%04d-%02d-%02d",
        year, monthIndex + 1, day);
  }

  /** Converts a legacy month-year text plus a separate day field to an ISO date, or null. */
  public static String isoDate(String legacyMonth, String legacyDay) {
    // Unlike exactIsoDate, this accepts surrounding whitespace and a leading zero in the day, such
    // as " 07".
    if (legacyMonth == null || legacyDay == null
        || !legacyDay.trim().matches("\\d{1,2}")) {
      return null;
    }
    try {
      SimpleDateFormat format = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH);
      format.setLenient(false);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ENGLISH);
      // The month text goes through SubjectDBHandler.normalizeMonthYear and trim, and is then
      // parsed as English "MMM yyyy" in UTC.
      calendar.setTime(format.parse(
          SubjectDBHandler.normalizeMonthYear(legacyMonth).trim()));
      int day = Integer.parseInt(legacyDay.trim());
      // The day is checked against the actual month length, so day 29 in Feb of a non-leap year
      // gives null.
      if (day < 1 || day > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
        return null;
      }
      return String.format(Locale.US, "%04d-%02d-%02d",
          calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, day);
    } catch (ParseException | RuntimeException ignored) {
      return null;
    }
  }

  /**
   * Reads only the year and month digits of the ISO text and formats the first of that month in
   * UTC as an English short month name, a space and the year.
   */
  public static String monthYear(String isoDate) {
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"),
        Locale.ENGLISH);
    calendar.clear();
    calendar.set(Integer.parseInt(isoDate.substring(0, 4)),
        Integer.parseInt(isoDate.substring(5, 7)) - 1, 1);
    SimpleDateFormat format = new SimpleDateFormat("MMM", Locale.ENGLISH);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(calendar.getTime()) + " "
        + calendar.get(Calendar.YEAR);
  }

  public static String day(String isoDate) {
    // Parsing drops the leading zero, so day "05" becomes "5", which fits the EXACT_DAY form.
    return String.valueOf(Integer.parseInt(isoDate.substring(8, 10)));
  }

  public static String note(String note) {
    // Null, empty and any-case "not set" notes all become null.
    return note == null || note.isEmpty() || note.equalsIgnoreCase("not set")
        ? null : note;
  }

  public static Integer minute(String clock) {
    // Exactly two digits are required on each side, so "9:05" fails. Hours above 23 or minutes
    // above 59 give null; for example, "07:30" gives 450 and "24:00" gives null.
    if (clock == null || !clock.matches("\\d{2}:\\d{2}")) {
      return null;
    }
    int hour = Integer.parseInt(clock.substring(0, 2));
    int minute = Integer.parseInt(clock.substring(3, 5));
    return hour < 24 && minute < 60 ? hour * 60 + minute : null;
  }

  /**
   * The inverse of minute: 450 gives "07:30". There is no range check, so 1500 gives "25:00".
   */
  public static String clock(int minute) {
    return String.format(Locale.US, "%02d:%02d", minute / 60,
        minute % 60);
  }
}
