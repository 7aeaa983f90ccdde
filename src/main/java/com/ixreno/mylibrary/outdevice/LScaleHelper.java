/*
 * Gives callers a singleton ScaleApi that turns the callback-based ScaleController into blocking
 * calls. getInstance builds the one instance, whose constructor initialises and configures
 * BleSession before anything else uses it. Each command checks the connection, then compares
 * ScaleState.versionCode with minVersion, empties responseQueue, hands the controller a callback
 * that offers its outcome to the queue, and waits in awaitResponse. Scan, connect, listener and
 * raw-send methods skip the queue and go straight to the controller or BleSession.
 */
package com.ixreno.mylibrary.outdevice;

import app.ble.protocol.ScaleState;
import app.ble.connect.ConnectionManager;
import app.ble.scale.session.BleSession;
import app.ble.scale.session.ScaleApi;
import app.ble.presenter.scale.ScaleController;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.ixreno.mylibrary.interfaces.BDCallback;
import com.ixreno.mylibrary.interfaces.BatteryStatusCallback;
import com.ixreno.mylibrary.interfaces.ClearPeelCallback;
import com.ixreno.mylibrary.interfaces.ModeCallback;
import com.ixreno.mylibrary.interfaces.PeelCallback;
import com.ixreno.mylibrary.interfaces.PowerCallback;
import com.ixreno.mylibrary.interfaces.PowerLevel;
import com.ixreno.mylibrary.interfaces.QModeCallback;
import com.ixreno.mylibrary.interfaces.ResetNameCallback;
import com.ixreno.mylibrary.interfaces.SleepCallback;
import com.ixreno.mylibrary.interfaces.SleepLevel;
import com.ixreno.mylibrary.interfaces.WeightMode;
import com.ixreno.mylibrary.interfaces.WeightUpdateCallback;
import com.ixreno.mylibrary.interfaces.ZeroCallback;
import com.ixreno.mylibrary.interfaces.ZhipiCallback;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Blocking facade over ScaleController: each command waits for its callback and returns 1 on ok or
 * the error code, 0 when not connected, -2 when not ready (zero and tare return -1), and -1 if the
 * wait is interrupted or no callback fires within RESPONSE_TIMEOUT_MS. Commands share
 * responseQueue, so only one command should be pending at a time.
 */
public class LScaleHelper implements ScaleApi {

    // how long a command waits for the scale's reply, below Android's 5 s limit for a blocked UI
    // thread
    private static final long RESPONSE_TIMEOUT_MS = 3000;

    /**
     * Created lazily by getInstance; once it exists, later Context arguments are ignored.
     */
    private static LScaleHelper instance;
    /**
     * Static and built when the class loads, so every caller and every callback setter shares one
     * controller.
     */
    private static ScaleController controller = new ScaleController();

    // receives the result of the pending request from its callback
    private BlockingDeque<Integer> responseQueue = new LinkedBlockingDeque<>();

