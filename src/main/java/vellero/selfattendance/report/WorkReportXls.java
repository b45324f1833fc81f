/*
 * Turns work reports into an Excel .xls workbook and writes it to a stream. write builds one
 * shared bold style and one Look, then for each report makes either a subjects sheet or a days
 * sheet, followed by a summary sheet. Each sheet is styled by Look straight after it is filled,
 * found as the last sheet in the workbook. Look reads back what the sheets hold (header labels,
 * cell types, label text in column A and which rows are headings), so the labels and cell types
 * the builders write decide the formats, fills and widths. Fonts and styles are cached in Look's
 * maps, so each distinct combination becomes one workbook object.
 */
package vellero.selfattendance.report;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;

import vellero.selfattendance.domain.Money;
import vellero.selfattendance.domain.SalaryAdjustment;
import vellero.selfattendance.domain.WorkReport;

/**
 * Writes {@link WorkReport}s as an Excel (.xls) workbook. One workbook can carry any number of
 * reports — each adds a "days" sheet (one row per day) or, for a report over all subjects, a
 * "Subjects" sheet, and a "summary" sheet with the totals.
 *
 * <p>Hours are decimal hours to two places (7h 30m ⇒ {@code 7.50}), and money carries the chosen
 * currency.
 */
public final class WorkReportXls {

    /**
     * Never instantiated; every member is static or nested.
     */
    private WorkReportXls() { }

