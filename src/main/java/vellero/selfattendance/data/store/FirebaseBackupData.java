/*
 * Turns the local tables of shifts, holidays, rule sets, salary data, menus, subject meta and
 * per-day extra columns into plain maps and lists for a cloud backup, and merges such maps back.
 * collect builds one field per subject through subjectField, a global field through appField and a
 * settings map, and drops any subject whose estimated document size passes the limit; each part
 * carries FORMAT and the same backupId. restore checks the global header, then in one database
 * transaction runs restoreApp and then restoreSubject for each subject, only inserting missing
 * rows or filling empty columns. settings decodes the preferences part on its own and refuses a
 * newer format.
 */
package vellero.selfattendance.data.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import vellero.selfattendance.data.PreferencesBackup;
import vellero.selfattendance.data.SubjectDBHandler;
import vellero.selfattendance.domain.NoteMark;
import vellero.selfattendance.model.Attendance;

/**
 * Builds and restores the Firebase backup parts for the newer tables: one
 * field per subject document, a global app document and a settings
 * document.
 *
 * <p>A restore only adds rows or fills empty columns; a part whose format
 * is newer than this app knows is left alone.
 */
public final class FirebaseBackupData {

    /** Field holding a subject's new data inside its backup document. */
    public static final String SUBJECT_FIELD = "sa";
    /** The existing attendance field of a subject document. */
    static final String LEGACY_FIELD = "attendance backup";
    /** Global items: shifts, holidays, menus, the options catalogue. */
    public static final String APP_FIELD = "sa_app";
    /** App-wide user preferences. */
    public static final String SETTINGS_FIELD = "sa_settings";
    /** Format version written into every part. */
    public static final long FORMAT = 1L;
    /**
     * Estimated size limit of one subject document. A subject whose
     * estimate passes this is skipped as a whole, never half-written.
     */
    static final long MAX_DOCUMENT_BYTES = 900_000L;
    /** Test-only override so fixture-sized subjects exercise the gate. */
    public static volatile long maxDocumentBytesForTests;
    /** Rule tables owned by a subject, or global when subject_id is NULL. */
    private static final String[] RULE_SETS = new String[]{
            "sa_work_schedule_rules",
            "sa_break_rules",
            "sa_work_hours_rules",
            "sa_salary_profiles"
    };
    /**
     * Left with an open parenthesis: each caller appends its owner predicate and the closing
     * parenthesis, so CHILDREN_OF_PAYS + "subject_id = ?)" selects the child rows whose profile_id
     * belongs to a salary profile of that subject.
     */
    private static final String CHILDREN_OF_PAYS =
            "profile_id IN (SELECT id FROM sa_salary_profiles WHERE ";

    /**
     * Log tag for the warning written when a subject's field cannot be built.
     */
    private static final String TAG = "FirebaseBackupData";

    /**
     * Only static members; no instances are made.
     */
    private FirebaseBackupData() {
    }

    /** One database snapshot, ready to upload, split into its parts. */
    public static final class Backup {
        /**
         * Identifier written into the app, subject and settings parts; restoreSubject ignores any
         * subject part whose backupId differs from the global header's.
         */
        public final String backupId;
        /** One field per subject, keyed by the subject name. */
        public final Map<String, Map<String, Object>> subjects;
        /** Shifts, holidays, menus and the global options catalogue. */
        public final Map<String, Object> app;
        /** App-wide user preferences (the Preferences backup map). */
        public final Map<String, Object> settings;
        /** Every subject kept out of the cloud by {@link #MAX_DOCUMENT_BYTES}. */
        public final List<String> tooLarge;

        /**
         * subjects and tooLarge are wrapped as read-only views over the caller's collections,
         * while app and settings are kept as the maps passed in, so later changes through those
         * two references stay visible.
         */
        Backup(String backupId, Map<String, Map<String, Object>> subjects, Map<String, Object> app,
               Map<String, Object> settings, List<String> tooLarge) {
            this.backupId = backupId;
            this.subjects = Collections.unmodifiableMap(subjects);
            this.app = app;
            this.settings = settings;
            this.tooLarge = Collections.unmodifiableList(tooLarge);
        }
    }

    /** A snapshot of the app-wide user preferences, already checked. */
    public static final class Settings {
        /**
         * Null when the document had no settings part or came from a newer format; otherwise the
         * checked result of reading the stored preferences JSON.
         */
        public final PreferencesBackup.Checked checked;
        /** The document is from a NEWER app; nothing readable yet. */
        public final boolean newerFormat;

        Settings(PreferencesBackup.Checked checked, boolean newerFormat) {
            this.checked = checked;
            this.newerFormat = newerFormat;
        }
    }

    /** What a restore brought back, so the caller can say what it did. */
    public static final class Restored {
        /**
         * Number of backup day entries for which at least one local day row got a column filled;
         * several matching rows for one day still count once.
         */
        public int days;
        /**
         * Rows inserted plus shift and meta rows updated, across the global part and every subject
         * part.
         */
        public int rows;
        /** A part came from a NEWER app and was left alone. */
        public boolean newerFormat;

        /**
         * newerFormat is not considered, so a restore that skipped a newer part and brought
         * nothing reports false.
         */
        public boolean any() {
            return days > 0 || rows > 0;
        }
    }

