/*
 * Lays out one or more generated work reports and writes them as a single PDF. Drawing goes
 * through the Surface interface: write builds an Android PdfDocument, wraps it in PdfSurface, then
 * in Numbered, which keeps page numbers running across reports. For each report, draw creates a
 * Pages cursor that keeps the vertical position y and opens pages only when a block will not fit.
 * Each new page gets a footer, and pages after the first also get a running headline. All text is
 * measured through the same surface that draws it, so wrap, fit and boxAmount agree with what is
 * printed. A report must start with header, which sets the headline and opens page one, and end
 * with finish, which closes the last page.
 */
package vellero.selfattendance.report;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import vellero.selfattendance.domain.Money;
import vellero.selfattendance.domain.SalaryAdjustment;
import vellero.selfattendance.domain.WorkReport;
import vellero.selfattendance.repository.WorkReportRepository;

/**
 * Writes a generated {@link WorkReport} to a PDF.
 *
 * <p>The layout is done once, on a {@link Surface}; the Android PDF document is one such surface.
 * Amounts are already text when they reach the surface.</p>
 */
public final class WorkReportPdf {

    /**
     * Where the layout is drawn: lines, rectangles and text, plus text measurement.
     */
    interface Surface {
        /**
         * Pages calls this before any text, line or rect and pairs it with finishPage; number
         * counts from 1 and ends up as the PDF page number.
         */
        void startPage(int width, int height, int number);
        void text(String s, float x, float y, Style style);

        /** Text in the given colour; by default the colour is ignored. */
        default void text(String s, float x, float y, Style style, int color) {
            // A surface that does not override this overload draws every text in whatever colour
            // its four-argument text uses.
            text(s, x, y, style);
        }

        /**
         * PdfSurface draws every line with the Painter's thin rule paint, so there is no colour or
         * width argument.
         */
        void line(float x1, float y1, float x2, float y2);

        /** A filled rectangle, rounded by {@code radius} at each corner; a sharp square at 0. */
        default void rect(float x, float y, float w, float h, int color, float radius) {
        }

        /**
         * Closes the page opened by the last startPage; drawing again needs another startPage
         * first.
         */
        void finishPage();

        /** How wide {@code text} lays out in the given style. */
        float measure(String text, Style style);
    }

    /** A point size and whether the text is bold. */
    enum Style {
        /**
         * Sizes are in PDF page units; the bold flag makes Painter give that style's paint a bold
         * typeface, and measurement uses the same paint.
         */
        TEXT(8.5f, false), BOLD(9f, true), TITLE(18f, true), SMALL(7.5f, false), HEAD(11f, true), BIG(15f, true);

        final float size;
        final boolean bold;

        Style(float size, boolean bold) {
            this.size = size;
            this.bold = bold;
        }
    }

    /**
     * Applies on all four sides: content starts at y = MARGIN, and need starts a new page before y
     * would pass height - MARGIN, where the footer rule is drawn.
     */
    private static final int MARGIN = 40;

    /** Colours used on the page. */
    static final int INK = 0xFF1F2933;
    /**
     * Colours are ARGB ints with full alpha; MUTED is for secondary text such as the period, the
     * date, notes, card labels and the footer.
     */
    static final int MUTED = 0xFF6B7280;
    /**
     * The fill of each summary card and of the band behind the Earned and Net salary lines.
     */
    static final int LIGHT = 0xFFF3F4F6;
    /** The colour of every drawn line. */
    static final int RULE = 0xFFD9DEE4;
    /**
     * The band behind a table's header row; BRAND_TINT fills the bold total row and STRIPE fills
     * odd-index rows.
     */
    static final int HEADER_ROW = 0xFFEDEFF2;
    static final int BRAND_TINT = 0xFFF1F3F5;
    static final int STRIPE = 0xFFF9FAFB;

    /** A column: its title, its width, and whether its cells are numbers. */
    static final class Column {
        final String title;
        final int width;
        /**
         * When true, drawRow right-aligns the cell text 3 units inside the column's right edge;
         * otherwise text starts 3 units from the left. Cell text wraps at width - 6.
         */
        final boolean right;

        Column(String title, int width, boolean right) {
            this.title = title;
            this.width = width;
            this.right = right;
        }
    }

    /** A total, as a card: the number, the name of it, and the colour the number is wearing. */
    static final class Box {
        final String value;
        final String label;
        /**
         * The colour of the value text; tint is the fill of the card behind it.
         */
        final int color;
        final int tint;

        Box(String value, String label, int color, int tint) {
            this.value = value;
            this.label = label;
            this.color = color;
            this.tint = tint;
        }
    }

    /**
     * Only static methods are used, so no instances are made.
     */
    private WorkReportPdf() {
    }

    /** Writes one report as a PDF to {@code out}. */
    public static void write(WorkReport report, OutputStream out) throws IOException {
        write(Collections.singletonList(report), out);
    }

    /**
     * Writes all reports into one PDF, the page numbers running on from one report to the next.
     */
    public static void write(List<WorkReport> reports, OutputStream out) throws IOException {
        // The document is closed in the finally block even if drawing or writing throws; writeTo
        // runs only after every report has been drawn.
        PdfDocument doc = new PdfDocument();
        try {
            // Pages talks to Numbered, which passes each call on to PdfSurface and changes only
            // the page number it hands down.
            Numbered numbered = new Numbered(new PdfSurface(doc));
            for (WorkReport report : reports) {
                // draw ends with finish, which closes the report's last page, so each report
                // starts on a fresh page.
                draw(report, numbered);
                // Records the last page number used, so the next report's page 1 becomes that
                // number plus one.
                numbered.next();
            }
            doc.writeTo(out);
        } finally {
            doc.close();
        }
    }

