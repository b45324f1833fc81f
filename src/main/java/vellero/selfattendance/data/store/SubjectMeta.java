package vellero.selfattendance.data.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The only things this store remembers about a subject beyond its name: when it
 * last changed, and where the user put it in their own order.
 */
public final class SubjectMeta {

    private static final String TAG = "SelfAttendance";

    private SubjectMeta() {
    }

    /** A subject's stored order and the time it last changed, by subject id. */
    public static final class Row {
        /** Epoch millis the subject last changed, or null if it never did. */
        public final Long modifiedAt;
        /** Where the user put it in their order, or null if never ordered. */
        public final Integer manualPosition;

        Row(Long modifiedAt, Integer manualPosition) {
            this.modifiedAt = modifiedAt;
            this.manualPosition = manualPosition;
        }
    }

    /** Every subject's stored order and modification time, keyed by subject id. */
    public static Map<String, Row> all(SQLiteDatabase database) {
        Map<String, Row> rows = new HashMap<>();
        // Until the meta table exists, every subject reads as never changed and never ordered.
        if (!SubjectDbSchema.tableExists(database, "sa_subject_meta")) {
            return rows;
        }
        Cursor cursor = database.rawQuery("SELECT subject_id, modified_at, manual_position FROM sa_subject_meta", null);
        try {
            while (cursor.moveToNext()) {
                rows.put(cursor.getString(0), new Row(
                        cursor.isNull(1) ? null : cursor.getLong(1),
                        cursor.isNull(2) ? null : cursor.getInt(2)));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /** Puts the subjects in the user's chosen order, first being shown first. */
    public static void saveOrder(SQLiteDatabase database, List<String> orderedSubjectIds) {
        long now = System.currentTimeMillis();
        // Positions follow list index from 0. Old positions are cleared first, so a subject left
        // out of the list loses its place instead of keeping a stale one. An empty list just
        // clears the order.
        database.beginTransaction();
        try {
            ContentValues clear = new ContentValues();
            clear.putNull("manual_position");
            clear.put("updated_at", now);
            database.update("sa_subject_meta", clear, "manual_position IS NOT NULL", null);
            for (int position = 0; position < orderedSubjectIds.size(); position++) {
                String subjectId = orderedSubjectIds.get(position);
                ContentValues values = new ContentValues();
                values.put("manual_position", position);
                values.put("updated_at", now);
                // A subject without a meta row gets one inserted, with no modified time. A
                // repeated id ends up with its last position.
                int updated = database.update("sa_subject_meta", values, "subject_id = ?", new String[]{subjectId});
                if (updated == 0) {
                    values.put("subject_id", subjectId);
                    // If this insert fails, the transaction aborts and no part of the new order is
                    // kept.
                    database.insertOrThrow("sa_subject_meta", null, values);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /** Drops the user's order; the set then shows its default order. */
    public static void clearOrder(SQLiteDatabase database) {
        ContentValues values = new ContentValues();
        values.putNull("manual_position");
        values.put("updated_at", System.currentTimeMillis());
        // Only rows that held a position get a new updated_at.
        database.update("sa_subject_meta", values, "manual_position IS NOT NULL", null);
    }

    /** Notes that the named subject changed just now. */
    public static void touch(SQLiteDatabase database, String subjectName) {
        touch(database, subjectName, System.currentTimeMillis());
    }

    static void touch(SQLiteDatabase database, String subjectName, long now) {
        try {
            String id = idOf(database, subjectName);
            if (id == null) return;
            ContentValues values = new ContentValues();
            values.put("modified_at", now);
            values.put("updated_at", now);
            // Update first and insert only when no row matched. CONFLICT_IGNORE keeps the insert
            // from failing when a row already exists.
            int updated = database.update("sa_subject_meta", values, "subject_id = ?", new String[]{id});
            if (updated == 0) {
                values.put("subject_id", id);
                database.insertWithOnConflict("sa_subject_meta", null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (RuntimeException error) {
            Log.w(TAG, "A subject's last change was not noted", error);
        }
    }

    /** Removes the stored row of a deleted subject. */
    public static void forget(SQLiteDatabase database, String subjectName) {
        try {
            // The id is looked up by name in subjects, so this must run before the subject row is
            // deleted; after that nothing is removed.
            String id = idOf(database, subjectName);
            if (id != null) {
                database.delete("sa_subject_meta", "subject_id = ?", new String[]{id});
            }
        } catch (RuntimeException error) {
            Log.w(TAG, "A deleted subject's order row stayed", error);
        }
    }

    /** The subject's id by name, or null when it has none or the tables are not there yet. */
    static String idOf(SQLiteDatabase database, String subjectName) {
        // The tables are checked first, so older schemas give null instead of a query error.
        if (subjectName == null
                || !SubjectDbSchema.tableExists(database, "sa_subject_meta")
                || !SubjectDbSchema.columns(database, "subjects").contains("sa_id")) {
            return null;
        }
        Cursor cursor = database.rawQuery("SELECT sa_id FROM subjects WHERE sub_name = ?",
                new String[]{subjectName});
        try {
            // When several subjects share the name, the first row returned is used.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
