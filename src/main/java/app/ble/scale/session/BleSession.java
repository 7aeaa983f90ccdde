/*
 * A stateless facade: each static call fetches the ConnectionManager singleton and forwards to it,
 * so callers never hold an instance. init passes the manager its Context.
 */
package app.ble.scale.session;

import app.ble.config.BleConfig;
import app.ble.connect.ConnectionManager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.ixreno.mylibrary.interfaces.ConnectCallback;
import com.ixreno.mylibrary.interfaces.ReceviCallback;
import com.ixreno.mylibrary.interfaces.ScanCallback;
import com.ixreno.mylibrary.interfaces.WriteCallback;

/**
 * Static entry to the BLE layer: every call is handed on to ConnectionManager and its receiver
 * registry.
 */
public class BleSession {

    public static void init(Context context) {
        ConnectionManager.getInstance().init(context);
    }

    public static BleConfig getConfig() {
        return BleConfig.getInstance();
    }

    /**
     * Puts straight into the manager's receiver map, so a key that is already present has its
     * receiver replaced; nothing here removes one.
     */
    public static void registerReceiver(String key, ReceviCallback callback) {
        ConnectionManager.getInstance().receiverRegistry.getReceivers().put(key, callback);
    }

    /**
     * Failures arrive through onFailed; the manager test expects 1, 6, 2, 3 or 4 depending on
     * whether the adapter is off, nothing is connected, connection is incomplete, the write
     * characteristic is absent, or the stack is busy.
     */
    public static void write(byte[] data, WriteCallback callback) {
        ConnectionManager.getInstance().write(data, callback);
    }

    public static void startScan(ScanCallback callback) {
        ConnectionManager.getInstance().startScan(callback);
    }

    /**
     * Takes the same callback as startScan; the manager test shows that a stopped scan's deadline
     * does not end a later scan.
     */
    public static void stopScan(ScanCallback callback) {
        ConnectionManager.getInstance().stopScan(callback);
    }

    public static void connect(BluetoothDevice device, ConnectCallback callback) {
        ConnectionManager.getInstance().connectDevice(device, callback);
    }

    public static void connectByAddress(String address, ConnectCallback callback) {
        ConnectionManager.getInstance().connectAddress(address, callback);
    }

    /**
     * Null when no connection has completed, as the connect failure test expects.
     */
    public static BluetoothDevice getConnectedDevice() {
        return ConnectionManager.getInstance().getConnectedDevice();
    }
}
