package app.scale.sdk.error;

/**
 * Why a connection failed; the subclasses in app.ble.error say which step failed.
 */
public class BleError {
}
