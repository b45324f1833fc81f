/*
 * Builds the dialogs for managing holidays and a subject's own weekly offs, plus the summary lines
 * and month data shown elsewhere in the app. Each public entry point reads or writes through
 * DaysOffRepository on the single WORK thread. It then hops back to the UI thread with
 * runOnUiThread, where it does nothing if the activity is finishing or destroyed. Holiday edits
 * flow from manage to edit, and then to change or delete, which may ask about existing Holiday
 * marks before handing the write to run. Weekly offs flow from chooseSubjectForWeeklyOffs to
 * weeklyOffs and saveWeeklyOffs. Every finishing path calls the caller's done callback, except
 * where the activity is gone or noted otherwise.
 */
package vellero.selfattendance;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vellero.selfattendance.domain.Codes;
import vellero.selfattendance.domain.Holiday;
import vellero.selfattendance.domain.WeeklyOffs;
import vellero.selfattendance.repository.DaysOffRepository;
import vellero.selfattendance.repository.Repositories;
import vellero.selfattendance.repository.WorkTimeRepository;

/**
 * Dialogs for holidays and for a subject's own weekly offs. A holiday can be for all subjects
 * or one.
 */
final class HolidayDialogs {

    /**
     * A single background thread, so every repository read and write queued from these dialogs
     * runs one at a time, in the order it was submitted; a save queued after a load always sees
     * that load finished.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    /**
     * Indexed by a Calendar day constant minus one, because Calendar.SUNDAY is 1 and
     * Calendar.SATURDAY is 7; shortDays keeps only the first three letters of each name.
     */
    private static final String[] DAY_NAMES =
            {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    private HolidayDialogs() {
    }

    /**
     * Parses a yyyy-MM-dd string by fixed character positions, so the input must already have that
     * exact shape or parseInt or substring throws.
     */
    private static Calendar calendar(String isoDate) {
        Calendar c = Calendar.getInstance();
        // Clearing first zeroes the hour, minute, second and millisecond fields, so the result is
        // local midnight and formatting depends only on the date.
        c.clear();
        // The month is taken minus one because Calendar months are zero based: a month field of 01
        // becomes 0.
        c.set(Integer.parseInt(isoDate.substring(0, 4)),
                Integer.parseInt(isoDate.substring(5, 7)) - 1,
                Integer.parseInt(isoDate.substring(8, 10)));
        return c;
    }

    /**
     * Saves a changed holiday, first finding on the background thread which subjects still carry a
     * Holiday mark that the change would leave behind. If that lookup throws, it is treated as
     * finding none, and the save goes ahead without asking.
     */
    private static void change(Activity activity, DaysOffRepository repository, Holiday existing,
                               String name, String isoDate, boolean paid, String subjectId,
                               boolean markNew, Set<Integer> weeklyOffDays, String verifiedNow,
                               Runnable done) {
        WORK.execute(() -> {
            List<String> marksLeft;
            try {
                marksLeft = repository.marksLeftByChange(existing, isoDate, subjectId);
            } catch (RuntimeException e) {
                marksLeft = Collections.emptyList();
            }
            List<String> finalMarksLeft = marksLeft;
            activity.runOnUiThread(() -> {
                if (gone(activity)) {
                    return;
                }
                // No question is asked when there are no leftover marks. None is asked either when
                // attendance is locked (verifiedNow non-null) to a day other than the holiday's
                // old date, because then the marks are passed as not to be cleared (false) anyway.
                if (finalMarksLeft.isEmpty()
                        || verifiedNow != null && !verifiedNow.equals(existing.isoDate)) {
                    run(activity, done, "Saved", () -> repository.changeHoliday(
                            existing.id, name, isoDate, paid, subjectId, markNew,
                            false, weeklyOffDays, verifiedNow));
                    return;
                }
                // Clear and Keep differ only in the boolean passed to changeHoliday. Cancel and
                // back both run done without saving, so the caller still gets control back.
                new AppPrompt(activity)
                        .setIcon(R.drawable.ic_today)
                        .setTitle("Holiday marks")
                        .setMessage(pretty(existing.isoDate) + " is marked Holiday for "
                                + join(finalMarksLeft) + ". Clear those marks? Days marked anything"
                                + " else stay as they are, and notes stay.")
                        .setPositiveButton("Clear the marks", (dialog, which) -> run(activity, done,
                                "Saved", () -> repository.changeHoliday(existing.id, name, isoDate,
                                        paid, subjectId, markNew, true, weeklyOffDays, verifiedNow)))
                        .setNeutralButton("Keep them", (dialog, which) -> run(activity, done,
                                "Saved", () -> repository.changeHoliday(existing.id, name, isoDate,
                                        paid, subjectId, markNew, false, weeklyOffDays, verifiedNow)))
                        .setNegativeButton("Cancel", (dialog, which) -> done.run())
                        .setOnCancelListener(cancelled -> done.run())
                        .show();
            });
        });
    }

    /**
     * Lists every subject with a summary of its weekly offs as of today; tapping one opens
     * weeklyOffs for it. Today is computed on the UI thread before queuing, so the lookup uses the
     * date at the moment the dialog was requested.
     */
    static void chooseSubjectForWeeklyOffs(Activity activity, Runnable done) {
        DaysOffRepository repository = new DaysOffRepository(activity.getApplicationContext());
        String today = today();
        WORK.execute(() -> {
            List<String> subjects;
            Map<String, WeeklyOffs> ownOffs;
            try {
                subjects = Repositories.attendance(activity.getApplicationContext())
                        .getAllSubjectNames();
                ownOffs = repository.subjectsWithOwnWeeklyOffs(today);
            } catch (RuntimeException e) {
                subjects = null;
                ownOffs = null;
            }
            List<String> finalSubjects = subjects;
            Map<String, WeeklyOffs> finalOwnOffs = ownOffs;
            activity.runOnUiThread(() -> {
                if (gone(activity)) {
                    return;
                }
                // Neither toast branch calls done, unlike the Close and cancel paths of the dialog
                // itself.
                if (finalSubjects == null) {
                    Toast.makeText(activity, "Weekly offs per subject aren't available on this"
                            + " phone right now.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (finalSubjects.isEmpty()) {
                    Toast.makeText(activity, "Add a subject in the app first.", Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                // The shared weekly off days are read from AttendanceReminderReceiver on the UI
                // thread, for the intro text only.
                Set<Integer> weeklyOffDays = AttendanceReminderReceiver.getWeeklyOffDays(activity);
                LinearLayout list = PromptParts.box(activity);
                list.addView(PromptParts.intro(activity, "A subject can have weekly offs of its own."
                        + " The others use the weekly offs for all subjects: "
                        + (weeklyOffDays.isEmpty() ? "none" : shortDays(weeklyOffDays)) + "."));
                // The dialog is created before the rows are added, because each row's click
                // listener must dismiss it before opening the per-subject dialog.
                AlertDialog dialog = new AppPrompt(activity)
                        .setIcon(R.drawable.ic_weekly_off)
                        .setTitle("Weekly offs for a subject")
                        .setView(list)
                        .setNegativeButton("Close", (d, which) -> done.run())
                        .setOnCancelListener(cancelled -> done.run())
                        .create();
                for (String subject : finalSubjects) {
                    // The own-offs map is looked up by subject name. A missing entry means the
                    // subject follows the shared weekly offs, and its row gets no Own badge.
                    WeeklyOffs own = finalOwnOffs.get(subject);
                    list.addView(PromptParts.row(activity, initial(subject), subject,
                            own == null ? "Uses the ones for all subjects"
                                    : shortDays(own.offDays) + " · since " + pretty(own.effectiveFrom),
                            own == null ? null : "Own", false, v -> {
                                dialog.dismiss();
                                weeklyOffs(activity, repository, subject, own, done);
                            }));
                }
                dialog.show();
            });
        });
    }

    /**
     * Asks before deleting a holiday and offers to clear its Holiday marks. The lock is read on
     * the UI thread before the background lookup, so the choice reflects the setting at the moment
     * of the request.
     */
    private static void delete(Activity activity, DaysOffRepository repository, Holiday existing,
                               Runnable done) {
        String verifiedNow = lockedToDay(activity);
        WORK.execute(() -> {
            List<String> marksLeft;
            try {
                // A failed lookup becomes an empty list, so the plain delete prompt is shown
                // instead of the clear-marks choice.
                marksLeft = repository.markedHoliday(existing);
            } catch (RuntimeException e) {
                marksLeft = Collections.emptyList();
            }
            List<String> finalMarksLeft = marksLeft;
            activity.runOnUiThread(() -> {
                if (gone(activity)) {
                    return;
                }
                String description = existing.name + " (" + pretty(existing.isoDate) + ")";
                AppPrompt prompt = new AppPrompt(activity)
                        .setIcon(R.drawable.ic_today)
                        .setTitle("Delete holiday")
                        .setNegativeButton("Cancel", (d, which) -> done.run())
                        .setOnCancelListener(cancelled -> done.run());
                // Same rule as in change: marks can only be cleared when attendance is not locked,
                // or when it is locked to the holiday's own date. Otherwise the plain prompt says
                // that existing marks stay because of the lock.
                if (finalMarksLeft.isEmpty()
                        || verifiedNow != null && !verifiedNow.equals(existing.isoDate)) {
                    prompt.setMessage("Delete " + description + "?"
                            + (finalMarksLeft.isEmpty() ? ""
                            : " Its Holiday marks stay: attendance is locked to today."))
                            .setPositiveButton("Delete", (d, which) -> run(activity, done, "Deleted",
                                    () -> repository.deleteHoliday(existing.id, false, verifiedNow)));
                } else {
                    prompt.setMessage("Delete " + description + "? Its day is marked Holiday for "
                                    + join(finalMarksLeft) + ".")
                            .setPositiveButton("Delete and clear the marks", (d, which) ->
                                    run(activity, done, "Deleted", () -> repository.deleteHoliday(
                                            existing.id, true, verifiedNow)))
                            .setNeutralButton("Delete, keep the marks", (d, which) -> run(activity,
                                    done, "Deleted", () -> repository.deleteHoliday(
                                            existing.id, false, verifiedNow)));
                }
                prompt.show();
            });
        });
    }

    /**
     * Shows one form for both adding (existing is null) and changing a holiday. The lists come
     * from manage and supply the subject picker and id-to-name lookup, and done is called once the
     * save or cancel finishes.
     */
    private static void edit(Activity activity, DaysOffRepository repository, Holiday existing,
                             Lists lists, Runnable done) {
        LinearLayout layout = PromptParts.box(activity);

        TextInputLayout nameField = AppPrompt.field(activity, "Name, e.g. Republic Day",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText nameEdit = nameField.getEditText();
        // Input is capped at DaysOffRepository.NAME_MAX characters while typing; placing the
        // cursor at the end lets an edit continue from the existing name.
        nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(DaysOffRepository.NAME_MAX)});
        if (existing != null) {
            nameEdit.setText(existing.name);
            nameEdit.setSelection(nameEdit.length());
        }
        layout.addView(nameField);

        // One-element arrays hold the chosen date and subject, so the picker lambdas can replace
        // the value while the array reference stays effectively final.
        String[] chosenDate = {existing == null ? today() : existing.isoDate};
        TextView dateText = PromptParts.selector(activity, layout, "Date",
                longDate(chosenDate[0]), R.drawable.ic_today);
        dateText.setOnClickListener(v -> pickDate(activity, chosenDate[0], isoDate -> {
            chosenDate[0] = isoDate;
            dateText.setText(longDate(isoDate));
        }));

        String[] chosenSubject = {existing == null || existing.subjectId == null ? null
                : lists.subjectNamesById.get(existing.subjectId)};
        TextView subjectText = PromptParts.selector(activity, layout, "For",
                chosenSubject[0] == null ? "All subjects" : chosenSubject[0]);
        subjectText.setOnClickListener(v -> {
            List<String> options = new ArrayList<>();
            options.add("All subjects");
            options.addAll(lists.subjects);
            // If the current choice is no longer among the subject names, indexOf gives -1 and
            // Math.max turns it into 0, so the picker opens with All subjects checked.
            int checked = chosenSubject[0] == null ? 0
                    : Math.max(0, options.indexOf(chosenSubject[0]));
            new AppPrompt(activity)
                    .setTitle("Holiday for")
                    .setSingleChoiceItems(options.toArray(new String[0]), checked, (dialog, which) -> {
                        // Index 0 is the All subjects entry and maps to null; any other index maps
                        // to the subject name at that position in options.
                        chosenSubject[0] = which == 0 ? null : options.get(which);
                        subjectText.setText(chosenSubject[0] == null ? "All subjects" : chosenSubject[0]);
                        dialog.dismiss();
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });

        layout.addView(PromptParts.label(activity, "Pay"));
        RadioGroup payGroup = new RadioGroup(activity);
        payGroup.setOrientation(RadioGroup.HORIZONTAL);
        payGroup.setPadding(AppPrompt.dp(activity, 4), 0, AppPrompt.dp(activity, 4), 0);
        RadioButton paidButton = SalaryDialogs.radio(activity, "Paid");
        RadioButton unpaidButton = SalaryDialogs.radio(activity, "Unpaid");
        RadioGroup.LayoutParams gap = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        gap.setMarginEnd(AppPrompt.dp(activity, 24));
        payGroup.addView(paidButton, gap);
        payGroup.addView(unpaidButton);
        (existing == null || existing.paid ? paidButton : unpaidButton).setChecked(true);
        layout.addView(payGroup);

        // On by default. For a new holiday it asks to mark the day; for a change it applies only
        // to the new day or subjects.
        CheckBox markNew = AppPrompt.checkBox(activity, null);
        markNew.setText(existing == null ? "Mark the day Holiday where nothing is marked"
                : "If the day or subjects change, mark the new day Holiday where nothing is marked");
        markNew.setChecked(true);
        layout.addView(markNew);
        // The lock sentence is decided once, when the form is built; the lock itself is read again
        // when Save is tapped.
        layout.addView(PromptParts.note(activity, "A day already marked (present, absent, leave...)"
                + " is never changed, and a weekly off isn't marked."
                + (locked(activity) ? " Attendance is locked to today, so only today can be marked."
                : "")));

        AppPrompt prompt = new AppPrompt(activity)
                .setIcon(R.drawable.ic_today)
                .setTitle(existing == null ? "Add a holiday" : "Change holiday")
                .setView(layout)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", (d, which) -> done.run())
                .setOnCancelListener(cancelled -> done.run());
        if (existing != null) {
            // Delete leaves this form and hands the same done to delete, which runs it after the
            // delete or its own cancel.
            prompt.setNeutralButton("Delete", (d, which) -> delete(activity, repository, existing, done));
        }
        AlertDialog dialog = prompt.create();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = nameEdit.getText().toString();
            // Only whitespace counts as empty; the name is passed on untrimmed.
            if (name.trim().isEmpty()) {
                nameField.setError("Enter a name");
                return;
            }
            dialog.dismiss();
            String isoDate = chosenDate[0];
            String subjectId = chosenSubject[0];
            boolean paid = paidButton.isChecked();
            boolean markIt = markNew.isChecked();
            // The weekly off days and the lock are read at the moment of saving, not when the form
            // opened, so changes made meanwhile are respected.
            Set<Integer> weeklyOffDays = AttendanceReminderReceiver.getWeeklyOffDays(activity);
            String verifiedNow = lockedToDay(activity);
            // A new holiday is saved directly, while a change goes through change, which may first
            // ask about Holiday marks left on the old day.
            if (existing == null) {
                run(activity, done, "Saved", () -> repository.addHoliday(
                        name, isoDate, paid, subjectId, markIt, weeklyOffDays, verifiedNow));
            } else {
                change(activity, repository, existing, name, isoDate, paid, subjectId,
                        markIt, weeklyOffDays, verifiedNow, done);
            }
        });
        dialog.show();
    }

    /**
     * Returns a display label for whom a holiday applies to. A null subjectId means all subjects,
     * and an id missing from the names map falls back to the generic "a subject".
     */
    private static String forWhom(Holiday holiday, Map<String, String> names) {
        if (holiday.subjectId == null) {
            return "all subjects";
        }
        String name = names.get(holiday.subjectId);
        return name == null ? "a subject" : name;
    }

    /**
     * True once the activity is finishing or destroyed; every UI callback here checks it so no
     * toast or dialog is shown on a dead activity.
     */
    private static boolean gone(Activity activity) {
        return activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Builds one list row with a two-line badge of day number and upper-cased short month. The
     * detail line joins date, audience and pay, for example "Fri, 3 May 2024 · All subjects ·
     * Paid"; past rows are passed on to the row builder flagged as past.
     */
    private static View holidayRow(Activity activity, Holiday holiday, Lists lists, boolean past,
                                   View.OnClickListener onClick) {
        Calendar calendar = calendar(holiday.isoDate);
        String month = new SimpleDateFormat("MMM", Locale.getDefault())
                .format(calendar.getTime()).toUpperCase(Locale.getDefault());
        String detail = longDate(holiday.isoDate) + " · "
                + (holiday.subjectId == null ? "All subjects" : forWhom(holiday, lists.subjectNamesById))
                + " · " + (holiday.paid ? "Paid" : "Unpaid");
        return PromptParts.row(activity,
                PromptParts.twoLines(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), month),
                holiday.name, detail, null, past, onClick);
    }

    /**
     * Returns the first code point, upper-cased, for a row badge. Using a code point keeps a
     * character outside the basic plane whole; null or blank text gives "?".
     */
    private static String initial(String text) {
        String trimmed = text == null ? "" : text.trim();
        if (trimmed.isEmpty()) {
            return "?";
        }
        return new String(Character.toChars(trimmed.codePointAt(0)))
                .toUpperCase(Locale.getDefault());
    }

    /**
     * Joins items with ", " and no leading separator; an empty list gives an empty string.
     */
    private static String join(List<String> items) {
        StringBuilder builder = new StringBuilder();
        for (String item : items) {
            builder.append(builder.length() == 0 ? "" : ", ").append(item);
        }
        return builder.toString();
    }

    /** Loads one month's holidays and weekly offs for the calendar, off the main thread. */
    static void loadMonth(Activity activity, String subjectKey, Calendar month, MonthShown done) {
        // Calendar months are zero based, so one is added to hand the repository a month from 1 to
        // 12.
        int year = month.get(Calendar.YEAR);
        int monthOfYear = month.get(Calendar.MONTH) + 1;
        // The shared weekly off days and the repository are prepared on the calling thread; only
        // the month query runs on WORK.
        Set<Integer> weeklyOffDays = AttendanceReminderReceiver.getWeeklyOffDays(activity);
        DaysOffRepository repository = new DaysOffRepository(activity.getApplicationContext());
        WORK.execute(() -> {
            DaysOffRepository.Month loaded = null;
            try {
                loaded = repository.month(subjectKey, year, monthOfYear, weeklyOffDays);
            } catch (RuntimeException ignored) {
                // Nothing is shown for this month.
            }
            DaysOffRepository.Month finalLoaded = loaded;
            activity.runOnUiThread(() -> {
                if (finalLoaded != null && !gone(activity)) {
                    done.loaded(finalLoaded);
                }
            });
        });
    }

    /**
     * Reads the lock_status flag from the private settings preferences; it defaults to false when
     * it was never set.
     */
    private static boolean locked(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("lock_status", false);
    }

    /**
     * Gives today's date when attendance is locked, else null. The value is passed to the
     * repository as verifiedNow and compared with holiday dates in change and delete.
     */
    private static String lockedToDay(Context context) {
        return locked(context) ? today() : null;
    }

    /**
     * Formats with the default locale's names, for example "Sun, 5 Jan 2025" in English.
     */
    private static String longDate(String isoDate) {
        return new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault())
                .format(calendar(isoDate).getTime());
    }

    /** Lists the holidays, coming up and past, with a row to add one. */
    static void manage(Activity activity, Runnable done) {
        // Builds the repository on the UI thread from the application context, so the background
        // work does not hold on to the activity just to reach storage.
        DaysOffRepository repository = new DaysOffRepository(activity.getApplicationContext());
        WORK.execute(() -> {
            // All three lists are filled together; any exception discards the whole object, so the
            // dialog never shows holidays without the subject names.
            Lists lists = new Lists();
            try {
                lists.holidays = repository.holidays();
                lists.subjectNamesById = repository.subjectNames();
                lists.subjects = Repositories.attendance(activity.getApplicationContext())
                        .getAllSubjectNames();
            } catch (RuntimeException e) {
                lists = null;
            }
            Lists finalLists = lists;
            activity.runOnUiThread(() -> {
                if (gone(activity)) {
                    return;
                }
                if (finalLists == null) {
                    Toast.makeText(activity, "Holidays aren't available on this phone right now.",
                            Toast.LENGTH_SHORT).show();
                    done.run();
                    return;
                }
                // Passed to edit as its done callback, so after an add, change or delete the
                // holiday list reopens with fresh data and still ends with the caller's done.
                Runnable back = () -> manage(activity, done);
                LinearLayout list = PromptParts.box(activity);
                list.addView(PromptParts.intro(activity, "A holiday shows on the calendar, the daily"
                        + " reminder skips it, and no work is required on it. It can be for all"
                        + " subjects or one."));
                // Created before the rows because each row's listener dismisses this dialog before
                // opening the editor.
                AlertDialog dialog = new AppPrompt(activity)
                        .setIcon(R.drawable.ic_today)
                        .setTitle("Holidays")
                        .setView(list)
                        .setNegativeButton("Close", (d, which) -> done.run())
                        .setOnCancelListener(cancelled -> done.run())
                        .create();
                list.addView(PromptParts.addRow(activity, "Add a holiday",
                        v -> {
                            dialog.dismiss();
                            edit(activity, repository, null, finalLists, back);
                        }));
                if (finalLists.holidays.isEmpty()) {
                    list.addView(PromptParts.empty(activity, R.drawable.ic_today, "No holidays yet"));
                    dialog.show();
                    return;
                }
                String today = today();
                List<Holiday> upcoming = new ArrayList<>();
                List<Holiday> past = new ArrayList<>();
                for (Holiday holiday : finalLists.holidays) {
                    (holiday.isoDate.compareTo(today) >= 0 ? upcoming : past).add(holiday);
                }
                // Upcoming holidays are listed soonest first and past ones most recent first, so
                // the dates nearest today sit next to each other under the two labels.
                Collections.sort(upcoming, (a, b) -> a.isoDate.compareTo(b.isoDate));
                Collections.sort(past, (a, b) -> b.isoDate.compareTo(a.isoDate));
                if (!upcoming.isEmpty()) {
                    list.addView(PromptParts.label(activity, "Coming up"));
                    for (Holiday holiday : upcoming) {
                        list.addView(holidayRow(activity, holiday, finalLists, false,
                                v -> {
                                    dialog.dismiss();
                                    edit(activity, repository, holiday, finalLists, back);
                                }));
                    }
                }
                if (!past.isEmpty()) {
                    list.addView(PromptParts.label(activity, "Past"));
                    for (Holiday holiday : past) {
                        list.addView(holidayRow(activity, holiday, finalLists, true,
                                v -> {
                                    dialog.dismiss();
                                    edit(activity, repository, holiday, finalLists, back);
                                }));
                    }
                }
                dialog.show();
            });
        });
    }

    /**
     * Turns a save outcome into toast text. A null outcome means the operation threw or returned
     * nothing, and a set problem picks a fixed sentence. Otherwise the success word gets counts
     * appended: "Saved" with marked 2 and cleared 1 becomes "Saved, marked Holiday for 2 subjects,
     * cleared 1 Holiday mark."
     */
    static String message(DaysOffRepository.Saved outcome, String success) {
        if (outcome == null) {
            return "Couldn't save the holiday. Please try again.";
        }
        if (outcome.problem != null) {
            switch (outcome.problem) {
                case NAME_EMPTY:
                    return "Enter a name of 1 to 40 characters.";
                case NOT_FOUND:
                    return "That holiday no longer exists.";
                case DATE_TAKEN:
                    return "That day already has a holiday for the same subjects.";
                case NOT_READY:
                    return "This subject is still being set up. Please try again in a few seconds.";
                // UNAVAILABLE and any problem value not listed share one text.
                case UNAVAILABLE:
                default:
                    return "Holidays aren't available on this phone right now.";
            }
        }
        StringBuilder message = new StringBuilder(success);
        if (outcome.marked > 0) {
            message.append(", marked Holiday for ").append(outcome.marked)
                    .append(outcome.marked == 1 ? " subject" : " subjects");
        }
        if (outcome.cleared > 0) {
            message.append(", cleared ").append(outcome.cleared)
                    .append(outcome.cleared == 1 ? " Holiday mark" : " Holiday marks");
        }
        message.append('.');
        // Added after the period as a separate sentence whenever the repository reports the lock
        // limited what was marked.
        if (outcome.locked) {
            message.append(" Attendance is locked to today, so other days were left as they are.");
        }
        return message.toString();
    }

    /**
     * Produces the settings summary line for per-subject weekly offs. The fallback text is set
     * before the read, so any failure leaves the "not available" wording; a success lists each
     * subject with its short day names, for example "Own weekly offs: Maths (Sun, Sat) (tap to
     * change)".
     */
    static void ownWeeklyOffsSummary(Activity activity, Summary done) {
        DaysOffRepository repository = new DaysOffRepository(activity.getApplicationContext());
        String today = today();
        WORK.execute(() -> {
            String summary = "A subject's own weekly offs: not available on this phone right now";
            try {
                Map<String, WeeklyOffs> ownOffs = repository.subjectsWithOwnWeeklyOffs(today);
                StringBuilder subjects = new StringBuilder();
                for (Map.Entry<String, WeeklyOffs> entry : ownOffs.entrySet()) {
                    subjects.append(subjects.length() == 0 ? "" : ", ").append(entry.getKey())
                            .append(" (").append(shortDays(entry.getValue().offDays)).append(')');
                }
                summary = ownOffs.isEmpty() ? "A subject's own weekly offs: none (tap to set)"
                        : "Own weekly offs: " + subjects + " (tap to change)";
            } catch (RuntimeException ignored) {
                // The summary says they aren't available.
            }
            String finalSummary = summary;
            activity.runOnUiThread(() -> {
                if (!gone(activity)) {
                    done.shown(finalSummary);
                }
            });
        });
    }

    /**
     * Formats a yyyy-MM-dd date for messages in the default locale, for example "5 Jan 2025".
     */
    static String pretty(String isoDate) {
        return new SimpleDateFormat("d MMM yyyy", Locale.getDefault())
                .format(calendar(isoDate).getTime());
    }

    /**
     * Opens a date picker starting on the given ISO date and reports the chosen date in the same
     * format.
     */
    private static void pickDate(Activity activity, String isoDate, Picked picked) {
        int year = Integer.parseInt(isoDate.substring(0, 4));
        int month = Integer.parseInt(isoDate.substring(5, 7)) - 1;
        int day = Integer.parseInt(isoDate.substring(8, 10));
        new DatePickerDialog(activity, (picker, y, m, d) -> {
            // The picker's month is zero based, hence m + 1. Locale.US keeps the digits ASCII
            // whatever the device language, so the string matches the fixed-position parsing in
            // calendar.
            String isoDate2 = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d);
            // Only a date that passes Codes.isValidIsoDate reaches the callback; otherwise the
            // pick is dropped and the previous choice stays.
            if (Codes.isValidIsoDate(isoDate2)) {
                picked.picked(isoDate2);
            }
        }, year, month, day).show();
    }

    /**
     * Runs a repository write on WORK, then shows its message as a long toast and calls done. If
     * the activity is gone by then, neither the toast nor done happens.
     */
    private static void run(Activity activity, Runnable done, String success, Op op) {
        WORK.execute(() -> {
            DaysOffRepository.Saved outcome = null;
            try {
                outcome = op.run();
            } catch (RuntimeException ignored) {
                // Reported below like any failed save.
            }
            DaysOffRepository.Saved finalOutcome = outcome;
            activity.runOnUiThread(() -> {
                if (gone(activity)) {
                    return;
                }
                Toast.makeText(activity, message(finalOutcome, success), Toast.LENGTH_LONG).show();
                done.run();
            });
        });
    }

    /**
     * Runs a weekly-offs write on WORK. A null problem means success; an exception is reported as
     * UNAVAILABLE, and only NOT_READY gets its own wording.
     */
    private static void saveWeeklyOffs(Activity activity, Runnable done, Rule rule) {
        WORK.execute(() -> {
            DaysOffRepository.Problem problem;
            try {
                problem = rule.save();
            } catch (RuntimeException e) {
                problem = DaysOffRepository.Problem.UNAVAILABLE;
            }
            DaysOffRepository.Problem finalProblem = problem;
            activity.runOnUiThread(() -> {
                if (gone(activity)) {
                    return;
                }
                Toast.makeText(activity, finalProblem == null ? "Saved"
                        : finalProblem == DaysOffRepository.Problem.NOT_READY
                        ? "This subject is still being set up. Please try again in a few seconds."
                        : "Weekly offs per subject aren't available on this phone right now.",
                        Toast.LENGTH_SHORT).show();
                done.run();
            });
        });
    }

    /**
     * Lists the days in the fixed order Sunday to Saturday, whatever the set's own order. For
     * example {Calendar.SATURDAY, Calendar.SUNDAY} gives "Sun, Sat"; values outside 1 to 7 are
     * ignored, and an empty set gives "no day off".
     */
    private static String shortDays(Set<Integer> calendarDays) {
        if (calendarDays.isEmpty()) {
            return "no day off";
        }
        StringBuilder names = new StringBuilder();
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            if (calendarDays.contains(day)) {
                names.append(names.length() == 0 ? "" : ", ").append(DAY_NAMES[day - 1], 0, 3);
            }
        }
        return names.toString();
    }

