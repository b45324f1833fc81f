package vellero.selfattendance.data.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Carries the phone's settings, subject ids and day records into a backup written by an older
 * version, one whose subjects table has no <code>sa_id</code> column.
 */
public final class OlderBackups {

    private static final String MAIN = "main";
    private static final String PHONE = "phone";

    /** Test only. When set, thrown after the carry and before the commit. */
    public static volatile RuntimeException failureForTests;

    /** Settings tables copied from the phone into the backup. */
    private static final String[] SETTINGS = {
            "sa_shifts", "sa_holidays", "sa_work_schedule_rules", "sa_break_rules",
            "sa_work_hours_rules", "sa_salary_profiles", "sa_salary_paid_leave", "sa_salary_late_rules",
            "sa_day_menu_sections", "sa_day_options", "sa_subject_meta", "sa_salary_pf"};

    /** Settings whose rows on the phone replace the backup's instead of yielding to them. */
    private static final List<String> PHONE_WINS = Arrays.asList(
            "sa_shifts", "sa_day_menu_sections", "sa_day_options");

    /** The columns that identify and describe a day record besides the day columns. */
    private static final String[] LEGACY_DAY = {
            "monthyear", "day", "status",
            "note", "ot"};

    /** Ignores corruption, so the backup file is never deleted by the default handler. */
    private static final DatabaseErrorHandler KEEP_FILE = new DatabaseErrorHandler() {
        @Override
        public void onCorruption(SQLiteDatabase db) {
            // Deliberately nothing: never delete a backup file.
        }
    };

    /** What the carry brought across and what it had to set aside. */
    public static final class Carried {
        /** Subjects matched by name to ones on the phone that have an id. */
        public final int subjectsMatched;
        /** Of those, the ones whose recorded attendance is the same on both sides. */
        public final int subjectsUnchanged;
        /** Salary adjustments moved off a subject's id because its attendance differs. */
        public final int recordsSetAside;
        /** Day records written from the phone into the backup. */
        public final int daysCarried;

        Carried(int matched, int unchanged, int setAside, int days) {
            this.subjectsMatched = matched;
            this.subjectsUnchanged = unchanged;
            recordsSetAside = setAside;
            daysCarried = days;
        }
    }

    private static final class Subject {
        final long rowId;
        final String id;
        final String table;

        Subject(long rowId, String id, String table) {
            this.rowId = rowId;
            this.id = id;
            this.table = table;
        }
    }

    private OlderBackups() {
    }

    /** Whether the database has a subjects table without the <code>sa_id</code> column. */
    public static boolean isOlder(SQLiteDatabase db) {
        Set<String> columns = columns(db, MAIN, "subjects");
        return !columns.isEmpty() && !columns.contains("sa_id");
    }

