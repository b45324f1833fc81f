package vellero.selfattendance.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * Checks that a downloaded file is a usable database and puts it in place of
 * the live one, putting the old one back if that fails.
 */
public final class LegacyDbRestore {

    /** How long to wait for the database to be free. */
    private static final long BUSY_TIMEOUT_MS = 15_000L;

    /** Suffix of the file a backup is downloaded to. */
    static final String DOWNLOAD_SUFFIX = ".restore-download";

    /** Suffix of the copy of the live database kept until the restored one checks out. */
    static final String ROLLBACK_SUFFIX = ".pre-restore";

    /** Side files a SQLite database keeps next to itself. */
    private static final String[] SIDE_FILES = {"-wal", "-shm", "-journal"};

    /** Every SQLite 3 file begins with this, and this alone proves little. */
    private static final byte[] SQLITE_HEADER =
            {0x53, 0x51, 0x4c, 0x69, 0x74, 0x65, 0x20, 0x66, 0x6f, 0x72, 0x6d, 0x61, 0x74, 0x20, 0x33, 0};

    /**
     * The default handler deletes a database it finds damaged; a file being
     * checked has to be kept.
     */
    private static final DatabaseErrorHandler KEEP_FILE = new DatabaseErrorHandler() {
        @Override
        public void onCorruption(SQLiteDatabase db) {
            // deliberately empty
        }
    };

    private LegacyDbRestore() {}

    /**
     * Swaps the live database for the downloaded one, refusing a file that
     * doesn't check out and putting the old one back if the swap fails.
     */
    public static Result replaceDatabase(Context context, File download, long expectedBytes) {
        return replaceDatabase(context, download, expectedBytes, null);
    }

