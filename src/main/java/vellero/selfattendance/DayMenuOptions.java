/*
 * Stores which of the calendar day menu's built-in items are hidden, as comma-joined ids in the
 * "settings" preferences, and hides those items in an inflated menu. The chooser and the summary
 * line first load non-archived user options on one shared background thread, then post the result
 * to the UI thread and go on only if the activity is still alive. The chooser lists the built-in
 * items in OPTIONS order, followed by the user options. Saving writes the built-in set to
 * preferences at once, then queues the user options' hidden-flag writes on that same thread.
 * Because the thread is single, queued loads and saves run one at a time, in the order they were
 * submitted.
 */
package vellero.selfattendance;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vellero.selfattendance.domain.DayMenuSection;
import vellero.selfattendance.domain.DayOption;
import vellero.selfattendance.repository.DayOptionsRepository;

/** The calendar's day menu: which of the app's own options are shown, stored
 *  in preferences. User-made options are shown or hidden through their own
 *  hidden flag in the repository. */
final class DayMenuOptions {
    static final String PREFS = "settings";
    /**
     * The value holds ids in OPTIONS order, such as "absent,note"; a missing key reads as "",
     * which means nothing is hidden.
     */
    static final String KEY = "day_menu_hidden";

    static final class Option {
        final String name;   // stable id stored in preferences
        final int itemId;    // the menu item it gates
        final String title;  // plain-language name shown in the chooser
        Option(String name, int itemId, String title) {
            this.name = name;
            this.itemId = itemId;
            this.title = title;
        }
    }

    // One entry per gated menu item. The title is what the chooser shows.
    static final List<Option> OPTIONS = Collections.unmodifiableList(Arrays.asList(
            new Option("present", R.id.pop_present, "Present"),
            new Option("absent", R.id.pop_absent, "Absent"),
            new Option("half_day", R.id.pop_half_day, "Half Day"),
            new Option("overtime", R.id.pop_ot, "Overtime"),
            new Option("in_out", R.id.pop_in_out, "In / Out time"),
            new Option("shift", R.id.pop_shift, "Shift"),
            new Option("holiday", R.id.pop_holiday, "Holiday"),
            new Option("weekly_off", R.id.pop_week_off, "Weekly Off"),
            new Option("leave", R.id.pop_leave, "Leave"),
            new Option("money", R.id.pop_money, "Advance / payment"),
            new Option("note", R.id.pop_note, "Note"),
            new Option("clear", R.id.pop_remove, "Clear")));

    /**
     * One thread, static and shared by every call, so repository reads and writes never overlap
     * and never run on the UI thread.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    private DayMenuOptions() {}

    // ── Parsing ───────────────────────────────────────────────────────────

    static Set<String> hidden(Context context) {
        return parse(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, ""));
    }

    /**
     * Rebuilds the set from stored text, keeping only known ids, trimmed and without duplicates;
     * for example " note,bogus,note" gives {note}, in the text's order rather than OPTIONS order.
     */
    static Set<String> parse(String csv) {
        Set<String> out = new LinkedHashSet<>();
        if (csv == null || csv.isEmpty()) return out;
        for (String part : csv.split(",")) {
            // Unknown ids are ignored.
            for (Option o : OPTIONS) if (o.name.equals(part.trim())) out.add(o.name);
        }
        // Hiding every option is not allowed; treat it as none hidden.
        if (out.size() >= OPTIONS.size()) out.clear();
        return out;
    }

    /**
     * Output follows OPTIONS order, not the set's order, so {note, absent} becomes "absent,note";
     * ids not in OPTIONS are dropped and an empty set gives "".
     */
    static String join(Set<String> hidden) {
        StringBuilder sb = new StringBuilder();
        for (Option o : OPTIONS) {
            if (hidden.contains(o.name)) sb.append(sb.length() == 0 ? "" : ",").append(o.name);
        }
        return sb.toString();
    }

