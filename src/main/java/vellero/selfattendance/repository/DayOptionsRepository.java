package vellero.selfattendance.repository;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import vellero.selfattendance.data.SubjectDBHandler;
import vellero.selfattendance.data.store.LegacyDays;
import vellero.selfattendance.data.store.SubjectDbStore;
import vellero.selfattendance.domain.AttendanceDay;
import vellero.selfattendance.domain.DayMenuSection;
import vellero.selfattendance.domain.DayOption;

/**
 * Per-day label menu: create, edit, reorder and delete options and sections, and apply or
 * clear an option for one day.
 *
 * <p>Applying an option may change the day's status, which goes through
 * {@link AttendanceRepository#addAttendance}.
 */
public final class DayOptionsRepository {

    /** What grouping shows: main labels, the rest under more, and one entry per section. */
    public static final class MenuModel {
        public final List<DayOption> main = new ArrayList<>();
        public final List<DayOption> more = new ArrayList<>();
        public final LinkedHashMap<DayMenuSection, List<DayOption>> sections = new LinkedHashMap<>();
    }

    /** The applied, still-visible choices of a day: a category label and a work mode. */
    public static final class DayChoice {
        public final DayOption option; // the category label, or null
        public final DayOption workMode; // the work mode, or null

        DayChoice(DayOption option, DayOption workMode) {
            this.option = option;
            this.workMode = workMode;
        }

        /** Label and work-mode label joined by a space: one display string for cells and the Day menu. */
        public String label() {
            String key = option == null ? "" : option.label();
            String mode = workMode == null ? "" : workMode.label();
            // Both empty gives an empty string. "A" and "B" give "A B".
            if (key.isEmpty()) return mode;
            if (mode.isEmpty()) return key;
            return key + " " + mode;
        }

        /** The plain names joined by a comma. */
        public String names() {
            String key = option == null ? "" : option.name;
            String mode = workMode == null ? "" : workMode.name;
            if (key.isEmpty()) return mode;
            if (mode.isEmpty()) return key;
            return key + ", " + mode;
        }

        /** The label's pay wins, then the work mode's, otherwise full pay. */
        public int payPercent() {
            if (option != null) return option.payPercent;
            if (workMode != null) return workMode.payPercent;
            return 100;
        }
    }

    private final Context app;
    private final SubjectDbStore store;
    private final SubjectDBHandler days;

    public DayOptionsRepository(Context context) {
        // The application context is kept so the repository does not hold on to an Activity.
        this.app = context.getApplicationContext();
        this.store = SubjectDbStore.get(app);
        this.days = SubjectDBHandler.getInstance(app);
    }

    /** Options keyed by id. */
    public static Map<String, DayOption> byId(List<DayOption> options) {
        Map<String, DayOption> lookup = new HashMap<>();
        // When ids repeat, the last option wins.
        for (DayOption option : options) lookup.put(option.id, option);
        return lookup;
    }

    /**
     * Decide what a day's stored id pair means: the category label and the work mode stay
     * only if they are of the right kind and match the given status.
     */
    public static DayChoice choiceOf(String status, String optionId, String workId,
                                     Map<String, DayOption> options) {
        DayOption option = optionId == null ? null : options.get(optionId);
        DayOption workMode = workId == null ? null : options.get(workId);
        // A label id that points at a work mode, or an option that does not match the day's
        // status, is dropped. A day whose status changed after choosing therefore shows nothing
        // stale. The result is null only when both ids are dropped.
        if (option != null && (option.isWorkMode() || !option.matches(status))) option = null;
        if (workMode != null && (!workMode.isWorkMode() || !workMode.matches(status))) workMode = null;
        return option == null && workMode == null ? null : new DayChoice(option, workMode);
    }

    /** All visible choices of one subject's days, keyed by ISO date. */
    public Map<String, DayChoice> choices(String subject) {
        Map<String, DayChoice> out = new TreeMap<>();
        Map<String, SubjectDBHandler.DayExtras> extras = days.dayExtras(subject);
        boolean any = false;
        // If no day has either id, return before loading the options and every attendance day.
        for (SubjectDBHandler.DayExtras e : extras.values()) any |= e.optionId != null || e.workModeId != null;
        if (!any) return out;
        Map<String, DayOption> options = byId(options());
        Map<String, String> statuses = new HashMap<>();
        for (AttendanceDay d : Repositories.attendance(app).getDays(subject)) {
            String iso = LegacyDays.isoDate(d.monthYear, d.day);
            // Only the first status seen for a date is kept. Days whose date does not convert are
            // skipped.
            if (iso != null && !statuses.containsKey(iso)) statuses.put(iso, d.legacyStatus);
        }
        for (SubjectDBHandler.DayExtras e : extras.values()) {
            if (e.optionId == null && e.workModeId == null) continue;
            String iso = LegacyDays.isoDate(e.monthYear, e.day);
            // The first extras row for a date wins. The TreeMap keeps ISO dates in calendar order.
            if (iso == null || out.containsKey(iso)) continue;
            DayChoice choice = choiceOf(statuses.get(iso), e.optionId, e.workModeId, options);
            if (choice != null) out.put(iso, choice);
        }
        return out;
    }

