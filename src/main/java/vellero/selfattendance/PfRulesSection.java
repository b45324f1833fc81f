/*
 * Runs the PF part of a pay's settings: a switch, a summary line and buttons that open PfDialogs
 * for settings and history. The stored rules load on a background thread while the user may
 * already switch or edit. So choices made this visit are kept apart and laid over the loaded rules
 * when they arrive. The setting flag keeps the code's own setChecked from being taken as a user
 * switch. The host calls load, then problem and toSave when it saves the pay.
 */
package vellero.selfattendance;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntFunction;

import vellero.selfattendance.domain.PfRules;
import vellero.selfattendance.domain.SalaryPay;
import vellero.selfattendance.repository.SalaryRepository;

/**
 * The provident-fund section of a pay's settings.
 *
 * <p>Views are found through an {@link IntFunction}, so the host decides where they come from.
 */
final class PfRulesSection {

    /** What type of pay is being edited, so the basis choices can match it. */
    interface PayType {
        SalaryPay.Type now();
    }

    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    private final Activity activity;
    private final PayType payType;
    private final CompoundButton on;
    private final TextView summary;

    /**
     * The working rules; null means none are loaded or chosen yet, which isOn reads as off.
     */
    private PfRules rules;
    /**
     * Separates "not loaded yet" from "loaded and none stored", which toSave needs.
     */
    private boolean loaded;
    /**
     * True only while show sets the switch, so the listener does not record that change as a user
     * choice.
     */
    private boolean setting;

    /** Settings chosen this visit, which should not be lost whichever of the switch and the button comes first. */
    private PfRules chosenSettings;
    /**
     * Null means the switch was not touched this visit, so the loaded enabled state is kept.
     */
    private Boolean chosenOn;

    private PfRulesSection(Activity activity, IntFunction<View> find, String payId, PayType payType) {
        this.activity = activity;
        this.payType = payType;
        this.on = (CompoundButton) find.apply(R.id.rules_pf_on);
        this.summary = (TextView) find.apply(R.id.rules_pf_summary);

        on.setOnCheckedChangeListener((button, checked) -> {
            if (!setting) {
                switched(checked);
            }
        });
        find.apply(R.id.rules_pf_settings).setOnClickListener(v ->
                PfDialogs.edit(activity, rules, payType.now(), this::settingsSaved));
        find.apply(R.id.rules_pf_history).setOnClickListener(v -> PfDialogs.history(activity, payId));

        show();
    }

    /** Returns null if the host does not have this section. */
    static PfRulesSection attach(Activity activity, IntFunction<View> find, String payId, PayType payType) {
        try {
            // Returns null both when the switch view is absent and when find throws.
            return find.apply(R.id.rules_pf_on) == null ? null : new PfRulesSection(activity, find, payId, payType);
        } catch (RuntimeException missing) {
            return null;
        }
    }

    private void settingsSaved(PfRules chosen) {
        chosenSettings = chosen;
        // The dialog returns enabled rules, so the switch's current state is applied on top;
        // saving settings never turns PF on by itself.
        rules = chosen.withEnabled(isOn());
        show();
    }

    /** Shows the switch and the summary for the current rules. */
    private void show() {
        setting = true;
        try {
            // The finally block clears the flag even if setChecked throws, so later user switches
            // are never ignored.
            on.setChecked(isOn());
        } finally {
            setting = false;
        }
        summary.setText(summaryText(rules));
    }

    /** When the rules are off, also says what they would be once turned on. */
    static String summaryText(PfRules rules) {
        if (rules == null || rules.enabled) {
            return PfDialogs.summary(rules);
        }
        return "Off. Turn it on to deduct PF from this pay. When on: "
                + PfDialogs.summary(rules.withEnabled(true));
    }

    private void switched(boolean checked) {
        chosenOn = checked;
        // Turning on with no rules yet starts from the statutory ones. Turning off keeps the rest
        // of the settings, so they come back if it is turned on again.
        rules = (rules == null ? PfRules.statutory() : rules).withEnabled(checked);
        show();
    }

    /** Whatever was chosen this visit wins over what was loaded, whenever the loaded rules arrive. */
    private PfRules withChoices(PfRules loadedRules) {
        // For example, if the switch was turned off before loading finished and the stored rules
        // were on, the stored settings are kept but saved as disabled.
        PfRules base = chosenSettings != null ? chosenSettings : loadedRules;
        boolean enabled = chosenOn != null ? chosenOn
                : loadedRules != null && loadedRules.enabled;
        if (base == null) {
            // With nothing stored or chosen, the result is statutory rules if the switch was
            // turned on, and none otherwise.
            return enabled ? PfRules.statutory() : null;
        }
        return base.withEnabled(enabled);
    }

    boolean isOn() {
        return rules != null && rules.enabled;
    }

    /** Loads the stored rules of the pay; a new pay starts with none. */
    void load(SalaryPay existing) {
        // A new pay has nothing stored, so it counts as loaded at once, with no rules.
        if (existing == null || existing.id == null) {
            rules = null;
            loaded = true;
            show();
            return;
        }
        SalaryRepository repository = new SalaryRepository(activity.getApplicationContext());
        WORK.execute(() -> {
            PfRules stored = repository.pfOf(existing.id);
            activity.runOnUiThread(() -> {
                // Loaded rules are merged with this visit's choices instead of replacing them, in
                // case the user acted before the load finished.
                rules = withChoices(stored);
                loaded = true;
                show();
            });
        });
    }

    /** The problem with the rules, also shown as a toast, or null. */
    String problem(SalaryPay.Type type) {
        String problem = rules == null ? null : rules.problem(type);
        if (problem != null) {
            Toast.makeText(activity, problem, Toast.LENGTH_LONG).show();
        }
        return problem;
    }

    /** The rules to store with the pay; null if nothing was loaded or chosen, so nothing is written. */
    PfRules toSave() {
        // While loading is still running and no settings are chosen, returning null means the
        // stored rules are not written.
        if (!loaded && chosenSettings == null) {
            return null;
        }
        // Once loaded, "none" is stored as explicit off rules rather than skipped.
        return rules == null ? PfRules.off() : rules;
    }
}
