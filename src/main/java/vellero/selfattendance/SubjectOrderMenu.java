package vellero.selfattendance;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import vellero.selfattendance.model.Subject;
import vellero.selfattendance.repository.SubjectOrder;

/**
 * Home-screen Sort menu: sort by name, time, activity, last modified, or drag into a manual order.
 */
final class SubjectOrderMenu {

    private SubjectOrderMenu() {
    }

    /** Handles a sort-menu selection, returns true when it was one of ours it consumed. */
    static boolean onItem(MainActivity activity, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.by_name || id == R.id.by_time) {
            // Drop the manual order and leave the rest of these sorts to the host.
            SubjectOrder.clearManual(activity);
            // Returning false lets the host's own handler finish the name and time sorts.
            return false;
        }
        if (id == R.id.by_modified || id == R.id.by_activity) {
            // Leaving manual mode drops the stored order.
            SubjectOrder.clearManual(activity);
            String method = id == R.id.by_modified ? "modified" : "activity";
            // The preference and the static sortMethod are both set before updateData, so the
            // refresh sees the new method.
            activity.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                    .edit().putString("sort_method", method).apply();
            MainActivity.sortMethod = method;
            activity.updateData();
            activity.invalidateOptionsMenu();
            return true;
        }
        if (id == R.id.by_manual) {
            // Consumed without any change.
            return true; // already in manual mode; the rearrange item is the way to edit it
        }
        if (id == R.id.rearrange_subjects) {
            List<String> names = new ArrayList<>();
            // A null subject list gives an empty name list, and the dialog then shows its toast
            // instead of opening.
            if (activity.subjectList != null) {
                for (Subject s : activity.subjectList) {
                    names.add(s.getSubject_name());
                }
            }
            SubjectRearrangeDialog.show(activity, names, () -> {
                // The dialog has already stored "manual" in the preferences; only the in-memory
                // copy is set here.
                MainActivity.sortMethod = "manual";
                activity.updateData();
                activity.invalidateOptionsMenu();
            });
            return true;
        }
        return false;
    }

    /** Reflects the current {@code sortMethod} into the menu's title and checked radio. */
    static void prepare(Menu menu, String sortMethod) {
        try {
            // A null method is handled as "modified".
            if (sortMethod == null) sortMethod = "modified";
            MenuItem top = menu.findItem(R.id.sort_all);
            if (top != null) {
                top.setTitle("Sort: " + SubjectOrder.label(sortMethod));
            }
            // The manual item shows only while manual order is active.
            MenuItem manual = menu.findItem(R.id.by_manual);
            if (manual != null) {
                manual.setVisible("manual".equals(sortMethod));
            }
            // Check the item for the current method, falling back to last modified.
            int checked = "manual".equals(sortMethod) ? R.id.by_manual
                    : "activity".equals(sortMethod) ? R.id.by_activity
                    : "name".equals(sortMethod) ? R.id.by_name
                    : "time".equals(sortMethod) ? R.id.by_time
                    : R.id.by_modified;
            // Any runtime failure leaves the menu as it was.
            MenuItem check = menu.findItem(checked);
            if (check != null) {
                check.setChecked(true);
            }
        } catch (RuntimeException ignored) {
        }
    }
}
