package vellero.selfattendance;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vellero.selfattendance.domain.Money;

// The app never converts money; it only knows which currency the user's pay is
// in and shows that symbol next to the figures they typed. The list is a raw
// resource (code, symbol, name per line) read on first use, and the chosen
// symbol is pushed into Money, which formats the amounts.
final class Currencies {

    private static final String TAG = "SelfAttendance";
    // One app-wide currency choice.
    static final String PREFS = "settings";
    static final String KEY = "currency_code";

    // One currency; `symbol` may be several characters or equal to the code.
    static final class Currency {
        final String code;
        final String symbol;
        final String name;

        Currency(String code, String symbol, String name) {
            this.code = code;
            this.symbol = symbol;
            this.name = name;
        }

        // What the picker's settings row shows: the symbol first (left out
        // when it is just the code), then name and code.
        String label() {
            // For example, code "USD", symbol "$" and name "US Dollar" give "$  US Dollar (USD)".
            // A symbol equal to its code is left out so the code does not show twice.
            return (symbol.equals(code) ? "" : symbol + "  ") + name + " (" + code + ")";
        }
    }

    // Read once and kept.
    private static volatile List<Currency> cache;

    private Currencies() {
    }

    // The currency list, in resource order. Never null: a missing or
    // unreadable resource yields an empty (or partial) list.
    static List<Currency> all(Context context) {
        // The volatile field is read once into a local. Two threads that both find it null each
        // read the resource, and the last write wins; both lists have the same contents.
        List<Currency> cached = cache;
        if (cached != null) {
            return cached;
        }
        List<Currency> list = new ArrayList<>();
        try (java.io.InputStream in = context.getResources().openRawResource(R.raw.currencies);
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Currency c = parse(line);
                if (c != null) {
                    list.add(c);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Currency list not read", e);
        }
        // A failed or partial read is cached too, so the resource is not read again for the life
        // of the process.
        cache = Collections.unmodifiableList(list);
        return cache;
    }

    // Visible for tests: feed the list without an Android context.
    static void useListForTests(List<Currency> list) {
        // Passing null empties the cache, so the next all() reads the resource again. The list is
        // copied, so later changes to the caller's list do not reach the cache.
        cache = list == null ? null : Collections.unmodifiableList(new ArrayList<>(list));
    }

    // "CODE|SYMBOL|Name"; anything that is not exactly that is skipped.
    static Currency parse(String line) {
        if (line == null) {
            return null;
        }
        // The -1 limit keeps trailing empty fields. "USD|$|Dollar|" splits into four parts and is
        // rejected, rather than losing the last field and passing as three.
        String[] parts = line.split("\\|", -1);
        // The code is not trimmed and must be exactly three ASCII capitals, so " USD" or "usd" is
        // skipped. The symbol and name only need to be non-blank.
        if (parts.length != 3 || !parts[0].matches("[A-Z]{3}") || parts[1].trim().isEmpty()
                || parts[2].trim().isEmpty()) {
            return null;
        }
        return new Currency(parts[0], parts[1].trim(), parts[2].trim());
    }

    static Currency find(Context context, String code) {
        if (code == null) {
            return null;
        }
        for (Currency c : all(context)) {
            // The match is exact and case-sensitive. A stored "usd" finds nothing and counts as
            // not chosen.
            if (c.code.equals(code)) {
                return c;
            }
        }
        return null;
    }

    // A broken stored value counts as no choice rather than an error.
    static boolean isChosen(Context context) {
        return chosen(context) != null;
    }

    static Currency chosen(Context context) {
        try {
            // getString throws ClassCastException when the value under KEY is not a String. That
            // case counts as no choice.
            return find(context,
                    prefs(context).getString(KEY, null));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        // The application context gives every caller the same preferences file, whichever screen
        // asks.
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Apply the saved choice to Money; a broken preference falls back to
    // no symbol.
    static void apply(Context context) {
        try {
            Currency c = chosen(context);
            Money.setSymbol(c == null ? null : c.symbol);
        } catch (RuntimeException e) {
            Money.setSymbol(null);
        }
    }

    // Fill the amount field's prefix with the symbol and bind the currency
    // row, which also refreshes the prefix after a new choice. Best-effort:
    // failures are logged, never thrown.
    static void bindAmountField(Activity activity, TextInputLayout til, TextView row) {
        try {
            if (til != null) {
                til.setPrefixText(Money.prefix());
            }
            bindRow(activity, row, () -> {
                if (til != null) {
                    til.setPrefixText(Money.prefix());
                }
            });
        } catch (RuntimeException e) {
            Log.w(TAG, "Currency not shown in the amount field", e);
        }
    }

    // Bind the currency row: tapping opens the picker. Best-effort, like
    // bindAmountField.
    static void bindRow(Activity activity, TextView row, Runnable afterChosen) {
        if (row == null) {
            return;
        }
        try {
            showRow(activity, row);
            // The picker opens with firstTime false. The row and afterChosen update only when a
            // currency is picked, not on Cancel.
            row.setOnClickListener(v -> showPicker(activity, false, chosen -> {
                showRow(activity, row);
                if (afterChosen != null) {
                    afterChosen.run();
                }
            }));
        } catch (RuntimeException e) {
            Log.w(TAG, "Currency row not shown", e);
        }
    }

    private static void showRow(Context context, TextView row) {
        Currency c = chosen(context);
        row.setText(c == null
                ? "Currency: not chosen yet · tap to choose"
                : "Currency: " + c.label() + " · change");
        row.setContentDescription(c == null
                ? "Currency not chosen. Double tap to choose"
                : "Currency " + c.name + ". Double tap to change");
    }

    // Save the choice and apply it to Money immediately.
    static void choose(Context context, Currency currency) {
        // apply() writes to disk in the background, but the in-memory value changes at once, so
        // chosen() right after this sees the new code.
        prefs(context).edit().putString(KEY, currency.code).apply();
        Money.setSymbol(currency.symbol);
    }

    interface Chosen {
        void chosen(Currency currency);
    }

    // True when a currency is already chosen; otherwise opens the picker and
    // runs afterChosen once the user picks one.
    static boolean ensureChosen(Activity activity, Runnable afterChosen) {
        // A stored code that is missing from the list counts as not chosen. If the list is empty,
        // showPicker shows nothing, so this returns false and afterChosen never runs.
        if (isChosen(activity)) {
            return true;
        }
        showPicker(activity, true, chosen -> {
            // The dialog can outlive the activity, so the follow-up step is dropped once the
            // activity is finishing or gone.
            if (afterChosen != null && !activity.isFinishing() && !activity.isDestroyed()) {
                afterChosen.run();
            }
        });
        return false;
    }

    // The picker: one scrolling list, searchable by name, code or symbol,
    // with the device's currency and the current choice at the top. The
    // chosen row is announced as "chosen", not only marked with a tick.
    static void showPicker(Activity activity, boolean firstTime, Chosen onChosen) {
        try {
            List<Currency> all = all(activity);
            // With no currencies there is nothing to pick, so no dialog opens and onChosen is
            // never called.
            if (all.isEmpty() || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        int side = AppPrompt.dp(activity, 16);
        box.setPadding(side, 0, side, 0);

        if (firstTime) {
            TextView intro = new TextView(activity);
            intro.setText("Choose the currency your pay and payments are in. "
                    + "Only its symbol is shown with your amounts; nothing is converted. "
                    + "You can change it later in Salary rules.");
            intro.setTextColor(ContextCompat.getColor(activity, R.color.text_primary));
            intro.setTypeface(AppPrompt.font(activity));
            intro.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            box.addView(intro);
        }
        TextInputLayout search = AppPrompt.field(activity, "Search: name, code or symbol",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.topMargin = AppPrompt.dp(activity, 8);
        box.addView(search, sp);

        ListView list = new ListView(activity);
        list.setDividerHeight(0);
        // A scrolling list must have bounded height to scroll inside a dialog.
        int screenH = activity.getResources().getDisplayMetrics().heightPixels;
        // The list gets 42% of the screen height. On a screen 2000 px tall that is 840 px.
        box.addView(list, new LinearLayout.LayoutParams(-1, Math.round(screenH * 0.42f)));

        // The selection is captured once, so the tick shows the choice as it was when the picker
        // opened.
        final Rows rows = new Rows(activity, ordered(activity, all), chosen(activity));
        list.setAdapter(rows);
        // A one-slot array lets the click listener reach the dialog, which is only assigned after
        // show() returns.
        final AlertDialog[] dialog = new AlertDialog[1];
        list.setOnItemClickListener((a, v, pos, id) -> {
            // pos indexes the filtered list, not the full one.
            Currency picked = rows.getItem(pos);
            // The choice is saved and pushed to Money before the callback runs, so the callback
            // already sees the new symbol.
            choose(activity, picked);
            if (dialog[0] != null) {
                dialog[0].dismiss();
            }
            if (onChosen != null) {
                onChosen.chosen(picked);
            }
        });
        if (search.getEditText() != null) {
            search.getEditText().addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {
                }

                public void onTextChanged(CharSequence s, int a, int b, int c) {
                }

                public void afterTextChanged(Editable s) {
                    rows.filter(s.toString());
                }
            });
        }
            dialog[0] = new AppPrompt(activity)
                    .setTitle(firstTime ? "Choose your currency" : "Currency")
                    .setView(box)
                    .setNegativeButton("Cancel", null)
                    .show();
        } catch (RuntimeException e) {
            Log.w(TAG, "Currency picker not shown", e);
        }
    }

    // Device currency first, then the saved choice, then everything else in
    // list order. The device currency is read from the default locale.
    static List<Currency> ordered(Context context, List<Currency> all) {
        List<Currency> out = new ArrayList<>();
        Currency device = null;
        try {
            // getInstance throws for a locale with no country and can return null for a country
            // with no currency. Either way there is no device entry.
            java.util.Currency local =
                    java.util.Currency.getInstance(java.util.Locale.getDefault());
            if (local != null) {
                device = find(context, local.getCurrencyCode());
            }
        } catch (RuntimeException ignored) {
        }
        if (device != null) {
            out.add(device);
        }
        Currency chosen = chosen(context);
        // Both objects come from the same cached list, so comparing identities avoids listing the
        // choice twice. Currency does not override equals, so contains() below also compares
        // identities.
        if (chosen != null && chosen != device) {
            out.add(chosen);
        }
        for (Currency c : all) {
            if (!out.contains(c)) {
                out.add(c);
            }
        }
        return out;
    }

    // Case-insensitive across name, code and symbol; blank matches all.
    static boolean matches(Currency c, String query) {
        // Locale.ROOT keeps lowercasing the same whatever the device language is. Symbols are
        // lowercased too, so a search for "kr" also matches "Kr".
        String q = query == null ? "" : query.trim().toLowerCase(java.util.Locale.ROOT);
        return q.isEmpty()
                || c.name.toLowerCase(java.util.Locale.ROOT).contains(q)
                || c.code.toLowerCase(java.util.Locale.ROOT).contains(q)
                || c.symbol.toLowerCase(java.util.Locale.ROOT).contains(q);
    }

    // One row per currency: the symbol is bold and first, name and code
    // follow, and the selected row is announced as chosen.
    private static final class Rows extends BaseAdapter {
        private final Activity activity;
        private final List<Currency> all;
        private final Currency selected;
        private List<Currency> shown;

        Rows(Activity activity, List<Currency> all, Currency selected) {
            this.activity = activity;
            this.all = all;
            this.selected = selected;
            // filter() replaces shown with a new list and never changes all.
            this.shown = all;
        }

        void filter(String query) {
            List<Currency> next = new ArrayList<>();
            for (Currency c : all) {
                if (Currencies.matches(c, query)) {
                    next.add(c);
                }
            }
            shown = next;
            notifyDataSetChanged();
        }

        public int getCount() {
            return shown.size();
        }

        public Currency getItem(int i) {
            return shown.get(i);
        }

        public long getItemId(int i) {
            // Ids are positions in the filtered list and change with every search.
            return i;
        }

        public View getView(int i, View convert, ViewGroup parent) {
            LinearLayout row;
            TextView symbol;
            TextView text;
            // Only rows built below are recycled here: child 0 is the symbol and child 1 is the
            // text, and that order must stay.
            if (convert instanceof LinearLayout) {
                row = (LinearLayout) convert;
                symbol = (TextView) row.getChildAt(0);
                text = (TextView) row.getChildAt(1);
            } else {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinimumHeight(AppPrompt.dp(activity, 48));
                row.setPadding(AppPrompt.dp(activity, 4), 0, AppPrompt.dp(activity, 4), 0);
                symbol = new TextView(activity);
                symbol.setTypeface(Typeface.DEFAULT_BOLD);
                symbol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                symbol.setTextColor(ContextCompat.getColor(activity, R.color.text_primary));
                symbol.setSingleLine(true);
                // A fixed 56 dp symbol column keeps the names lined up when symbols differ in
                // width.
                row.addView(symbol, new LinearLayout.LayoutParams(AppPrompt.dp(activity, 56), -2));
                text = new TextView(activity);
                text.setTypeface(AppPrompt.font(activity));
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                text.setTextColor(ContextCompat.getColor(activity, R.color.text_primary));
                row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            }
            Currency c = shown.get(i);
            symbol.setText(c.symbol);
            text.setText(c.name + "  ·  " + c.code
                    + (selected != null && selected.code.equals(c.code) ? "  ✓" : ""));
            row.setContentDescription(c.name + ", " + c.code
                    + (selected != null && selected.code.equals(c.code) ? ", chosen" : ""));
            return row;
        }
    }
}
