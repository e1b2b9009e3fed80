/*
 * Checks the input parser, the number formatter, StatObject's sorted input text and the auto-space
 * delay, all of which read settings from MainActivity's static prefs. useDefaultSettings runs
 * before and after each test, so notation, rounding or delay prefs changed here don't reach other
 * tests.
 */
package com.ixrarex.statcalc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InputRulesTest extends AppTestBase {

    @Before
    @After
    public void useDefaultSettings() {
        // Points the static prefs at the default shared preferences and puts rounding back to 3
        // places. applyFormatSettings follows the rounding change so that formatValue uses it.
        MainActivity.prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        MainActivity.roundingDecimalPlaces = 3;
        NumberFormatter.applyFormatSettings();
    }

    @Test
    public void parserExpandsCountsAndRejectsBadTermsAndTooManyValues() throws Exception {
        // '3x2.5' expands to three values of 2.5 and '1×-1E-3' to one value of -0.001, so both x
        // and × work as count separators and exponents are accepted.
        assertArrayEquals(new double[]{2.5, 2.5, 2.5, 4, -0.001}, InputParser.parseInput("3x2.5 4 1×-1E-3"), 0);
        // Counts of zero or below add nothing, which leaves only the plain 1.
        assertArrayEquals(new double[]{1}, InputParser.parseInput("0x5 -2x3 1"), 0);
        // 4000 + 6000 = 10000 values is accepted, while 5000 + 5001 = 10001 below is over the
        // limit.
        assertEquals(10000, InputParser.parseInput("4000x1 6000x2").length);
        assertEquals(0, InputParser.parseInput("").length);

        // A chained count and a number too large for a double are limit errors, like too many
        // values, rather than invalid input.
        for (String limited : new String[]{"5000x1 5001x2", "2x3x4", "1e400"}) {
            try {
                InputParser.parseInput(limited);
                fail(limited);
            } catch (InputParser.LimitExceededException expected) {
            }
        }
        // A fractional count, a word and a comma as decimal separator are each invalid input.
        for (String invalid : new String[]{"1 abc", "1.5x2", "1,5"}) {
            try {
                InputParser.parseInput(invalid);
                fail(invalid);
            } catch (InputParser.InvalidInputException expected) {
            }
        }
    }

    @Test
    public void formatterSwitchesNotationAtThresholdsAndDropsNegativeZero() {
        // 0.001 stays plain but 0.0001 turns scientific; 99999.9 stays plain but 100000 turns
        // scientific.
        assertEquals("0.001", NumberFormatter.formatValue(0.001));
        assertEquals("1E-04", NumberFormatter.formatValue(0.0001));
        assertEquals("99999.9", NumberFormatter.formatValue(99999.9));
        assertEquals("1E05", NumberFormatter.formatValue(100000));
        // The mantissa is rounded to the 3 places set above, so -1.23456789 becomes -1.235, with a
        // two-digit exponent.
        assertEquals("-1.235E05", NumberFormatter.formatValue(-123456.789));
        assertEquals("0.333", NumberFormatter.formatValue(1.0 / 3));

        // Notation 2 forces scientific form even for 2.5. It takes effect without
        // applyFormatSettings, while the rounding change below is followed by that call.
        MainActivity.prefs.edit().putString("pref_key_notation", "2").commit();
        assertEquals("2.5E00", NumberFormatter.formatValue(2.5));
        MainActivity.roundingDecimalPlaces = 5;
        NumberFormatter.applyFormatSettings();
        assertEquals("3.33333E-01", NumberFormatter.formatValue(1.0 / 3));

        // Only a value that rounds to zero loses its minus sign; -0.5 and -0.01 keep theirs.
        assertEquals("0", NumberFormatter.removeNegativeZero("-0"));
        assertEquals("0.00", NumberFormatter.removeNegativeZero("-0.00"));
        assertEquals("-0.5", NumberFormatter.removeNegativeZero("-0.5"));
        assertEquals("-0.01", NumberFormatter.removeNegativeZero("-0.01"));
    }

    @Test
    public void sortedInputTextParsesBackToTheSameValues() throws Exception {
        // Three equal small values plus a repeated 2 exercise the count×value form of the sorted
        // text.
        StatObject values = new StatObject("1234567.891011 2 3x-0.000012345678901 2 0.5");
        String sorted = values.formatSorted(StatObject.SortOrder.SORT_FOR_INPUT);
        // Values come out ascending, with repeats as count×value and very small or large values in
        // scientific form keeping all their digits, so the text parses back to exactly the sorted
        // values.
        assertEquals("3×-1.2345678901E-05 0.5 2×2 1.234567891011E06", sorted);
        assertEquals(sorted, values.getInputString());
        assertArrayEquals(values.getStats().getSortedValues(), InputParser.parseInput(sorted), 0);
        assertArrayEquals(values.getStats().getValues(), InputParser.parseInput(values.getFormattedValues()), 0);
        // A StatObject built from invalid input holds no values instead of throwing.
        assertEquals(0, new StatObject("1 abc").getSize());
    }

    @Test
    public void autoSpaceDelayIsClampedAndDefaultsToOneSecond() {
        // Each pair is the pref text and the expected delay: 200 is raised to 400, 3000 is lowered
        // to 1500, text that isn't a number falls back to 1000, and 700 is already in range.
        String[][] cases = {{"200", "400"}, {"3000", "1500"}, {"abc", "1000"}, {"700", "700"}};
        for (String[] delay : cases) {
            MainActivity.prefs.edit().putString("pref_key_auto_millisecond", delay[0]).commit();
            assertEquals(Integer.parseInt(delay[1]), MainActivity.getAutoDelay());
        }
    }
}