    /**
     * synchronized so concurrent first calls cannot run the constructor, and with it
     * BleSession.init, twice.
     */
    public static synchronized LScaleHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LScaleHelper(context);
        }
        return instance;
    }

    private LScaleHelper(Context context) {
        BleSession.init(context);
        // Configuration is set once here, so each later connection uses these values.
        BleSession.getConfig().setTimeout(Long.MAX_VALUE)
                .setRetryDelay(2000)
                .setInterval(900)
                .setRetryCount(1);
    }

    // discards stale results left from earlier requests
    private void drainQueue() {
        // Polls without waiting and recurses until empty; a late reply to a command that timed out
        // would otherwise be read as the answer to the next one.
        Integer response = responseQueue.poll();
        if (response != null) {
            drainQueue();
        }
    }

    // the pending request's result; -1 when the scale disconnects or never answers
    private int awaitResponse() throws InterruptedException {
        // The null from an expired poll is what becomes -1; unboxing it directly would throw.
        Integer response = responseQueue.poll(RESPONSE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        return response == null ? -1 : response;
    }

    @Override
    public void close() {
        // The singleton is not cleared here, so getInstance returns the same object after
        // disconnecting.
        ConnectionManager.getInstance().disconnect(true);
    }

    @Override
    public void setWUCallback(WeightUpdateCallback callback) {
        // Weight updates reach the caller through this callback, never through responseQueue.
        controller.setWeightCallback(callback);
    }


    @Override
    public String requestVersion() {
        // Reads the cached ScaleState.firmwareVersion without sending anything to the scale.
        return ScaleState.firmwareVersion;
    }

    @Override
    public int zero() {
        // The connection check comes first, so a disconnected scale gives 0 whatever its version.
        if (!isConnected()) {
            return 0;
        }
        // Reports notReadyCode through the controller and returns -1, unlike the -2 most
        // commands use.
        if (ScaleState.versionCode < ScaleState.minVersion) {
            controller.reportConnectStatus(ScaleState.notReadyCode);
            return -1;
        }
        try {
            // Draining before the request, not after, lets only this command's callback fill the
            // queue that awaitResponse reads.
            drainQueue();
            controller.requestZero(new ZeroCallback() {
                @Override
                public void ok(Object... values) {
                    // values are ignored; any success counts as 1.
                    responseQueue.offer(1);
                }

                @Override
                public void err(int errcode) {
                    // errcode is passed through unchanged as the method's result.
                    responseQueue.offer(errcode);
                }
            });
            // Blocks the calling thread until a callback offers, or until the reply timeout.
            return awaitResponse();
        } catch (InterruptedException e) {
            // After an interrupt the method falls through to return -1, the same result as a
            // timeout.
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int tare() {
        if (!isConnected()) {
            return 0;
        }
        // As in zero, notReadyCode is reported and -1 returned.
        if (ScaleState.versionCode < ScaleState.minVersion) {
            controller.reportConnectStatus(ScaleState.notReadyCode);
            return -1;
        }
        try {
            drainQueue();
            controller.requestPeel(new PeelCallback() {
                @Override
                public void ok(Object... values) {
                    responseQueue.offer(1);
                }

                @Override
                public void err(int errcode) {
                    responseQueue.offer(errcode);
                }
            });
            return awaitResponse();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int clearTare() {
        if (!isConnected()) {
            return 0;
        }
        if (ScaleState.versionCode < ScaleState.minVersion) {
            // Unlike zero and tare, nothing is reported to the controller here; the caller only
            // sees -2.
            return -2;
        }
        try {
            drainQueue();
            controller.requestClearPeel(new ClearPeelCallback() {
                @Override
                public void ok(Object... values) {
                    responseQueue.offer(1);
                }

                @Override
                public void err(int errcode) {
                    responseQueue.offer(errcode);
                }
            });
            return awaitResponse();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int resetName(String blename) {
        if (!isConnected()) {
            return 0;
        }
        if (ScaleState.versionCode < ScaleState.minVersion) {
            return -2;
        }
        try {
            drainQueue();
            // blename goes to the controller unchanged; no length or content check is made here.
            controller.resetName(blename, new ResetNameCallback() {
                @Override
                public void ok(Object... values) {
                    responseQueue.offer(1);
                }

                @Override
                public void err(int errcode) {
                    responseQueue.offer(errcode);
                }
            });
            return awaitResponse();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int setWeightMode(final WeightMode weightMode) {
        if (!isConnected()) {
            return 0;
        }
        if (ScaleState.versionCode < ScaleState.minVersion) {
            return -2;
        }
        try {
            drainQueue();
            controller.setWeightMode(weightMode, new ModeCallback() {
                @Override
                public void ok(Object... values) {
                    responseQueue.offer(1);
                }

                @Override
                public void err(int errcode) {
                    responseQueue.offer(errcode);
                }
            });
            return awaitResponse();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int setPeel(String zhipivalue) {
        if (!isConnected()) {
            return 0;
        }
        // There is no version check, so the peel value is sent on any firmware once connected;
        // zhipivalue reaches sendZhipi unchanged.
        try {
            drainQueue();
            controller.sendZhipi(zhipivalue, new ZhipiCallback() {
                @Override
                public void ok(Object... values) {
                    responseQueue.offer(1);
                }

                @Override
                public void err(int errcode) {
                    responseQueue.offer(errcode);
                }
            });
            return awaitResponse();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int setPowerLevel(PowerLevel level) {
        if (!isConnected()) {
            return 0;
        }
        if (ScaleState.versionCode < ScaleState.minVersion) {
            return -2;
        }
        try {
            drainQueue();
            // level is a PowerLevel constant carrying its own command string.
            controller.setPowerLevel(level, new PowerCallback() {
                @Override
                public void ok(Object... values) {
                    responseQueue.offer(1);
                }

                @Override
                public void err(int errcode) {
                    responseQueue.offer(errcode);
                }
            });
            return awaitResponse();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int setSleepLevel(SleepLevel level) {
        if (!isConnected()) {
            return 0;
        }
        if (ScaleState.versionCode < ScaleState.minVersion) {
            return -2;
        }
        try {
            drainQueue();
            controller.setSleepLevel(level, new SleepCallback() {
                @Override
                public void ok(Object... values) {
                    responseQueue.offer(1);
                }

                @Override
                public void err(int errcode) {
                    responseQueue.offer(errcode);
                }
            });
            return awaitResponse();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int queryWeightMode() {
        if (!isConnected()) {
            return 0;
        }
        if (ScaleState.versionCode < ScaleState.minVersion) {
            return -2;
        }
        try {
            drainQueue();
            // ok offers the Integer in values[0] instead of 1, so a success returns the value the
            // controller reports.
            controller.setQMode(new QModeCallback() {
                @Override
                public void ok(Object... values) {
                    int result = (Integer) values[0];
                    responseQueue.offer(result);
                }

                @Override
                public void err(int errcode) {
                    responseQueue.offer(errcode);
                }
            });
            return awaitResponse();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public void getBatteryStatus(BatteryStatusCallback callback) {
        // Only registers the callback with the controller; nothing is sent and nothing is awaited.
        controller.setBatteryCallback(callback);
    }

    @Override
    public void getBDData(BDCallback bdCallback) {
        // Like getBatteryStatus, this only registers bdCallback.
        controller.setBdCallback(bdCallback);
    }

    @Override
    public void sendData(String datastr) {
        // No connection check, no queue and no result: the string goes straight to the controller.
        controller.sendData(datastr);
    }

    @Override
    public void startscan(boolean autoconnect, final ScanCallback2 callback) {
        // Found devices are reported through callback rather than a return value.
        controller.startScan(autoconnect, callback);
    }

    @Override
    public void stopscan() {
        controller.stopScan();
    }

    @Override
    public void connect(BluetoothDevice device, ConnectCallback2 callback) {
        // The outcome arrives as a stateCode through callback, not through responseQueue.
        controller.connect(device, callback);
    }

    @Override
    public boolean isConnected() {
        // Connected means BleSession holds a device; each command that waits for a reply tests
        // this first.
        return BleSession.getConnectedDevice() != null;
    }

    @Override
    public BluetoothDevice getConnectDevice() {
        return BleSession.getConnectedDevice();
    }

    /**
     * Callback type for startscan: a found device with its rssi.
     */
    public interface ScanCallback2 {
        void onDeviceFound(BluetoothDevice device, final int rssi);
    }

    /**
     * Callback type for connect: a state code with the device it concerns.
     */
    public interface ConnectCallback2 {
        void onConnectResult(int stateCode, BluetoothDevice device);
    }
}