    /**
     * Produces the settings summary for holidays. It counts holidays dated today or later and
     * names the first such one in the order the repository returns them, for example "Holidays:
     * next X on 5 Jan 2025 (2 coming up) (tap to manage)".
     */
    static void summary(Activity activity, Summary done) {
        DaysOffRepository repository = new DaysOffRepository(activity.getApplicationContext());
        String today = today();
        WORK.execute(() -> {
            String summary;
            try {
                List<Holiday> holidays = repository.holidays();
                Holiday next = null;
                int coming = 0;
                for (Holiday holiday : holidays) {
                    if (holiday.isoDate.compareTo(today) >= 0) {
                        coming++;
                        if (next == null) {
                            next = holiday;
                        }
                    }
                }
                // Three cases: no holidays at all, holidays that are all in the past (the total
                // count is shown), or at least one coming up.
                summary = holidays.isEmpty() ? "Holidays: none (tap to add)"
                        : next == null ? "Holidays: " + holidays.size()
                        + ", none coming up (tap to manage)"
                        : "Holidays: next " + next.name + " on " + pretty(next.isoDate)
                        + (coming > 1 ? " (" + coming + " coming up)" : "") + " (tap to manage)";
            } catch (RuntimeException e) {
                summary = "Holidays: not available on this phone right now";
            }
            String finalSummary = summary;
            activity.runOnUiThread(() -> {
                if (!gone(activity)) {
                    done.shown(finalSummary);
                }
            });
        });
    }

