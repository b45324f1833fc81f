package vellero.selfattendance.data;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import vellero.selfattendance.AttendanceReminderReceiver;
import vellero.selfattendance.AttendanceWidget;

/**
 * A plain-text report of the app's state that a tester can send along. Built on demand and
 * returned as text, not stored. It holds counts and codes only: no subject names, notes or
 * dated entries. Exceptions show only by their kind, never their message.
 */
public final class DiagnosticReport {
    private DiagnosticReport() {}

    /** The message-free printing of any throwable - see the class note. */
    private static String fact(Throwable t) {
        // Only the exception's class name is printed. Its message could carry a path or user data,
        // which the report must not hold.
        return t == null ? "none" : t.getClass().getSimpleName();
    }

    /**
     * The report. Every section is wrapped on its own: whatever can't be read shows as such and
     * the rest of the report still arrives.
     */
    public static String build(Context c) {
        StringBuilder sb = new StringBuilder();
        sb.append("Self Attendance diagnostic report\n")
          .append("Counts and codes only: no subject names, notes or attendance dates.\n")
          .append("Made: ").append(utc(System.currentTimeMillis())).append("\n\n");
        part(sb, out -> app(c, out));
        part(sb, out -> database(c, out));
        part(sb, out -> restores(c, out));
        part(sb, out -> reminderAndWidget(c, out));
        return sb.toString();
    }

    /** Which build this is, and on which Android. */
    private static void app(Context c, StringBuilder sb) {
        sb.append("App: ").append(appVersion(c)).append("\n")
          .append("Android: ").append(Build.VERSION.RELEASE)
          .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n\n");
    }

    private interface Part { void write(StringBuilder sb); }

    /** One section that fails writes its own line and changes nothing else. */
    private static void part(StringBuilder sb, Part p) {
        // The length before the section is kept so a section that fails halfway is cut back.
        // Without it, half a section would print above its error line.
        int mark = sb.length();
        try { p.write(sb); }
        catch (RuntimeException bad) {
            sb.setLength(mark);
            sb.append("(This part can't be read now: ").append(fact(bad)).append(")\n\n");
        }
    }

    /** What is read from the database for the report: counts only, no names or user data. */
    static final class Facts {
        long version;
        final Map<String, Long> counts = new LinkedHashMap<>();
        /** Counts of the user's own (non-seeded) options and sections. */
        Long ownOptions;
        Long ownSections;
        long subjects;
        long rows;
        long missingTables;
        /** Days carrying a recorded In / Out time. */
        long daysWithTimes;
        /** Days whose option or work mode is set. */
        long daysWithOptions;
        /** Days on one of the user's own custom shifts. */
        long daysWithShifts;
        /** A quick_check that reports exactly "ok". */
        boolean healthy;
        boolean withIds;
    }

