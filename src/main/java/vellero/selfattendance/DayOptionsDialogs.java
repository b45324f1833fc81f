/*
 * Shows the dialogs that list, add, edit, reorder and delete day options and day-menu sections,
 * and writes a one-line summary of the options. All repository reads and writes run on the single
 * WORK thread, and each result comes back through runOnUiThread, where SalaryDialogs.gone is
 * checked before any view is touched. manage loads both lists and builds the list dialog. Tapping
 * a row closes it and opens edit or section with a refresh callback. Each write goes through save,
 * whose onDone then reopens manage so the list is built again from a fresh load.
 */
package vellero.selfattendance;

import android.app.Activity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import vellero.selfattendance.domain.DayMenuSection;
import vellero.selfattendance.domain.DayOption;
import vellero.selfattendance.repository.DayOptionsRepository;

/**
 * Dialogs for managing attendance options and day-menu sections, and the
 * one-line summary of the options.
 */
final class DayOptionsDialogs {
    private DayOptionsDialogs() {
    }

    /**
     * Receives both lists on the UI thread, and only after both reads succeeded.
     */
    private interface Loaded {
        void loaded(List<DayOption> options, List<DayMenuSection> sections);
    }

    /**
     * A repository write run on WORK; a RuntimeException thrown from it counts as a failed save.
     */
    private interface Write {
        void run();
    }

