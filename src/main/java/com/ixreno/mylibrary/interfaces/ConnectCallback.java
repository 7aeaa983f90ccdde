/*
 * onFaild gets a BleError subclass naming the failing step, such as a timeout or discovery code;
 * onSuccess gets the connected device.
 */
package com.ixreno.mylibrary.interfaces;

import app.scale.sdk.error.BleError;

import android.bluetooth.BluetoothDevice;

public interface ConnectCallback {
    void onSuccess(BluetoothDevice device);

    void onFaild(BleError error);

    /**
     * isActiveDisconnect is true when this side asked for the disconnect.
     */
    void onDisconnect(boolean isActiveDisconnect);
}