    /**
     * Runs against an open database and reads counts only. No subject name or row content leaves
     * this block.
     */
    private static final SubjectDBHandler.LegacyRead<Facts> FACTS = db -> {
        Facts f = new Facts();
        f.version = db.getVersion();

        Set<String> tables = new HashSet<>();
        Cursor t = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        // Names are lowercased with Locale.ROOT because SQLite table names ignore case. The lookup
        // below must match whatever case the subjects row uses, on any device locale.
        try { while (t.moveToNext()) tables.add(t.getString(0).toLowerCase(Locale.ROOT)); }
        finally { t.close(); }

        Cursor s = db.rawQuery("SELECT tbl_name FROM subjects", null);
        try {
            while (s.moveToNext()) {
                f.subjects++;
                // A tbl_name that is null, a number or a blob counts as a missing table instead of
                // throwing.
                String tbl = s.getType(0) == Cursor.FIELD_TYPE_STRING ? s.getString(0) : null;
                // A subject whose table is gone is counted and skipped, so one stale row doesn't
                // fail the whole database section.
                if (tbl == null || !tables.contains(tbl.toLowerCase(Locale.ROOT))) { f.missingTables++; continue; }
                f.rows += count(db, "SELECT COUNT(*) FROM " + SubjectDBHandler.quote(tbl));
                // Older tables may lack these columns; each count runs only where they exist.
                if (hasColumn(db, tbl, "in_time"))
                    f.daysWithTimes += count(db, "SELECT COUNT(*) FROM " + SubjectDBHandler.quote(tbl)
                        + " WHERE in_time IS NOT NULL OR out_time IS NOT NULL");
                if (hasColumn(db, tbl, "option_id") && hasColumn(db, tbl, "work_mode_id"))
                    f.daysWithOptions += count(db, "SELECT COUNT(*) FROM " + SubjectDBHandler.quote(tbl)
                        + " WHERE option_id IS NOT NULL OR work_mode_id IS NOT NULL");
                if (hasColumn(db, tbl, "custom_shift_id"))
                    f.daysWithShifts += count(db, "SELECT COUNT(*) FROM " + SubjectDBHandler.quote(tbl)
                        + " WHERE custom_shift_id IS NOT NULL");
            }
        } finally { s.close(); }

        Cursor h = db.rawQuery("PRAGMA quick_check", null);
        // Healthy only when quick_check returns exactly one row, "ok". Any extra row lists a
        // problem, and an empty result counts as not healthy.
        try { f.healthy = h.moveToFirst() && "ok".equalsIgnoreCase(h.getString(0)) && !h.moveToNext(); }
        finally { h.close(); }

        // The sa_id column marks a file that already has this version's tables. The printing below
        // depends on it.
        f.withIds = hasColumn(db, "subjects", "sa_id");
        for (Map.Entry<String, String> e : DiagnosticReport.TABLES.entrySet()) {
            Long n = null;
            // A query that fails here leaves that label's count null, printed as "?". The other
            // labels are still counted.
            try { n = count(db, e.getValue()); } catch (RuntimeException notThisBuild) {}
            f.counts.put(e.getKey(), n);
        }
        // Only the user's own content - seeded defaults aren't something anyone set up.
        try {
            // If either query fails, both are cleared, so neither prints on its own.
            f.ownOptions = count(db, "SELECT COUNT(*) FROM sa_day_options WHERE code IS NULL AND archived_at IS NULL");
            f.ownSections = count(db, "SELECT COUNT(*) FROM sa_day_menu_sections WHERE code IS NULL AND archived_at IS NULL");
        } catch (RuntimeException notThisBuild) { f.ownOptions = null; f.ownSections = null; }
        return f;
    };

    /** Counts of this version's settings and records, each printed under its own label. */
    private static final Map<String, String> TABLES = new LinkedHashMap<>();
    static {
        TABLES.put("custom shifts", "SELECT COUNT(*) FROM sa_shifts WHERE code IS NULL");
        TABLES.put("holidays", "SELECT COUNT(*) FROM sa_holidays");
        TABLES.put("weekly-off rules", "SELECT COUNT(*) FROM sa_work_schedule_rules");
        TABLES.put("fixed-break rules", "SELECT COUNT(*) FROM sa_break_rules");
        TABLES.put("required-work rules", "SELECT COUNT(*) FROM sa_work_hours_rules");
        TABLES.put("pays", "SELECT COUNT(*) FROM sa_salary_profiles");
        TABLES.put("advances and payments", "SELECT COUNT(*) FROM sa_salary_adjustments");
    }

    private static long count(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        // An empty result counts as 0.
        try { return c.moveToFirst() ? c.getLong(0) : 0; }
        finally { c.close(); }
    }

