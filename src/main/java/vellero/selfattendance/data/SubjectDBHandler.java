/*
 * Keeps each subject's attendance in SQLite. A subjects table maps a subject's name to a day table
 * named from its id, and almost every method looks that table up by name, then reads or writes the
 * row for one day and month-year pair. The legacy methods build SQL with escaped literals and open
 * and close the helper's connection themselves. The day-extras methods run inside withDatabase
 * with bound arguments. One read-write lock ties the two together: the legacy calls, withDatabase
 * and readOnly hold its shared side, and runWithDatabaseClosed takes the exclusive side to close
 * the file for backup or restore.
 */
package vellero.selfattendance.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import vellero.selfattendance.AttendanceWidget;
import vellero.selfattendance.data.store.StoreUnavailableException;
import vellero.selfattendance.data.store.SubjectDbSchema;
import vellero.selfattendance.data.store.SubjectMeta;
import vellero.selfattendance.model.Attendance;
import vellero.selfattendance.model.Attended;
import vellero.selfattendance.model.Subject;

/**
 * Helper for the file subject_db at version 1. The legacy reads take columns by position: in
 * subjects, 0 is id, 1 is sub_name and 2 is tbl_name; in each day table, 0 is id, 1 is monthyear,
 * 2 is day, 3 is status, 4 is note and 5 is ot.
 */
public class SubjectDBHandler extends SQLiteOpenHelper implements LegacyReads {

    /**
     * The context the handler was built with, which getInstance makes the application context.
     * readOnly uses it to find the file's path, and when it isn't null it is handed to the widget
     * refresh after status changes.
     */
    private final Context context;
    /**
     * Replaced by getInstance whenever its context differs from the caller's application context.
     * The method is synchronized so two threads can't each build one at the same time.
     */
    private static SubjectDBHandler instance;

    /** The one handler the whole app shares, on the application context. */
    public static synchronized SubjectDBHandler getInstance(Context context) {
        // The handler lives on the application context; another application gets one of its own.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new SubjectDBHandler(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The version and error handler given here apply to every connection the helper opens.
     * onCreate runs only when the file is first created.
     */
    public SubjectDBHandler(Context context) {
        super(context, "subject_db", null, 1, new KeepCorruptDatabaseHandler());
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds only the subjects table. addSubject creates each day table later, and onOpen runs
        // ensure right after this on the same open.
        String CREATE_TABLE = "CREATE TABLE subjects(id INTEGER PRIMARY KEY,sub_name TEXT,tbl_name TEXT)";
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Runs on every open of the helper's connection: the first open after onCreate, and each
     * reopen after a close(). ensure must therefore be safe to repeat.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        // The app's own tables, the subjects' ids and the day columns; the version stays 1.
        SubjectDbSchema.ensure(db);
    }

    /**
     * The version passed to the constructor is fixed at 1, so there is nothing here to migrate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
    /**
     * Called when the file carries a version above 1. The empty body lets the file open as it is,
     * where SQLiteOpenHelper's default would throw.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    //quote a value as an SQL string literal
    private static String sqlString(String value) {
        // sqlEscapeString wraps the text in single quotes and doubles any quote inside, so it's
        // becomes 'it''s'. String.valueOf turns a null into the four letters null, which would
        // then match a subject of that name.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Adds the subject only when no row has exactly that name; SQLite's = on text is
     * case-sensitive. A duplicate leaves everything as it was. The row first stores the Subject's
     * own table name, which is then replaced by one built from the row's id.
     */
    public void addSubject(Subject subject) {
        // getAllSubjects and touch below take the read lock again on this thread, which
        // ReentrantReadWriteLock allows.
        lock.readLock().lock();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM subjects WHERE sub_name = " + sqlString(subject.getSubject_name()), null);
            if (!cursor.moveToFirst()) {
                db = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("sub_name", subject.getSubject_name());
                values.put("tbl_name", subject.getAttendance_tbl());
                db.insert("subjects", null, values);
                // After this close, the next getWritableDatabase opens a fresh connection, and
                // onOpen runs ensure on it.
                db.close();

                // getAllSubjects lists ids highest first, so element 0 is the row just inserted.
                // If the highest id so far was 6, the new row gets 7 and its table is named
                // subject7.
                List<Subject> subjects = getAllSubjects();
                String subject_tbl_name = "subject" + subjects.get(0).getId(); //create table name

                db = this.getWritableDatabase();
                db.execSQL("UPDATE subjects SET tbl_name = '" + subject_tbl_name + "'" + " WHERE sub_name = " + sqlString(subject.getSubject_name()));

                // This column order fixes the positions the legacy reads use: monthyear 1, day 2,
                // status 3, note 4, ot 5.
                db.execSQL("CREATE TABLE "
                        + subject_tbl_name + "(id INTEGER PRIMARY KEY,monthyear TEXT,"
                        + "day TEXT,status TEXT,note TEXT,ot TEXT)");
                // The new subject's id and its table's day columns.
                SubjectDbSchema.ensure(db);
                touch(subject.getSubject_name());
            }
            cursor.close();
            db.close();
        } finally {
            lock.readLock().unlock();
        }
    }

