package vellero.selfattendance.report;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import vellero.selfattendance.domain.SalaryLines;

/**
 * The payslip document: an A4 page drawn on a {@link Surface}, continuing on a new page when the
 * rows run past the bottom margin.
 */
public final class PayslipPdf {

    /**
     * A4 in PDF points, 595 by 842.
     */
    static final int WIDTH = 595;
    static final int HEIGHT = 842;
    private static final float LEFT = 50f;
    private static final float RIGHT = 545f;
    /**
     * Rows stop at 780, which leaves room for the footer drawn at 815 on every page.
     */
    private static final float BOTTOM = 780f;
    static final int BLACK = 0xFF000000;
    static final int GREY = 0xFF666666;
    private static final int RULE = 0xFFBBBBBB;

    /** What the layout draws on. */
    interface Surface {
        void startPage(int number);
        void finishPage();
        void text(String s, float x, float y, float size, boolean bold, int color);
        void line(float x0, float y, float x1, int color);
        /** The width of {@code s} at the given size and weight. */
        float measure(String s, float size, boolean bold);
    }

    private final Surface surface;
    private int pageNumber;
    private float y;
    private boolean open;

    private PayslipPdf(Surface surface) {
        this.surface = surface;
    }

    static void draw(Payslip payslip, Surface surface) {
        PayslipPdf slip = new PayslipPdf(surface);
        slip.drawAll(payslip);
        slip.finish();
    }

    private void drawAll(Payslip p) {
        newPage();
        // y is a text baseline. 62 replaces newPage's start of 50 so the 22-point title fits below
        // the top edge.
        y = 62;
        // Header
        surface.text("Salary Slip", LEFT, y, 22, true, BLACK);
        String made = "Generated on " + p.generated;
        float w = surface.measure(made, 9, false);
        surface.text(made, RIGHT - w, y, 9, false, GREY);
        y += 26;
        row("Name / Work", p.subject, 12, false);
        row("Period", p.period, 12, false);
        // Salary
        section("Salary");
        for (SalaryLines.Line line : p.salary) {
            if (line.dividerBefore) {
                // Steps back into the gap left after the previous row, draws the rule there, then
                // moves down to the next baseline.
                y -= 6;
                surface.line(LEFT, y, RIGHT, RULE);
                y += 14;
            }
            row(line.label, line.value, line.bold ? 13 : 11, line.bold);
        }
        if (p.total != null) {
            y -= 6;
            surface.line(LEFT, y, RIGHT, RULE);
            y += 16;
            row("Total payable", p.total, 13, true);
        }
        // Attendance
        section("Attendance in this period");
        for (Payslip.Row row : p.attendance) row(row.label, row.value, 11, false);
        // Payments
        if (!p.payments.isEmpty()) {
            section("Advances & payments in this period");
            for (Payslip.Row row : p.payments) row(row.label, row.value, 11, false);
        }
    }

    private void finish() {
        // finish() runs both from newPage() and at the end. The flag keeps it from closing a page
        // twice or before the first one exists.
        if (!open) return;
        surface.text("Prepared with Self Attendance from your own attendance records.", LEFT, 815, 8, false, GREY);
        surface.finishPage();
        open = false;
    }

    private void need(float height) {
        // y is the next baseline. A block that would pass BOTTOM moves to a fresh page.
        if (y + height > BOTTOM) newPage();
    }

    private void newPage() {
        finish();
        surface.startPage(++pageNumber);
        open = true;
        // Reuses LEFT as the top margin, so each later page starts at a baseline of 50.
        y = LEFT;
    }

    /** A label, wrapped to fit, with its value right-aligned on the label's first line. */
    private void row(String label, String value, float size, boolean bold) {
        // Reserves the value's width plus a 16-point gap. An empty value reserves nothing, so the
        // label may use the full width.
        float valueWidth = value.isEmpty() ? 0 : surface.measure(value, size, bold) + 16;
        List<String> lines = wrap(label, RIGHT - LEFT - valueWidth, size, bold);
        // Each line takes size + 6, plus a 4-point gap. For example, two lines at size 11 need 2 ×
        // 17 + 4 = 38.
        need(lines.size() * (size + 6) + 4);
        float firstY = y;
        for (String lineText : lines) {
            surface.text(lineText, LEFT, y, size, bold, BLACK);
            y += size + 6;
        }
        if (!value.isEmpty()) {
            surface.text(value, RIGHT - surface.measure(value, size, bold), firstY, size, bold, BLACK);
        }
        y += 4; // gap between rows
    }

    private void section(String title) {
        // 40 equals the title's own advance of 14 + 8 + 18. The extra 13 + 6 + 4 keeps room for a
        // first one-line row at up to size 13, so a title is not left alone at the bottom.
        need(40 + 13 + 6 + 4);
        y += 14;
        surface.text(title, LEFT, y, 13, true, BLACK);
        y += 8;
        surface.line(LEFT, y, RIGHT, RULE);
        y += 18;
    }

    /** Greedy word wrap, measured with the surface's font. */
    private List<String> wrap(String text, float width, float size, boolean bold) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Splitting on single spaces turns runs of spaces into empty words. This keeps the
        // two-space gap in payment labels when it falls inside one line.
        for (String word : text.split(" ")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            // A single word wider than the line is kept on a line of its own.
            if (surface.measure(candidate, size, bold) <= width || line.length() == 0) {
                line.setLength(0);
                line.append(candidate);
            } else {
                out.add(line.toString());
                line.setLength(0);
                line.append(word);
            }
        }
        // The last line is always added, so empty text still yields one empty line and the result
        // is never empty.
        out.add(line.toString());
        return out;
    }

    /** Draws the payslip into a PDF document and writes it to {@code out}. */
    public static void write(Payslip payslip, OutputStream out) throws IOException {
        PdfDocument document = new PdfDocument();
        try {
            // If drawing or writing throws, the document is still closed.
            draw(payslip, new PdfSurface(document));
            document.writeTo(out);
        } finally {
            document.close();
        }
    }

    /** The surface over an Android PdfDocument. */
    private static final class PdfSurface implements Surface {

        private final PdfDocument doc;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private PdfDocument.Page page;

        PdfSurface(PdfDocument doc) {
            this.doc = doc;
            // Set once and used for every rule. text() and line() reset only what they change on
            // the shared Paint.
            paint.setStrokeWidth(0.7f);
        }

        @Override public void startPage(int n) {
            page = doc.startPage(new PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, n).create());
        }

        @Override public void finishPage() {
            doc.finishPage(page);
            page = null;
        }

        @Override public void text(String s, float x, float y, float size, boolean bold, int color) {
            // The Paint is shared, so size, typeface and colour are set again before every draw.
            paint.setTextSize(size);
            paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            paint.setColor(color);
            page.getCanvas().drawText(s, x, y, paint);
        }

        @Override public void line(float x0, float y, float x1, int color) {
            paint.setColor(color);
            page.getCanvas().drawLine(x0, y, x1, y, paint);
        }

        @Override public float measure(String s, float size, boolean bold) {
            paint.setTextSize(size);
            paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            return paint.measureText(s);
        }
    }
}
