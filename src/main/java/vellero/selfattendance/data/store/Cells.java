package vellero.selfattendance.data.store;

import android.database.Cursor;

/** Reading cells that may hold NULL. */
final class Cells {

    private Cells() {
    }

    /** The cell as an Integer, null when it holds NULL. */
    static Integer intOrNull(Cursor cursor, int column) {
        return cursor.isNull(column) ? null : cursor.getInt(column);
    }
}
