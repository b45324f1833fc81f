package vellero.selfattendance.domain;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Display names and codes for the built-in shifts. The legacy letter of each shift stays
 * the stored identity, but a user may show "D" for Morning, "E" for "Evening", and so on.
 *
 * <p>Shape: {@code {"M": ["Morning", "D"], "A": [...], ...}} — name first, code second.
 */
public final class ShiftLabels {

    /** The shifts that can carry custom labels. */
    public static final Shift[] SHIFTS = {
            Shift.MORNING, Shift.AFTERNOON, Shift.NIGHT, Shift.GENERAL};

    /**
     * An empty map, so every name and code falls back to the stock values. withLabel copies the
     * map before changing it, so this shared instance is never mutated.
     */
    public static final ShiftLabels DEFAULTS = new ShiftLabels(Collections.<Shift, String[]>emptyMap());

    /** name/code for shifts that differ from the defaults. */
    private final Map<Shift, String[]> custom;

    private ShiftLabels(Map<Shift, String[]> custom) {
        this.custom = custom;
    }

    /** The stock name for a shift. */
    public static String defaultName(Shift shift) {
        switch (shift) {
            case MORNING: return "Morning";
            case AFTERNOON: return "Afternoon";
            case NIGHT: return "Night";
            case GENERAL: return "General";
            default: return "";
        }
    }

    /**
     * The shift a status string carries, for the single-letter shift family
     * ({@code presentM}/{@code presentMOT}). Null for any other status.
     */
    public static Shift shiftOf(String status) {
        if (!StatusRules.isShift(status) && !StatusRules.isShiftOvertime(status)) {
            return null;
        }
        // Index 7 is the character right after "present" (seven letters), e.g. "presentMOT" gives
        // "M". The set check above guarantees the string is long enough.
        return Shift.fromLegacyLetter(status.substring(7, 8));
    }

    /** Parses the labels JSON. Anything unparseable or empty falls back to the defaults. */
    public static ShiftLabels decode(String json) {
        if (json == null || json.isEmpty()) {
            return DEFAULTS;
        }
        try {
            JSONObject object = new JSONObject(json);
            Map<Shift, String[]> custom = new EnumMap<>(Shift.class);
            for (Shift shift : SHIFTS) {
                // Keys other than the four legacy letters are ignored. An entry that is not
                // exactly two strings is skipped alone, and the other entries are kept.
                Object entry = object.opt(shift.legacyLetter);
                if (entry instanceof JSONArray) {
                    JSONArray pair = (JSONArray) entry;
                    if (pair.length() == 2
                            && pair.opt(0) instanceof String
                            && pair.opt(1) instanceof String) {
                        // Decoded values are stored as they are, without the trimming and
                        // three-character cut that withLabel applies.
                        custom.put(shift, new String[]{pair.getString(0), pair.getString(1)});
                    }
                }
            }
            return new ShiftLabels(custom);
        } catch (JSONException e) {
            // Malformed JSON discards every entry, not just the bad one.
            return DEFAULTS;
        }
    }

    /** The shift name shown to the user, custom or default. */
    public String name(Shift shift) {
        String[] value = custom.get(shift);
        return value == null ? defaultName(shift) : value[0];
    }

    /** The user's display code (may collide with the legacy letters; that is theirs to choose). */
    public String code(Shift shift) {
        String[] value = custom.get(shift);
        return value == null ? shift.legacyLetter : value[1];
    }

    /**
     * Returns these labels with one entry replaced. Blank name and blank code each mean
     * "back to the default"; an edit that lands on the defaults drops the entry.
     */
    public ShiftLabels withLabel(Shift shift, String name, String code) {
        String trimmedName = name.trim();
        String trimmedCode = code.trim();
        // Works on a fresh copy, so this instance stays unchanged and can be shared.
        Map<Shift, String[]> updated = new EnumMap<>(Shift.class);
        updated.putAll(custom);
        if ((trimmedName.isEmpty() || trimmedName.equals(defaultName(shift)))
                && (trimmedCode.isEmpty() || trimmedCode.equals(shift.legacyLetter))) {
            // Dropping entries that match the defaults keeps isCustom() false once every shift is
            // back to stock.
            updated.remove(shift);
        } else {
            // Only the code is cut to three characters, e.g. "Evening" gives "Eve". The name keeps
            // its full trimmed length.
            updated.put(shift, new String[]{
                    trimmedName.isEmpty() ? defaultName(shift) : trimmedName,
                    trimmedCode.isEmpty() ? shift.legacyLetter
                            : trimmedCode.substring(0, Math.min(3, trimmedCode.length()))});
        }
        return new ShiftLabels(updated);
    }

    public boolean isCustom() {
        return !custom.isEmpty();
    }

    /** The labels as a JSON string. */
    public String encode() {
        try {
            JSONObject object = new JSONObject();
            // Entries are written in SHIFTS order. The output has the same shape that decode reads
            // back.
            for (Shift shift : SHIFTS) {
                String[] value = custom.get(shift);
                if (value != null) {
                    object.put(shift.legacyLetter,
                            new JSONArray().put(value[0]).put(value[1]));
                }
            }
            return object.toString();
        } catch (JSONException e) {
            // Only String values are written, so JSONObject cannot throw.
            throw new IllegalStateException(e);
        }
    }
}
