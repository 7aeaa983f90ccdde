/*
 * Checks DataParser's static text rules directly on decoded frames, without Bluetooth. Several
 * rules keep state in static fields of DataParser, ScaleState and ProtocolConstants. Tests
 * therefore reset or prime that state first and expect values that carry over from earlier calls
 * in the same test.
 */
package app.scale.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.ble.protocol.ProtocolConstants;
import app.ble.protocol.ScaleState;

import com.ixreno.mylibrary.interfaces.PeelMode;

import org.junit.Test;

/** The frame rules the weight and battery jobs rest on, on decoded text. */
public class DataParserTest {

    @Test
    public void formatWeightPlacesThePointAndSign() {
        // The second argument is the decimal count: for digits 01234, 0 leaves them as they are, 2
        // gives 12.34, and 4 keeps a leading zero as 0.1234.
        assertEquals("01234", DataParser.formatWeight("01234aW", 0));
        assertEquals("123.4", DataParser.formatWeight("01234aW", 1));
        assertEquals("12.34", DataParser.formatWeight("01234aW", 2));
        assertEquals("1.234", DataParser.formatWeight("01234aW", 3));
        assertEquals("0.1234", DataParser.formatWeight("01234aW", 4));
        // A minus in the frame makes the value negative, with the same point placement.
        assertEquals("-12.34", DataParser.formatWeight("01234-nW", 2));
        // A frame without digits is expected to give -12.34, the value from the call before.
        assertEquals("-12.34", DataParser.formatWeight("KO", 2));
    }

    @Test
    public void updateAverageGivesAveragedPercentAndLatestVolts() {
        // Sets the ring index back to -1 so these averages do not depend on readings from earlier
        // tests.
        DataParser.ringIndex = -1;
        DataParser.updateAverage("3987B");
        assertFalse(ScaleState.stable);
        assertEquals("63", ScaleState.weightText);
        // 3987 gives 3.98, not 3.99, so volts are cut to two decimals rather than rounded.
        assertEquals(3.98, ScaleState.weightValue, 0);
        DataParser.updateAverage("4201B");
        assertTrue(ScaleState.stable);
        // Percent moves only to the averaged 66 while volts jump straight to the latest 4.20, and
        // two readings make the status stable.
        assertEquals("66", ScaleState.weightText);
        assertEquals(4.20, ScaleState.weightValue, 0);
    }

    @Test
    public void detectUnitTakesTheFirstMark() {
        // Each mark is appended to a weight frame, and the expected unit and flag pair with it by
        // index: units 4 and 5 set the flag, 6 and 7 clear it, and two different marks both give
        // 7.
        String[] marks = {"DM", "EKAT", "<B", "UL", "9B"};
        int[] units = {4, 5, 6, 7, 7};
        boolean[] flags = {true, true, false, false, false};
        for (int i = 0; i < marks.length; i++) {
            DataParser.detectUnit("01234aW" + marks[i]);
            assertEquals(units[i], ProtocolConstants.currentMode);
            assertEquals(flags[i], ProtocolConstants.enabled);
        }
        // With two marks the first one wins, giving 5; a frame with no mark keeps the previous
        // unit, 5.
        DataParser.detectUnit("EKAT<B");
        assertEquals(5, ProtocolConstants.currentMode);
        DataParser.detectUnit("KO");
        assertEquals(5, ProtocolConstants.currentMode);
    }

    @Test
    public void flagsFollowTheirMarksAndKeepTheirState() {
        assertTrue(DataParser.updateFlagA("01234aW"));
        // A frame without the mark leaves flag A at its last value, true here; flag C behaves the
        // same way.
        assertTrue(DataParser.updateFlagA("KO"));
        assertFalse(DataParser.updateFlagA("01234nW"));
        assertTrue(DataParser.updateFlagB("TB"));
        assertFalse(DataParser.updateFlagB("tB"));
        assertFalse(DataParser.updateFlagB("KO"));
        assertTrue(DataParser.updateFlagC("ZB"));
        assertTrue(DataParser.updateFlagC("KO"));
        assertFalse(DataParser.updateFlagC("zB"));
    }

    @Test
    public void parsePeelModeReadsPBeforeDAndKeepsItWhileZero() {
        // Clears flag C first, because while C is set a frame without peel keeps the last mode, as
        // the end of the test shows.
        DataParser.updateFlagC("zB");
        // 00550 gives DigitPell with 5.5, so the digits carry two decimals.
        assertEquals(PeelMode.DigitPell, DataParser.parsePeelMode("00550D"));
        assertEquals(5.5f, PeelMode.DigitPell.getData(), 0);
        // With both fields present P wins, and its 01234 is stored on WeightPell as 12.34.
        assertEquals(PeelMode.WeightPell, DataParser.parsePeelMode("00550D01234P"));
        assertEquals(12.34f, PeelMode.WeightPell.getData(), 0);
        // No peel field while C is clear gives null.
        assertNull(DataParser.parsePeelMode("01234aW"));
        DataParser.parsePeelMode("00100P");
        DataParser.updateFlagC("ZB");
        // With C now set, a frame without peel returns the last mode, WeightPell, still holding
        // 1.0 from 00100.
        assertEquals(PeelMode.WeightPell, DataParser.parsePeelMode("01234aW"));
        assertEquals(1.0f, PeelMode.WeightPell.getData(), 0);
    }
}
