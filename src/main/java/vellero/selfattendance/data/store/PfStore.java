/*
 * Maps each salary profile's provident fund rules to and from rows of sa_salary_pf. Money amounts
 * are kept as whole minor units with their scale stored beside them: put converts through minor
 * and records SCALE, and all rebuilds each BigDecimal from the row's stored scale. The of method
 * reads every row through all and then picks one profile, so each lookup costs a full table read.
 * put updates in place first and inserts only when no row matched.
 */
package vellero.selfattendance.data.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import vellero.selfattendance.domain.PfRules;

/**
 * Reads and writes the provident fund rules of each salary profile in sa_salary_pf.
 */
public final class PfStore {

    /**
     * Fraction digits kept for stored amounts; with 2, an amount of 12.345 rounds half-even to
     * 12.34 and is saved as 1234.
     */
    private static final int SCALE = 2;

    private PfStore() {
    }

    /** The fund rules of every profile, by profile id, skipping rows that can't be read. */
    public static Map<String, PfRules> all(SQLiteDatabase db) {
        Map<String, PfRules> out = new HashMap<>();
        // A database without the table yields an empty map rather than an error.
        if (!SubjectDbSchema.tableExists(db, "sa_salary_pf")) {
            return out;
        }
        String sql = "SELECT profile_id, enabled, wage_basis, wage_percent_milli, fixed_wage_minor, "
                + "minor_unit_scale, include_overtime, employee_rate_milli, employer_rate_milli, eps, "
                + "eps_rate_milli, vpf_rate_milli, ceiling, ceiling_minor FROM sa_salary_pf";
        Cursor cursor = db.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                // An unknown or null basis or ceiling name makes valueOf throw, and the catch
                // below drops only that row.
                try {
                    // The row's own scale is used, so 1234 stored at scale 2 reads back as 12.34
                    // even if SCALE later changes.
                    int scale = cursor.getInt(5);
                    out.put(cursor.getString(0), new PfRules(
                            cursor.getInt(1) == 1,
                            PfRules.Basis.valueOf(cursor.getString(2)),
                            cursor.isNull(3) ? 100_000 : cursor.getInt(3),
                            cursor.isNull(4) ? null : BigDecimal.valueOf(cursor.getLong(4), scale),
                            cursor.getInt(6) == 1,
                            cursor.getInt(7),
                            cursor.getInt(8),
                            cursor.getInt(9) == 1,
                            cursor.getInt(10),
                            cursor.getInt(11),
                            PfRules.Ceiling.valueOf(cursor.getString(12)),
                            cursor.isNull(13) ? null
                                    : BigDecimal.valueOf(cursor.getLong(13), scale)));
                } catch (RuntimeException rejected) {
                    // One row outside this version's vocabulary is skipped, not the whole read.
                }
            }
        } finally {
            cursor.close();
        }
        return out;
    }

    public static void delete(SQLiteDatabase db, String profileId) {
        if (SubjectDbSchema.tableExists(db, "sa_salary_pf")) {
            db.delete("sa_salary_pf", "profile_id = ?",
                    new String[]{profileId});
        }
    }

    /**
     * A null id returns null without touching the database; an unknown profile, or one whose row
     * was skipped, also gives null.
     */
    public static PfRules of(SQLiteDatabase db, String profileId) {
        return profileId == null ? null : all(db).get(profileId);
    }

    /** Writes, or removes, the rules of one profile. */
    public static void put(SQLiteDatabase db, String profileId, PfRules rules, long now) {
        // A null rules value removes the profile's row instead of writing one.
        if (rules == null) {
            db.delete("sa_salary_pf", "profile_id = ?", new String[]{profileId});
            return;
        }
        ContentValues values = new ContentValues();
        values.put("profile_id", profileId);
        values.put("enabled", rules.enabled ? 1 : 0);
        values.put("wage_basis", rules.basis.name());
        values.put("wage_percent_milli", rules.wagePercentMilli);
        values.put("fixed_wage_minor",
                rules.fixedWage == null ? null : minor(rules.fixedWage));
        values.put("minor_unit_scale", SCALE);
        values.put("include_overtime", rules.includeOvertime ? 1 : 0);
        values.put("employee_rate_milli", rules.employeeRateMilli);
        values.put("employer_rate_milli", rules.employerRateMilli);
        values.put("eps", rules.eps ? 1 : 0);
        values.put("eps_rate_milli", rules.epsRateMilli);
        values.put("vpf_rate_milli", rules.vpfRateMilli);
        values.put("ceiling", rules.ceiling.name());
        values.put("ceiling_minor",
                rules.customCeiling == null ? null : minor(rules.customCeiling));
        values.put("rules_version", 1);
        values.put("updated_at", now);
        // Because the insert happens only when the update matched no row, created_at is set once,
        // with the profile's first row.
        if (db.update("sa_salary_pf", values, "profile_id = ?",
                new String[]{profileId}) == 0) {
            values.put("created_at", now);
            db.insertOrThrow("sa_salary_pf", null, values);
        }
    }

    private static long minor(BigDecimal value) {
        // After rounding there is no fraction left, so longValueExact throws ArithmeticException
        // only when the minor amount overflows a long.
        return value.setScale(SCALE, RoundingMode.HALF_EVEN).movePointRight(SCALE).longValueExact();
    }

}
