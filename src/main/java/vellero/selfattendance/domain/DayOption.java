package vellero.selfattendance.domain;

/**
 * A day-status option: its label, where it is placed, and how choosing it is stored and counted.
 */
public final class DayOption {
    /**
     * Values for place. place can also hold WORK_MODE_SECTION_ID, which makes the option a work
     * mode.
     */
    public static final String PLACE_MAIN = "MAIN";
    public static final String PLACE_MORE = "MORE";

    /** Section id that marks work-mode options in {@code place}. */
    public static final String WORK_MODE_SECTION_ID = "00000000-0000-4000-8000-000000000101";

    public final String id;
    public final String code;
    public final String name;
    public final String shortLabel;
    public final TreatAs treatAs;
    public final String leaveCode;
    public final int payPercent;
    public final String place;
    public final int sortOrder;
    public final boolean hidden;
    public final boolean archived;

    public enum TreatAs {
        PRESENT("Present"), ABSENT("Absent"), HALF_DAY("Half Day"), LEAVE("Leave");

        public final String title;

        TreatAs(String title) {
            this.title = title;
        }
    }

    /**
     * LEAVE_CODES and LEAVE_TITLES are parallel arrays: the title at index i names the code at
     * index i, so reorder both together.
     */
    public static final String[] LEAVE_CODES = {"pl", "cl", "sl", "leave"};
    public static final String[] LEAVE_TITLES = {"Privileged", "Casual", "Sick", "Other"};

    public DayOption(String id, String code, String name, String shortLabel, TreatAs treatAs,
                     String leaveCode, int payPercent, String place, int sortOrder, boolean hidden, boolean archived) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.shortLabel = shortLabel;
        this.treatAs = treatAs;
        this.leaveCode = leaveCode;
        this.payPercent = payPercent;
        this.place = place;
        this.sortOrder = sortOrder;
        this.hidden = hidden;
        this.archived = archived;
    }

    /** A copy of this option marked archived. */
    public DayOption archivedCopy() {
        return new DayOption(id, code, name, shortLabel, treatAs, leaveCode, payPercent, place, sortOrder, hidden, true);
    }

    /**
     * Built-in means only that the code is non-null; no other field is checked.
     */
    public boolean isBuiltIn() {
        return code != null;
    }

    /** Work-mode options are placed in the work-mode section and counted as Present. */
    public boolean isWorkMode() {
        return WORK_MODE_SECTION_ID.equals(place);
    }

    public String label() {
        // Uses the trimmed short label when it has text. Otherwise it takes the first 4 characters
        // of the trimmed name, so " Holiday " gives "Holi". A null name gives "".
        return shortLabel != null && !shortLabel.trim().isEmpty()
                ? shortLabel.trim()
                : (name == null ? "" : name.trim()).substring(0, Math.min((name == null ? "" : name.trim()).length(), 4));
    }

    /** Does stored status text resolve to this option? Work-mode accepts Present or Half Day; a mapped option accepts only its stored status. */
    public boolean matches(String status) {
        // A null status never matches any option.
        if (status == null) {
            return false;
        }
        // Checked before treatAs, so a work-mode option's own treatAs plays no part in matching.
        if (isWorkMode()) {
            return StatusRules.isPresentFamily(status) || "half day".equalsIgnoreCase(status);
        }
        switch (treatAs) {
            case PRESENT:
                return StatusRules.isPresentFamily(status);
            case HALF_DAY:
                return "half day".equalsIgnoreCase(status);
            case ABSENT:
                return "absent".equalsIgnoreCase(status);
            case LEAVE:
            default:
                // Leave options match their leave code, ignoring case. A leave option with a null
                // leave code matches nothing.
                return leaveCode != null && leaveCode.equalsIgnoreCase(status);
        }
    }

    public boolean shown() {
        return !hidden && !archived;
    }

    /**
     * The status text stored for this option. Work-mode options always store "present", whatever their
     * {@code treatAs}; other options store their mapped status.
     */
    public String statusCode() {
        TreatAs effective = isWorkMode() ? TreatAs.PRESENT : treatAs;
        switch (effective) {
            case PRESENT:
                return "present";
            case HALF_DAY:
                return "half day";
            case ABSENT:
                return "absent";
            case LEAVE:
            default:
                // A leave option with no leave code stores the generic "leave".
                return leaveCode == null ? "leave" : leaveCode;
        }
    }

    /**
     * The status stored when the user chooses this option with a given status. A present-like option keeps
     * a chosen Present-family status, and a work mode also keeps Half Day; an overtime-only status becomes
     * "presentOT". Anything else falls back to {@link #statusCode()}.
     */
    public String statusOnChoose(String chosen) {
        boolean presentLike = isWorkMode() || treatAs == TreatAs.PRESENT;
        // The Present-family test runs first, so the overtime-only branch below is reached only
        // for a status outside that family.
        if (presentLike && StatusRules.isPresentFamily(chosen)) {
            return chosen;
        }
        if (isWorkMode() && "half day".equalsIgnoreCase(chosen)) {
            return chosen;
        }
        if (presentLike && StatusRules.isOvertimeOnly(chosen)) {
            return "presentOT";
        }
        return statusCode();
    }

    /** Human-readable treatment line shown on the option rows. */
    public String treatText() {
        if (isWorkMode()) {
            return "Work mode, counted as Present";
        }
        if (treatAs == TreatAs.LEAVE) {
            // Unlike matches(), this comparison is case-sensitive. A leave code not in LEAVE_CODES
            // falls through to the generic text.
            for (int i = 0; i < LEAVE_CODES.length; i++) {
                if (LEAVE_CODES[i].equals(leaveCode)) {
                    return "Treated as " + LEAVE_TITLES[i] + " leave";
                }
            }
            return "Treated as Leave";
        }
        return "Treated as " + treatAs.title;
    }

    /**
     * A copy moved to a new place and sort position. Every other field is kept, including hidden
     * and archived.
     */
    public DayOption with(String place, int sortOrder) {
        return new DayOption(id, code, name, shortLabel, treatAs, leaveCode, payPercent, place, sortOrder, hidden, archived);
    }

    /**
     * A copy with only the hidden flag changed.
     */
    public DayOption withHidden(boolean hidden) {
        return new DayOption(id, code, name, shortLabel, treatAs, leaveCode, payPercent, place, sortOrder, hidden, archived);
    }

    /** A copy with only the pay percentage changed. */
    public DayOption withPayForTests(int percent) {
        return new DayOption(id, code, name, shortLabel, treatAs, leaveCode, percent, place, sortOrder, hidden, archived);
    }
}