    /**
     * Adds this version's tables to an older backup and carries the phone's data into it: subjects
     * found by name on both sides take the phone's id, the settings tables are copied, and the
     * phone's day records are written into subjects whose recorded attendance is the same.
     *
     * @param backup the backup file; it is opened in place and never deleted
     * @param phone  the database currently on the phone
     * @return what was carried and what had to be set aside, or null when the backup is not in the
     * older shape
     */
    public static Carried carryInto(File backup, File phone)
            throws IOException {
        SQLiteDatabase db;
        try {
            db = SQLiteDatabase.openDatabase(backup.getPath(), null,
                    SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS, KEEP_FILE);
        } catch (RuntimeException open) {
            throw new IOException("the backup can't be opened", open);
        }
        try {
            db.disableWriteAheadLogging();
            if (!isOlder(db)) {
                return null;
            }
            SubjectDbSchema.ensure(db);
            // The backup must now have this version's shape.
            if (isOlder(db) || !tableExists(db, MAIN, "sa_salary_adjustments")) {
                throw new IOException("this version's tables couldn't be added to the backup");
            }
            db.execSQL("ATTACH DATABASE ? AS " + PHONE, new Object[]{phone.getPath()});
            Carried carried;
            try {
                db.beginTransaction();
                try {
                    carried = carry(db);
                    RuntimeException forced = failureForTests;
                    if (forced != null) {
                        throw forced;
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } catch (Throwable broken) {
                // The attachment is released on failure too; a failing detach is reported instead.
                db.execSQL("DETACH DATABASE " + PHONE);
                throw broken;
            }
            db.execSQL("DETACH DATABASE " + PHONE);
            return carried;
        } catch (SQLiteFullException full) {
            throw new IOException("the phone is full", full);
        } catch (RuntimeException failed) {
            throw new IOException("the phone's settings couldn't be added to the backup: "
                    + failed.getMessage(), failed);
        } finally {
            db.close();
        }
    }

    private static Carried carry(SQLiteDatabase db) {
        Map<String, Subject> phone = subjects(db, PHONE);
        Map<String, Subject> backup = subjects(db, MAIN);
        List<Subject[]> carried = new ArrayList<>();
        for (Map.Entry<String, Subject> entry : backup.entrySet()) {
            Subject same = phone.get(entry.getKey());
            if (same == null || same.id == null) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("sa_id", same.id);
            db.update(MAIN + ".subjects", values, "rowid = ?",
                    new String[]{String.valueOf(entry.getValue().rowId)});
            carried.add(new Subject[]{entry.getValue(), same});
        }
        for (String table : SETTINGS) {
            String conflict = PHONE_WINS.contains(table) ? "OR REPLACE" : "OR IGNORE";
            copyRows(db, table, conflict);
        }
        copyRows(db, "sa_salary_adjustments", "OR IGNORE");

        int unchanged = 0;
        int setAside = 0;
        int carriedDays = 0;
        for (Subject[] pair : carried) {
            Subject old = pair[0];
            Subject same = pair[1];
            if (old.table != null && same.table != null
                    && sameAttendance(db, old.table, same.table)) {
                unchanged++;
                carriedDays += carryDays(db, old.table, same.table);
                continue;
            }
            // The attendance differs, so the adjustments under the phone's id are moved to a fresh one.
            if (tableExists(db, PHONE, "sa_salary_adjustments")) {
                ContentValues stays = new ContentValues();
                stays.put("subject_id", UUID.randomUUID().toString());
                setAside += db.update(MAIN + "." + "sa_salary_adjustments", stays,
                        "subject_id" + " = ?", new String[]{same.id});
            }
        }
        return new Carried(carried.size(), unchanged, setAside, carriedDays);
    }

    /**
     * Writes the phone's day records into the backup's table of the same subject, updating a day
     * the backup already has and inserting one it lacks. Only columns both tables have are used.
     */
    private static int carryDays(SQLiteDatabase db, String target, String source) {
        Set<String> into = columns(db, PHONE, source);
        Set<String> from = columns(db, MAIN, target);
        List<String> seven = new ArrayList<>();
        for (String day : SubjectDbSchema.DAY_COLUMNS) {
            if (into.contains(day) && from.contains(day)) {
                seven.add(day);
            }
        }
        if (seven.isEmpty()) {
            return 0;
        }
        List<String> shared = new ArrayList<>();
        for (String legacy : LEGACY_DAY) {
            if (into.contains(legacy) && from.contains(legacy)) {
                shared.add(legacy);
            }
        }
        StringBuilder notSet = new StringBuilder();
        for (String column : seven) {
            notSet.append(notSet.length() == 0 ? "" : " OR ").append(column).append(" IS NOT NULL");
        }
        List<String> order = new ArrayList<>(shared);
        order.addAll(seven);
        Set<String> claimed = new HashSet<>();
        int written = 0;
        // Only the first row of a day, in the phone's order, is written.
        String quoted = "main." + SubjectDbSchema.quote(target);
        Cursor rows = db.rawQuery("SELECT " + join(order) + " FROM " + PHONE + "."
                + SubjectDbSchema.quote(source) + " WHERE " + notSet + " ORDER BY rowid", null);
        try {
            int whenAt = order.indexOf("monthyear");
            int dayAt = order.indexOf("day");
            while (rows.moveToNext()) {
                String when = rows.getString(whenAt);
                String day = rows.getString(dayAt);
                if (when == null || day == null) {
                    continue;
                }
                String key = when.replace("Sept", "Sep")
                        + "|" + day;
                if (!claimed.add(key)) {
                    continue;
                }
                ContentValues values = new ContentValues();
                for (int i = shared.size(); i < order.size(); i++) {
                    putCell(values, order.get(i), rows, i);
                }
                // "Sept" and "Sep" spell the same month on either side.
                int updated = db.update(quoted, values,
                        "day" + " = ? AND replace("
                                + "monthyear" + ", 'Sept', 'Sep') = ?",
                        new String[]{day, when.replace("Sept", "Sep")});
                if (updated == 0) {
                    for (int i = 0; i < shared.size(); i++) {
                        putCell(values, order.get(i), rows, i);
                    }
                    db.insertOrThrow(quoted, null, values);
                }
                written++;
            }
        } finally {
            rows.close();
        }
        return written;
    }

    private static String join(List<String> columns) {
        StringBuilder out = new StringBuilder();
        for (String column : columns) {
            out.append(out.length() == 0 ? "" : ", ").append(column);
        }
        return out.toString();
    }

    /** Lower-cased column names in the order of the table's definition. */
    private static List<String> orderedColumns(SQLiteDatabase db, String schema, String table) {
        List<String> names = new ArrayList<>();
        Cursor cursor = db.rawQuery("PRAGMA " + schema + ".table_info("
                + SubjectDbSchema.quote(table) + ")", null);
        try {
            int at = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) {
                names.add(cursor.getString(at).toLowerCase(Locale.ROOT));
            }
        } finally {
            cursor.close();
        }
        return names;
    }

    private static void putCell(ContentValues values, String column, Cursor row, int index) {
        // Keeps the cell's storage type.
        switch (row.getType(index)) {
            case Cursor.FIELD_TYPE_NULL:
                values.putNull(column);
                break;
            case Cursor.FIELD_TYPE_INTEGER:
                values.put(column, row.getLong(index));
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                values.put(column, row.getDouble(index));
                break;
            case Cursor.FIELD_TYPE_BLOB:
                values.put(column, row.getBlob(index));
                break;
            default:
                values.put(column, row.getString(index));
                break;
        }
    }

    private static boolean sameAttendance(SQLiteDatabase db, String target, String source) {
        Set<String> from = columns(db, MAIN, target);
        Set<String> into = columns(db, PHONE, source);
        List<String> legacy = new ArrayList<>();
        for (String column : LEGACY_DAY) {
            boolean inFrom = from.contains(column);
            boolean inInto = into.contains(column);
            if (inFrom && inInto) {
                legacy.add(column);
            } else if (inFrom != inInto) {
                // One side has a column the other lacks, so their days are not in the same shape.
                return false;
            }
        }
        if (!legacy.contains("monthyear")
                || !legacy.contains("day")
                || !legacy.contains("status")) {
            return false;
        }
        String when = "monthyear";
        StringBuilder selected = new StringBuilder();
        StringBuilder group = new StringBuilder();
        for (int i = 0; i < legacy.size(); i++) {
            String column = legacy.get(i);
            selected.append(i == 0 ? "" : ", ")
                    .append(column.equals(when) ? "replace(" + when + ", 'Sept', 'Sep')" : column);
            group.append(i == 0 ? "" : ", ").append(i + 1);
        }
        String untouched = "lower(coalesce(" + "status" + ", '')) IN ('', 'not set')"
                + (legacy.contains("note")
                ? " AND lower(coalesce(" + "note" + ", '')) IN ('', 'not set')" : "")
                + (legacy.contains("ot")
                ? " AND lower(coalesce(" + "ot" + ", '')) IN ('', 'not set')" : "");
        String fromHand = "SELECT " + selected + ", COUNT(*) FROM " + MAIN
                + "." + SubjectDbSchema.quote(target) + " WHERE NOT (" + untouched + ") GROUP BY " + group;
        String intoHand = "SELECT " + selected + ", COUNT(*) FROM " + PHONE
                + "." + SubjectDbSchema.quote(source) + " WHERE NOT (" + untouched + ") GROUP BY " + group;
        // EXCEPT on both sides is the comparison that says what is missing from either of them.
        return count(db, "SELECT COUNT(*) FROM (" + fromHand + " EXCEPT " + intoHand + ")") == 0
                && count(db, "SELECT COUNT(*) FROM (" + intoHand + " EXCEPT " + fromHand + ")") == 0;
    }

    /** Lower-cased column names of a table, empty when there is no such table. */
    private static Set<String> columns(SQLiteDatabase db, String schema, String table) {
        return new HashSet<>(orderedColumns(db, schema, table));
    }

    private static void copyRows(SQLiteDatabase db, String table, String conflict) {
        if (!tableExists(db, PHONE, table)) {
            return;
        }
        // Only the columns both tables have are copied.
        Set<String> inPhone = columns(db, PHONE, table);
        List<String> shared = new ArrayList<>();
        for (String column : orderedColumns(db, MAIN, table)) {
            if (inPhone.contains(column)) {
                shared.add(column);
            }
        }
        if (shared.isEmpty()) {
            return;
        }
        String names = join(shared);
        db.execSQL("INSERT " + conflict + " INTO " + MAIN + "." + table + " (" + names
                + ") SELECT " + names + " FROM " + PHONE + "." + table);
    }

    private static long count(SQLiteDatabase db, String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } finally {
            cursor.close();
        }
    }

