package vellero.selfattendance.domain;

import android.icu.text.BreakIterator;

import java.util.Locale;

/**
 * A short mark for a day note: one line, at most {@link #MAX_VISIBLE} user-perceived characters.
 */
public final class NoteMark {
    /** How many user-perceived characters a mark may show. */
    public static final int MAX_VISIBLE = 5;

    /** Joiners, variation selectors, the combining keycap and tag characters, which are kept inside a mark. */
    private static boolean joins(int cp) {
        // These are kept so emoji sequences, such as joined emoji, keycaps and tag sequences, stay
        // whole and count as one visible character.
        return cp == 0x200D || cp == 0x200C || cp == 0xFE0F || cp == 0xFE0E || cp == 0x20E3
                || (cp >= 0xE0020 && cp <= 0xE007F);
    }

    /** Raw length cap, checked before any per-character work. */
    static final int MAX_RAW = 64;

    private NoteMark() {
    }

    /** The result of checking a proposed mark. */
    public static final class Checked {
        /** The cleaned mark, or null when empty or refused. */
        public final String mark;
        /** Why the input was refused, or null. */
        public final String problem;

        Checked(String mark, String problem) {
            this.mark = mark;
            this.problem = problem;
        }
    }

    /** Cleans a proposed mark, collapsing runs of spaces and dropping invisible characters, and names why it is not usable. */
    public static Checked check(String input) {
        if (input == null) {
            return new Checked(null, null);
        }
        // A cheap cap on UTF-16 length stops per-character work on long input. The message still
        // names the visible limit.
        if (input.length() > MAX_RAW) {
            return new Checked(null, "At most " + MAX_VISIBLE + " characters");
        }
        StringBuilder out = new StringBuilder();
        boolean gap = false;
        for (int i = 0; i < input.length(); ) {
            int cp = input.codePointAt(i);
            i += Character.charCount(cp);
            // Any line break refuses the whole input rather than being dropped.
            if (cp == '\n' || cp == '\r' || cp == 0x2028 || cp == 0x2029) {
                return new Checked(null, "One line only");
            }
            // A gap is noted only after some output, and a space is written only before a kept
            // character. So leading and trailing spaces vanish and inner runs become one: "  a   b
            // " gives "a b".
            if (Character.isWhitespace(cp) || Character.isSpaceChar(cp)) {
                gap |= out.length() > 0;
                continue;
            }
            int type = Character.getType(cp);
            // Drop control, unassigned, private-use and surrogate characters, and format characters other than joiners.
            if (type == Character.CONTROL || type == Character.UNASSIGNED
                    || type == Character.PRIVATE_USE || type == Character.SURROGATE
                    || (type == Character.FORMAT && !joins(cp))) {
                continue;
            }
            if (gap) {
                out.append(' ');
                gap = false;
            }
            out.appendCodePoint(cp);
        }
        String mark = out.toString();
        if (mark.isEmpty()) {
            return new Checked(null, null);
        }
        // Counted after cleaning, so dropped characters never count towards the limit.
        if (visible(mark) > MAX_VISIBLE) {
            return new Checked(null, "At most " + MAX_VISIBLE + " characters");
        }
        return new Checked(mark, null);
    }

    /** The accepted mark, or null when the stored text would be refused. */
    public static String shown(String stored) {
        // Empty or blank text also gives null, since check() returns no mark for it.
        Checked c = check(stored);
        return c.problem == null ? c.mark : null;
    }

    /**
     * Counts user-perceived characters (grapheme clusters) with ICU, falling back to {@code java.text}
     * when ICU is unavailable.
     */
    public static int visible(String mark) {
        if (mark == null || mark.isEmpty()) {
            return 0;
        }
        try {
            BreakIterator bi = BreakIterator.getCharacterInstance(Locale.ROOT);
            bi.setText(mark);
            int n = 0;
            while (bi.next() != BreakIterator.DONE) {
                n++;
            }
            return n;
        } catch (RuntimeException | LinkageError e) {
            // ICU could not be used; count with java.text instead.
            java.text.BreakIterator bs = java.text.BreakIterator.getCharacterInstance(java.util.Locale.ROOT);
            bs.setText(mark);
            int n = 0;
            while (bs.next() != java.text.BreakIterator.DONE) {
                n++;
            }
            return n;
        }
    }
}