    /**
     * Passes everything through, offsetting page numbers by the pages of the reports drawn before.
     */
    static final class Numbered implements Surface {
        private final Surface surface;

        /**
         * The number of PDF pages written for earlier reports; last is the most recent number
         * passed to the wrapped surface.
         */
        private int before;
        private int last;

        Numbered(Surface surface) {
            this.surface = surface;
        }

        /** The page the next report starts on. */
        void next() {
            before = last;
        }

        @Override
        public void startPage(int width, int height, int number) {
            // If the first report used pages 1 to 3, next set before to 3, so the second report's
            // page 2 is written as page 5. The footer text still shows the per-report number kept
            // by Pages.
            last = before + number;
            surface.startPage(width, height, last);
        }

        @Override
        public void text(String s, float x, float y, Style style) {
            surface.text(s, x, y, style);
        }

        @Override
        public void text(String s, float x, float y, Style style, int color) {
            surface.text(s, x, y, style, color);
        }

        @Override
        public void rect(float x, float y, float w, float h, int color, float radius) {
            surface.rect(x, y, w, h, color, radius);
        }

        @Override
        public void line(float x1, float y1, float x2, float y2) {
            surface.line(x1, y1, x2, y2);
        }

        @Override
        public void finishPage() {
            surface.finishPage();
        }

        @Override
        public float measure(String text, Style style) {
            return surface.measure(text, style);
        }
    }

    /** The real document, drawn on Android PDF pages. */
    private static final class PdfSurface implements Surface {
        private final PdfDocument doc;
        private final Painter painter = new Painter();
        /**
         * Set by startPage and set back to null by finishPage; text, rect and line read its
         * canvas, so they need an open page.
         */
        private PdfDocument.Page current;

        PdfSurface(PdfDocument doc) {
            this.doc = doc;
        }

        @Override
        public void startPage(int width, int height, int number) {
            current = doc.startPage(new PdfDocument.PageInfo.Builder(width, height, number).create());
        }

        @Override
        public void text(String s, float x, float y, Style style) {
            // The four-argument overload draws in INK, the colour each paint also starts with.
            painter.text(current.getCanvas(), s, x, y, style, INK);
        }

        @Override
        public void text(String s, float x, float y, Style style, int color) {
            painter.text(current.getCanvas(), s, x, y, style, color);
        }

        @Override
        public void rect(float x, float y, float w, float h, int color, float radius) {
            painter.rect(current.getCanvas(), x, y, w, h, color, radius);
        }

        @Override
        public void line(float x1, float y1, float x2, float y2) {
            painter.line(current.getCanvas(), x1, y1, x2, y2);
        }

        @Override
        public void finishPage() {
            doc.finishPage(current);
            // Clearing the reference makes a draw after finishPage fail at once instead of drawing
            // onto a page that is already finished.
            current = null;
        }

        @Override
        public float measure(String text, Style style) {
            // Uses the same paints as drawing, so measured widths match the printed text.
            return painter.measure(text, style);
        }
    }

    /**
     * Lays out one report: a table of subjects for a report over all subjects, otherwise a table
     * of days followed by the summary, notes, salary and adjustments it asks for.
     */
    static void draw(WorkReport report, Surface surface) {
        // A4 landscape for all subjects, A4 portrait otherwise.
        Pages pages = report.forAllSubjects() ? new Pages(surface, PayslipPdf.HEIGHT, PayslipPdf.WIDTH)
                : new Pages(surface, PayslipPdf.WIDTH, PayslipPdf.HEIGHT);
        // header sets the running headline before its need call opens page one, so the first
        // footer already carries it.
        pages.header(report);
        pages.boxes(summaryBoxes(report));

        if (report.forAllSubjects()) {
            // The last row is the group's total, built by subjectRows, so true draws it bold on a
            // tint.
            pages.table(subjectColumns(report), subjectRows(report), true);
            if (report.has(WorkReport.Part.ATTENDANCE)) {
                for (WorkReport.SubjectLine sub : report.subjects) {
                    // Each subject's option counts go on a line under the table, and only when
                    // that text is not empty.
                    String options = WorkReport.optionsText(sub.totals.optionCounts);
                    if (!options.isEmpty()) {
                        pages.line(sub.subject + ": " + options + ".", Style.TEXT);
                    }
                }
            }
        } else {
            List<Column> columns = dayColumns(report);
            // Date is always the first column, so a list of one column means no part adds day data
            // and the table is left out.
            if (columns.size() > 1) {
                pages.table(columns, dayRows(report, columns), false);
                if (report.has(WorkReport.Part.SESSIONS) || report.has(WorkReport.Part.WORK_TIME)) {
                    pages.note("How to read: times are hours:minutes. Worked is In to Out, less the"
                            + " break. \u00b1 Required is how much more (+) or less (-) than the"
                            + " required hours. Overtime is what you entered, in hours.");
                }
            }
            // totals returns without drawing anything when none of its sections have lines to
            // show.
            pages.totals(report);
            if (report.has(WorkReport.Part.ATTENDANCE)) {
                pages.notes(report);
            }
            if (report.showsSalary()) {
                pages.salary(report);
            }
            if (report.showsPayments()) {
                pages.adjustments(report);
            }
        }
        // Closes the last page, even for a report that drew nothing past the header.
        pages.finish();
    }

    /** The page, and where on it the next line goes. */
    private static final class Pages {
        /**
         * The vertical step between wrapped lines of text, and the unit used for table row
         * heights.
         */
        private static final float LINE_H = 11f;

