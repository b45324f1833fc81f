/*
 * Robolectric tests of the Reports screen reached from the home's drawer, of the report dialog's
 * choices, and of the PDF and Excel files it writes. The choices cover month, all months, custom
 * dates, all subjects, and one file or one file per subject; the pure rules in WorkReportDialogs
 * are tested as well. setUp seeds two subjects with marks last month and a pay of 500 a day.
 * Helpers open the screen, answer the month and date pickers, and finish with Download, where the
 * document picker is answered with a document in a served folder, or with Share, a chooser
 * carrying a FileProvider Uri. Reports are built on a worker, so waitFor keeps idling the main
 * looper until the expected dialog, toast or started activity shows up. PDF text is read through
 * ShadowPdfDocument and Excel cells through Apache POI.
 */
package vellero.selfattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import vellero.selfattendance.data.SubjectDBHandler;
import vellero.selfattendance.model.Subject;
import vellero.selfattendance.repository.Repositories;

/**
 * The reports screen and the work report files, run from the home's drawer. Marks are
 * put in last month, so every day of it is past whatever today is.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfDocument.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ReportsTest {

    private Context context;
    /**
     * The first day of last month; its year and month drive the pickers and the expected labels.
     */
    private Calendar last;
    private String month;   // "MMM yyyy" of last month, as the report and the database name it

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Repositories.resetForTests();
        last = Calendar.getInstance();
        // The day is set to 1 before going back a month. For example, on 31 March last becomes 1
        // February, and later uses set their own day.
        last.set(Calendar.DAY_OF_MONTH, 1);
        last.add(Calendar.MONTH, -1);
        // English month names, so the text matches expected strings such as "Mar 2024".
        month = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH).format(last.getTime());
        SubjectDBHandler db = SubjectDBHandler.getInstance(context);
        for (String name : new String[]{"Alpha", "Beta"}) {
            Subject s = new Subject();
            s.setSubject_name(name);
            s.setAttendance_tbl("not set");
            db.addSubject(s);
        }
        // Alpha: present on the 3rd and 4th, absent on the 5th, half day on the 6th. Beta: absent
        // on the 3rd. Alpha's paid days come to 2 + 0.5 = 2.5, and at 500 a day that is 1250.
        db.addAttendance(month, "3", "present", "Alpha");
        db.addAttendance(month, "4", "present", "Alpha");
        db.addAttendance(month, "5", "absent", "Alpha");
        db.addAttendance(month, "6", "half day", "Alpha");
        db.addAttendance(month, "3", "absent", "Beta");
        context.getSharedPreferences("custom_calendar_prefs", Context.MODE_PRIVATE).edit()
                .putFloat("per_day_sal_amount", 500f).commit();
    }

    // ---- the reports list

    @Test
    public void reportsListsEverySubjectWithPdfAndExcel() {
        // Reads only the laid-out child rows, which here hold both subjects.
        Reports reports = openReports();
        RecyclerView list = reports.findViewById(R.id.reports_subject_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            names.add(((TextView) row.findViewById(R.id.report_subject_name)).getText().toString());
            assertEquals(View.VISIBLE, row.findViewById(R.id.report_subject_save_pdf).getVisibility());
            assertEquals(View.VISIBLE, row.findViewById(R.id.report_subject_save_excel).getVisibility());
        }
        assertEquals(2, names.size());
        assertTrue(names.contains("Alpha") && names.contains("Beta"));
    }

    // ---- one subject

    @Test
    public void aSubjectsReportForAMonthAllMonthsAndDatesAsPdfAndExcel() throws Exception {
        Reports reports = openReports();

        // Last month, PDF, Download to the picked document.
        Dialog dialog = subjectButton(reports, "Alpha", R.id.report_subject_save_pdf);
        dialog.findViewById(R.id.prompt_report_method_select_month).performClick();
        pickMonth(last);
        assertEquals(month, text(dialog, R.id.prompt_report_method_month_name));
        List<String> pdf = ShadowPdfDocument.texts(download(reports, dialog,
                "Alpha Work and salary " + month + " Report.pdf"));
        assertTrue(pdf.contains("Subject: Alpha"));
        assertTrue(pdf.contains("Period: " + month));
        // Every day of the month is a row; the marked ones carry their mark.
        assertEquals(last.getActualMaximum(Calendar.DAY_OF_MONTH), countDays(pdf));
        assertTrue(pdf.contains(day(3)) && pdf.contains(day(5)) && pdf.contains(day(6)));
        assertTrue(pdf.contains("Half day") && pdf.contains("Absent"));
        // The calendar's totals: 2 present, 1 half day, 1 absent; 2.5 days at 500 a day.
        assertTrue(pdf.contains("Present days 2.5 x 500 a day"));
        // The PDF shows the amount with grouping ("1,250"); the Excel cell is numeric and cells()
        // renders it as "1250.0".
        assertTrue(pdf.contains("1,250"));

        // All months, Excel, Share through the FileProvider.
        dialog = subjectButton(reports, "Alpha", R.id.report_subject_save_excel);
        dialog.findViewById(R.id.prompt_report_method_lifetime).performClick();
        File xls = share(reports, dialog, "Alpha Work and salary All months Report.xls").get(0);
        List<String> cells = cells(Files.readAllBytes(xls.toPath()));
        assertTrue(cells.contains("Alpha"));
        // Excel day labels carry the year after the day label.
        assertTrue(cells.contains(day(3) + " " + last.get(Calendar.YEAR)));
        assertTrue(cells.contains("Present days 2.5 x 500 a day"));
        assertTrue(cells.contains("1250.0"));

        // Custom dates, the 4th to the 5th, Excel again (the dialog keeps the kind it was opened
        // for), then as PDF.
        dialog = subjectButton(reports, "Alpha", R.id.report_subject_save_excel);
        // From the 4th to the 5th, Alpha has one present day (the 4th) and one absent day, so only
        // 1 x 500 is paid.
        dialog.findViewById(R.id.prompt_report_method_custom_dates).performClick();
        pickDate(4);
        pickDate(5);
        String from = iso(4), to = iso(5);
        cells = cells(download(reports, dialog,
                "Alpha Work and salary " + from + " to " + to + " Report.xls"));
        assertTrue(cells.contains(day(4) + " " + last.get(Calendar.YEAR)));
        assertTrue(!cells.contains(day(3) + " " + last.get(Calendar.YEAR)));
        assertTrue(cells.contains("Present days 1 x 500 a day"));

        dialog = subjectButton(reports, "Alpha", R.id.report_subject_save_pdf);
        // Reopening the dialog keeps the last custom range, shown with " - " between its ends.
        assertTrue(text(dialog, R.id.prompt_report_method_custom_date).contains(" - "));
        pdf = ShadowPdfDocument.texts(Files.readAllBytes(share(reports, dialog,
                "Alpha Work and salary " + from + " to " + to + " Report.pdf").get(0).toPath()));
        assertTrue(pdf.contains(day(4)) && pdf.contains(day(5)) && !pdf.contains(day(6)));
    }

    // ---- all subjects

    @Test
    public void allSubjectsInOneFileOrOnePerSubject() throws Exception {
        Reports reports = openReports();
        reports.findViewById(R.id.reports_save_pdf).performClick();
        Dialog dialog = latestDialog();
        dialog.findViewById(R.id.prompt_report_method_select_month).performClick();
        pickMonth(last);
        // The subject line must read "All subjects (2)" for the two seeded subjects.
        assertTrue(hasText(dialog, "All subjects (2)"));
        List<String> pdf = ShadowPdfDocument.texts(download(reports, dialog,
                "All Subjects Work and salary " + month + " Report.pdf"));
        assertTrue(pdf.contains("Alpha") && pdf.contains("Beta"));

        // Excel, a file for each subject, into a picked folder.
        reports.findViewById(R.id.reports_save_excel).performClick();
        dialog = latestDialog();
        clickText(dialog, "A file for each subject");
        clickText(dialog, "Download");
        Intent pick = shadowOf(reports).getNextStartedActivityForResult().intent;
        // The picker intent is also in the plain started list. Taking it from there keeps it out
        // of later checks of started activities.
        shadowOf(reports).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        File dir = new File(context.getFilesDir(), "folder");
        dir.mkdirs();
        shadowOf(reports).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(FolderProvider.serve(dir)));
        // Both per-subject files are written on a worker, so the test waits for the closing toast.
        waitFor(() -> "Saved 2 reports in the folder.".equals(ShadowToast.getTextOfLatestToast()));
        for (String subject : new String[]{"Alpha", "Beta"}) {
            File xls = new File(dir, subject + " Work and salary " + month + " Report.xls");
            assertTrue(cells(Files.readAllBytes(xls.toPath())).contains(subject));
        }
        // Exactly one file per subject, and nothing else, in the chosen folder.
        assertEquals(2, dir.list().length);
    }

    // ---- refused dates

    @Test
    public void customDatesInTheWrongOrderAreRefusedAndNothingIsWritten() {
        Reports reports = openReports();
        Dialog dialog = subjectButton(reports, "Alpha", R.id.report_subject_save_pdf);
        dialog.findViewById(R.id.prompt_report_method_custom_dates).performClick();
        // Picking the 10th and then the 5th must be refused with a toast. The label stays at its
        // default, no picker or chooser starts, and the share cache directory is never created.
        pickDate(10);
        pickDate(5);
        assertEquals("The last day is before the first.", ShadowToast.getTextOfLatestToast());
        assertEquals("Custom Date", text(dialog, R.id.prompt_report_method_custom_date));
        assertNull(shadowOf(reports).getNextStartedActivity());
        assertTrue(!new File(context.getCacheDir(), "reports").exists());
    }

    // ---- rules of the dialog

    @Test
    public void fileNamesAndParts() {
        // Names: no characters a file system refuses, the period, one name per file.
        assertEquals("A_B Work and salary All months Report.pdf",
                WorkReportDialogs.fileName("A/B", "All months", false));
        assertEquals("All Subjects Work and salary Mar 2024 Report.xls",
                WorkReportDialogs.fileName(null, "Mar 2024", true));
        WorkReportDialogs.Choice choice = new WorkReportDialogs.Choice();
        choice.range = vellero.selfattendance.repository.WorkReportRepository.Range.DATES;
        choice.from = "2024-03-01";
        choice.to = "2024-03-09";
        choice.subjects = new ArrayList<>(List.of("A", "B"));
        assertEquals("2 Subjects Work and salary 2024-03-01 to 2024-03-09 Report.pdf",
                WorkReportDialogs.fileName(choice));
        // unique compares names without regard to case and numbers repeats before the extension,
        // counting every earlier occurrence: the second "a.pdf" becomes "a (2).pdf" and the third
        // "A.pdf" becomes "A (3).pdf".
        assertEquals(List.of("A.pdf", "a (2).pdf", "A (3).pdf", "B"),
                WorkReportDialogs.unique(List.of("A.pdf", "a.pdf", "A.pdf", "B")));

        // One file, or one per subject only when several subjects are in play.
        choice.each = true;
        assertEquals(2, WorkReportDialogs.reports(choice, List.of("A", "B", "C")).size());
        choice.subjects = new ArrayList<>(List.of("A"));
        assertEquals(1, WorkReportDialogs.reports(choice, List.of("A", "B", "C")).size());

        // Parts: PF alone is no report; an older stored choice without PF gets it back.
        assertEquals("Everything", WorkReportDialogs.partsText(WorkReportDialogs.parseParts(null)));
        assertEquals("Everything", WorkReportDialogs.partsText(WorkReportDialogs.parseParts("PF")));
        assertEquals("Attendance, Provident Fund (PF) deduction",
                WorkReportDialogs.partsText(WorkReportDialogs.parseParts("ATTENDANCE")));
        assertEquals("Attendance", WorkReportDialogs.partsText(
                WorkReportDialogs.parseParts(WorkReportDialogs.joinParts(
                        java.util.EnumSet.of(vellero.selfattendance.domain.WorkReport.Part.ATTENDANCE)))));

        // Stored dates without both ends fall back to a month; a bad stored month to this one.
        context.getSharedPreferences("reports_activity_states", Context.MODE_PRIVATE).edit()
                .putString("work_report_range", "DATES").putString("work_report_from", "2024-03-01")
                .putInt("work_report_month", 13).putString("work_report_subjects", "Gone").commit();
        WorkReportDialogs.Choice loaded = WorkReportDialogs.load(context, List.of("A", "B"));
        assertEquals(vellero.selfattendance.repository.WorkReportRepository.Range.MONTH, loaded.range);
        // Calendar.MONTH is zero-based, so + 1 gives the one-based stored month.
        assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, loaded.month);
        assertNull(loaded.subjects);
    }

    // ---- helpers

    /** The home, then the drawer's Reports. */
    private Reports openReports() {
        // Written before the home is built, so it reads this flag at creation.
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("firstStart", false).commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        NavigationView navigation = home.findViewById(R.id.navigation);
        // Runs the drawer's Reports item. Robolectric only records the started intent, so the test
        // builds Reports from it.
        navigation.getMenu().performIdentifierAction(R.id.reports, 0);
        idle();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Reports.class.getName(), started.getComponent().getClassName());
        Reports reports = Robolectric.buildActivity(Reports.class, started).setup().get();
        idle();
        return reports;
    }

    /**
     * Clicks the button in the row whose name matches. With no match, nothing is clicked and
     * latestDialog times out.
     */
    private Dialog subjectButton(Reports reports, String subject, int button) {
        RecyclerView list = reports.findViewById(R.id.reports_subject_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (subject.equals(((TextView) row.findViewById(R.id.report_subject_name)).getText().toString())) {
                row.findViewById(button).performClick();
            }
        }
        return latestDialog();
    }

    /** The report dialog, once the subjects have been read on the worker. */
    private Dialog latestDialog() {
        // Waits for a dialog other than the one showing before and that holds the report title
        // view, so date or month pickers do not count.
        Dialog before = ShadowDialog.getLatestDialog();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.prompt_report_method_title) != null);
        return ShadowDialog.getLatestDialog();
    }

    private void pickMonth(Calendar month) {
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.picker_year)).setValue(month.get(Calendar.YEAR));
        ((NumberPicker) picker.findViewById(R.id.picker_month)).setValue(month.get(Calendar.MONTH));
        picker.findViewById(R.id.prompt_month_year_picker_ok).performClick();
        idle();
    }

    /** Answers the date picker that is open with that day of last month. */
    private void pickDate(int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Uses last's year and month with the given day.
        picker.updateDate(last.get(Calendar.YEAR), last.get(Calendar.MONTH), day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Download, then the document picker answers with a new document in the picked folder. */
    private byte[] download(Reports reports, Dialog dialog, String name) throws Exception {
        dialog.findViewById(R.id.prompt_report_method_download).performClick();
        // The Download click must start a create-document picker suggesting the expected file
        // name.
        Intent pick = shadowOf(reports).getNextStartedActivityForResult().intent;
        shadowOf(reports).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertEquals(name, pick.getStringExtra(Intent.EXTRA_TITLE));
        // Every download answers with the same document "report" in the picked folder, so each one
        // overwrites the last.
        Uri document = DocumentsContract.buildDocumentUriUsingTree(FolderProvider.serve(folder()), "report");
        shadowOf(reports).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(document));
        // Returns once the worker's success toast names the file.
        waitFor(() -> ("Saved: " + name).equals(ShadowToast.getTextOfLatestToast()));
        return Files.readAllBytes(new File(folder(), "report").toPath());
    }

    private File folder() {
        File dir = new File(context.getFilesDir(), "picked");
        dir.mkdirs();
        return dir;
    }

    /** Share: the files handed to the chooser through the FileProvider. */
    private List<File> share(Reports reports, Dialog dialog, String name) {
        // The cancel view starts Share here, and a chooser is started once the worker has written
        // the file.
        dialog.findViewById(R.id.prompt_report_method_cancel).performClick();
        waitFor(() -> shadowOf(reports).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(reports).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent. Its stream Uri must come from the app's provider
        // authority, end in the file name and carry a read grant.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("vellero.selfattendance.provider", uri.getAuthority());
        assertEquals(name, uri.getLastPathSegment());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Share writes into the cache's reports directory, under the same name.
        File file = new File(new File(context.getCacheDir(), "reports"), name);
        assertTrue(file.length() > 0);
        return List.of(file);
    }

    /** Every cell of every sheet, as text. */
    private static List<String> cells(byte[] xls) throws Exception {
        List<String> out = new ArrayList<>();
        try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(xls))) {
            for (Sheet sheet : book) {
                for (Row row : sheet) {
                    for (Cell cell : row) {
                        // Numeric cells go through String.valueOf(double), so 1250 reads as
                        // "1250.0"; other cells use toString.
                        out.add(cell.getCellType() == Cell.CELL_TYPE_NUMERIC
                                ? String.valueOf(cell.getNumericCellValue()) : cell.toString());
                    }
                }
            }
        }
        return out;
    }

    private String day(int day) {
        Calendar c = (Calendar) last.clone();
        c.set(Calendar.DAY_OF_MONTH, day);
        // The day label format, weekday then day then short month in English, such as "Tue 3 Mar".
        return new SimpleDateFormat("EEE d MMM", Locale.ENGLISH).format(c.getTime());
    }

    private String iso(int day) {
        // The yyyy-MM-dd form the file names use; the zero-based month is raised by 1.
        return String.format(Locale.US, "%04d-%02d-%02d", last.get(Calendar.YEAR),
                last.get(Calendar.MONTH) + 1, day);
    }

    private int countDays(List<String> texts) {
        int n = 0;
        for (int d = 1; d <= last.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
            n += texts.contains(day(d)) ? 1 : 0;
        }
        return n;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean hasText(Dialog dialog, String text) {
        return find(dialog.getWindow().getDecorView(), text) != null;
    }

    private static void clickText(Dialog dialog, String text) {
        // The search is depth-first and ignores case, and returns the first matching text view.
        View view = find(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        // A card's title is its first child; the card takes the click.
        ((View) (view.isClickable() ? view : view.getParent())).performClick();
        idle();
    }

    private static View find(View view, String text) {
        // Depth-first search: this view first, then each child in order; the first match wins and
        // null means no match.
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, that is until the work handed to a worker has come back. */
    static void waitFor(BooleanSupplier done) {
        // Allows 20 seconds. Each pass idles the main looper before checking, then sleeps 10 ms so
        // worker threads can progress; past the deadline the "timed out" assertion fails.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
