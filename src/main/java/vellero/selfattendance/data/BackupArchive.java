package vellero.selfattendance.data;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backup zip ({@code self_attendance_backup.zip}): {@code subject_db}, the authoritative
 * database, plus {@code preferences.json} and {@code manifest.json}.
 *
 * <p>Every backup validates the copied database ({@link LegacyDbRestore#validate}) and records the
 * size and hash of what goes into the zip. Extraction stops shortly past the listed size and
 * re-verifies size and hash; the staged file is deleted on every failure.
 */
public final class BackupArchive {

    /**
     * Written as both formatVersion and minReaderVersion, and compared in unpackOpen against a
     * manifest's minReaderVersion; raising it makes archives written afterwards unreadable to
     * readers built with the old value.
     */
    public static final int FORMAT_VERSION = 2;

    /** The backup zip's file name. */
    public static final String ZIP_NAME = "self_attendance_backup.zip";
    /** The uncompressed database copy's file name. */
    public static final String RAW_NAME = "self_attendance_backup.db";

    /** The database entry's name, in the zip and in the manifest. */
    static final String DATABASE = "subject_db";

    static final String MANIFEST = "manifest.json";

    static final String PREFERENCES = "preferences.json";

    static final String FORMAT = "self_attendance_backup";

    /** Hard cap on the database entry inside a zip. */
    static final long MAX_DATABASE_BYTES = 512L << 20;
    /** Manifests and the preference file are tiny; anything bigger is treated as damaged. */
    static final long MAX_SMALL_BYTES = 4L << 20;
    /** How long prepare waits for the database to be closed. */
    private static final long CLOSED_TIMEOUT_MS = 15_000L;

    private BackupArchive() {}

    /** Injected write failure, for tests. */
    public static volatile java.io.IOException writeFailureForTests;

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Callers pass Long.MAX_VALUE, so the limit never cuts these copies short.
     */
    private static void copy(InputStream in, OutputStream out, long limit) throws java.io.IOException {
        copyDigest(in, out, limit, digest());
    }

    /**
     * Copies and hashes until the input ends or more than {@code limit} bytes have been read, and
     * returns the number of bytes read, so the caller can compare it with the expected size. Write
     * failures are tagged {@code "write:"} so {@link #extract} can tell a storage problem from a
     * damaged backup.
     */
    private static long copyDigest(InputStream in, OutputStream out, long limit,
                                   MessageDigest digest) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) > 0) {
            total += read;
            // The chunk that crosses the limit is neither hashed nor written; the returned total
            // is already larger than the limit, so the caller's size comparison fails.
            if (total > limit) { return total; }
            digest.update(buffer, 0, read);
            try {
                java.io.IOException forced = writeFailureForTests;
                if (forced != null) { throw forced; }
                out.write(buffer, 0, read);
            } catch (java.io.IOException e) {
                // Only write errors get the prefix; read errors from the input propagate untagged
                // and extract reports them as DAMAGED.
                throw new java.io.IOException("write: " + e.getMessage(), e);
            }
        }
        return total;
    }

    /**
     * Copies durably: flush, sync, close, then require the copy to have the source's size.
     */
    private static void copyAndSync(File from, File to) throws java.io.IOException {
        try (InputStream in = new FileInputStream(from);
             FileOutputStream out = new FileOutputStream(to)) {
            copy(in, out, Long.MAX_VALUE);
            out.flush();
            // Synced before the stream is closed, so the copy is on disk before the size check.
            out.getFD().sync();
        }
        // Compared after close, once the output has been released.
        if (to.length() != from.length()) {
            throw new java.io.IOException("copy is incomplete");
        }
    }

    /** Deletes the files directly inside {@code dir}. */
    static void deleteContents(File dir) {
        // Null when the directory doesn't exist yet, as on the first backup. Delete failures are
        // ignored, and a non-empty subdirectory is left in place.
        File[] children = dir.listFiles();
        if (children == null) { return; }
        for (File child : children) {
            child.delete();
        }
    }

    public static final class Prepared {
        /** The validated database copy. */
        public final File database;
        /** The backup zip. */
        public final File archive;
        public final int subjects;
        public final long rows;
        public final int settings;

        Prepared(File database, File archive, int subjects, long rows, int settings) {
            this.database = database;
            this.archive = archive;
            this.subjects = subjects;
            this.rows = rows;
            this.settings = settings;
        }
    }

    /** The directory backups are prepared in. */
    public static File outDir(Context context) {
        return new File(context.getNoBackupFilesDir(), "backup_out");
    }

    /**
     * Makes the validated database copy and the manifest-carrying zip in {@link #outDir}.
     */
    public static Prepared prepare(Context context) throws Exception {
        return prepare(context, outDir(context));
    }

    /** Prepares in {@code dir}, emptying it first and creating it if needed. */
    public static Prepared prepare(Context context, File dir) throws Exception {
        deleteContents(dir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new java.io.IOException("can't create " + dir.getName());
        }
        final File live = context.getDatabasePath(DATABASE);
        final File snapshot = new File(dir, RAW_NAME);
        SubjectDBHandler handler = SubjectDBHandler.getInstance(context);
        // The copy is made while the database is closed; a non-empty WAL is folded in first, and
        // if it still has content afterwards nothing is copied.
        handler.readWithDatabaseClosed(CLOSED_TIMEOUT_MS, new SubjectDBHandler.ClosedDatabaseTask<Void>() {
            @Override
            public Void run() throws Exception {
                if (!live.isFile() || live.length() == 0) {
                    throw new java.io.FileNotFoundException("no database");
                }
                File wal = LegacyDbRestore.sideFile(live, "-wal");
                if (wal.exists() && wal.length() > 0) {
                    handler.reopenForRestore(true);
                    if (wal.exists() && wal.length() > 0) {
                        throw new java.io.IOException("the database still has unsaved changes");
                    }
                }
                copyAndSync(live, snapshot);
                return null;
            }
        });
        // Checked on the copy, not the live file; the counts returned come from this check.
        LegacyDbRestore.Check check = LegacyDbRestore.validate(snapshot, -1);
        if (!check.ok()) {
            throw new java.io.IOException(DATABASE + " can't be backed up: " + check.problem);
        }
        byte[] prefsBytes = PreferencesBackup.export(context).toString().getBytes(StandardCharsets.UTF_8);
        // Count the settings from the serialised bytes, not from the exporter.
        int settings = PreferencesBackup.read(
                new JSONObject(new String(prefsBytes, StandardCharsets.UTF_8))).count();

        JSONObject manifest = manifest(context, snapshot, check, prefsBytes, settings);
        File archive = new File(dir, ZIP_NAME);
        writeZip(archive, manifest.toString(2).getBytes(StandardCharsets.UTF_8),
                snapshot, prefsBytes);
        return new Prepared(snapshot, archive, check.subjects, check.rows, settings);
    }

    private static JSONObject manifest(Context context, File database, LegacyDbRestore.Check check,
                                       byte[] prefsBytes, int settings) throws Exception {
        JSONObject m = new JSONObject();
        m.put("format", FORMAT);
        m.put("formatVersion", FORMAT_VERSION);
        // A manifest without this key is treated by unpackOpen as needing an unlimited reader
        // version and is refused as NEWER_FORMAT.
        m.put("minReaderVersion", FORMAT_VERSION); // readers older than this refuse the archive
        long now = System.currentTimeMillis();
        // Locale.US keeps the digits ASCII whatever the device locale; the zone is UTC to match
        // the literal 'Z'.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        m.put("createdAt", iso.format(new Date(now)));
        // BackupFiles shows this millisecond value, not the formatted string.
        m.put("createdAtMillis", now);
        JSONObject app = new JSONObject();
        try {
            PackageInfo pi = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            app.put("versionName", pi.versionName);
            // getLongVersionCode exists only from API 28; older devices get the int versionCode.
            app.put("versionCode", android.os.Build.VERSION.SDK_INT >= 28
                    ? pi.getLongVersionCode() : pi.versionCode);
        } catch (Exception ignored) {
            // On failure versionCode is absent and versionName is JSON null.
            app.put("versionName", JSONObject.NULL);
        }
        m.put("app", app);
        // unpack requires this database to be the authoritative one.
        m.put("authoritative", DATABASE);
        JSONObject files = new JSONObject();
        JSONObject databaseEntry = new JSONObject();
        databaseEntry.put("role", "legacy_database");
        databaseEntry.put("schemaVersion", 1);
        // Size and hash are of the snapshot actually zipped, so extract can check the entry byte
        // for byte.
        databaseEntry.put("bytes", database.length());
        databaseEntry.put("sha256", sha256(database));
        databaseEntry.put("subjects", check.subjects);
        databaseEntry.put("rows", check.rows);
        files.put(DATABASE, databaseEntry);
        JSONObject prefs = new JSONObject();
        prefs.put("role", "preferences");
        prefs.put("formatVersion", 1);
        prefs.put("bytes", prefsBytes.length);
        prefs.put("sha256", sha256(prefsBytes));
        // The same count Prepared reports, taken from the bytes that go into the zip.
        prefs.put("entries", settings);
        files.put(PREFERENCES, prefs);
        m.put("files", files);
        return m;
    }

    /** Hex SHA-256 of some bytes. */
    static String sha256(byte[] bytes) {
        // Two lowercase hex characters per byte, so a SHA-256 is 64 characters, the length
        // unpackOpen requires.
        return hex(digest().digest(bytes));
    }

    /** Hex SHA-256 of a file on disk, read in chunks. */
    static String sha256(File f) throws java.io.IOException {
        MessageDigest d = digest();
        try (InputStream in = new FileInputStream(f)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                d.update(buffer, 0, read);
            }
        }
        return hex(d.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking removes the sign extension of negative bytes, e.g. 0xAB is -85 and -85 >> 4
            // is -6, and -6 & 0xF is 0xA, giving "ab".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16))
                    .append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    private static void putBytes(ZipOutputStream zip, String name, byte[] bytes) throws java.io.IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }

    private static void putFile(ZipOutputStream zip, String name, File f) throws java.io.IOException {
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(f)) {
            copy(in, zip, Long.MAX_VALUE);
        }
        zip.closeEntry();
    }

    /**
     * Writes the archive and syncs it to disk.
     */
    private static void writeZip(File out, byte[] manifest, File database, byte[] prefs)
            throws java.io.IOException {
        try (FileOutputStream file = new FileOutputStream(out)) {
            ZipOutputStream zip = new ZipOutputStream(file);
            // The manifest goes first and the database second. Readers look entries up by name, so
            // the order doesn't affect them.
            putBytes(zip, MANIFEST, manifest);
            putFile(zip, DATABASE, database);
            putBytes(zip, PREFERENCES, prefs);
            // finish writes the central directory, so the sync covers the whole archive.
            zip.finish();
            zip.flush();
            file.getFD().sync();
            // Closes the file stream too; the try block's second close of it does nothing.
            zip.close();
        }
    }

    /** Why an archive was refused. */
    public enum Problem { NOT_A_BACKUP, DAMAGED, NEWER_FORMAT, STORAGE }

    public static final class ArchiveException extends Exception {
        public final Problem problem;

        ArchiveException(Problem problem, String message) {
            super(message);
            this.problem = problem;
        }
    }

    /**
     * Opens a backup zip, checks its manifest, and extracts the database into {@code staged},
     * verifying its size and hash. The staged file is deleted on any failure.
     */
    public static Unpacked unpack(File archive, File staged) throws ArchiveException {
        final ZipFile zip;
        try {
            // ZipException is caught before IOException so an unreadable zip and an unopenable
            // file get different messages.
            zip = new ZipFile(archive);
        } catch (ZipException e) {
            throw new ArchiveException(Problem.DAMAGED, "not a readable zip: " + e.getMessage());
        } catch (java.io.IOException e) {
            throw new ArchiveException(Problem.DAMAGED, "can't open the zip: " + e.getMessage());
        }
        try {
            return unpackOpen(zip, staged);
        } catch (ArchiveException e) {
            // The staged file may already be fully extracted when a later settings check fails, so
            // it is removed here too.
            LegacyDbRestore.deleteWithSideFiles(staged);
            throw e;
        } catch (java.io.IOException e) {
            LegacyDbRestore.deleteWithSideFiles(staged);
            throw new ArchiveException(Problem.DAMAGED, "can't read the zip: " + e.getMessage());
        } finally {
            try { zip.close(); } catch (java.io.IOException ignored) { }
        }
    }

    private static Unpacked unpackOpen(ZipFile zip, File staged) throws ArchiveException, java.io.IOException {
        ZipEntry manifestEntry = zip.getEntry(MANIFEST);
        // Each refusal below picks its Problem: a missing manifest or the wrong format means
        // NOT_A_BACKUP, while unparsable or inconsistent contents mean DAMAGED.
        if (manifestEntry == null) {
            throw new ArchiveException(Problem.NOT_A_BACKUP, "no manifest");
        }
        JSONObject manifest;
        try {
            manifest = new JSONObject(new String(readSmall(zip, manifestEntry), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new ArchiveException(Problem.DAMAGED, "manifest unreadable");
        }
        if (!FORMAT.equals(manifest.optString("format"))) {
            throw new ArchiveException(Problem.NOT_A_BACKUP, "not a Self Attendance backup");
        }
        // Any authoritative database other than subject_db is also reported as NEWER_FORMAT.
        if (manifest.optInt("minReaderVersion", Integer.MAX_VALUE) > FORMAT_VERSION
                || !DATABASE.equals(manifest.optString("authoritative"))) {
            throw new ArchiveException(Problem.NEWER_FORMAT, "format " + manifest.optInt("formatVersion"));
        }
        JSONObject files = manifest.optJSONObject("files");
        JSONObject dbMeta = files == null ? null : files.optJSONObject(DATABASE);
        ZipEntry dbEntry = zip.getEntry(DATABASE);
        if (dbMeta == null || dbEntry == null) {
            throw new ArchiveException(Problem.DAMAGED, "no database in the backup");
        }
        long dbBytes = dbMeta.optLong("bytes", -1);
        String dbHash = dbMeta.optString("sha256", "");
        // A listed size of 0 or less, including an absent one (read as -1), is refused, as is any
        // hash other than 64 characters.
        if (dbBytes <= 0 || dbBytes > MAX_DATABASE_BYTES || dbHash.length() != 64) {
            throw new ArchiveException(Problem.DAMAGED, "database entry described wrongly");
        }
        // A missing schemaVersion counts as 1.
        if (dbMeta.optInt("schemaVersion", 1) > 1) {
            throw new ArchiveException(Problem.NEWER_FORMAT,
                    "database schema " + dbMeta.optInt("schemaVersion"));
        }
        // The database is extracted and verified before the settings are looked at.
        extract(zip, dbEntry, staged, dbBytes, dbHash);

        PreferencesBackup.Checked settings = null;
        JSONObject settingsJson = null;
        JSONObject prefsMeta = files.optJSONObject(PREFERENCES);
        // Settings are optional. With no manifest entry, settings and settingsJson stay null.
        if (prefsMeta != null) {
            ZipEntry entry = zip.getEntry(PREFERENCES);
            if (entry == null) {
                throw new ArchiveException(Problem.DAMAGED, "settings listed but missing");
            }
            byte[] bytes = readSmall(zip, entry);
            // The settings must match the size and hash the manifest lists, like the database.
            if (bytes.length != prefsMeta.optLong("bytes", -1)
                    || !sha256(bytes).equals(prefsMeta.optString("sha256"))) {
                throw new ArchiveException(Problem.DAMAGED, "settings don't match the manifest");
            }
            try {
                settingsJson = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                settings = PreferencesBackup.read(settingsJson);
            } catch (JSONException e) {
                throw new ArchiveException(Problem.DAMAGED, "settings unreadable");
            }
        }
        return new Unpacked(manifest, staged, dbBytes, settings, settingsJson);
    }

    private static byte[] readSmall(ZipFile zip, ZipEntry entry) throws ArchiveException, java.io.IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            long read = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                read += n;
                // Stops without buffering more than the cap, whatever size the entry declares.
                if (read > MAX_SMALL_BYTES) {
                    throw new ArchiveException(Problem.DAMAGED, entry.getName() + " too large");
                }
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }

    private static void extract(ZipFile zip, ZipEntry entry, File staged, long expectedBytes,
                                String expectedHash) throws ArchiveException {
        // Remove any leftover at this name before writing.
        LegacyDbRestore.deleteWithSideFiles(staged);
        MessageDigest digest = digest();
        long read;
        try (InputStream in = zip.getInputStream(entry);
             FileOutputStream out = new FileOutputStream(staged)) {
            // One byte past the listed size, so an oversized entry shows up as a size mismatch
            // without copying all of it.
            read = copyDigest(in, out, expectedBytes + 1, digest);
            out.flush();
            out.getFD().sync();
        } catch (java.io.IOException e) {
            LegacyDbRestore.deleteWithSideFiles(staged);
            // The "write:" tag from copyDigest marks a storage failure. Failures opening the
            // output, flushing or syncing carry no tag and count as DAMAGED.
            boolean device = e.getMessage() != null && e.getMessage().startsWith("write:");
            throw new ArchiveException(device ? Problem.STORAGE : Problem.DAMAGED, String.valueOf(e.getMessage()));
        }
        if (read != expectedBytes || !hex(digest.digest()).equals(expectedHash)) {
            LegacyDbRestore.deleteWithSideFiles(staged);
            throw new ArchiveException(Problem.DAMAGED, "database doesn't match the manifest");
        }
    }

    /** A verified archive: the staged database plus any settings. */
    public static final class Unpacked {
        public final JSONObject manifest;
        public final File database;
        public final long databaseBytes;
        public final PreferencesBackup.Checked settings;
        final JSONObject settingsJson;

        Unpacked(JSONObject manifest, File database, long databaseBytes,
                 PreferencesBackup.Checked settings, JSONObject settingsJson) {
            this.manifest = manifest;
            this.database = database;
            this.databaseBytes = databaseBytes;
            this.settings = settings;
            this.settingsJson = settingsJson;
        }
    }

    /** Whether a file starts with the 4-byte zip local header signature "PK\3\4". */
    static boolean looksLikeZip(File f) {
        byte[] head = head(f, 4);
        // 'P' is 80 and 'K' is 75. A file shorter than 4 bytes gives null and is not a zip.
        return head != null && head[0] == 80 && head[1] == 75
                && head[2] == 3 && head[3] == 4;
    }

    /**
     * Whether {@code name} is one of this app's backup names and should be preferred over the
     * current choice {@code archiveName}: the newer one wins, and on a tie the zip wins.
     */
    public static boolean isPreferredBackup(String name, long modified, String archiveName, long archiveModified) {
        // Any other name is never preferred, even when nothing has been chosen yet.
        boolean own = ZIP_NAME.equals(name) || RAW_NAME.equals(name);
        if (!own) {
            return false;
        }
        if (archiveName == null) {
            return true;
        }
        if (modified != archiveModified) {
            // E.g. a raw copy modified at 2000 beats a zip at 1000.
            return modified > archiveModified;
        }
        // Equal times: prefer the zip.
        return ZIP_NAME.equals(name) && !ZIP_NAME.equals(archiveName);
    }

    /** The first {@code n} bytes of a file, or null if it is shorter or unreadable. */
    static byte[] head(File f, int n) {
        byte[] buf = new byte[n];
        try (InputStream in = new FileInputStream(f)) {
            // A single read may return fewer bytes than asked for, so this loops until n bytes
            // have arrived or the stream ends.
            for (int got = 0; got < n;) {
                int r = in.read(buf, got, n - got);
                if (r < 0) { return null; }
                got += r;
            }
            return buf;
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