        private final Surface surface;
        private final int width;
        private final int height;
        /**
         * Pages opened for this report, counting from 1; newPage increments it, and the footer
         * shows it.
         */
        private int number;
        private boolean open;
        /**
         * The vertical position on the current page, measured from the top; most methods move it
         * down first and then draw at the new position as a text baseline.
         */
        private float y;
        /**
         * Empty until header sets it; running prints it at the foot of every page and at the top
         * of later pages.
         */
        private String headline = "";

        Pages(Surface surface, int width, int height) {
            this.surface = surface;
            this.width = width;
            this.height = height;
        }

        /** The title, subject, period and date the report was made on; also sets the running headline. */
        void header(WorkReport report) {
            // This is set before need(100), because that call opens the first page and newPage
            // draws the footer from the headline at that moment.
            headline = "Work and salary report: "
                    + (report.forAllSubjects() ? report.group : report.subject) + ", " + report.range;
            // Nothing is drawn yet, so this always opens page one.
            need(100);
            // Fixed position of the title baseline on the first page, 14 below the top margin.
            y = MARGIN + 14;
            surface.text("Work and salary report", MARGIN, y, Style.TITLE, INK);

            // The subject or group is wrapped to the full content width, and each line is 17 below
            // the one before.
            for (String title : wrap(report.forAllSubjects()
                    ? report.group : "Subject: " + report.subject, width - 2 * MARGIN, Style.HEAD, surface)) {
                y += 17;
                surface.text(title, MARGIN, y, Style.HEAD, INK);
            }
            // The period wraps in the room left beside the date on the right.
            String made = "Made on " + WorkReportRepository.pretty(report.madeOn);
            List<String> period = wrap("Period: " + report.range,
                    width - 2 * MARGIN - surface.measure(made, Style.TEXT) - 16, Style.TEXT, surface);
            for (int i = 0; i < period.size(); i++) {
                // The first period line sits 16 below the title block; any wrapped lines follow 12
                // apart.
                y += i == 0 ? 16 : 12;
                surface.text(period.get(i), MARGIN, y, Style.TEXT, MUTED);
                if (i == 0) {
                    // Right-aligned at the margin, and only on the first period line.
                    surface.text(made, width - MARGIN - surface.measure(made, Style.TEXT), y, Style.TEXT, MUTED);
                }
            }

            // A full-width rule 8 below the last header line, then 14 of space before the next
            // block.
            y += 8;
            surface.line(MARGIN, y, width - MARGIN, y);
            y += 14;

            if (!report.workTimeAvailable) {
                y += 10;
                // fit keeps the message on one line, cutting it with "..." on a narrow page.
                surface.text(fit("Punches, breaks, shifts and holidays couldn't be read on this"
                        + " phone right now.", width - 2 * MARGIN, Style.TEXT), MARGIN, y, Style.TEXT, MUTED);
                y += 6;
            }
        }

        /**
         * The totals, as cards in rows: six to a row on a landscape page, four on a portrait one.
         */
        void boxes(List<Box> boxes) {
            if (boxes.isEmpty()) {
                return;
            }
            // Landscape is detected by width > height, which is the page shape draw chose for a
            // report over all subjects.
            int perRow = width > height ? 6 : 4;
            float gap = 8;
            // For a page 600 wide in portrait: (600 - 80 - 3 * 8) / 4 = 124 per card.
            float w = (width - 2 * MARGIN - gap * (perRow - 1)) / perRow;
            float h = 44;
            for (int i = 0; i < boxes.size(); i++) {
                int col = i % perRow;
                // At the start of each row, room is checked for the card plus its gap, and y moves
                // down one row height for every row after the first.
                if (col == 0) {
                    need(h + 8);
                    if (i > 0) {
                        y += h + 8;
                    }
                }
                Box box = boxes.get(i);
                float x = MARGIN + col * (w + gap);
                // The card fill is drawn before its text, so the text lies on top.
                surface.rect(x, y, w, h, box.tint, 4);
                // The largest style the value fits in, cut short if it fits in none.
                String value = boxAmount(box.value, w - 18, surface);
                // Falls back from BIG to HEAD to BOLD; if it is too wide even at BOLD, the fit
                // call on the next line cuts it with "...".
                Style itself = surface.measure(value, Style.BIG) <= w - 18 ? Style.BIG
                        : surface.measure(value, Style.HEAD) <= w - 18 ? Style.HEAD : Style.BOLD;
                // The value baseline is 22 below the card top and the label baseline 36, inside
                // the 44-high card.
                surface.text(fit(value, w - 18, itself), x + 12, y + 22, itself, box.color);
                surface.text(fit(box.label, w - 18, Style.SMALL), x + 12, y + 36, Style.SMALL, MUTED);
            }
            // y was never advanced for the last row, so this moves past it plus a gap of 16.
            y += h + 16;
        }

        /** Closes the last page, starting one first if nothing was drawn. */
        void finish() {
            // Makes sure finishPage always has an open page to close.
            if (!open) {
                newPage();
            }
            surface.finishPage();
            open = false;
        }

        /** The name a section goes by, underlined, and the room not to end there. */
        private void heading(String title) {
            // The heading and its rule take 26. The extra 18 keeps room for the first line under it
            // (a highlighted amount line asks 18), so a heading is not left alone at a page's foot.
            need(26 + 18);
            // Title baseline 18 below, rule 6 below that, then 2 more: 26 in all, which is the
            // amount reserved above.
            y += LINE_H + 7;
            surface.text(title, MARGIN, y, Style.HEAD, INK);
            y += 6;
            surface.line(MARGIN, y, width - MARGIN, y);
            y += 2;
        }