    /** Collects the whole new-data snapshot from the local database. */
    public static Backup collect(Context context, String backupId) throws JSONException {
        // The global field is built before the loop and outside its catch, so a failure reading it
        // propagates to the caller instead of being logged and skipped.
        SubjectDBHandler handler = SubjectDBHandler.getInstance(context);
        final Map<String, Object> app = handler.withDatabase(false, db -> appField(db, backupId));
        // Insertion order follows getAllSubjectNames after duplicate names are removed.
        Map<String, Map<String, Object>> subjects = new LinkedHashMap<>();
        List<String> tooLarge = new ArrayList<>();
        // Each subject name once, in its original order.
        for (String subjectName : new LinkedHashSet<>(handler.getAllSubjectNames())) {
            // A null name has no document key and is skipped.
            if (subjectName == null) {
                continue;
            }
            try {
                Map<String, Object> field = handler.withDatabase(false,
                        db -> subjectField(db, subjectName, backupId));
                // Null means the subject has no usable sa_id, so it gets no new-data field and is
                // not counted as too large either.
                if (field == null) {
                    continue;
                }
                // Estimated size of the whole subject document: name,
                // attendance field and the new-data field.
                long estimate = estimate(subjectName) + 32
                        + estimate(LEGACY_FIELD) + legacyBytes(subjectName,
                        handler.getAllAttendanceForExport(subjectName))
                        + estimate(SUBJECT_FIELD) + estimate(field);
                // The test override applies only when above zero; otherwise MAX_DOCUMENT_BYTES
                // does. For example a subject whose attendance field estimates at 700,000 and
                // whose new-data field at 250,000 totals over 900,000, is listed in tooLarge and
                // gets no field at all.
                if (estimate > (maxDocumentBytesForTests > 0
                        ? maxDocumentBytesForTests : MAX_DOCUMENT_BYTES)) {
                    tooLarge.add(subjectName);
                    continue;
                }
                subjects.put(subjectName, field);
            } catch (RuntimeException skipped) {
                // A part that cannot be read is dropped so a bad table can
                // never break the attendance backup beside it.
                Log.w(TAG, "a subject's new data not added to the backup", skipped);
            }
        }
        // Built after all subjects; the preferences export is stored as a JSON string, which
        // settings later parses back with PreferencesBackup.read.
        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("format", FORMAT);
        settings.put("backupId", backupId);
        settings.put("preferences", PreferencesBackup.export(context).toString());
        return new Backup(backupId, subjects, app, settings, tooLarge);
    }

    /** Writes a backup back in one transaction; never touches attendance. */
    public static Restored restore(Context context, Map<String, Map<String, Object>> subjects, Map<String, Object> app) {
        // Starts with zero counts and newerFormat false; every early return hands it back
        // unchanged except for that flag.
        Restored restored = new Restored();
        // app is the decoded global document; its APP_FIELD entry is the header holding format,
        // backupId and rows.
        Map<String, Object> header = map(app == null ? null : app.get(APP_FIELD));
        if (header == null) {
            return restored; // a document from a version without the new data
        }
        Long format = whole(header.get("format"));
        // A missing or non-whole format is refused too, but only a number above FORMAT sets
        // newerFormat: format 2 returns newerFormat true, while a missing format returns false
        // with no counts.
        if (format == null || format > FORMAT) {
            // A NEWER app's document: read nothing, bring nothing half.
            restored.newerFormat = format != null;
            return restored;
        }
        // The header's backupId is the value every subject part must carry to be restored.
        String backupId = text(header.get("backupId"));
        if (backupId == null) {
            return restored;
        }
        // Global rows are restored before subjects, so a subject's day entries can refer to shifts
        // and options this same restore has just inserted.
        SubjectDBHandler.getInstance(context).withDatabase(true, db -> {
            db.beginTransaction();
            try {
                // Counts go into a separate object and are copied only after
                // setTransactionSuccessful, so counts from a pass that threw are never reported.
                Restored inner = new Restored();
                restoreApp(db, map(header.get("rows")), inner);
                if (subjects != null) {
                    for (Map.Entry<String, Map<String, Object>> subject : subjects.entrySet()) {
                        restoreSubject(db, subject.getKey(), subject.getValue(), backupId, inner);
                    }
                }
                db.setTransactionSuccessful();
                restored.days = inner.days;
                restored.rows = inner.rows;
            } finally {
                // endTransaction commits only when marked successful; an exception before that
                // rolls back every insert and update of this restore.
                db.endTransaction();
            }
            return null;
        });
        return restored;
    }

    // --- Settings ------------------------------------------------------

    /** The app-wide settings part of a decoded backup document. */
    public static Settings settings(Map<String, Object> settingsDoc) throws JSONException {
        // settingsDoc is the decoded settings document; the preferences live under its
        // SETTINGS_FIELD entry.
        Map<String, Object> fields = map(settingsDoc == null ? null
                : settingsDoc.get(SETTINGS_FIELD));
        if (fields == null) {
            // A document from a version without the settings part.
            return new Settings(null, false);
        }
        // Unlike restore, a missing format does not return quietly here; it falls through to the
        // unreadable case below.
        Long format = whole(fields.get("format"));
        if (format != null && format > FORMAT) {
            // A NEWER app's settings: read nothing, bring nothing half.
            return new Settings(null, true);
        }
        String json = text(fields.get("preferences"));
        // Throwing instead of returning an empty Settings separates a damaged part from an absent
        // one; the JSONObject parse below can also throw on malformed text.
        if (format == null || json == null) {
            // Present but unreadable.
            throw new JSONException("app settings unreadable");
        }
        return new Settings(PreferencesBackup.read(new JSONObject(json)), false);
    }

