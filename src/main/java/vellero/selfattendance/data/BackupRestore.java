package vellero.selfattendance.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

import vellero.selfattendance.data.store.OlderBackups;

/**
 * Restores one of this app's own backup files, either an archive (database plus
 * settings) or a plain database file.
 *
 * The format is decided from the file's content, never its name. Anything that isn't
 * a usable backup is rejected before the current data is touched: the incoming
 * database is validated as a staging copy first and only then swapped in by
 * {@link LegacyDbRestore}. Applying the preferences can't be rolled back together with
 * the database, so the archive path writes a small journal first and
 * {@link #finishInterruptedRestore} completes an interrupted restore.
 */
public final class BackupRestore {

    private BackupRestore() {}

    /** The decided format of a backup file. */
    public enum Format {RAW_DATABASE, ARCHIVE, UNKNOWN}

    /** Delivered the same way whether the file was an archive or a bare database. */
    private static final String NOT_A_BACKUP_MESSAGE =
            "This file isn't a Self Attendance backup. Your current attendance was not changed.";
    /** Journal recording an in-progress preference restore (in the no-backup files folder). */
    static final String JOURNAL = "restore_pending.json";
    /** Suffix of the staging copy kept beside the live database. */
    static final String INCOMING_SUFFIX = ".restore-incoming";

    private static final DatabaseErrorHandler KEEP_FILE = new DatabaseErrorHandler() {
        @Override public void onCorruption(SQLiteDatabase dbObj) {
            // Deliberately empty: a corrupt file is left in place rather than deleted.
        }
    };

    /** Outcome of one restore attempt. Nothing was changed unless {@code restored} is true. */
    public static final class Result {
        public final boolean restored;
        public final Format format;
        @Nullable public final String problem;
        public final String message;
        public final int settingsRestored;
        public final int settingsIgnored;
        public final int subjects;
        public final long rows;
        @Nullable public final OlderBackups.Carried kept;

        Result(boolean restored, Format format, @Nullable String problem, String message,
               int settingsRestored, int settingsIgnored,
               @Nullable LegacyDbRestore.Check check, @Nullable OlderBackups.Carried kept) {
            this.restored = restored;
            this.format = format;
            this.problem = problem;
            this.message = message;
            this.settingsRestored = settingsRestored;
            this.settingsIgnored = settingsIgnored;
            this.subjects = check == null ? 0 : check.subjects;
            this.rows = check == null ? 0 : check.rows;
            this.kept = kept;
        }

        static Result failed(Format format, LegacyDbRestore.Problem problem) {
            return new Result(false, format, problem.name(),
                    LegacyDbRestore.messageFor(problem), 0, 0, null, null);
        }
    }

    /** Decides the backup file's format from its content (never the file name). */
    public static Format detect(File file) {
        if (BackupArchive.looksLikeZip(file)) return Format.ARCHIVE;
        byte[] head = BackupArchive.head(file, 16);
        return head != null && new String(head, StandardCharsets.ISO_8859_1)
                .equals("SQLite format 3\u0000") ? Format.RAW_DATABASE : Format.UNKNOWN;
    }

