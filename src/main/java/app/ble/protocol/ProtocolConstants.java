/*
 * Holds shared protocol settings as public statics: token and mode marker strings, fixed name
 * prefixes, the enabled flag and the current protocol mode. The non-final fields are global state
 * that any code can read and change.
 */
package app.ble.protocol;

/**
 * 蓝牙协议层常量
 * 包含 token 字符串、前缀、协议模式及状态标志
 */
public class ProtocolConstants {

    // ===== Token 字符串 =====
    public static String tokenA = "a";
    public static String tokenB = "n";
    /**
     * In each ON and OFF marker pair, the two strings differ only in their first character.
     */
    public static String MODE_C_ON = "ZB";
    public static String MODE_C_OFF = "zB";
    public static String MODE_B_ON = "TB";
    public static String MODE_B_OFF = "tB";
    public static String TYPE_4_MARK = "DM";
    public static String TYPE_5_MARK = "EKAT";
    public static String TYPE_6_MARK = "<B";
    public static String TYPE_7_MARK_A = "9B";
    public static String TYPE_7_MARK_B = "UL";
    public static String MODE_A_ON = "aW";
    public static String MODE_A_OFF = "nW";

    // ===== 协议状态 =====
    public static boolean enabled   = false;

    // ===== 前缀常量 =====
    public static final String PREFIX_LONG  = "LANSBLE";
    public static final String PREFIX_SHORT = "BLE";
    public static final String PREFIX_BR    = "BR";
    /**
     * Unlike the final prefixes above, deviceAddress is mutable shared state and starts empty.
     */
    public static String deviceAddress = "";

    // ===== 协议模式 =====
    public static final int MODE_ONE   = 1;
    public static final int MODE_TWO   = 2;
    public static final int MODE_THREE = 3;
    public static final int MODE_FOUR  = 4;
    public static final int MODE_FIVE  = 5;
    public static final int MODE_SIX   = 6;
    public static final int MODE_SEVEN = 7;

    // ===== 当前协议模式（默认3） =====
    public static int currentMode = MODE_THREE;
}