    // --- Read ----------------------------------------------------------

    /** The sa_id and existing days table of one subject, or null without a valid sa_id. */
    private static String[] subject(SQLiteDatabase db, String subjectName) {
        // Without an sa_id column no subject has an identity, so every subject is skipped on both
        // backup and restore.
        if (!SubjectDbSchema.columns(db, "subjects").contains("sa_id")) {
            return null;
        }
        // Only the first row by rowid counts when several subjects share the name.
        try (Cursor cursor = db.rawQuery(
                "SELECT sa_id, tbl_name FROM subjects WHERE sub_name = ? ORDER BY rowid LIMIT 1",
                new String[]{subjectName})) {
            // The sa_id must be a text value exactly 36 characters long; an integer, NULL or any
            // other length yields null.
            if (cursor.moveToFirst() && cursor.getType(0) == Cursor.FIELD_TYPE_STRING
                    && cursor.getString(0).length() == 36) {
                // The days table comes back as null when its name is not text or names a table
                // that does not exist, while the sa_id is still returned.
                String daysTable = cursor.getType(1) == Cursor.FIELD_TYPE_STRING
                        ? cursor.getString(1) : null;
                return new String[]{cursor.getString(0),
                        daysTable != null && SubjectDbSchema.tableExists(db, daysTable) ? daysTable : null};
            }
        }
        return null;
    }

    /** Builds one subject's field, or null when it has no identity. */
    static Map<String, Object> subjectField(SQLiteDatabase db, String subjectName, String backupId) {
        // identity[0] is the sa_id used as subject_id in every query below; identity[1] is the
        // subject's own days table or null.
        String[] identity = subject(db, subjectName);
        if (identity == null) {
            return null;
        }
        Map<String, Object> rows = new LinkedHashMap<>();
        // A table appears in rows only when it has matching rows; putRows drops empty lists.
        putRows(rows, "sa_holidays", select(db, "sa_holidays", "subject_id = ?", identity[0]));
        for (String table : RULE_SETS) {
            putRows(rows, table, select(db, table, "subject_id = ?", identity[0]));
        }
        // Child rows are reached through their salary profile.
        putRows(rows, "sa_salary_paid_leave", select(db, "sa_salary_paid_leave",
                CHILDREN_OF_PAYS + "subject_id = ?)", identity[0]));
        putRows(rows, "sa_salary_late_rules", select(db, "sa_salary_late_rules",
                CHILDREN_OF_PAYS + "subject_id = ?)", identity[0]));
        putRows(rows, "sa_salary_pf", select(db, "sa_salary_pf",
                CHILDREN_OF_PAYS + "subject_id = ?)", identity[0]));
        // Salary adjustments carry their own subject_id, so they are selected directly rather than
        // through a profile.
        putRows(rows, "sa_salary_adjustments", select(db, "sa_salary_adjustments",
                "subject_id = ?", identity[0]));
        putRows(rows, "sa_subject_meta", select(db, "sa_subject_meta", "subject_id = ?", identity[0]));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("format", FORMAT);
        result.put("backupId", backupId);
        // A subject without a days table still gets an empty days list, so the field always has
        // both days and rows keys.
        result.put("days", identity[1] == null ? new ArrayList<>() : days(db, identity[1]));
        result.put("rows", rows);
        return result;
    }

    /** Builds the global item document. */
    static Map<String, Object> appField(SQLiteDatabase db, String backupId) {
        // Global rows are those with subject_id NULL; shifts, menu sections and options use the
        // clause 1 and so include every row.
        Map<String, Object> rows = new LinkedHashMap<>();
        putRows(rows, "sa_shifts", select(db, "sa_shifts", "1", null));
        putRows(rows, "sa_holidays", select(db, "sa_holidays", "subject_id IS NULL", null));
        for (String table : RULE_SETS) {
            putRows(rows, table, select(db, table, "subject_id IS NULL", null));
        }
        putRows(rows, "sa_salary_paid_leave", select(db, "sa_salary_paid_leave",
                CHILDREN_OF_PAYS + "subject_id IS NULL)", null));
        putRows(rows, "sa_salary_late_rules", select(db, "sa_salary_late_rules",
                CHILDREN_OF_PAYS + "subject_id IS NULL)", null));
        putRows(rows, "sa_salary_pf", select(db, "sa_salary_pf",
                CHILDREN_OF_PAYS + "subject_id IS NULL)", null));
        putRows(rows, "sa_day_menu_sections", select(db, "sa_day_menu_sections", "1", null));
        putRows(rows, "sa_day_options", select(db, "sa_day_options", "1", null));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("format", FORMAT);
        result.put("backupId", backupId);
        result.put("rows", rows);
        return result;
    }