        /**
         * A label with its amount on the right. A label that would reach the amount wraps onto
         * further lines.
         */
        private void amountLine(String label, String amount, Style style) {
            amountLine(label, amount, style, INK);
        }

        private void amountLine(String label, String amount, Style style, int color) {
            // Amounts end 4 units inside the right margin, and labels start 4 units inside the
            // left margin.
            float right = width - MARGIN - 4;
            // With right = 556 and an amount 40 wide, the label wraps at 556 - 40 - 4 - 40 - 12 =
            // 460. A null amount gives the label the full width.
            float reach = right - MARGIN - 4
                    - (amount == null ? 0 : surface.measure(amount, style)) - 12;
            List<String> lines = wrap(label, reach, style, surface);
            for (int i = 0; i < lines.size(); i++) {
                // Room is checked line by line, so a long wrapped label can continue on the next
                // page.
                need(14);
                y += LINE_H + 2;
                surface.text(lines.get(i), MARGIN + 4, y, style, color);
                // Only the first line of a wrapped label carries the amount.
                if (i == 0 && amount != null) {
                    surface.text(amount, width - MARGIN - 4 - surface.measure(amount, style), y, style, color);
                }
            }
        }

        /** A tinted band behind the next line, across the page. */
        private void highlight(int color) {
            // Reserving 18 keeps the band and the following amountLine on the same page: that line
            // needs 14 and moves y by 13, so its baseline lands inside the band drawn from y + 2
            // to y + 17.
            need(18);
            surface.rect(MARGIN, y + 2, width - 2 * MARGIN, 15, color, 3);
        }

        /** A line of text, wrapped to the width of the page. */
        private void line(String text, Style style) {
            // Each line needs 13 and moves y by 12, and the text uses the surface's default
            // colour.
            for (String part : wrap(text, width - 2 * MARGIN, style, surface)) {
                need(13);
                y += LINE_H + 1;
                surface.text(part, MARGIN, y, style);
            }
        }

        /** Small muted text, wrapped to the width of the page. */
        void note(String text) {
            // Notes are drawn 10 apart, tighter than body text, and 4 of space follows the whole
            // note.
            for (String part : wrap(text, width - 2 * MARGIN, Style.SMALL, surface)) {
                need(11);
                y += LINE_H - 1;
                surface.text(part, MARGIN, y, Style.SMALL, MUTED);
            }
            y += 4;
        }

        /** Opens another page when this one is full. */
        private void need(float height) {
            // Opens the first page when none is open yet, and a new one when a block of the given
            // height would cross the bottom margin.
            if (!open || y + height > this.height - MARGIN) {
                newPage();
            }
        }

        private void newPage() {
            // Closes the current page before starting the next; on the first call no page is open
            // yet.
            if (open) {
                surface.finishPage();
            }
            // Increments the local page count before it is used, so the first page is 1.
            surface.startPage(width, height, ++number);
            open = true;
            // The content cursor restarts at the top margin on every new page.
            y = MARGIN;

            // Footer: a rule, then the headline and the page number.
            surface.line(MARGIN, height - MARGIN, width - MARGIN, height - MARGIN);
            // The three leading spaces separate the page number from the headline printed before
            // it.
            String foot = "   Page " + number;
            // The headline gets the width left after the page text; if it does not fit there,
            // running prints the plain title instead.
            surface.text(running(width - 2 * MARGIN - surface.measure(foot, Style.SMALL)) + foot,
                    MARGIN, height - 20, Style.SMALL, MUTED);

            // Pages after the first repeat the headline at the top.
            if (number > 1) {
                // The running headline and its rule sit at 30 and 36, above the top margin, so
                // they never overlap content that starts at MARGIN.
                surface.text(running(width - 2 * MARGIN), MARGIN, 30, Style.SMALL, MUTED);
                surface.line(MARGIN, 36, width - MARGIN, 36);
                y = MARGIN;
            }
        }

        /** The headline if it fits in {@code cap}, otherwise the plain title. */
        private String running(float cap) {
            // The fallback title is not measured, so it is printed even if it is wider than cap.
            return surface.measure(headline, Style.SMALL) <= cap ? headline : "Work and salary report";
        }

        /** A table that will not fit on one is carried onto the next, header and all. */
        void table(List<Column> columns, List<String[]> rows, boolean boldLast) {
            // headerRow reserves room for the header plus 16 for a first row, so the header is not
            // stranded at the foot of a page.
            headerRow(columns);

            for (int r = 0; r < rows.size(); r++) {
                // Only the final row counts as the total, and only when boldLast is set.
                boolean total = boldLast && r == rows.size() - 1;
                Style style = total ? Style.BOLD : Style.TEXT;
                // Cells are wrapped in the row's own style, so bold text wraps at its own, wider
                // measure.
                List<List<String>> cells = wrapCells(columns, rows.get(r), style);
                float height = rowHeight(cells);

                // Page breaks fall between rows and never inside one; this is checked directly
                // instead of through need, so that the header row can be drawn again on the new
                // page.
                if (y + height > this.height - MARGIN) {
                    newPage();
                    headerRow(columns);
                }
                if (total) {
                    // Tints are drawn before the row text, and at radius 0, so adjoining rows meet
                    // without gaps.
                    surface.rect(MARGIN, y, total(columns), height, BRAND_TINT, 0);
                } else if (r % 2 == 1) {
                    // Alternate rows are striped, so a long table can be read across.
                    surface.rect(MARGIN, y, total(columns), height, STRIPE, 0);
                }
                // drawRow moves y down by the row height.
                drawRow(columns, cells, style, height, INK);
            }
            // A rule closes the table at its bottom edge, as wide as its columns and not the page.
            surface.line(MARGIN, y, MARGIN + total(columns), y);
            y += LINE_H + 1;
        }

