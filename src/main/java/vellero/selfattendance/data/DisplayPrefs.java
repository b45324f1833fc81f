package vellero.selfattendance.data;

import android.content.Context;

import vellero.selfattendance.domain.AttendanceColors;
import vellero.selfattendance.domain.ShiftLabels;

/** Fixed display settings: the legacy colours and the default shift labels. */
public final class DisplayPrefs {
    private DisplayPrefs() {}

    /**
     * The same legacy colours for every context. Nothing is read from storage.
     */
    public static AttendanceColors colors(Context context) {
        return AttendanceColors.LEGACY;
    }

    /**
     * Always the default labels.
     */
    public static ShiftLabels shiftLabels(Context context) {
        return ShiftLabels.DEFAULTS;
    }
}