    /**
     * Leaving out empty tables keeps the field smaller; restore reads an absent table through list
     * as an empty list.
     */
    private static void putRows(Map<String, Object> object, String table, List<Object> rows) {
        if (!rows.isEmpty()) {
            object.put(table, rows);
        }
    }

    /**
     * The day rows that carry any new-data field, with NULL values omitted
     * and the rest typed (long / double / String).
     */
    private static List<Object> days(SQLiteDatabase db, String table) {
        // Returns an empty list when the table lacks any of DAY_COLUMNS, so such days tables
        // contribute nothing.
        List<Object> days = new ArrayList<>();
        if (!SubjectDbSchema.columns(db, table).containsAll(SubjectDbSchema.DAY_COLUMNS)) {
            return days;
        }
        // One (monthYear, day) counts once, lowest rowid first.
        Set<String> needed = new HashSet<>();
        // Only rows with at least one new-data column set are read; status, note and ot are not
        // exported by this query.
        try (Cursor cursor = db.rawQuery("SELECT monthyear, day, in_time, out_time, "
                + "break_minutes, custom_shift_id, option_id, work_mode_id, note_mark FROM "
                + SubjectDbSchema.quote(table)
                + " WHERE in_time IS NOT NULL OR out_time IS NOT NULL OR break_minutes IS NOT NULL"
                + " OR custom_shift_id IS NOT NULL OR option_id IS NOT NULL"
                + " OR work_mode_id IS NOT NULL OR note_mark IS NOT NULL ORDER BY rowid", null)) {
            while (cursor.moveToNext()) {
                // A month that is not text counts as missing; text months pass through
                // normalizeMonthYear, so the dedupe key and the exported value share one spelling.
                String monthYear = cursor.getType(0) == Cursor.FIELD_TYPE_STRING
                        ? SubjectDBHandler.normalizeMonthYear(cursor.getString(0)) : null;
                String day = cursor.getType(1) == Cursor.FIELD_TYPE_STRING ? cursor.getString(1) : null;
                // needed.add returns false for a key seen earlier, so of two rows for one month
                // and day only the one with the lower rowid is exported.
                if (monthYear == null || day == null || !needed.add(monthYear + "|" + day)) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("monthYear", monthYear);
                row.put("day", day);
                // putIfPresent leaves out NULL and BLOB cells, so a row with only a note mark set
                // exports as monthYear, day and noteMark alone.
                putIfPresent(row, "inTime", cell(cursor, 2));
                putIfPresent(row, "outTime", cell(cursor, 3));
                putIfPresent(row, "breakMinutes", cell(cursor, 4));
                putIfPresent(row, "customShiftId", cell(cursor, 5));
                putIfPresent(row, "optionId", cell(cursor, 6));
                putIfPresent(row, "workModeId", cell(cursor, 7));
                putIfPresent(row, "noteMark", cell(cursor, 8));
                days.add(row);
            }
        }
        return days;
    }

    private static void putIfPresent(Map<String, Object> row, String key, Object value) {
        if (value != null) {
            row.put(key, value);
        }
    }

    /**
     * True only for a note with visible text: null, blank after trimming and "not set" in any
     * letter case all count as no note. restoreDays uses it so a note mark is written only onto a
     * day with such a note.
     */
    private static boolean hasNoteText(Object text) {
        String normalized = text == null ? null : String.valueOf(text).trim();
        return normalized != null && !normalized.isEmpty() && !normalized.equalsIgnoreCase("not set");
    }

