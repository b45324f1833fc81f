package vellero.selfattendance.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vellero.selfattendance.AfterSettingsRestore;
import vellero.selfattendance.AttendanceReminderReceiver;
import vellero.selfattendance.AttendanceWidget;

/**
 * Reads and writes the app's settings in the restore file, and decides which
 * settings become part of a backup.
 *
 * <p>The list of settings is closed: a setting that is not listed here is
 * never read from the phone and never written from a file.
 *
 * <p>Every value read off a file is checked against the expected type and a
 * length/content rule before it is written anywhere. After every write the
 * reminder is rescheduled, the home screen widget is redrawn and
 * {@link AfterSettingsRestore} runs.
 */
@SuppressWarnings({
        "PMD.TooManyMethods", "PMD.GodClass", "PMD.AvoidDuplicateLiterals",
        "PMD.DataClass", "PMD.AvoidFieldNameMatchingMethodName",
        "PMD.ExcessiveMethodLength", "PMD.CyclomaticComplexity",
        "PMD.NPathComplexity", "PMD.MissingStaticMethodInNonInstantiatableClass",
        "PMD.AvoidCatchingGenericException", "PMD.AvoidInstantiatingObjectsInLoops",
        "PMD.SimpleDateFormatNeedsLocale",
        "PMD.OnlyOneReturn", "PMD.AvoidReassigningParameters",
        "PMD.MoreThanOneLogger", "PMD.UnitTestShouldUseBeforeAnnotation"
})
public final class PreferencesBackup {

    /** Version of the layout of the settings section. */
    public static final int FORMAT_VERSION = 1;

    // Upper bound on the length of any STRING value. It is tested before the pattern, so an
    // oversized text never reaches the regex, and it also limits the free-text keys that have no
    // pattern.
    private static final int MAX_TEXT = 10_000;

    /** Group of a setting: attendance settings or app settings. */
    public enum Group { BUSINESS, APP }

    /** The type decides which setter the value is handed to. */
    enum Type { BOOLEAN, INT, FLOAT, STRING }

    /**
     * One setting the backup knows about, with the type its value is stored
     * as and the rules its text must meet.
     */
    static final class Key {
        final String file;
        final String key;
        final Type type;
        final Group group;
        /** Pattern the whole text of the value must match to be taken. Null = free text. */
        final Pattern text;
        /**
         * Only INT keys use min and max, as an inclusive range; the 0, 0 given to other types is
         * never read.
         */
        final int min;
        final int max;

        Key(final String file, final String key, final Type type, final Group group,
            final Pattern text, final int min, final int max) {
            this.file = file;
            this.key = key;
            this.type = type;
            this.group = group;
            this.text = text;
            this.min = min;
            this.max = max;
        }

        /**
         * The same key name can live in two files, for example pl_balance in both
         * custom_calendar_prefs and settings, so the id "settings/pl_balance" keeps them apart.
         */
        String id() {
            return this.file + '/' + this.key;
        }
    }

    // Either the literal "not set" or 1 to 9 digits, with no sign and no decimal point.
    // onlyMissing recognises balance keys by this exact Pattern instance.
    private static final Pattern BALANCE = Pattern.compile("not set|[0-9]{1,9}");
    // Empty, or weekday digits 1 to 7 joined by commas, as in "1,7". Repeats such as "1,1" also
    // match.
    private static final Pattern WEEKDAYS = Pattern.compile("([1-7](,[1-7])*)?");
    private static final Pattern SORT = Pattern.compile("name|time|modified|activity|manual");
    private static final Pattern CURRENCY = Pattern.compile("[A-Z]{3}");
    // Empty, or 1 to 31 names of 1 to 20 lowercase letters or underscores, joined by commas.
    private static final Pattern DAY_MENU =
            Pattern.compile("([a-z_]{1,20}(,[a-z_]{1,20}){0,30})?");

