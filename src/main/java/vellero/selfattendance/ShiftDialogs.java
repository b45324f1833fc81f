package vellero.selfattendance;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vellero.selfattendance.domain.Hours;
import vellero.selfattendance.domain.ShiftInfo;
import vellero.selfattendance.repository.ShiftRepository;
import vellero.selfattendance.repository.WorkTimeRepository;

/**
 * The dialogs for reading, planning and editing shifts.
 *
 * Everything here asks the ShiftRepository on a background thread, and answers arrive on the
 * main thread of the hosting activity, and only while that activity is still there.
 */
final class ShiftDialogs {

    /**
     * Where the menu's dynamic shift items begin: an item's id minus this is its index in the
     * list of custom shifts.
     */
    static final int CUSTOM_ITEM_BASE = 23040;

    /**
     * There is one worker for the whole process, so repository reads and writes run one at a time,
     * in the order they were queued.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    private ShiftDialogs() {}

    /** True once the activity is finishing or destroyed, so nothing should be shown on it. */
    private static boolean gone(Activity activity) {
        // Every callback checks this before touching the activity, and a gone activity also skips
        // the caller's follow-up Runnable.
        return activity.isFinishing() || activity.isDestroyed();
    }

    interface CustomLoaded { void loaded(List<ShiftInfo> shifts); }
    interface Labels { void loaded(Map<String, String> labelsByDate); }
    interface Summary { void shown(String text); }
    interface Write { ShiftRepository.Problem run(); }

    /**
     * Adds the custom shifts to the Shift submenu and hides the placeholder that stood in for them.
     */
    static void addToMenu(Menu menu, List<ShiftInfo> shifts) {
        MenuItem placeholder = menu.findItem(R.id.pop_custom_shift);
        MenuItem shiftMenu = menu.findItem(R.id.pop_shift);
        // If any piece is missing, nothing is added and the placeholder stays visible.
        if (placeholder == null || shiftMenu == null || !shiftMenu.hasSubMenu() || shifts == null) return;

        SubMenu sub = shiftMenu.getSubMenu();
        // order places them below the built-ins, in the list's own order.
        for (int i = 0; i < shifts.size(); i++) {
            ShiftInfo s = shifts.get(i);
            // The id and order both follow the index. For example, the third shift gets id 23042
            // and order 12. onMenuItem reverses this, so it must be given this same list in this
            // same order.
            sub.add(Menu.NONE, CUSTOM_ITEM_BASE + i, 10 + i, shiftMenu(s)).setIcon(R.drawable.ic_schedule);
        }
        placeholder.setVisible(false);
    }

    /** A shift's name, followed by its hours when it has any. */
    private static String shiftMenu(ShiftInfo shift) {
        String hours = shift.hours();
        return shift.name + (hours.isEmpty() ? "" : "   " + hours);
    }

