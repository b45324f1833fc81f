package vellero.selfattendance.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Complete backup files kept on the phone: one before a new version of the
 * app is first run, one at most once per day, and manual ones.
 *
 * <p>They live in {@code noBackupFilesDir}, outside Android's own auto-backup.
 */
public final class Snapshots {

    /** How a snapshot was taken — decides when it is made and how many are kept. */
    public enum Kind {
        /** Taken the first time a new version number of the app is seen. */
        PRE_UPDATE("pre_update", 2),
        /** Taken at most once per day. */
        DAILY("auto", 7),
        /** Taken by choice. */
        MANUAL("manual", 10);

        /**
         * folder is the subfolder of the snapshot root for this kind; keep is how many of this
         * kind prune leaves.
         */
        final String folder;
        final int keep;

        Kind(final String folder, final int keep) {
            this.folder = folder;
            this.keep = keep;
        }
    }

    public static final class Info {
        public final File file;
        public final Kind kind;
        /** When it was taken. */
        public final Calendar created;
        /** A user-set label on a manual snapshot; null for automatic ones. */
        public final String reason;

        Info(final File file, final Kind kind, final Calendar created, final String reason) {
            this.file = file;
            this.kind = kind;
            this.created = created;
            this.reason = reason;
        }

        /** One human line for the restore screen. */
        public String label() {
            switch (this.kind) {
                case PRE_UPDATE:
                    return "Before updating to the new version";
                case DAILY:
                    return "Daily automatic snapshot";
                default:
                    return this.reason == null ? "Saved manually" : "Before " + this.reason;
            }
        }
    }

    /**
     * Name of the archive inside every snapshot folder. list() treats a folder as whole only if
     * this file exists.
     */
    private static final String LINK = "self_attendance_backup.zip";
    private static final String PREFS = "snapshot_prefs";
    private static final String KEY_PRE_UPDATE_VERSION = "pre_update_version";

    /** The date-time stamp at the start of a snapshot folder name. */
    private static final Pattern STAMP = Pattern.compile(
            "^(\\d{4})(\\d{2})(\\d{2})-(\\d{2})(\\d{2})(\\d{2})");

    /** One snapshot at a time per process. */
    private static final Object LOCK = new Object();

    /** Override for tests; 0 reads the real version code. */
    public static volatile long versionCodeForTests = 0L;

    private Snapshots() {
    }