    /** The closed list. Everything not on it is never read, never written. */
    static final List<Key> KEYS = Collections.unmodifiableList(Arrays.asList(
            // ---- your attendance settings -------------------------------
            new Key("custom_calendar_prefs", "per_day_sal_amount",
                    Type.FLOAT, Group.BUSINESS, null, 0, 0),
            new Key("custom_calendar_prefs", "per_hour_sal_amount",
                    Type.FLOAT, Group.BUSINESS, null, 0, 0),
            new Key("custom_calendar_prefs", "pl_balance",
                    Type.STRING, Group.BUSINESS, BALANCE, 0, 0),
            new Key("custom_calendar_prefs", "cl_balance",
                    Type.STRING, Group.BUSINESS, BALANCE, 0, 0),
            new Key("custom_calendar_prefs", "sl_balance",
                    Type.STRING, Group.BUSINESS, BALANCE, 0, 0),
            new Key("custom_calendar_prefs", "ol_balance",
                    Type.STRING, Group.BUSINESS, BALANCE, 0, 0),
            new Key("custom_calendar_prefs", "attendance_target",
                    Type.INT, Group.BUSINESS, null, 0, 100),

            new Key("settings", "weekly_off_days",
                    Type.STRING, Group.BUSINESS, WEEKDAYS, 0, 0),
            new Key("settings", "pl_balance",
                    Type.STRING, Group.BUSINESS, BALANCE, 0, 0),
            new Key("settings", "cl_balance",
                    Type.STRING, Group.BUSINESS, BALANCE, 0, 0),
            new Key("settings", "sl_balance",
                    Type.STRING, Group.BUSINESS, BALANCE, 0, 0),
            new Key("settings", "ol_balance",
                    Type.STRING, Group.BUSINESS, BALANCE, 0, 0),
            new Key("settings", "currency_code",
                    Type.STRING, Group.BUSINESS, CURRENCY, 0, 0),

            // ---- app settings: how the screen looks and behaves ----------
            new Key("settings", "dark_mode", Type.BOOLEAN, Group.APP, null, 0, 0),
            new Key("settings", "lock_status", Type.BOOLEAN, Group.APP, null, 0, 0),
            new Key("settings", "prefer_note", Type.BOOLEAN, Group.APP, null, 0, 0),
            new Key("settings", "show_today_strip", Type.BOOLEAN, Group.APP, null, 0, 0),
            new Key("settings", "day_menu_hidden", Type.STRING, Group.APP, DAY_MENU, 0, 0),
            // The reminder travels with the app settings.
            new Key("settings", "reminder_enabled",
                    Type.BOOLEAN, Group.APP, null, 0, 0),
            new Key("settings", "reminder_hour", Type.INT, Group.APP, null, 0, 23),
            new Key("settings", "reminder_minute", Type.INT, Group.APP, null, 0, 59),
            new Key("settings", "reminder_subjects",
                    Type.STRING, Group.APP, null, 0, 0),
            new Key("prefs", "sort_method", Type.STRING, Group.APP, SORT, 0, 0),

            // The attendance view's own persisted choices.
            new Key("custom_calendar_prefs", "attendance_method",
                    Type.STRING, Group.APP, null, 0, 0),
            new Key("custom_calendar_prefs", "attendance_from",
                    Type.STRING, Group.APP, null, 0, 0),
            new Key("custom_calendar_prefs", "attendance_to",
                    Type.STRING, Group.APP, null, 0, 0),
            // The period and the two card switches of the salary screen.
            new Key("custom_calendar_prefs", "attendance_method_for_sal_calc",
                    Type.STRING, Group.APP, null, 0, 0),
            new Key("custom_calendar_prefs", "attendance_from_sal_calc",
                    Type.STRING, Group.APP, null, 0, 0),
            new Key("custom_calendar_prefs", "attendance_to_sal_calc",
                    Type.STRING, Group.APP, null, 0, 0),
            new Key("custom_calendar_prefs", "show_insights_row",
                    Type.BOOLEAN, Group.APP, null, 0, 0),
            new Key("custom_calendar_prefs", "show_earned_on_card",
                    Type.BOOLEAN, Group.APP, null, 0, 0),

            // The home screen widget's filter (which subject it counts).
            new Key("widget_prefs", "widget_subject", Type.STRING, Group.APP, null, 0, 0)));

    /** One checked value that is safe to write. */
    static final class Entry {
        final Key key;
        final String value;

        Entry(final Key key, final String value) {
            this.key = key;
            this.value = value;
        }
    }

    /** The result of {@link #read} — every value that passed its check. */
    public static final class Checked {
        final List<Entry> entries;
        /** How many values were refused (unknown, wrong type, out of range). */
        public final int ignored;

        Checked(final List<Entry> entries, final int ignored) {
            this.entries = entries;
            this.ignored = ignored;
        }

        /** How many settings this backup describes. */
        public int count() {
            return this.entries.size();
        }
    }

    private PreferencesBackup() {
    }

