package vellero.selfattendance.repository;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import vellero.selfattendance.data.SubjectDBHandler;
import vellero.selfattendance.data.store.LegacyDays;
import vellero.selfattendance.data.store.SubjectDbSchema;
import vellero.selfattendance.data.store.SubjectMeta;
import vellero.selfattendance.domain.Codes;
import vellero.selfattendance.model.Subject;

/**
 * The order the subjects are listed in.
 *
 * <p>The ordering itself is {@link #order} — a pure function on copies, never touching the list it
 * was given. {@link #arrange} reads what the ordering needs out of the data and puts the list
 * through it.
 *
 * <p><b>"Latest attendance day"</b>: the subject with the most recent marked day up to today comes
 * first; a subject with no marked day sinks to the bottom. Ties fall back to the modified time, then
 * the rowid.
 *
 * <p><b>"My order"</b>: the order the user dragged the list into; subjects without a place follow in
 * the order they were added.
 */
public final class SubjectOrder {

    private static final String TAG = "SelfAttendance";

    public static final String MODIFIED = "modified";
    public static final String ACTIVITY = "activity";
    public static final String MANUAL = "manual";

    public static final String NAME = "name";
    public static final String TIME = "time";
    public static final String DEFAULT = MODIFIED;

    private SubjectOrder() { }

    /** A subject with what the ordering is decided by. */
    public static final class Entry {
        final Subject subject;
        final int rowId;
        final Long modifiedAt;
        final Integer position;
        /** The latest marked day on or before today, ISO — null if there is no marked one yet. */
        final String latestDay;

        public Entry(Subject subject, int rowId, Long modifiedAt, Integer position, String latestDay) {
            this.subject = subject;
            this.rowId = rowId;
            this.modifiedAt = modifiedAt;
            this.position = position;
            this.latestDay = latestDay;
        }
    }

    /** The name shown for an order. */
    public static String label(String order) {
        if (MANUAL.equals(order)) return "My order";
        if (ACTIVITY.equals(order)) return "Latest attendance day";
        if (NAME.equals(order)) return "Name (A to Z)";
        if (TIME.equals(order)) return "Date added";
        return "Last modified";
    }

