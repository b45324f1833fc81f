package vellero.selfattendance.repository;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import vellero.selfattendance.data.SubjectDBHandler;
import vellero.selfattendance.data.store.LegacyDays;
import vellero.selfattendance.data.store.StoreUnavailableException;
import vellero.selfattendance.data.store.SubjectDbStore;
import vellero.selfattendance.domain.Codes;
import vellero.selfattendance.domain.ShiftInfo;

/**
 * Custom work times — the library of shifts, each assigned day by day.
 *
 * A custom shift has no letter of its own, so it is stored as the underlying status — Present — plus
 * a reference to the shift it names. Built-in shifts fall through to the legacy letter codes, so old
 * data keeps working.
 *
 * Designating a day that isn't marked present promotes it to Present.
 */
public final class ShiftRepository {

    /** The legacy built-in shift codes, without and with overtime. */
    private static final Set<String> SHIFT_ONLY =
            new HashSet<>(Arrays.asList("presentM", "presentA", "presentN", "presentG"));
    private static final Set<String> SHIFT_OT =
            new HashSet<>(Arrays.asList("presentMOT", "presentAOT", "presentNOT", "presentGOT"));

    private final SubjectDbStore store;
    private final SubjectDBHandler days;
    private final AttendanceRepository attendance;

    public ShiftRepository(Context context) {
        store = SubjectDbStore.get(context);
        days = SubjectDBHandler.getInstance(context);
        attendance = Repositories.attendance(context);
    }

    /** The letter of a built-in code, or null for anything else. */
    static String builtInLetter(String status) {
        // "present" is seven characters, so index 7 is the shift letter: "presentNOT" gives "N".
        // This only runs for codes in the two sets, so the string always has at least eight
        // characters.
        return SHIFT_ONLY.contains(status) || SHIFT_OT.contains(status)
                ? status.substring(7, 8) : null;
    }

    private Problem checkName(String name, String ownId) {
        // An empty name and a name over 30 characters both report NAME_EMPTY.
        if (name.isEmpty() || name.length() > 30) return Problem.NAME_EMPTY;
        for (ShiftInfo s : store.getShifts()) {
            // Names compare case-insensitively. The stored name is trimmed here, and callers trim
            // the new one. A null ownId matches no shift, so a new name is checked against all of
            // them.
            if (!s.id.equals(ownId) && s.name.trim().toLowerCase(Locale.ROOT)
                    .equals(name.toLowerCase(Locale.ROOT))) return Problem.NAME_TAKEN;
        }
        return null;
    }

    private static String checked(String isoDate) {
        if (!Codes.isValidIsoDate(isoDate))
            throw new IllegalArgumentException("Not an ISO date (yyyy-MM-dd)");
        return isoDate;
    }

    /**
     * Writes a built-in shift's letter onto the day. Overtime already on the day is kept; otherwise
     * the overtime value is reset.
     */
    private void legacyAddShift(String monthYear, String day, String subject, String letter) {
        String ot = attendance.getOT(monthYear, day, subject);
        String status = attendance.getStatus(subject, monthYear, day);
        // A plain built-in becomes the new letter and its overtime resets. Any overtime status
        // keeps its overtime value under the new letter. Every other status, absent included,
        // becomes the plain letter with overtime reset.
        if (SHIFT_ONLY.contains(status)) {
            status = "present" + letter;
            ot = "not set";
        } else if (SHIFT_OT.contains(status) || "presentOT".equals(status)) {
            status = "present" + letter + "OT";
        } else {
            status = "present" + letter;
            ot = "not set";
        }
        attendance.addOT(monthYear, day, subject, ot, status);
    }

    /** (monthYear, day) for an ISO date. */
    private static String[] legacyDay(String isoDate) {
        return new String[]{LegacyDays.monthYear(isoDate), LegacyDays.day(isoDate)};
    }