    private static Map<String, Subject> subjects(SQLiteDatabase db, String schema) {
        Map<String, Subject> out = new LinkedHashMap<>();
        Set<String> withoutIds = new HashSet<>();
        Set<String> present = columns(db, schema, "subjects");
        if (present.isEmpty()) {
            return out;
        }
        boolean hasIds = present.contains("sa_id");
        Cursor cursor = db.rawQuery("SELECT rowid, " + "sub_name" + ", "
                + "tbl_name" + (hasIds ? ", " + "sa_id" : "")
                + " FROM " + schema + "." + "subjects", null);
        try {
            while (cursor.moveToNext()) {
                // Rows without a text name are skipped.
                if (cursor.getType(1) != Cursor.FIELD_TYPE_STRING) {
                    continue;
                }
                String name = cursor.getString(1);
                String table = cursor.getType(2) == Cursor.FIELD_TYPE_STRING
                        && tableExists(db, schema, cursor.getString(2)) ? cursor.getString(2) : null;
                // Only a 36-character text id counts.
                String id = hasIds && cursor.getType(3) == Cursor.FIELD_TYPE_STRING
                        && cursor.getString(3).length() == 36 ? cursor.getString(3) : null;
                if (out.containsKey(name) || withoutIds.contains(name)) {
                    // A name on more than one row is ambiguous and is matched to nothing.
                    out.remove(name);
                    withoutIds.add(name);
                    continue;
                }
                out.put(name, new Subject(cursor.getLong(0), id, table));
            }
        } finally {
            cursor.close();
        }
        return out;
    }

    private static boolean tableExists(SQLiteDatabase db, String schema, String table) {
        Cursor cursor = db.rawQuery("SELECT 1 FROM " + schema + ".sqlite_master"
                + " WHERE type = 'table' AND name = ? COLLATE NOCASE", new String[]{table});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }
}