        private void headerRow(List<Column> columns) {
            String[] titles = new String[columns.size()];
            for (int c = 0; c < titles.length; c++) {
                titles[c] = columns.get(c).title;
            }
            List<List<String>> cells = wrapCells(columns, titles, Style.BOLD);
            // The header band is 2 taller than a body row with the same number of lines.
            float height = rowHeight(cells) + 2;
            need(height + 16);
            // The header row sits on a band of its own.
            surface.rect(MARGIN, y, total(columns), height, HEADER_ROW, 3);
            drawRow(columns, cells, Style.BOLD, height, INK);
        }

        private void drawRow(List<Column> columns, List<List<String>> cells, Style style, float height,
                int color) {
            float x = MARGIN;
            for (int c = 0; c < columns.size(); c++) {
                Column column = columns.get(c);
                // The first baseline is LINE_H + 0.5 below the row top; each further wrapped line
                // is LINE_H lower.
                float ty = y + LINE_H - 1.5f + 2;
                for (String part : cells.get(c)) {
                    // The numbers line up under their headings; the names are read from the left.
                    float tx = column.right
                            ? x + column.width - 3 - surface.measure(part, style) : x + 3;
                    surface.text(part, tx, ty, style, color);
                    ty += LINE_H;
                }
                x += column.width;
            }
            y += height;
        }

        private List<List<String>> wrapCells(List<Column> columns, String[] texts, Style style) {
            List<List<String>> cells = new ArrayList<>();
            for (int c = 0; c < columns.size(); c++) {
                // A null cell counts as empty; wrap returns at least one line, so every column has
                // something to draw.
                cells.add(wrap(texts[c] == null ? "" : texts[c], columns.get(c).width - 6, style, surface));
            }
            return cells;
        }

        private static float rowHeight(List<List<String>> cells) {
            // Every row is at least one line tall, even when all its cells are empty; three
            // wrapped lines give 3 * 11 + 5 = 38.
            int lines = 1;
            for (List<String> cell : cells) {
                lines = Math.max(lines, cell.size());
            }
            return lines * LINE_H + 5;
        }

        /**
         * The table's width is the sum of its column widths and is not scaled to the page.
         */
        private static int total(List<Column> columns) {
            int sum = 0;
            for (Column column : columns) {
                sum += column.width;
            }
            return sum;
        }

        private String fit(String text, float cap, Style style) {
            return WorkReportPdf.fit(text, cap, style, surface);
        }

        void notes(WorkReport report) {
            // The Notes heading is drawn only when the first day with a note turns up, so a report
            // without notes shows no heading.
            boolean any = false;
            for (WorkReport.Day day : report.days) {
                if (day.note == null) {
                    continue;
                }
                if (!any) {
                    heading("Notes");
                    any = true;
                }
                line(dayText(day.isoDate) + ": " + day.note, Style.TEXT);
            }
            if (any) {
                y += 6;
            }
        }

        void adjustments(WorkReport report) {
            heading(WorkReport.Part.ADJUSTMENTS.title);

            for (SalaryAdjustment adjustment : report.adjustments) {
                String label = WorkReportRepository.pretty(adjustment.isoDate)
                        + "  " + kindText(adjustment.kind)
                        + (adjustment.note == null ? "" : "  " + adjustment.note);
                // The amount is negated when sign() is negative, so money prints it with a minus
                // sign.
                amountLine(label, money(adjustment.sign() < 0
                        ? adjustment.amount.negate() : adjustment.amount), Style.TEXT);
            }
            // Advances and deductions are shown negated, as amounts taken off the salary; bonuses
            // are shown as they are.
            amountLine("Advances", money(report.advances.negate()), Style.TEXT);
            amountLine("Deductions", money(report.deductions.negate()), Style.TEXT);
            amountLine("Bonuses", money(report.bonuses), Style.TEXT);
            // The reimbursements line appears only when that total is not zero.
            if (report.reimbursements.signum() != 0) {
                amountLine("Reimbursements", money(report.reimbursements), Style.TEXT);
            }
            // Earned and Net salary appear only when a salary is set; the highlight puts a band
            // behind the Net line.
            if (report.salarySet()) {
                amountLine("Earned", report.earned == null ? "-" : money(report.earned), Style.TEXT);
                highlight(LIGHT);
                amountLine("Net salary", report.net == null ? "-" : money(report.net),
                        Style.BOLD, INK);
            }
        }

        void salary(WorkReport report) {
            heading(WorkReport.Part.SALARY.title);
            for (WorkReport.SalaryLine line : report.salary) {
                // A line with no amount passes null, so its label wraps across the full width and
                // has no amount on the right.
                amountLine(line.label, line.amount == null ? null : money(line.amount), Style.TEXT);
            }
            highlight(LIGHT);
            amountLine("Earned", report.earned == null ? "-" : money(report.earned), Style.BOLD, INK);
            y += 6;
        }