    /**
     * As above, plus {@code beforeSwap}, which runs with the database closed
     * before the backup is moved into place, while the previous database is
     * still intact.
     */
    public static Result replaceDatabase(Context context, File download, long expectedBytes,
                                         BeforeSwap beforeSwap) {
        // The download is checked before the live database is closed, so a bad file never costs
        // the app its connection. A positive expectedBytes must match the file size exactly.
        Check check = validate(download, expectedBytes);
        if (!check.ok()) {
            return new Result(false, check.problem, check.detail);
        }

        File live = context.getDatabasePath("subject_db");
        File rollback = sideFile(live, ROLLBACK_SUFFIX);
        SubjectDBHandler db = SubjectDBHandler.getInstance(context);
        try {
            // The swap runs only while the handler holds the database closed; if it can't get it
            // closed within BUSY_TIMEOUT_MS (15 s), the restore is refused as BUSY.
            return db.runWithDatabaseClosed(BUSY_TIMEOUT_MS, new SubjectDBHandler.ClosedDatabaseTask<Result>() {
                @Override
                public Result run() {
                    return swapIn(db, live, rollback, download, check, beforeSwap);
                }
            });
        } catch (TimeoutException | InterruptedException e) {
            return new Result(false, Problem.BUSY, String.valueOf(e.getMessage()));
        } catch (Exception e) {
            return new Result(false, Problem.BUSY, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Runs with the database closed, before the backup is moved into place.
     * The backup is checked again afterwards.
     */
    public interface BeforeSwap {
        /** A problem to refuse the restore with, otherwise null. */
        Problem prepare(File restored, File preRestoreCopy) throws IOException;
    }

    /**
     * A failed check always carries 0 subjects and 0 rows; detail is null only on success.
     */
    public static final class Check {
        public final Problem problem;
        public final String detail;
        public final int subjects;
        public final long rows;

        Check(Problem problem, String detail, int subjects, long rows) {
            this.problem = problem;
            this.detail = detail;
            this.subjects = subjects;
            this.rows = rows;
        }

        static Check failed(Problem problem, String detail) {
            return new Check(problem, detail, 0, 0);
        }

        public boolean ok() {
            return problem == Problem.NONE;
        }
    }

    public enum Problem {
        NONE,
        MISSING,
        EMPTY,
        INCOMPLETE,
        NOT_A_DATABASE,
        CANNOT_OPEN,
        NEWER_VERSION,
        UNEXPECTED_VERSION,
        DAMAGED,
        MISSING_TABLES,
        EMPTY_CELLS,
        BUSY,
        STORAGE,
        /** Something went wrong and the old database is back in place. */
        ROLLED_BACK,
        /** Putting the old database back failed; it is kept in the pre-restore copy. */
        FAILED_COPY_KEPT,
        /** Current settings couldn't be kept with an older backup, so it was not restored. */
        PHONE_DATA_NOT_KEPT
    }

    public static final class Result {
        public final boolean restored;
        public final Problem problem;
        public final String message;
        public final String detail;

        private Result(boolean restored, Problem problem, String detail) {
            this.restored = restored;
            this.problem = problem;
            // The message always follows from the problem; detail carries the specifics.
            this.message = messageFor(problem);
            this.detail = detail;
        }
    }

    static String messageFor(Problem problem) {
        switch (problem) {
            case NONE:
                return "Backup restored.";
            case MISSING:
            case EMPTY:
            case INCOMPLETE:
                return "The backup didn't download completely. Your current attendance was not changed.";
            case NEWER_VERSION:
                return "This backup was made by a newer version of the app. Please update "
                        + "the app and try again. Your current attendance was not changed.";
            case BUSY:
                return "The app was busy. Please try again. Your current attendance was not changed.";
            case STORAGE:
                return "There isn't enough free space to restore safely. "
                        + "Your current attendance was not changed.";
            case ROLLED_BACK:
                return "The restored data couldn't be opened, so your previous attendance was put back.";
            case FAILED_COPY_KEPT:
                return "The restore couldn't be completed. A copy of your previous attendance was kept on this phone.";
            case PHONE_DATA_NOT_KEPT:
                return "This backup is from an older version of the app, and your current "
                        + "settings couldn't be kept with it, so it wasn't restored. "
                        + "Your current attendance was not changed.";
            case UNEXPECTED_VERSION:
            case DAMAGED:
            case NOT_A_DATABASE:
            case CANNOT_OPEN:
            case MISSING_TABLES:
            case EMPTY_CELLS:
            // Any problem not listed above gets the damaged-file message.
            default:
                return "The backup file is damaged. Your current attendance was not changed.";
        }
    }

    /** Where a backup is downloaded before it is restored. */
    public static File downloadFile(Context context) {
        return context.getDatabasePath("subject_db" + DOWNLOAD_SUFFIX);
    }

    public static void deleteWithSideFiles(File database) {
        deleteQuietly(database);
        deleteSideFiles(database);
    }

    /**
     * Appends the suffix to the full path: "…/subject_db" gives "…/subject_db-wal".
     */
    static File sideFile(File database, String suffix) {
        return new File(database.getPath() + suffix);
    }

    /** Moves the checked backup into place, keeping a copy of the live database to go back to. */
    private static Result swapIn(SubjectDBHandler db, File live, File rollback, File download,
                                 Check check, BeforeSwap beforeSwap) {
        // Whether a live database existed decides, from here on, whether there is a rollback copy
        // to put back.
        boolean hadLive = live.exists();
        try {
            // The rollback copy is taken from the main file alone, so a WAL still holding data
            // would leave it without those changes; if the WAL still has data after the reopen,
            // the restore is refused.
            if (hadLive && hasData(sideFile(live, "-wal"))) {
                db.reopenForRestore(true);
                // Still unsaved changes after reopening.
                if (hasData(sideFile(live, "-wal"))) {
                    return new Result(false, Problem.BUSY, "current database still has unsaved changes");
                }
            }

            if (hadLive) {
                // The copy must be complete and synced before anything live is removed, since it
                // is the only way back.
                copyAndSync(live, rollback);
            }
            if (beforeSwap != null) {
                // With no live database there is no pre-restore copy, so null is passed.
                Problem problem = beforeSwap.prepare(download, hadLive ? rollback : null);
                if (problem != null) {
                    // Every refusal before the rename drops the rollback copy, because the live
                    // database has not been touched yet.
                    deleteQuietly(rollback);
                    return new Result(false, problem, "refused before the swap");
                }
                // The backup may have been changed by beforeSwap.
                check = validate(download, -1);
                if (!check.ok()) {
                    deleteQuietly(rollback);
                    return new Result(false, check.problem, check.detail);
                }
            }
            // A backup with a non-empty WAL isn't complete on its own; other
            // side files next to it are dropped.
            if (hasData(sideFile(download, "-wal"))) {
                deleteQuietly(rollback);
                return new Result(false, Problem.DAMAGED, "backup has unsaved side data");
            }
            // Empty side files under the download's name would otherwise be left behind.
            deleteSideFiles(download);
        } catch (IOException | RuntimeException e) {
            deleteQuietly(rollback);
            return new Result(false, Problem.STORAGE, String.valueOf(e.getMessage()));
        }
        // Side files of the old database must not be paired with the restored file once it takes
        // the live name.
        deleteSideFiles(live);

        // If the rename fails, the live main file is where it was, so no rollback is needed.
        if (!download.renameTo(live)) {
            deleteQuietly(rollback);
            return new Result(false, Problem.STORAGE, "could not move the backup into place");
        }

        // Corrupt copies that already existed; only ones made after this point
        // are removed on rollback.
        List<File> keptCopies = KeepCorruptDatabaseHandler.keptCopies(live);
        try {
            // Read once into a local, because the field is volatile and may change between the
            // test and the call.
            Runnable injected = afterReplaceForTests;
            if (injected != null) {
                injected.run();
            }
            db.reopenForRestore(false);
            Check after = validate(live, -1);
            // The restored file must count the same subjects and rows as it did before the move;
            // any difference goes back to the old database.
            if (!after.ok() || after.subjects != check.subjects || after.rows != check.rows) {
                return rollBack(db, live, rollback, hadLive, keptCopies,
                        after.problem + ": " + after.detail);
            }
            deleteQuietly(rollback);
            return new Result(true, Problem.NONE, after.subjects + " subjects, " + after.rows + " rows");
        } catch (RuntimeException e) {
            return rollBack(db, live, rollback, hadLive, keptCopies, String.valueOf(e.getMessage()));
        }
    }

    /** The old database is in {@code rollback}; put it back, or say where it went. */
    private static Result rollBack(SubjectDBHandler db, File live, File rollback, boolean hadLive,
                                   List<File> thisRunsCopy, String reason) {
        try {
            // Exceptions are ignored because the files must be renamed back whether or not the
            // close worked.
            db.closeForRestore();
        } catch (RuntimeException ignored) {
        }
        // Copies of the restored file kept as corrupt after the swap are dropped.
        for (File copy : KeepCorruptDatabaseHandler.keptCopies(live)) {
            if (!thisRunsCopy.contains(copy)) {
                deleteWithSideFiles(copy);
            }
        }
        deleteSideFiles(live);
        // There was nothing to put back, so the restored file is removed and no database is left.
        if (!hadLive) {
            deleteQuietly(live); // there was no database before this point
            return new Result(false, Problem.ROLLED_BACK, reason);
        }
        if (rollback.renameTo(live)) {
            return new Result(false, Problem.ROLLED_BACK, reason);
        }
        // The old database stays under the rollback name and is not deleted.
        return new Result(false, Problem.FAILED_COPY_KEPT, reason);
    }

    private static void copyAndSync(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from);
             FileOutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int n;
            // The length check after the loop catches a short copy; sync forces the bytes to disk
            // before the live file is touched.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.flush();
            out.getFD().sync();
        }
        if (to.length() != from.length()) {
            throw new IOException("copy is incomplete");
        }
    }

    private static void deleteSideFiles(File database) {
        for (String side : SIDE_FILES) {
            deleteQuietly(sideFile(database, side));
        }
    }

    private static void deleteQuietly(File file) {
        if (file != null && file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    /**
     * A zero-length WAL counts as holding no data.
     */
    private static boolean hasData(File file) {
        return file.exists() && file.length() > 0;
    }

    /** Checks that the file is a complete, intact database this app can read. */
    public static Check validate(File file, long expectedBytes) {
        // Checks run cheapest first: presence, size, expected size, header, then opening. Each
        // returns on the first failure.
        if (file == null || !file.isFile()) {
            return Check.failed(Problem.MISSING, "file not found");
        }
        long size = file.length();
        if (size == 0) {
            return Check.failed(Problem.EMPTY, "file is empty");
        }
        if (expectedBytes > 0 && size != expectedBytes) {
            return Check.failed(Problem.INCOMPLETE, size + " of " + expectedBytes + " bytes");
        }
        if (size < 512 || !hasSqliteHeader(file)) {
            return Check.failed(Problem.NOT_A_DATABASE, "not an SQLite database");
        }

        SQLiteDatabase db;
        try {
            // If a read-only open fails, a read-write open is tried; only the second error is
            // reported. KEEP_FILE stops a damaged file from being deleted.
            db = openForCheck(file, SQLiteDatabase.OPEN_READONLY);
        } catch (RuntimeException e) {
            try {
                db = openForCheck(file, SQLiteDatabase.OPEN_READWRITE);
            } catch (RuntimeException e2) {
                return Check.failed(Problem.CANNOT_OPEN, String.valueOf(e2.getMessage()));
            }
        }
        try {
            return inspect(db);
        } catch (SQLiteDatabaseCorruptException e) {
            return Check.failed(Problem.DAMAGED, String.valueOf(e.getMessage()));
        } catch (RuntimeException e) {
            return Check.failed(Problem.CANNOT_OPEN, String.valueOf(e.getMessage()));
        } finally {
            db.close();
        }
    }

    private static boolean hasSqliteHeader(File file) {
        byte[] header = new byte[SQLITE_HEADER.length];
        try (InputStream in = new FileInputStream(file)) {
            // Reads until all header bytes are in; a file that ends first is not a database.
            int filled = 0;
            while (filled < header.length) {
                int n = in.read(header, filled, header.length - filled);
                if (n < 0) {
                    return false;
                }
                filled += n;
            }
        } catch (IOException e) {
            return false;
        }
        for (int i = 0; i < header.length; i++) {
            if (header[i] != SQLITE_HEADER[i]) {
                return false;
            }
        }
        return true;
    }

    private static SQLiteDatabase openForCheck(File file, int flags) {
        return SQLiteDatabase.openDatabase(file.getPath(), null,
                flags | SQLiteDatabase.NO_LOCALIZED_COLLATORS, KEEP_FILE);
    }

    private static Check inspect(SQLiteDatabase db) {
        int version = db.getVersion();
        // Only version 1 is accepted. Higher means a newer app made it; 0 or below is
        // UNEXPECTED_VERSION.
        if (version > 1) {
            return Check.failed(Problem.NEWER_VERSION, "version " + version);
        }
        if (version != 1) {
            return Check.failed(Problem.UNEXPECTED_VERSION, "version " + version);
        }

        String verdict = firstString(db, "PRAGMA integrity_check");
        // integrity_check answers with one row "ok" when the file is intact. Otherwise its first
        // row is reported, or "null" if it returned no rows.
        if (!"ok".equalsIgnoreCase(verdict)) {
            return Check.failed(Problem.DAMAGED, String.valueOf(verdict));
        }
        if (!tableExists(db, "subjects")
                || !columns(db, "subjects").containsAll(set("id", "sub_name", "tbl_name"))) {
            return Check.failed(Problem.MISSING_TABLES, "subjects");
        }

        Cursor cursor = db.rawQuery("SELECT tbl_name FROM subjects", null);
        int subjects = 0;
        long rows = 0;
        try {
            while (cursor.moveToNext()) {
                subjects++;
                // Every subject row counts, but only a text tbl_name naming an existing table adds
                // rows. Example: three subjects whose tables hold 10 rows, hold 0 rows, and don't
                // exist give subjects 3, rows 10.
                String table = cursor.getType(0) == Cursor.FIELD_TYPE_STRING
                        ? cursor.getString(0) : null;
                if (table != null && tableExists(db, table)) {
                    // Table names come from the file being checked, so they are quoted before
                    // going into SQL.
                    rows += count(db, "SELECT COUNT(*) FROM " + SubjectDBHandler.quote(table));
                }
            }
        } finally {
            cursor.close();
        }
        return new Check(Problem.NONE, null, subjects, rows);
    }

    /** Test hook run right after the backup is moved into place. */
    public static volatile Runnable afterReplaceForTests;

    private static boolean tableExists(SQLiteDatabase db, String name) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' "
                + "AND name = ? COLLATE NOCASE", new String[]{name});
        try {
            return cursor.moveToFirst() && cursor.getLong(0) > 0;
        } finally {
            cursor.close();
        }
    }

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> names = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + SubjectDBHandler.quote(table) + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                names.add(cursor.getString(nameIndex).toLowerCase(Locale.ROOT));
            }
        } finally {
            cursor.close();
        }
        return names;
    }

    /** The first cell of the first row, for things like PRAGMA that answer that way. */
    private static String firstString(SQLiteDatabase db, String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        try {
            // Null when the statement returns no rows.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private static long count(SQLiteDatabase db, String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        try {
            // 0 when the statement returns no rows.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private static Set<String> set(String... values) {
        Set<String> out = new HashSet<>();
        for (String v : values) {
            out.add(v.toLowerCase(Locale.ROOT));
        }
        return out;
    }
}
