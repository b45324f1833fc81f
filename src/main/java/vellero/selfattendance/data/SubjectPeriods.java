/*
 * Stores, per subject, which period method to use for stats and for salary in a private
 * SharedPreferences file, keyed by a "stats|" or "salary|" prefix followed by the subject name.
 * The setters encode a method as its plain text, or, for a date range, as method, from and to
 * joined by a separator character. The getters decode and check that text and return null for
 * anything they don't recognise. rename moves both entries to a new subject name and forget
 * removes them, so that stored keys follow subject names.
 */
package vellero.selfattendance.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Per-subject display choices for stats and salary.
 */
public final class SubjectPeriods {

  public static final String MONTHLY = "monthly";
  public static final String PAY_CYCLE = "pay cycle";
  public static final String ALL_MONTHS = "all months";
  public static final String RANGE = "from date to date";

  private static final String PREFS = "subject_periods";
  private static final String STATS = "stats|";
  private static final String SALARY = "salary|";
  private static final String SEP = "\u001F";

  private SubjectPeriods() {}

  /**
   * A decoded choice; from and to are filled only for RANGE and are null for every other method.
   */
  public static final class Choice {
    public final String method;
    public final String from;
    public final String to;

    Choice(String method, String from, String to) {
      this.method = method;
      this.from = from;
      this.to = to;
    }
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private static String nonNull(String value) {
    return value == null ? "" : value;
  }

  /**
   * Returns null when nothing is stored, when the method is unknown, or when a range lacks either
   * date. PAY_CYCLE is accepted only when allowPayCycle is true, so salary lookups never return
   * it.
   */
  private static Choice read(Context context, String key, boolean allowPayCycle) {
    SharedPreferences prefs = prefs(context);
    String raw = prefs.getString(key, null);
    if (raw == null) {
      return null;
    }
    // The -1 limit keeps trailing empty parts, so a range saved with a null "to" still splits into
    // three parts with an empty last part and is rejected below.
    String[] parts = raw.split(SEP, -1);
    String method = parts[0];
    if (MONTHLY.equals(method) || ALL_MONTHS.equals(method)
        || (allowPayCycle && PAY_CYCLE.equals(method))) {
      return new Choice(method, null, null);
    }
    if (RANGE.equals(method) && parts.length == 3 && !parts[1].isEmpty() && !parts[2].isEmpty()) {
      return new Choice(method, parts[1], parts[2]);
    }
    return null;
  }

  /**
   * Only RANGE carries dates, so from and to are dropped for other methods. Null dates are stored
   * as empty strings, which read then rejects. The method text itself is not checked here.
   */
  private static void write(Context context, String key, String method, String from, String to) {
    String raw = RANGE.equals(method)
        ? method + SEP + nonNull(from) + SEP + nonNull(to) : method;
    prefs(context).edit().putString(key, raw).apply();
  }

  public static Choice stats(Context context, String subject) {
    return read(context, STATS + subject, true);
  }

  public static Choice salary(Context context, String subject) {
    return read(context, SALARY + subject, false);
  }

  public static void setStats(
      Context context, String subject, String method, String from, String to) {
    write(context, STATS + subject, method, from, to);
  }

  public static void setSalary(
      Context context, String subject, String method, String from, String to) {
    write(context, SALARY + subject, method, from, to);
  }

  /**
   * For each prefix, the old value is copied to the new key and the old key is removed. When the
   * old name has no value, the new key is cleared too, so afterwards the new name holds exactly
   * what the old one had. Null or equal names return early.
   */
  public static void rename(Context context, String oldName, String newName) {
    if (oldName == null || newName == null || oldName.equals(newName)) {
      return;
    }
    SharedPreferences prefs = prefs(context);
    SharedPreferences.Editor editor = prefs.edit();
    for (String prefix : new String[] { STATS, SALARY }) {
      String value = prefs.getString(prefix + oldName, null);
      editor.remove(prefix + oldName);
      if (value != null) {
        editor.putString(prefix + newName, value);
      } else {
        editor.remove(prefix + newName);
      }
    }
    // A single apply commits both prefixes together.
    editor.apply();
  }

  /**
   * Drops both the stats and the salary choice for the subject in one edit.
   */
  public static void forget(Context context, String subject) {
    prefs(context).edit().remove(STATS + subject).remove(SALARY + subject).apply();
  }
}
