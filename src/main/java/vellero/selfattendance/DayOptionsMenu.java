package vellero.selfattendance;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vellero.selfattendance.domain.DayMenuSection;
import vellero.selfattendance.domain.DayOption;
import vellero.selfattendance.repository.DayOptionsRepository;

/**
 * Builds a day's popup menu from the data-driven {@link DayOption} list and applies what is
 * chosen from it. Main options sit at the top level, each non-empty section becomes a sub-menu,
 * and the remaining options go under the "More" item.
 */
final class DayOptionsMenu {

    // Menu-item ids are the option's position in the flattened list plus this base.
    static final int ITEM_BASE = 23296;
    // Section sub-menus take their ids from SECTION_BASE up.
    static final int SECTION_BASE = 23552;

    /** Clears a work mode off the chosen day. */
    static final int CLEAR_WORK_MODE = 23551;

    /**
     * Orders keep main options ahead of section sub-menus only while there are fewer than 300 main
     * options (301 + 299 = 600 < 601).
     */
    private static final int MAIN_ORDER = 301;
    private static final int SECTION_ORDER = 601;
    /**
     * This order is only used inside the "More" sub-menu, so it does not compete with the
     * top-level orders.
     */
    private static final int MORE_ORDER = 100;

    /**
     * One shared worker for all instances, so loads run one at a time in the order they are
     * submitted.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    private DayOptionsMenu() { }

    /** Loads the menu model off the UI thread and hands it back on the main thread. */
    static void load(final Activity activity, final Done done) {
        final DayOptionsRepository repository =
                new DayOptionsRepository(activity.getApplicationContext());
        WORK.execute(() -> {
            // Stays null when the read throws, and null is what the callback then receives.
            Loaded loaded = null;
            try {
                loaded = new Loaded(DayOptionsRepository.menu(
                        repository.options(), repository.sections()));
            } catch (RuntimeException ignored) {
                // A read failure hands back no menu.
            }
            final Loaded result = loaded;
            activity.runOnUiThread(() -> {
                // The callback is dropped for a finishing or destroyed activity, so it may never
                // run.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    done.loaded(result);
                }
            });
        });
    }

    /**
     * A month's labels, loaded off the UI thread so a calendar can caption its cells. Failures
     * come back empty, so the grid just shows no labels.
     */
    static void loadLabels(final Activity activity, final String employee,
                           final String month, final Labels labels) {
        final DayOptionsRepository repository =
                new DayOptionsRepository(activity.getApplicationContext());
        WORK.execute(() -> {
            Map<String, String> result;
            try {
                result = repository.monthLabels(employee, month);
            } catch (RuntimeException e) {
                result = Collections.emptyMap();
            }
            final Map<String, String> ready = result;
            activity.runOnUiThread(() -> {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    labels.loaded(ready);
                }
            });
        });
    }

    /** @return the icon a day option is drawn with. */
    static int icon(final DayOption option) {
        if (option.isWorkMode()) {
            return "WFH".equals(option.code) ? R.drawable.ic_work_home : R.drawable.ic_set_required_work;
        }
        switch (option.treatAs) {
            case HALF_DAY: return R.drawable.ic_half_day;
            case LEAVE: return R.drawable.ic_leave;
            case ABSENT: return R.drawable.ic_absent;
            default: return R.drawable.ic_present;
        }
    }

    /** Adds the menu to {@code menu}. A no-op when {@code loaded} is null (nothing to show yet). */
    static void addToMenu(final Menu menu, final Loaded loaded) {
        if (loaded == null) return;
        for (int i = 0; i < loaded.model.main.size(); i++) {
            final DayOption option = loaded.model.main.get(i);
            // The item's id is its index in the flattened list plus ITEM_BASE. Ids stay below
            // CLEAR_WORK_MODE only while that list holds at most 255 options (23296 + 255 =
            // 23551).
            final MenuItem item = menu.add(
                    Menu.NONE, loaded.idOf(option), MAIN_ORDER + i, option.name);
            item.setIcon(icon(option));
        }
        // Each non-empty section becomes its own sub-menu.
        int sectionIndex = 0;
        for (final Map.Entry<DayMenuSection, List<DayOption>>
                group : loaded.model.sections.entrySet()) {
            // An empty section still advances the index, so a section's id and order follow its
            // position in the map. For example, if the first section is empty, the second still
            // gets SECTION_BASE + 1.
            if (group.getValue().isEmpty()) {
                sectionIndex++;
                continue;
            }
            final SubMenu sub = menu.addSubMenu(
                    Menu.NONE, SECTION_BASE + sectionIndex, SECTION_ORDER + sectionIndex, group.getKey().name);
            // Work-mode sections get their own icon so they read apart from day sections.
            sub.setIcon(group.getKey().isWorkMode()
                    ? R.drawable.ic_set_required_work : R.drawable.ic_set_day_menu);
            for (int i = 0; i < group.getValue().size(); i++) {
                final DayOption option = group.getValue().get(i);
                sub.add(Menu.NONE, loaded.idOf(option), i, option.name).setIcon(icon(option));
            }
            if (group.getKey().isWorkMode()) {
                // Order 1000 places "Clear work mode" after the section's own options while the
                // section has fewer than 1000.
                sub.add(Menu.NONE, CLEAR_WORK_MODE, 1000, "Clear work mode")
                        .setIcon(R.drawable.ic_clear);
            }
            sectionIndex++;
        }
        // The "More" options are only added when the inflated menu has a pop_more item with a
        // sub-menu. Otherwise they are not shown.
        final MenuItem more = menu.findItem(R.id.pop_more);
        if (more != null && more.hasSubMenu()) {
            for (int i = 0; i < loaded.model.more.size(); i++) {
                final DayOption option = loaded.model.more.get(i);
                more.getSubMenu().add(Menu.NONE, loaded.idOf(option), MORE_ORDER + i, option.name)
                        .setIcon(icon(option));
            }
        }
    }

    /**
     * Applies a menu selection. Returns {@code true} if it was one of this menu's actions (so the
     * caller should consume it). {@link #CLEAR_WORK_MODE} clears the day's work mode.
     */
    static boolean onMenuItem(final Context context, final MenuItem item, final Loaded loaded,
                              final String employee, final String month, final String day,
                              final Runnable onApplied) {
        final int id = item.getItemId();
        // This is checked before the range test because CLEAR_WORK_MODE lies outside the option id
        // range.
        if (id == CLEAR_WORK_MODE) {
            try {
                new DayOptionsRepository(context).clearWorkMode(employee, month, day);
            } catch (RuntimeException e) {
                Toast.makeText(context,
                        "Couldn't save. Please try again.", Toast.LENGTH_SHORT).show();
            }
            // Runs even when the write failed, so the caller refreshes either way.
            onApplied.run();
            return true;
        }
        // Ids outside this Loaded's range return false so the caller can handle them. The menu
        // must have been built from this same Loaded for the index to match.
        if (loaded == null || id < ITEM_BASE || id >= ITEM_BASE + loaded.items.size()) return false;
        final DayOption option = loaded.items.get(id - ITEM_BASE);
        try {
            new DayOptionsRepository(context).choose(employee, month, day, option);
        } catch (RuntimeException e) {
            Toast.makeText(context,
                    "Couldn't save. Please try again.", Toast.LENGTH_SHORT).show();
        }
        onApplied.run();
        return true;
    }

    /** Clears the day's chosen option, leaving its plain mark. */
    static void plainMark(final Context context, final String employee, final String month,
                          final String day) {
        try {
            new DayOptionsRepository(context).clearOption(employee, month, day);
        } catch (RuntimeException e) {
            Toast.makeText(context,
                    "Couldn't save. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /** Flattened, id-addressable form of the menu model. */
    static final class Loaded {
        final DayOptionsRepository.MenuModel model;
        final List<DayOption> items = new ArrayList<>();

        /**
         * Flattened as main, then each section in map iteration order, then "more". Ids depend
         * only on this order and are never stored.
         */
        Loaded(final DayOptionsRepository.MenuModel model) {
            this.model = model;
            items.addAll(model.main);
            for (final List<DayOption> group : model.sections.values()) {
                items.addAll(group);
            }
            items.addAll(model.more);
        }

        /**
         * indexOf matches by equals, so equal options share the first one's id. An option not in
         * the list gives ITEM_BASE - 1, which onMenuItem rejects.
         */
        int idOf(final DayOption option) {
            return ITEM_BASE + items.indexOf(option);
        }
    }

    /** Receives the loaded menu back on the main thread. */
    interface Done {
        void loaded(Loaded loaded);
    }

    /** Receives a month's labels back on the main thread. */
    interface Labels {
        void loaded(Map<String, String> labels);
    }
}