    private static void database(Context c, StringBuilder sb) {
        File f = c.getDatabasePath("subject_db");
        sb.append("Attendance database (subject_db): ");
        // A missing file is reported without opening the database.
        if (!f.isFile()) {
            sb.append("no file (this app: version ").append(1).append(")\n");
        } else {
            // Whole kilobytes, rounded down: 1,500 bytes prints "1 KB".
            sb.append(f.length() / 1024).append(" KB");
            try {
                Facts facts = SubjectDBHandler.getInstance(c).readOnly(FACTS);
                sb.append(", version ").append(facts.version)
                  .append(" (this app: ").append(1).append("), ")
                  .append(facts.subjects).append(facts.subjects == 1 ? " subject, " : " subjects, ")
                  .append(facts.rows).append(facts.rows == 1 ? " row" : " rows");
                if (facts.missingTables > 0)
                    sb.append(", ").append(facts.missingTables)
                      .append(facts.missingTables == 1 ? " subject" : " subjects").append(" whose table can't be found");
                sb.append("\nHealth check: ").append(facts.healthy ? "ok" : "problems found");
                sb.append("\nThis version's settings and records: ");
                if (facts.withIds) {
                    boolean first = true;
                    for (Map.Entry<String, Long> e : facts.counts.entrySet()) {
                        sb.append(first ? "" : ", ").append(e.getKey()).append(' ')
                          .append(e.getValue() == null ? "?" : String.valueOf(e.getValue()));
                        first = false;
                    }
                    sb.append("; days with an In / Out time ").append(facts.daysWithTimes)
                      .append(", days with a custom shift ").append(facts.daysWithShifts);
                    sb.append("; your attendance options ")
                      .append(facts.ownOptions == null ? "?" : String.valueOf(facts.ownOptions))
                      .append(", your day menu sections ")
                      .append(facts.ownSections == null ? "?" : String.valueOf(facts.ownSections))
                      .append(", days with an option or work mode ").append(facts.daysWithOptions);
                } else {
                    // An older file has none of the new tables yet; opening it in the app adds them.
                    sb.append("not added yet (they are added when the app opens the file)");
                }
            } catch (Exception bad) {
                // A read failure keeps the size already written and adds the error's kind on the
                // same line.
                sb.append(", can't be read now (").append(bad.getClass().getSimpleName()).append(")");
            }
            sb.append('\n');
        }
        // Counted even when the main file is gone, because kept copies outlive it.
        int kept = keptCopies(f.getParentFile(), "subject_db" + KeepCorruptDatabaseHandler.MARKER);
        sb.append("Damaged copies of it kept: ").append(kept).append("\n\n");
    }

    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        Cursor c = db.rawQuery("PRAGMA table_info(" + SubjectDBHandler.quote(table) + ")", null);
        try {
            int name = c.getColumnIndexOrThrow("name");
            while (c.moveToNext()) if (column.equalsIgnoreCase(c.getString(name))) return true;
        } finally { c.close(); }
        return false;
    }

    /** Damaged copies kept beside the database, not counting their side files; a number only. */
    private static int keptCopies(File dir, String prefix) {
        // There is no parent directory for a bare name. list() gives null when the directory can't
        // be read.
        if (dir == null) return 0;
        int n = 0;
        String[] names = dir.list();
        // Side files are skipped, so one kept copy with its -wal and -shm counts as 1, not 3.
        if (names != null) for (String one : names)
            if (one.startsWith(prefix)
                    && !one.endsWith("-wal") && !one.endsWith("-journal") && !one.endsWith("-shm")) n++;
        return n;
    }

    private static void restores(Context c, StringBuilder sb) {
        File db = c.getDatabasePath("subject_db");
        // Only presence is reported, not file sizes.
        boolean preRestore = new File(db.getPath() + ".pre-restore").isFile();
        sb.append("A restore's safety copy left on the phone: ")
          .append(preRestore ? "yes" : "no")
          .append("; a restore's settings still to apply: ")
          .append(BackupRestore.journalFile(c).isFile() ? "yes" : "no")
          .append("\n\n");
    }

    /** Whether the reminder is on and may notify, and how many widgets are placed. */
    private static void reminderAndWidget(Context c, StringBuilder sb) {
        sb.append("Daily reminder: ").append(AttendanceReminderReceiver.isReminderEnabled(c) ? "on" : "off")
          .append("; notifications allowed: ");
        // This has its own try so a failure here keeps the reminder state. A failure caught by
        // part() would drop the whole section.
        try { sb.append(NotificationManagerCompat.from(c).areNotificationsEnabled() ? "yes" : "no"); }
        catch (RuntimeException bad) { sb.append("can't be read now"); }
        // Only how many widgets there are.
        sb.append("\nWidgets on the home screen: ");
        try {
            AppWidgetManager m = AppWidgetManager.getInstance(c);
            // There is no widget service on some devices.
            if (m == null) sb.append("none possible");
            else sb.append(m.getAppWidgetIds(new ComponentName(c, AttendanceWidget.class)).length);
        } catch (RuntimeException bad) { sb.append("can't be read now"); }
        sb.append('\n');
    }

    private static String appVersion(Context c) {
        try {
            PackageInfo i = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // getLongVersionCode exists from API 28 on. Older releases only have the int
            // versionCode.
            long code = Build.VERSION.SDK_INT >= 28 ? i.getLongVersionCode() : i.versionCode;
            return (i.versionName == null ? "?" : i.versionName) + " (" + code + ")";
        } catch (PackageManager.NameNotFoundException|RuntimeException e) {
            return "unknown";
        }
    }

    private static String utc(long epochMs) {
        // The tester may be anywhere - a clock face means nothing in someone else's zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm 'UTC'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(epochMs));
    }
}