    // Returns the text in the form it will be stored in, or null to refuse it. Export and read
    // both go through here, so a value is exported only if a restore would accept it.
    private static String check(final Key k, final String text) {
        try {
            switch (k.type) {
                case BOOLEAN:
                    // Case-sensitive, so "TRUE" or " true" is refused.
                    return "true".equals(text) || "false".equals(text) ? text : null;
                case INT: {
                    // A value beyond int range throws and is refused by the catch below. A value
                    // that parses is rewritten in plain form, so "007" becomes "7".
                    final int n = Integer.parseInt(text);
                    return n >= k.min && n <= k.max ? Integer.toString(n) : null;
                }
                case FLOAT: {
                    // parseFloat accepts "NaN" and "Infinity", and "1e40" overflows to Infinity,
                    // so all three are refused here. Accepted values are rewritten, so "1e2"
                    // becomes "100.0".
                    final float f = Float.parseFloat(text);
                    return Float.isNaN(f) || Float.isInfinite(f) ? null : Float.toString(f);
                }
                default: {
                    if (text.length() > MAX_TEXT) {
                        return null;
                    }
                    if (k.text != null && !k.text.matcher(text).matches()) {
                        return null;
                    }
                    return text;
                }
            }
        } catch (final NumberFormatException ex) {
            return null;
        }
    }

    // The stored value must have the listed Java type. Otherwise the setting is left out of the
    // export rather than converted.
    private static String textOf(final Key k, final Object o) {
        switch (k.type) {
            case BOOLEAN:
                return o instanceof Boolean ? o.toString() : null;
            case INT:
                return o instanceof Integer ? o.toString() : null;
            case FLOAT:
                return o instanceof Float ? Float.toString((Float) o) : null;
            default:
                return o instanceof String ? (String) o : null;
        }
    }

    /** Builds the settings section from the listed settings stored on this phone. */
    public static JSONObject export(final Context context) throws JSONException {
        final JSONArray entries = new JSONArray();
        for (final Key k : KEYS) {
            final SharedPreferences p = context.getSharedPreferences(k.file, Context.MODE_PRIVATE);
            final Map<String, ?> all = p.getAll();
            // A setting that was never stored is left out, not exported with a default.
            if (!all.containsKey(k.key)) {
                continue;
            }
            final String text = textOf(k, all.get(k.key));
            if (text == null) {
                continue;
            }
            // Only what the restore would accept is written.
            if (check(k, text) == null) {
                continue;
            }
            final JSONObject entry = new JSONObject();
            entry.put("file", k.file);
            entry.put("key", k.key);
            // Lowercase here; read compares the type case-insensitively.
            entry.put("type", k.type.name().toLowerCase(Locale.ROOT));
            entry.put("group", k.group.name().toLowerCase(Locale.ROOT));
            entry.put("value", text);
            entries.put(entry);
        }
        final JSONObject settings = new JSONObject();
        settings.put("formatVersion", FORMAT_VERSION);
        settings.put("entries", entries);
        return settings;
    }

    /**
     * The checked entries whose key has no value stored here yet, plus leave
     * balances that are stored as "not set".
     */
    public static Checked onlyMissing(final Context context, final Checked checked) {
        final List<Entry> missing = new ArrayList<>();
        // Each file's getAll() is fetched once and then reused for every entry from that file.
        final Map<String, Map<String, ?>> storedByFile = new LinkedHashMap<>();
        for (final Entry e : checked.entries) {
            Map<String, ?> stored = storedByFile.get(e.key.file);
            if (stored == null) {
                stored = context.getSharedPreferences(e.key.file, Context.MODE_PRIVATE).getAll();
                storedByFile.put(e.key.file, stored);
            }
            final Object o = stored.get(e.key.key);
            // An unset leave balance is stored as 'not set' and counts as missing.
            final boolean unsetBalance = e.key.text == BALANCE && "not set".equals(o);
            // A null means no value stored under that key. A stored value of any other type counts
            // as present and is not overwritten.
            if (o == null || unsetBalance) {
                missing.add(e);
            }
        }
        // The ignored count of the input passes through unchanged.
        return new Checked(missing, checked.ignored);
    }