    public List<DayOption> options() {
        return store.getDayOptions();
    }

    public List<DayMenuSection> sections() {
        return store.getDayMenuSections();
    }

    /** A new option goes to the end of its place. */
    public DayOption add(DayOption option) {
        // Starting at -1 gives the first option of an empty place order 0.
        int tail = -1;
        for (DayOption existing : options()) {
            if (existing.place.equals(option.place)) tail = Math.max(tail, existing.sortOrder);
        }
        return store.putDayOption(option.with(option.place, tail + 1));
    }

    public DayOption save(DayOption option) {
        // An option moved to another place goes to the end of that place.
        DayOption previous = null;
        for (DayOption existing : options()) {
            if (existing.id.equals(option.id)) previous = existing;
        }
        if (previous != null && !previous.place.equals(option.place)) {
            // Skips the option's own id so its old order does not count. An id not found in the
            // store keeps the order it came with.
            int tail = -1;
            for (DayOption existing : options()) {
                if (existing.place.equals(option.place) && !existing.id.equals(option.id)) {
                    tail = Math.max(tail, existing.sortOrder);
                }
            }
            option = option.with(option.place, tail + 1);
        }
        return store.putDayOption(option);
    }

    /** Custom options are archived; built-in ones can only be hidden. */
    public void delete(DayOption option) {
        // Built-in options are refused, and the store is left untouched.
        if (option.isBuiltIn()) {
            throw new IllegalArgumentException("A built-in work mode can be hidden, not deleted");
        }
        store.putDayOption(option.archivedCopy());
    }

    public DayMenuSection addSection(String name) {
        // Starting at 0 gives the first section order 1. Archived sections still count toward the
        // maximum.
        int order = 0;
        for (DayMenuSection existing : sections()) order = Math.max(order, existing.sortOrder);
        return store.putDayMenuSection(new DayMenuSection(null, null, name, order + 1, false));
    }

    public DayMenuSection renameSection(DayMenuSection section, String name) {
        return store.putDayMenuSection(section.withName(name));
    }

    /** Archives the section; its labels fall to more. */
    public void deleteSection(DayMenuSection section) {
        store.archiveDayMenuSection(section.id);
    }

    public void move(DayOption option, int direction) {
        List<DayOption> peers = new ArrayList<>();
        for (DayOption option_ : sortedOptions(options())) {
            if (!option_.archived && option_.place.equals(option.place)) peers.add(option_);
        }
        int index = indexOf(peers, option.id);
        int next = index + direction;
        // An unknown or archived option, or a step past either end, is a silent no-op.
        if (index < 0 || next < 0 || next >= peers.size()) return;
        DayOption moved = peers.get(index);
        peers.set(index, peers.get(next));
        peers.set(next, moved);
        // All changed orders are written in one transaction, so a reorder is stored whole or not
        // at all. Peers are renumbered 0..n-1, which also closes gaps. For orders A0, B2, C5,
        // moving C up writes C as 1 and B as 2, and leaves A as it is.
        store.inTransaction(() -> {
            for (int i = 0; i < peers.size(); i++) {
                if (peers.get(i).sortOrder != i) {
                    store.putDayOption(peers.get(i).with(peers.get(i).place, i));
                }
            }
            return null;
        });
    }