        void totals(WorkReport report) {
            WorkReport.Totals t = report.totals;
            // Counts as attendance data only if there is a leave type, an option count, a holiday
            // or a weekly off.
            boolean attendance = !t.leaveByType.isEmpty() || !t.optionCounts.isEmpty()
                    || t.holidays + t.weeklyOffs > 0;
            // The section is skipped unless attendance data is both present and asked for, or
            // sessions or work time is asked for.
            if (!(report.has(WorkReport.Part.ATTENDANCE) && attendance)
                    && !report.has(WorkReport.Part.SESSIONS) && !report.has(WorkReport.Part.WORK_TIME)) {
                return;
            }
            heading("Summary");

            if (report.has(WorkReport.Part.ATTENDANCE)) {
                for (Map.Entry<String, Integer> type : t.leaveByType.entrySet()) {
                    // Each count is pluralised, so 1 gives "1 day" and 2 gives "2 days".
                    amountLine(type.getKey(), type.getValue()
                            + (type.getValue() == 1 ? " day" : " days"), Style.TEXT);
                }
                if (t.holidays > 0) {
                    amountLine("Holidays", t.holidays + (t.holidays == 1 ? " day" : " days"), Style.TEXT);
                }
                if (t.weeklyOffs > 0) {
                    amountLine("Weekly offs", t.weeklyOffs + (t.weeklyOffs == 1 ? " day" : " days"), Style.TEXT);
                }
                for (Map.Entry<String, Integer> option : t.optionCounts.entrySet()) {
                    amountLine(option.getKey(), option.getValue()
                            + (option.getValue() == 1 ? " day" : " days"), Style.TEXT);
                }
            }
            if (report.has(WorkReport.Part.SESSIONS)) {
                amountLine("Time at work (h:mm)", hm(t.atWorkMinutes), Style.TEXT);
                amountLine("Breaks (h:mm)", hm(t.breakMinutes), Style.TEXT);
            }
            if (report.has(WorkReport.Part.WORK_TIME)) {
                amountLine("Worked (h:mm), on " + t.daysWorked + (t.daysWorked == 1 ? " day" : " days"),
                        hm(t.workMinutes), Style.TEXT);
                amountLine("More than required (h:mm)", hm(t.extraMinutes), Style.TEXT);
                amountLine("Less than required (h:mm)", hm(t.shortMinutes), Style.TEXT);
                amountLine("Overtime entered (hours)", decimal(t.overtimeHours), Style.TEXT);
            }
            y += 6;
        }

    }

    /** The cards at the top of a report: attendance counts, work time and salary totals. */
    static List<Box> summaryBoxes(WorkReport report) {
        List<Box> boxes = new ArrayList<>();
        WorkReport.Totals t = report.totals;
        if (report.has(WorkReport.Part.ATTENDANCE)) {
            // Five attendance cards, with holidays and weekly offs added together into one card.
            boxes.add(new Box(String.valueOf(t.present), "Present", INK, LIGHT));
            boxes.add(new Box(String.valueOf(t.halfDays), "Half days", INK, LIGHT));
            boxes.add(new Box(String.valueOf(t.absent), "Absent", INK, LIGHT));
            boxes.add(new Box(String.valueOf(t.leave), "Leave", INK, LIGHT));
            boxes.add(new Box(String.valueOf(t.holidays + t.weeklyOffs), "Holidays & offs", INK, LIGHT));
        }
        if (report.has(WorkReport.Part.WORK_TIME)) {
            boxes.add(new Box(hm(t.workMinutes), "Work (h:mm)", INK, LIGHT));
        }
        if (report.showsSalary()) {
            boxes.add(new Box(report.earned == null ? "-" : money(report.earned), "Earned", INK, LIGHT));
        }
        // The Net card uses the same condition as the Net salary line in adjustments.
        if (report.showsPayments() && report.salarySet()) {
            boxes.add(new Box(report.net == null ? "-" : money(report.net), "Net salary", INK, LIGHT));
        }
        return boxes;
    }

    /**
     * An amount with up to two decimals, grouped, and with the chosen currency's prefix after any
     * minus sign.
     */
    static String money(BigDecimal amount) {
        // new DecimalFormat() uses the default locale's pattern, so grouping and separators follow
        // the phone's locale. In an English locale, 1234.5 prints as "1,234.5".
        DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(2);
        // HALF_EVEN rounds 2.345 to 2.34 and 2.355 to 2.36.
        format.setRoundingMode(RoundingMode.HALF_EVEN);
        if (Money.isChosen() && amount != null) {
            String prefix = Money.prefix();
            StringBuilder text;
            // The minus goes before the prefix: -1234.567 with prefix P gives "-P1,234.57".
            if (amount.signum() < 0) {
                text = new StringBuilder("-").append(prefix);
                amount = amount.negate();
            } else {
                text = new StringBuilder().append(prefix);
            }
            return text.append(format.format(amount)).toString();
        }
        return format.format(amount);
    }

    /** An amount for a card: without the currency prefix when it would not fit in {@code width}. */
    static String boxAmount(String amount, float width, Surface surface) {
        // The amount is returned unchanged if it is null, if no currency is chosen, or if it
        // already fits at BOLD.
        if (amount == null || !Money.isChosen() || surface.measure(amount, Style.BOLD) <= width) {
            return amount;
        }
        // Removes every occurrence of the prefix, including one that follows a minus sign.
        return amount.replace(Money.prefix(), "");
    }

    /** The name of an adjustment's kind. */
    static String kindText(SalaryAdjustment.Kind kind) {
        switch (kind) {
            case ADVANCE:
                return "Advance";
            case DEDUCTION:
                return "Deduction";
            case BONUS:
                return "Bonus";
            case REIMBURSEMENT:
                return "Reimbursement";
            // Any kind other than the four listed is shown under this label.
            default:
                return "Other (not counted)";
        }
    }

    /** A number with at most two decimals. */
    static String decimal(BigDecimal value) {
        // 1.5 prints "1.5", 2 prints "2" and 0.125 prints "0.12", since DecimalFormat rounds
        // HALF_EVEN by default.
        return new DecimalFormat("0.##").format(value);
    }