    /**
     * Looks at a parsed file section and keeps only what this build
     * understands: known key, known type, value inside its allowed shape.
     */
    public static Checked read(final JSONObject settings) throws JSONException {
        // A section without the marker that every export writes is no settings file.
        if (settings.optInt("formatVersion", -1) < 1) {
            throw new JSONException("not a settings file");
        }
        final Map<String, Key> index = new LinkedHashMap<>();
        for (final Key k : KEYS) {
            index.put(k.id(), k);
        }
        // De-duplicated by the setting that the value targets; the last value wins.
        final Map<String, Entry> lastOne = new LinkedHashMap<>();
        // Throws when "entries" is missing or is not an array.
        final JSONArray entries = settings.getJSONArray("entries");
        int ignored = 0;
        for (int j = 0; j < entries.length(); j++) {
            final JSONObject item = entries.optJSONObject(j);
            // Items that are not JSON objects are counted as ignored.
            final Key k = item == null ? null : index.get(item.optString("file") + '/' + item.optString("key"));
            // An explicit JSON null is treated like a missing value. A number or boolean in the
            // file is read as its text and then checked.
            final String text = item == null || item.isNull("value") ? null : item.optString("value", null);
            // The file's type must equal the listed type. An unknown key, a missing value, a type
            // mismatch and a failed check each add one to ignored.
            final String checked = k != null && text != null
                    && k.type.name().equalsIgnoreCase(item.optString("type"))
                    ? check(k, text) : null;
            if (checked == null) {
                ignored++;
                continue;
            }
            // A later duplicate replaces the earlier value but keeps the first one's position, and
            // it is not counted as ignored.
            lastOne.put(k.id(), new Entry(k, checked));
        }
        return new Checked(new ArrayList<>(lastOne.values()), ignored);
    }

    /**
     * Writes the checked values with one commit per file, then reschedules or
     * cancels the reminder if a reminder setting was written, redraws the
     * widget if a widget setting was written, and runs
     * {@link AfterSettingsRestore}. Returns how many values could not be
     * committed — 0 when the disk took everything.
     */
    @SuppressWarnings("PMD.AvoidCatchingGenericException")
    public static int apply(final Context context, final Checked checked) {
        // One editor per file, so each file is committed exactly once.
        final Map<String, SharedPreferences.Editor> editors = new LinkedHashMap<>();
        // Per-file counts, so a failed commit adds every value of that file to the failure total.
        final Map<String, Integer> performed = new LinkedHashMap<>();
        int failed = 0;
        boolean reminderTouched = false;
        boolean widgetTouched = false;
        for (final Entry e : checked.entries) {
            SharedPreferences.Editor editor = editors.get(e.key.file);
            if (editor == null) {
                editor = context.getSharedPreferences(e.key.file, Context.MODE_PRIVATE).edit();
                editors.put(e.key.file, editor);
                performed.put(e.key.file, 0);
            }
            switch (e.key.type) {
                case BOOLEAN:
                    // Values have already passed check, so these parses do not throw.
                    editor.putBoolean(e.key.key, Boolean.parseBoolean(e.value));
                    break;
                case INT:
                    editor.putInt(e.key.key, Integer.parseInt(e.value));
                    break;
                case FLOAT:
                    editor.putFloat(e.key.key, Float.parseFloat(e.value));
                    break;
                default:
                    editor.putString(e.key.key, e.value);
                    break;
            }
            performed.put(e.key.file, performed.get(e.key.file) + 1);
            // Matched by key prefix in any file, so a change to reminder_hour alone also
            // reschedules.
            if (e.key.key.startsWith("reminder_")) {
                reminderTouched = true;
            }
            if (e.key.file.equals("widget_prefs")) {
                widgetTouched = true;
            }
        }
        for (final Map.Entry<String, SharedPreferences.Editor> committing : editors.entrySet()) {
            // commit() writes synchronously and reports failure. Files that commit stay written
            // even when another file fails; nothing is rolled back.
            if (!committing.getValue().commit()) {
                failed += performed.get(committing.getKey());
            }
        }
        // A failure to reach the reminder or widget must not undo the restore;
        // AfterSettingsRestore below runs regardless.
        try {
            if (reminderTouched) {
                // Decides from the value now stored, which may be the restored one or the one
                // already on the phone.
                if (AttendanceReminderReceiver.isReminderEnabled(context)) {
                    AttendanceReminderReceiver.schedule(context);
                } else {
                    AttendanceReminderReceiver.cancel(context);
                }
            }
            if (widgetTouched) {
                AttendanceWidget.updateAllWidgets(context);
            }
        } catch (final RuntimeException broadcastFault) {
            // The values are already on disk.
        }
        // Runs even when some commits failed.
        AfterSettingsRestore.run(context);
        return failed;
    }
}
