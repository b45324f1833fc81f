package vellero.selfattendance.domain;

import java.math.BigDecimal;

/**
 * The app-wide currency symbol and the formatting of money amounts.
 */
public final class Money {
    public static final String DEFAULT_SYMBOL = "₹";

    /**
     * Volatile, so a symbol set on one thread is seen on others. Null means DEFAULT_SYMBOL is
     * used.
     */
    private static volatile String symbol;

    private Money() {
    }

    /** Sets the symbol; null or blank clears it. */
    public static void setSymbol(String newSymbol) {
        symbol = (newSymbol == null || newSymbol.trim().isEmpty()) ? null : newSymbol.trim();
    }

    public static String symbol() {
        return symbol != null ? symbol : DEFAULT_SYMBOL;
    }

    /** Whether a symbol has been set. */
    public static boolean isChosen() {
        return symbol != null;
    }

    /**
     * The symbol for display before an amount: followed by a space unless it ends in a currency sign.
     */
    public static String prefix() {
        String s = symbol();
        // symbol() is never empty, since blank input is stored as null. Example: "₹" gives "₹100"
        // with no space, while "Rs" gives "Rs 100".
        return Character.getType(s.charAt(s.length() - 1)) == Character.CURRENCY_SYMBOL ? s : s + " ";
    }

    public static String rupees(BigDecimal amount) {
        return prefix() + plain(amount);
    }

    /**
     * The bare amount with grouping separators and at most 2 decimals; null counts as zero.
     */
    public static String plain(BigDecimal amount) {
        // Uses the default locale's grouping and DecimalFormat's default HALF_EVEN rounding. In an
        // English locale 1234567.891 becomes "1,234,567.89".
        java.text.DecimalFormat df = new java.text.DecimalFormat();
        df.setMaximumFractionDigits(2);
        return df.format(amount == null ? java.math.BigDecimal.ZERO : amount);
    }
}
