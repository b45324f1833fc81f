package vellero.selfattendance.repository;

import android.content.Context;

/**
 * One place to obtain an {@link AttendanceRepository}; currently backed by the
 * legacy implementation.
 */
public final class Repositories {
    /**
     * Volatile, so a thread reading these fields without taking the lock sees the values another
     * thread last wrote.
     */
    private static volatile Context appContext;
    private static volatile LegacyAttendanceRepository attendance;

    private Repositories() {
    }

    /**
     * Remembers the application context (or the given context if it has none).
     * Only the first call has an effect.
     */
    public static void init(Context context) {
        // Not synchronized: two racing first calls may both write, each storing an application
        // context.
        if (appContext == null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
    }

    public static AttendanceRepository attendance() {
        // Reads the volatile field only once on the fast path.
        LegacyAttendanceRepository local = attendance;
        if (local == null) {
            synchronized (Repositories.class) {
                if (attendance == null) {
                    // Throws until init has been called.
                    if (appContext == null) {
                        throw new IllegalStateException("Repositories.init(context) has not been called");
                    }
                    attendance = new LegacyAttendanceRepository(appContext);
                }
                local = attendance;
            }
        }
        return local;
    }

    /** Initialises if needed, then returns the repository. */
    public static AttendanceRepository attendance(Context context) {
        init(context);
        return attendance();
    }

    /** For tests only: drops the cached repository and context. */
    public static synchronized void resetForTests() {
        attendance = null;
        appContext = null;
    }
}
