/*
 * Holds shared scale readings and firmware details as statics; ConnectionManager.reset sets
 * firmwareVersion to empty and versionCode to 0.
 */
package app.ble.protocol;

public class ScaleState {

    public static int decimalPlaces = 2;

    public static boolean stable = false;
    public static double weightValue = -1.0;

    public static String weightText = "";
    public static String firmwareVersion = "V000";

    public static int versionCode = 0;

    public static int minVersion = 2201;
    public static int notReadyCode = 2202;
}