    /** Every matching row of a table, columns named exactly as the schema names them. */
    private static List<Object> select(SQLiteDatabase db, String table, String where, String existsArg) {
        // A missing table gives an empty list rather than a query error, so it backs up as if the
        // table were empty.
        List<Object> rows = new ArrayList<>();
        if (!SubjectDbSchema.tableExists(db, table)) {
            return rows;
        }
        // where is spliced in as SQL text and existsArg is bound to its single placeholder;
        // callers pass null when the clause has none.
        try (Cursor cursor = db.rawQuery("SELECT * FROM " + table + " WHERE " + where + " ORDER BY rowid",
                existsArg == null ? null : new String[]{existsArg})) {
            String[] names = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int column = 0; column < names.length; column++) {
                    // Every column is kept, including NULL and BLOB cells, which both appear as
                    // null values.
                    row.put(names[column], cell(cursor, column));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static Object cell(Cursor cursor, int column) {
        // Maps storage classes to Java values: INTEGER to Long, FLOAT to Double, and the default
        // branch reads TEXT as String.
        switch (cursor.getType(column)) {
            case Cursor.FIELD_TYPE_NULL:
                return null;
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(column);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(column);
            case Cursor.FIELD_TYPE_BLOB:
                // BLOB values are left out.
                return null;
            default:
                return cursor.getString(column);
        }
    }

    // --- Restore -------------------------------------------------------

    private static void restoreApp(SQLiteDatabase db, Map<String, Object> app, Restored restored) {
        // app here is the header's rows map; null means the header had no rows, so nothing global
        // is restored.
        if (app == null) {
            return;
        }
        // Shifts are merged by id, name and code in restoreShifts rather than through the plain
        // insert path.
        restoreShifts(db, list(app.get("sa_shifts")), restored);
        // Forcing subject_id to NULL keeps every backed-up global row global, whatever subject_id
        // the row itself carries.
        Map<String, Object> global = new LinkedHashMap<>();
        global.put("subject_id", null);
        for (Object row : list(app.get("sa_holidays"))) {
            // Holidays get no duplicate check beyond what CONFLICT_IGNORE rejects; an ignored
            // insert is not counted.
            if (insert(db, "sa_holidays", map(row), global)) {
                restored.rows++;
            }
        }
        for (String table : RULE_SETS) {
            // Any local global rule set for this table is kept as it is;
            // none of the backup's rows are brought in for it.
            if (has(db, table, "subject_id IS NULL", null)) {
                continue;
            }
            // insertSet gets the whole rows map so a global salary profile can find its child rows
            // by profile_id.
            insertSet(db, table, list(app.get(table)), global, app, restored);
        }
        // Menu sections and options are only added under ids not used here.
        for (Object row : list(app.get("sa_day_menu_sections"))) {
            Map<String, Object> menu = map(row);
            String id = menu == null ? null : text(menu.get("id"));
            // has runs before insert so an id already present is skipped; entries without a text
            // id are ignored.
            if (id != null && !has(db, "sa_day_menu_sections", "id = ?", id)
                    && insert(db, "sa_day_menu_sections", menu, Collections.emptyMap())) {
                restored.rows++;
            }
        }
        for (Object row : list(app.get("sa_day_options"))) {
            Map<String, Object> option = map(row);
            String id = option == null ? null : text(option.get("id"));
            if (id != null && !has(db, "sa_day_options", "id = ?", id)
                    && insert(db, "sa_day_options", option, Collections.emptyMap())) {
                restored.rows++;
            }
        }
    }

    /**
     * Merges one subject document into the local subject of the same name. The part must carry
     * SUBJECT_FIELD with the header's backupId and a format not above FORMAT, and the subject must
     * have an sa_id here; otherwise nothing is written. Row tables follow the same insert-only
     * rules as the global part, and day entries are vetted against the document's attendance
     * field.
     */
    private static void restoreSubject(SQLiteDatabase db, String subjectName, Map<String, Object> subject,
                                       String backupId, Restored restored) {
        // subject is the whole decoded subject document, holding both the new-data field and the
        // attendance field.
        Map<String, Object> field = map(subject == null ? null : subject.get(SUBJECT_FIELD));
        if (subjectName == null || field == null
                || !backupId.equals(text(field.get("backupId")))) {
            return; // a part from another backup
        }
        Long format = whole(field.get("format"));
        // A newer format is skipped silently here; newerFormat in the result is set only by the
        // global header check in restore.
        if (format == null || format > FORMAT) {
            return;
        }
        // The subject is looked up by name on this device, and the ids map forces its local sa_id
        // onto every inserted row, replacing the subject_id stored in the backup.
        String[] identity = subject(db, subjectName);
        if (identity == null) {
            return;
        }
        Map<String, Object> ids = new LinkedHashMap<>();
        ids.put("subject_id", identity[0]);

        Map<String, Object> rows = map(field.get("rows"));
        if (rows != null) {
            for (Object row : list(rows.get("sa_holidays"))) {
                if (insert(db, "sa_holidays", map(row), ids)) {
                    restored.rows++;
                }
            }
            for (String table : RULE_SETS) {
                // A rule set this subject already has is left exactly as it is.
                if (has(db, table, "subject_id = ?", identity[0])) {
                    continue;
                }
                // A rule table is restored only when this subject has no row in it, so an existing
                // set is never mixed with backed-up rows.
                insertSet(db, table, list(rows.get(table)), ids, rows, restored);
            }
            for (Object row : list(rows.get("sa_salary_adjustments"))) {
                Map<String, Object> adjustment = map(row);
                String id = adjustment == null ? null : text(adjustment.get("id"));
                // Adjustments are matched by id across all subjects, so an id already used
                // anywhere locally is not inserted.
                if (id != null && !has(db, "sa_salary_adjustments", "id = ?", id)
                        && insert(db, "sa_salary_adjustments", adjustment, ids)) {
                    restored.rows++;
                }
            }
            restoreSubjectMeta(db, identity[0], list(rows.get("sa_subject_meta")), ids, restored);
        }

        // Days are merged only when the local subject has a days table; subject is non-null here
        // because field was read from it.
        if (identity[1] != null) {
            restoreDays(db, identity[1], list(field.get("days")),
                    list(subject.get(LEGACY_FIELD)), restored);
        }
    }

    /** Imports a set of rule rows; a salary profile brings its child rows with it. */
    private static void insertSet(SQLiteDatabase db, String table, List<Object> rows,
                                  Map<String, Object> ownerIds, Map<String, Object> document, Restored restored) {
        // Each candidate is inserted with the owner ids forced; a rejected profile skips its
        // children too.
        for (Object candidate : rows) {
            Map<String, Object> row = map(candidate);
            if (!insert(db, table, row, ownerIds)) {
                continue;
            }
            restored.rows++;
            if (table.equals("sa_salary_profiles")) {
                // The child rows that name this profile are inserted as they are.
                String profileId = row == null ? null : text(row.get("id"));
                // Children come from the same document's lists, matched on profile_id as text; a
                // profile without a text id brings none. They are inserted with no forced columns,
                // so they keep the profile_id from the backup.
                for (String child : new String[]{"sa_salary_paid_leave",
                        "sa_salary_late_rules", "sa_salary_pf"}) {
                    for (Object item : list(document.get(child))) {
                        Map<String, Object> childRow = map(item);
                        if (childRow != null && profileId != null
                                && profileId.equals(text(childRow.get("profile_id")))) {
                            if (insert(db, child, childRow, Collections.emptyMap())) {
                                restored.rows++;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies a backup row into ContentValues and inserts it with CONFLICT_IGNORE, returning true
     * only when a row was added. Each key is lower-cased before being checked against
     * SubjectDbSchema.columns, unknown keys are dropped, and forced columns replace whatever the
     * row carries: a holiday with subject_id s1 inserted with forced subject_id NULL is stored as
     * global. A row whose values include a nested map or list inserts nothing.
     */
    private static boolean insert(SQLiteDatabase db, String table, Map<String, Object> row, Map<String, Object> forced) {
        if (row == null || !SubjectDbSchema.tableExists(db, table)) {
            return false;
        }
        Set<String> columns = SubjectDbSchema.columns(db, table);
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Object> field : row.entrySet()) {
            String column = field.getKey();
            if (column == null || forced.containsKey(column)
                    || !columns.contains(column.toLowerCase(Locale.ROOT))) {
                continue; // tolerate a column this schema does not have
            }
            if (!put(values, column, field.getValue())) {
                return false; // a value of no known type taints the row
            }
        }
        for (Map.Entry<String, Object> field : forced.entrySet()) {
            put(values, field.getKey(), field.getValue());
        }
        // insertWithOnConflict returns -1 when the ignore rule skips the row, which is reported as
        // not inserted; a row with no usable columns is not attempted.
        return values.size() > 0 && db.insertWithOnConflict(table, null, values,
                SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    /**
     * Only String, the integer boxes, Double, Float and Boolean are storable; a Boolean becomes 1
     * or 0. Any other type returns false and leaves values without that column.
     */
    private static boolean put(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof String) {
            values.put(column, (String) value);
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            values.put(column, ((Number) value).longValue());
        } else if (value instanceof Double || value instanceof Float) {
            values.put(column, ((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1L : 0L);
        } else {
            return false;
        }
        return true;
    }

    /**
     * A missing table counts as having no matching row; insert then refuses the same missing table
     * on its own.
     */
    private static boolean has(SQLiteDatabase db, String table, String predicate, String arg) {
        if (!SubjectDbSchema.tableExists(db, table)) {
            return false;
        }
        // predicate is spliced in as SQL text, with arg bound to its one placeholder when given.
        try (Cursor cursor = db.rawQuery("SELECT 1 FROM " + table
                + " WHERE " + predicate + " LIMIT 1", arg == null ? null : new String[]{arg})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Inserts the subject's meta row when it has none; otherwise only fills
     * a manual position that is still unset.
     */
    private static void restoreSubjectMeta(SQLiteDatabase db, String subjectId, List<Object> rows,
                                           Map<String, Object> ownerIds, Restored restored) {
        if (!SubjectDbSchema.tableExists(db, "sa_subject_meta")) {
            return;
        }
        // Only the first non-null entry is used: every path through the loop body after that check
        // returns.
        for (Object candidate : rows) {
            Map<String, Object> meta = map(candidate);
            if (meta == null) {
                continue;
            }
            // With no local meta row the backup row is inserted whole, owned by the local subject
            // id.
            if (!has(db, "sa_subject_meta", "subject_id = ?", subjectId)) {
                if (insert(db, "sa_subject_meta", meta, ownerIds)) {
                    restored.rows++;
                }
                return;
            }
            // For an existing row only manual_position is touched, and the update's IS NULL test
            // keeps a position already set here; a non-whole value such as 2.5 is ignored.
            Long position = whole(meta.get("manual_position"));
            if (position != null) {
                ContentValues values = new ContentValues();
                values.put("manual_position", position);
                if (db.update("sa_subject_meta", values,
                        "subject_id = ? AND manual_position IS NULL", new String[]{subjectId}) > 0) {
                    restored.rows++;
                }
            }
            return;
        }
    }

    /**
     * Fills empty day columns of a subject's days table from the backup's day entries. An entry is
     * used only when the attendance field has a row for the same month and day, and a local row is
     * updated only when its status, note and ot equal that attendance row's values as text. Each
     * entry adds at most one to restored.days, however many local rows it updated.
     */
    private static void restoreDays(SQLiteDatabase db, String table, List<Object> days, List<Object> legacyRows,
                                    Restored restored) {
        // An empty list or a table missing any of DAY_COLUMNS writes nothing.
        if (days.isEmpty() || !SubjectDbSchema.columns(db, table).containsAll(SubjectDbSchema.DAY_COLUMNS)) {
            return;
        }
        // Identity is (monthYear, day); the legacy rows matching on it vet
        // every field the legacy backup also carries.
        Map<String, Map<String, Object>> legacyByDay = new LinkedHashMap<>();
        for (Object candidate : legacyRows) {
            Map<String, Object> legacy = map(candidate);
            String monthYear = legacy == null ? null : text(legacy.get("monthYear"));
            String day = legacy == null ? null : text(legacy.get("day"));
            // Keyed on the normalized month so both spellings meet.
            if (monthYear != null && day != null
                    && !legacyByDay.containsKey(SubjectDBHandler.normalizeMonthYear(monthYear) + "|" + day)) {
                // The first attendance row for a key wins; later rows with the same normalized
                // month and day are ignored.
                legacyByDay.put(SubjectDBHandler.normalizeMonthYear(monthYear) + "|" + day, legacy);
            }
        }
        for (Object candidate : days) {
            Map<String, Object> day = map(candidate);
            String monthYear = day == null ? null : text(day.get("monthYear"));
            String dayNumber = day == null ? null : text(day.get("day"));
            if (monthYear == null || dayNumber == null) {
                continue;
            }
            String normalizedMonth = SubjectDBHandler.normalizeMonthYear(monthYear);
            Map<String, Object> legacy = legacyByDay.get(normalizedMonth + "|" + dayNumber);
            if (legacy == null) {
                continue; // nothing known to vet against; guess nothing
            }
            String in = text(day.get("inTime"));
            String out = text(day.get("outTime"));
            // A non-whole break value becomes null and then clears break_minutes when the times
            // are written.
            Long breakMinutes = whole(day.get("breakMinutes"));
            String shiftId = text(day.get("customShiftId"));
            // Shift, option and work mode ids are filled only when the id exists here, which
            // includes rows restoreApp inserted earlier in this transaction; work modes are looked
            // up in sa_day_options as well.
            boolean shiftExists = shiftId != null && has(db, "sa_shifts", "id = ?", shiftId);
            String optionId = text(day.get("optionId"));
            boolean optionExists = optionId != null && has(db, "sa_day_options", "id = ?", optionId);
            String workModeId = text(day.get("workModeId"));
            boolean workModeExists = workModeId != null && has(db, "sa_day_options", "id = ?", workModeId);
            // A null from NoteMark.shown leaves note_mark untouched.
            String noteMark = NoteMark.shown(text(day.get("noteMark")));

            // Records whether any matching row changed, so days rises by one per entry at most.
            int affected = 0;
            // The month is matched under either "Sep" or "Sept".
            String altMonth = normalizedMonth.contains("Sep")
                    ? normalizedMonth.replace("Sep", "Sept") : normalizedMonth;
            // day is compared as text, and monthyear against both spellings in one query.
            try (Cursor cursor = db.rawQuery("SELECT rowid, status, note, ot, in_time, out_time, "
                    + "custom_shift_id, option_id, work_mode_id, note_mark"
                    + " FROM " + SubjectDbSchema.quote(table)
                    + " WHERE day = ? AND (monthyear = ? OR monthyear = ?)",
                    new String[]{dayNumber, normalizedMonth, altMonth})) {
                while (cursor.moveToNext()) {
                    if (!same(legacy.get("status"), cell(cursor, 1))
                            || !same(legacy.get("note"), cell(cursor, 2))
                            || !same(legacy.get("ot"), cell(cursor, 3))) {
                        continue; // the values do not vet the day: untouched
                    }
                    // Only columns still empty on the device are filled.
                    ContentValues values = new ContentValues();
                    // Times are written as a pair and only when both in_time and out_time are
                    // empty locally and the backup has at least one; break_minutes follows them,
                    // becoming NULL when the backup had none.
                    if (cursor.isNull(4) && cursor.isNull(5) && (in != null || out != null)) {
                        values.put("in_time", in);
                        values.put("out_time", out);
                        if (breakMinutes == null) {
                            values.putNull("break_minutes");
                        } else {
                            values.put("break_minutes", breakMinutes);
                        }
                    }
                    if (cursor.isNull(6) && shiftExists) {
                        values.put("custom_shift_id", shiftId);
                    }
                    if (cursor.isNull(7) && optionExists) {
                        values.put("option_id", optionId);
                    }
                    if (cursor.isNull(8) && workModeExists) {
                        values.put("work_mode_id", workModeId);
                    }
                    // The mark is written only onto a row whose local note has real text per
                    // hasNoteText.
                    if (cursor.isNull(9) && noteMark != null && hasNoteText(cell(cursor, 2))) {
                        values.put("note_mark", noteMark);
                    }
                    // The row is updated by rowid, and a change counts only when the update
                    // reports at least one row.
                    if (values.size() > 0 && db.updateWithOnConflict(SubjectDbSchema.quote(table),
                            values, "rowid = ?",
                            new String[]{String.valueOf(cursor.getLong(0))},
                            SQLiteDatabase.CONFLICT_IGNORE) > 0) {
                        affected = 1;
                    }
                }
            }
            restored.days += affected;
        }
    }

    /**
     * Merges backed-up shifts by id. An id already here only fills the times of a local shift that
     * has a code but no start and end, and only when the backup holds whole values for both; a new
     * id is inserted unless its name matches a local shift ignoring case or its code matches
     * exactly. Entries without a text id or name are skipped.
     */
    private static void restoreShifts(SQLiteDatabase db, List<Object> candidates, Restored restored) {
        for (Object candidate : candidates) {
            Map<String, Object> shift = map(candidate);
            String id = shift == null ? null : text(shift.get("id"));
            if (id == null) {
                continue;
            }
            if (has(db, "sa_shifts", "id = ?", id)) {
                // Only a same-id shift with a code but no times gets the
                // backed-up times; any other same-id row is never rewritten.
                if (has(db, "sa_shifts", "id = ? AND code IS NOT NULL "
                        + "AND start_minute_of_day IS NULL AND end_minute_of_day IS NULL", id)
                        && whole(shift.get("start_minute_of_day")) != null
                        && whole(shift.get("end_minute_of_day")) != null) {
                    ContentValues values = new ContentValues();
                    // Only these columns, and only those present in the backup, are written; the
                    // local code and name stay as they are.
                    for (String column : new String[]{"start_minute_of_day", "end_minute_of_day",
                            "crosses_midnight", "expected_minutes", "updated_at"}) {
                        // A value of unknown type stops the whole update.
                        if (shift.containsKey(column) && !put(values, column, shift.get(column))) {
                            values = null;
                            break;
                        }
                    }
                    if (values != null && values.size() > 0 && db.updateWithOnConflict("sa_shifts",
                            values, "id = ?", new String[]{id},
                            SQLiteDatabase.CONFLICT_IGNORE) > 0) {
                        restored.rows++;
                    }
                }
                continue;
            }
            // A shift whose name or code is already here is not added again.
            String name = text(shift.get("name"));
            String code = text(shift.get("code"));
            if (name == null
                    || has(db, "sa_shifts", "name = ? COLLATE NOCASE", name)
                    || (code != null && has(db, "sa_shifts", "code = ?", code))) {
                continue;
            }
            if (insert(db, "sa_shifts", shift, Collections.emptyMap())) {
                restored.rows++;
            }
        }
    }

    // --- Plumbing ------------------------------------------------------

    /** A rough byte-size estimate of a document value. */
    static long estimate(Object value) {
        // Nulls and booleans cost 1, numbers 8, strings their UTF-8 length plus 1; "abc" costs 4.
        if (value == null || value instanceof Boolean) {
            return 1;
        }
        if (value instanceof String) {
            return ((String) value).getBytes(StandardCharsets.UTF_8).length + 1;
        }
        if (value instanceof Number) {
            return 8;
        }
        // A map costs its keys and values plus 32, so {"a": 1} costs 2 + 8 + 32 = 42; each nested
        // map adds its own 32.
        if (value instanceof Map) {
            long total = 0;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                total += estimate(String.valueOf(entry.getKey())) + estimate(entry.getValue());
            }
            return total + 32;
        }
        // A list adds nothing of its own, so a list of two numbers costs 16.
        if (value instanceof List) {
            long total = 0;
            for (Object entry : (List<?>) value) {
                total += estimate(entry);
            }
            return total;
        }
        // Any other type is estimated by its string form.
        return estimate(String.valueOf(value));
    }

    /** The estimated size of a subject's attendance field. */
    private static long legacyBytes(String subjectName, List<Attendance> days) {
        // With no attendance rows the estimate uses fixed sizes and five "not set" texts:
        // estimate("not set") is 8, so the name "Math" gives 5 + 96 + 40 + 32 = 173.
        if (days == null || days.isEmpty()) {
            // A subject without attendance rows.
            return estimate(subjectName) + 96 + estimate("not set") * 5 + 32;
        }
        long total = 0;
        for (Attendance record : days) {
            // Each record adds its six key names subName, monthYear, day, status, note and ot,
            // their six values and 32 for the map.
            total += estimate("subName") + estimate(subjectName)
                    + estimate("monthYear") + estimate(record.getMonthYear())
                    + estimate("day") + estimate(record.getDay())
                    + estimate("status") + estimate(record.getStatus())
                    + estimate("note") + estimate(record.getNote()) + estimate("ot")
                    + estimate(record.getOt()) + 32;
        }
        return total;
    }

    /**
     * Only String values count; a number such as 5 gives null rather than "5".
     */
    private static String text(Object value) {
        return value instanceof String ? (String) value : null;
    }

    /**
     * Accepts integer boxes and whole finite doubles, so 3.0 gives 3 while 3.5, NaN, infinities,
     * Float and text give null.
     */
    private static Long whole(Object value) {
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        // A double counts only when it holds a whole value.
        if (value instanceof Double && ((Double) value) == Math.rint((Double) value) && !((Double) value).isInfinite()) {
            return ((Double) value).longValue();
        }
        return null;
    }

    /**
     * Compares by string form, so a stored Long 1 matches a backed-up "1"; null only equals null.
     */
    private static boolean same(Object expected, Object actual) {
        if (expected == null) {
            return actual == null;
        }
        return actual != null && String.valueOf(expected).equals(String.valueOf(actual));
    }

    /**
     * Unchecked cast that takes the keys to be strings; anything that is not a Map gives null.
     */
    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    /**
     * Anything that is not a List becomes an empty list, so callers can loop without null checks.
     */
    private static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : Collections.emptyList();
    }
}
