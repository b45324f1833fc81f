/*
 * Creates and upgrades the app's own tables in an SQLite database that also holds a `subjects`
 * table, and seeds fixed rows into them. `ensure` is the entry point: it runs the statements in
 * TABLES, seeds four shifts, seeds the work-mode section with its two options and hides the
 * untouched ones, gives each `subjects` row a 36-character id, then appends any missing day
 * columns to each table named in `subjects.tbl_name`. Each stage has its own try, so a failure is
 * logged and the later stages still run. Every table and index is created with IF NOT EXISTS and
 * every seed insert ignores conflicts, so `ensure` can be run again on an upgraded database.
 * `columns`, `tableExists` and `quote` are the shared helpers for reading the schema and building
 * identifiers.
 */
package vellero.selfattendance.data.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * The app's own tables in the subject database, the day-data columns added to
 * each subject's table, and the rows seeded into them.
 */
public final class SubjectDbSchema {

    /**
     * Log tag for the warnings written when a stage of `ensure` fails.
     */
    private static final String TAG = "SelfAttendance";

    /**
     * The subjects-table column holding each subject's stable id.
     */
    public static final String SUBJECT_ID = "sa_id";

    /**
     * The day-data columns appended to each subject's table.
     */
    public static final String IN_TIME = "in_time";
    public static final String OUT_TIME = "out_time";
    public static final String BREAK_MINUTES = "break_minutes";
    public static final String CUSTOM_SHIFT_ID = "custom_shift_id";
    public static final String OPTION_ID = "option_id";
    public static final String WORK_MODE_ID = "work_mode_id";
    public static final String NOTE_MARK = "note_mark";

    /**
     * Order matters: the column at each index is added with the type at the same index of
     * DAY_COLUMN_TYPES, so BREAK_MINUTES at index 2 gets INTEGER. Change both lists together.
     */
    public static final List<String> DAY_COLUMNS = Collections.unmodifiableList(Arrays.asList(
            IN_TIME, OUT_TIME, BREAK_MINUTES, CUSTOM_SHIFT_ID, OPTION_ID,
            WORK_MODE_ID, NOTE_MARK));
    /**
     * Must hold exactly one type per entry of DAY_COLUMNS. A shorter array makes
     * `ensureDayColumns` throw an index exception, which `ensure` catches and logs once per table.
     */
    private static final String[] DAY_COLUMN_TYPES = new String[]{"TEXT", "TEXT", "INTEGER", "TEXT", "TEXT", "TEXT", "TEXT"};

    public static final String SHIFTS = "sa_shifts";
    public static final String HOLIDAYS = "sa_holidays";
    public static final String WEEKLY_OFFS = "sa_work_schedule_rules";
    public static final String BREAK_RULES = "sa_break_rules";
    public static final String WORK_HOURS = "sa_work_hours_rules";
    public static final String PAYS = "sa_salary_profiles";
    public static final String PAID_LEAVE = "sa_salary_paid_leave";
    public static final String LATE_RULES = "sa_salary_late_rules";
    public static final String ADJUSTMENTS = "sa_salary_adjustments";
    public static final String DAY_OPTIONS = "sa_day_options";
    /**
     * Per-subject list memory: when a subject was last modified and its
     * manual position.
     */
    public static final String SUBJECT_META = "sa_subject_meta";
    public static final String DAY_MENU_SECTIONS = "sa_day_menu_sections";
    /**
     * Per-salary-profile PF rules, one row per profile.
     */
    public static final String PF = "sa_salary_pf";

    /**
     * Every table name above, and SUBJECT_ID, starts with this prefix.
     */
    public static final String PREFIX = "sa_";
    // the seeded work-mode section and its two day options
    public static final String OPTION_OFFICE_ID = "00000000-0000-4000-8000-000000000111";
    public static final String OPTION_WFH_ID = "00000000-0000-4000-8000-000000000112";
    public static final String SECTION_WORK_MODE_ID = "00000000-0000-4000-8000-000000000101";

    /**
     * Fixed ids for the four seeded shifts, reused on every run for the same reason as the
     * work-mode ids above.
     */
    public static final String SHIFT_MORNING_ID = "00000000-0000-4000-8000-000000000001";
    public static final String SHIFT_AFTERNOON_ID = "00000000-0000-4000-8000-000000000002";
    public static final String SHIFT_NIGHT_ID = "00000000-0000-4000-8000-000000000003";
    public static final String SHIFT_GENERAL_ID = "00000000-0000-4000-8000-000000000004";

