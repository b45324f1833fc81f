package vellero.selfattendance;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import vellero.selfattendance.domain.Money;
import vellero.selfattendance.domain.SalaryAdjustment;
import vellero.selfattendance.repository.Repositories;
import vellero.selfattendance.repository.SalaryRepository;

/**
 * Every advance, payment, bonus and deduction across all subjects, newest
 * first.
 *
 * Editing and adding go through {@link LedgerEntryDialog}.
 */
public class AllPaymentsFragment extends Fragment {

    /**
     * One ledger entry together with its subject, since entries from every subject are mixed in
     * one list.
     */
    static final class Row {
        final String subject;
        final SalaryAdjustment entry;
        Row(String subject, SalaryAdjustment entry) {
            this.subject = subject;
            this.entry = entry;
        }
    }

    /**
     * Keeps names that contain the trimmed query, ignoring case, in their given order. A null or
     * blank query keeps every name. For example " MAT " keeps "Maths" and "Automatic". Locale.ROOT
     * keeps case folding the same in every device language.
     */
    static List<String> matching(List<String> names, String query) {
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<String> kept = new ArrayList<>();
        for (String name : names) {
            if (!needle.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(needle)) continue;
            kept.add(name);
        }
        return kept;
    }

    private View root;
    private TextView totals;
    private android.widget.LinearLayout entriesView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.activity_ledger, container, false);
        // A clickable root takes every touch, so taps do not reach the screen drawn beneath.
        root.setClickable(true);
        root.setBackgroundColor(androidx.core.content.ContextCompat.getColor(
                requireContext(), R.color.screen_bg));
        Toolbar toolbar = root.findViewById(R.id.toolbar_ledger);
        toolbar.setTitle("Advances & payments");
        toolbar.setSubtitle("All subjects");
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        toolbar.setNavigationOnClickListener(v -> close());
        totals = root.findViewById(R.id.ledger_totals);
        entriesView = root.findViewById(R.id.ledger_entries);
        root.findViewById(R.id.ledger_add).setOnClickListener(v -> pickSubjectThenAdd());
        reload();
        return root;
    }

    private void close() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).closeCalendarFragment();
        }
    }

    private void reload() {
        // Application context, because the background work may finish after this screen is gone.
        Context app = requireContext().getApplicationContext();
        LedgerEntryDialog.WORK.execute(() -> {
            // Stays null if reading fails. render then shows the "still being set up" message
            // instead of an empty ledger.
            List<Row> rows = null;
            try {
                SalaryRepository salaryRepo = new SalaryRepository(app);
                Map<String, List<SalaryAdjustment>> bySubject = new LinkedHashMap<>();
                for (String subject : Repositories.attendance(app).getAllSubjectNames()) {
                    List<SalaryAdjustment> list = salaryRepo.adjustments(subject);
                    // Subjects with no entries are left out.
                    if (list != null && !list.isEmpty()) bySubject.put(subject, list);
                }
                rows = newestFirst(bySubject);
            } catch (RuntimeException ignored) {
            }
            // Null when the screen was detached while the work ran. isAdded is checked again on
            // the UI thread because the screen can close between the post and the run.
            Activity activity = getActivity();
            if (activity != null) {
                final List<Row> resolved = rows;
                activity.runOnUiThread(() -> {
                    if (isAdded()) render(resolved);
                });
            }
        });
    }

    static List<Row> newestFirst(Map<String, List<SalaryAdjustment>> bySubject) {
        List<Row> rows = new ArrayList<>();
        for (Map.Entry<String, List<SalaryAdjustment>> entry : bySubject.entrySet()) {
            for (SalaryAdjustment adjustment : entry.getValue()) {
                rows.add(new Row(entry.getKey(), adjustment));
            }
        }
        // yyyy-MM-dd strings sort in date order. Sorting oldest first and then reversing gives
        // newest first. Because the sort is stable, entries that share a date come out in reverse
        // of their map and list order.
        Collections.sort(rows, (a, b) -> a.entry.isoDate.compareTo(b.entry.isoDate));
        Collections.reverse(rows);
        return rows;
    }

    private void render(List<Row> rows) {
        entriesView.removeAllViews();
        if (rows == null) {
            totals.setTextColor(androidx.core.content.ContextCompat.getColor(
                    requireContext(), R.color.text_secondary));
            totals.setText("Your subjects are still being set up. Come back in a few seconds.");
            return;
        }
        Map<SalaryAdjustment.Kind, BigDecimal> sums =
                new EnumMap<>(SalaryAdjustment.Kind.class);
        // Only choosable kinds are summed. Entries of other kinds are still listed below but add
        // to no total.
        for (SalaryAdjustment.Kind kind : SalaryAdjustment.Kind.CHOOSABLE) {
            sums.put(kind, BigDecimal.ZERO);
        }
        for (Row r : rows) {
            if (sums.containsKey(r.entry.kind)) {
                sums.put(r.entry.kind, sums.get(r.entry.kind).add(r.entry.amount));
            }
        }
        StringBuilder totalsText = new StringBuilder();
        for (SalaryAdjustment.Kind kind : SalaryAdjustment.Kind.CHOOSABLE) {
            // Kinds whose total is zero or less are left out of the totals text.
            if (sums.get(kind).signum() <= 0) continue;
            if (totalsText.length() != 0) totalsText.append('\n');
            totalsText.append(kind.label).append(": ").append(Money.rupees(sums.get(kind)));
        }
        // With no entries every sum is zero, so the empty totals text is replaced by a help text.
        // Colour and size are set again because the same view is redrawn on each reload.
        if (rows.isEmpty()) {
            totals.setTextColor(androidx.core.content.ContextCompat.getColor(
                    requireContext(), R.color.text_secondary));
            totals.setTextSize(14f);
            totals.setText("Advances, salary paid, deductions and bonuses of all your "
                    + "subjects show here, newest first. Tap Add to record one for any subject.");
            return;
        }
        totals.setTextColor(androidx.core.content.ContextCompat.getColor(
                requireContext(), R.color.text_primary));
        totals.setTextSize(15f);
        totals.setText(totalsText);

        // Stored dates are read in the US locale. Month names are always English, whatever the
        // device language.
        SimpleDateFormat parse = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat monthLabel = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH);
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        // 16dp converted to pixels.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        String heading = null;
        for (Row r : rows) {
            String month;
            try {
                // A date that fails to parse is shown raw as its own heading. A heading is added
                // only when the month changes, and rows are in date order, so each month gets a
                // single heading.
                month = monthLabel.format(parse.parse(r.entry.isoDate));
            } catch (Exception e) {
                month = r.entry.isoDate;
            }
            if (!month.equals(heading)) {
                heading = month;
                TextView header = new TextView(requireContext());
                header.setText(heading);
                header.setTextColor(androidx.core.content.ContextCompat.getColor(
                        requireContext(), R.color.text_secondary));
                header.setTextSize(13f);
                header.setTypeface(Typeface.DEFAULT_BOLD);
                header.setPadding(pad, pad / 2, pad, pad / 4);
                entriesView.addView(header);
            }
            // A positive sign shows the add icon. Zero or a negative sign shows the remove icon.
            View item = inflater.inflate(R.layout.item_ledger_entry, entriesView, false);
            ((ImageView) item.findViewById(R.id.entry_icon)).setImageResource(
                    r.entry.sign() > 0 ? R.drawable.ic_add_circle : R.drawable.ic_remove_circle);
            ((TextView) item.findViewById(R.id.entry_title)).setText(
                    r.entry.kind.label + " · " + Money.rupees(r.entry.amount));
            // Without a note, the subtitle ends after the date with no trailing separator.
            String note = r.entry.note == null || r.entry.note.isEmpty() ? "" : " · " + r.entry.note;
            ((TextView) item.findViewById(R.id.entry_subtitle)).setText(
                    r.subject + " · " + LedgerEntryDialog.legacyDate(r.entry.isoDate) + note);
            item.setOnClickListener(v -> edit(r.subject, r.entry));
            entriesView.addView(item);
        }
    }

    private void edit(String subject, SalaryAdjustment existing) {
        // Today in the device's time zone, in the same yyyy-MM-dd form as the stored dates.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        Activity activity = requireActivity();
        LedgerEntryDialog.show(activity, subject, existing, today, message -> {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            if (isAdded()) reload();
        });
    }

    private void pickSubjectThenAdd() {
        Activity activity = requireActivity();
        List<String> subjects;
        try {
            subjects = Repositories.attendance(activity.getApplicationContext()).getAllSubjectNames();
        } catch (RuntimeException failure) {
            Toast.makeText(activity, "Your subjects can't be read right now. Please try again.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // With nothing to choose from, no dialog opens.
        if (subjects.isEmpty()) {
            Toast.makeText(activity, "Add a subject first.", Toast.LENGTH_SHORT).show();
            return;
        }
        android.widget.LinearLayout body = PromptParts.box(activity);
        TextInputLayout searchLayout = AppPrompt.field(activity, "Search", 1);
        body.addView(searchLayout);
        android.widget.LinearLayout rowsBox = new android.widget.LinearLayout(activity);
        rowsBox.setOrientation(android.widget.LinearLayout.VERTICAL);
        body.addView(rowsBox);
        // One-element arrays let the lambdas reach the dialog and the refill step, which are
        // assigned only after the lambdas are made. holder[0] is set by show, before any row can
        // be tapped.
        AlertDialog[] holder = new AlertDialog[1];
        Runnable[] fill = new Runnable[1];
        fill[0] = () -> {
            rowsBox.removeAllViews();
            List<String> shown = matching(subjects,
                    String.valueOf(searchLayout.getEditText().getText()));
            if (shown.isEmpty()) {
                rowsBox.addView(PromptParts.note(activity, "No subject with that name."));
            }
            for (String subject : shown) {
                rowsBox.addView(PromptParts.row(activity, null, subject, null, null, false, v -> {
                    holder[0].dismiss();
                    String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                    LedgerEntryDialog.show(activity, subject, null, today, message -> {
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                        // The callback may arrive after this screen has closed, so it reloads only
                        // while the screen is still added.
                        if (isAdded()) reload();
                    });
                }));
            }
        };
        searchLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(android.text.Editable s) {
                fill[0].run();
            }
        });
        // Filled once before showing, so the full list appears before anything is typed.
        fill[0].run();
        holder[0] = new AppPrompt(activity)
                .setIcon(R.drawable.ic_wallet)
                .setTitle("Choose the subject")
                .setView(body)
                .setNegativeButton("Cancel", null)
                .show();
    }
}
