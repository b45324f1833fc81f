/*
 * Plain JUnit tests, run without Robolectric, of the static rules in StatusRules, Hours, Money and
 * SalaryCycle. Money keeps the symbol passed to setSymbol across calls, so tearDown clears it with
 * null to stop it reaching other tests.
 */
package vellero.selfattendance.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.math.BigDecimal;
import java.util.Locale;

/** The status, hours, money and pay-cycle rules that marking, reports and salary rest on. */
public class DomainRulesTest {

    @After
    public void tearDown() {
        Money.setSymbol(null);
    }

    @Test
    public void overtimeStatusesRoundTrip() {
        // Adding overtime and removing it again gives the day back as it was.
        assertEquals("presentMOT", StatusRules.overtimeStatusOnSave("presentM", false));
        assertEquals("presentM", StatusRules.statusAfterOvertimeRemoved("presentMOT"));
        // A status that already carries overtime is returned unchanged.
        assertEquals("presentGOT", StatusRules.overtimeStatusOnSave("presentGOT", false));
        assertEquals("presentOT", StatusRules.overtimeStatusOnSave("present", false));
        assertEquals("present", StatusRules.statusAfterOvertimeRemoved("presentOT"));
        // A day not present becomes present with overtime, or overtime only.
        assertEquals("presentOT", StatusRules.overtimeStatusOnSave("absent", true));
        assertEquals("otOnly", StatusRules.overtimeStatusOnSave(null, false));
        // Matching ignores case: "OTONLY" is read as the overtime-only status.
        assertEquals("not set", StatusRules.statusAfterOvertimeRemoved("OTONLY"));

        assertTrue(StatusRules.isPresentFamily("PRESENT"));
        // "PRESENT" matches in any case, but the shift code "presentm" does not.
        assertFalse(StatusRules.isPresentFamily("presentm")); // shift codes are exact
        assertTrue(StatusRules.isUnmarked("Not Set") && StatusRules.isUnmarked("") && StatusRules.isUnmarked(null));
        assertFalse(StatusRules.defaultCountAsPresent("Week Off", false));
        assertFalse(StatusRules.defaultCountAsPresent("absent", true));
        assertTrue(StatusRules.asksCountAsPresent("holiday") && !StatusRules.asksCountAsPresent("presentNOT"));
    }

    @Test
    public void hoursAreParsedStoredAndShown() {
        // Whitespace is trimmed; "Not set", "NaN" and a lone sign all give null.
        assertEquals(Float.valueOf(2.5f), Hours.parse(" 2.5 "));
        assertNull(Hours.parse("Not set"));
        assertNull(Hours.parse("NaN"));
        assertNull(Hours.parse("+"));
        // 1 h 20 min is 1 + 20/60, stored to four places as 1.3333; true negates, so 9 h 30 min
        // gives -9.5, and zero stays "0" rather than "-0".
        assertEquals("1.3333", Hours.stored(1, 20, false));
        assertEquals("-9.5", Hours.stored(9, 30, true));
        assertEquals("0", Hours.stored(0, 0, true));
        assertEquals("1h 30m", Hours.formatMinutes(90));
        // 9.999 h is 599.94 min, which rounds to 600, shown as "10h"; -0.001 rounds to "0h"; 0.1 h
        // is 6 minutes.
        assertEquals("10h", Hours.format(9.999));
        assertEquals("0h", Hours.format(-0.001));
        assertEquals("-1:15", Hours.compact(-1.25));
        assertEquals("6m", Hours.format(0.1));
    }

    @Test
    public void moneyCarriesTheChosenSymbol() {
        Locale before = Locale.getDefault();
        // The US locale fixes the grouping comma and the decimal point; finally puts the previous
        // default back.
        Locale.setDefault(Locale.US);
        try {
            assertFalse(Money.isChosen());
            // The default symbol is ₹ and the amount is rounded to two places: 1234567.891 becomes
            // 1,234,567.89.
            assertEquals("₹1,234,567.89", Money.rupees(new BigDecimal("1234567.891")));
            Money.setSymbol(" Rs ");
            // The symbol is trimmed, and a null amount shows as 0; a blank symbol falls back to ₹.
            assertEquals("Rs 0", Money.rupees(null));
            Money.setSymbol("  ");
            assertEquals("₹", Money.symbol());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void payCyclesClampToShortMonths() {
        // With cycles starting on the 16th, 10 March falls in the cycle from 16 February to 15
        // March: 14 days of February 2024 plus 15 of March make 29.
        SalaryCycle mid = SalaryCycle.containing("2024-03-10", 16);
        assertEquals("2024-02-16", mid.from);
        assertEquals("2024-03-15", mid.to);
        assertEquals(29, mid.days());
        assertTrue(mid.contains("2024-03-15") && !mid.contains("2024-03-16"));
        // A start day of 1 gives calendar months.
        assertEquals("2024-01-01", SalaryCycle.containing("2024-01-31", 1).from);
        // Starting on the 31st: February's cycle starts on its last day.
        SalaryCycle jan = SalaryCycle.startingIn(2023, 1, 31);
        // The January 2023 cycle runs from 31 January to 27 February, because February has no 31st
        // and its cycle starts on the 28th.
        assertEquals("2023-02-27", jan.to);
        assertEquals("2023-02-28", SalaryCycle.containing("2023-02-28", 31).from);
        // The cycle that ends in January 2024, with start day 16, begins on 16 December 2023.
        assertEquals("2023-12-16", SalaryCycle.endingIn(2024, 1, 16).from);
        try {
            // Day 0 must throw IllegalArgumentException; the empty catch is the passing path.
            SalaryCycle.containing("2024-01-01", 0);
            throw new AssertionError("day 0 accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