    /**
     * Lets a day pick one of the active custom shifts; the choice is saved and, where the shift
     * has hours, fills the day's In / Out time.
     */
    static void chooseForDay(Activity activity, String subject, String day, Runnable and) {
        // A null day returns without running {@code and}.
        if (day == null) return;
        ShiftRepository repo = new ShiftRepository(activity.getApplicationContext());
        WORK.execute(() -> {
            List<ShiftInfo> custom = new ArrayList<>();
            boolean read = false;
            try {
                for (ShiftInfo shift : repo.activeShifts()) {
                    if (!shift.builtIn()) custom.add(shift);
                }
                // This flag separates a failed read from a read that found no custom shifts.
                read = true;
            } catch (RuntimeException e) {
                // Reported below.
            }
            final boolean available = read;
            activity.runOnUiThread(() -> {
                if (gone(activity)) return;
                if (!available) {
                    Toast.makeText(activity, "Shifts aren't available on this phone right now.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (custom.isEmpty()) {
                    new AppPrompt(activity).setMessage("No custom shifts yet. Add them in Settings, under Shifts.")
                            .setPositiveButton("OK", null).show();
                    return;
                }
                String[] names = new String[custom.size()];
                for (int i = 0; i < names.length; i++) names[i] = shiftMenu(custom.get(i));
                new AppPrompt(activity).setIcon(R.drawable.ic_schedule).setTitle("Custom shift")
                        .setItems(names, (d, which) -> save(activity,
                                () -> fillInOut(activity, subject, day, custom.get(which).id, null, and),
                                () -> repo.setDayShift(subject, day, custom.get(which).id)))
                        .setNegativeButton("Cancel", null).show();
            });
        });
    }

    /**
     * Fills the day's In / Out time when the chosen shift has fixed hours, and says so.
     *
     * The shift is looked up by id, or for a built-in by its legacy letter. The day's time is
     * only filled while that shift is still the one planned for the day.
     */
    static void fillInOut(Activity activity, String subject, String day,
                          String shiftId, String fallbackLetter, Runnable and) {
        // Unlike the other entry points, a null day still runs {@code and}, so the caller always
        // continues.
        if (day == null) { and.run(); return; }
        Context app = activity.getApplicationContext();
        WORK.execute(() -> {
            ShiftInfo shift = null;
            boolean filled = false;
            try {
                ShiftRepository shifts = new ShiftRepository(app);
                // The id wins. The legacy letter is used only when no id is given.
                shift = shiftId != null
                        ? shifts.shift(shiftId)
                        : builtinFor(shifts, fallbackLetter);
                ShiftInfo placed = shifts.dayShift(subject, day);
                // This fills only when the looked-up shift is the day's current one. A failed or
                // later change of plan leaves the times alone.
                if (shift != null && placed != null && shift.id.equals(placed.id)) {
                    filled = new WorkTimeRepository(app)
                            .fillFromShift(subject, day, shift, TimeZone.getDefault());
                }
            } catch (RuntimeException e) {
                // Nothing filled; the caller still goes on.
            }
            boolean filledNow = filled;
            ShiftInfo times = shift;
            activity.runOnUiThread(() -> {
                // If the activity is gone, {@code and} is not run either.
                if (!gone(activity)) {
                    if (filledNow && times != null) {
                        Toast.makeText(activity, "In / Out time set from the " + times.name
                                + " shift: " + InOutTimeDialog.clock(times.startMinute)
                                + " - " + InOutTimeDialog.clock(times.endMinute), Toast.LENGTH_SHORT).show();
                    }
                    and.run();
                }
            });
        });
    }

    /** The built-in shift with the given legacy letter; the last match wins. */
    private static ShiftInfo builtinFor(ShiftRepository shifts, String letter) {
        ShiftInfo found = null;
        for (ShiftInfo s : shifts.shifts()) {
            // The loop keeps overwriting, so the last built-in with that letter is returned. A
            // null letter never matches.
            if (s.builtIn() && letter != null && letter.equals(s.legacyLetter())) found = s;
        }
        return found;
    }

    /** Removes the custom shift planned for a day, then runs {@code and}. */
    static void forgetCustom(Activity activity, String subject, String day, Runnable and) {
        // A null day returns without running {@code and}.
        if (day == null) return;
        ShiftRepository repo = new ShiftRepository(activity.getApplicationContext());
        WORK.execute(() -> {
            try {
                repo.forgetCustomDayShift(subject, day);
            } catch (RuntimeException e) {
                // The day keeps its shift; the caller still refreshes.
            }
            activity.runOnUiThread(() -> {
                if (!gone(activity)) and.run();
            });
        });
    }

    /** Loads the active custom shifts; null when they could not be read. */
    static void loadCustom(Activity activity, CustomLoaded then) {
        ShiftRepository repo = new ShiftRepository(activity.getApplicationContext());
        WORK.execute(() -> {
            List<ShiftInfo> custom = new ArrayList<>();
            try {
                for (ShiftInfo shift : repo.activeShifts()) {
                    if (!shift.builtIn()) custom.add(shift);
                }
            } catch (RuntimeException e) {
                // Null, not an empty list, tells the caller the read failed.
                custom = null;
            }
            final List<ShiftInfo> result = custom;
            activity.runOnUiThread(() -> {
                if (!gone(activity)) then.loaded(result);
            });
        });
    }

    /**
     * Handles a tap on one of the custom shift items added by addToMenu. Returns false for an
     * id outside that range, so the caller can handle it.
     */
    static boolean onMenuItem(Activity activity, MenuItem item, List<ShiftInfo> shifts,
                              String subject, String day, Runnable and) {
        int index = item.getItemId() - CUSTOM_ITEM_BASE;
        // Ids below the base give a negative index, and ids past the list exceed its size. Both
        // are left to the caller.
        if (shifts == null || index < 0 || index >= shifts.size()) return false;
        // Without a day the tap is still consumed, but nothing is saved.
        if (day != null) {
            // A shift with fixed hours also fills those times.
            final String chosen = shifts.get(index).id;
            ShiftRepository repo = new ShiftRepository(activity.getApplicationContext());
            save(activity, () -> fillInOut(activity, subject, day, chosen, null, and),
                    () -> repo.setDayShift(subject, day, chosen));
        }
        return true;
    }

    /**
     * Reads the given month's custom-shift labels for a subject. A phone with no usable shift
     * data gets an empty map.
     */
    static void loadLabels(Activity activity, String subject, Calendar month, Labels then) {
        final int year = month.get(Calendar.YEAR);
        // Calendar months count from 0, so March is passed as 3.
        final int monthNumber = month.get(Calendar.MONTH) + 1;
        ShiftRepository repo = new ShiftRepository(activity.getApplicationContext());
        WORK.execute(() -> {
            Map<String, String> labels;
            try {
                labels = repo.customLabels(subject, year, monthNumber);
            } catch (RuntimeException e) {
                // A failed read shows no labels rather than an error.
                labels = Collections.emptyMap();
            }
            final Map<String, String> result = labels;
            activity.runOnUiThread(() -> {
                if (!gone(activity)) then.loaded(result);
            });
        });
    }

    /**
     * Opens the list of shifts: the built-ins, then the custom ones. Tapping one edits it, and
     * a custom shift can be added.
     */
    static void manage(Activity activity, Runnable and) {
        ShiftRepository repo = new ShiftRepository(activity.getApplicationContext());
        WORK.execute(() -> {
            List<ShiftInfo> loaded = null;
            try { loaded = repo.shifts(); } catch (RuntimeException e) { /* shown below */ }
            final List<ShiftInfo> shifts = loaded;
            activity.runOnUiThread(() -> {
                if (gone(activity)) return;
                if (shifts == null) {
                    Toast.makeText(activity, "Shifts aren't available on this phone right now.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Closing an editor comes back to this list.
                Runnable again = () -> manage(activity, and);
                LinearLayout box = PromptParts.box(activity);
                box.addView(PromptParts.intro(activity,
                        "Tap a shift to set when it starts and ends. When you choose a shift with hours"
                                + " for a day, it fills that day's In / Out time."));

                // The dialog is built before the rows so each row's listener can dismiss it.
                // dismiss() does not fire the cancel listener, so {@code and} runs only when the
                // list itself is closed.
                final AlertDialog dialog = new AppPrompt(activity).setIcon(R.drawable.ic_schedule)
                        .setTitle("Shifts").setView(box).setNegativeButton("Close", (d, w) -> and.run())
                        .setOnCancelListener(d -> and.run()).create();
                box.addView(PromptParts.label(activity, "Built-in"));
                for (ShiftInfo shift : shifts) {
                    if (!shift.builtIn()) continue;
                    box.addView(row(activity, shift, v -> { dialog.dismiss(); open(activity, repo, shift, again); }));
                }

                box.addView(PromptParts.label(activity, "Your shifts"));
                List<ShiftInfo> custom = new ArrayList<>();
                for (ShiftInfo shift : shifts) if (!shift.builtIn()) custom.add(shift);
                // Listed shifts first, hidden ones after, each group by name.
                Collections.sort(custom, (a, b) -> a.archived != b.archived
                        ? (a.archived ? 1 : -1)
                        : a.name.compareToIgnoreCase(b.name));
                for (final ShiftInfo shift : custom) {
                    box.addView(row(activity, shift, v -> { dialog.dismiss(); open(activity, repo, shift, again); }));
                }
                if (custom.isEmpty()) {
                    box.addView(PromptParts.note(activity,
                            "None yet. Add one for hours the four above don't cover."));
                }
                box.addView(PromptParts.addRow(activity, "Add a shift", v -> {
                    dialog.dismiss();
                    open(activity, repo, null, again);
                }));
                dialog.show();
            });
        });
    }

    private static View row(Activity activity, ShiftInfo s, View.OnClickListener tap) {
        return PromptParts.row(activity, s.label(), s.name, hoursText(s.startMinute, s.endMinute),
                s.archived ? "Hidden" : null, s.archived, tap);
    }

    /** What a shift's row says beside its name: its hours, or that it has none. */
    static String hoursText(Integer start, Integer end) {
        return start == null || end == null
                ? "No hours set"
                : InOutTimeDialog.clock(start) + " \u2013 " + InOutTimeDialog.clock(end)
                        + " \u00b7 " + lengthText(start, end);
    }

    /** How long the shift runs; an end at or before the start is on the next day. */
    static String lengthText(int startMinute, int endMinute) {
        // This is in minutes of the day. For 22:00 to 06:00, 1440 + 360 - 1320 = 480. An equal
        // start and end counts as a full 1440.
        int length = endMinute > startMinute ? endMinute - startMinute : 1440 + endMinute - startMinute;
        return Hours.formatMinutes(length) + (endMinute <= startMinute ? ", ends next day" : "");
    }

    /**
     * Opens the editor. A null shift adds one; anything else edits one. Built-in shifts keep
     * their names, so only their hours can be changed.
     */
    private static void open(Activity activity, ShiftRepository repo, ShiftInfo shift, Runnable and) {
        boolean adding = shift == null;
        // A built-in gets no name box, so nameField stays null, the typed name is null, and
        // writeFor skips the rename.
        boolean editableName = adding || !shift.builtIn();

        LinearLayout box = PromptParts.box(activity);
        box.addView(PromptParts.intro(activity, adding
                ? "Give your shift a name and, if it has fixed hours, when it starts and ends."
                : editableName
                        ? "Change its name, its hours, or whether a day's Shift menu lists it."
                        : "Built-in shifts keep their names. Set when this one starts and ends."));

        TextInputLayout nameLayout = null;
        EditText name = null;
        if (editableName) {
            nameLayout = AppPrompt.field(activity, "Shift name, e.g. Early", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            name = nameLayout.getEditText();
            // This 30-character cap matches the "1 to 30 characters" message.
            name.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
            if (!adding) { name.setText(shift.name); name.setSelection(name.length()); }
            box.addView(nameLayout);
        }

        // In-edit times: a custom shift may have no hours at all, so both stay null until they
        // are set.
        final Integer[] times = {adding ? null : shift.startMinute, adding ? null : shift.endMinute};
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout start = new LinearLayout(activity);
        start.setOrientation(LinearLayout.VERTICAL);
        LinearLayout end = new LinearLayout(activity);
        end.setOrientation(LinearLayout.VERTICAL);
        TextView startValue = PromptParts.selector(activity, start, "Starts", "", R.drawable.ic_schedule);
        TextView endValue = PromptParts.selector(activity, end, "Ends", "", R.drawable.ic_schedule);
        row.addView(start, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(end, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        box.addView(row);
        TextView length = PromptParts.note(activity, "");
        box.addView(length);
        TextView none = PromptParts.link(activity, "Remove the hours");
        box.addView(none);

        // Shows the chosen times and how long the shift lasts.
        Runnable explain = () -> {
            startValue.setText(times[0] == null ? "Not set" : InOutTimeDialog.clock(times[0]));
            endValue.setText(times[1] == null ? "Not set" : InOutTimeDialog.clock(times[1]));
            length.setText(times[0] == null || times[1] == null
                    ? "Without hours, choosing it for a day doesn't fill the day's In / Out time."
                    : "Lasts " + lengthText(times[0], times[1]));
            none.setVisibility(times[0] == null && times[1] == null ? View.GONE : View.VISIBLE);
        };
        explain.run();
        startValue.setOnClickListener(v -> PromptParts.pickTime(activity, times[0] != null ? times[0] : 540,
                m -> { times[0] = m; explain.run(); }));
        // With a start set, the end defaults to 480 minutes later, wrapping past midnight. A start
        // of 1320 (22:00) gives (1320 + 480) % 1440 = 360 (06:00).
        endValue.setOnClickListener(v -> PromptParts.pickTime(activity, times[1] != null ? times[1]
                : times[0] != null ? (times[0] + 480) % 1440 : 1020,
                m -> { times[1] = m; explain.run(); }));
        // Clearing both together keeps to the rule that hours are all or nothing.
        none.setOnClickListener(v -> { times[0] = null; times[1] = null; explain.run(); });

        // Only an existing custom shift can be hidden from the Shift menu.
        CheckBox listed = null;
        // Built-ins and new shifts get no box. hiddenField then stays null and the hidden flag is
        // never written.
        if (!adding && !shift.builtIn()) {
            listed = AppPrompt.checkBox(activity, "List it in a day's Shift menu");
            listed.setChecked(!shift.archived);
            box.addView(listed);
            box.addView(PromptParts.note(activity, "Unticked, it is hidden; days that have it keep it."));
        }

        final EditText nameField = name;
        final CheckBox hiddenField = listed;
        final TextInputLayout nameWrapper = nameLayout;
        AppPrompt prompt = new AppPrompt(activity).setIcon(R.drawable.ic_schedule)
                .setTitle(adding ? "Add a shift" : shift.name).setView(box)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", (d, w) -> and.run())
                .setOnCancelListener(d -> and.run());
        AlertDialog dialog = prompt.create();
        android.widget.Button save = prompt.getButton(DialogInterface.BUTTON_POSITIVE);
        // Save is handled on the button itself. A refused input returns without dismissing, so the
        // dialog stays open with what was typed.
        save.setOnClickListener(v -> {
            // Hours are saved either both or not at all.
            if ((times[0] == null) != (times[1] == null)) {
                Toast.makeText(activity, "Set when it starts and when it ends, or remove the hours.", Toast.LENGTH_SHORT).show();
                return;
            }
            // An empty name is refused here, in the box itself.
            String typed = nameField == null ? null : nameField.getText().toString().trim();
            if (nameField != null && typed.isEmpty()) {
                nameWrapper.setError("Enter a name");
                return;
            }
            Integer startMinute = times[0];
            Integer endMinute = times[1];
            final Write write = writeFor(repo, shift, typed, startMinute, endMinute,
                    hiddenField != null ? !hiddenField.isChecked() : null);
            final android.widget.Button saveButton = save;
            // This stops a second tap from queuing a second write. The button is re-enabled only
            // when a name problem keeps the dialog open.
            saveButton.setEnabled(false);
            WORK.execute(() -> {
                ShiftRepository.Problem problem;
                try { problem = write.run(); } catch (RuntimeException e) {
                    problem = ShiftRepository.Problem.UNAVAILABLE;
                }
                final ShiftRepository.Problem result = problem;
                activity.runOnUiThread(() -> {
                    if (gone(activity)) return;
                    // If the dialog was cancelled, its cancel listener already ran {@code and}, so
                    // it is not run again here.
                    if (!dialog.isShowing()) {
                        // The dialog was closed meanwhile: only report the outcome.
                        Toast.makeText(activity, message(result), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Name problems stay in the dialog's own box; any other outcome closes it.
                    if (nameField != null && (result == ShiftRepository.Problem.NAME_EMPTY
                            || result == ShiftRepository.Problem.NAME_TAKEN)) {
                        saveButton.setEnabled(true);
                        nameWrapper.setError(message(result));
                    } else {
                        dialog.dismiss();
                        Toast.makeText(activity, message(result), Toast.LENGTH_SHORT).show();
                        and.run();
                    }
                });
            });
        });
        dialog.show();
    }

    /** Runs a write in the background, then reports its outcome and runs {@code then}. */
    private static void save(Activity activity, Runnable then, Write write) {
        WORK.execute(() -> {
            ShiftRepository.Problem problem;
            try {
                problem = write.run();
            } catch (RuntimeException e) {
                problem = ShiftRepository.Problem.UNAVAILABLE;
            }
            final ShiftRepository.Problem result = problem;
            activity.runOnUiThread(() -> {
                // {@code then} is skipped with the toast when the activity is gone.
                if (gone(activity)) return;
                Toast.makeText(activity, message(result), Toast.LENGTH_SHORT).show();
                then.run();
            });
        });
    }

    /**
     * Saves whatever differs from what was loaded: the name, the hours, and whether it is hidden.
     */
    private static Write writeFor(ShiftRepository repo, ShiftInfo existing, String name,
                                  Integer startMinute, Integer endMinute, Boolean hidden) {
        if (existing == null) {
            // Brand new: "hidden" does not apply.
            return () -> repo.addCustom(name, startMinute, endMinute);
        }
        return () -> {
            ShiftRepository.Problem problem = null;
            // This renames only when the name changed. A null name, as for a built-in, never
            // renames.
            if (name != null && !name.equals(existing.name)) {
                problem = repo.renameCustom(existing.id, name);
            }
            // Each step runs only while no earlier step reported a problem, and the first problem
            // is returned. Steps already done are not undone here.
            if (problem == null && (!Objects.equals(startMinute, existing.startMinute)
                    || !Objects.equals(endMinute, existing.endMinute))) {
                // Start and end are written together.
                problem = repo.setHours(existing.id, startMinute, endMinute);
            }
            // A null hidden, for a built-in, leaves the flag untouched.
            if (problem == null && hidden != null && hidden != existing.archived) {
                problem = repo.setHidden(existing.id, hidden);
            }
            return problem;
        };
    }

    /**
     * A one-line summary of the active shifts' hours and how many custom shifts there are. A
     * failed read shows as not available rather than breaking the screen.
     */
    static void summary(Activity activity, Summary then) {
        ShiftRepository repo = new ShiftRepository(activity.getApplicationContext());
        WORK.execute(() -> {
            String text;
            try {
                StringBuilder hours = new StringBuilder();
                int custom = 0;
                for (ShiftInfo shift : repo.activeShifts()) {
                    if (!shift.builtIn()) custom++;
                    String range = shift.hours();
                    // Only shifts with hours are listed, comma-separated. Shifts without hours
                    // still count toward the custom total.
                    if (!range.isEmpty()) hours.append(hours.length() == 0 ? "" : ", ").append(shift.name).append(' ').append(range);
                }
                text = (hours.length() == 0 ? "No hours set" : hours.toString())
                        + (custom == 0 ? "" : " (" + custom + " custom)");
            } catch (RuntimeException e) {
                text = "Not available on this phone right now";
            }
            final String value = text;
            activity.runOnUiThread(() -> {
                if (!gone(activity)) then.shown(value);
            });
        });
    }

    private static String message(ShiftRepository.Problem problem) {
        // No problem means the write succeeded.
        if (problem == null) return "Saved";
        switch (problem) {
            case NAME_EMPTY: return "Enter a name of 1 to 30 characters.";
            case NAME_TAKEN: return "Another shift has that name.";
            case NOT_CUSTOM: return "Built-in shifts keep their names.";
            case NOT_FOUND: return "That shift no longer exists.";
            case NOT_READY: return "This subject is still being set up. Please try again in a few seconds.";
            // This covers UNAVAILABLE, which is what a write that throws becomes, and any other
            // value.
            default: return "Shifts aren't available on this phone right now.";
        }
    }
}