    private SubjectDbSchema() { }

    public static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> names = new HashSet<>();
        // The name is quoted as an identifier, so a table name with spaces or double quotes still
        // reads as one name.
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null);
        try {
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) {
                // Lower-cased so contains() checks against the lower-case column constants match
                // however the column was spelled when it was created.
                names.add(cursor.getString(nameIndex).toLowerCase(Locale.ROOT));
            }
        } finally {
            cursor.close();
        }
        return names;
    }

    /**
     * Stages run in this order because the seeds write into tables created by TABLES. The id and
     * day-column stages read only `subjects` and the subject tables, so they still run after a
     * failed table stage.
     */
    public static void ensure(SQLiteDatabase db) {
        // A read-only handle can't take schema changes; leave it untouched.
        if (db.isReadOnly()) {
            return;
        }
        try {
            // Statements run in array order. If one throws, the rest of the array and the shift
            // seeding are skipped for this run.
            for (String ddl : TABLES) {
                db.execSQL(ddl);
            }
            seedShifts(db);
        } catch (RuntimeException e) {
            // A failure here must not take the subject tables down with it.
            Log.w(TAG, "subject_db: new tables not added", e);
        }
        try {
            // Needs DAY_MENU_SECTIONS and DAY_OPTIONS from the table stage. If those are missing,
            // the insert throws and is logged here.
            seedWorkModes(db);
        } catch (RuntimeException e) {
            Log.w(TAG, "subject_db: work modes not added", e);
        }
        try {
            ensureSubjectIds(db);
        } catch (RuntimeException e) {
            Log.w(TAG, "subject_db: subject ids not added", e);
        }
        // Run per table, so a failure on one table doesn't cost every
        // other table its day columns.
        final List<String> subjectTables;
        try {
            // Assigned inside the try so a failed read of `subjects` ends the method. Without the
            // list there is no table to add day columns to.
            subjectTables = subjectTables(db);
        } catch (RuntimeException e) {
            Log.w(TAG, "subject_db: subject tables not read", e);
            return;
        }
        // Each table gets its own try, so one failing ALTER doesn't stop the rest of the loop.
        for (String table : subjectTables) {
            try {
                ensureDayColumns(db, table);
            } catch (RuntimeException e) {
                Log.w(TAG, "subject_db: day columns not added to a subject's table", e);
            }
        }
    }

    /**
     * Appends any of the day-data columns a subject's table doesn't yet
     * have. A table without columns (one that doesn't exist) is left alone.
     */
    public static void ensureDayColumns(SQLiteDatabase db, String table) {
        Set<String> existing = columns(db, table);
        // An empty set means `columns` found no such table.
        if (existing.isEmpty()) {
            return;
        }
        // An index loop rather than for-each, because the same index also picks the column's type.
        for (int index = 0; index < DAY_COLUMNS.size(); index++) {
            if (!existing.contains(DAY_COLUMNS.get(index))) {
                // The column name and type come from the fixed constants, so only the table name
                // needs quoting. In SQLite, rows already in the table read NULL in the new column,
                // since no DEFAULT is given.
                db.execSQL("ALTER TABLE " + quote(table) + " ADD COLUMN "
                        + DAY_COLUMNS.get(index) + " " + DAY_COLUMN_TYPES[index]);
            }
        }
    }

    /**
     * Gives every subject an id. Adds the id column when it's missing, and
     * mints a fresh UUID only for rows whose id is missing or isn't 36
     * characters long.
     */
    public static void ensureSubjectIds(SQLiteDatabase db) {
        Set<String> columns = columns(db, "subjects");
        if (columns.isEmpty()) {
            return;
        }
        // Works because `columns` lower-cases the names and SUBJECT_ID is already lower case.
        if (!columns.contains(SUBJECT_ID)) {
            db.execSQL("ALTER TABLE subjects ADD COLUMN " + SUBJECT_ID + " TEXT");
        }
        List<Long> missing = new ArrayList<>();
        // Rows are found by rowid because the statement needs no other key of `subjects`. Right
        // after the column is added, every row is NULL and is picked. A 35-character id is picked
        // too and replaced. All rowids are gathered and the cursor closed before any update runs.
        Cursor cursor = db.rawQuery("SELECT rowid FROM subjects WHERE "
                + SUBJECT_ID + " IS NULL OR length(" + SUBJECT_ID + ") != 36", null);
        try {
            while (cursor.moveToNext()) {
                missing.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        // One new UUID per row. Its 36-character string meets the length test, so the row isn't
        // picked again on the next run.
        for (Long rowid : missing) {
            ContentValues values = new ContentValues();
            values.put(SUBJECT_ID, UUID.randomUUID().toString());
            db.update("subjects", values, "rowid = ?", new String[]{String.valueOf(rowid)});
        }
    }

    /**
     * Hides the seeded office and WFH options that are still untouched: a row
     * whose update time still equals its creation time, that is visible and
     * not archived.
     */
    private static void hideUntouchedWorkModes(SQLiteDatabase db) {
        // Runs on every call to `ensure`, so an OFFICE or WFH row that became visible without its
        // updated_at changing is hidden again.
        db.execSQL("UPDATE " + DAY_OPTIONS + " SET hidden = 1 WHERE code IN ('OFFICE', 'WFH') AND hidden = 0 AND updated_at = created_at AND archived_at IS NULL");
    }

    private static void seedShift(SQLiteDatabase db, String id, String code, String name) {
        // One timestamp for both fields, so a fresh row has created_at equal to updated_at. The
        // minute and expected_minutes columns stay NULL, which their CHECK clauses allow.
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("code", code);
        values.put("name", name);
        values.put("crosses_midnight", 0);
        values.put("created_at", now);
        values.put("updated_at", now);
        // an existing row (same id or code) is kept as it is
        db.insertWithOnConflict(SHIFTS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    private static void seedShifts(SQLiteDatabase db) {
        seedShift(db, SHIFT_MORNING_ID, "MORNING", "Morning");
        seedShift(db, SHIFT_AFTERNOON_ID, "AFTERNOON", "Afternoon");
        seedShift(db, SHIFT_NIGHT_ID, "NIGHT", "Night");
        seedShift(db, SHIFT_GENERAL_ID, "GENERAL", "General");
    }

    /**
     * treat_as PRESENT with no leave_code meets the table's rule that only LEAVE rows carry a
     * leave_code. Both short labels fit the four-character limit. `place` points at the seeded
     * section's id. created_at equal to updated_at marks the row as untouched for
     * `hideUntouchedWorkModes`.
     */
    private static void seedWorkMode(SQLiteDatabase db, String id, String code, String name,
            String shortLabel, int sortOrder, long now) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("code", code);
        values.put("name", name);
        values.put("short_label", shortLabel);
        values.put("treat_as", "PRESENT");
        values.put("pay_percent", 100);
        values.put("place", SECTION_WORK_MODE_ID);
        values.put("sort_order", sortOrder);
        // Seeded rows start hidden. The conflict-ignoring insert leaves an existing row's hidden
        // flag as it is.
        values.put("hidden", 1);
        values.put("created_at", now);
        values.put("updated_at", now);
        db.insertWithOnConflict(DAY_OPTIONS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * The section is inserted before the options because each option's `place` holds its id. All
     * three rows share one timestamp.
     */
    private static void seedWorkModes(SQLiteDatabase db) {
        long now = System.currentTimeMillis();
        ContentValues section = new ContentValues();
        section.put("id", SECTION_WORK_MODE_ID);
        section.put("code", "WORK_MODE");
        section.put("name", "Work mode");
        section.put("sort_order", 0);
        section.put("created_at", now);
        section.put("updated_at", now);
        db.insertWithOnConflict(DAY_MENU_SECTIONS, null, section, SQLiteDatabase.CONFLICT_IGNORE);
        seedWorkMode(db, OPTION_OFFICE_ID, "OFFICE", "Office", "OFC", 0, now);
        seedWorkMode(db, OPTION_WFH_ID, "WFH", "Work From Home", "WFH", 1, now);
        // Runs after the inserts so a row seeded by this same call is covered as well. Those new
        // rows are already hidden.
        hideUntouchedWorkModes(db);
    }

    /**
     * The subjects' day tables: each name listed in the subjects table once
     * (case-insensitively), kept only when such a table exists.
     */
    private static List<String> subjectTables(SQLiteDatabase db) {
        // `seen` holds the lower-cased name and is added to before the existence check, so a
        // repeat is skipped without another query. For rows "Job", "JOB" and "Gone", where only a
        // table Job exists, the result is ["Job"]: "JOB" is a repeat and "Gone" fails tableExists.
        Set<String> seen = new HashSet<>();
        List<String> tables = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT tbl_name FROM subjects", null);
        try {
            while (cursor.moveToNext()) {
                // NULL and non-text values in tbl_name are skipped, so getString and toLowerCase
                // only ever see real strings.
                if (cursor.getType(0) == Cursor.FIELD_TYPE_STRING) {
                    String table = cursor.getString(0);
                    if (seen.add(table.toLowerCase(Locale.ROOT)) && tableExists(db, table)) {
                        tables.add(table);
                    }
                }
            }
        } finally {
            cursor.close();
        }
        return tables;
    }

    /**
     * The name is bound as a parameter and compared with NOCASE, so "job" finds a table created as
     * Job. The result is true when at least one row comes back.
     */
    public static boolean tableExists(SQLiteDatabase db, String name) {
        Cursor cursor = db.rawQuery(
                "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ? COLLATE NOCASE",
                new String[]{name});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Wraps the value in double quotes and doubles any quote inside, so a"b becomes "a""b". A null
     * value becomes the quoted text null, through String.valueOf.
     */
    public static String quote(String value) {
        return "\"" + String.valueOf(value).replace("\"", "\"\"") + "\"";
    }

    /**
     * %1$s repeats the one column name in all three places. date(x, '+0 days') returns x in
     * canonical YYYY-MM-DD form, or NULL when SQLite can't read it. IS then compares without NULL
     * giving an unknown result, so only a value already in that form passes. A value with a
     * one-digit month fails because date returns NULL. The BETWEEN bounds work as plain text
     * comparison, because the fixed-width form sorts the same way as the dates.
     */
    private static final String ISO =
            "date(%1$s, '+0 days') IS %1$s AND %1$s BETWEEN '1900-01-01' AND '2199-12-31'";

    /**
     * Locale.ROOT keeps the formatting the same on every device locale.
     */
    private static String iso(String column) {
        return String.format(Locale.ROOT, ISO, column);
    }

    /**
     * Creation statements run in order by `ensure`, each index after its table. Because of IF NOT
     * EXISTS, editing a column list here never changes a table that already exists. New columns
     * for existing databases need a separate ALTER step, as the day columns have. The partial
     * unique indexes allow one app-wide row (subject_id NULL) per date, and separately one row per
     * subject per date.
     */
    private static final String[] TABLES = new String[]{
            "CREATE TABLE IF NOT EXISTS " + SHIFTS + " (" +
                    "id TEXT NOT NULL PRIMARY KEY CHECK (length(id) = 36), " +
                    "code TEXT UNIQUE, " +
                    "name TEXT NOT NULL CHECK (length(name) > 0), " +
                    "start_minute_of_day INTEGER CHECK (start_minute_of_day BETWEEN 0 AND 1439), " +
                    "end_minute_of_day INTEGER CHECK (end_minute_of_day BETWEEN 0 AND 1439), " +
                    "crosses_midnight INTEGER NOT NULL DEFAULT 0 CHECK (crosses_midnight IN (0, 1)), " +
                    "expected_minutes INTEGER CHECK (expected_minutes BETWEEN 0 AND 1440), " +
                    "created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, " +
                    "archived_at INTEGER)",

            "CREATE TABLE IF NOT EXISTS " + HOLIDAYS + " (" +
                    "id TEXT NOT NULL PRIMARY KEY CHECK (length(id) = 36), " +
                    "local_date TEXT NOT NULL CHECK (" + iso("local_date") + "), " +
                    "name TEXT NOT NULL CHECK (length(name) > 0), " +
                    "paid INTEGER NOT NULL DEFAULT 1 CHECK (paid IN (0, 1)), " +
                    "subject_id TEXT, " +
                    "created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)",

            "CREATE UNIQUE INDEX IF NOT EXISTS " + HOLIDAYS + "_app_wide " +
                    "ON " + HOLIDAYS + " (local_date) WHERE subject_id IS NULL",

            "CREATE UNIQUE INDEX IF NOT EXISTS " + HOLIDAYS + "_per_subject " +
                    "ON " + HOLIDAYS + " (subject_id, local_date) WHERE subject_id IS NOT NULL",

            "CREATE TABLE IF NOT EXISTS " + WEEKLY_OFFS + " (" +
                    "id TEXT NOT NULL PRIMARY KEY CHECK (length(id) = 36), " +
                    "subject_id TEXT, " +
                    "working_days_mask INTEGER NOT NULL CHECK (working_days_mask BETWEEN 0 AND 127), " +
                    "expected_minutes INTEGER CHECK (expected_minutes BETWEEN 0 AND 1440), " +
                    "effective_from TEXT CHECK (effective_from IS NULL OR date(effective_from, '+0 days') IS effective_from), " +
                    "effective_to TEXT CHECK (effective_to IS NULL OR date(effective_to, '+0 days') IS effective_to), " +
                    "source TEXT NOT NULL CHECK (source IN ('LEGACY_PREFS', 'USER')), " +
                    "created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, " +
                    "CHECK (effective_from IS NULL OR effective_to IS NULL OR effective_to >= effective_from))",

            "CREATE INDEX IF NOT EXISTS " + WEEKLY_OFFS + "_subject " +
                    "ON " + WEEKLY_OFFS + " (subject_id, effective_from)",

            // break-minutes rules, app-wide (subject_id NULL) or per subject
            "CREATE TABLE IF NOT EXISTS " + BREAK_RULES + " (" +
                    "id TEXT NOT NULL PRIMARY KEY CHECK (length(id) = 36), " +
                    "subject_id TEXT, " +
                    "minutes INTEGER CHECK (minutes IS NULL OR minutes BETWEEN 0 AND 1440), " +
                    "paid INTEGER NOT NULL DEFAULT 0 CHECK (paid IN (0, 1)), " +
                    "effective_from TEXT NOT NULL " +
                    "CHECK (" + iso("effective_from") + "), " +
                    "source TEXT NOT NULL CHECK (source IN ('LEGACY_PREFS', 'USER')), " +
                    "created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, " +
                    "CHECK (minutes IS NOT NULL OR subject_id IS NOT NULL))",

            "CREATE UNIQUE INDEX IF NOT EXISTS " + BREAK_RULES + "_app_wide " +
                    "ON " + BREAK_RULES + " (effective_from) WHERE subject_id IS NULL",

            "CREATE UNIQUE INDEX IF NOT EXISTS " + BREAK_RULES + "_per_subject " +
                    "ON " + BREAK_RULES + " (subject_id, effective_from) WHERE subject_id IS NOT NULL",

            // required-work-hours rules, app-wide or per subject; only a
            // per-subject row may leave required_minutes empty
            "CREATE TABLE IF NOT EXISTS " + WORK_HOURS + " (" +
                    "id TEXT NOT NULL PRIMARY KEY CHECK (length(id) = 36), " +
                    "subject_id TEXT, " +
                    "required_minutes INTEGER CHECK (required_minutes IS NULL OR required_minutes BETWEEN 0 AND 1440), " +
                    "effective_from TEXT NOT NULL " +
                    "CHECK (" + iso("effective_from") + "), " +
                    "source TEXT NOT NULL CHECK (source IN ('LEGACY_PREFS', 'USER')), " +
                    "created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, " +
                    "CHECK (required_minutes IS NOT NULL OR subject_id IS NOT NULL))",

            "CREATE UNIQUE INDEX IF NOT EXISTS " + WORK_HOURS + "_app_wide " +
                    "ON " + WORK_HOURS + " (effective_from) WHERE subject_id IS NULL",

            "CREATE UNIQUE INDEX IF NOT EXISTS " + WORK_HOURS + "_per_subject " +
                    "ON " + WORK_HOURS + " (subject_id, effective_from) WHERE subject_id IS NOT NULL",

            "CREATE TABLE IF NOT EXISTS " + PAYS + " (" +
                    "id TEXT NOT NULL PRIMARY KEY CHECK (length(id) = 36), " +
                    "subject_id TEXT, " +
                    "effective_from TEXT CHECK (effective_from IS NULL OR date(effective_from, '+0 days') IS effective_from), " +
                    "salary_type TEXT NOT NULL CHECK (salary_type IN ('DAILY', 'HOURLY', 'MONTHLY')), " +
                    "currency_code TEXT CHECK (currency_code IS NULL OR length(currency_code) = 3), " +
                    "minor_unit_scale INTEGER NOT NULL DEFAULT 2 CHECK (minor_unit_scale BETWEEN 0 AND 9), " +
                    "base_salary_minor INTEGER CHECK (base_salary_minor >= 0), " +
                    "daily_rate_minor INTEGER CHECK (daily_rate_minor >= 0), " +
                    "hourly_rate_minor INTEGER CHECK (hourly_rate_minor >= 0), " +
                    "overtime_rate_minor INTEGER CHECK (overtime_rate_minor >= 0), " +
                    "overtime_multiplier_milli INTEGER CHECK (overtime_multiplier_milli >= 0), " +
                    "half_day_factor_milli INTEGER NOT NULL DEFAULT 500 CHECK (half_day_factor_milli BETWEEN 0 AND 1000), " +
                    "salary_cycle TEXT CHECK (salary_cycle IS NULL OR salary_cycle IN ('MONTHLY', 'WEEKLY', 'BIWEEKLY', 'CUSTOM')), " +
                    "cycle_start_day INTEGER CHECK (cycle_start_day BETWEEN 1 AND 31), " +
                    "required_minutes_per_day INTEGER CHECK (required_minutes_per_day BETWEEN 0 AND 1440), " +
                    "source TEXT NOT NULL CHECK (source IN ('LEGACY_PREFS', 'USER')), " +
                    "created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, " +
                    "pay_weekly_offs INTEGER CHECK (pay_weekly_offs IS NULL OR pay_weekly_offs IN (0, 1)), " +
                    "pay_holidays INTEGER CHECK (pay_holidays IS NULL OR pay_holidays IN (0, 1)), " +
                    "off_day_overtime_rate_minor INTEGER CHECK (off_day_overtime_rate_minor IS NULL OR off_day_overtime_rate_minor >= 0), " +
                    "monthly_deduction_minor INTEGER CHECK (monthly_deduction_minor IS NULL OR monthly_deduction_minor >= 0))",

            "CREATE INDEX IF NOT EXISTS " + PAYS + "_subject " +
                    "ON " + PAYS + " (subject_id, effective_from)",

            "CREATE TABLE IF NOT EXISTS " + PAID_LEAVE + " (" +
                    "profile_id TEXT NOT NULL, " +
                    "leave_type TEXT NOT NULL CHECK (leave_type IN ('PRIVILEGED', 'CASUAL', 'SICK', 'OTHER')), " +
                    "PRIMARY KEY (profile_id, leave_type))",

            // one lateness rule per salary profile
            "CREATE TABLE IF NOT EXISTS " + LATE_RULES + " (" +
                    "profile_id TEXT NOT NULL PRIMARY KEY, " +
                    "start_minute_of_day INTEGER CHECK (start_minute_of_day IS NULL OR start_minute_of_day BETWEEN 0 AND 1439), " +
                    "grace_minutes INTEGER NOT NULL DEFAULT 0 CHECK (grace_minutes BETWEEN 0 AND 720), " +
                    "deduction_minor INTEGER NOT NULL CHECK (deduction_minor > 0), " +
                    "created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)",

            "CREATE TABLE IF NOT EXISTS " + ADJUSTMENTS + " (" +
                    "id TEXT NOT NULL PRIMARY KEY CHECK (length(id) = 36), " +
                    "subject_id TEXT, " +
                    "local_date TEXT NOT NULL CHECK (" + iso("local_date") + "), " +
                    "kind TEXT NOT NULL CHECK (kind IN ('ADVANCE', 'DEDUCTION', 'BONUS', 'REIMBURSEMENT', 'OTHER')), " +
                    "amount_minor INTEGER NOT NULL CHECK (amount_minor >= 0), " +
                    "currency_code TEXT CHECK (currency_code IS NULL OR length(currency_code) = 3), " +
                    "minor_unit_scale INTEGER NOT NULL DEFAULT 2 CHECK (minor_unit_scale BETWEEN 0 AND 3), " +
                    "note TEXT, " +
                    "created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, " +
                    // paid_salary may only be set on ADVANCE rows
                    "paid_salary INTEGER NOT NULL DEFAULT 0 CHECK (paid_salary IN (0, 1) AND (paid_salary = 0 OR kind = 'ADVANCE')))",

            "CREATE INDEX IF NOT EXISTS " + ADJUSTMENTS + "_subject_date " +
                    "ON " + ADJUSTMENTS + " (subject_id, local_date)",

            "CREATE TABLE IF NOT EXISTS " + DAY_MENU_SECTIONS + " (" +
                    "id TEXT NOT NULL PRIMARY KEY CHECK (length(id) = 36), " +
                    // only the seeded work-mode section has a code
                    "code TEXT UNIQUE CHECK (code IS NULL OR code IN ('WORK_MODE')), " +
                    "name TEXT NOT NULL CHECK (length(name) > 0), " +
                    "sort_order INTEGER NOT NULL DEFAULT 0, " +
                    "created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, " +
                    "archived_at INTEGER)",

            // day options; a LEAVE option must carry a leave_code and any
            // other option must not
            "CREATE TABLE IF NOT EXISTS " + DAY_OPTIONS + " (" +
                    "id TEXT NOT NULL PRIMARY KEY CHECK (length(id) = 36), " +
                    // only the seeded office/WFH options have a code
                    "code TEXT UNIQUE CHECK (code IS NULL OR code IN ('OFFICE', 'WFH')), " +
                    "name TEXT NOT NULL CHECK (length(name) > 0), " +
                    "short_label TEXT CHECK (short_label IS NULL OR length(short_label) <= 4), " +
                    "treat_as TEXT NOT NULL CHECK (treat_as IN ('PRESENT', 'ABSENT', 'HALF_DAY', 'LEAVE')), " +
                    "leave_code TEXT CHECK (leave_code IS NULL OR leave_code IN ('pl', 'cl', 'sl', 'leave')), " +
                    "pay_percent INTEGER NOT NULL DEFAULT 100 CHECK (pay_percent BETWEEN 0 AND 1000), " +
                    "place TEXT NOT NULL, " +
                    "sort_order INTEGER NOT NULL DEFAULT 0, " +
                    "hidden INTEGER NOT NULL DEFAULT 0 CHECK (hidden IN (0, 1)), " +
                    "created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, " +
                    "archived_at INTEGER, " +
                    "CHECK ((treat_as = 'LEAVE') = (leave_code IS NOT NULL)))",

            "CREATE TABLE IF NOT EXISTS " + SUBJECT_META + " (" +
                    "subject_id TEXT NOT NULL PRIMARY KEY CHECK (length(subject_id) = 36), " +
                    "modified_at INTEGER, manual_position INTEGER, " +
                    "updated_at INTEGER NOT NULL)",

            // PF rules (see PF above); a CUSTOM ceiling needs ceiling_minor
            "CREATE TABLE IF NOT EXISTS " + PF + " (" +
                    "profile_id TEXT NOT NULL PRIMARY KEY CHECK (length(profile_id) = 36), " +
                    "enabled INTEGER NOT NULL DEFAULT 0 CHECK (enabled IN (0, 1)), " +
                    "wage_basis TEXT NOT NULL CHECK (wage_basis IN ('EARNED_PERCENT', 'FIXED_MONTHLY')), " +
                    "wage_percent_milli INTEGER CHECK (wage_percent_milli IS NULL OR wage_percent_milli BETWEEN 0 AND 100000), " +
                    "fixed_wage_minor INTEGER CHECK (fixed_wage_minor IS NULL OR fixed_wage_minor >= 0), " +
                    "minor_unit_scale INTEGER NOT NULL DEFAULT 2 CHECK (minor_unit_scale BETWEEN 0 AND 9), " +
                    "include_overtime INTEGER NOT NULL DEFAULT 0 CHECK (include_overtime IN (0, 1)), " +
                    "employee_rate_milli INTEGER NOT NULL CHECK (employee_rate_milli BETWEEN 0 AND 100000), " +
                    "employer_rate_milli INTEGER NOT NULL CHECK (employer_rate_milli BETWEEN 0 AND 100000), " +
                    "eps INTEGER NOT NULL DEFAULT 1 CHECK (eps IN (0, 1)), " +
                    "eps_rate_milli INTEGER NOT NULL DEFAULT 8330 CHECK (eps_rate_milli BETWEEN 0 AND 100000), " +
                    "vpf_rate_milli INTEGER NOT NULL DEFAULT 0 CHECK (vpf_rate_milli BETWEEN 0 AND 100000), " +
                    "ceiling TEXT NOT NULL CHECK (ceiling IN ('STATUTORY', 'CUSTOM', 'NONE')), " +
                    "ceiling_minor INTEGER CHECK (ceiling_minor IS NULL OR ceiling_minor > 0), " +
                    "rules_version INTEGER NOT NULL DEFAULT 1, " +
                    "created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, " +
                    "CHECK (eps_rate_milli <= employer_rate_milli OR eps = 0), " +
                    "CHECK (ceiling != 'CUSTOM' OR ceiling_minor IS NOT NULL))",

    };

}
