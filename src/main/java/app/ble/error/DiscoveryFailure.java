/*
 * Reported through ConnectCallback.onFaild; code is fixed at construction and read directly.
 */
package app.ble.error;

import app.scale.sdk.error.BleError;

/**
 * The device lacks the scale's service (code 0) or its notify characteristic (code 1).
 */
public class DiscoveryFailure extends BleError {
    public final int code;

    public DiscoveryFailure(int code) {
        this.code = code;
    }
}
