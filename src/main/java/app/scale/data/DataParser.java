/*
 * Turns text frames from the scale into values and writes a peel command back. formatWeight and
 * parsePeelMode pull five-digit fields out of a frame with regexes and place the decimal point.
 * updateAverage reads a battery field, sets ScaleState.stable and keeps a ten-slot ring of
 * voltages whose mean becomes a 0..100 figure. detectUnit and the updateFlag methods record
 * ProtocolConstants marks in shared static state, and modeFlagC decides whether parsePeelMode
 * keeps its last mode. sendPeelOrder works the other way, padding a value into five digits and
 * writing it through BleSession.
 */
package app.scale.data;

import app.ble.protocol.ProtocolConstants;
import app.ble.protocol.ScaleState;

import app.ble.scale.session.BleSession;

import com.ixreno.mylibrary.interfaces.PeelMode;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataParser {

    /**
     * Scratch space for formatWeight, emptied after each match so the next call starts from
     * nothing.
     */
    private static StringBuilder digitBuffer = new StringBuilder();
    public static DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    public static DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
    public static DecimalFormat threeDecimalFormat = new DecimalFormat("0.000");
    public static DecimalFormat fourDecimalFormat = new DecimalFormat("0.0000");
    /**
     * Five digits, an optional minus, one character from the class [a,n] (which also admits a
     * comma), then W; only the first five characters, the digits, become the value.
     */
    public static String weightRegex = "\\d{5}-?[a,n]W";
    /**
     * Last result of formatWeight, returned again when a later frame holds no weight field; null
     * until the first match.
     */
    private static String formattedValue;
    public static Pattern weightPattern = Pattern.compile(weightRegex);
    /**
     * -1 before the first battery reading, afterwards the next slot to write, 0..10, where 10
     * wraps to 0 on the next write.
     */
    public static int ringIndex = -1;
    /**
     * The ten latest voltage strings such as "4.07"; its length is the averaging window.
     */
    private static String[] ringBuffer = new String[10];
    private static BigDecimal ringSum;
    /**
     * Four digits then B: three voltage digits and one status digit.
     */
    private static String batteryRegex = "\\d{4}B";
    private static Pattern batteryPattern = Pattern.compile(batteryRegex);

    /**
     * Each flag is set and cleared only by its updateFlag method; modeFlagC is also read by
     * parsePeelMode.
     */
    private static boolean modeFlagA = false;
    private static boolean modeFlagB = false;
    private static boolean modeFlagC = false;

    /**
     * Last parsed peel value, kept between calls and handed to whichever PeelMode parsePeelMode
     * returns.
     */
    public static float peelValue;
    public static String peelRegex = "\\d{5}P";
    public static String digitPeelRegex = "\\d{5}D";
    public static Pattern peelPattern = Pattern.compile(peelRegex);
    public static Pattern digitPeelPattern = Pattern.compile(digitPeelRegex);
    private static StringBuilder peelBuffer = new StringBuilder();
    /**
     * Mode from the last peel field; it survives frames without one only while modeFlagC is true.
     */
    private static PeelMode peelMode;


    /**
     * decimalPlaces places the point: for field 01234, 2 gives "012.34", parsed to 12.34 and
     * formatted "12.34", while 0 returns "01234" unchanged with leading zeros kept. Only 0..4 are
     * handled by the switch.
     */
    public static String formatWeight(String weightData, int decimalPlaces) {
        Matcher weightMatcher = weightPattern.matcher(weightData);

        if (weightMatcher.find()) {
            String fiveBit = weightMatcher.group().substring(0, 5);

            digitBuffer.append(fiveBit);
            // Inserting at 5 - decimalPlaces counts from the left of the five digits, so the point
            // lands decimalPlaces digits from the right.
            digitBuffer.insert(5 - decimalPlaces, ".");
            float weightValue = Float.parseFloat(digitBuffer.toString());

            switch (decimalPlaces) {
                case 0:
                    formattedValue = fiveBit;
                    break;
                case 1:
                    formattedValue = oneDecimalFormat.format(weightValue);
                    break;
                case 2:
                    formattedValue = twoDecimalFormat.format(weightValue);
                    break;
                case 3:
                    formattedValue = threeDecimalFormat.format(weightValue);
                    break;
                case 4:
                    formattedValue = fourDecimalFormat.format(weightValue);
                    break;
            }
            digitBuffer.delete(0, digitBuffer.length());
            // The sign comes from a minus anywhere in weightData, not only inside the matched
            // field.
            formattedValue = weightData.contains("-") ? "-" + formattedValue : formattedValue;
        }
        return formattedValue;
    }

    public static void updateAverage(String data) {
        Matcher batteryMatcher = batteryPattern.matcher(data);

        if (batteryMatcher.find()) {
            String batteryField = batteryMatcher.group();
            // Index 3 is the status digit; 0, 1 or 3 mark the reading stable, any other digit
            // unstable.
            String statusDigit = String.valueOf(batteryField.charAt(3));

            if (statusDigit.endsWith("0") || statusDigit.endsWith("1") || statusDigit.endsWith("3")) {
                ScaleState.stable = true;
            } else {
                ScaleState.stable = false;
            }
            // The first three digits become a voltage with one integer digit: 407 gives "4.07".
            String volts = new StringBuilder().append(batteryField.substring(0, 3)).insert(1, ".").toString();

            // The sum is rebuilt from all ten slots on each reading rather than kept running.
            ringSum = new BigDecimal("0");
            // the first reading fills the whole ring buffer
            if (ringIndex == -1) {
                // Filling every slot makes the first mean equal that reading, and the sum never
                // meets an empty slot.
                for (int i = 0; i < 10; i++) {
                    ringBuffer[i] = volts;
                }
            } else {
                // The wrap check runs before the write, because ringIndex reaches 10 right after
                // the tenth slot is filled.
                if (ringIndex == ringBuffer.length) {
                    ringIndex = 0;
                }
                ringBuffer[ringIndex] = volts;
            }
            ringIndex++;

            // The quotient keeps two decimals, so results step by 1: a mean of 4.07 gives 0.783,
            // cut to 0.78, shown as "78". It is held to 0..100, so 3.50 gives "0".
            for (String value : ringBuffer) {
                ringSum = ringSum.add(new BigDecimal(value));
            }
            // maps the averaged value from the 3.6..4.2 range onto 0..100
            ScaleState.weightText = ringSum.divide(new BigDecimal(ringBuffer.length + ""), 2, BigDecimal.ROUND_DOWN).subtract(new BigDecimal("3.6")).divide(new BigDecimal("0.6"), 2, BigDecimal.ROUND_DOWN).multiply(new BigDecimal("100")).setScale(0, BigDecimal.ROUND_UP).max(BigDecimal.ZERO).min(new BigDecimal("100")).toPlainString();
            // weightValue gets the latest raw voltage, while weightText holds the averaged
            // percentage; a mean above 4.2, such as 4.50, gives 150 and is held to "100".
            ScaleState.weightValue = Double.parseDouble(volts);
        }
    }

    /**
     * Marks are tested in a fixed order and the first one found wins; types 4 and 5 set enabled
     * true, 6 and 7 false. A frame with none of the marks leaves currentMode and enabled as they
     * were.
     */
    public static void detectUnit(String data) {
        if (data.contains(ProtocolConstants.TYPE_4_MARK)) {
            ProtocolConstants.currentMode = ProtocolConstants.MODE_FOUR;
            ProtocolConstants.enabled = true;
            return;
        }
        if (data.contains(ProtocolConstants.TYPE_5_MARK)) {
            ProtocolConstants.currentMode = ProtocolConstants.MODE_FIVE;
            ProtocolConstants.enabled = true;
            return;
        }
        if (data.contains(ProtocolConstants.TYPE_6_MARK)) {
            ProtocolConstants.currentMode = ProtocolConstants.MODE_SIX;
            ProtocolConstants.enabled = false;
            return;
        }
        if (data.contains(ProtocolConstants.TYPE_7_MARK_B) || data.contains(ProtocolConstants.TYPE_7_MARK_A)) {
            ProtocolConstants.currentMode = ProtocolConstants.MODE_SEVEN;
            ProtocolConstants.enabled = false;
            return;
        }
    }

    /**
     * The ON mark is tested first, so a frame with both turns the flag on; a frame with neither
     * leaves it and returns the current value. updateFlagB and updateFlagC follow the same rule.
     */
    public static boolean updateFlagA(String data) {
        if (data.contains(ProtocolConstants.MODE_A_ON)) {
            modeFlagA = true;
        } else if (data.contains(ProtocolConstants.MODE_A_OFF)) {
            modeFlagA = false;
        }
        return modeFlagA;
    }

    public static boolean updateFlagB(String data) {
        if (data.contains(ProtocolConstants.MODE_B_ON)) {
            modeFlagB = true;
        } else if (data.contains(ProtocolConstants.MODE_B_OFF)) {
            modeFlagB = false;
        }
        return modeFlagB;
    }

    /**
     * Besides being returned, modeFlagC decides whether parsePeelMode forgets its mode between
     * frames.
     */
    public static boolean updateFlagC(String data) {
        if (data.contains(ProtocolConstants.MODE_C_ON)) {
            modeFlagC = true;
        } else if (data.contains(ProtocolConstants.MODE_C_OFF)) {
            modeFlagC = false;
        }
        return modeFlagC;
    }

    public static PeelMode parsePeelMode(String data) {
        // With modeFlagC off the mode is reset each call, so null comes back unless this frame
        // holds a peel field.
        if (!modeFlagC) {
            peelMode = null;
        }
        Matcher peelMatcher = peelPattern.matcher(data);
        Matcher digitPeelMatcher = digitPeelPattern.matcher(data);

        // A P field is preferred over a D field when a frame holds both.
        if (peelMatcher.find()) {
            String currentFivePeelString = peelMatcher.group().substring(0, 5);
            appendPeel(currentFivePeelString);
            peelMode = PeelMode.WeightPell;
        } else if (digitPeelMatcher.find()) {
            String currentFivePeelString = digitPeelMatcher.group().substring(0, 5);
            appendPeel(currentFivePeelString);
            peelMode = PeelMode.DigitPell;
        }

        if (peelMode != null) {
            // peelValue holds the latest parsed value, so a kept mode is given the last value
            // again.
            peelMode.setData(peelValue);
        }
        return peelMode;
    }

    /**
     * Puts the point after three digits: 01234 becomes "012.34", then 12.34, then passes through
     * twoDecimalFormat to hold two decimals.
     */
    private static void appendPeel(String currentFivePeel) {
        peelBuffer.append(currentFivePeel);
        peelBuffer.insert(3, ".");

        float peelData = Float.parseFloat(peelBuffer.toString());
        peelValue = Float.parseFloat(twoDecimalFormat.format(peelData));
        peelBuffer.delete(0, peelBuffer.length());
    }

    /**
     * zhipi_data is split at its first dot, padded to three integer and two fraction digits and
     * substituted into order_pre with String.format: "5" gives "00500", "12.3" gives "01230". A
     * whole number of four or more digits leaves outData empty.
     */
    public static void sendPeelOrder(String order_pre, String zhipi_data) {
        String outData = "";
        if (zhipi_data.contains(".")) {
            int index = zhipi_data.indexOf(".");
            outData = buildPeelOrder(order_pre, zhipi_data.substring(0, index), zhipi_data.substring(index + 1));
        } else {
            int length = zhipi_data.length();
            if (length == 1) {
                outData = String.format(order_pre, "00" + zhipi_data + "00");
            } else if (length == 2) {
                outData = String.format(order_pre, "0" + zhipi_data + "00");
            } else if (length == 3) {
                outData = String.format(order_pre, zhipi_data + "00");
            }
        }
        BleSession.write(outData.getBytes(), null);
    }

    /**
     * Integer parts longer than three digits and fraction parts longer than two add nothing, so
     * the field comes out short: "1234.5" gives "50".
     */
    private static String buildPeelOrder(String orderpre, String integerPart, String fractionPart) {
        String integerDigits = "";
        String fractionDigits = "";
        String order = "";

        if (integerPart.length() == 1) {
            integerDigits = "00" + integerPart;
        } else if (integerPart.length() == 2) {
            integerDigits = "0" + integerPart;
        } else if (integerPart.length() == 3) {
            integerDigits = integerPart;
        }

        if (fractionPart.length() == 1) {
            fractionDigits = fractionPart + "0";
        } else if (fractionPart.length() == 2) {
            fractionDigits = fractionPart;
        }

        order = integerDigits + fractionDigits;
        return String.format(orderpre, order);
    }

    /**
     * Decodes with the platform default charset, then reverses character order: the bytes of "abc"
     * give "cba".
     */
    public static String decodeReversed(byte[] data) {
        StringBuffer buffer = new StringBuffer(new String(data));
        return buffer.reverse().toString();
    }
}
