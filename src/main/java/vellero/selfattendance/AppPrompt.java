/*
 * Builds a custom-styled dialog through setters that mirror AlertDialog.Builder and return this
 * for chaining. create() lays out a vertical panel: an optional centred title with icon, a
 * scrollable area holding the message, a custom view and one of plain rows, checkboxes or radio
 * buttons, then a row of up to three buttons. It wraps that panel in an AlertDialog with a
 * transparent window background. The dialog is built once and cached, so every setter must be
 * called before the first create() or show(). Static helpers for text fields, hints, checkboxes,
 * radio buttons, the font and dp conversion share the same styling.
 */
package vellero.selfattendance;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

/** Small AlertDialog-compatible popup for message, list, choice, and button-only use. */
final class AppPrompt {
    private final Context context;
    private CharSequence title, message;
    private int icon;
    private View view;
    /**
     * Kept after create() so changeIcon can update the title that is already shown.
     */
    private TextView titleView;
    private CharSequence[] items;
    private boolean[] checkedItems;
    /**
     * Index of the preselected radio button; -1, like any out-of-range value, selects none.
     */
    private int checkedItem = -1;
    private boolean singleChoice;
    private DialogInterface.OnClickListener itemsListener;
    private DialogInterface.OnMultiChoiceClickListener multiListener;
    /**
     * Index 0 is neutral, 1 is negative and 2 is positive. The same order places the buttons left
     * to right.
     */
    private final CharSequence[] buttonText = new CharSequence[3];
    private final DialogInterface.OnClickListener[] buttonListener =
            new DialogInterface.OnClickListener[3];
    private final Button[] buttons = new Button[3];
    private boolean cancelable = true;
    private DialogInterface.OnCancelListener onCancel;
    private DialogInterface.OnDismissListener onDismiss;
    /**
     * Built on the first create() and returned unchanged afterwards.
     */
    private AlertDialog dialog;

    AppPrompt(Context context) { this.context = context; }

