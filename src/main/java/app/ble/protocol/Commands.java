/*
 * Holds the scale protocol's string constants: response markers for device replies and, in
 * OrderStrings, the command strings. All fields are public static and not final, so any code can
 * reassign them while the app runs.
 */
package app.ble.protocol;

/**
 * BLE 协议指令常量集
 * 包含：设备响应标识符（responseX）与发送命令字符串（commandX）
 */
public class Commands {

    // ================================================================
    // 设备响应标识符
    // ================================================================

    public static String responseA = "KO";

    /**
     * responseB to responseH share one suffix and differ only in the leading digit.
     */
    public static String responseB = "5RRE";
    public static String responseC = "6RRE";
    public static String responseD = "3RRE";
    public static String responseE = "4RRE";
    public static String responseF = "2RRE";
    public static String responseG = "0RRE";
    public static String responseH = "1RRE";

    /**
     * responseI, responseJ and responseK hold the same values as responseG, responseD and
     * responseE, so a reply that matches one also matches the other.
     */
    public static String responseI = "0RRE";
    public static String responseJ = "3RRE";
    public static String responseK = "4RRE";
    public static String responseL = "xxx";

    /**
     * responseM to responseP differ only in the digit and in letter case, so comparisons against
     * them must be case-sensitive.
     */
    public static String responseM = "0AM";
    public static String responseN = "1AM";
    public static String responseO = "0aM";
    public static String responseP = "1aM";

    public static String responseQ = "xx";
    public static String responseR = "xx";
    public static String responseS = "1NKO";
    public static String responseT = "2NKO";

    public static String responseU = "xx";
    public static String responseV = "xxx";
    public static String CHANNEL_MARKER = "Dot";

    // ================================================================
    // 发送命令字符串常量
    // ================================================================
    public static class OrderStrings {
        /**
         * Each command is a code, sometimes followed by # and a value. For example, POWER_1 to
         * POWER_4 carry 0 to 3, and SLEEP_1 to SLEEP_4 carry 1 to 4.
         */
        public static String Q_MODE = "BQ01";
        public static String commandB = "BQ02";
        public static String ANIMAL_MODE = "BS01#A";
        public static String BALANCE_MODE = "BS01#a";
        public static String ZERO = "BS02";
        public static String POWER_1 = "BS03#0";
        public static String POWER_2 = "BS03#1";
        public static String POWER_3 = "BS03#2";
        public static String POWER_4 = "BS03#3";
        public static String SLEEP_1 = "BS04#1";
        public static String SLEEP_2 = "BS04#2";
        public static String SLEEP_3 = "BS04#3";
        public static String SLEEP_4 = "BS04#4";
        public static String PEEL = "BJ01";
        public static String CLEAR_PEEL = "BJ02";
        /**
         * ZHIPI is a format pattern, e.g. String.format(ZHIPI, "5") gives "BJ03#5".
         */
        public static String ZHIPI = "BJ03#%s";
        public static String TARE = "BJ04";
        public static String RENAME = "BD01";
        /**
         * ZHIPI_LEGACY is a format pattern like ZHIPI, for firmware older than ScaleState.minVersion.
         */
        public static String ZHIPI_LEGACY = "BD02#%s";
    }
}
