package vellero.selfattendance.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

/**
 * Rules of the optional automatic backup.
 * <p>
 * Files are written only to {@value #PREFIX} names and any cleanup deletes
 * only names that match that pattern, so other files in the folder are left
 * alone.
 */
public final class AutoBackup {

    public static final int KEEP = 7;
    private static final String PREFIX = "SelfAttendance-auto-";
    private static final String SUFFIX = ".zip";
    private static final Pattern NAME = Pattern.compile("^" + PREFIX + "\\d{4}-\\d{2}-\\d{2}\\.zip$");

    private static final String PREFS = "auto_backup_prefs";
    private static final String KEY_FOLDER = "folder";
    private static final String KEY_LAST = "last";
    private static final String KEY_ERROR = "error";
    private static final String KEY_FINGERPRINT = "fingerprint";

    private AutoBackup() {}

    /** "SelfAttendance-auto-YYYY-MM-DD.zip" for the given day. */
    public static String fileName(Calendar day) {
        // Calendar months count from 0, so month 0 is written as "01".
        return PREFIX + String.format(Locale.ROOT, "%04d-%02d-%02d",
                day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
                day.get(Calendar.DAY_OF_MONTH)) + SUFFIX;
    }

    public static boolean isDue(long last, boolean changed, Calendar now) {
        // A last time of 0 or less means no backup was ever written.
        if (last <= 0) {
            return true;
        }
        // The clone keeps the time zone of now and leaves now unchanged.
        Calendar prev = (Calendar) now.clone();
        prev.setTimeInMillis(last);
        // Due on a new calendar day, or on the same day when the data changed;
        // the per-day file makes a second write the same day overwrite the first.
        return prev.get(Calendar.YEAR) != now.get(Calendar.YEAR)
                || prev.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)
                || changed;
    }

    /** The newest {@code keep} matching names are kept; the rest are returned. */
    public static List<String> toDelete(Collection<String> names, int keep) {
        List<String> matching = new ArrayList<>();
        for (String name : names) {
            if (name != null && NAME.matcher(name).matches()) {
                matching.add(name);
            }
        }
        // Names are zero-padded year, month and day, so reverse string order is newest first.
        Collections.sort(matching, Collections.reverseOrder());
        if (matching.size() <= keep) {
            return Collections.emptyList();
        }
        // With 9 matching names and keep 7, the two oldest are returned. The copy is independent
        // of the sorted list.
        return new ArrayList<>(matching.subList(keep, matching.size()));
    }

    public interface Folder {
        List<String> names() throws IOException;
        OutputStream openForWrite(String name) throws IOException;
        void delete(String name) throws IOException;
    }

    /**
     * The length and modification time of the database, its WAL and its
     * journal together, so that a change to any of them is noticed.
     */
    static String fingerprint(Context context) {
        StringBuilder out = new StringBuilder();
        File db = context.getDatabasePath("subject_db");
        for (String suffix : new String[]{"", "-wal", "-journal"}) {
            File part = new File(db.getPath() + suffix);
            // A missing part is written as "-", so a WAL or journal appearing or vanishing also
            // changes the fingerprint.
            out.append(part.exists() ? part.length() + "@" + part.lastModified() : "-")
                    .append(';');
        }
        return out.toString();
    }

    /**
     * Snapshots the data into the folder on the calling thread, then prunes
     * old automatic backups down to {@link #KEEP}.
     *
     * @return the file name written
     */
    public static String write(Context context, Folder folder, Calendar now) throws Exception {
        String name = fileName(now);
        File out = new File(context.getNoBackupFilesDir(), "auto_backup_out");
        try {
            BackupArchive.Prepared prepared = BackupArchive.prepare(context, out);
            try (InputStream in = new FileInputStream(prepared.archive);
                 OutputStream sink = folder.openForWrite(name)) {
                Snapshots.copy(in, sink);
            }
        } finally {
            // The working folder is emptied whether or not the copy succeeded.
            BackupArchive.deleteContents(out);
        }
        // Pruning runs only after a successful write, and the new file counts among the kept
        // names.
        for (String old : toDelete(folder.names(), KEEP)) {
            folder.delete(old);
        }
        return name;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String folder(Context context) {
        return prefs(context).getString(KEY_FOLDER, "");
    }

    /** Pointing at a new folder starts the rules over for that folder. */
    public static void setFolder(Context context, String treeUri) {
        // Without a last time the first run for the new folder is always due.
        prefs(context).edit().putString(KEY_FOLDER, treeUri)
                .remove(KEY_LAST).remove(KEY_ERROR).remove(KEY_FINGERPRINT).apply();
    }

    public static void turnOff(Context context) {
        // Clearing also removes the folder, so later runs return null at once.
        prefs(context).edit().clear().apply();
    }

    public static long last(Context context) {
        return prefs(context).getLong(KEY_LAST, 0L);
    }

    public static String error(Context context) {
        return prefs(context).getString(KEY_ERROR, "");
    }

    /**
     * Runs whatever is due: skips when off, skips when not due unless manual,
     * and never writes twice at once.
     *
     * @return the failure message when a run was attempted and failed, otherwise
     *         empty; null when nothing was run or a scheduled run found the data busy
     */
    public static String runIfDue(Context context, boolean manual) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // One lock for the whole process, so two runs never write or prune at the same time.
        synchronized (LOCK) {
            String tree = folder(app);
            if (tree.isEmpty()) {
                return null;
            }
            Calendar now = Calendar.getInstance();
            // The stored value is empty before the first success, and a fingerprint is never
            // empty, so it counts as changed.
            boolean changed = !fingerprint(app).equals(prefs(app).getString(KEY_FINGERPRINT, ""));
            // A manual run writes even when not due.
            if (!manual && !isDue(last(app), changed, now)) {
                return null;
            }
            String error;
            try {
                write(app, new TreeFolder(app, Uri.parse(tree)), now);
                error = "";
            } catch (TimeoutException busy) {
                // Busy data leaves the state untouched; only a manual run reports it.
                return manual ? "The data is busy right now. Please try again in a moment." : null;
            } catch (Exception e) {
                Log.w(TAG, "Automatic backup failed", e);
                error = e instanceof TreeFolder.AccessLost
                        ? "The app lost access to the backup folder. Choose the folder again."
                        : "Automatic backup failed: "
                                + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            }
            SharedPreferences.Editor editor = prefs(app).edit();
            if (error.isEmpty()) {
                // The fingerprint is taken again after the write, so later changes are measured
                // from the state just backed up.
                editor.putLong(KEY_LAST, now.getTimeInMillis()).remove(KEY_ERROR)
                        .putString(KEY_FINGERPRINT, fingerprint(app));
            } else {
                // On failure the last time and fingerprint stay, so the next scheduled run is
                // still due.
                editor.putString(KEY_ERROR, error);
            }
            editor.apply();
            return error;
        }
    }

    private static final String TAG = "SelfAttendance";

    private static final Object LOCK = new Object();
}
