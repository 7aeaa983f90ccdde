/*
 * Connection error carrying the GATT handle and the status of the failing step, both fixed at
 * construction for whoever reads them.
 */
package app.ble.error;

import app.scale.sdk.error.BleError;

import android.bluetooth.BluetoothGatt;

/**
 * The link dropped while connecting, or service discovery ended with a failing status.
 */
public class GattFailure extends BleError {
    public final BluetoothGatt gatt;
    public final int status;

    public GattFailure(BluetoothGatt gatt, int status) {
        this.gatt = gatt;
        this.status = status;
    }
}