    /**
     * Each column here is added under the same conditions and in the same order as the cells in
     * subjectCells, so rows line up with their columns.
     */
    static List<Column> subjectColumns(WorkReport report) {
        List<Column> columns = new ArrayList<>();
        // The Days column carries each subject's range text, not a count.
        columns.add(new Column("Subject", 85, false));
        columns.add(new Column("Days", 61, false));
        if (report.has(WorkReport.Part.ATTENDANCE)) {
            columns.add(new Column("Present", 46, true));
            columns.add(new Column("Half", 32, true));
            columns.add(new Column("Absent", 46, true));
            columns.add(new Column("Leave", 40, true));
        }
        if (report.has(WorkReport.Part.SESSIONS)) {
            columns.add(new Column("At work", 50, true));
        }
        if (report.has(WorkReport.Part.WORK_TIME)) {
            columns.add(new Column("Work", 50, true));
            columns.add(new Column("Overtime", 52, true));
        }
        if (report.showsSalary()) {
            columns.add(new Column("Earned", 62, true));
        }
        if (report.showsPayments()) {
            columns.add(new Column("Advances", 58, true));
            columns.add(new Column("Deductions", 64, true));
            columns.add(new Column("Bonuses", 54, true));
            columns.add(new Column("Net salary", 62, true));
        }
        return columns;
    }

    /**
     * One row per subject, then the group's total row last, which table draws bold.
     */
    static List<String[]> subjectRows(WorkReport report) {
        List<String[]> rows = new ArrayList<>();
        for (WorkReport.SubjectLine s : report.subjects) {
            rows.add(subjectCells(report, s.subject, s.range, s.totals, s.earned,
                    s.advances, s.deductions, s.bonuses, s.net));
        }
        rows.add(subjectCells(report, report.group, report.range, report.totals, report.earned,
                report.advances, report.deductions, report.bonuses, report.net));
        return rows;
    }

    /** One row of the subjects table, matching {@link #subjectColumns}. */
    private static String[] subjectCells(WorkReport report, String subject, String range,
            WorkReport.Totals t, BigDecimal earned, BigDecimal advances, BigDecimal deductions,
            BigDecimal bonuses, BigDecimal net) {
        List<String> cells = new ArrayList<>();
        cells.add(subject);
        cells.add(range);
        if (report.has(WorkReport.Part.ATTENDANCE)) {
            cells.add(String.valueOf(t.present));
            cells.add(String.valueOf(t.halfDays));
            cells.add(String.valueOf(t.absent));
            cells.add(String.valueOf(t.leave));
        }
        if (report.has(WorkReport.Part.SESSIONS)) {
            cells.add(hm(t.atWorkMinutes));
        }
        if (report.has(WorkReport.Part.WORK_TIME)) {
            cells.add(hm(t.workMinutes));
            // Overtime carries an " h" suffix because it is in decimal hours, unlike the h:mm
            // columns.
            cells.add(decimal(t.overtimeHours) + " h");
        }
        if (report.showsSalary()) {
            cells.add(earned == null ? "-" : money(earned));
        }
        if (report.showsPayments()) {
            // Advances and deductions are negated to match the amount lines in adjustments.
            cells.add(money(advances.negate()));
            cells.add(money(deductions.negate()));
            cells.add(money(bonuses));
            cells.add(net == null ? "-" : money(net));
        }
        return cells.toArray(new String[0]);
    }

    /**
     * Date is always present; every other column depends on the parts the report asks for.
     */
    static List<Column> dayColumns(WorkReport report) {
        List<Column> columns = new ArrayList<>();
        columns.add(new Column("Date", 58, false));
        if (report.has(WorkReport.Part.ATTENDANCE)) {
            columns.add(new Column("Attendance", 112, false));
        }
        if (report.has(WorkReport.Part.SESSIONS)) {
            // The title holds an en dash between In and Out.
            columns.add(new Column("In \u2013 Out", 120, false));
            columns.add(new Column("Break", 42, true));
        }
        if (report.has(WorkReport.Part.WORK_TIME)) {
            columns.add(new Column("Worked", 48, true));
            columns.add(new Column("\u00b1 Required", 60, true));
            columns.add(new Column("Overtime", 56, true));
        }
        return columns;
    }

    static List<String[]> dayRows(WorkReport report, List<Column> columns) {
        List<String[]> rows = new ArrayList<>();
        for (WorkReport.Day day : report.days) {
            List<String> cells = new ArrayList<>();
            // Cells are added in the same order and under the same conditions as the columns in
            // dayColumns.
            cells.add(dayText(day.isoDate));
            if (report.has(WorkReport.Part.ATTENDANCE)) {
                cells.add(attendanceText(day));
            }
            if (report.has(WorkReport.Part.SESSIONS)) {
                cells.add(sessionsText(day));
                // Days without sessions leave Break, and Worked below, empty instead of showing
                // 0:00.
                cells.add(day.sessions.isEmpty() ? "" : hm(day.breakMinutes));
            }
            if (report.has(WorkReport.Part.WORK_TIME)) {
                cells.add(day.sessions.isEmpty() ? "" : hm(day.workMinutes));
                // Extra time is shown if there is any, otherwise time short.
                String over = "";
                // 75 extra minutes give "+1:15", and 30 short minutes with no extra give "-0:30".
                if (day.extraMinutes > 0) {
                    over = "+" + hm(day.extraMinutes);
                } else if (day.shortMinutes > 0) {
                    over = "-" + hm(day.shortMinutes);
                }
                cells.add(over);
                cells.add(day.overtimeHours != null ? decimal(day.overtimeHours) + " h"
                        // Overtime that could not be read shows as "?".
                        : day.overtimeUnreadable ? "?" : "");
            }
            rows.add(cells.toArray(new String[0]));
        }
        return rows;
    }