    private void legacyDeleteShift(String monthYear, String day, String subject) {
        String ot = attendance.getOT(monthYear, day, subject);
        String status = attendance.getStatus(subject, monthYear, day);
        // Only built-in codes are undone. A plain shift goes back to "present", and an overtime
        // shift goes back to "presentOT" with its hours kept. Any other status stays as it is.
        if (SHIFT_ONLY.contains(status)) {
            attendance.deleteOT(monthYear, day, subject, "present", "not set");
        } else if (SHIFT_OT.contains(status)) {
            attendance.deleteOT(monthYear, day, subject, "presentOT", ot);
        }
    }

    /** Present, overtime, any built-in shift and half day all count as a worked day. */
    static boolean presentLike(String status) {
        return status != null && (status.equals("present") || status.equals("presentOT")
                || SHIFT_ONLY.contains(status) || SHIFT_OT.contains(status) || status.equals("half day"));
    }

    private static ShiftInfo withHours(ShiftInfo s, String name, Integer start, Integer end,
                                       boolean setHidden) {
        // Hours are all or nothing. If either end is null, both are cleared along with the
        // expected length.
        if (start == null || end == null) {
            return new ShiftInfo(s.id, s.code, name, null, null, false, null, setHidden);
        }
        // Minutes of the day, with 1439 being the last minute.
        if (start < 0 || start > 1439 || end < 0 || end > 1439)
            throw new IllegalArgumentException("minutes of the day are 0-1439");
        // If the end is at or before the start, the shift runs past midnight. Start 1320 and end
        // 360 give 360 + 1440 - 1320 = 480 minutes. Equal start and end give a full 1440.
        boolean over = end <= start;
        int duration = (over ? end + 1440 : end) - start;
        return new ShiftInfo(s.id, s.code, name, start, end, over, Math.min(duration, 1440), setHidden);
    }

    /** The shifts that still count — everything unless it was put away. */
    public List<ShiftInfo> activeShifts() {
        List<ShiftInfo> all = new ArrayList<>();
        for (ShiftInfo s : shifts()) if (!s.archived) all.add(s);
        return all;
    }

    /** A new custom shift; its hours are optional. */
    public Problem addCustom(String name, Integer startMinute, Integer endMinute) {
        name = name == null ? "" : name.trim();
        Problem bad = checkName(name, null);
        if (bad != null) return bad;
        ShiftInfo draft = new ShiftInfo(null, null, name, null, null, false, null, false);
        store.putShift(withHours(draft, name, startMinute, endMinute, false));
        return null;
    }

    /**
     * Designates a day by the clock: the shift covering the given minute, but only on a day that has
     * no shift yet. Returns the shift that was set, or null.
     */
    public ShiftInfo assignByTime(String subject, String isoDate, int minuteOfDay) {
        // dayShift returns null for a day that isn't present, so such a day is designated and
        // promoted.
        if (dayShift(subject, isoDate) != null) return null;
        ShiftInfo shift = shiftAt(minuteOfDay);
        // The shift is returned only when setDayShift reported no problem.
        return shift != null && setDayShift(subject, isoDate, shift.id) == null ? shift : null;
    }

    /**
     * Removes a day's shift. The custom reference is forgotten first, so a failure halfway never
     * leaves a day that reads as a shift that is no longer there.
     */
    public Problem clearDayShift(String subject, String isoDate) {
        checked(isoDate);
        try {
            forgetCustomDayShift(subject, isoDate);
            String[] my = legacyDay(isoDate);
            legacyDeleteShift(my[0], my[1], subject);
        } catch (StoreUnavailableException unavailable) {
            return Problem.UNAVAILABLE;
        }
        return null;
    }

    /**
     * Every custom reference for a subject, as iso-date to shift id. A day stored twice keeps the
     * first one found.
     */
    public Map<String, String> customDayShiftIds(String subject) {
        Map<String, String> out = new TreeMap<>();
        for (SubjectDBHandler.DayExtras extras : days.dayExtras(subject).values()) {
            String iso = LegacyDays.isoDate(extras.monthYear, extras.day);
            // The TreeMap orders ISO keys chronologically. When a day appears twice, the later
            // entry is ignored.
            if (iso != null && extras.customShiftId != null && !out.containsKey(iso)) {
                out.put(iso, extras.customShiftId);
            }
        }
        return out;
    }

