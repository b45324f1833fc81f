/*
 * Gives the app one entry point to its SQLite data. Most getters hand a DAO query from StoreDaos,
 * DayOptionDaos or PfStore to read. Every put, delete and archive goes through write, which opens
 * the handler's database with the write flag and wraps the DAO call in a transaction.
 * inTransaction runs a caller's Work inside one such transaction but does not pass it the
 * database. The handler is the only state.
 */
package vellero.selfattendance.data.store;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import vellero.selfattendance.data.SubjectDBHandler;
import vellero.selfattendance.domain.BreakRule;
import vellero.selfattendance.domain.DayMenuSection;
import vellero.selfattendance.domain.DayOption;
import vellero.selfattendance.domain.Holiday;
import vellero.selfattendance.domain.PfRules;
import vellero.selfattendance.domain.SalaryAdjustment;
import vellero.selfattendance.domain.SalaryPay;
import vellero.selfattendance.domain.ShiftInfo;
import vellero.selfattendance.domain.WorkHoursRule;
import vellero.selfattendance.domain.WorkScheduleRule;

public final class SubjectDbStore {
    public interface Work<T> {
        T run();
    }

    /**
     * Supplies the database for every call through withDatabase.
     */
    private final SubjectDBHandler handler;

    private SubjectDbStore(SubjectDBHandler handler) {
        this.handler = handler;
    }

    /**
     * Builds a new store on each call around the handler from SubjectDBHandler.getInstance; the
     * store itself holds nothing else.
     */
    public static SubjectDbStore get(Context context) {
        return new SubjectDbStore(SubjectDBHandler.getInstance(context));
    }

    public static void resetForTests() {
    }

    /**
     * Passes the write flag as false and opens no transaction.
     */
    private <T> T read(SubjectDBHandler.DbWork<T> work) {
        return handler.withDatabase(false, work);
    }