    AppPrompt setTitle(CharSequence title) { this.title = title; return this; }
    AppPrompt setIcon(int icon) { this.icon = icon; return this; }
    AppPrompt setMessage(CharSequence message) { this.message = message; return this; }
    AppPrompt setView(View view) { this.view = view; return this; }
    AppPrompt setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }
    AppPrompt setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.onCancel = listener; return this;
    }
    AppPrompt setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.onDismiss = listener; return this;
    }
    AppPrompt setItems(CharSequence[] items,
                       final DialogInterface.OnClickListener listener) {
        this.items = items;
        this.itemsListener = listener;
        this.singleChoice = false;
        return this;
    }
    AppPrompt setSingleChoiceItems(CharSequence[] items, int checked,
                                   final DialogInterface.OnClickListener listener) {
        this.items = items;
        this.itemsListener = listener;
        this.singleChoice = true;
        this.checkedItem = checked;
        return this;
    }
    AppPrompt setMultiChoiceItems(CharSequence[] items, boolean[] checked,
                                  final DialogInterface.OnMultiChoiceClickListener listener) {
        this.items = items;
        this.checkedItems = checked;
        this.multiListener = listener;
        // Switching to multi-choice drops any single-tap listener set earlier.
        this.itemsListener = null;
        this.singleChoice = false;
        return this;
    }

    AppPrompt setPositiveButton(CharSequence text,
                                DialogInterface.OnClickListener listener) {
        buttonText[2] = text; buttonListener[2] = listener; return this;
    }

    AppPrompt setNegativeButton(CharSequence text,
                                DialogInterface.OnClickListener listener) {
        buttonText[1] = text; buttonListener[1] = listener; return this;
    }

    AppPrompt setNeutralButton(CharSequence text,
                               DialogInterface.OnClickListener listener) {
        buttonText[0] = text; buttonListener[0] = listener; return this;
    }

    AlertDialog create() {
        // Returns the cached dialog, so setter calls made after the first build have no effect on
        // it.
        if (dialog != null) return dialog;
        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.drawable.prompt_background_backup_restore);
        root.setPadding(0, dp(20), 0, dp(16));
        if (title != null) {
            TextView header = text(title, 19);
            titleView = header;
            header.setGravity(Gravity.CENTER);
            if (icon != 0) {
                header.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
                header.setCompoundDrawablePadding(dp(4));
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.setMargins(dp(16), 0, dp(16), dp(12));
            root.addView(header, params);
        }

        final ScrollView scroll = new ScrollView(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the scroll area the space left after the title and button
        // row.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        if (message != null) {
            TextView body = text(message, 16);
            body.setLineSpacing(dp(2), 1);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(dp(20), 0, dp(20), dp(8));
            content.addView(body, params);
        }
        if (view != null) {
            // A view that still has a parent cannot be added again, because addView throws
            // IllegalStateException.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(dp(8), 0, dp(8), 0);
            content.addView(view, params);
        }
        if (items != null) {
            // Checkboxes are chosen whenever a multi-choice listener or checked array is present.
            // Otherwise radio buttons are used for single choice, and plain tappable rows are the
            // last case.
            if (multiListener != null || checkedItems != null) {
                content.addView(boxes(), new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            } else if (singleChoice) {
                content.addView(choices(), new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                addRows(content);
            }
        }
        if (buttonText[0] != null || buttonText[1] != null || buttonText[2] != null) {
            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            buttons.setGravity(Gravity.CENTER_VERTICAL);
            // Icons are shown only when fewer than three buttons are present.
            boolean withIcons = buttonText[0] == null || buttonText[1] == null
                    || buttonText[2] == null;
            // Only the buttons that were set get created, so getButton returns null for the
            // others.
            for (int i = 0; i < 3; i++) {
                if (buttonText[i] == null) continue;
                this.buttons[i] = button(i, withIcons);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                params.setMargins(dp(4), 0, dp(4), 0);
                buttons.addView(this.buttons[i], params);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(dp(12), dp(16), dp(12), 0);
            root.addView(buttons, params);
        }

        dialog = new AlertDialog.Builder(context).setView(root).create();
        dialog.setCancelable(cancelable);
        if (onCancel != null) dialog.setOnCancelListener(onCancel);
        if (onDismiss != null) dialog.setOnDismissListener(onDismiss);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        for (int i = 0; i < 3; i++) {
            final Button button = buttons[i];
            if (button == null) continue;
            // Maps the array index back to the DialogInterface constant that listeners expect.
            final int which = i == 2 ? DialogInterface.BUTTON_POSITIVE
                    : i == 1 ? DialogInterface.BUTTON_NEGATIVE
                    : DialogInterface.BUTTON_NEUTRAL;
            final DialogInterface.OnClickListener listener = buttonListener[i];
            // The listener runs first and the dialog is always dismissed afterwards, so a listener
            // cannot keep the dialog open.
            button.setOnClickListener(v -> {
                if (listener != null) listener.onClick(dialog, which);
                dialog.dismiss();
            });
        }
        return dialog;
    }

    AlertDialog show() {
        AlertDialog shown = create(); shown.show(); return shown;
    }

    /**
     * Returns null before create() and for any button that was never set.
     */
    Button getButton(int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) return buttons[2];
        if (which == DialogInterface.BUTTON_NEGATIVE) return buttons[1];
        if (which == DialogInterface.BUTTON_NEUTRAL) return buttons[0];
        return null;
    }

    /**
     * Also works after the dialog is shown, by updating the live title view.
     */
    void changeIcon(int newIcon) {
        icon = newIcon;
        if (titleView != null) {
            titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(newIcon, 0, 0, 0);
            titleView.setCompoundDrawablePadding(dp(4));
        }
    }

    private void addRows(LinearLayout content) {
        for (int i = 0; i < items.length; i++) {
            // Dividers go only between rows, so n items get n-1 dividers.
            if (i > 0) {
                View divider = new View(context);
                divider.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1);
                params.setMargins(dp(16), 0, dp(16), 0);
                content.addView(divider, params);
            }
            TextView row = text(items[i], 16);
            row.setPadding(dp(20), dp(12), dp(20), dp(12));
            row.setBackgroundResource(selectable());
            final int which = i;
            // A row tap reports its index and then closes the dialog, like AlertDialog's plain
            // item list.
            row.setOnClickListener(v -> {
                if (itemsListener != null) {
                    itemsListener.onClick(dialog, which);
                }
                dialog.dismiss();
            });
            content.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private LinearLayout boxes() {
        LinearLayout group = new LinearLayout(context);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setPadding(dp(16), 0, dp(16), 0);
        for (int i = 0; i < items.length; i++) {
            final int which = i;
            CheckBox box = checkBox(context, items[i]);
            box.setPadding(box.getPaddingLeft(), dp(8),
                    box.getPaddingRight(), dp(8));
            // If the checked array is missing or shorter than items, the extra boxes start
            // unchecked.
            box.setChecked(checkedItems != null && i < checkedItems.length
                    && checkedItems[i]);
            box.setOnCheckedChangeListener((view, isChecked) -> {
                if (checkedItems != null && which < checkedItems.length) {
                    // Writes into the caller's own array, so the caller can read the final
                    // selection from it after the dialog closes.
                    checkedItems[which] = isChecked;
                }
                if (multiListener != null) {
                    multiListener.onClick(dialog, which, isChecked);
                }
            });
            group.addView(box, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return group;
    }

    private RadioGroup choices() {
        RadioGroup group = new RadioGroup(context);
        group.setPadding(dp(16), 0, dp(16), 0);
        for (int i = 0; i < items.length; i++) {
            RadioButton choice = radio(context, items[i]);
            // Each radio button needs its own id so that RadioGroup can keep only one of them
            // checked.
            choice.setId(View.generateViewId());
            choice.setPadding(choice.getPaddingLeft(), dp(8),
                    choice.getPaddingRight(), dp(8));
            group.addView(choice, new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT));
            if (i == checkedItem) choice.setChecked(true);
            final int which = i;
            // Unlike plain rows, choosing a radio button does not dismiss the dialog; the buttons
            // handle closing.
            choice.setOnClickListener(v -> {
                if (itemsListener != null) {
                    itemsListener.onClick(dialog, which);
                }
            });
        }
        return group;
    }

    private Button button(int index, boolean withIcons) {
        Button button = new Button(context);
        String label = String.valueOf(buttonText[index]);
        // The label is uppercased in code, and setAllCaps(false) keeps the platform from
        // transforming it again.
        button.setText(label.toUpperCase(Locale.getDefault()));
        button.setAllCaps(false);
        button.setTextColor(ContextCompat.getColor(context, R.color.white));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.note_prompt_button_text_size));
        button.setTypeface(font());
        button.setBackgroundResource(R.drawable.backup_restore_button_border);
        button.setMinHeight((int) context.getResources()
                .getDimension(R.dimen.prompt_button_height));
        button.setMinimumHeight((int) context.getResources()
                .getDimension(R.dimen.prompt_button_height));
        button.setPadding(dp(8), dp(4), dp(8), dp(4));
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                value, true);
        // The ripple foreground is added only when the theme resolves selectableItemBackground.
        if (value.resourceId != 0) {
            button.setForeground(ContextCompat.getDrawable(context, value.resourceId));
        }
        int buttonIcon = 0;
        // The icon is matched on the trimmed, lowercased original label. "Delete all" gets the
        // delete icon, " Close" gets the cancel icon, and "OK" becomes "ok" and gets the check
        // icon. Any other label gets no icon.
        String key = label.trim().toLowerCase(Locale.ROOT);
        if (key.startsWith("delete")) buttonIcon = R.drawable.ic_delete_1;
        else if (key.equals("cancel") || key.equals("close")) buttonIcon = R.drawable.ic_cancel_blue;
        else if (key.equals("save") || key.equals("ok") || key.equals("next")
                || key.equals("done")) buttonIcon = R.drawable.ic_check_white;
        if (buttonIcon != 0 && withIcons) {
            button.setCompoundDrawablesWithIntrinsicBounds(buttonIcon, 0, 0, 0);
            button.setCompoundDrawablePadding(dp(2));
        }
        return button;
    }

    private TextView text(CharSequence value, int sizeSp) {
        TextView view = new TextView(context);
        view.setText(value);
        // The single-argument setTextSize takes scaled pixels, so sizeSp follows the user's font
        // scale.
        view.setTextSize(sizeSp);
        view.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
        view.setTypeface(font());
        return view;
    }

    private Typeface font() {
        return font(context);
    }

    private int dp(int value) {
        return dp(context, value);
    }

    /**
     * Returns 0 when the theme does not define the attribute, which leaves the row without a
     * background.
     */
    private int selectable() {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                value, true);
        return value.resourceId;
    }

    static TextInputLayout field(Context context, CharSequence hint, int inputType) {
        TextInputLayout layout = new TextInputLayout(context);
        layout.setHintTextColor(ColorStateList.valueOf(
                ContextCompat.getColor(context, R.color.text_primary)));
        TextInputEditText edit = new TextInputEditText(new ContextThemeWrapper(
                context, R.style.ThemeOverlay_AppTheme_TextInputEditTextOutlined));
        // An inputType of 0 means plain text.
        edit.setInputType(inputType == 0 ? InputType.TYPE_CLASS_TEXT : inputType);
        edit.setTextSize(16);
        edit.setTypeface(font(context));
        // Custom cursor drawables need API 29, so older devices keep the theme cursor.
        if (Build.VERSION.SDK_INT >= 29) {
            edit.setTextCursorDrawable(R.drawable.black_cursor);
        }
        layout.addView(edit, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The hint is set on the layout, not on the edit text, so it floats as a label above the
        // field.
        layout.setHint(hint);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The margins only take effect when the field is added to a LinearLayout.
        params.setMargins(dp(context, 8), dp(context, 4), dp(context, 8), dp(context, 4));
        layout.setLayoutParams(params);
        return layout;
    }

    /**
     * TextInputLayout places its edit text inside an inner container, so the loop walks every
     * ancestor. It sets the floating hint on the first TextInputLayout it finds, or else sets the
     * hint on the edit text itself.
     */
    static void hint(EditText edit, CharSequence text) {
        android.view.ViewParent parent = edit.getParent();
        while (parent instanceof View) {
            View view = (View) parent;
            if (view instanceof TextInputLayout) {
                ((TextInputLayout) view).setHint(text);
                return;
            }
            parent = view.getParent();
        }
        edit.setHint(text);
    }

    static CheckBox checkBox(Context context, CharSequence value) {
        CheckBox box = new CheckBox(context);
        box.setText(value);
        style(context, box);
        return box;
    }

    static RadioButton radio(Context context, CharSequence value) {
        RadioButton button = new RadioButton(context);
        button.setText(value);
        style(context, button);
        return button;
    }

    private static void style(Context context, CompoundButton button) {
        // Checkboxes and radio buttons share this tint, font, colour and 15sp size.
        button.setButtonTintList(ColorStateList.valueOf(
                ContextCompat.getColor(context, R.color.holiday)));
        button.setTypeface(font(context));
        button.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
        button.setTextSize(15);
    }

    /**
     * Falls back to the default typeface when the font resource returns null or fails to load with
     * a RuntimeException.
     */
    static Typeface font(Context context) {
        try {
            Typeface result = ResourcesCompat.getFont(context, R.font.source_sans_pro);
            return result == null ? Typeface.DEFAULT : result;
        } catch (RuntimeException e) {
            return Typeface.DEFAULT;
        }
    }

    /**
     * Rounds to the nearest pixel. For example, at density 2.75, dp(20) is 55 and dp(4) is 11.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