    /**
     * The shift labels of one month for the calendar: day of month to the shift's label.
     */
    public Map<String, String> customLabels(String subject, int year, int month) {
        Map<String, String> out = new HashMap<>();
        // %02d pads month 3 to "03", so the prefix matches the ISO key character for character.
        String prefix = String.format(Locale.US, "%04d-%02d-", year, month);
        Map<String, ShiftInfo> byId = new HashMap<>();
        for (ShiftInfo s : store.getShifts()) byId.put(s.id, s);
        for (Map.Entry<String, String> e : customDayShiftIds(subject).entrySet()) {
            ShiftInfo shift = byId.get(e.getValue());
            if (shift != null && e.getKey().startsWith(prefix)) {
                // The day's two digits go through parseInt, so "05" becomes the key "5".
                out.put(String.valueOf(Integer.parseInt(e.getKey().substring(8, 10))), shift.label());
            }
        }
        return out;
    }

    /**
     * The days worked on each custom shift between two ISO dates (either may be null for open):
     * shift name to a count.
     */
    public Map<String, Integer> customShiftDays(String subject, String from, String toInclusive) {
        Map<String, Integer> out = new LinkedHashMap<>();
        Map<String, ShiftInfo> byId = new HashMap<>();
        for (ShiftInfo s : store.getShifts()) byId.put(s.id, s);
        Map<String, Integer> days = new HashMap<>();
        for (Map.Entry<String, String> e : customDayShiftIds(subject).entrySet()) {
            if (from != null && e.getKey().compareTo(from) < 0) continue;
            if (toInclusive != null && e.getKey().compareTo(toInclusive) > 0) continue;
            ShiftInfo shift = byId.get(e.getValue());
            // Built-in shifts and references to deleted shifts are not counted.
            if (shift == null || shift.builtIn()) continue;
            // only a day actually worked counts
            String[] my = legacyDay(e.getKey());
            if (presentLike(attendance.getStatus(subject, my[0], my[1]))) {
                // Counts are kept by id and turned into names only at the end.
                days.put(shift.id, days.containsKey(shift.id) ? days.get(shift.id) + 1 : 1);
            }
        }
        // the shifts in catalogue order
        for (ShiftInfo s : shifts()) {
            Integer n = days.get(s.id);
            if (n != null) out.put(s.name, n);
        }
        return out;
    }

    /**
     * The shift a day is worked on, or null. A custom reference wins over a built-in letter in the
     * status code.
     */
    public ShiftInfo dayShift(String subject, String isoDate) {
        String[] my = legacyDay(isoDate);
        String status = attendance.getStatus(subject, my[0], my[1]);
        // A day that isn't present has no shift, even if a custom reference is still stored for
        // it.
        if (!presentLike(status)) return null;
        SubjectDBHandler.DayExtras extras = days.dayExtras(subject, my[0], my[1]);
        if (extras != null && extras.customShiftId != null) {
            ShiftInfo custom = shift(extras.customShiftId);
            // A reference to a shift that no longer exists falls through to the letter in the
            // status code.
            if (custom != null) return custom;
        }
        String letter = builtInLetter(status);
        if (letter == null) return null;
        for (ShiftInfo s : store.getShifts()) if (letter.equals(s.legacyLetter())) return s;
        return null;
    }

    /** Forget a day's custom shift reference. */
    public void forgetCustomDayShift(String subject, String isoDate) {
        String[] my = legacyDay(checked(isoDate));
        days.putDayCustomShift(subject, my[0], my[1], null);
    }

    public Problem renameCustom(String id, String name) {
        ShiftInfo s = shift(id);
        if (s == null) return Problem.NOT_FOUND;
        // Built-in shifts can't be renamed or hidden, but setHours accepts them.
        if (s.builtIn()) return Problem.NOT_CUSTOM;
        name = name == null ? "" : name.trim();
        Problem bad = checkName(name, s.id);
        if (bad != null) return bad;
        store.putShift(new ShiftInfo(s.id, null, name, s.startMinute, s.endMinute,
                s.crossesMidnight, s.expectedMinutes, s.archived));
        return null;
    }

