package vellero.selfattendance;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one background thread for backups, restores and snapshots, so that no two of them ever
 * run at the same time and none of them runs on the UI thread.
 */
final class BackupWork {

    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "SelfAttendance-backup");
        // A waiting backup thread never keeps the process alive.
        thread.setDaemon(true);
        return thread;
    });

    private BackupWork() {}
}