    /**
     * SHA-256 fingerprint of a database: every subjects row, in order, plus the row
     * count of its table (-1 when the table cannot be read). Two databases fingerprint
     * equally only when their subject records and table sizes match.
     */
    public static String signature(File dbFile) throws IOException {
        SQLiteDatabase d;
        try {
            d = SQLiteDatabase.openDatabase(dbFile.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS,
                    KEEP_FILE);
        } catch (RuntimeException error) {
            throw new IOException(error);
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            Cursor c = d.rawQuery(
                "SELECT id, sub_name, tbl_name FROM subjects ORDER BY id", null);
            try {
                while (c.moveToNext()) {
                    String table = c.getType(2) == Cursor.FIELD_TYPE_STRING
                            ? c.getString(2) : null;
                    long rows = -1;
                    if (table != null) {
                        try {
                            Cursor row = d.rawQuery("SELECT COUNT(*) FROM "
                                    + SubjectDBHandler.quote(table), null);
                            long count;
                            try {
                                count = row.moveToFirst() ? row.getLong(0) : -1;
                            } finally {
                                row.close();
                            }
                            rows = count;
                        } catch (RuntimeException ignored) {
                            rows = -1;
                        }
                    }
                    digest.update((c.getLong(0) + "|"
                            + (c.getType(1) == Cursor.FIELD_TYPE_STRING
                            ? c.getString(1) : "?") + "|" + table + "|" + rows + "\n")
                            .getBytes(StandardCharsets.UTF_8));
                }
            } finally {
                c.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(Character.forDigit((b >> 4) & 0x0f, 16))
                        .append(Character.forDigit(b & 0x0f, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | RuntimeException error) {
            throw new IOException(error);
        } finally {
            d.close();
        }
    }

    /** The staging path an incoming backup is unpacked to during a restore. */
    public static File incomingFile(Context context) {
        return context.getDatabasePath("subject_db" + INCOMING_SUFFIX);
    }

    /** The journal file recording an in-progress preference restore. */
    public static File journalFile(Context context) {
        return new File(context.getNoBackupFilesDir(), JOURNAL);
    }

    /**
     * Validates and installs a backup file. The format is decided from the file's
     * content, the backup is unpacked to a staging copy and validated, and only then is
     * the live database replaced. Archive settings are applied after the swap. The
     * source file and the staging copy are always removed afterwards.
     */
    public static Result restore(Context context, File source, long expectedBytes) {
        File staged = LegacyDbRestore.downloadFile(context);
        Format format = Format.UNKNOWN;
        try {
            if (!source.isFile()) return Result.failed(format, LegacyDbRestore.Problem.MISSING);
            if (source.length() == 0) return Result.failed(format, LegacyDbRestore.Problem.EMPTY);
            if (expectedBytes > 0 && source.length() != expectedBytes) {
                // The file isn't the size the caller expected; never treat it as a backup.
                return Result.failed(format, LegacyDbRestore.Problem.INCOMPLETE);
            }
            format = detect(source);
            if (format == Format.UNKNOWN) {
                return new Result(false, format, "NOT_A_BACKUP", NOT_A_BACKUP_MESSAGE,
                        0, 0, null, null);
            }
            LegacyDbRestore.deleteWithSideFiles(staged);

            BackupArchive.Unpacked unpacked = null;
            long stagedBytes;
            if (format == Format.ARCHIVE) {
                try {
                    unpacked = BackupArchive.unpack(source, staged);
                    stagedBytes = unpacked.databaseBytes;
                } catch (BackupArchive.ArchiveException e) {
                    return archiveFailed(e);
                }
            } else {
                if (!source.renameTo(staged)) return Result.failed(format, LegacyDbRestore.Problem.STORAGE);
                stagedBytes = staged.length();
            }

            LegacyDbRestore.Check check = LegacyDbRestore.validate(staged, stagedBytes);
            if (check.problem == LegacyDbRestore.Problem.MISSING_TABLES) {
                return new Result(false, format, check.problem.name(), NOT_A_BACKUP_MESSAGE,
                        0, 0, null, null);
            }
            if (!check.ok()) return Result.failed(format, check.problem);

            final JSONObject carriedSettings = unpacked == null ? null : unpacked.settingsJson;
            final File journal = journalFile(context);
            final OlderBackups.Carried[] kept = new OlderBackups.Carried[1];
            LegacyDbRestore.Result swap = LegacyDbRestore.replaceDatabase(context, staged,
                    stagedBytes, new LegacyDbRestore.BeforeSwap() {
                @Override public LegacyDbRestore.Problem prepare(File database,
                                                                 @Nullable File current) throws IOException {
                    // Older backups kept in the current database are carried into the
                    // incoming one before the swap. Only a full disk aborts the restore;
                    // any other failure just means that data isn't kept.
                    if (current != null) {
                        try {
                            kept[0] = OlderBackups.carryInto(database, current);
                        } catch (IOException e) {
                            if (e.getCause() instanceof SQLiteFullException) throw e;
                            return LegacyDbRestore.Problem.PHONE_DATA_NOT_KEPT;
                        }
                    }
                    if (carriedSettings != null) {
                        // Written before the swap: however the restore is interrupted,
                        // the next start can tell whether the preferences must follow.
                        writeJournal(journal, "pending", signature(database), carriedSettings);
                    }
                    Runnable checkpoint = beforeSwapForTests;
                    if (checkpoint != null) checkpoint.run();
                    return null;
                }
            });
            if (!swap.restored) {
                deleteQuietly(journal);
                return new Result(false, format, swap.problem.name(), swap.message,
                        0, 0, check, null);
            }
            int restored = 0;
            int ignored = 0;
            if (carriedSettings != null) {
                writeJournal(journal, "swapped", null, carriedSettings);
                Runnable checkpoint = afterSwapForTests;
                if (checkpoint != null) checkpoint.run();
                int failed = PreferencesBackup.apply(context, unpacked.settings);
                restored = unpacked.settings.count() - failed;
                ignored = unpacked.settings.ignored + failed;
                deleteQuietly(journal);
            }
            return new Result(true, format, LegacyDbRestore.Problem.NONE.name(),
                    LegacyDbRestore.messageFor(LegacyDbRestore.Problem.NONE),
                    restored, ignored, check, kept[0]);
        } catch (IOException error) {
            return Result.failed(format, LegacyDbRestore.Problem.STORAGE);
        } finally {
            LegacyDbRestore.deleteWithSideFiles(source);
            LegacyDbRestore.deleteWithSideFiles(staged);
        }
    }

    private static Result archiveFailed(BackupArchive.ArchiveException e) {
        switch (e.problem) {
            case NOT_A_BACKUP:
                return new Result(false, Format.ARCHIVE, e.problem.name(),
                        NOT_A_BACKUP_MESSAGE, 0, 0, null, null);
            case NEWER_FORMAT:
                return new Result(false, Format.ARCHIVE, e.problem.name(),
                        LegacyDbRestore.messageFor(LegacyDbRestore.Problem.NEWER_VERSION),
                        0, 0, null, null);
            case STORAGE:
                return new Result(false, Format.ARCHIVE, e.problem.name(),
                        LegacyDbRestore.messageFor(LegacyDbRestore.Problem.STORAGE),
                        0, 0, null, null);
            default:
                return new Result(false, Format.ARCHIVE, e.problem.name(),
                        LegacyDbRestore.messageFor(LegacyDbRestore.Problem.DAMAGED),
                        0, 0, null, null);
        }
    }

    /**
     * Completes a restore that was interrupted between the database swap and the
     * preference write, then discards the journal. Does nothing when no journal exists.
     */
    public static void finishInterruptedRestore(Context context) {
        File file = journalFile(context);
        if (!file.isFile()) return;
        try {
            JSONObject journal = new JSONObject(readUtf8(file));
            boolean swapped = "swapped".equals(journal.optString("state"));
            if (!swapped) {
                File database = context.getDatabasePath("subject_db");
                swapped = database.isFile()
                        && journal.optString("signature").equals(signature(database));
            }
            JSONObject settings = journal.optJSONObject("settings");
            if (swapped && settings != null) {
                PreferencesBackup.apply(context, PreferencesBackup.read(settings));
            }
        } catch (Throwable error) {
            // A journal that can't be trusted is never applied; the restored
            // database is whatever the live file already is.
        }
        deleteQuietly(file);
    }

    private static void writeJournal(File file, String state,
                                     @Nullable String databaseSignature,
                                     JSONObject settings) throws IOException {
        JSONObject journal;
        try {
            journal = new JSONObject();
            journal.put("state", state);
            if (databaseSignature != null) journal.put("signature", databaseSignature);
            journal.put("settings", settings);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("no folder for the restore journal");
        }
        File temp = new File(file.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        try {
            out.write(journal.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            out.getFD().sync();
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) throw new IOException("restore journal not written");
    }

    private static void deleteQuietly(@Nullable File file) {
        if (file != null && file.exists()) file.delete();
    }

    private static String readUtf8(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** Test seam: runs between validation and the database swap of the next restore. */
    public static volatile Runnable beforeSwapForTests;
    /** Test seam: runs after the database swap, before the preferences are applied. */
    public static volatile Runnable afterSwapForTests;
}
