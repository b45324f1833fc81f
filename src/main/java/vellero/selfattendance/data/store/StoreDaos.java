/*
 * Maps rows of the SQLite rule, shift, holiday, salary adjustment and salary profile tables to
 * domain objects and back, with static read methods and matching put and delete methods. Each put
 * method inserts under a fresh random UUID when the object has no id, and otherwise updates the
 * row with that id, throwing IllegalStateException when no row changes. updated_at is set to the
 * caller's now on every write, and created_at only when a row is inserted. Money is stored as a
 * long count of minor units plus a per-row decimal scale: minor converts on write and
 * BigDecimal.valueOf converts on read. Salary profiles own child rows in the paid-leave and
 * late-rule tables, which putPay rewrites and deletePay clears before removing the profile.
 */
package vellero.selfattendance.data.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import vellero.selfattendance.domain.AttendanceStatus;
import vellero.selfattendance.domain.BreakRule;
import vellero.selfattendance.domain.Holiday;
import vellero.selfattendance.domain.SalaryAdjustment;
import vellero.selfattendance.domain.SalaryPay;
import vellero.selfattendance.domain.ShiftInfo;
import vellero.selfattendance.domain.WorkHoursRule;
import vellero.selfattendance.domain.WorkScheduleRule;

/**
 * SQLite reads and writes for the store's rule, shift, holiday and salary tables.
 */
final class StoreDaos {
    /**
     * Source tag written by the rule and pay put methods, and matched in the SQL conditions that
     * limit weekly-off rules and pay profiles to user rows.
     */
    static final String SOURCE_USER = "USER";
    /** Effective-from used when a pay row has none stored. */
    private static final String BEGINNING = "1900-01-01";

    /**
     * WHERE fragment that repeats the literal in SOURCE_USER and is spliced into the weekly-off
     * and pay queries; changing one of the two without the other would make reads and writes
     * disagree.
     */
    private static final String USER = "source = 'USER'";
    /**
     * Stored in salary_cycle when a pay has a cycle start day; pays reads cycle_start_day only
     * when salary_cycle equals this value.
     */
    static final String CYCLE_MONTHLY = "MONTHLY";

    private StoreDaos() {}