    //get all subjects
    public List<Subject> getAllSubjects() {
        lock.readLock().lock();
        try {
            List<Subject> list = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();
            // Highest id first, so the newest subject leads the list; addSubject relies on this
            // order.
            Cursor cursor = db.rawQuery("SELECT * FROM subjects ORDER BY id DESC", null);
            if (cursor.moveToFirst()) {
                do {
                    Subject subject = new Subject();
                    // id is read as text and parsed back to an int.
                    subject.setId(Integer.parseInt(cursor.getString(0)));
                    subject.setSubject_name(cursor.getString(1));
                    subject.setAttendance_tbl(cursor.getString(2));
                    list.add(subject);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        } finally {
            lock.readLock().unlock();
        }
    }

    //get all subjects with their status for a day
    public List<Attended> getAllSubjectsForQuickAttendance(String monthYear, String day) {
        lock.readLock().lock();
        try {
            List<Attended> list = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM subjects ORDER BY id DESC", null);
            if (cursor.moveToFirst()) {
                do {
                    // getStatus looks the subject up again by name and reenters the read lock for
                    // each row of this cursor.
                    String status = getStatus(cursor.getString(1), monthYear, day);

                    Attended attended = new Attended();
                    attended.setSubName(cursor.getString(1));
                    attended.setStatus(status);
                    list.add(attended);
                } while (cursor.moveToNext());
            }
            cursor.close();

            return list;
        } finally {
            lock.readLock().unlock();
        }
    }

    //get subjects with attendance set for a day
    public List<Attended> getAllSubjectsForAttendance(String monthYear, String day) {
        lock.readLock().lock();
        try {
            List<Attended> list = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM subjects ORDER BY id DESC", null);
            if (cursor.moveToFirst()) {
                do {
                    String status = getStatus(cursor.getString(1), monthYear, day);

                    // Leaves out subjects whose day row is missing (status "") or holds "not set",
                    // ignoring case. A row that deleteAttendance kept only for its note is
                    // therefore excluded.
                    if (!status.equalsIgnoreCase("not set") && !status.equalsIgnoreCase("")) {

                        Attended attended = new Attended();
                        attended.setSubName(cursor.getString(1));
                        attended.setStatus(status);
                        list.add(attended);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            return list;
        } finally {
            lock.readLock().unlock();
        }
    }

    //get all subject names
    public List<String> getAllSubjectNames() {
        lock.readLock().lock();
        try {
            List<String> subjectNames = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();
            // There is no ORDER BY, so names come in the order SQLite returns them, unlike the
            // id-descending lists above.
            Cursor cursor = db.rawQuery("SELECT * FROM subjects", null);
            if (cursor.moveToFirst()) {
                do {
                    subjectNames.add(cursor.getString(1));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            return subjectNames;
        } finally {
            lock.readLock().unlock();
        }
    }

    //delete a subject and its attendance
    public void deleteSubject(String name) {
        // The subject must exist: with no match, moveToFirst is false and reading column 0 throws.
        lock.readLock().lock();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT tbl_name FROM subjects WHERE sub_name = " + sqlString(name), null);
            cursor.moveToFirst();
            String tbl_name = cursor.getString(0);
            db.close();
            db = this.getWritableDatabase();
            // Its order row goes first: SubjectMeta finds it through the subject's row.
            SubjectMeta.forget(db, name);
            String DELETE_SOMETHING = "DELETE FROM subjects WHERE sub_name = " + sqlString(name);
            String DROP_SOMETHING = "DROP TABLE " + tbl_name;
            // The DELETE and DROP run without a transaction, so a DROP that fails leaves the
            // subject row already deleted.
            db.execSQL(DELETE_SOMETHING);
            db.execSQL(DROP_SOMETHING);
            cursor.close();
            db.close();
        } finally {
            lock.readLock().unlock();
        }
    }

    //clear a subject's attendance
    public void resetSubject(String subject) {
        // Empties the day table but keeps it and the subject row. Notes, ot values and the
        // day-extras columns of every row go with the rows. The subject must exist, or reading
        // column 2 throws.
        lock.readLock().lock();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM subjects WHERE sub_name = " + sqlString(subject), null);
            cursor.moveToFirst();
            String tbl_name = cursor.getString(2);

            db = this.getWritableDatabase();
            String DELETE_SOMETHING = "DELETE FROM " + tbl_name;

            db.execSQL(DELETE_SOMETHING);
            cursor.close();
            db.close();
            touch(subject);
        } finally {
            lock.readLock().unlock();
        }
    }

    //update subject name
    public void editSubjectName(String old_name, String new_name) {
        // Only sub_name changes. tbl_name keeps its id-based name, so the day rows stay where they
        // are. touch gets the new name because the old one no longer matches any row.
        lock.readLock().lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("UPDATE subjects SET sub_name = " + sqlString(new_name) + " WHERE sub_name = " + sqlString(old_name));
            touch(new_name);
        } finally {
            lock.readLock().unlock();
        }
    }

    //add attendance
    public void addAttendance(String monthYear, String day, String status, String name) {
        // Sets the day's status: it updates the existing row or inserts a new one. It then touches
        // the subject and refreshes the widgets in both cases.
        lock.readLock().lock();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM subjects WHERE sub_name = " + sqlString(name), null);
            cursor.moveToFirst();
            String tbl_name = cursor.getString(2);
            cursor.close();

            // Finds the day's row by exact day and month-year text. Here a stored "Sept" does not
            // match a "Sep" argument, unlike DAY_MATCH in the extras methods.
            cursor = db.rawQuery("SELECT * FROM " + tbl_name + " WHERE day = " + sqlString(day) + " AND monthyear = " + sqlString(monthYear), null);
            if (cursor.moveToFirst()) {
                db = this.getWritableDatabase();

                // getStatus repeats both lookups under the reentrant read lock. Its result decides
                // whether ot is cleared.
                String currentStatus = getStatus(name, monthYear, day);

                // For these nine stored values, compared ignoring case, any new status except
                // "present" overwrites status and resets ot to "not set"; "present" itself leaves
                // the row unchanged. Example: stored presentMOT with new status absent gives
                // absent and ot "not set".
                if (currentStatus.equalsIgnoreCase("presentOT") ||
                        currentStatus.equalsIgnoreCase("presentM") ||
                        currentStatus.equalsIgnoreCase("presentA") ||
                        currentStatus.equalsIgnoreCase("presentN") ||
                        currentStatus.equalsIgnoreCase("presentG") ||
                        currentStatus.equalsIgnoreCase("presentMOT") ||
                        currentStatus.equalsIgnoreCase("presentAOT") ||
                        currentStatus.equalsIgnoreCase("presentNOT") ||
                        currentStatus.equalsIgnoreCase("presentGOT")) {
                    if (!status.equalsIgnoreCase("present")) {
                        db.execSQL("UPDATE " + tbl_name + " SET status = " + sqlString(status) + ","
                                + "ot = 'not set' WHERE day = " + sqlString(day) + " AND monthyear = " + sqlString(monthYear));
                    }
                } else {
                    // Any other stored status, including "not set", is overwritten, and ot keeps
                    // its value.
                    db.execSQL("UPDATE " + tbl_name + " SET status = " + sqlString(status) + " WHERE day = " + sqlString(day) + " AND monthyear = " + sqlString(monthYear));
                }
            } else {

                // A new row starts with note and ot set to "not set", the marker that getNote and
                // getOT turn into "".
                ContentValues values = new ContentValues();
                //1 attendance object
                values.put("monthyear", monthYear);
                values.put("day", day);
                values.put("status", status);
                values.put("note", "not set");
                values.put("ot", "not set");
                db = this.getWritableDatabase();
                //inserting object
                db.insert(tbl_name, null, values);

            }

            db.close();
            cursor.close();

            touch(name);
            if (this.context != null) {
                AttendanceWidget.updateAllWidgets(this.context);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    //add important attendance
    public void addImpAttendance(String monthYear, String day, String status, String note, String ot, String name) {
        // Writes all five values only when the day has no row yet. An existing row is left
        // untouched, and then touch is skipped too. No widget refresh follows either way.
        lock.readLock().lock();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM subjects WHERE sub_name = " + sqlString(name), null);
            cursor.moveToFirst();
            String tbl_name = cursor.getString(2);
            cursor.close();

            cursor = db.rawQuery("SELECT * FROM " + tbl_name + " WHERE day = " + sqlString(day) + " AND monthyear = " + sqlString(monthYear), null);
            if (!cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                //1 attendance object
                values.put("monthyear", monthYear);
                values.put("day", day);
                values.put("status", status);
                values.put("note", note);
                values.put("ot", ot);
                db = this.getWritableDatabase();
                //inserting object
                db.insert(tbl_name, null, values);
                db.close();
                touch(name);
            }

            cursor.close();
        } finally {
            lock.readLock().unlock();
        }
    }

    //add note
    public void addNote(String monthYear, String day, String status, String name, String note) {
        // Sets the note on the day's row and keeps its status. With no row, it inserts one that
        // uses the given status and ot "not set".
        lock.readLock().lock();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM subjects WHERE sub_name = " + sqlString(name), null);
            cursor.moveToFirst();
            String tbl_name = cursor.getString(2);
            cursor.close();

            cursor = db.rawQuery("SELECT * FROM " + tbl_name + " WHERE day = " + sqlString(day) + " AND monthyear = " + sqlString(monthYear), null);
            if (cursor.moveToFirst()) {
                db = this.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("note", note);

                String[] args = {day, monthYear};
                // Binds day and month-year as arguments, yet matches them as exactly as the
                // literal queries do.
                db.update(tbl_name, cv, "day = ? AND monthyear = ?", args);
                db.close();
            } else {
                db = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                //1 attendance object
                values.put("monthyear", monthYear);
                values.put("day", day);
                values.put("status", status);
                values.put("note", note);
                values.put("ot", "not set");
                //inserting object
                db.insert(tbl_name, null, values);
                db.close();
            }

            cursor.close();
            touch(name);
        } finally {
            lock.readLock().unlock();
        }
    }

    //get note
    public String getNote(String monthYear, String day, String name) {
        // A missing row and the "not set" marker both come back as "". Other notes are returned as
        // stored.
        lock.readLock().lock();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM subjects WHERE sub_name = " + sqlString(name), null);
            cursor.moveToFirst();
            String tbl_name = cursor.getString(2);
            cursor.close();

            cursor = db.rawQuery("SELECT * FROM " + tbl_name + " WHERE day = " + sqlString(day) + " AND monthyear = " + sqlString(monthYear), null);

            if (cursor.moveToFirst()) {
                String note = cursor.getString(4);
                cursor.close();
                if (note.equalsIgnoreCase("not set")) return "";
                else return note;
            } else {
                cursor.close();
                return "";
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    //get the days of a month that have notes
    public ArrayList<String> getAllNotesTemp(String monthYear, String name) {
        // Returns the day column of each row in the month whose note differs from the marker. The
        // SQL != is case-sensitive, and it also skips rows whose note is NULL. Days come in table
        // order.
        lock.readLock().lock();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            ArrayList<String> notes = new ArrayList<>();

            Cursor cursor = db.rawQuery("SELECT * FROM subjects WHERE sub_name = " + sqlString(name), null);
            cursor.moveToFirst();
            String tbl_name = cursor.getString(2);
            cursor.close();

            cursor = db.rawQuery("SELECT * FROM " + tbl_name + " WHERE note != 'not set' AND "
                    + "monthyear = " + sqlString(monthYear), null);

            if (cursor.moveToFirst()) {
                do {
                    notes.add(cursor.getString(2));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            return notes;
        } finally {
            lock.readLock().unlock();
        }
    }

    //delete note
    public void deleteNote(String monthYear, String day, String name) {
        // Clears the note by writing the marker back, keeping the row and its status. A missing
        // row changes nothing and skips touch.
        lock.readLock().lock();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM subjects WHERE sub_name = " + sqlString(name), null);
            cursor.moveToFirst();
            String tbl_name = cursor.getString(2);
            cursor.close();

            cursor = db.rawQuery("SELECT * FROM " + tbl_name + " WHERE day = " + sqlString(day) + " AND monthyear = " + sqlString(monthYear), null);
            if (cursor.moveToFirst()) {
                db = this.getWritableDatabase();
                db.execSQL("UPDATE " + tbl_name + " SET note = 'not set' WHERE day = " + sqlString(day) + " AND monthyear = " + sqlString(monthYear));
                db.close();
                touch(name);
            }
            cursor.close();
        } finally {
            lock.readLock().unlock();
        }
    }

    //get the days of a month that have attendance
    public ArrayList<String> getAttendance(String name, String monthYear) {
        // Lists the day of every row in the month, whatever its status, so a row kept only for its
        // note is included.
        lock.readLock().lock();
        try {
            ArrayList<String> arr = new ArrayList<>();
            //get table name
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM subjects WHERE sub_name = " + sqlString(name), null);
            cursor.moveToFirst();
            String tbl_name = cursor.getString(2);
            cursor.close();

            cursor = db.rawQuery("SELECT * FROM " + tbl_name + " WHERE monthyear = " + sqlString(monthYear), null);
            if (cursor.moveToFirst()) {
                do {
                    arr.add(cursor.getString(2));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            return arr;
        } finally {
            lock.readLock().unlock();
        }
    }

    //get all attendance
    public ArrayList<Attendance> getAllAttendance(String name) {
        // Copies day, month-year and status from each row in table order. Note and ot are left
        // unset on these objects.
        lock.readLock().lock();
        try {
            ArrayList<Attendance> arr = new ArrayList<>();
            //get table name
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM subjects WHERE sub_name = " + sqlString(name), null);
            cursor.moveToFirst();
            String tbl_name = cursor.getString(2);
            cursor.close();

            cursor = db.rawQuery("SELECT * FROM " + tbl_name, null);
            if (cursor.moveToFirst()) {
                do {
                    Attendance attendance = new Attendance();
                    attendance.setDay(cursor.getString(2));
                    attendance.setMonthYear(cursor.getString(1));
                    attendance.setStatus(cursor.getString(3));
                    arr.add(attendance);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            return arr;
        } finally {
            lock.readLock().unlock();
        }
    }

    //get all attendance for export
    public ArrayList<Attendance> getAllAttendanceForExport(String name) {
        // As getAllAttendance, with note and ot copied as stored, markers included.
        lock.readLock().lock();
        try {
            ArrayList<Attendance> arr = new ArrayList<>();
            //get table name
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM subjects WHERE sub_name = " + sqlString(name), null);
            cursor.moveToFirst();
            String tbl_name = cursor.getString(2);
            cursor.close();

            cursor = db.rawQuery("SELECT * FROM " + tbl_name, null);
            if (cursor.moveToFirst()) {
                do {
                    Attendance attendance = new Attendance();
                    attendance.setDay(cursor.getString(2));
                    attendance.setMonthYear(cursor.getString(1));
                    attendance.setStatus(cursor.getString(3));
                    attendance.setNote(cursor.getString(4));
                    attendance.setOt(cursor.getString(5));
                    arr.add(attendance);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            return arr;
        } finally {
            lock.readLock().unlock();
        }
    }

    //get all attendance sorted
    public ArrayList<Attendance> getAllAttendanceSorted(String name) {
        // Builds the list by insertion sort on day and month-year. Each row read is placed after
        // the last entry whose date is not later than its own. Rows that are skipped or fail to
        // parse are left out of the result.
        lock.readLock().lock();
        try {
            ArrayList<Attendance> arr = new ArrayList<>();
            //get table name
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM subjects WHERE sub_name = " + sqlString(name), null);
            cursor.moveToFirst();
            String tbl_name = cursor.getString(2);
            cursor.close();

            cursor = db.rawQuery("SELECT * FROM " + tbl_name, null);
            if (cursor.moveToFirst()) {
                do {
                    Attendance attendance = new Attendance();
                    attendance.setDay(cursor.getString(2));
                    attendance.setMonthYear(cursor.getString(1));
                    attendance.setStatus(cursor.getString(3));
                    attendance.setNote(cursor.getString(4));
                    attendance.setOt(cursor.getString(5));

                    // The first row read is added as it is, without the checks that later rows go
                    // through.
                    if (arr.isEmpty()) {
                        arr.add(attendance);
                    } else {
                        int startPosition = arr.size() - 1;

                        try {
                            // Later rows whose day or month-year is the marker or empty are
                            // dropped.
                            if (!attendance.getDay().equals("not set") && !attendance.getMonthYear().equals("not set")) {
                                if (!attendance.getDay().isEmpty() && !attendance.getMonthYear().isEmpty()) {
                                // Day, three-letter English month and four-digit year. With
                                // Locale.ENGLISH the month must be the short or full English name;
                                // normalizeMonthYear turns a stored "Sept" into "Sep" first.
                                Date feedDate = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).parse(attendance.getDay() + " " + normalizeMonthYear(attendance.getMonthYear()));
                                //insert after the last entry that is not later than this one
                                int position = startPosition;

                                // Walks back from the end while the new date is earlier. With days
                                // 3, 5 and 9 of one month and a new day 4, the walk passes 9 and
                                // 5, stops at 3, and inserts at index 1. A date earlier than all
                                // of them drives position to -1 and is inserted at index 0.
                                while (startPosition >= 0) {
                                    Date date = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).parse(arr.get(startPosition).getDay() + " " + normalizeMonthYear(arr.get(startPosition).getMonthYear()));
                                    // An equal date stops the walk, so rows with the same date
                                    // keep the order they were read in.
                                    if (feedDate.compareTo(date) < 0) {
                                        position = startPosition - 1;
                                    } else break;
                                    if (startPosition == 0) break;
                                    startPosition--;
                                }

                                arr.add(position+1, attendance);
                            }}
                        } catch (ParseException e) {
                            // A row whose text doesn't parse is left out, and only the stack trace
                            // is printed.
                            e.printStackTrace();
                        }
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();

            db.close();
            return arr;
        } finally {
            lock.readLock().unlock();
        }
    }

    //get status
    public String getStatus(String name, String monthYear, String day) {
        // Returns column 3 as stored, or "" when the day has no row. Like every legacy lookup by
        // name, it needs the subject to exist.
        lock.readLock().lock();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM subjects WHERE sub_name = " + sqlString(name), null);
            cursor.moveToFirst();
            String tbl_name = cursor.getString(2);

            cursor.close();

            cursor = db.rawQuery("SELECT * FROM " + tbl_name + " WHERE day = " + sqlString(day) + " AND monthyear = " + sqlString(monthYear), null);
            if (cursor.moveToFirst()) {
                String status = cursor.getString(3);
                cursor.close();
                return status;
            } else {
                cursor.close();
                return "";
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    //delete attendance
    public void deleteAttendance(String monthYear, String day, String name) {
        // Removes the day's status. A row without a note goes entirely, while a row with a note is
        // kept for it.
        lock.readLock().lock();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM subjects WHERE sub_name = " + sqlString(name), null);
            cursor.moveToFirst();
            String tbl_name = cursor.getString(2);
            cursor.close();

            cursor = db.rawQuery("SELECT * FROM " + tbl_name + " WHERE day = " + sqlString(day) + " AND monthyear = " + sqlString(monthYear), null);
            if (cursor.moveToFirst()) {
                db = this.getWritableDatabase();

                String note = cursor.getString(4);

                // "not set" in the note column means there is no note, so the row can be deleted.
                // Otherwise status and ot are reset to the marker and the note stays readable.
                if (note.equalsIgnoreCase("not set")) {
                    String SQL_COMMAND_STRING = "DELETE FROM " + tbl_name + " WHERE day = " + sqlString(day) + " AND monthyear = " + sqlString(monthYear);
                    db.execSQL(SQL_COMMAND_STRING);
                } else {
                    String SQL_COMMAND_STRING = "UPDATE " + tbl_name + " SET status = 'not set'," +
                            "ot = 'not set' WHERE day = " + sqlString(day) + " AND monthyear = " + sqlString(monthYear);
                    db.execSQL(SQL_COMMAND_STRING);
                }

                db.close();
            }
            cursor.close();

            // Runs even when the day had no row and nothing changed.
            touch(name);
            if (this.context != null) {
                AttendanceWidget.updateAllWidgets(this.context);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public void addOT(String monthYear, String day, String subject_name, String ot, String ot_status) {
        // Writes ot and its status together. An existing row keeps its note, and a new row gets
        // the marker for it.
        lock.readLock().lock();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM subjects WHERE sub_name = " + sqlString(subject_name), null);
            cursor.moveToFirst();
            String tbl_name = cursor.getString(2);
            cursor.close();

            cursor = db.rawQuery("SELECT * FROM " + tbl_name + " WHERE day = " + sqlString(day) + " AND monthyear = " + sqlString(monthYear), null);
            if (cursor.moveToFirst()) {
                db = this.getWritableDatabase();
                db.execSQL("UPDATE " + tbl_name + " SET ot = " + sqlString(ot) + ", status = " + sqlString(ot_status) + " WHERE day = " + sqlString(day) + " AND monthyear = " + sqlString(monthYear));
                db.close();
            } else {
                db = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                //1 attendance object
                values.put("monthyear", monthYear);
                values.put("day", day);
                values.put("status", ot_status);
                values.put("note", "not set");
                values.put("ot", ot);
                //inserting object
                db.insert(tbl_name, null, values);
                db.close();
            }

            cursor.close();

            touch(subject_name);
            if (this.context != null) {
                AttendanceWidget.updateAllWidgets(this.context);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Reads column 5. The marker and a missing row both give "".
     */
    public String getOT(String monthYear, String day, String name) {
        lock.readLock().lock();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM subjects WHERE sub_name = " + sqlString(name), null);
            cursor.moveToFirst();
            String tbl_name = cursor.getString(2);
            cursor.close();

            cursor = db.rawQuery("SELECT * FROM " + tbl_name + " WHERE day = " + sqlString(day) + " AND monthyear = " + sqlString(monthYear), null);
            if (cursor.moveToFirst()) {
                String note = cursor.getString(5);
                cursor.close();
                if (note.equalsIgnoreCase("not set")) return "";
                else return note;
            } else {
                cursor.close();
                return "";
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Writes the given ot and status as replacements rather than clearing them. With no row,
     * nothing is inserted, yet touch and the widget refresh still run.
     */
    public void deleteOT(String monthYear, String day, String name, String status, String ot) {
        lock.readLock().lock();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM subjects WHERE sub_name = " + sqlString(name), null);
            cursor.moveToFirst();
            String tbl_name = cursor.getString(2);
            cursor.close();

            cursor = db.rawQuery("SELECT * FROM " + tbl_name + " WHERE day = " + sqlString(day) + " AND monthyear = " + sqlString(monthYear), null);
            if (cursor.moveToFirst()) {
                db = this.getWritableDatabase();
                db.execSQL("UPDATE " + tbl_name + " SET ot = " + sqlString(ot) + ", status = " + sqlString(status) + " WHERE day = " + sqlString(day) + " AND monthyear = " + sqlString(monthYear));
                db.close();
            }
            cursor.close();

            touch(name);
            if (this.context != null) {
                AttendanceWidget.updateAllWidgets(this.context);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Rewrites every Sept in the table's month-year column as Sep inside one transaction, so
     * either all rows change or none do. The table name goes into the SQL as given. No touch and
     * no widget refresh follow.
     */
    public void fixMonthEntriesSingleTable(String tableName) {
        lock.readLock().lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                // REPLACE changes each occurrence within the text and keeps the rest of the value.
                String sql = "UPDATE " + tableName + " SET monthyear = REPLACE(monthyear, 'Sept', 'Sep')";
                db.execSQL(sql);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    // ── Shared access: the store, the repositories, backup and restore ──

    /**
     * Held shared while the database is in use (each legacy call holds it for its whole run) and
     * alone while it is held closed, so a backup copy or a restore never closes the database
     * under a call, nor finds the file open under it.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /** Work on the open database. */
    public interface DbWork<T> {
        /**
         * The database is usable only while run lasts; withDatabase releases its reference right
         * afterwards.
         */
        T run(SQLiteDatabase db);
    }

    /** A read of the database file as it is. */
    public interface LegacyRead<T> {
        /**
         * Gets a read-only connection of its own, which readOnly closes once run returns.
         */
        T run(SQLiteDatabase db);
    }

    /** Work done while the database is held closed. */
    public interface ClosedDatabaseTask<T> {
        /**
         * Runs under the exclusive lock. Any exception it throws reaches the caller after the lock
         * is released.
         */
        T run() throws Exception;
    }

    /**
     * Runs work on the open database. A legacy call's close can't end it midway: the work holds
     * a reference of its own. A database that can't be opened is a StoreUnavailableException.
     */
    public <T> T withDatabase(boolean write, DbWork<T> work) {
        // Shared side only: many calls can run together, and a close for backup or restore waits
        // until all of them end.
        lock.readLock().lock();
        try {
            SQLiteDatabase db;
            try {
                db = write ? getWritableDatabase() : getReadableDatabase();
                // The extra reference means a close() from a legacy call on another thread only
                // drops that call's share. The database stays open until releaseReference below.
                db.acquireReference();
            } catch (RuntimeException e) {
                // Only failures while opening become StoreUnavailableException. Exceptions thrown
                // by the work pass through unchanged.
                throw new StoreUnavailableException(e);
            }
            try {
                return work.run(db);
            } finally {
                db.releaseReference();
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Reads the file on a read-only connection of its own, so nothing is added to it first: an
     * older file reads as it is. A damaged file is only reported here; it stays where it is.
     */
    public <T> T readOnly(LegacyRead<T> read) {
        lock.readLock().lock();
        try {
            SQLiteDatabase db;
            try {
                // Opens the same file path the helper uses but bypasses the helper, so onOpen and
                // ensure don't run. The empty handler replaces the default one, which deletes a
                // corrupt file.
                db = SQLiteDatabase.openDatabase(context.getDatabasePath(getDatabaseName()).getPath(),
                        null, SQLiteDatabase.OPEN_READONLY, damaged -> { });
            } catch (RuntimeException e) {
                throw new StoreUnavailableException(e);
            }
            try {
                return read.run(db);
            } finally {
                // Closed as soon as the read returns, so the read must not keep the connection.
                db.close();
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Closes the database and runs the task while nothing else can open it. Waits up to
     * timeoutMs for the work in progress to end, else TimeoutException. The database opens
     * again at its next use.
     */
    public <T> T runWithDatabaseClosed(long timeoutMs, ClosedDatabaseTask<T> task) throws Exception {
        // tryLock waits until every holder of the shared side lets go. A thread that itself holds
        // the shared side can't take the exclusive one, so calling this from inside withDatabase
        // or a legacy call ends in TimeoutException.
        if (!lock.writeLock().tryLock(timeoutMs, TimeUnit.MILLISECONDS)) {
            throw new TimeoutException("subject_db is busy");
        }
        try {
            // Closes the helper's cached connection. The next get call opens the file again and
            // runs onOpen.
            close();
            return task.run();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** As runWithDatabaseClosed, for a task that only reads the file (a backup copy). */
    public <T> T readWithDatabaseClosed(long timeoutMs, ClosedDatabaseTask<T> task) throws Exception {
        // Takes the same exclusive lock, so backup copies never run alongside each other or a
        // restore.
        return runWithDatabaseClosed(timeoutMs, task);
    }

    /** Closes the database (restore, before files are moved). */
    public void closeForRestore() {
        // Takes no lock itself and closes only the helper's connection; a connection opened by
        // readOnly isn't affected.
        close();
    }

    /**
     * Opens the file now in place, which adds this version's tables to it. With closeAgain it is
     * closed at once: closing the last connection folds the WAL into the main file.
     */
    public void reopenForRestore(boolean closeAgain) {
        // Closing first makes getWritableDatabase open the file now on disk, not reuse a
        // connection from before. onOpen then runs ensure on it.
        close();
        getWritableDatabase();
        if (closeAgain) {
            close();
        }
    }

    /** A name as an SQL identifier. */
    public static String quote(String name) {
        // Delegates to SubjectDbSchema, so names quoted here match the ones the schema code
        // writes.
        return SubjectDbSchema.quote(name);
    }

    /** Some devices wrote September as "Sept"; the month keys read "Sep". */
    public static String normalizeMonthYear(String monthYear) {
        // replace changes every occurrence, so a stored "Sept" part becomes "Sep" and text that
        // already reads "Sep" is unchanged. A null passes through as null.
        return monthYear == null ? null : monthYear.replace("Sept", "Sep");
    }

    // ── A day's extras: the columns SubjectDbSchema.DAY_COLUMNS adds to a subject's table ──

    /** One day's times ("HH:mm"), break, custom shift, option and work mode. */
    public static final class DayExtras {
        public final String monthYear;
        public final String day;
        public final String inTime;
        public final String outTime;
        /**
         * Null means the column is NULL, which keeps "no break" apart from a break of zero.
         */
        public final Integer breakMinutes;
        public final String customShiftId;
        public final String optionId;
        public final String workModeId;

        /**
         * Reads by position, so the cursor's columns must come in the order EXTRAS selects them.
         */
        DayExtras(Cursor c) {
            monthYear = c.getString(0);
            day = c.getString(1);
            inTime = c.getString(2);
            outTime = c.getString(3);
            // Checked first because a SQLite cursor returns 0 from getInt on a NULL column.
            breakMinutes = c.isNull(4) ? null : c.getInt(4);
            customShiftId = c.getString(5);
            optionId = c.getString(6);
            workModeId = c.getString(7);
        }

        /**
         * True when either time is set; a break or ids alone don't count.
         */
        public boolean hasTime() {
            return inTime != null || outTime != null;
        }
    }

    /**
     * Ends in FROM, so callers append a quoted table name and any WHERE clause.
     */
    private static final String EXTRAS = "SELECT monthyear, day, in_time, out_time, break_minutes, "
            + "custom_shift_id, option_id, work_mode_id FROM ";
    // "Sept" and "Sep" rows are the same month.
    private static final String DAY_MATCH = "day = ? AND REPLACE(monthyear, 'Sept', 'Sep') = ?";

    /** The subject's day table, or null when there is no such subject. */
    private static String tableOf(SQLiteDatabase db, String subject) {
        // Binds the name as an argument rather than quoting it. If several rows share the name,
        // the first row returned wins.
        Cursor cursor = db.rawQuery("SELECT tbl_name FROM subjects WHERE sub_name = ?", new String[]{subject});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Every day row of the subject with its extras, keyed "monthYear|day". */
    public Map<String, DayExtras> dayExtras(String subject) {
        // With no such subject, this returns an empty map rather than null.
        return withDatabase(false, db -> {
            Map<String, DayExtras> out = new LinkedHashMap<>();
            String table = tableOf(db, subject);
            if (table == null) return out;
            Cursor cursor = db.rawQuery(EXTRAS + quote(table), null);
            try {
                while (cursor.moveToNext()) {
                    DayExtras extras = new DayExtras(cursor);
                    // Keys use the month-year as stored, so a "Sept" row gets a different key from
                    // a "Sep" one. A later row with the same key replaces the earlier one, and
                    // LinkedHashMap keeps the rest in table order.
                    out.put(extras.monthYear + "|" + extras.day, extras);
                }
            } finally {
                cursor.close();
            }
            return out;
        });
    }

    /** One day's extras, or null when the day has no row. */
    public DayExtras dayExtras(String subject, String monthYear, String day) {
        return withDatabase(false, db -> {
            String table = tableOf(db, subject);
            if (table == null) return null;
            // Binds day first, then the normalized month-year, to match DAY_MATCH's placeholders.
            // Only the first matching row is returned.
            Cursor cursor = db.rawQuery(EXTRAS + quote(table) + " WHERE " + DAY_MATCH,
                    new String[]{day, normalizeMonthYear(monthYear)});
            try {
                return cursor.moveToFirst() ? new DayExtras(cursor) : null;
            } finally {
                cursor.close();
            }
        });
    }

    /**
     * Each of these four writes one column through putDay and drops its boolean result.
     */
    public void putDayOption(String subject, String monthYear, String day, String optionId) {
        putDay(subject, monthYear, day, SubjectDbSchema.OPTION_ID, optionId);
    }

    public void putDayWorkMode(String subject, String monthYear, String day, String workModeId) {
        putDay(subject, monthYear, day, SubjectDbSchema.WORK_MODE_ID, workModeId);
    }

    public void putDayCustomShift(String subject, String monthYear, String day, String shiftId) {
        putDay(subject, monthYear, day, SubjectDbSchema.CUSTOM_SHIFT_ID, shiftId);
    }

    public void putDayNoteMark(String subject, String monthYear, String day, String mark) {
        putDay(subject, monthYear, day, SubjectDbSchema.NOTE_MARK, mark);
    }

    /** Writes a day's in and out time ("HH:mm") and break; all null clears them. */
    public boolean putDayTimes(String subject, String monthYear, String day,
                               String inTime, String outTime, Integer breakMinutes) {
        ContentValues values = new ContentValues();
        values.put(SubjectDbSchema.IN_TIME, inTime);
        values.put(SubjectDbSchema.OUT_TIME, outTime);
        // ContentValues keeps a null as a value. An all-null call therefore writes NULL into all
        // three columns of an existing row and inserts nothing for a missing day.
        values.put(SubjectDbSchema.BREAK_MINUTES, breakMinutes);
        return putDay(subject, monthYear, day, values);
    }

    private boolean putDay(String subject, String monthYear, String day, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return putDay(subject, monthYear, day, values);
    }

    /**
     * Writes extras onto the day's row; a day without a row gets one with nothing marked
     * ("not set"), unless all the values are null. False when the subject or its day columns
     * are missing.
     */
    private boolean putDay(String subject, String monthYear, String day, ContentValues values) {
        return withDatabase(true, db -> {
            String table = tableOf(db, subject);
            // Checks only the caller's keys, before the base columns are added. A table still
            // lacking one of the day columns returns false without writing anything.
            if (table == null || !SubjectDbSchema.columns(db, table).containsAll(values.keySet())) {
                return false;
            }
            // The update matches "Sept" and "Sep" rows alike and changes every one it finds. An
            // insert follows only when none match.
            if (db.update(quote(table), values, DAY_MATCH, new String[]{day, normalizeMonthYear(monthYear)}) == 0) {
                boolean any = false;
                // any becomes true once one value is non-null. For example, option id x on a day
                // with no row inserts a row with status, note and ot "not set" and that option.
                for (String key : values.keySet()) any |= values.get(key) != null;
                if (any) {
                    // The new row stores the month-year as given, not normalized.
                    values.put("monthyear", monthYear);
                    values.put("day", day);
                    values.put("status", "not set");
                    values.put("note", "not set");
                    values.put("ot", "not set");
                    db.insert(quote(table), null, values);
                }
            }
            // Runs whenever the subject exists, even when nothing was written, on the same
            // database reference.
            SubjectMeta.touch(db, subject);
            return true;
        });
    }

    /** The day's note mark, or null for the plain dot. */
    public String noteMark(String monthYear, String day, String subject) {
        // Returns null for a missing subject, a missing row and a NULL column alike.
        return withDatabase(false, db -> {
            String table = tableOf(db, subject);
            if (table == null) return null;
            Cursor cursor = db.rawQuery("SELECT note_mark FROM " + quote(table) + " WHERE " + DAY_MATCH,
                    new String[]{day, normalizeMonthYear(monthYear)});
            try {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        });
    }

    /** The note marks of a month, by day. */
    public Map<String, String> noteMarks(String monthYear, String subject) {
        return withDatabase(false, db -> {
            Map<String, String> out = new LinkedHashMap<>();
            String table = tableOf(db, subject);
            if (table == null) return out;
            // Keyed by day alone, since the query keeps only one month. Rows with a NULL mark are
            // left out, so a day missing from the map has no mark.
            Cursor cursor = db.rawQuery("SELECT day, note_mark FROM " + quote(table)
                            + " WHERE note_mark IS NOT NULL AND REPLACE(monthyear, 'Sept', 'Sep') = ?",
                    new String[]{normalizeMonthYear(monthYear)});
            try {
                while (cursor.moveToNext()) out.put(cursor.getString(0), cursor.getString(1));
            } finally {
                cursor.close();
            }
            return out;
        });
    }

    /** Notes that a subject changed, for the "modified" and "activity" orders. */
    private void touch(String name) {
        // Goes through withDatabase, so a legacy caller's read lock is entered again on the same
        // thread. If the database can't be opened, this throws StoreUnavailableException after the
        // caller's own write has already run.
        withDatabase(true, db -> {
            SubjectMeta.touch(db, name);
            return null;
        });
    }
}
