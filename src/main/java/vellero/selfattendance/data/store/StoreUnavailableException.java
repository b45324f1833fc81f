package vellero.selfattendance.data.store;

/**
 * subject_db can't be used now.
 */
public final class StoreUnavailableException extends RuntimeException {
    public StoreUnavailableException(Throwable cause) {
        super("subject_db can't be used now", cause);
    }
}