    /**
     * Reads the options and sections off the UI thread; a read error leaves the
     * options null and is reported with a toast.
     */
    private static void load(Activity activity, DayOptionsRepository repository, Loaded loaded) {
        // Runs on WORK. If either read throws, options becomes null, so a failure in sections() is
        // reported the same way as a failure in options().
        WORK.execute(() -> {
            List<DayOption> options;
            List<DayMenuSection> sections = null;
            try {
                options = repository.options();
                sections = repository.sections();
            } catch (RuntimeException ignored) {
                options = null;
            }
            // Effectively final copies, because the UI-thread lambda can't capture the reassigned
            // locals.
            List<DayOption> finalOptions = options;
            List<DayMenuSection> finalSections = sections;
            activity.runOnUiThread(() -> {
                // Checked first, so an activity that gone() rejects gets neither the toast nor the
                // callback.
                if (SalaryDialogs.gone(activity)) {
                    return;
                } else if (finalOptions == null) {
                    Toast.makeText(activity,
                            "Attendance options aren't available on this phone right now.",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                loaded.loaded(finalOptions, finalSections);
            });
        });
    }

    /**
     * One shared thread, so loads, saves and summaries run one at a time in the order they were
     * submitted; a save's write therefore finishes before the reload that its onDone submits.
     */
    private static final ExecutorService WORK = java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * Length cap for option and section names, enforced as the user types by a LengthFilter rather
     * than checked on save.
     */
    private static final int MAX_NAME = 40;

    /**
     * Lists the options grouped by where they show in the day menu, then the
     * sections, each with a row to add one.
     */
    static void manage(Activity activity, Runnable onDone) {
        DayOptionsRepository repository = new DayOptionsRepository(activity.getApplicationContext());
        load(activity, repository, (all, sections) -> {
            // Passed to edit and section as their onDone, so the list is rebuilt from a fresh load
            // after any save, delete, move or cancel.
            Runnable refresh = () -> manage(activity, onDone);
            LinearLayout content = PromptParts.box(activity);
            content.addView(PromptParts.intro(activity, "These show when you tap a day on the calendar. Each "
                    + "counts as what it is treated as, everywhere: percentages, leave "
                    + "balances, salary and reports. A work mode sits beside the day's "
                    + "mark and counts as Present."));
            // Created before the rows are added so that each row's click lambda can capture it and
            // dismiss it; both Close and cancelling run onDone.
            AlertDialog dialog = new AppPrompt(activity)
                    .setIcon(R.drawable.ic_set_options).setTitle("Attendance Options")
                    .setView(content)
                    .setNegativeButton("Close", (each, which) -> onDone.run())
                    .setOnCancelListener(each -> onDone.run())
                    .create();
            // Places come in menu order: Main, then the live sections by sortOrder, then More.
            // Within each place the unarchived options are listed by sortOrder.
            for (String[] place : places(sections)) {
                List<DayOption> inSection = new ArrayList<>();
                for (DayOption option : DayOptionsRepositorySorted.options(all)) {
                    // Uses placeOf, so an option whose section is archived or absent is listed
                    // under More Options instead of being dropped.
                    if (!option.archived && placeOf(option, sections).equals(place[0])) {
                        inSection.add(option);
                    }
                }
                content.addView(PromptParts.label(activity, place[1]));
                if (inSection.isEmpty()) {
                    content.addView(PromptParts.note(activity, "Nothing here yet."));
                }
                for (DayOption option : inSection) {
                    // The tag is "Hidden" ahead of "Built-in", otherwise null; an option with
                    // payPercent 50 reads "<treat text> · 50% of a day's pay".
                    content.addView(PromptParts.row(activity, option.label(), option.name,
                            option.treatText() + " · " + option.payPercent + "% of a day's pay",
                            option.hidden ? "Hidden" : option.isBuiltIn() ? "Built-in" : null,
                            option.hidden,
                            v -> { dialog.dismiss(); edit(activity, repository, option, sections, refresh); }));
                }
            }
            content.addView(PromptParts.addRow(activity, "Add an option", v -> {
                dialog.dismiss(); edit(activity, repository, null, sections, refresh);
            }));

            content.addView(PromptParts.label(activity, "Sections"));
            for (DayMenuSection section : DayOptionsRepositorySorted.sections(sections)) {
                int count = 0;
                // Counts unarchived options whose raw place equals the section id, hidden ones
                // included; 1 gives "1 option" and 0 gives "0 options".
                for (DayOption option : all) {
                    if (!option.archived && section.id.equals(option.place)) {
                        count++;
                    }
                }
                content.addView(PromptParts.row(activity, null, section.name,
                        count + (count == 1 ? " option" : " options")
                                + (section.isWorkMode() ? " · counted as Present, beside the day's mark" : ""),
                        section.isWorkMode() ? "Built-in" : null, false,
                        v -> { dialog.dismiss(); section(activity, repository, section, refresh); }));
            }
            content.addView(PromptParts.addRow(activity, "Add a section", v -> {
                dialog.dismiss(); section(activity, repository, null, refresh);
            }));
            // Shown only after every row has been added to content.
            dialog.show();
        });
    }

    /**
     * Maps a place id to its display name through places(); any id not found there, such as an
     * archived section's, reads as "More Options".
     */
    private static String placeName(String id, List<DayMenuSection> sections) {
        for (String[] place : places(sections)) {
            if (place[0].equals(id)) {
                return place[1];
            }
        }
        return "More Options";
    }

    /**
     * Returns MAIN or MORE as stored, a live section's id as stored, and otherwise MORE, so the
     * result is always an id that places() contains.
     */
    private static String placeOf(DayOption option, List<DayMenuSection> sections) {
        if ("MAIN".equals(option.place) || "MORE".equals(option.place)) {
            return option.place;
        }
        for (DayMenuSection section : sections) {
            if (section.id.equals(option.place) && !section.archived) {
                return option.place;
            }
        }
        return "MORE"; // the section is archived or missing
    }

    /**
     * The places an option can live, in menu order, Main list first.
     */
    private static List<String[]> places(List<DayMenuSection> sections) {
        List<String[]> places = new ArrayList<>();
        places.add(new String[]{"MAIN", "Main list"});
        for (DayMenuSection section : DayOptionsRepositorySorted.sections(sections)) {
            places.add(new String[]{section.id, section.name});
        }
        places.add(new String[]{"MORE", "More Options"});
        return places;
    }

    /**
     * Adding (existing == null) or editing one option: its name and short label,
     * where it shows, what it counts as, its leave type, its pay as a percent of a
     * day's pay, and whether it is hidden.
     */
    static void edit(Activity activity, DayOptionsRepository repository, DayOption existing,
                     List<DayMenuSection> sections, Runnable onDone) {
        LinearLayout box = PromptParts.box(activity);

        TextInputLayout nameField = AppPrompt.field(activity, "Name (e.g. Training, Site visit)",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nameField.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_NAME)});
        box.addView(nameField);

        TextInputLayout labelField = AppPrompt.field(activity, "Calendar label (up to 4 letters)",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        labelField.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        box.addView(labelField);

        // A one-element array so that the place picker's lambda can change the chosen place. A new
        // option starts in MAIN, and an existing one starts from placeOf.
        String[] place = new String[]{existing == null
                ? "MAIN" : placeOf(existing, sections)};
        TextView placeValue = PromptParts.selector(activity, box, "Show in", placeName(place[0], sections));

        TextView treatLabel = PromptParts.label(activity, "Counts as");
        box.addView(treatLabel);
        // One segment per TreatAs in declaration order, so a segment's index is its constant's
        // ordinal; read() depends on this through values()[picked].
        DayOption.TreatAs[] treats = DayOption.TreatAs.values();
        String[] treatLabels = new String[treats.length];
        for (int i = 0; i < treats.length; i++) {
            treatLabels[i] = treats[i].title;
        }
        RadioGroup treatAs = PromptParts.segmented(activity, treatLabels,
                existing == null ? 0 : existing.treatAs.ordinal());
        box.addView(treatAs, PromptParts.segmentedParams(activity));
        // Shown only when the chosen place is the work modes section.
        TextView workModeNote = PromptParts.note(activity,
                "A work mode counts as Present and sits beside the day's mark "
                        + "(its shift, overtime and In / Out stay).");
        box.addView(workModeNote);

        TextView leaveLabel = PromptParts.label(activity, "Leave type");
        box.addView(leaveLabel);
        // Other is picked unless the option's leave code matches one of the codes.
        int leaveCode = 3;
        if (existing != null && existing.leaveCode != null) {
            for (int i = 0; i < DayOption.LEAVE_CODES.length; i++) {
                if (DayOption.LEAVE_CODES[i].equals(existing.leaveCode)) {
                    leaveCode = i;
                }
            }
        }
        String[] codeLabels = new String[]{"PL", "CL", "SL", "Other"};
        RadioGroup leaveType = PromptParts.segmented(activity, codeLabels, leaveCode);
        box.addView(leaveType, PromptParts.segmentedParams(activity));

        // Number input takes digits only and the filter allows four of them, but read() still
        // rejects anything above 1000.
        TextInputLayout payField = AppPrompt.field(activity, "Pay: % of a normal day's pay", InputType.TYPE_CLASS_NUMBER);
        payField.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        box.addView(payField);
        box.addView(PromptParts.note(activity, "100 is a normal day. 50 pays half, 150 pays one and a half. "
                + "It applies to the day's pay as the salary counts it (a half day's half, a paid leave's day)."));

        CheckBox hidden = AppPrompt.checkBox(activity, "Hide from the day menu");
        box.addView(hidden);

        // The work modes section hides Counts as and shows its note instead; the
        // leave type shows only when the option counts as a leave.
        Runnable reflectTreat = () -> {
            // Compares the chosen place with this fixed section id. Hiding Counts as keeps its
            // selection, and read() still uses it when saving.
            boolean modes = "00000000-0000-4000-8000-000000000101".equals(place[0]);
            treatLabel.setVisibility(modes ? View.GONE : View.VISIBLE);
            treatAs.setVisibility(modes ? View.GONE : View.VISIBLE);
            workModeNote.setVisibility(modes ? View.VISIBLE : View.GONE);
            boolean shown = !modes
                    && PromptParts.picked(treatAs) == DayOption.TreatAs.LEAVE.ordinal();
            leaveLabel.setVisibility(shown ? View.VISIBLE : View.GONE);
            leaveType.setVisibility(shown ? View.VISIBLE : View.GONE);
        };
        // Recomputes visibility whenever the picked treatment changes, so Leave type appears only
        // while Leave is picked.
        treatAs.setOnCheckedChangeListener((each, id) -> reflectTreat.run());
        // Builds the chooser from a fresh places() list and preselects the current place; if the
        // current place is not in the list, the first entry (Main list) is preselected.
        placeValue.setOnClickListener(v -> {
            List<String[]> options = places(sections);
            String[] names = new String[options.size()];
            int checked = 0;
            for (int i = 0; i < options.size(); i++) {
                names[i] = options.get(i)[1];
                if (options.get(i)[0].equals(place[0])) {
                    checked = i;
                }
            }
            new AppPrompt(activity).setTitle("Show in")
                    .setSingleChoiceItems(names, checked, (each, which) -> {
                // Stores the new id, updates the shown name and visibility, then closes the
                // chooser; Cancel leaves place[0] unchanged.
                place[0] = options.get(which)[0];
                placeValue.setText(placeName(place[0], sections));
                reflectTreat.run();
                each.dismiss();
            }).setNegativeButton("Cancel", null).show();
        });

        if (existing != null) {
            nameField.getEditText().setText(existing.name);
            labelField.getEditText().setText(existing.shortLabel == null ? "" : existing.shortLabel);
            payField.getEditText().setText(String.valueOf(existing.payPercent));
            hidden.setChecked(existing.hidden);
        } else {
            // A new option defaults to 100, a normal day's pay.
            payField.getEditText().setText("100");
        }

        // The move links exist only for an existing option and stay null otherwise, which is why
        // every later use of them sits behind existing != null.
        TextView moveUp = null;
        TextView moveDown = null;
        if (existing != null) {
            LinearLayout order = new LinearLayout(activity);
            order.setOrientation(LinearLayout.HORIZONTAL);

            moveUp = PromptParts.link(activity, "Move up");
            moveDown = PromptParts.link(activity, "Move down");
            order.addView(moveUp);
            order.addView(moveDown);
            box.addView(order);
            // the move buttons close this dialog and save; onDone then reopens the list
        }

        // The move lambdas are created before the dialog exists, so they read it from this holder
        // when clicked; it is filled straight after create().
        AlertDialog[] host = new AlertDialog[1];
        TextView finalMoveUp = moveUp;
        TextView finalMoveDown = moveDown;
        AppPrompt builder = new AppPrompt(activity)
                .setIcon(R.drawable.ic_set_options)
                .setTitle(existing == null ? "Add an option" : existing.isBuiltIn() ? "Work mode" : "Change option")
                .setView(box)
                .setNegativeButton("Cancel", (each, which) -> onDone.run())
                .setPositiveButton("Save", null);
        // Delete is offered only for existing options that are not built in.
        if (existing != null && !existing.isBuiltIn()) {
            builder.setNeutralButton("Delete", null);
        }
        if (existing != null) {
            finalMoveUp.setOnClickListener(v -> {
                host[0].dismiss();
                save(activity, () -> repository.move(existing, -1), onDone);
            });
            finalMoveDown.setOnClickListener(v -> {
                host[0].dismiss();
                save(activity, () -> repository.move(existing, 1), onDone);
            });
        }

        // Run once before showing so the first layout matches the initial place and treatment.
        reflectTreat.run();
        AlertDialog dialog = builder.create();
        host[0] = dialog;
        builder.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // A null result means read() rejected the input and showed a toast; the dialog stays
            // open so the user can correct it.
            DayOption saved = read(activity, existing, nameField, labelField, treatAs,
                    leaveType, payField, hidden, place[0]);
            if (saved == null) {
                return;
            }
            dialog.dismiss();
            // With no existing option the result is added, otherwise the edited copy is saved over
            // it.
            save(activity, () -> {
                if (existing == null) {
                    repository.add(saved);
                } else {
                    repository.save(saved);
                }
            }, onDone);
        });
        if (existing != null && !existing.isBuiltIn()) {
            // Asks for confirmation first; only its Delete button dismisses the editor and runs
            // the delete.
            builder.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v ->
                    new AppPrompt(activity)
                            .setTitle("Delete " + existing.name + "?")
                            .setMessage("It leaves the day menu. Days already marked with it keep their attendance, and reports still name it.")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Delete", (each, which) -> {
                                dialog.dismiss();
                                save(activity, () -> repository.delete(existing), onDone);
                            }).show());
        }
        // Back or an outside tap also runs onDone, which reopens the list.
        dialog.setOnCancelListener(each -> onDone.run());
        dialog.show();
    }

    /**
     * Validates the form and builds a DayOption, or returns null after a toast. A new option gets
     * a null id and code and sortOrder 0; an edited one keeps its id, code and sortOrder.
     */
    private static DayOption read(Activity activity, DayOption existing, TextInputLayout nameField,
                                  TextInputLayout labelField, RadioGroup treatAs,
                                  RadioGroup leaveType,
                                  TextInputLayout payField, CheckBox hidden,
                                  String place) {
        String name = String.valueOf(nameField.getEditText().getText()).trim();
        if (name.isEmpty()) {
            Toast.makeText(activity, "Enter a name.", Toast.LENGTH_SHORT).show();
            return null;
        }
        String shortLabel = String.valueOf(labelField.getEditText().getText()).trim();
        int percent;
        try {
            // An empty or non-numeric entry parses to -1, so it fails the range check below along
            // with negatives.
            percent = Integer.parseInt(String.valueOf(payField.getEditText().getText()).trim());
        } catch (NumberFormatException e) {
            percent = -1;
        }
        // Accepts 0 to 1000 inclusive: "150" passes, while "1001" and "" are refused.
        if (percent < 0 || percent > 1000) {
            Toast.makeText(activity, "Enter the pay as a percent from 0 to 1000.", Toast.LENGTH_SHORT).show();
            return null;
        }
        // picked() is used as an index into values(), matching the segment order built in edit.
        DayOption.TreatAs treat = DayOption.TreatAs.values()[PromptParts.picked(treatAs)];
        // Only a leave carries a leave type.
        String leave = treat == DayOption.TreatAs.LEAVE
                ? DayOption.LEAVE_CODES[PromptParts.picked(leaveType)] : null;
        return new DayOption(existing == null ? null : existing.id,
                existing == null ? null : existing.code, name,
                shortLabel.isEmpty() ? null : shortLabel, treat, leave, percent,
                place, existing == null ? 0 : existing.sortOrder, hidden.isChecked(), false);
    }

    /**
     * Runs the write on WORK and treats any RuntimeException as a failure. onDone runs whether or
     * not the write worked, so the list reopens after the toast as well.
     */
    private static void save(Activity activity, Write write, Runnable onDone) {
        WORK.execute(() -> {
            boolean ok;
            try {
                write.run();
                ok = true;
            } catch (RuntimeException e) {
                ok = false;
            }
            boolean saved = ok;
            activity.runOnUiThread(() -> {
                if (SalaryDialogs.gone(activity)) {
                    return;
                } else if (!saved) {
                    Toast.makeText(activity, "Couldn't save. Please try again.",
                            Toast.LENGTH_SHORT).show();
                }
                onDone.run();
            });
        });
    }

    /**
     * Adding (existing == null) or editing a day-menu section: its name, its place
     * in the menu, and deleting it. The built-in work modes section can't be
     * deleted.
     */
    static void section(Activity activity, DayOptionsRepository repository,
                                DayMenuSection existing, Runnable onDone) {
        LinearLayout box = PromptParts.box(activity);
        TextInputLayout nameField = AppPrompt.field(activity, "Section name (e.g. Travel)",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nameField.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_NAME)});
        box.addView(nameField);

        // Filled straight after create so that the move lambdas, built earlier, can dismiss the
        // dialog.
        AlertDialog[] host = new AlertDialog[1];
        if (existing != null) {
            nameField.getEditText().setText(existing.name);

            LinearLayout order = new LinearLayout(activity);
            order.setOrientation(LinearLayout.HORIZONTAL);

            TextView moveUp = PromptParts.link(activity, "Move up");
            TextView moveDown = PromptParts.link(activity, "Move down");
            order.addView(moveUp);
            order.addView(moveDown);
            box.addView(order);
            moveUp.setOnClickListener(v -> {
                host[0].dismiss();
                save(activity, () -> repository.moveSection(existing, -1), onDone);
            });
            moveDown.setOnClickListener(v -> {
                host[0].dismiss();
                save(activity, () -> repository.moveSection(existing, 1), onDone);
            });
            box.addView(PromptParts.note(activity, "Sections show in the day menu after Shift, in this order."));
        } else {
            box.addView(PromptParts.note(activity,
                    "A section is a group in the day menu. Then add options to it."));
        }

        AppPrompt builder = new AppPrompt(activity)
                .setIcon(R.drawable.ic_set_day_menu)
                .setTitle(existing == null ? "Add a section" : "Section")
                .setView(box)
                .setNegativeButton("Cancel", (each, which) -> onDone.run())
                .setPositiveButton("Save", null);
        // The work modes section gets no Delete button, so it can be renamed or moved but not
        // removed.
        if (existing != null && !existing.isWorkMode()) {
            builder.setNeutralButton("Delete", null);
        }

        AlertDialog dialog = builder.create();
        host[0] = dialog;
        // A blank name keeps the dialog open; otherwise the dialog closes and the section is added
        // or renamed on WORK.
        builder.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = String.valueOf(nameField.getEditText().getText()).trim();
            if (name.isEmpty()) {
                Toast.makeText(activity, "Enter a name.", Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
            save(activity, () -> {
                if (existing == null) {
                    repository.addSection(name);
                } else {
                    repository.renameSection(existing, name);
                }
            }, onDone);
        });
        // After a delete, manage lists any options still pointing at the section under More
        // Options, because placeOf maps an unknown or archived section there.
        if (existing != null && !existing.isWorkMode()) {
            builder.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v ->
                    new AppPrompt(activity)
                            .setTitle("Delete " + existing.name + "?")
                            .setMessage("Its options move to More Options.")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Delete", (each, which) -> {
                                dialog.dismiss();
                                save(activity, () -> repository.deleteSection(existing), onDone);
                            }).show());
        }
        dialog.setOnCancelListener(each -> onDone.run());
        dialog.show();
    }

    /**
     * Fills view with a one-line summary of the options, or a prompt to add one
     * when there are none.
     */
    static void summary(Activity activity, TextView view) {
        DayOptionsRepository repository = new DayOptionsRepository(activity.getApplicationContext());
        WORK.execute(() -> {
            String text;
            try {
                List<String> names = new ArrayList<>();
                // Counts every unarchived option in sortOrder, hidden ones included, with "
                // (hidden)" added to their names.
                for (DayOption option : DayOptionsRepositorySorted.options(repository.options())) {
                    if (!option.archived) {
                        names.add(option.name + (option.hidden ? " (hidden)" : ""));
                    }
                }
                if (names.isEmpty()) {
                    text = "Options: none (tap to add)";
                } else if (names.size() <= 3) {
                    text = "Options: " + TextUtils.join(", ", names) + " (tap to manage)";
                } else {
                    int more = names.size() - 2;
                    text = "Options: " + names.get(0) + ", " + names.get(1) + " and "
                            + more + " more (tap to manage)";
                }
            } catch (RuntimeException e) {
                text = "Options: not available right now";
            }
            String summary = text;
            activity.runOnUiThread(() -> {
                if (SalaryDialogs.gone(activity)) {
                    return;
                }
                view.setText(summary);
            });
        });
    }

    /**
     * Options sorted into menu order, and the sections that are not archived,
     * sorted into menu order.
     */
    static final class DayOptionsRepositorySorted {
        /**
         * Sorts a copy and leaves the caller's list untouched. The sort is stable, so options with
         * equal sortOrder keep the repository's order.
         */
        static List<DayOption> options(List<DayOption> all) {
            List<DayOption> sorted = new ArrayList<>(all);
            Collections.sort(sorted, (a, b) -> Integer.compare(a.sortOrder, b.sortOrder));
            return sorted;
        }

        /**
         * Drops archived sections first, then sorts the rest by sortOrder into a new list.
         */
        static List<DayMenuSection> sections(List<DayMenuSection> all) {
            List<DayMenuSection> sorted = new ArrayList<>();
            for (DayMenuSection section : all) {
                if (!section.archived) {
                    sorted.add(section);
                }
            }
            Collections.sort(sorted, (a, b) -> Integer.compare(a.sortOrder, b.sortOrder));
            return sorted;
        }
    }
}
