/*
 * Lets the user choose a short symbol that a calendar day shows instead of the note dot, stored
 * per subject, date and period. attach inserts a tappable row into an existing dialog's
 * LinearLayout that shows the current mark and opens pick. pick shows a prompt with a text field,
 * suggestion chips and live validation through NoteMark.check, and hands a valid mark, or null for
 * the dot, to its callback. A picked mark is saved at once when the day already has a note;
 * otherwise it is kept in memory and handled when the parent dialog is dismissed. read and save
 * wrap the database calls, so a failure becomes a null result or a toast.
 */
package vellero.selfattendance;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import vellero.selfattendance.data.SubjectDBHandler;
import vellero.selfattendance.domain.NoteMark;
import vellero.selfattendance.repository.Repositories;

/** The symbol a day note leaves on the calendar, in place of the note dot. */
final class NoteMarkDialog {

    /**
     * These are the chips shown in pick; tapping one only fills the text field, so a chip still
     * goes through the same check as typed text.
     */
    static final String[] SUGGESTED = {"🏠", "🏢", "📚", "✈️", "🎉", "🤒", "⭐", "❗", "WFH", "Exam"};

    interface Picked {
        /** The chosen mark, or null for the plain dot. Only called when valid. */
        void mark(String mark);
    }

    private NoteMarkDialog() {}

