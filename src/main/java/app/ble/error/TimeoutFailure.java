package app.ble.error;

import app.scale.sdk.error.BleError;

/**
 * No services were discovered within BleConfig's connect timeout.
 */
public class TimeoutFailure extends BleError {
}
