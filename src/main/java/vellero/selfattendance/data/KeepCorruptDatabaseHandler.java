package vellero.selfattendance.data;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The recovery policy for a reportedly damaged subjects database: PRESERVE, never delete.
 * The damaged file and its side files are moved aside under a unique dated name instead.
 */
final class KeepCorruptDatabaseHandler implements DatabaseErrorHandler {
    private static final String TAG = "SubjectDB";
    static final String MARKER = ".corrupt-";
    private static final String[] SIDE_FILES = {"-wal", "-journal", "-shm"};

    @Override
    public void onCorruption(SQLiteDatabase db) {
        String path = db.getPath();
        Log.e(TAG, "Database reported as damaged; keeping it instead of deleting it: " + path);
        // Closed first so the connection stops writing to the files being moved aside.
        if (db.isOpen()) {
            try {
                db.close();
            } catch (RuntimeException ignored) {
                // Closing is best effort; the files are moved aside either way.
            }
        }
        // An in-memory or path-less database has no files to keep.
        if (path != null && !path.trim().isEmpty() && !path.equalsIgnoreCase(":memory:")) {
            Log.e(TAG, "Damaged database kept as " + moveAside(new File(path)).getName());
        }
    }

    /** Moves the main file and its WAL/journal side files aside under a unique dated name. */
    static File moveAside(File main) {
        // The name is chosen once, so the main file and its side files share one stamp, e.g.
        // subject_db.corrupt-<stamp> and subject_db.corrupt-<stamp>-wal.
        File target = uniqueTarget(main);
        for (String suffix : SIDE_FILES) {
            move(new File(main.getPath() + suffix), new File(target.getPath() + suffix));
        }
        move(main, target);
        return target;
    }

    /**
     * A name is taken if the main file or any side file exists under it, so a new copy never lands
     * on a leftover side file.
     */
    private static boolean exists(File name) {
        if (name.exists()) return true;
        for (String suffix : SIDE_FILES) {
            if (new File(name.getPath() + suffix).exists()) return true;
        }
        return false;
    }

    /** Kept copies of the given database, without their side files, sorted by name. */
    static List<File> keptCopies(File main) {
        List<File> result = new ArrayList<>();
        File directory = main.getParentFile();
        File[] names = directory == null ? null : directory.listFiles();
        if (names != null) for (File name : names) {
            String keptName = name.getName();
            if (keptName.startsWith(main.getName() + MARKER)
                    && !keptName.endsWith("-wal")
                    && !keptName.endsWith("-journal")
                    && !keptName.endsWith("-shm")) result.add(name);
        }
        // With the yyyyMMdd-HHmmss stamp, name order follows time order for copies made in
        // different seconds.
        Collections.sort(result);
        return result;
    }

    private static File uniqueTarget(File main) {
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        File target = new File(main.getPath() + MARKER + stamp);
        // A name already taken by a copy or any of its side files gets a counter appended.
        int index = 2;
        while (exists(target)) {
            target = new File(main.getPath() + MARKER + stamp + "-" + index);
            index++;
        }
        return target;
    }

    private static void move(File from, File to) {
        // A missing source is nothing to move. A failed rename, for example across file systems,
        // falls through to copying.
        if (!from.exists() || from.renameTo(to)) return;
        // Last resort only: the original is deleted only once a full-length copy exists.
        try {
            copy(from, to);
            // On a length mismatch both files stay, so no data is lost.
            if (to.length() == from.length()) from.delete();
        } catch (IOException error) {
            Log.e(TAG, "Could not keep a copy of " + from.getName() + "; leaving it in place", error);
        }
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from);
             FileOutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            // Synced so the copy is on disk before the original may be deleted.
            out.getFD().sync();
        }
    }
}