    /**
     * Takes a snapshot: the standard archive, assembled in a scratch folder
     * and given its final name by a rename, so a snapshot is only listed once
     * it is whole.
     */
    public static Info create(final Context context, final Kind kind, final Calendar when,
                              final String reason) throws Exception {
        final Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        // Picking a free name and using the shared work folder happen under one lock. Without it,
        // two callers could choose the same name or clear each other's work files.
        synchronized (LOCK) {
            final String label = safeReason(reason);
            final File folder = new File(root(app), kind.folder);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("can't create the snapshot folder");
            }
            // Two snapshots in the same second get a counter — never an
            // overwrite of the snapshot that exists.
            String stamp = stamp(when);
            int bump = 2;
            while (new File(folder, folderName(stamp, label)).exists()) {
                // The counter goes after the stamp, as in "-2" then "-3". parseStamp still reads
                // the time, and the "__" label search is unaffected.
                stamp = stamp(when) + "-" + bump++;
            }
            final File finished = new File(folder, folderName(stamp, label));

            final File out = workDir(app);
            // The leading dot keeps list() from offering a half-written snapshot.
            final File scratch = new File(folder, "." + finished.getName() + ".partial");
            try {
                final BackupArchive.Prepared prepared = BackupArchive.prepare(app, out);
                // Clears leftovers of an earlier interrupted attempt at this same name.
                deleteRecursively(scratch);
                if (!scratch.mkdirs()) {
                    throw new IOException("can't create the snapshot");
                }
                final File link = new File(scratch, LINK);
                // If the rename fails, the archive is copied instead; the copy is synced as well.
                if (!prepared.archive.renameTo(link)) {
                    copy(prepared.archive, link);
                }
                // The archive's bytes reach storage before the folder gets its final name.
                sync(link);
                if (!scratch.renameTo(finished)) {
                    throw new IOException("can't name the snapshot");
                }
            } finally {
                // After a successful rename the scratch folder no longer exists, so this removes
                // only failed attempts.
                deleteRecursively(scratch);
                BackupArchive.deleteContents(out);
            }

            // Runs after the rename, so the new snapshot counts toward keep.
            prune(app, kind);
            // Takes a copy of when, so later changes by the caller do not alter created. The label
            // returned is the cleaned one.
            return new Info(new File(finished, LINK), kind, (Calendar) when.clone(), label);
        }
    }

    /** Today's automatic snapshot, if none was taken today yet. */
    public static Info dailyIfDue(final Context context, final Calendar when) throws Exception {
        // list() is newest first, so the first DAILY found is the newest one.
        for (final Info i : list(context)) {
            if (i.kind == Kind.DAILY) {
                if (sameDay(i.created, when)) {
                    return null; // already covered today
                }
                break; // newest daily is older than today — due
            }
        }
        // No snapshot is taken while the database is missing or empty.
        if (!hasData(context)) {
            return null; // nothing to protect yet
        }
        return create(context, Kind.DAILY, when, null);
    }

    /**
     * A snapshot taken the first time this version code is seen. Skipped
     * until there is data; a snapshot that could not be written throws before
     * the version is marked, so the next launch tries again.
     */
    @SuppressWarnings({"PMD.ReturnEmptyCollectionRatherThanNull", "PMD.LawOfDemeter"})
    public static Info preUpdateIfDue(final Context context, final Calendar when) throws Exception {
        final long code = versionCode(context);
        if (code <= 0) {
            return null; // the platform could not say what it is
        }
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The -1 default never equals a positive code, so the first launch always proceeds.
        if (prefs.getLong(KEY_PRE_UPDATE_VERSION, -1L) == code) {
            return null; // this version was already handled
        }
        Info made = null;
        // Without data the version is still marked, so no pre-update snapshot is taken for this
        // version later on.
        if (hasData(context)) {
            made = create(context, Kind.PRE_UPDATE, when, null);
        }
        // Reached only if create did not throw.
        prefs.edit().putLong(KEY_PRE_UPDATE_VERSION, code).apply();
        return made;
    }

    /** Every surviving snapshot, newest first. */
    public static List<Info> list(final Context context) {
        final List<Info> found = new ArrayList<>();
        final File root = root(context);
        for (final Kind kind : Kind.values()) {
            final File folder = new File(root, kind.folder);
            // Null when the kind's folder does not exist yet.
            final File[] entries = folder.listFiles(f -> f.isDirectory());
            if (entries == null) {
                continue;
            }
            for (final File dir : entries) {
                if (dir.getName().startsWith(".")) {
                    continue; // scratch areas are never offered
                }
                final Calendar created = parseStamp(dir.getName());
                final File link = new File(dir, LINK);
                if (created == null || !link.isFile()) {
                    continue; // not ours, or not whole
                }
                // safeReason strips underscores, so "__" can only be the separator added by
                // folderName.
                final int sep = dir.getName().indexOf("__");
                final String reason = sep < 0 ? null : dir.getName().substring(sep + 2);
                found.add(new Info(link, kind, created, reason));
            }
        }
        // Newest first. The sort is stable, so snapshots from the same second stay in discovery
        // order.
        Collections.sort(found, (x, y) -> y.created.compareTo(x.created));
        return found;
    }

    private static String folderName(final String stamp, final String reason) {
        return reason == null ? stamp : stamp + "__" + reason;
    }

    private static boolean hasData(final Context context) {
        final File db = context.getDatabasePath("subject_db");
        return db.isFile() && db.length() > 0;
    }

    @SuppressWarnings({"PMD.AvoidCatchingGenericException", "PMD.AvoidCatchingThrowable"})
    private static long versionCode(final Context context) {
        if (versionCodeForTests > 0) {
            return versionCodeForTests;
        }
        try {
            final PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older versions only have the int versionCode.
            return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        } catch (final Exception ignored) {
            return -1L;
        }
    }

    /** Keeps only the newest snapshots of a kind. */
    private static void prune(final Context context, final Kind kind) {
        int kept = 0;
        for (final Info info : list(context)) {
            if (info.kind != kind) {
                continue;
            }
            kept++;
            // Deletes the whole snapshot folder. With keep 7, the eighth-newest DAILY snapshot and
            // older ones go.
            if (kept > kind.keep) {
                deleteRecursively(info.file.getParentFile());
            }
        }
    }

    /** Name of the archive inside each snapshot folder. */
    static final String FILE = LINK;

    static File root(final Context context) {
        return new File(context.getNoBackupFilesDir(), "snapshots");
    }

    private static File workDir(final Context context) {
        return new File(context.getNoBackupFilesDir(), "snapshot_out");
    }

    static String stamp(final Calendar when) {
        // MONTH is zero-based, hence +1. Locale.ROOT keeps ASCII digits, so the result is
        // yyyyMMdd-HHmmss and parseStamp can read it back.
        return String.format(Locale.ROOT, "%04d%02d%02d-%02d%02d%02d",
                when.get(Calendar.YEAR), when.get(Calendar.MONTH) + 1,
                when.get(Calendar.DAY_OF_MONTH), when.get(Calendar.HOUR_OF_DAY),
                when.get(Calendar.MINUTE), when.get(Calendar.SECOND));
    }

    /** Parses the leading stamp back into a Calendar; null for anything else in the folder. */
    static Calendar parseStamp(final String name) {
        final Matcher m = STAMP.matcher(name);
        // Only the leading stamp must match; a trailing counter or label is ignored.
        if (!m.find()) {
            return null;
        }
        final Calendar cal = Calendar.getInstance();
        // clear() zeroes the milliseconds, so created has one-second resolution in the default
        // time zone.
        cal.clear();
        cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        return cal;
    }

    /**
     * A user-typed reason travels into a folder name: letters, digits and
     * spaces only, clamped to 60 characters. Empty means no label.
     */
    static String safeReason(final String raw) {
        if (raw == null) {
            return null;
        }
        // Only Unicode letters, digits and spaces remain. Slashes, dots and underscores are
        // removed, so the label cannot add a path, a leading dot or "__".
        String cleaned = raw.replaceAll("[^\\p{L}\\p{N} ]", "").trim();
        if (cleaned.length() > 60) {
            cleaned = cleaned.substring(0, 60).trim();
        }
        return cleaned.isEmpty() ? null : cleaned;
    }

    private static boolean sameDay(final Calendar a, final Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    static void deleteRecursively(final File file) {
        if (file == null || !file.exists()) {
            return;
        }
        final File[] children = file.listFiles();
        if (children != null) {
            for (final File child : children) {
                deleteRecursively(child);
            }
        }
        // Delete failures are not reported; a leftover is cleared on a later call.
        file.delete();
    }

    static void copy(final File src, final File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
            out.getFD().sync();
        }
    }

    static void copy(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    private static void sync(final File file) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.getFD().sync();
        }
    }

    /** "d MMM yyyy h:mm a" for the restore screen. */
    public static String describeTime(final Calendar created) {
        // Locale.ENGLISH fixes month names and AM/PM regardless of the phone's language. A new
        // formatter is built on each call.
        return new SimpleDateFormat("d MMM yyyy h:mm a", Locale.ENGLISH).format(created.getTime());
    }
}