    /**
     * If the work throws, setTransactionSuccessful is skipped, so endTransaction in the finally
     * block rolls the changes back and the exception propagates. The result is returned only after
     * the transaction has ended.
     */
    private <T> T write(SubjectDBHandler.DbWork<T> work) {
        return handler.withDatabase(true, database -> {
            T result;
            database.beginTransaction();
            try {
                result = work.run(database);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            return result;
        });
    }

    /**
     * Returns 0 when the table does not exist or the cursor has no row; the name goes through
     * SubjectDbSchema.quote before it enters the SQL.
     */
    public long count(String table) {
        return read(database -> {
            if (!SubjectDbSchema.tableExists(database, table)) {
                return 0L;
            }
            Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM " + SubjectDbSchema.quote(table), null);
            try {
                return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
            } finally {
                cursor.close();
            }
        });
    }

    public List<WorkScheduleRule> getWorkScheduleRules() {
        return read(StoreDaos::weeklyOffRules);
    }

    public List<Holiday> getHolidays() {
        return read(StoreDaos::holidays);
    }

    public List<ShiftInfo> getShifts() {
        return read(StoreDaos::shifts);
    }

    public List<SalaryPay> getSalaryPays() {
        return read(StoreDaos::pays);
    }

    public List<SalaryAdjustment> getSalaryAdjustments(String sinceMonth) {
        return read(database -> StoreDaos.adjustments(database, sinceMonth));
    }

    public List<WorkHoursRule> getWorkHoursRules() {
        return read(StoreDaos::workHoursRules);
    }

    public List<BreakRule> getBreakRules() {
        return read(StoreDaos::breakRules);
    }

    public Map<String, PfRules> getPf() {
        return read(PfStore::all);
    }

    public List<DayMenuSection> getDayMenuSections() {
        return read(DayOptionDaos::sections);
    }

    public List<DayOption> getDayOptions() {
        return read(DayOptionDaos::options);
    }

    /**
     * When the subjects table has no sa_id column, the list comes back empty instead of the query
     * failing on that column.
     */
    public List<StoreSubject> getActiveSubjects() {
        return read(database -> {
            List<StoreSubject> subjects = new ArrayList<>();
            if (!SubjectDbSchema.columns(database, "subjects").contains("sa_id")) {
                return subjects;
            }
            Cursor cursor = database.rawQuery("SELECT id, sub_name, tbl_name, sa_id FROM subjects WHERE sa_id IS NOT NULL ORDER BY id", null);
            try {
                while (cursor.moveToNext()) {
                    // Rows whose name or table name is not stored as text, such as a null, are
                    // skipped rather than turned into a subject.
                    if (cursor.getType(1) == Cursor.FIELD_TYPE_STRING && cursor.getType(2) == Cursor.FIELD_TYPE_STRING) {
                        // StoreSubject takes sa_id, name, row id and table name in that order,
                        // which differs from the SELECT order.
                        subjects.add(new StoreSubject(cursor.getString(3), cursor.getString(1), cursor.getLong(0), cursor.getString(2)));
                    }
                }
            } finally {
                cursor.close();
            }
            return subjects;
        });
    }

    /**
     * Re-reads the active subjects on every call and returns the first, in id order, whose name
     * matches exactly with case; returns null if none does.
     */
    public StoreSubject subjectNamed(String name) {
        for (StoreSubject subject : getActiveSubjects()) {
            if (subject.name.equals(name)) {
                return subject;
            }
        }
        return null;
    }

    /**
     * Each put reads the clock once, inside the transaction, and passes that time to the DAO.
     */
    public void putWorkScheduleRule(WorkScheduleRule rule) {
        write(database -> {
            StoreDaos.putWeeklyOffRule(database, rule, System.currentTimeMillis());
            return null;
        });
    }

    public boolean deleteWorkScheduleRule(String id) {
        return write(database -> StoreDaos.deleteWeeklyOffRule(database, id));
    }

    public Holiday putHoliday(Holiday holiday) {
        return write(database -> StoreDaos.putHoliday(database, holiday, System.currentTimeMillis()));
    }

    public boolean deleteHoliday(String id) {
        return write(database -> StoreDaos.deleteHoliday(database, id));
    }

    public ShiftInfo putShift(ShiftInfo shift) {
        return write(database -> StoreDaos.putShift(database, shift, System.currentTimeMillis()));
    }

    public String putSalaryPay(SalaryPay pay) {
        return write(database -> StoreDaos.putPay(database, pay, System.currentTimeMillis()));
    }

    /**
     * Writes the pay and, when rules is non-null, its PF rules in one transaction with the same
     * timestamp, keyed by the id putPay returned. If either write throws, neither is kept.
     */
    public String putSalaryPay(SalaryPay pay, PfRules rules) {
        return write(database -> {
            long now = System.currentTimeMillis();
            String id = StoreDaos.putPay(database, pay, now);
            if (rules != null) {
                PfStore.put(database, id, rules, now);
            }
            return id;
        });
    }

    public boolean deleteSalaryPay(String id) {
        return write(database -> StoreDaos.deletePay(database, id));
    }

    public String putSalaryAdjustment(SalaryAdjustment adjustment) {
        return write(database -> StoreDaos.putAdjustment(database, adjustment, System.currentTimeMillis()));
    }

    public boolean deleteSalaryAdjustment(String id) {
        return write(database -> StoreDaos.deleteAdjustment(database, id));
    }

    public WorkHoursRule putWorkHoursRule(WorkHoursRule rule) {
        return write(database -> StoreDaos.putWorkHoursRule(database, rule, System.currentTimeMillis()));
    }

    public BreakRule putBreakRule(BreakRule rule) {
        return write(database -> StoreDaos.putBreakRule(database, rule, System.currentTimeMillis()));
    }

    /**
     * Uses the same wrapping as write, but the Work gets no database. Its changes to this database
     * commit only if run returns normally.
     */
    public <T> T inTransaction(Work<T> work) {
        return handler.withDatabase(true, database -> {
            T result;
            database.beginTransaction();
            try {
                result = work.run();
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            return result;
        });
    }

    public DayMenuSection putDayMenuSection(DayMenuSection section) {
        return write(database -> DayOptionDaos.putSection(database, section, System.currentTimeMillis()));
    }

    public void archiveDayMenuSection(String id) {
        write(database -> {
            DayOptionDaos.archiveSection(database, id, System.currentTimeMillis());
            return null;
        });
    }

    public DayOption putDayOption(DayOption option) {
        return write(database -> DayOptionDaos.putOption(database, option, System.currentTimeMillis()));
    }
}
