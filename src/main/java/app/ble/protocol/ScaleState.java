package app.ble.protocol;

public class ScaleState {

    public static int scanMode = 2;

    public static boolean paused = false;
    public static double threshold = -1.0;

    public static String lastMessage = "";
    /**
     * ConnectionManager.reset() sets this to an empty string, not back to V000.
     */
    public static String firmwareVersion = "V000";

    public static int errorCount = 0;

    public static int startCode = 2201;
    public static int endCode = 2202;
}