    /** The row that shows the current mark and opens {@link #pick} on tap. */
    static void attach(Activity activity, View anchor, AlertDialog parent,
                       String subject, String attendedDate, String period, Runnable refresh) {
        // The row can only be inserted into a LinearLayout; for any other anchor the parent dialog
        // is left untouched.
        if (!(anchor instanceof LinearLayout)) {
            return;
        }
        // Any failure here leaves the parent dialog as it was, without the row.
        try {
            // selected holds the last picked mark and changed says whether it is still unsaved.
            // Both are one-element arrays so the click and dismiss listeners can update them.
            String[] selected = {null};
            final boolean[] changed = {false};
            // The stored mark is read once here and is used to seed the row and the picker
            // whenever no unsaved pick is pending.
            String original = read(activity, subject, attendedDate, period);

            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(AppPrompt.dp(activity, 48));
            row.setClickable(true);
            row.setFocusable(true);
            TypedValue ripple = new TypedValue();
            // The ripple background is set only when the theme attribute resolves to a non-zero
            // resource id.
            if (activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)
                    && ripple.resourceId != 0) {
                row.setBackgroundResource(ripple.resourceId);
            }

            TextView label = new TextView(activity);
            label.setText("Calendar indicator");
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            label.setTypeface(AppPrompt.font(activity));
            label.setTextColor(ContextCompat.getColor(activity, R.color.text_secondary));
            // The label gets width 0 and weight 1, so it takes the free space and pushes the value
            // to the end of the row.
            row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            TextView value = new TextView(activity);
            value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            value.setTypeface(AppPrompt.font(activity), Typeface.BOLD);
            value.setTextColor(ContextCompat.getColor(activity, R.color.text_primary));
            // The drop-down arrow is drawn at the end side of the value text.
            value.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, R.drawable.ic_arrow_drop_down, 0);
            row.addView(value, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            show(row, value, NoteMark.shown(original));

            LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int inset = AppPrompt.dp(activity, 20);
            margins.setMargins(inset, 0, inset, AppPrompt.dp(activity, 8));
            LinearLayout holder = (LinearLayout) anchor;
            // The row goes in at index 3, or at the end when the holder has fewer children; with 2
            // children it lands at index 2.
            holder.addView(row, Math.min(3, holder.getChildCount()), margins);

            // The picker opens on the unsaved pick when there is one, else on the stored mark as
            // NoteMark.shown presents it.
            row.setOnClickListener(v -> pick(activity, changed[0] ? selected[0] : NoteMark.shown(original), mark -> {
                selected[0] = mark;
                changed[0] = true;
                show(row, value, mark);
                // The mark is stored right away only when the day already has a note.
                if (hasNote(subject, attendedDate, period)) {
                    save(activity, subject, attendedDate, period, mark);
                    // Clearing changed after an immediate save stops the dismiss listener from
                    // writing the same mark again.
                    changed[0] = false;
                    if (refresh != null) {
                        refresh.run();
                    }
                }
            }));

            // On dismiss, store a mark picked before the day had a note, or clear a
            // stored mark from a day that no longer has a note.
            parent.setOnDismissListener(dialog -> {
                // The note is checked again at dismissal, because it may have been added or
                // emptied in the parent dialog since the mark was picked.
                try {
                    boolean noted = hasNote(subject, attendedDate, period);
                    if (noted && changed[0]) {
                        save(activity, subject, attendedDate, period, selected[0]);
                        if (refresh != null) {
                            refresh.run();
                        }
                    } else if (!noted && read(activity, subject, attendedDate, period) != null) {
                        save(activity, subject, attendedDate, period, null);
                    }
                } catch (RuntimeException ignored) {
                }
            });
        } catch (RuntimeException ignored) {
            // The note box and its dot survive a broken extra.
        }
    }

    /**
     * A note that is only whitespace counts as no note.
     */
    private static boolean hasNote(String subject, String attendedDate, String period) {
        String note = Repositories.attendance().getNote(subject, attendedDate, period);
        return note != null && !note.trim().isEmpty();
    }

    /**
     * Returns the dialog already shown. current seeds the field, where null means empty. Save
     * passes a mark only when it passes the check, Use dot passes null, and Cancel calls nothing.
     */
    static AlertDialog pick(Activity activity, String current, Picked picked) {
        LinearLayout box = PromptParts.box(activity);

        box.addView(PromptParts.intro(activity, "Shown on this day in the calendar in place of the note dot."));

        TextView preview = new TextView(activity);
        preview.setGravity(Gravity.CENTER);
        preview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        preview.setTextColor(ContextCompat.getColor(activity, R.color.text_primary));
        preview.setMinHeight(AppPrompt.dp(activity, 40));
        box.addView(preview, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        EditText indicator = new EditText(activity);
        indicator.setSingleLine(true);
        // The no-suggestions flag keeps the keyboard from proposing words while the user enters a
        // short symbol.
        indicator.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        indicator.setImeOptions(EditorInfo.IME_ACTION_DONE);
        indicator.setHint("e.g. 🏠 or WFH");
        indicator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        indicator.setTextColor(ContextCompat.getColor(activity, R.color.text_primary));
        indicator.setBackgroundResource(R.drawable.edit_text_background);
        int inset = AppPrompt.dp(activity, 12);
        indicator.setPadding(inset, AppPrompt.dp(activity, 10), inset, AppPrompt.dp(activity, 10));
        indicator.setContentDescription("Indicator: an emoji or up to 5 characters");
        LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int side = AppPrompt.dp(activity, 8);
        fill.setMargins(side, 0, side, 0);
        box.addView(indicator, fill);

        TextView hint = PromptParts.note(activity, "An emoji or up to 5 characters.");
        box.addView(hint);

        // The chips sit in a horizontal scroller, so any that run past the dialog's width can
        // still be reached. The scroll bar is hidden.
        HorizontalScrollView suggestions = new HorizontalScrollView(activity);
        suggestions.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = new LinearLayout(activity);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        suggestions.addView(chips);
        for (String suggestion : SUGGESTED) {
            TextView chip = PromptParts.link(activity, suggestion);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            chip.setMinWidth(AppPrompt.dp(activity, 44));
            chip.setMinHeight(AppPrompt.dp(activity, 44));
            chip.setGravity(Gravity.CENTER);
            chip.setContentDescription("Use " + suggestion);
            chip.setOnClickListener(v -> {
                indicator.setText(suggestion);
                indicator.setSelection(indicator.length());
            });
            chips.addView(chip);
        }
        box.addView(suggestions);

        AppPrompt prompt = new AppPrompt(activity)
                .setTitle("Calendar indicator")
                .setIcon(R.drawable.ic_note)
                .setView(box)
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Use dot", (d, w) -> picked.mark(null))
                .setPositiveButton("Save", (d, w) -> {
                    // The text is checked again on Save, and the callback is skipped when the
                    // check reports a problem.
                    NoteMark.Checked chosen = NoteMark.check(indicator.getText().toString());
                    if (chosen.problem == null) {
                        picked.mark(chosen.mark);
                    }
                });
        AlertDialog dialog = prompt.create();

        int gray = ContextCompat.getColor(activity, R.color.text_secondary);
        int red = ContextCompat.getColor(activity, R.color.absent);
        // validate enables Save and shows it at full opacity only when the check finds no problem.
        // An invalid entry dims Save to 40%, shows the problem in red and blanks the preview. A
        // valid empty entry shows "•" and says that the dot will show.
        Runnable validate = () -> {
            NoteMark.Checked chosen = NoteMark.check(indicator.getText().toString());
            // getButton can return null while the dialog is not yet shown, so the button is only
            // touched when it exists.
            Button save = prompt.getButton(DialogInterface.BUTTON_POSITIVE);
            if (save != null) {
                save.setEnabled(chosen.problem == null);
                save.setAlpha(chosen.problem == null ? 1f : 0.4f);
            }
            if (chosen.problem != null) {
                hint.setText(chosen.problem);
                hint.setTextColor(red);
                preview.setText("");
            } else {
                hint.setText(chosen.mark == null
                        ? "Empty: the dot shows."
                        : "An emoji or up to 5 characters.");
                hint.setTextColor(gray);
                preview.setText(chosen.mark == null ? "•" : chosen.mark);
            }
            preview.setContentDescription(chosen.mark == null ? "Preview: dot" : "Preview: " + chosen.mark);
        };
        indicator.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                validate.run();
            }
        });
        // Setting the text runs the watcher before the dialog has buttons, so Save's state is not
        // set yet at this point.
        indicator.setText(current == null ? "" : current);
        indicator.setSelection(indicator.length());
        dialog.show();
        // This second run, after show, is the first one that can enable or disable Save for the
        // prefilled text.
        validate.run();
        return dialog;
    }

    /**
     * Any runtime failure is read as null, which callers treat the same as having no stored mark.
     */
    private static String read(Activity activity, String subject, String attendedDate, String period) {
        try {
            return SubjectDBHandler.getInstance(activity).noteMark(subject, attendedDate, period);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A failed write shows a toast and leaves the in-memory state as it was. putDayNoteMark takes
     * period first, unlike the other calls in this class.
     */
    private static void save(Activity activity, String subject, String attendedDate, String period, String mark) {
        try {
            SubjectDBHandler.getInstance(activity).putDayNoteMark(period, subject, attendedDate, mark);
        } catch (RuntimeException e) {
            Toast.makeText(activity, "Couldn't save the indicator. Please try again.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null mark is shown as "Dot", and the row's content description repeats the mark for screen
     * readers.
     */
    private static void show(View row, TextView value, String mark) {
        value.setText(mark == null ? "Dot" : mark);
        row.setContentDescription("Calendar indicator, " + (mark == null ? "dot" : mark) + ". Change");
    }
}
