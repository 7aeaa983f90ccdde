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
     * Some identifiers share a value (responseD and responseJ, responseE and responseK, responseG
     * and responseI), so a match on the string alone cannot tell them apart.
     */
    public static String responseB = "5RRE";
    public static String responseC = "6RRE";
    public static String responseD = "3RRE";
    public static String responseE = "4RRE";
    public static String responseF = "2RRE";
    public static String responseG = "0RRE";
    public static String responseH = "1RRE";

    public static String responseI = "0RRE";
    public static String responseJ = "3RRE";
    public static String responseK = "4RRE";
    public static String responseL = "xxx";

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
    public static String responseW = "Dot";

    // ================================================================
    // 发送命令字符串常量
    // ================================================================
    public static class OrderStrings {
        /**
         * Non-final statics, so a command can be reassigned at run time.
         */
        public static String commandA = "BQ01";
        public static String commandB = "BQ02";
        public static String commandC = "BS01#A";
        public static String commandD = "BS01#a";
        public static String commandE = "BS02";
        public static String commandF = "BS03#0";
        public static String commandG = "BS03#1";
        public static String commandH = "BS03#2";
        public static String commandI = "BS03#3";
        public static String commandJ = "BS04#1";
        public static String commandK = "BS04#2";
        public static String commandL = "BS04#3";
        public static String commandM = "BS04#4";
        public static String commandN = "BJ01";
        public static String commandO = "BJ02";
        /**
         * commandP is a format pattern, e.g. String.format(commandP, "5") gives "BJ03#5".
         */
        public static String commandP = "BJ03#%s";
        public static String commandQ = "BJ04";
        public static String commandR = "BD01";
        /**
         * commandS ends with the '#' separator and no argument.
         */
        public static String commandS = "BD02#";
    }
}
