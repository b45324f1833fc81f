package vellero.selfattendance;

import android.app.Activity;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vellero.selfattendance.domain.SalaryAdjustment;
import vellero.selfattendance.repository.SalaryRepository;

/** Adds, changes or deletes one salary ledger entry (an advance, payment, deduction, bonus or expense). */
final class LedgerEntryDialog {

    /** Reads and writes of the ledger, off the main thread. */
    static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    private LedgerEntryDialog() {
    }

    interface Done {
        void done(String message);
    }

    /** An ISO date as "d MMM yyyy"; the input itself when it can't be read. */
    static String legacyDate(String isoDate) {
        try {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            iso.setLenient(false);
            return new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(iso.parse(isoDate));
        } catch (ParseException | RuntimeException e) {
            return isoDate;
        }
    }

    static void show(Activity activity, String subject, SalaryAdjustment existing, String todayIso, Done done) {
        LinearLayout body = PromptParts.box(activity);
        SalaryAdjustment.Kind[] kinds = SalaryAdjustment.Kind.CHOOSABLE;
        String[] labels = new String[kinds.length];
        int checked = 0;
        for (int i = 0; i < kinds.length; i++) {
            labels[i] = kinds[i].label;
            if (existing != null && existing.kind == kinds[i]) checked = i;
        }
        body.addView(PromptParts.label(activity, "Kind"));
        RadioGroup kind = PromptParts.segmented(activity, labels, checked);
        body.addView(kind, PromptParts.segmentedParams(activity));

        TextInputLayout amountField = AppPrompt.field(activity, "Amount",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText amount = amountField.getEditText();
        if (existing != null) amount.setText(existing.amount.toPlainString());
        body.addView(amountField);

        String[] date = {existing == null ? todayIso : existing.isoDate};
        TextView dateText = PromptParts.selector(activity, body, "Date", legacyDate(date[0]), R.drawable.ic_today);
        dateText.setOnClickListener(v -> SalaryDialogs.pickDate(activity, date[0], picked -> {
            date[0] = picked;
            dateText.setText(legacyDate(picked));
        }));

        TextInputLayout noteField = AppPrompt.field(activity, "Note (optional)", InputType.TYPE_CLASS_TEXT);
        if (existing != null && existing.note != null) noteField.getEditText().setText(existing.note);
        body.addView(noteField);

        AppPrompt prompt = new AppPrompt(activity)
                .setIcon(R.drawable.ic_wallet)
                .setTitle((existing == null ? "Add to " : "Change in ") + subject + "'s ledger")
                .setView(body)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null);
        SalaryRepository repository = new SalaryRepository(activity);
        if (existing != null) {
            prompt.setNeutralButton("Delete", (d, which) ->
                    run(activity, done, "Deleted", () -> repository.deleteAdjustment(existing.id)));
        }
        AlertDialog dialog = prompt.create();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            BigDecimal value;
            try {
                value = new BigDecimal(amount.getText().toString().trim());
            } catch (NumberFormatException e) {
                amountField.setError("Enter an amount");
                return;
            }
            dialog.dismiss();
            SalaryAdjustment draft = new SalaryAdjustment(existing == null ? null : existing.id, null, date[0],
                    kinds[PromptParts.picked(kind)], value, noteField.getEditText().getText().toString(), 0, 0);
            run(activity, done, "Saved", () -> repository.saveAdjustment(subject, draft));
        });
        dialog.show();
    }

    private interface Op {
        SalaryRepository.Problem run();
    }

    private static void run(Activity activity, Done done, String success, Op op) {
        WORK.execute(() -> {
            SalaryRepository.Problem problem;
            try {
                problem = op.run();
            } catch (RuntimeException e) {
                problem = SalaryRepository.Problem.UNAVAILABLE;
            }
            String message = problem == null ? success : message(problem);
            activity.runOnUiThread(() -> done.done(message));
        });
    }

    private static String message(SalaryRepository.Problem problem) {
        switch (problem) {
            case DATE:
                return "Choose a valid date.";
            case NOTE:
                return "The note can have up to " + SalaryRepository.NOTE_MAX + " characters.";
            case NOT_FOUND:
                return "That entry no longer exists.";
            case NOT_READY:
                return "Your subjects are still being set up. Please try again.";
            case UNAVAILABLE:
                return "Not saved: your data can't be reached right now.";
            default:
                return "Enter an amount above zero with up to "
                        + SalaryRepository.ADJUSTMENT_DECIMALS + " decimals.";
        }
    }
}