    /** Whether any day of the report carries options or a work mode. */
    static boolean anyDayOptions(WorkReport report) {
        // Stops at the first day with non-empty options. days calls this for both the header and
        // every row, so the two always agree on whether the option column exists and the columns
        // stay aligned.
        for (WorkReport.Day day : report.days) {
            if (day.options != null && !day.options.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Whether the report's totals count any options or work modes. */
    static boolean anyOptionCounts(WorkReport report) {
        // The subjects header and subjectRow both test this, so the header and each row get the
        // same column count.
        return !report.totals.optionCounts.isEmpty();
    }

    // POI's XLS numeric cells store doubles, so values are rounded to two places before they are set.
    /**
     * Round hours to two decimal places (half-up), e.g. 450 minutes ⇒ 7.50 — not 7.499999999999999.
     */
    static void hours(HSSFRow row, int col, Long minutes) {
        // A missing value becomes an empty text cell, not 0.00; Look later styles it as text
        // because it isn't numeric.
        if (minutes == null) {
            row.createCell(col).setCellValue("");
            return;
        }
        // Worked example: 100 minutes gives 100 / 60 = 1.666…, which rounds half-up to 1.67 before
        // it becomes a double.
        java.math.BigDecimal hours = java.math.BigDecimal.valueOf(minutes)
                .divide(java.math.BigDecimal.valueOf(60), 2, java.math.RoundingMode.HALF_UP);
        row.createCell(col).setCellValue(hours.doubleValue());
    }

    static void money(HSSFRow row, int col, java.math.BigDecimal amount) {
        // A null amount becomes an empty text cell, so Rows.money and subjectRow can always style
        // the cell afterwards.
        if (amount == null) {
            row.createCell(col).setCellValue("");
            return;
        }
        // HALF_EVEN rounds a tie to the even digit: 2.345 becomes 2.34 and 2.355 becomes 2.36.
        row.createCell(col).setCellValue(amount.setScale(2, java.math.RoundingMode.HALF_EVEN).doubleValue());
    }

    /**
     * The workbook number format that shows money in the working currency: the currency prefix as
     * a quoted literal before the amount. {@code #,##0.00} when no currency is chosen.
     */
    static String moneyFormat() {
        // Used as a data format when Look first creates a money style. That style is cached, so
        // the currency in effect at that moment stays for the rest of the workbook.
        if (!Money.isChosen()) {
            return "#,##0.00";
        }
        String literal = Money.prefix();
        // The prefix is wrapped in double quotes below, so a quote inside it would end the literal
        // early. Quotes are dropped instead. Example: prefix X gives "X"#,##0.00.
        if (literal.contains("\"")) {
            literal = literal.replace("\"", "");
        }
        return "\"" + literal + "\"#,##0.00";
    }

    /**
     * A sheet name Excel accepts (≤31 chars, no {@code [ ] : * ? / \\}) and that's free in the
     * workbook.
     */
    static String sheetName(HSSFWorkbook wb, String base) {
        // Each forbidden character becomes an underscore, so "Jan/Feb" becomes "Jan_Feb". An input
        // that is empty or only spaces falls back to "Sheet".
        String cleaned = base.replaceAll("[\\\\/?*\\[\\]:]", "_").trim();
        if (cleaned.isEmpty()) {
            cleaned = "Sheet";
        }
        if (cleaned.length() > 31) {
            cleaned = cleaned.substring(0, 31).trim();
        }
        String name = cleaned;
        // Tries " 2", " 3" and so on until the workbook has no sheet of that name. The stem is cut
        // so that stem plus suffix stays within 31 characters: a taken 31-character name becomes
        // its first 29 characters plus " 2".
        for (int n = 2; wb.getSheet(name) != null; n++) {
            String suffix = " " + n;
            String stem = cleaned.length() + suffix.length() > 31
                    ? cleaned.substring(0, 31 - suffix.length()) : cleaned;
            name = stem + suffix;
        }
        return name;
    }

    // -------------------------------------------------------- building the sheets

    /**
     * Day-by-day sheet — each part of the report adds its own columns.
     */
    private static void days(HSSFWorkbook wb, WorkReport report, HSSFCellStyle bold, String name) {
        // The header is built with the same part tests, in the same order, as the cells of each
        // row. kindOf later reads these labels to decide each column's number format, so a label
        // must sit over the value it names.
        HSSFSheet sheet = wb.createSheet(name);
        List<String> head = new ArrayList<>();
        head.add("Date");
        if (report.has(WorkReport.Part.ATTENDANCE)) {
            head.add("Attendance");
            head.add("Holiday");
            head.add("Shift");
            if (anyDayOptions(report)) {
                head.add("Option / work mode");
            }
            head.add("Note");
        }
        if (report.has(WorkReport.Part.SESSIONS)) {
            head.add("Sessions");
            head.add("At work (h)");
            head.add("Breaks (h)");
        }
        if (report.has(WorkReport.Part.WORK_TIME)) {
            head.add("Work (h)");
            head.add("Required (h)");
            head.add("Extra (h)");
            head.add("Short (h)");
            head.add("Overtime entered (h)");
        }
        headerRow(sheet, 0, head, bold);

        int rowNum = 1;
        for (WorkReport.Day day : report.days) {
            HSSFRow row = sheet.createRow(rowNum++);
            // Column 0 holds the date; every later cell uses pre-increment, so the first part's
            // first value lands in column 1.
            int c = 0;
            // The day's text followed by the year.
            row.createCell(c).setCellValue(WorkReportPdf.dayText(day.isoDate) + " " + day.isoDate.substring(0, 4));
            if (report.has(WorkReport.Part.ATTENDANCE)) {
                row.createCell(++c).setCellValue(day.attendance);
                row.createCell(++c).setCellValue(day.holiday != null ? day.holiday : "");
                row.createCell(++c).setCellValue(day.shift != null ? day.shift : "");
                if (anyDayOptions(report)) {
                    row.createCell(++c).setCellValue(day.options != null ? day.options : "");
                }
                row.createCell(++c).setCellValue(day.note != null ? day.note : "");
            }
            if (report.has(WorkReport.Part.SESSIONS)) {
                row.createCell(++c).setCellValue(WorkReportPdf.sessionsText(day)); // punches
                // A day without sessions shows blank hours rather than 0.00.
                hours(row, ++c, day.sessions.isEmpty() ? null : day.atWorkMinutes);
                hours(row, ++c, day.sessions.isEmpty() ? null : day.breakMinutes);
            }
            if (report.has(WorkReport.Part.WORK_TIME)) {
                hours(row, ++c, day.sessions.isEmpty() ? null : day.workMinutes);
                // The required minutes go through intValue into a Long, and a null stays null,
                // which gives a blank cell.
                hours(row, ++c, day.requiredMinutes == null ? null : Long.valueOf(day.requiredMinutes.intValue()));
                // A zero for extra or short time is shown as a blank cell, so only days that
                // differ stand out.
                hours(row, ++c, day.extraMinutes == 0 ? null : day.extraMinutes);
                hours(row, ++c, day.shortMinutes == 0 ? null : day.shortMinutes);
                // The overtime entered is written as a plain double without rounding; when it is
                // absent, the text either flags an unreadable entry or stays empty.
                if (day.overtimeHours != null) {
                    row.createCell(++c).setCellValue(day.overtimeHours.doubleValue());
                } else {
                    row.createCell(++c).setCellValue(day.overtimeUnreadable ? "can't be read" : "");
                }
            }
        }
        // Widths are in 1/256 of a character: 14 * 256 is 14 characters, and 32 * 144 = 4608 is 18
        // characters.
        widths(sheet, head.size(), 14);
        sheet.setColumnWidth(0, 32 * 144); // the dates
        if (report.has(WorkReport.Part.ATTENDANCE)) {
            sheet.setColumnWidth(1, 32 * 128); // the attendance
            sheet.setColumnWidth(4, 60 * 128);
        }
    }

    /**
     * Every header cell gets the bold style; Look.table later restyles row 0 and reads these
     * strings back as column labels.
     */
    private static void headerRow(HSSFSheet sheet, int rowNum, List<String> cells, HSSFCellStyle bold) {
        HSSFRow row = sheet.createRow(rowNum);
        for (int c = 0; c < cells.size(); c++) {
            row.createCell(c).setCellValue(cells.get(c));
            row.getCell(c).setCellStyle(bold);
        }
    }

    /**
     * One row of the subjects sheet; the cells written get {@code style} when one is given.
     */
    private static void subjectRow(HSSFRow row, WorkReport report, String subject, String range,
            WorkReport.Totals totals, BigDecimal earned, BigDecimal advances, BigDecimal deductions,
            BigDecimal bonuses, BigDecimal net, HSSFCellStyle style) {
        // Columns are written with post-increment from 0 in the same order as the subjects header.
        // Every helper creates a cell even for null values, so when a style is given, each of the
        // c cells written exists and can be styled.
        int c = 0;
        row.createCell(c++).setCellValue(subject);
        row.createCell(c++).setCellValue(range);
        if (report.has(WorkReport.Part.ATTENDANCE)) {
            row.createCell(c++).setCellValue(totals.present);
            row.createCell(c++).setCellValue(totals.halfDays);
            row.createCell(c++).setCellValue(totals.absent);
            row.createCell(c++).setCellValue(totals.leave);
            row.createCell(c++).setCellValue(totals.holidays);
            row.createCell(c++).setCellValue(totals.weeklyOffs);
            if (anyOptionCounts(report)) {
                row.createCell(c++).setCellValue(WorkReport.optionsText(totals.optionCounts));
            }
        }
        if (report.has(WorkReport.Part.SESSIONS)) {
            hours(row, c++, totals.atWorkMinutes);
            hours(row, c++, totals.breakMinutes);
        }
        if (report.has(WorkReport.Part.WORK_TIME)) {
            hours(row, c++, totals.workMinutes);
            hours(row, c++, totals.extraMinutes);
            hours(row, c++, totals.shortMinutes);
            // Unlike the hour columns, the overtime total is written unrounded.
            row.createCell(c++).setCellValue(totals.overtimeHours.doubleValue());
        }
        if (report.showsSalary()) {
            money(row, c++, earned);
        }
        if (report.showsPayments()) {
            money(row, c++, advances);
            money(row, c++, deductions);
            money(row, c++, bonuses);
            money(row, c++, net);
        }
        if (style != null) {
            for (int i = 0; i < c; i++) {
                row.getCell(i).setCellStyle(style);
            }
        }
    }

    /**
     * One row per subject, then the group's totals row in bold.
     */
    private static void subjects(HSSFWorkbook wb, WorkReport report, HSSFCellStyle bold) {
        // Body rows come first and the totals row is written last. Look.table with grouped true
        // treats the last row as the total, so that order is required.
        HSSFSheet sheet = wb.createSheet(sheetName(wb, "Subjects"));
        List<String> head = new ArrayList<>();
        head.add("Subject");
        head.add("Days");
        if (report.has(WorkReport.Part.ATTENDANCE)) {
            head.add("Present");
            head.add("Half days");
            head.add("Absent");
            head.add("Leave");
            head.add("Holidays");
            head.add("Weekly offs");
            if (anyOptionCounts(report)) {
                head.add("Options and work modes");
            }
        }
        if (report.has(WorkReport.Part.SESSIONS)) {
            head.add("At work (h)");
            head.add("Breaks (h)");
        }
        if (report.has(WorkReport.Part.WORK_TIME)) {
            head.add("Work (h)");
            head.add("Extra (h)");
            head.add("Short (h)");
            head.add("Overtime entered (h)");
        }
        if (report.showsSalary()) {
            head.add("Earned");
        }
        if (report.showsPayments()) {
            head.add("Advances");
            head.add("Deductions");
            head.add("Bonuses");
            head.add("Net salary");
        }
        headerRow(sheet, 0, head, bold);

        int rowNum = 1;
        for (WorkReport.SubjectLine line : report.subjects) {
            subjectRow(sheet.createRow(rowNum++), report, line.subject, line.range, line.totals, line.earned,
                    line.advances, line.deductions, line.bonuses, line.net, null);
        }
        // The totals row uses the report's group name and overall range in place of a subject
        // line.
        subjectRow(sheet.createRow(rowNum), report, report.group, report.range, report.totals, report.earned,
                report.advances, report.deductions, report.bonuses, report.net, bold);
        widths(sheet, head.size(), 12);
        // 22 * 256 and 26 * 256 are 22 and 26 characters for the subject and day-range columns.
        sheet.setColumnWidth(0, 22 * 256);
        sheet.setColumnWidth(1, 26 * 256);
    }

    /**
     * The label/value summary of the report: its totals, salary and adjustments.
     */
    private static void summary(HSSFWorkbook wb, WorkReport report, HSSFCellStyle bold, String name) {
        // Rows writes one row after another from row 0. Look.summaryRows treats row 0 as the
        // title, and treats any row with nothing in columns 1 and 2 as a section heading, which is
        // what title writes.
        HSSFSheet sheet = wb.createSheet(name);
        Rows w = new Rows(sheet, bold);
        w.title("Work and salary report");
        // A report over all subjects names its group here; otherwise it names its single subject.
        w.text("Subject", report.forAllSubjects() ? report.group : report.subject);
        w.text("Days", report.range);
        w.text("Made on", report.madeOn);
        if (!report.workTimeAvailable) {
            w.text("Note", "Punches, breaks, shifts and holidays couldn't be read on this phone right now.");
        }
        WorkReport.Totals t = report.totals;
        if (report.has(WorkReport.Part.ATTENDANCE)) {
            // gap leaves a row uncreated; summaryRows skips missing rows, so the gap stays plain.
            w.gap();
            // Section headings use the parts' titles. summaryRows compares the current heading
            // with the SALARY and ADJUSTMENTS titles to decide whether numbers are money.
            w.title(WorkReport.Part.ATTENDANCE.title);
            w.number("Present", t.present);
            w.number("Half days", t.halfDays);
            w.number("Absent", t.absent);
            w.number("Leave", t.leave);
            // Leave types follow the Leave total, indented by two spaces, as rows of the same
            // section.
            for (Map.Entry<String, Integer> leave : t.leaveByType.entrySet()) {
                w.number("  " + leave.getKey(), leave.getValue());
            }
            w.number("Holidays", t.holidays);
            w.number("Weekly offs", t.weeklyOffs);
            for (Map.Entry<String, Integer> option : t.optionCounts.entrySet()) {
                w.number("  " + option.getKey(), option.getValue());
            }
        }
        if (report.has(WorkReport.Part.SESSIONS)) {
            w.gap();
            w.title(WorkReport.Part.SESSIONS.title);
            w.hours("At work (h)", t.atWorkMinutes);
            w.hours("Breaks (h)", t.breakMinutes);
        }
        if (report.has(WorkReport.Part.WORK_TIME)) {
            w.gap();
            w.title(WorkReport.Part.WORK_TIME.title);
            w.hours("Work (h)", t.workMinutes);
            w.number("Days with work", t.daysWorked);
            w.hours("Extra (h)", t.extraMinutes);
            w.hours("Short (h)", t.shortMinutes);
            w.decimal("Overtime entered (h)", t.overtimeHours);
        }
        if (report.showsSalary()) {
            w.gap();
            w.title(WorkReport.Part.SALARY.title);
            // Each salary line comes first, then the Earned total, which summaryRows fills and
            // sets in bold.
            for (WorkReport.SalaryLine line : report.salary) {
                w.money(line.label, line.amount);
            }
            w.money("Earned", report.earned);
        }
        if (report.showsPayments()) {
            w.gap();
            w.title(WorkReport.Part.ADJUSTMENTS.title);
            for (SalaryAdjustment a : report.adjustments) {
                w.adjustment(a);
            }
            // Advances and deductions are shown as negative amounts; net only when a salary is set.
            w.money("Advances", report.advances.negate());
            w.money("Deductions", report.deductions.negate());
            w.money("Bonuses", report.bonuses);
            // Reimbursements get a row only when they are non-zero.
            if (report.reimbursements.signum() != 0) {
                w.money("Reimbursements", report.reimbursements);
            }
            if (report.salarySet()) {
                w.money("Earned", report.earned);
                w.money("Net salary", report.net);
            }
        }
        sheet.setColumnWidth(0, 60 * 256);
        sheet.setColumnWidth(1, 16 * 256);
        sheet.setColumnWidth(2, 30 * 256);
    }

    /**
     * Sets columns 0 to columns - 1 to the same width, with chars * 256 in 1/256-character units.
     */
    private static void widths(HSSFSheet sheet, int columns, int chars) {
        for (int c = 0; c < columns; c++) {
            sheet.setColumnWidth(c, chars * 256);
        }
    }

    // ------------------------------------------------------------ writing a file

    /**
     * Write the reports into one workbook. A by-subject report gets a subjects sheet instead of a
     * days sheet; every report gets a summary sheet.
     */
    public static void write(List<WorkReport> reports, OutputStream out) throws IOException {
        // The whole workbook is built in memory and only written to out at the end.
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFCellStyle bold = wb.createCellStyle();
        HSSFFont boldFont = wb.createFont();
        boldFont.setBold(true);
        bold.setFont(boldFont);
        // Name the sheets plainly when there's only one report; prefix them with the subject when
        // the file carries several.
        boolean several = reports.size() > 1;
        // One Look serves every sheet, so its style and font caches are shared across all reports
        // in the file.
        Look look = new Look(wb);
        for (WorkReport report : reports) {
            // Example with two reports, where one has subject North: its sheets become "North
            // days" and "North summary". A report with a null subject gets no prefix, and
            // sheetName then numbers any duplicate names.
            String prefix = several && report.subject != null ? report.subject + " " : "";
            // A report over all subjects gets the subjects table. Otherwise a days sheet is made
            // only when the report has attendance, sessions or work time; a report with none of
            // these gets only the summary.
            if (report.forAllSubjects()) {
                subjects(wb, report, bold);
                // createSheet appends, so the sheet just built is always at the last index.
                look.table(wb.getSheetAt(wb.getNumberOfSheets() - 1), true);
            } else if (report.has(WorkReport.Part.ATTENDANCE)
                    || report.has(WorkReport.Part.SESSIONS)
                    || report.has(WorkReport.Part.WORK_TIME)) {
                days(wb, report, bold, sheetName(wb, prefix + (several ? "days" : "Days")));
                look.table(wb.getSheetAt(wb.getNumberOfSheets() - 1), false);
            }
            summary(wb, report, bold, sheetName(wb, prefix + (several ? "summary" : "Summary")));
            look.summary(wb.getSheetAt(wb.getNumberOfSheets() - 1));
        }
        wb.write(out);
    }

    /**
     * Convenience for a file that holds a single report.
     */
    public static void write(WorkReport one, OutputStream out) throws IOException {
        write(Collections.singletonList(one), out);
    }

    /**
     * Dresses the filled sheets: colours, borders, number formats, column widths, and wrapping for
     * text too long to fit.
     */
    static final class Look {

        private final HSSFWorkbook wb;

        /**
         * setColorAtIndex replaces the colours at these built-in palette indexes for the whole
         * workbook. Any cell that uses one of these indexed colours then shows the new RGB value.
         */
        Look(HSSFWorkbook wb) {
            this.wb = wb;
            // Repaint the indexed colours used below.
            HSSFPalette palette = wb.getCustomPalette();
            palette.setColorAtIndex(BRAND, (byte) 237, (byte) 239, (byte) 242);
            palette.setColorAtIndex(BRAND_TINT, (byte) 241, (byte) 243, (byte) 245);
            palette.setColorAtIndex(STRIPE, (byte) 249, (byte) 250, (byte) 251);
            palette.setColorAtIndex(RULE, (byte) 217, (byte) 222, (byte) 228);
            palette.setColorAtIndex(PRESENT_TINT, (byte) 241, (byte) 243, (byte) 245);
            palette.setColorAtIndex(DARK_BLUE, (byte) 31, (byte) 41, (byte) 51);
        }

        /** Characters a cell shows for its value. */
        static int chars(HSSFCell cell) {
            // A missing cell counts as zero. A numeric cell is measured as it would read with
            // thousands separators and two decimals, so 1234.5 reads as "1,234.50", which is 8
            // characters. Any other cell is measured by its string.
            if (cell == null) {
                return 0;
            }
            return cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC
                    ? String.format(Locale.US, "%,.2f", cell.getNumericCellValue()).length()
                    : cell.getStringCellValue().length();
        }

        // The palette indexes the sheets use; their colours are set in the constructor.
        private static final short BRAND = IndexedColors.LIGHT_BLUE.getIndex();

        private static final short BRAND_TINT = IndexedColors.PALE_BLUE.getIndex();

        private static final short STRIPE = IndexedColors.GREY_25_PERCENT.getIndex();

        private static final short RULE = IndexedColors.GREY_40_PERCENT.getIndex();

        private static final short PRESENT_TINT = IndexedColors.LIGHT_GREEN.getIndex();

        /**
         * INK and MUTED_TEXT are not repainted in the constructor, so they keep the workbook's
         * default palette colours.
         */
        private static final short INK = IndexedColors.BLACK.getIndex();

        private static final short DARK_BLUE = IndexedColors.DARK_BLUE.getIndex();

        private static final short MUTED_TEXT = IndexedColors.GREY_80_PERCENT.getIndex();

        // Styles and fonts are cached so each combination is created only once.
        private final Map<String, HSSFCellStyle> styles = new HashMap<>();

        /**
         * Keyed the same way as font() builds its key, so each bold, colour and size combination
         * maps to one workbook font.
         */
        private final Map<String, HSSFFont> fonts = new HashMap<>();

        private HSSFFont font(boolean bold, short color, int points) {
            // Example key: "true|8|11" for a bold 11-point font at colour index 8.
            String key = bold + "|" + color + "|" + points;
            HSSFFont f = fonts.get(key);
            if (f == null) {
                f = wb.createFont();
                f.setBold(bold);
                f.setColor(color);
                f.setFontHeightInPoints((short) points);
                fonts.put(key, f);
            }
            return f;
        }

        /**
         * What a value in the column under {@code label} is: a column headed with "(h)" holds
         * hours, the money columns the working currency, and everything else is a count.
         */
        static String kindOf(String label) {
            // The "(h)" test comes before the switch, so "Overtime entered (h)" counts as hours.
            // The labels must match the header strings in days and subjects exactly, or a column
            // falls back to a count.
            if (label.contains("(h)")) {
                return "hours";
            }
            switch (label) {
                case "Earned":
                case "Advances":
                case "Deductions":
                case "Bonuses":
                case "Net salary":
                    return "money";
                default:
                    return "count";
            }
        }

        /**
         * The widest a column is made, and the narrowest, in characters; cells longer than the
         * widest wrap.
         */
        static final int MAX_CHARS = 70;

        static final int MIN_CHARS = 8;

        private HSSFCellStyle style(String kind, boolean bold, short color, short fill, int points,
                boolean bordered, short alignment) {
            // The key joins all seven settings, so two calls with equal arguments return the same
            // style. A fill of 0 means no fill pattern is set.
            String key = kind + "|" + bold + "|" + color + "|" + fill + "|" + points + "|"
                    + bordered + "|" + alignment;
            HSSFCellStyle s = styles.get(key);
            if (s == null) {
                s = wb.createCellStyle();
                s.setFont(font(bold, color, points));
                s.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
                s.setAlignment(alignment);
                if (fill != 0) {
                    s.setFillForegroundColor(fill);
                    s.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
                }
                if (bordered) {
                    s.setBorderBottom(HSSFCellStyle.BORDER_THIN);
                    s.setBorderTop(HSSFCellStyle.BORDER_THIN);
                    s.setBorderLeft(HSSFCellStyle.BORDER_THIN);
                    s.setBorderRight(HSSFCellStyle.BORDER_THIN);
                    s.setBottomBorderColor(RULE);
                    s.setTopBorderColor(RULE);
                    s.setLeftBorderColor(RULE);
                    s.setRightBorderColor(RULE);
                }
                // "text" matches none of these branches, so text cells keep the default format.
                if (kind.equals("hours")) {
                    s.setDataFormat(wb.createDataFormat().getFormat("0.00"));
                } else if (kind.equals("money")) {
                    s.setDataFormat(wb.createDataFormat().getFormat(moneyFormat()));
                } else if (kind.equals("count")) {
                    s.setDataFormat(wb.createDataFormat().getFormat("0"));
                }
                styles.put(key, s);
            }
            return s;
        }

        /**
         * The summary shape: title row, section heading rows, label-in-column-A rows.
         */
        private void summaryRows(HSSFSheet sheet) {
            // One pass over the rows from 0 to the last, tracking the current section so later
            // rows can be formatted by the heading above them.
            int last = sheet.getLastRowNum();
            // Which section a row sits in, so numbers under salary and adjustments read as money.
            String section = "";
            for (int r = 0; r <= last; r++) {
                HSSFRow row = sheet.getRow(r);
                if (row == null || row.getCell(0) == null) {
                    continue;
                }
                String label = row.getCell(0).getStringCellValue();
                // Only rows written by Rows.title have no cells in columns 1 and 2; row 0 matches
                // as well but is handled first as the title.
                boolean heading = row.getCell(1) == null && row.getCell(2) == null;
                if (r == 0) {
                    // The report's title.
                    row.getCell(0).setCellStyle(
                            style("text", true, DARK_BLUE, (short) 0, 18, false, HSSFCellStyle.ALIGN_LEFT));
                    row.setHeightInPoints(30);
                } else if (heading) {
                    // Heading rows are filled across all three columns; missing cells are created
                    // so the fill runs the full width.
                    for (int c = 0; c < 3; c++) {
                        HSSFCell cell = row.getCell(c) == null ? row.createCell(c) : row.getCell(c);
                        cell.setCellStyle(style(
                                "text", true, INK, BRAND, 11, false, HSSFCellStyle.ALIGN_LEFT));
                    }
                    row.setHeightInPoints(22);
                    // Every following row is judged by this heading until the next one.
                    section = label;
                } else {
                    // Earned and Net salary are the total rows: bold, with their own fills and
                    // cells created across.
                    boolean total = label.equals("Earned") || label.equals("Net salary");
                    short fill = label.equals("Net salary")
                            ? BRAND_TINT
                            : (label.equals("Earned") ? PRESENT_TINT : 0);
                    short color = INK;
                    row.setHeightInPoints(18);
                    // Total rows are filled across all three columns, other rows only where they have cells.
                    for (int c = 0; c < 3; c++) {
                        HSSFCell cell = row.getCell(c);
                        if (cell == null) {
                            if (total) {
                                cell = row.createCell(c);
                            } else {
                                continue;
                            }
                        }
                        boolean numeric = cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC;
                        // Text cells stay text. A number is hours when its label has "(h)", money
                        // under the salary or adjustments heading, and otherwise a count. Example:
                        // "Present" gives count, "Earned" under the salary heading gives money,
                        // and "Work (h)" gives hours.
                        String kind = !numeric
                                ? "text"
                                : label.contains("(h)")
                                        ? "hours"
                                        : section.equals(WorkReport.Part.SALARY.title)
                                                || section.equals(WorkReport.Part.ADJUSTMENTS.title)
                                        ? "money"
                                        : "count";
                        // Text beside the label (such as notes) is muted.
                        cell.setCellStyle(style(
                                kind,
                                total,
                                c != 0 && !numeric ? MUTED_TEXT : color,
                                fill,
                                10,
                                true,
                                numeric ? HSSFCellStyle.ALIGN_RIGHT : HSSFCellStyle.ALIGN_LEFT));
                    }
                }
            }
        }

        /**
         * Keyed by the original style's index, so all long cells that share a style also share one
         * wrapped copy. The copy keeps the font, fill, borders and format, and adds wrapping and
         * top alignment.
         */
        private HSSFCellStyle wrapped(HSSFCellStyle original) {
            String key = "wrap|" + original.getIndex();
            HSSFCellStyle s = styles.get(key);
            if (s == null) {
                s = wb.createCellStyle();
                s.cloneStyleFrom(original);
                s.setWrapText(true);
                s.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);
                styles.put(key, s);
            }
            return s;
        }

        /**
         * Fit each column to what it holds, capped at {@link #MAX_CHARS}, and wrap only the cells
         * below the header that are too long for the cap.
         */
        void fitColumns(HSSFSheet sheet, int columns) {
            // Each column's width is the widest cell plus padding (4 for the header, 2 for body
            // rows), at least MIN_CHARS and at most MAX_CHARS. Example: a "Work (h)" header gives
            // 8 + 4 = 12, body cells of "7.50" give 6, so the column is 12 characters.
            int last = sheet.getLastRowNum();
            for (int c = 0; c < columns; c++) {
                int chars = MIN_CHARS;
                for (int r = 0; r <= last; r++) {
                    HSSFRow row = sheet.getRow(r);
                    if (row != null) {
                        chars = Math.max(chars, chars(row.getCell(c)) + (r == 0 ? 4 : 2));
                    }
                }
                sheet.setColumnWidth(c, Math.min(MAX_CHARS, chars) * 256);
                // A 100-character note gives 102, over the cap: the column is set to 70
                // characters, and only the cells longer than 70 are wrapped.
                if (chars > MAX_CHARS) {
                    // Starts at row 1, so the header is never wrapped.
                    for (int r = 1; r <= last; r++) {
                        HSSFRow row = sheet.getRow(r);
                        HSSFCell cell = row == null ? null : row.getCell(c);
                        if (cell != null && chars(cell) > MAX_CHARS) {
                            cell.setCellStyle(wrapped(cell.getCellStyle()));
                            row.setHeight((short) -1); // let the row grow to show the wrapped text
                        }
                    }
                }
            }
        }

        /**
         * Dress a summary sheet and keep its label column at least 30 characters wide.
         */
        void summary(HSSFSheet sheet) {
            // Styling runs before fitting because wrapped copies each cell's current style; in the
            // other order, the wrap would be lost when summaryRows restyled the cell.
            summaryRows(sheet);
            fitColumns(sheet, 3);
            // The label column is kept at least 30 characters wide, even if fitting came out
            // narrower.
            if (sheet.getColumnWidth(0) < 30 * 256) {
                sheet.setColumnWidth(0, 30 * 256);
            }
        }

        /** The header row, striped body rows and, for a grouped table, the bold total row. */
        void table(HSSFSheet sheet, boolean grouped) {
            // A sheet without a header row is left as it is.
            HSSFRow head = sheet.getRow(0);
            if (head == null) {
                return;
            }
            // getLastCellNum is one past the last cell index, so it equals the number of header
            // columns.
            short columns = head.getLastCellNum();
            String[] labels = new String[columns];
            for (int c = 0; c < columns; c++) {
                labels[c] = head.getCell(c) == null ? "" : head.getCell(c).getStringCellValue();
                if (head.getCell(c) != null) {
                    head.getCell(c).setCellStyle(style(
                            "text", true, INK, BRAND, 11, true, HSSFCellStyle.ALIGN_CENTER));
                }
            }
            head.setHeightInPoints(24);
            int last = sheet.getLastRowNum();
            for (int r = 1; r <= last; r++) {
                HSSFRow row = sheet.getRow(r);
                if (row == null) {
                    continue;
                }
                // In a grouped table the last row is the totals row written by subjects.
                boolean total = grouped && r == last;
                // Body rows with an even index are striped, and the totals row gets the tint
                // instead of the stripe.
                short fill = total ? BRAND_TINT : (r % 2 == 0 ? STRIPE : (short) 0);
                row.setHeightInPoints(18);
                for (int c = 0; c < columns; c++) {
                    // Missing cells are created so every row is filled and bordered across.
                    HSSFCell cell = row.getCell(c);
                    if (cell == null) {
                        cell = row.createCell(c);
                    }
                    boolean numeric = cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC;
                    // The format comes from the column's header label, and only for numeric cells.
                    String kind = numeric ? kindOf(labels[c]) : "text";
                    // Numbers align right, text left.
                    cell.setCellStyle(style(
                            kind,
                            total || c == 0 && grouped,
                            INK,
                            fill,
                            10,
                            true,
                            numeric ? HSSFCellStyle.ALIGN_RIGHT : HSSFCellStyle.ALIGN_LEFT));
                }
            }
            fitColumns(sheet, columns);
            sheet.createFreezePane(1, 1); // the header row and first column stay on screen while scrolling
            // The auto-filter spans the header and all body rows, and is added only when at least
            // one body row exists.
            if (last >= 1) {
                sheet.setAutoFilter(new CellRangeAddress(0, last, 0, columns - 1));
            }
        }

    }

    /**
     * Sequential rows of label/value pairs for the summary sheet.
     */
    private static final class Rows {
        /**
         * Writes the summary sheet's rows in order; the row layout it produces is what
         * Look.summaryRows reads back.
         */
        private final HSSFSheet sheet;
        private final HSSFCellStyle bold;
        /**
         * The index of the next row to create, starting at 0; every writer takes one row, and gap
         * skips one.
         */
        private int next;

        Rows(HSSFSheet sheet, HSSFCellStyle bold) {
            this.sheet = sheet;
            this.bold = bold;
        }

        /**
         * Only column 0 is written, which is how summaryRows recognises a section heading.
         */
        void title(String section) {
            HSSFRow row = sheet.createRow(next++);
            row.createCell(0).setCellValue(section);
            row.getCell(0).setCellStyle(bold);
        }

        void text(String label, String value) {
            HSSFRow row = sheet.createRow(next++);
            row.createCell(0).setCellValue(label);
            row.createCell(1).setCellValue(value == null ? "" : value);
        }

        /**
         * One adjustment line: the day and kind, the signed amount and the note.
         */
        void adjustment(SalaryAdjustment x) {
            // Column 0 joins the ISO date and the kind text with two spaces. The amount is negated
            // when sign() is negative, so an amount of 500 with a negative sign shows as -500.00.
            HSSFRow row = sheet.createRow(next++);
            row.createCell(0).setCellValue(x.isoDate + "  " + WorkReportPdf.kindText(x.kind));
            WorkReportXls.money(row, 1, x.sign() < 0 ? x.amount.negate() : x.amount);
            row.createCell(2).setCellValue(x.note == null ? "" : x.note);
        }

        void number(String label, int value) {
            HSSFRow row = sheet.createRow(next++);
            row.createCell(0).setCellValue(label);
            row.createCell(1).setCellValue(value);
        }

        void hours(String label, long minutes) {
            HSSFRow row = sheet.createRow(next++);
            row.createCell(0).setCellValue(label);
            // The long minutes are boxed to a Long, so the null branch of the static hours method
            // is never taken from here.
            WorkReportXls.hours(row, 1, minutes);
        }

        void decimal(String label, BigDecimal value) {
            HSSFRow row = sheet.createRow(next++);
            row.createCell(0).setCellValue(label);
            // Written as the plain double of the value, without rounding.
            row.createCell(1).setCellValue(value.doubleValue());
        }

        void money(String label, BigDecimal amount) {
            HSSFRow row = sheet.createRow(next++);
            row.createCell(0).setCellValue(label);
            // A null amount on Earned or Net salary is replaced by an explanatory text cell. For
            // any other label, only the label cell is written.
            if (amount != null) {
                WorkReportXls.money(row, 1, amount);
            } else if (label.equals("Earned") || label.equals("Net salary")) {
                row.createCell(1).setCellValue("no salary is set");
            }
        }

        void gap() {
            next++;
        }
    }
}