    /**
     * Returns only user-sourced weekly-off rules, oldest creation first with id breaking ties, so
     * the list order is stable across calls.
     */
    static List<WorkScheduleRule> weeklyOffRules(SQLiteDatabase db) {
        List<WorkScheduleRule> out = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT id, subject_id, working_days_mask, expected_minutes,"
                + " effective_from, effective_to, source, created_at, updated_at "
                + "FROM sa_work_schedule_rules WHERE " + USER + " ORDER BY created_at, id", null);
        // The try/finally closes the cursor even when reading a row throws, and every read method
        // here follows the same pattern.
        try {
            while (c.moveToNext()) {
                WorkScheduleRule r = new WorkScheduleRule();
                r.id = c.getString(0);
                r.subjectId = c.getString(1);
                r.workingDaysMask = c.getInt(2);
                r.expectedMinutes = Cells.intOrNull(c, 3);
                r.effectiveFrom = c.getString(4);
                r.effectiveTo = c.getString(5);
                r.source = c.getString(6);
                r.createdAt = c.getLong(7);
                r.updatedAt = c.getLong(8);
                out.add(r);
            }
        } finally {
            c.close();
        }
        return out;
    }

    /**
     * Deletes only a user-sourced row and returns false when the id is unknown or belongs to
     * another source, because no row is removed then.
     */
    static boolean deleteWeeklyOffRule(SQLiteDatabase db, String id) {
        int n = db.delete("sa_work_schedule_rules",
                "id = ? AND source = '" + SOURCE_USER + "'", new String[]{id});
        return n == 1;
    }

    /**
     * Reads every work-hours rule whatever its source, ordered by effective_from so a caller can
     * walk them chronologically; created_at and id order rules that share a start date.
     */
    static List<WorkHoursRule> workHoursRules(SQLiteDatabase db) {
        List<WorkHoursRule> out = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT id, subject_id, required_minutes, effective_from,"
                + " created_at, updated_at FROM sa_work_hours_rules"
                + " ORDER BY effective_from, created_at, id", null);
        try {
            while (c.moveToNext()) {
                out.add(new WorkHoursRule(c.getString(0), c.getString(1), Cells.intOrNull(c, 2),
                        c.getString(3), c.getLong(4), c.getLong(5)));
            }
        } finally {
            c.close();
        }
        return out;
    }

    /**
     * Forces the source to USER. With a null id it inserts and returns a copy carrying the new id,
     * with created_at and updated_at both set to now; otherwise it updates by id and returns a
     * copy that keeps the caller's createdAt. The input object is not modified.
     */
    static WorkHoursRule putWorkHoursRule(SQLiteDatabase db, WorkHoursRule r, long now) {
        ContentValues v = new ContentValues();
        v.put("subject_id", r.subjectId);
        v.put("required_minutes", r.requiredMinutes);
        v.put("effective_from", r.effectiveFrom);
        v.put("source", SOURCE_USER);
        v.put("updated_at", now);
        if (r.id == null) {
            String id = UUID.randomUUID().toString();
            v.put("id", id);
            v.put("created_at", now);
            db.insertOrThrow("sa_work_hours_rules", null, v);
            return new WorkHoursRule(id, r.subjectId, r.requiredMinutes, r.effectiveFrom, now, now);
        }
        if (db.update("sa_work_hours_rules", v, "id = ?", new String[]{r.id}) != 1) {
            throw new IllegalStateException("No work hours rule with that id");
        }
        return new WorkHoursRule(r.id, r.subjectId, r.requiredMinutes, r.effectiveFrom,
                r.createdAt, now);
    }

    /**
     * Unlike the other put methods, this one changes r in place: after a successful write r holds
     * its id, source USER and updatedAt = now, and createdAt = now after an insert. The update
     * path throws before r is touched when no row matches.
     */
    static void putWeeklyOffRule(SQLiteDatabase db, WorkScheduleRule r, long now) {
        ContentValues v = new ContentValues();
        v.put("subject_id", r.subjectId);
        v.put("working_days_mask", r.workingDaysMask);
        v.put("expected_minutes", r.expectedMinutes);
        v.put("effective_from", r.effectiveFrom);
        v.put("effective_to", r.effectiveTo);
        v.put("source", SOURCE_USER);
        v.put("updated_at", now);
        if (r.id == null) {
            String id = UUID.randomUUID().toString();
            v.put("id", id);
            v.put("created_at", now);
            db.insertOrThrow("sa_work_schedule_rules", null, v);
            r.id = id;
            r.createdAt = now;
        } else {
            // The source condition makes an update of a rule from another source match no row, so
            // it fails the same way as an unknown id.
            int n = db.update("sa_work_schedule_rules", v,
                    "id = ? AND source = '" + SOURCE_USER + "'", new String[]{r.id});
            if (n != 1) throw new IllegalStateException("No weekly off rule with that id");
        }
        r.source = SOURCE_USER;
        r.updatedAt = now;
    }

    /**
     * The archived flag is derived from archived_at being non-null, and crosses_midnight is true
     * only for a stored 1. The ordering puts shifts that have a code first, because code IS NULL
     * is 0 for them, and then sorts by id and name.
     */
    static List<ShiftInfo> shifts(SQLiteDatabase db) {
        List<ShiftInfo> out = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT id, code, name, start_minute_of_day, end_minute_of_day,"
                + " crosses_midnight, expected_minutes, archived_at FROM sa_shifts"
                + " ORDER BY code IS NULL, id, name", null);
        try {
            while (c.moveToNext()) {
                out.add(new ShiftInfo(c.getString(0), c.getString(1), c.getString(2),
                        Cells.intOrNull(c, 3), Cells.intOrNull(c, 4), c.getInt(5) == 1,
                        Cells.intOrNull(c, 6), !c.isNull(7)));
            }
        } finally {
            c.close();
        }
        return out;
    }

    /**
     * An insert returns a new ShiftInfo with the generated id and a null code, and an update
     * returns the object passed in. shiftValues leaves code out, so an update keeps whatever code
     * the row already has.
     */
    static ShiftInfo putShift(SQLiteDatabase db, ShiftInfo s, long now) {
        ContentValues v = shiftValues(s, now);
        if (s.id == null) {
            String id = UUID.randomUUID().toString();
            v.put("id", id);
            v.putNull("code");                   // new shifts carry no code
            v.put("created_at", now);
            // An archived new shift is stamped with now; an unarchived one leaves archived_at
            // unset.
            if (s.archived) v.put("archived_at", now);
            db.insertOrThrow("sa_shifts", null, v);
            return new ShiftInfo(id, null, s.name, s.startMinute, s.endMinute,
                    s.crossesMidnight, s.expectedMinutes, s.archived);
        }
        // Archiving on update stamps archived_at with now each time, so saving a shift that is
        // already archived moves its timestamp. Clearing the flag writes NULL, which shifts reads
        // as not archived.
        if (s.archived) v.put("archived_at", now); else v.putNull("archived_at");
        if (db.update("sa_shifts", v, "id = ?", new String[]{s.id}) != 1) {
            throw new IllegalStateException("No shift with that id");
        }
        return s;
    }

    /**
     * Holds the columns shared by insert and update; putShift adds id, code, created_at and
     * archived_at depending on the case.
     */
    private static ContentValues shiftValues(ShiftInfo s, long now) {
        ContentValues v = new ContentValues();
        v.put("name", s.name);
        v.put("start_minute_of_day", s.startMinute);
        v.put("end_minute_of_day", s.endMinute);
        v.put("crosses_midnight", s.crossesMidnight ? 1 : 0);
        v.put("expected_minutes", s.expectedMinutes);
        v.put("updated_at", now);
        return v;
    }

    /**
     * Sorted by date. Within one date, holidays with a null subject_id come first, because IS NOT
     * NULL is 0 for them, followed by creation order and then id.
     */
    static List<Holiday> holidays(SQLiteDatabase db) {
        List<Holiday> out = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT id, local_date, name, paid, subject_id,"
                + " created_at, updated_at FROM sa_holidays"
                + " ORDER BY local_date, subject_id IS NOT NULL, created_at, id", null);
        try {
            while (c.moveToNext()) {
                out.add(new Holiday(c.getString(0), c.getString(1), c.getString(2),
                        c.getInt(3) == 1, c.getString(4), c.getLong(5), c.getLong(6)));
            }
        } finally {
            c.close();
        }
        return out;
    }

    /**
     * Uses the same insert-or-update scheme as putWorkHoursRule but writes no source column; paid
     * is stored as 1 or 0 and read back as true only for 1.
     */
    static Holiday putHoliday(SQLiteDatabase db, Holiday h, long now) {
        ContentValues v = new ContentValues();
        v.put("local_date", h.isoDate);
        v.put("name", h.name);
        v.put("paid", h.paid ? 1 : 0);
        v.put("subject_id", h.subjectId);
        v.put("updated_at", now);
        if (h.id == null) {
            String id = UUID.randomUUID().toString();
            v.put("id", id);
            v.put("created_at", now);
            db.insertOrThrow("sa_holidays", null, v);
            return new Holiday(id, h.isoDate, h.name, h.paid, h.subjectId, now, now);
        }
        if (db.update("sa_holidays", v, "id = ?", new String[]{h.id}) != 1) {
            throw new IllegalStateException("No holiday with that id");
        }
        return new Holiday(h.id, h.isoDate, h.name, h.paid, h.subjectId, h.createdAt, now);
    }

    /**
     * True only when exactly one row was removed; an unknown id gives false rather than an
     * exception.
     */
    static boolean deleteHoliday(SQLiteDatabase db, String id) {
        return db.delete("sa_holidays", "id = ?", new String[]{id}) == 1;
    }

    /**
     * Ordered by effective_from, then creation time and id, like workHoursRules; paid is true only
     * for a stored 1.
     */
    static List<BreakRule> breakRules(SQLiteDatabase db) {
        List<BreakRule> out = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT id, subject_id, minutes, paid, effective_from,"
                + " created_at, updated_at FROM sa_break_rules"
                + " ORDER BY effective_from, created_at, id", null);
        try {
            while (c.moveToNext()) {
                out.add(new BreakRule(c.getString(0), c.getString(1), Cells.intOrNull(c, 2),
                        c.getInt(3) == 1, c.getString(4), c.getLong(5), c.getLong(6)));
            }
        } finally {
            c.close();
        }
        return out;
    }

    /**
     * Returns a copy holding the new or kept id and createdAt, with updatedAt = now; r itself is
     * left unchanged.
     */
    static BreakRule putBreakRule(SQLiteDatabase db, BreakRule r, long now) {
        ContentValues v = new ContentValues();
        v.put("subject_id", r.subjectId);
        v.put("minutes", r.minutes);
        v.put("paid", r.paid ? 1 : 0);
        v.put("effective_from", r.effectiveFrom);
        v.put("source", SOURCE_USER);
        v.put("updated_at", now);
        if (r.id == null) {
            String id = UUID.randomUUID().toString();
            v.put("id", id);
            v.put("created_at", now);
            db.insertOrThrow("sa_break_rules", null, v);
            return new BreakRule(id, r.subjectId, r.minutes, r.paid, r.effectiveFrom, now, now);
        }
        if (db.update("sa_break_rules", v, "id = ?", new String[]{r.id}) != 1) {
            throw new IllegalStateException("No break rule with that id");
        }
        return new BreakRule(r.id, r.subjectId, r.minutes, r.paid, r.effectiveFrom,
                r.createdAt, now);
    }

    /** Oldest date first, then creation time and id. */
    static List<SalaryAdjustment> adjustments(SQLiteDatabase db, String subjectId) {
        // Columns come from ADJUSTMENT_COLUMNS, so the numeric indices below follow that list: 3
        // is kind, 4 and 5 are amount and scale, and 9 is paid_salary.
        List<SalaryAdjustment> out = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT " + ADJUSTMENT_COLUMNS + " FROM sa_salary_adjustments"
                + " WHERE subject_id = ? ORDER BY local_date, created_at, id",
                new String[]{subjectId});
        try {
            while (c.moveToNext()) {
                SalaryAdjustment.Kind kind;
                // A stored kind name with no matching enum constant becomes OTHER instead of
                // failing the whole read.
                try { kind = SalaryAdjustment.Kind.valueOf(c.getString(3)); }
                catch (IllegalArgumentException legacy) { kind = SalaryAdjustment.Kind.OTHER; }
                // paid_salary marks an ADVANCE row as a salary payment.
                if (kind == SalaryAdjustment.Kind.ADVANCE && c.getInt(9) == 1) {
                    kind = SalaryAdjustment.Kind.SALARY_PAID;
                } else if (kind == SalaryAdjustment.Kind.SALARY_PAID) {
                    kind = SalaryAdjustment.Kind.OTHER;
                }
                // The amount is rebuilt from amount_minor and the row's own scale; for example,
                // 1250 at scale 2 reads back as 12.50.
                out.add(new SalaryAdjustment(c.getString(0), c.getString(1), c.getString(2), kind,
                        BigDecimal.valueOf(c.getLong(4), c.getInt(5)), c.getString(6),
                        c.getLong(7), c.getLong(8)));
            }
        } finally {
            c.close();
        }
        return out;
    }

    /**
     * Returns the adjustment's id, whether new or existing. The amount must be non-null, because
     * minor dereferences it.
     */
    static String putAdjustment(SQLiteDatabase db, SalaryAdjustment a, long now) {
        // At least two decimals, more when the amount needs them, so it is stored exactly.
        int minorScale = Math.max(2, decimals(a.amount));
        ContentValues v = new ContentValues();
        v.put("subject_id", a.subjectId);
        v.put("local_date", a.isoDate);
        // SALARY_PAID is stored as kind ADVANCE with paid_salary 1, the pair that adjustments maps
        // back; every other kind is stored under its own name with paid_salary 0.
        boolean settlement = a.kind == SalaryAdjustment.Kind.SALARY_PAID;
        v.put("kind", (settlement ? SalaryAdjustment.Kind.ADVANCE : a.kind).name());
        v.put("paid_salary", settlement ? 1 : 0);
        v.put("amount_minor", minor(a.amount, minorScale));
        v.put("minor_unit_scale", minorScale);
        v.put("note", a.note);
        v.put("updated_at", now);
        if (a.id == null) {
            String id = UUID.randomUUID().toString();
            v.put("id", id);
            v.put("created_at", now);
            db.insertOrThrow("sa_salary_adjustments", null, v);
            return id;
        }
        if (db.update("sa_salary_adjustments", v, "id = ?", new String[]{a.id}) != 1) {
            throw new IllegalStateException("No adjustment with that id");
        }
        return a.id;
    }

    /**
     * Converts to a whole count of minor units. setScale without a rounding mode throws
     * ArithmeticException if digits would be lost, which the callers avoid by passing a scale no
     * smaller than decimals of the value. longValueExact throws if the result does not fit a long.
     * Example: 12.5 at scale 2 becomes 12.50 and then 1250.
     */
    private static long minor(BigDecimal v, int scale) {
        return v.setScale(scale).movePointRight(scale).longValueExact();
    }

    /**
     * Counts the digits after the point that matter, ignoring trailing zeros; the result is never
     * negative and is 0 for null. Example: 12.50 gives 1, and 1200 strips to 1.2E+3 with scale -2,
     * which is clamped to 0.
     */
    private static int decimals(BigDecimal v) {
        return v == null ? 0 : Math.max(0, v.stripTrailingZeros().scale());
    }

    static boolean deleteAdjustment(SQLiteDatabase db, String id) {
        return db.delete("sa_salary_adjustments", "id = ?", new String[]{id}) == 1;
    }

    /**
     * Returns false without touching any table when the id is not a user profile. Child rows go
     * first: the paid-leave rows, the late-rule rows and PfStore.delete for the id, and then the
     * profile row itself.
     */
    static boolean deletePay(SQLiteDatabase db, String id) {
        if (!isUserPay(db, id)) return false;        // only user profiles are removed
        db.delete("sa_salary_paid_leave", "profile_id = ?", new String[]{id});
        db.delete("sa_salary_late_rules", "profile_id = ?", new String[]{id});
        PfStore.delete(db, id);
        return db.delete("sa_salary_profiles", "id = ? AND source = '" + SOURCE_USER + "'",
                new String[]{id}) == 1;
    }

    /**
     * True when at least one user-sourced profile has this id; the cursor is only probed for a
     * first row.
     */
    private static boolean isUserPay(SQLiteDatabase db, String id) {
        Cursor c = db.rawQuery("SELECT 1 FROM sa_salary_profiles"
                + " WHERE id = ? AND source = '" + SOURCE_USER + "'", new String[]{id});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /** User pay definitions, with paid-leave set and late rule folded in. */
    static List<SalaryPay> pays(SQLiteDatabase db) {
        // Both child tables are loaded whole into maps before the profile query, so each profile
        // finds its children by id lookup rather than by one query per row.
        Map<String, Set<AttendanceStatus>> leave = paidLeave(db);
        Map<String, SalaryPay.LateRule> lateRules = lateRules(db);
        List<SalaryPay> out = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT id, subject_id, effective_from, salary_type,"
                + " minor_unit_scale, base_salary_minor, daily_rate_minor, hourly_rate_minor,"
                + " overtime_rate_minor, half_day_factor_milli, required_minutes_per_day,"
                + " created_at, updated_at, salary_cycle, cycle_start_day,"
                + " pay_weekly_offs, pay_holidays, off_day_overtime_rate_minor,"
                + " monthly_deduction_minor"
                + " FROM sa_salary_profiles WHERE " + USER + " ORDER BY effective_from, created_at, id",
                null);
        try {
            while (c.moveToNext()) {
                SalaryPay.Type type;
                int amountCol;
                // salary_type picks the type and the column that holds its rate: MONTHLY reads
                // base_salary_minor, DAILY reads daily_rate_minor, and any other value is taken as
                // HOURLY with hourly_rate_minor.
                switch (c.getString(3)) {
                    case "MONTHLY": type = SalaryPay.Type.MONTHLY; amountCol = 5; break;
                    case "DAILY": type = SalaryPay.Type.DAILY; amountCol = 6; break;
                    default: type = SalaryPay.Type.HOURLY; amountCol = 7; break;
                }
                if (c.isNull(amountCol)) continue;   // no amount for this pay type
                // One scale serves every money column of the row, matching how putPay stores them.
                int scale = c.getInt(4);
                String profileId = c.getString(0);
                // cycle_start_day is ignored unless salary_cycle is MONTHLY, so a day stored with
                // no cycle reads as null.
                Integer cycleStartDay = CYCLE_MONTHLY.equals(c.getString(13))
                        ? Cells.intOrNull(c, 14) : null;
                // Each rule stays tri-state: NULL columns become null, flags are true only for a
                // stored 1, and amounts use the row's scale.
                SalaryPay.Rules rules = new SalaryPay.Rules(
                        c.isNull(15) ? null : c.getInt(15) == 1,
                        c.isNull(16) ? null : c.getInt(16) == 1,
                        c.isNull(17) ? null : BigDecimal.valueOf(c.getLong(17), scale),
                        c.isNull(18) ? null : BigDecimal.valueOf(c.getLong(18), scale));
                // A NULL effective_from is reported as BEGINNING. leave.get and lateRules.get give
                // null for a profile with no usable child rows. half_day_factor_milli is read at
                // index 9 and the required minutes at index 10.
                out.add(new SalaryPay(profileId, c.getString(1),
                        c.isNull(2) ? BEGINNING : c.getString(2), type,
                        BigDecimal.valueOf(c.getLong(amountCol), scale),
                        c.isNull(8) ? null : BigDecimal.valueOf(c.getLong(8), scale),
                        Cells.intOrNull(c, 10), c.getInt(9),
                        leave.get(profileId), lateRules.get(profileId),
                        cycleStartDay, rules,
                        c.getLong(11), c.getLong(12)));
            }
        } finally {
            c.close();
        }
        return out;
    }

    /**
     * Checks first: a given id must name a user profile, or IllegalStateException is thrown before
     * anything is written. It then writes the profile row, replaces its paid-leave and late-rule
     * rows, and returns the profile id. p.rules and p.paidLeave must be non-null, because both are
     * dereferenced.
     */
    static String putPay(SQLiteDatabase db, SalaryPay p, long now) {
        // One scale for all amounts: at least two decimals, enough for every amount.
        int scale = Math.max(2, decimals(p.amount));
        scale = Math.max(scale, decimals(p.overtimePerHour));
        if (p.late != null) scale = Math.max(scale, decimals(p.late.amount));
        scale = Math.max(scale, decimals(p.rules.offDayOvertimePerHour));
        scale = Math.max(scale, decimals(p.rules.monthlyDeduction));
        if (p.id != null && !isUserPay(db, p.id)) {
            throw new IllegalStateException("No pay with that id");
        }
        ContentValues v = new ContentValues();
        v.put("subject_id", p.subjectId);
        v.put("effective_from", p.effectiveFrom);
        v.put("minor_unit_scale", scale);
        long base = minor(p.amount, scale);
        // All three rate columns and the required minutes are cleared first, so changing the type
        // of an existing profile leaves no stale rate behind; the switch then fills only the
        // column that type uses.
        v.putNull("base_salary_minor");
        v.putNull("daily_rate_minor");
        v.putNull("hourly_rate_minor");
        v.putNull("required_minutes_per_day");
        switch (p.type) {
            case MONTHLY: v.put("salary_type", "MONTHLY"); v.put("base_salary_minor", base); break;
            case DAILY: v.put("salary_type", "DAILY"); v.put("daily_rate_minor", base); break;
            // Any type other than MONTHLY or DAILY is stored as HOURLY, the only case that keeps
            // the hours per day.
            default:
                v.put("salary_type", "HOURLY");
                v.put("hourly_rate_minor", base);
                v.put("required_minutes_per_day", p.hoursPerDayMinutes);
        }
        v.put("overtime_rate_minor",
                p.overtimePerHour == null ? null : minor(p.overtimePerHour, scale));
        v.put("half_day_factor_milli", p.halfDayFactorMilli);
        // salary_cycle is MONTHLY exactly when a cycle start day is given, which is the condition
        // pays checks before reading cycle_start_day.
        v.put("salary_cycle", p.cycleStartDay == null ? null : CYCLE_MONTHLY);
        v.put("cycle_start_day", p.cycleStartDay);
        v.put("source", SOURCE_USER);
        // Tri-state flags: null stays NULL, and otherwise true is stored as 1 and false as 0.
        v.put("pay_weekly_offs", p.rules.payWeeklyOffs == null ? null
                : p.rules.payWeeklyOffs ? 1 : 0);
        v.put("pay_holidays", p.rules.payHolidays == null ? null
                : p.rules.payHolidays ? 1 : 0);
        v.put("off_day_overtime_rate_minor", p.rules.offDayOvertimePerHour == null ? null
                : minor(p.rules.offDayOvertimePerHour, scale));
        v.put("monthly_deduction_minor", p.rules.monthlyDeduction == null ? null
                : minor(p.rules.monthlyDeduction, scale));
        v.put("updated_at", now);
        String id = p.id;
        if (id == null) {
            id = UUID.randomUUID().toString();
            v.put("id", id);
            v.put("created_at", now);
            db.insertOrThrow("sa_salary_profiles", null, v);
        } else if (db.update("sa_salary_profiles", v, "id = ?", new String[]{id}) != 1) {
            throw new IllegalStateException("No pay with that id");
        }
        // Paid leave is replaced wholesale: the profile's old rows are deleted, then one row is
        // inserted per status, and a non-leave status throws IllegalArgumentException when the
        // loop reaches it.
        db.delete("sa_salary_paid_leave", "profile_id = ?", new String[]{id});
        for (AttendanceStatus s : p.paidLeave) {
            String code = leaveCode(s);
            // Only leave statuses have a stored code.
            if (code == null) throw new IllegalArgumentException("not a leave status");
            ContentValues pl = new ContentValues();
            pl.put("profile_id", id);
            pl.put("leave_type", code);
            db.insertOrThrow("sa_salary_paid_leave", null, pl);
        }
        // The late rule is replaced the same way, so this method leaves at most one per profile.
        // Its deduction uses the profile's scale, which lateRules reads back through its join.
        db.delete("sa_salary_late_rules", "profile_id = ?", new String[]{id});
        if (p.late != null) {
            ContentValues lr = new ContentValues();
            lr.put("profile_id", id);
            lr.put("start_minute_of_day", p.late.startMinute);
            lr.put("grace_minutes", p.late.graceMinutes);
            lr.put("deduction_minor", minor(p.late.amount, scale));
            lr.put("created_at", now);
            lr.put("updated_at", now);
            db.insertOrThrow("sa_salary_late_rules", null, lr);
        }
        return id;
    }

    /** Paid leave statuses by profile id; unknown codes are skipped. */
    private static Map<String, Set<AttendanceStatus>> paidLeave(SQLiteDatabase db) {
        // Creates one EnumSet per profile id on its first valid row. Rows whose code leaveStatus
        // does not know are skipped, so a profile with only such rows gets no entry.
        Map<String, Set<AttendanceStatus>> out = new HashMap<>();
        Cursor c = db.rawQuery("SELECT profile_id, leave_type FROM sa_salary_paid_leave", null);
        try {
            while (c.moveToNext()) {
                AttendanceStatus status = leaveStatus(c.getString(1));
                if (status == null) continue;
                Set<AttendanceStatus> set = out.get(c.getString(0));
                if (set == null) {
                    set = EnumSet.noneOf(AttendanceStatus.class);
                    out.put(c.getString(0), set);
                }
                set.add(status);
            }
        } finally {
            c.close();
        }
        return out;
    }

    /** Late rule by profile id, its deduction in the profile's minor-unit scale. */
    private static Map<String, SalaryPay.LateRule> lateRules(SQLiteDatabase db) {
        // The join supplies each profile's minor_unit_scale, so the deduction reads back at the
        // scale putPay wrote it with. The inner join leaves out a late rule that has no matching
        // profile row, and when a profile has several rows the last one read replaces the earlier
        // ones in the map.
        Map<String, SalaryPay.LateRule> out = new HashMap<>();
        Cursor c = db.rawQuery("SELECT l.profile_id, l.start_minute_of_day,"
                + " l.grace_minutes, l.deduction_minor, p.minor_unit_scale"
                + " FROM sa_salary_late_rules l"
                + " JOIN sa_salary_profiles p ON p.id = l.profile_id", null);
        try {
            while (c.moveToNext()) {
                out.put(c.getString(0), new SalaryPay.LateRule(Cells.intOrNull(c, 1),
                        c.getInt(2), BigDecimal.valueOf(c.getLong(3), c.getInt(4))));
            }
        } finally {
            c.close();
        }
        return out;
    }

    /** null for non-leave statuses. */
    static String leaveCode(AttendanceStatus status) {
        // Inverse of leaveStatus: the four leave statuses map to codes that leaveStatus maps back,
        // so a status survives a write to and read from sa_salary_paid_leave.
        switch (status) {
            case CASUAL_LEAVE: return "CASUAL";
            case SICK_LEAVE: return "SICK";
            case PRIVILEGED_LEAVE: return "PRIVILEGED";
            case OTHER_LEAVE: return "OTHER";
            default: return null;
        }
    }

    /**
     * Returns null for any other code, including null, and paidLeave skips such rows.
     */
    static AttendanceStatus leaveStatus(String code) {
        if ("CASUAL".equals(code)) return AttendanceStatus.CASUAL_LEAVE;
        if ("SICK".equals(code)) return AttendanceStatus.SICK_LEAVE;
        if ("PRIVILEGED".equals(code)) return AttendanceStatus.PRIVILEGED_LEAVE;
        if ("OTHER".equals(code)) return AttendanceStatus.OTHER_LEAVE;
        return null;
    }

    /**
     * This column order fixes the cursor indices used in adjustments, so adding or reordering
     * columns means updating those indices. It is a compile-time constant, so its place at the end
     * of the class does not matter.
     */
    private static final String ADJUSTMENT_COLUMNS = "id, subject_id, local_date, kind,"
            + " amount_minor, minor_unit_scale, note, created_at, updated_at, paid_salary";
}