    public void moveSection(DayMenuSection section, int direction) {
        List<DayMenuSection> all = new ArrayList<>();
        for (DayMenuSection existing : sorted(sections())) if (!existing.archived) all.add(existing);
        int index = -1;
        for (int i = 0; i < all.size(); i++) if (all.get(i).id.equals(section.id)) index = i;
        int next = index + direction;
        if (index < 0 || next < 0 || next >= all.size()) return;
        DayMenuSection moved = all.get(index);
        all.set(index, all.get(next));
        all.set(next, moved);
        store.inTransaction(() -> {
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).sortOrder != i) store.putDayMenuSection(all.get(i).withOrder(i));
            }
            return null;
        });
    }

    /**
     * Apply an option to one day: the status changes if the option asks for it, then the
     * option is stored as the day's work mode or as its category label.
     */
    public void choose(String subject, String monthYear, String day, DayOption option) {
        AttendanceRepository attendance = Repositories.attendance(app);
        String previous = attendance.getStatus(subject, monthYear, day);
        String next = option.statusOnChoose(previous);
        // The status is written first and only when it differs. The option id is then stored in
        // its own slot, so a label leaves the work mode in place and the reverse.
        if (!next.equals(previous)) attendance.addAttendance(monthYear, day, next, subject);
        if (option.isWorkMode()) {
            days.putDayWorkMode(subject, monthYear, day, option.id);
        } else {
            days.putDayOption(subject, monthYear, day, option.id);
        }
    }

    public DayChoice choiceOn(String subject, String monthYear, String day) {
        SubjectDBHandler.DayExtras extras = days.dayExtras(subject, monthYear, day);
        // Null when the day has no extras row or neither id is set.
        if (extras == null || (extras.optionId == null && extras.workModeId == null)) return null;
        String status = Repositories.attendance(app).getStatus(subject, monthYear, day);
        return choiceOf(status, extras.optionId, extras.workModeId, byId(options()));
    }

    /** The applied work mode survives clearing the category label. */
    public void clearOption(String subject, String monthYear, String day) {
        SubjectDBHandler.DayExtras extras = days.dayExtras(subject, monthYear, day);
        // Writes only when a label is stored, so an empty day is not touched.
        if (extras != null && extras.optionId != null) {
            days.putDayOption(subject, monthYear, day, null);
        }
    }

    public void clearWorkMode(String subject, String monthYear, String day) {
        SubjectDBHandler.DayExtras extras = days.dayExtras(subject, monthYear, day);
        if (extras != null && extras.workModeId != null) {
            days.putDayWorkMode(subject, monthYear, day, null);
        }
    }

    /** Day number -> shown label for every chosen day of the given month. */
    public Map<String, String> monthLabels(String subject, String monthYear) {
        Map<String, String> words = new HashMap<>();
        // Normalized so it compares equal to the month part LegacyDays takes from an ISO date.
        String month = SubjectDBHandler.normalizeMonthYear(monthYear).trim();
        for (Map.Entry<String, DayChoice> chosen : choices(subject).entrySet()) {
            if (month.equals(LegacyDays.monthYear(chosen.getKey()))) {
                String word = chosen.getValue().label();
                // Choices whose label is empty get no entry.
                if (!word.isEmpty()) words.put(LegacyDays.day(chosen.getKey()), word);
            }
        }
        return words;
    }

    /** ISO date -> pay percent, for chosen days whose pay is not 100. */
    public Map<String, Integer> payPercents(String subject) {
        Map<String, Integer> out = new TreeMap<>();
        for (Map.Entry<String, DayChoice> chosen : choices(subject).entrySet()) {
            int pct = chosen.getValue().payPercent();
            // Full-pay days are left out, so a missing date means 100.
            if (pct != 100) out.put(chosen.getKey(), pct);
        }
        return out;
    }

    static List<DayOption> sortedOptions(List<DayOption> options) {
        ArrayList<DayOption> out = new ArrayList<>(options);
        Collections.sort(out, (a, b) -> Integer.compare(a.sortOrder, b.sortOrder));
        return out;
    }

    static List<DayMenuSection> sorted(List<DayMenuSection> sections) {
        ArrayList<DayMenuSection> out = new ArrayList<>(sections);
        Collections.sort(out, (a, b) -> Integer.compare(a.sortOrder, b.sortOrder));
        return out;
    }

    private static int indexOf(List<DayOption> options, String id) {
        for (int i = 0; i < options.size(); i++) if (options.get(i).id.equals(id)) return i;
        return -1;
    }

    /** Group the menu. Every shown option lands once: main, its section, or more. */
    public static MenuModel menu(List<DayOption> options, List<DayMenuSection> sections) {
        MenuModel model = new MenuModel();
        Map<String, DayMenuSection> byId = new HashMap<>();
        for (DayMenuSection section : sorted(sections)) {
            // Options placed in an archived section find no entry in byId and fall to more.
            if (section.archived) continue;
            model.sections.put(section, new ArrayList<>());
            byId.put(section.id, section);
        }
        for (DayOption option : sortedOptions(options)) {
            if (!option.shown()) continue;
            // Places that are neither MAIN nor a live section id also go to more. Sections with no
            // shown options still appear, in sort order.
            if ("MAIN".equals(option.place)) {
                model.main.add(option);
            } else if (byId.containsKey(option.place)) {
                model.sections.get(byId.get(option.place)).add(option);
            } else {
                model.more.add(option);
            }
        }
        return model;
    }
}
