/*
 * Robolectric shadow that replaces PdfDocument's native writer with one that keeps only drawn
 * text. startPage gives each page a new Canvas, and finishPage copies the text events recorded on
 * that canvas's shadow, together with the page info, into two lists sharing one index per page.
 * writeTo turns those lists into a small PDF with one text object per string, and texts parses
 * such bytes back into strings for test assertions. Only pages passed to finishPage before writeTo
 * appear in the output.
 */
package vellero.selfattendance;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the native (Skia) PDF writer behind android.graphics.pdf.PdfDocument, which
 * Robolectric lacks: pages get a recording Canvas (legacy graphics), and writeTo puts every text
 * the app drew, at its place, into a plain PDF with one text object per string.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    /**
     * The wrapped PdfDocument, needed by close to reach its close guard.
     */
    @RealObject
    private PdfDocument real;
    /**
     * Parallel to texts: entry i of each list belongs to the i-th finished page.
     */
    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private final List<List<ShadowCanvas.TextHistoryEvent>> texts = new ArrayList<>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // The page is built through ReflectionHelpers around a fresh Canvas, so whatever the app
        // draws lands on a canvas whose shadow records text.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas()),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        ShadowCanvas canvas = Shadow.extract(page.getCanvas());
        List<ShadowCanvas.TextHistoryEvent> drawn = new ArrayList<>();
        // Text events are copied in the order they were drawn.
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            drawn.add(canvas.getDrawnTextEvent(i));
        }
        infos.add(page.getInfo());
        texts.add(drawn);
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        // A copy, so callers cannot change the recorded pages.
        return new ArrayList<>(infos);
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // Byte offset of each object in the buffer; object number is position plus one, and the
        // list feeds the xref table.
        List<Integer> offsets = new ArrayList<>();
        int pages = infos.size();
        // Objects: 1 catalog, 2 page tree, 3 font, then a page and its content for each page.
        put(pdf, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            // Page i is object 4+2i and its content stream 5+2i; two pages give "4 0 R 6 0 R "
            // with contents 5 and 7.
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        object(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < pages; i++) {
            PdfDocument.PageInfo info = infos.get(i);
            StringBuilder content = new StringBuilder();
            for (ShadowCanvas.TextHistoryEvent t : texts.get(i)) {
                // Size falls back to 9 when the paint has none; y is flipped because canvas y
                // grows downward and PDF y upward, so y 100 on an 842-high page becomes 742.
                content.append(String.format(Locale.US, "BT /F1 %.1f Tf %.2f %.2f Td (%s) Tj ET\n",
                        t.paint.getTextSize() > 0 ? t.paint.getTextSize() : 9f, t.x, info.getPageHeight() - t.y, escape(t.text)));
            }
            // ISO-8859-1 gives one byte per char, so the Length entry matches the stream's bytes.
            byte[] stream = content.toString().getBytes(StandardCharsets.ISO_8859_1);
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + info.getPageWidth()
                    + " " + info.getPageHeight() + "] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            // The content stream is written inline rather than through object because of its
            // stream body; offsets.size() after the add is its number, 5+2i.
            offsets.add(pdf.size());
            put(pdf, (offsets.size()) + " 0 obj\n<< /Length " + stream.length + " >>\nstream\n");
            pdf.write(stream);
            put(pdf, "endstream\nendobj\n");
        }
        int xref = pdf.size();
        // Entry 0 is the required free entry, then one ten-digit offset per object; Size counts
        // objects plus that entry.
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(offsets.size() + 1)
                .append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        put(pdf, table.toString());
        out.write(pdf.toByteArray());
    }

    /**
     * Only the underlying close guard is closed, so the document is marked closed without calling
     * the native close.
     */
    @Implementation
    protected void close() {
        ((dalvik.system.CloseGuard) ReflectionHelpers.getField(real, "mCloseGuard")).close();
    }

    /** The strings of a PDF's text objects, in the order they are drawn, pages one after another. */
    public static List<String> texts(byte[] pdf) {
        String body = new String(pdf, StandardCharsets.ISO_8859_1);
        // Rejects bytes lacking the PDF header or the end marker.
        if (!body.startsWith("%PDF-") || !body.trim().endsWith("%%EOF")) {
            throw new AssertionError("not a PDF file");
        }
        List<String> out = new ArrayList<>();
        // Captures a parenthesized string that may hold backslash escapes followed by " Tj";
        // unescaping turns "(a\) b) Tj" into "a) b".
        Matcher m = Pattern.compile("\\(((?:\\\\.|[^\\\\)])*)\\) Tj").matcher(body);
        while (m.find()) {
            out.add(m.group(1).replaceAll("\\\\(.)", "$1"));
        }
        return out;
    }

    private static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Parentheses and backslashes are escaped so they do not end or break the PDF string.
            if (c == '(' || c == ')' || c == '\\') {
                out.append('\\');
            }
            // Chars beyond 255 become '?' because ISO-8859-1 cannot hold them.
            out.append(c > 255 ? '?' : c);
        }
        return out.toString();
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary) {
        // The offset is taken before writing, and the object's number is the count after adding
        // it.
        offsets.add(pdf.size());
        put(pdf, offsets.size() + " 0 obj\n" + dictionary + "\nendobj\n");
    }

    private static void put(ByteArrayOutputStream pdf, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        pdf.write(bytes, 0, bytes.length);
    }
}