    /**
     * Today's date as an ISO string in the device's default time zone, so every "today" comparison
     * here uses local days.
     */
    private static String today() {
        return WorkTimeRepository.isoDate(System.currentTimeMillis(), TimeZone.getDefault());
    }

    /**
     * Edits one subject's own weekly offs. The day grid starts from the subject's own days, or
     * from the shared days when it has none. Saving stores the picked days from the chosen start
     * date, and the link (shown only when own days exist) stores null days from that date instead.
     */
    private static void weeklyOffs(Activity activity, DaysOffRepository repository, String subjectId,
                                   WeeklyOffs existing, Runnable done) {
        Set<Integer> allSubjects = AttendanceReminderReceiver.getWeeklyOffDays(activity);
        // When the subject has no own weekly offs, the shared days are preselected so that saving
        // unchanged copies them.
        Set<Integer> shown = existing == null ? allSubjects : existing.offDays;

        LinearLayout layout = PromptParts.box(activity);
        layout.addView(PromptParts.intro(activity, existing == null
                ? "Uses the weekly offs for all subjects (" + (allSubjects.isEmpty() ? "none"
                : shortDays(allSubjects)) + "). Tap the days that are off for this subject."
                : "Its own weekly offs since " + pretty(existing.effectiveFrom)
                + (existing.effectiveTo == null ? "" : ", until " + pretty(existing.effectiveTo))
                + ". Tap a day to change it."));
        layout.addView(PromptParts.label(activity, "Off days"));
        PromptParts.Days days = new PromptParts.Days(activity, shown);
        layout.addView(days.view);

        String today = today();
        // The start date defaults to today, and the same array is read by both Save and the link,
        // so a date picked first applies to either.
        String[] chosenDate = {today};
        TextView dateText = PromptParts.selector(activity, layout, "Applies from",
                longDate(today), R.drawable.ic_today);
        dateText.setOnClickListener(v -> pickDate(activity, chosenDate[0], isoDate -> {
            chosenDate[0] = isoDate;
            dateText.setText(longDate(isoDate));
        }));
        layout.addView(PromptParts.note(activity, "The calendar, the reminder and the required work"
                + " follow them. Days before this keep theirs."));

        TextView usePersonal = null;
        if (existing != null) {
            usePersonal = PromptParts.link(activity,
                    "Use the weekly offs for all subjects instead");
            layout.addView(usePersonal);
        }
        AlertDialog dialog = new AppPrompt(activity)
                .setIcon(R.drawable.ic_weekly_off)
                .setTitle("Weekly offs for " + subjectId)
                .setView(layout)
                .setPositiveButton("Save", (d, which) -> {
                    // The picked days and date are captured on the UI thread before queuing, so
                    // the background write does not touch the views.
                    Set<Integer> picked = days.selected();
                    String from = chosenDate[0];
                    saveWeeklyOffs(activity, done, () -> repository.setOwnWeeklyOffs(
                            subjectId, picked, from));
                })
                .setNegativeButton("Cancel", (d, which) -> done.run())
                .setOnCancelListener(cancelled -> done.run())
                .create();
        if (usePersonal != null) {
            // The link is wired after create because its listener must dismiss the dialog, just as
            // the rows in chooseSubjectForWeeklyOffs do.
            usePersonal.setOnClickListener(v -> {
                dialog.dismiss();
                String from = chosenDate[0];
                saveWeeklyOffs(activity, done, () -> repository.setOwnWeeklyOffs(
                        subjectId, null, from));
            });
        }
        dialog.show();
    }

    /** Receives a loaded month for the calendar. */
    interface MonthShown {
        void loaded(DaysOffRepository.Month month);
    }

    /** Receives a summary line once it is known. */
    interface Summary {
        void shown(String summary);
    }

    /**
     * A holiday write handed to run; it is executed on WORK and its result is turned into a toast
     * by message.
     */
    interface Op {
        DaysOffRepository.Saved run();
    }

    /**
     * Receives a date string that has already passed Codes.isValidIsoDate.
     */
    interface Picked {
        void picked(String isoDate);
    }

    /**
     * A weekly-offs write handed to saveWeeklyOffs; returning null means it succeeded.
     */
    interface Rule {
        DaysOffRepository.Problem save();
    }

    /**
     * Filled together by manage. subjectNamesById maps a subject id to its name for display, and subjects
     * lists the names offered in the picker.
     */
    private static final class Lists {
        /**
         * Every holiday from the repository, in its order; manage splits and sorts them for
         * display.
         */
        List<Holiday> holidays;
        List<String> subjects;
        Map<String, String> subjectNamesById;
    }
}