    /**
     * Sorts the subjects for the orders decided by the data ("modified", "activity", "manual");
     * any other order, or a failure to read, returns the list as given.
     */
    public static List<Subject> arrange(Context context, List<Subject> subjects, String order) {
        // For a short list or any other order, the very list given is returned, not a copy.
        if (subjects == null || subjects.size() < 2
                || (!MODIFIED.equals(order) && !ACTIVITY.equals(order) && !MANUAL.equals(order))) {
            return subjects;
        }
        try {
            final boolean activity = ACTIVITY.equals(order);
            // Calendar.MONTH counts from zero, hence the +1.
            final String today = Codes.isoDate(Calendar.getInstance().get(Calendar.YEAR),
                    Calendar.getInstance().get(Calendar.MONTH) + 1,
                    Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
            List<Entry> entries = SubjectDBHandler.getInstance(context).withDatabase(false, db -> {
                Map<String, SubjectMeta.Row> times = SubjectMeta.all(db);
                Map<String, String> saIds = ids(db);
                List<Entry> out = new ArrayList<>();
                for (Subject s : subjects) {
                    // Subjects are matched to their metadata by name through sa_id. Without a
                    // match, the entry has no modified time and no place, so it sorts with the
                    // missing ones.
                    String saId = saIds.get(s.getSubject_name());
                    SubjectMeta.Row meta = saId == null ? null : times.get(saId);
                    out.add(new Entry(s, s.getId(),
                            meta == null ? null : meta.modifiedAt,
                            meta == null ? null : meta.manualPosition,
                            activity ? latestDay(db, s.getAttendance_tbl(), today) : null));
                }
                return out;
            });
            return order(entries, order);
        } catch (RuntimeException e) {
            // the order is decoration — the list must still be shown
            Log.w(TAG, "The subjects' order couldn't be read; shown as added", e);
            return subjects;
        }
    }

    /** Drops the saved places of "My order". */
    public static void clearManual(Context context) {
        try {
            SubjectDBHandler.getInstance(context).withDatabase(true, db -> {
                SubjectMeta.clearOrder(db);
                return null;
            });
        } catch (RuntimeException e) {
            Log.w(TAG, "Your own order's places stayed (they are used only in My order)", e);
        }
    }

    /** Subject names to their sa_id, empty if the column doesn't exist. */
    private static Map<String, String> ids(SQLiteDatabase db) {
        Map<String, String> out = new HashMap<>();
        // Without the sa_id column the map stays empty, and every entry is ordered without
        // metadata.
        if (!SubjectDbSchema.columns(db, "subjects").contains("sa_id")) return out;
        Cursor c = db.rawQuery("SELECT sub_name, sa_id FROM subjects", null);
        try {
            while (c.moveToNext()) {
                // Rows with a null name or id are skipped. If two rows share a name, the later row
                // wins.
                if (!c.isNull(0) && !c.isNull(1)) out.put(c.getString(0), c.getString(1));
            }
        } finally {
            c.close();
        }
        return out;
    }

    /** The latest marked ISO day up to today, or null. */
    static String latestDay(SQLiteDatabase db, String attendanceTable, String today) {
        if (attendanceTable == null || !SubjectDbSchema.tableExists(db, attendanceTable)) return null;
        // Embedded double quotes are doubled, so the table name stays a single quoted identifier.
        Cursor c = db.rawQuery("SELECT * FROM \"" + attendanceTable.replace("\"", "\"\"") + "\"", null);
        try {
            String latest = null;
            while (c.moveToNext()) {
                // Columns are read by position from SELECT *: 1 is month-year, 2 is day, 3 is
                // status. This relies on the table's column order.
                if (!marked(c.isNull(3) ? null : c.getString(3))) continue;
                String iso = LegacyDays.isoDate(c.getString(1), c.getString(2));
                // ISO strings compare in date order, so this string comparison is a date
                // comparison.
                if (iso == null || iso.compareTo(today) > 0) continue; // days after today don't count
                if (latest == null || iso.compareTo(latest) > 0) latest = iso;
            }
            return latest;
        } finally {
            c.close();
        }
    }

    /**
     * Is a status value an actual attendance? Blank and "not set" (ignoring surrounding spaces and
     * case) are not.
     */
    static boolean marked(String status) {
        if (status == null) return false;
        String s = status.trim().toLowerCase(Locale.ROOT);
        return !s.isEmpty() && !s.equals("not set");
    }

    /**
     * The order, as a pure function: a sorted copy, never the list that was given.
     */
    public static List<Subject> order(List<Entry> entries, String order) {
        List<Entry> sorted = new ArrayList<>(entries);
        // newest rowid first
        final Comparator<Entry> byClaimedTime = (a, b) -> Integer.compare(b.rowId, a.rowId);
        final Comparator<Entry> byModified = (a, b) -> {
            // A newer modified time comes first, and entries without one go last.
            if (a.modifiedAt != null && b.modifiedAt != null) return Long.compare(b.modifiedAt, a.modifiedAt);
            if (a.modifiedAt == null) return b.modifiedAt == null ? 0 : 1;
            return -1;
        };
        final Comparator<Entry> cmp;
        if (MANUAL.equals(order)) {
            cmp = (a, b) -> {
                if (a.position != null && b.position != null) {
                    int p = Integer.compare(a.position, b.position);
                    // Equal places fall back to rowid ascending, which is the order the subjects
                    // were added.
                    return p != 0 ? p : Integer.compare(a.rowId, b.rowId);
                }
                // subjects without a place go after the placed ones, in the order they exist
                if (a.position == null && b.position == null) return Integer.compare(a.rowId, b.rowId);
                return a.position == null ? 1 : -1;
            };
        } else if (ACTIVITY.equals(order)) {
            cmp = (a, b) -> {
                if (a.latestDay != null && b.latestDay != null) {
                    int d = b.latestDay.compareTo(a.latestDay); // ISO: lexical == chronological
                    if (d != 0) return d;
                } else if (a.latestDay != null || b.latestDay != null) {
                    return a.latestDay == null ? 1 : -1; // whoever has no marked ones goes to the end
                }
                int modified = byModified.compare(a, b);
                return modified != 0 ? modified : byClaimedTime.compare(a, b);
            };
        } else {
            cmp = (a, b) -> {
                int modified = byModified.compare(a, b);
                return modified != 0 ? modified : byClaimedTime.compare(a, b);
            };
        }
        // Every branch ends in a rowid comparison, so the order is fully decided.
        Collections.sort(sorted, cmp);
        List<Subject> out = new ArrayList<>();
        for (Entry e : sorted) out.add(e.subject);
        return out;
    }

    /** Your own order, written as it stands: one place per subject, under its name. */
    public static void saveManual(Context context, List<String> namesInOrder) {
        // Failures are not caught here and reach the caller.
        SubjectDBHandler.getInstance(context).withDatabase(true, db -> {
            Map<String, String> ids = ids(db);
            List<String> saIds = new ArrayList<>();
            for (String name : namesInOrder) {
                String id = ids.get(name);
                // A name without an sa_id gets no place and falls into the unplaced group.
                if (id != null) saIds.add(id);
            }
            SubjectMeta.saveOrder(db, saIds);
            return null;
        });
    }
}