    /**
     * Designate a day. A built-in writes its letter; a custom shift writes a plain present and names
     * the shift to the day's own table. A day that wasn't present becomes present.
     */
    public Problem setDayShift(String subject, String isoDate, String shiftId) {
        checked(isoDate);
        try {
            // A subject missing from the store is reported rather than written to.
            if (store.subjectNamed(subject) == null) return Problem.NOT_READY;
            ShiftInfo s = shift(shiftId);
            if (s == null) return Problem.NOT_FOUND;
            String[] my = legacyDay(isoDate);
            if (s.builtIn()) {
                // a built-in needs no separate reference — clear a stale one first
                days.putDayCustomShift(subject, my[0], my[1], null);
                legacyAddShift(my[0], my[1], subject, s.legacyLetter());
                return null;
            }
            // a built-in already on the day is removed first, so the day doesn't carry both shifts
            String status = attendance.getStatus(subject, my[0], my[1]);
            if (builtInLetter(status) != null) {
                legacyDeleteShift(my[0], my[1], subject);
                // Read the status again, because the delete just rewrote it to "present" or
                // "presentOT". The check below must see the new value.
                status = attendance.getStatus(subject, my[0], my[1]);
            }
            // A day that isn't worked is promoted to present before the reference is written.
            if (!presentLike(status)) attendance.addAttendance(my[0], my[1], "present", subject);
            days.putDayCustomShift(subject, my[0], my[1], s.id);
            return null;
        } catch (StoreUnavailableException unavailable) {
            return Problem.UNAVAILABLE;
        }
    }

    /** Tucked away for the picker; the designations on the calendar are untouched. */
    public Problem setHidden(String id, boolean hidden) {
        ShiftInfo s = shift(id);
        if (s == null) return Problem.NOT_FOUND;
        if (s.builtIn()) return Problem.NOT_CUSTOM;
        store.putShift(new ShiftInfo(s.id, null, s.name, s.startMinute, s.endMinute,
                s.crossesMidnight, s.expectedMinutes, hidden));
        return null;
    }

    public Problem setHours(String id, Integer startMinute, Integer endMinute) {
        ShiftInfo s = shift(id);
        if (s == null) return Problem.NOT_FOUND;
        store.putShift(withHours(s, s.name, startMinute, endMinute, s.archived));
        return null;
    }

    public ShiftInfo shift(String id) {
        for (ShiftInfo s : store.getShifts()) if (s.id.equals(id)) return s;
        return null;
    }

    /**
     * The active shift covering a minute of the day — the one whose start is nearest behind it.
     */
    public ShiftInfo shiftAt(int minuteOfDay) {
        ShiftInfo best = null;
        int bestGap = Integer.MAX_VALUE;
        for (ShiftInfo s : activeShifts()) {
            if (!s.covers(minuteOfDay)) continue;
            // This is how far the minute lies after the shift's start, wrapping at midnight.
            // Minute 60 with start 1320 gives (60 - 1320 + 1440) % 1440 = 180. startMinute is
            // unboxed here, so a shift without hours must be rejected by covers first.
            int gap = (minuteOfDay - s.startMinute + 1440) % 1440;
            // The strict comparison keeps the first of equally near shifts, in catalogue order.
            if (gap < bestGap) { bestGap = gap; best = s; }
        }
        return best;
    }

    /** The library shown in the picker, built-ins first, custom ones by name. */
    public List<ShiftInfo> shifts() {
        List<ShiftInfo> out = new ArrayList<>(store.getShifts());
        Collections.sort(out, (a, b) ->
                a.builtIn() != b.builtIn() ? (a.builtIn() ? -1 : 1)
                        : a.builtIn() ? 0 : a.name.compareToIgnoreCase(b.name));
        return out;
    }

    public enum Problem {
        /** The subject isn't in the store. */
        NOT_READY,
        /** The store became unavailable. */
        UNAVAILABLE,
        NAME_EMPTY, NAME_TAKEN,
        NOT_FOUND, NOT_CUSTOM
    }
}