    static String attendanceText(WorkReport.Day day) {
        // Separators are added only when some text comes before: a holiday alone prints as just
        // its name, while with attendance it prints after ": ".
        StringBuilder text = new StringBuilder(day.attendance);
        if (day.holiday != null) {
            text.append(text.length() == 0 ? "" : ": ").append(day.holiday);
        }
        if (day.shift != null) {
            text.append(text.length() == 0 ? "" : ", ").append(day.shift);
        }
        if (day.options != null && !day.options.isEmpty()) {
            text.append(text.length() == 0 ? "" : ", ").append(day.options);
        }
        return text.toString();
    }

    static String sessionsText(WorkReport.Day day) {
        StringBuilder text = new StringBuilder();
        for (String session : day.sessions) {
            text.append(text.length() == 0 ? "" : ", ")
                    .append(session.endsWith("-") ? session + "..." : session);
        }
        return text.toString();
    }

    /** An ISO date as weekday, day and month, e.g. "Mon 3 Jun". */
    static String dayText(String isoDate) {
        // A UTC calendar, cleared of any time, keeps the weekday from shifting with the phone's
        // time zone.
        GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ENGLISH);
        c.clear();
        // Expects year, month and day at fixed positions 0-4, 5-7 and 8-10 of a yyyy-MM-dd string;
        // the month is made zero-based for the calendar.
        c.set(Integer.parseInt(isoDate.substring(0, 4)), Integer.parseInt(isoDate.substring(5, 7)) - 1,
                Integer.parseInt(isoDate.substring(8, 10)));
        SimpleDateFormat format = new SimpleDateFormat("EEE d MMM", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(c.getTime());
    }

    /** A length of time in minutes, written as hours:minutes. */
    static String hm(long minutes) {
        // 135 gives "2:15" and 5 gives "0:05"; the hours are not padded.
        return minutes / 60 + ":" + String.format(Locale.US, "%02d", minutes % 60);
    }

    /**
     * As much of {@code text} as fits in {@code width} at {@code style}, said shorter with "..."
     * when it does not.
     */
    static String fit(String text, float width, Style style, Surface surface) {
        // Text that already fits is returned as it is, without "...".
        if (surface.measure(text, style) <= width) {
            return text;
        }
        int at = text.length();
        // Characters are dropped from the end one at a time until the shortened text plus "..."
        // fits. If nothing fits, "..." is returned alone even when it is wider than width.
        while (at > 0 && surface.measure(text.substring(0, at) + "...", style) > width) {
            at--;
        }
        return text.substring(0, at) + "...";
    }

    /**
     * Splits text into the lines it will print on, never wider than the column it prints into.
     */
    static List<String> wrap(String text, float width, Style style, Surface surface) {
        List<String> lines = new ArrayList<>();
        // Null or empty text gives one empty line, so table cells still keep a height of one line.
        if (text == null || text.isEmpty()) {
            lines.add("");
            return lines;
        }
        StringBuilder line = new StringBuilder();
        // Words are split on single spaces, so two spaces in a row produce an empty word.
        for (String word : text.split(" ")) {
            String trial = line.length() == 0 ? word : line + " " + word;
            // The word joins the current line if the joined text still fits.
            if (surface.measure(trial, style) <= width) {
                line.setLength(0);
                line.append(trial);
                continue;
            }
            // The current line is flushed before the word starts a new one.
            if (line.length() > 0) {
                lines.add(line.toString());
                line.setLength(0);
            }
            // A word wider than the whole column is broken into the longest pieces that fit.
            while (surface.measure(word, style) > width && word.length() > 1) {
                // The search starts one character short of the whole word and never goes below 1,
                // so each piece holds at least one character even if that character is wider than
                // width.
                int at = word.length() - 1;
                while (at > 1 && surface.measure(word.substring(0, at), style) > width) {
                    at--;
                }
                lines.add(word.substring(0, at));
                word = word.substring(at);
            }
            // What is left of the word starts the next line and can still take more words.
            line.append(word);
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }

    /** The paints used to draw on a PDF canvas, one per text style. */
    static final class Painter {
        /**
         * One paint per style is shared across every draw, and text changes its colour only for
         * the duration of a single call.
         */
        private final EnumMap<Style, Paint> paints = new EnumMap<>(Style.class);
        private final Paint rule = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();

        Painter() {
            for (Style style : Style.values()) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setTextSize(style.size);
                paint.setColor(INK);
                if (style.bold) {
                    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                }
                paints.put(style, paint);
            }
            // Every line uses this thin stroke in the RULE colour.
            rule.setStrokeWidth(0.6f);
            rule.setColor(RULE);
            fill.setStyle(Paint.Style.FILL);
        }

        void text(Canvas canvas, String text, float x, float y, Style style, int color) {
            Paint paint = paints.get(style);
            // The colour is put back afterwards, so the shared paint keeps INK between calls.
            int was = paint.getColor();
            paint.setColor(color);
            canvas.drawText(text, x, y, paint);
            paint.setColor(was);
        }

        void line(Canvas canvas, float x1, float y1, float x2, float y2) {
            canvas.drawLine(x1, y1, x2, y2, rule);
        }

        void rect(Canvas canvas, float x, float y, float w, float h, int color, float radius) {
            fill.setColor(color);
            box.set(x, y, x + w, y + h);
            // A radius of 0 draws square corners, as used for table rows.
            canvas.drawRoundRect(box, radius, radius, fill);
        }

        float measure(String s, Style style) {
            return paints.get(style).measureText(s);
        }
    }
}