    /** Hide the chosen items in the inflated day menu; the "more" item hides
     *  too once none of its submenu items are visible. */
    static void apply(Context context, Menu menu) {
        Set<String> hidden = hidden(context);
        // With nothing hidden, the menu is left untouched, including the "more" item.
        if (hidden.isEmpty()) return;
        for (Option o : OPTIONS) {
            if (!hidden.contains(o.name)) continue;
            MenuItem item = menu.findItem(o.itemId);
            // A menu without this id returns null and the option is skipped.
            if (item != null) item.setVisible(false);
        }
        MenuItem more = menu.findItem(R.id.pop_more);
        if (more != null && more.hasSubMenu()) {
            Menu sub = more.getSubMenu();
            boolean any = false;
            // The "more" item stays visible while any submenu item is visible, whoever hid the
            // others; an empty submenu hides it.
            for (int i = 0; i < sub.size(); i++) any |= sub.getItem(i).isVisible();
            more.setVisible(any);
        }
    }

    static void setHidden(Context context, Set<String> hidden) {
        // Round-tripping through parse drops unknown ids and turns an all-hidden set into an empty
        // one, so that state is never stored.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY, join(parse(join(hidden)))).apply();
    }

    // ── Chooser ───────────────────────────────────────────────────────────

    /** Open the chooser over an activity. Every open reloads the user options,
     *  so new ones show up here. */
    static void choose(Activity activity, Runnable onSave) {
        DayOptionsRepository repo = new DayOptionsRepository(activity.getApplicationContext());
        // The load result is thrown away if the activity is finishing or destroyed by the time it
        // reaches the UI thread.
        WORK.execute(() -> {
            List<DayOption> live = liveOptions(repo);
            activity.runOnUiThread(() -> {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    show(activity, repo, live, onSave);
                }
            });
        });
    }

    /** Non-archived user options, ordered by section (main first, then visible
     *  sections by sort order, unknown last) and then by their own sort order. */
    static List<DayOption> liveOptions(DayOptionsRepository repo) {
        List<DayOption> out = new ArrayList<>();
        try {
            List<DayOption> all = repo.options();
            List<DayMenuSection> secs = repo.sections();
            final Map<String, Integer> rank = new HashMap<>();
            // MAIN ranks 0, ahead of every section.
            rank.put("MAIN", 0);
            List<DayMenuSection> visible = new ArrayList<>();
            for (DayMenuSection s : secs) if (!s.archived) visible.add(s);
            Collections.sort(visible,
                    (a, b) -> Integer.compare(a.sortOrder, b.sortOrder));
            int i = 0;
            // Visible sections get ranks 1..n by sortOrder. For example, with A at sort 5, B at
            // sort 2 and C archived, B=1, A=2 and unknown=3, so options placed in C sort after all
            // others.
            for (DayMenuSection s : visible) rank.put(s.id, ++i);
            final int unknown = visible.size() + 1;
            for (DayOption o : all) if (!o.archived) out.add(o);
            Collections.sort(out, (a, b) -> {
                int ra = rank.containsKey(a.place) ? rank.get(a.place) : unknown;
                int rb = rank.containsKey(b.place) ? rank.get(b.place) : unknown;
                if (ra != rb) return Integer.compare(ra, rb);
                // Within one rank, options sort by their own sortOrder; Collections.sort is
                // stable, so ties keep repository order.
                return Integer.compare(a.sortOrder, b.sortOrder);
            });
            return out;
        } catch (RuntimeException ignored) {
            // Any runtime failure gives an empty list, so the chooser shows only built-in items
            // and the summary names no user options.
            out.clear();
            return out;   // empty list on failure
        }
    }

    private static void show(Activity a, DayOptionsRepository repo, List<DayOption> live,
                             Runnable onSave) {
        Set<String> hidden = hidden(a);
        int gated = OPTIONS.size();
        int count = gated + live.size();
        String[] labels = new String[count];
        // Checked means shown. Built-in items take indexes 0..gated-1, and user option i takes
        // index gated+i.
        final boolean[] checked = new boolean[count];
        for (int i = 0; i < gated; i++) {
            labels[i] = OPTIONS.get(i).title;
            checked[i] = !hidden.contains(OPTIONS.get(i).name);
        }
        for (int i = 0; i < live.size(); i++) {
            DayOption o = live.get(i);
            labels[gated + i] = o.name + (o.isWorkMode() ? "  (work mode)" : "  (your option)");
            checked[gated + i] = !o.hidden;
        }
        // The Save handler reads checked afterwards, so it relies on the prompt writing each
        // toggle back into this array.
        new AppPrompt(a)
                .setIcon(R.drawable.ic_set_day_menu)
                .setTitle("Calendar day menu")
                .setMultiChoiceItems(labels, checked, null)
                .setNeutralButton("Show all", (d, w) -> {
                    // A null selection makes saveOptions clear the hidden flag on every user
                    // option that has it set.
                    setHidden(a, new LinkedHashSet<>());
                    saveOptions(a, repo, live, null, onSave);
                })
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", (d, w) -> {
                    Set<String> next = new LinkedHashSet<>();
                    for (int i = 0; i < gated; i++) {
                        if (!checked[i]) next.add(OPTIONS.get(i).name);
                    }
                    // Unchecking all built-in items is refused before anything is written,
                    // whatever is chosen for user options.
                    if (next.size() == gated) {
                        Toast.makeText(a, "Keep at least one of the app's options.",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    setHidden(a, next);
                    boolean[] userChecked = new boolean[live.size()];
                    // Copies the user part so that userChecked[i] lines up with live.get(i).
                    System.arraycopy(checked, gated, userChecked, 0, live.size());
                    saveOptions(a, repo, live, userChecked, onSave);
                })
                .show();
    }

    private static void saveOptions(Activity a, DayOptionsRepository repo, List<DayOption> live,
                                    boolean[] checked, Runnable onSave) {
        WORK.execute(() -> {
            boolean ok = true;
            for (int i = 0; i < live.size(); i++) {
                // A null array means every option is shown; otherwise an unchecked box means
                // hidden.
                boolean h = checked != null && !checked[i];
                // Only changed flags are written, so an unchanged dialog makes no repository calls
                // and still runs onSave.
                if (live.get(i).hidden == h) continue;
                try {
                    repo.save(live.get(i).withHidden(h));
                } catch (RuntimeException e) {
                    // One failed write doesn't stop the rest; ok records it so the toast can
                    // report it.
                    ok = false;
                }
            }
            final boolean saved = ok;
            a.runOnUiThread(() -> {
                if (a.isFinishing() || a.isDestroyed()) return;
                if (!saved) {
                    Toast.makeText(a, "Couldn't save every option. Please try again.",
                            Toast.LENGTH_SHORT).show();
                }
                // onSave runs even after a partial failure, but not once the activity is gone.
                onSave.run();
            });
        });
    }

    // ── Summary line ──────────────────────────────────────────────────────

    static void showSummary(Activity a, TextView summary) {
        // The built-in set is read on the calling thread, while user options load on WORK.
        Set<String> gatedHidden = hidden(a);
        DayOptionsRepository repo = new DayOptionsRepository(a.getApplicationContext());
        WORK.execute(() -> {
            List<String> userHidden = new ArrayList<>();
            // Hidden user names come in liveOptions order, after section rank and sort order.
            for (DayOption o : liveOptions(repo)) if (o.hidden) userHidden.add(o.name);
            a.runOnUiThread(() -> {
                if (!a.isFinishing() && !a.isDestroyed()) {
                    summary.setText(summary(gatedHidden, userHidden));
                }
            });
        });
    }

    static String summary(Set<String> hidden) {
        return summary(hidden, new ArrayList<>());
    }

    static String summary(Set<String> gatedHidden, List<String> userHidden) {
        List<String> hidden = new ArrayList<>();
        for (Option o : OPTIONS) {
            if (gatedHidden.contains(o.name)) hidden.add(o.title);
        }
        hidden.addAll(userHidden);
        if (hidden.isEmpty()) return "Shown: all options (tap to change)";
        // Built-in titles follow OPTIONS order, then the user names. For example, {note, absent}
        // with ["Night"] gives "Hidden: Absent, Note, Night (tap to change)".
        return "Hidden: " + TextUtils.join(", ", hidden) + " (tap to change)";
    }
}
