/*
 * The calls a host app makes on the scale. Listener setters such as setWUCallback,
 * getBatteryStatus and getBDData register callbacks that later frames feed. Commands return their
 * result directly, and scanning, connecting and close manage the link. isConnected and
 * getConnectDevice report the current state.
 */
package app.ble.scale.session;

import android.bluetooth.BluetoothDevice;

import com.ixreno.mylibrary.interfaces.BDCallback;
import com.ixreno.mylibrary.interfaces.BatteryStatusCallback;
import com.ixreno.mylibrary.interfaces.PowerLevel;
import com.ixreno.mylibrary.interfaces.SleepLevel;
import com.ixreno.mylibrary.interfaces.WeightMode;
import com.ixreno.mylibrary.interfaces.WeightUpdateCallback;
import com.ixreno.mylibrary.outdevice.LScaleHelper;

/**
 * The scale's public calls. Commands block until the scale answers and return 1 on OK or the
 * scale's error code, 0 when not connected.
 */
public interface ScaleApi {
    void close();

    void setWUCallback(WeightUpdateCallback callback);

    String requestVersion();

    int zero();

    int tare();

    int clearTare();

    /**
     * Renaming is two exchanges with the scale, and only the second one's reply decides the
     * result, as SenderRegistry's rename table shows.
     */
    int resetName(String blename);

    int setWeightMode(WeightMode weightMode);

    int setPeel(String zhipivalue);

    int setPowerLevel(PowerLevel level);

    int setSleepLevel(SleepLevel level);

    int queryWeightMode();

    void getBatteryStatus(BatteryStatusCallback callback);

    void getBDData(BDCallback bdCallback);

    void sendData(String datastr);

    void startscan(boolean autoconnect, LScaleHelper.ScanCallback2 callback);

    void stopscan();

    void connect(BluetoothDevice device, LScaleHelper.ConnectCallback2 callback);

    boolean isConnected();

    BluetoothDevice getConnectDevice();
}
