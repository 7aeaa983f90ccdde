/*
 * Connects the app to a BLE scale and turns its frames into weight updates. The constructor
 * creates a provider presenter and a sender presenter, each registering its own receiver, and
 * registers a ScaleReceiver under "utils". The static scanCallback and connectCallback turn
 * BleSession events into calls on app listeners held in static fields, so every instance shares
 * those listeners and the weight callback. ScaleReceiver parses each frame into flags, peel data
 * and a BigDecimal weight stored on the controller, then posts a WeightNotifier through TaskRunner
 * that reads those fields when it runs. A disconnect resets the mode state and sends an update
 * with no weight.
 */
package app.ble.presenter.scale;

import app.ble.scale.session.BleSession;
import app.ble.presenter.ProviderPresenter;
import app.ble.presenter.SenderPresenter;
import app.scale.sdk.config.ConfigManager;
import app.scale.data.DataParser;
import app.scale.data.TaskRunner;
import app.scale.sdk.error.BleError;
import app.ble.protocol.Commands;
import app.ble.protocol.ProtocolConstants;
import app.ble.protocol.ScaleState;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.ixreno.mylibrary.interfaces.BDCallback;
import com.ixreno.mylibrary.interfaces.BatteryStatusCallback;
import com.ixreno.mylibrary.interfaces.ClearPeelCallback;
import com.ixreno.mylibrary.interfaces.ConnectCallback;
import com.ixreno.mylibrary.interfaces.ModeCallback;
import com.ixreno.mylibrary.interfaces.PeelCallback;
import com.ixreno.mylibrary.interfaces.PeelMode;
import com.ixreno.mylibrary.interfaces.PowerCallback;
import com.ixreno.mylibrary.interfaces.PowerLevel;
import com.ixreno.mylibrary.interfaces.QModeCallback;
import com.ixreno.mylibrary.interfaces.ReceviCallback;
import com.ixreno.mylibrary.interfaces.ResetNameCallback;
import com.ixreno.mylibrary.interfaces.ScanCallback;
import com.ixreno.mylibrary.interfaces.SleepCallback;
import com.ixreno.mylibrary.interfaces.SleepLevel;
import com.ixreno.mylibrary.interfaces.WeightMode;
import com.ixreno.mylibrary.interfaces.WeightUpdateCallback;
import com.ixreno.mylibrary.interfaces.ZeroCallback;
import com.ixreno.mylibrary.interfaces.ZhipiCallback;
import com.ixreno.mylibrary.outdevice.LScaleHelper;

import java.math.BigDecimal;

public class ScaleController {
    /**
     * Status codes sent to the app listener are 1 for connected, 2 for failed and 3 for
     * disconnected; only success passes the device.
     */
    public static ConnectCallback connectCallback = new ConnectCallback() {
        @Override
        public void onSuccess(BluetoothDevice device) {
            // Stopping the scan ends further onScanning calls, which with auto-connect on would
            // otherwise keep calling connectByAddress for matching adverts.
            BleSession.stopScan(ScaleController.scanCallback);
            if (ScaleController.getConnectCallback() != null) {
                ScaleController.getConnectCallback().onConnectResult(1, device);
            }
        }

        @Override
        public void onFaild(BleError error) {
            if (ScaleController.getConnectCallback() != null) {
                ScaleController.getConnectCallback().onConnectResult(2, null);
            }
        }

        @Override
        public void onDisconnect(boolean isActiveDisconnect) {
            if (ScaleController.getConnectCallback() != null) {
                ScaleController.getConnectCallback().onConnectResult(3, null);
            }
            // Runs after the listener, so the app first sees status 3 and then the update with no
            // weight.
            ScaleController.resetOnDisconnect();
        }
    };
    public static ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanning(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // With auto-connect on, connect to the first device whose name has a known prefix
            if (ConfigManager.getInstance().isAutoConnect()) {
                // A null name becomes an empty string, so toUpperCase cannot throw, and the
                // prefixes are compared with the upper-cased name.
                String name = device.getName() == null ? "" : device.getName().toUpperCase();
                if (name.startsWith(ProtocolConstants.PREFIX_LONG) || name.startsWith(ProtocolConstants.PREFIX_SHORT) || name.startsWith(ProtocolConstants.PREFIX_BR)) {
                    // The address is kept so that reportConnectStatus can reconnect to it later.
                    ProtocolConstants.deviceAddress = device.getAddress();
                    BleSession.connectByAddress(device.getAddress(), ScaleController.connectCallback);
                }
            }
            // Every scanned device is passed to the app listener, whether or not it matched a
            // prefix.
            if (ScaleController.getScanCallback() != null) {
                ScaleController.getScanCallback().onDeviceFound(device, rssi);
            }
        }

        @Override
        public void onScanTimeEnd() {
        }

        @Override
        public void err(int code) {
        }
    };
    /**
     * Static, so startScan and connect on any instance overwrite the listeners for all instances.
     */
    private static LScaleHelper.ConnectCallback2 connectListener;
    private static LScaleHelper.ScanCallback2 scanListener;
    private static WeightUpdateCallback weightCallback;
    private boolean fixed;
    private BDCallback bdCallback;
    /**
     * Set on every frame from the parsed PeelMode, or 0 when the frame has none.
     */
    public float peelData;
    private final ProviderPresenter providerPresenter;
    /**
     * Created as the object is built, so it exists when the constructor registers it.
     */
    private ReceviCallback receiver = new ScaleReceiver(this);
    private final SenderPresenter senderPresenter;
    public boolean stableFlag;
    public boolean zeroFlag;
    private BigDecimal weight;
    public String weightValue;

    /**
     * Parses every frame the session delivers under "utils" and stores the results on its
     * controller.
     */
    public static class ScaleReceiver implements ReceviCallback {
        public final ScaleController controller;

        public ScaleReceiver(ScaleController controller) {
            this.controller = controller;
        }

        @Override
        public void onRecive(byte[] data) {
            // The raw text (platform default charset) is used for the version and decimal
            // detection, and the decoded text for flags, peel and weight.
            String raw = new String(data);
            // The BD callback gets the raw text of every frame before any parsing.
            if (ScaleController.getBdCallback(this.controller) != null) {
                ScaleController.getBdCallback(this.controller).call(raw);
            }
            // Firmware version reply, e.g. "V1.2.3"
            if (raw.startsWith("V")) {
                ScaleState.firmwareVersion = raw;
                try {
                    // For "V1.2.3", the text after "V" is "1.2.3", dropping the dots gives "123",
                    // so versionCode is 123; SenderPresenter compares it with minVersion.
                    ScaleState.versionCode = Integer.parseInt(raw.substring(1).replaceAll("\\.", ""));
                } catch (NumberFormatException e) {
                    Log.w("abc", "unparsable version: " + raw);
                }
            }
            int pos = raw.lastIndexOf("D");
            String pointChar = Commands.CHANNEL_MARKER;
            // The digit before the last "D" gives the number of decimal places
            if (raw.contains(pointChar) && pos > 0 && Character.isDigit(raw.charAt(pos - 1))) {
                char pointStr = raw.charAt(pos - 1);
                ScaleState.decimalPlaces = Integer.parseInt(pointStr + "");
            }
            String decoded = DataParser.decodeReversed(data);
            Log.i("abc", "data:::" + decoded);
            // The stable and zero flags live on the controller, and the notifier reads them when
            // it runs, so a later frame can change them first.
            this.controller.stableFlag = DataParser.updateFlagA(decoded);
            boolean flagB = DataParser.updateFlagB(decoded);
            this.controller.zeroFlag = DataParser.updateFlagC(decoded);
            PeelMode mode = DataParser.parsePeelMode(decoded);
            float peelValue = 0.0f;
            if (mode != null) {
                peelValue = mode.getData();
            }
            this.controller.peelData = peelValue;
            // The weight is parsed only while a weight callback is set, otherwise weightValue and
            // weight keep their last values.
            if (ScaleController.getWeightCallback() != null) {
                this.controller.weightValue = DataParser.formatWeight(decoded, ScaleState.decimalPlaces);
                // Before the first weight frame (e.g. the version sent on connecting) there is no
                // weight yet, so no update is sent.
                if (this.controller.weightValue == null) {
                    return;
                }
                this.controller.weight = new BigDecimal(this.controller.weightValue);
                DataParser.detectUnit(decoded);
                // The notifier carries flagB and the peel mode from this frame, while the weight
                // and the two controller flags are read when it runs.
                TaskRunner.post(new WeightNotifier(this, flagB, mode));
            }
        }

        @Override
        public void onRssi(int rssis) {
            // RSSI is passed straight to the callback on the calling thread rather than through
            // TaskRunner.
            if (ScaleController.getWeightCallback() != null) {
                ScaleController.getWeightCallback().onrssi(rssis);
            }
        }

        /**
         * Delivers one weight update from the TaskRunner, combining values captured with the frame
         * and values read from the controller.
         */
        public static class WeightNotifier implements Runnable {
            public final boolean flagB;
            public final PeelMode peelMode;
            public final ScaleReceiver receiver;

            public WeightNotifier(ScaleReceiver receiver, boolean flagB, PeelMode peelMode) {
                this.receiver = receiver;
                this.flagB = flagB;
                this.peelMode = peelMode;
            }

            @Override
            public void run() {
                WeightUpdateCallback cb = ScaleController.getWeightCallback();
                // The app may have cleared the callback since this report was posted.
                if (cb == null) {
                    return;
                }
                // Read at run time, so the weight can come from a frame newer than the one that
                // posted this notifier.
                BigDecimal decimal = ScaleController.getWeight(this.receiver.controller);
                ScaleController controller = this.receiver.controller;
                // The mode and enabled values come from the shared ProtocolConstants, which
                // resetWeight restores on disconnect.
                cb.onWeightUpdate(decimal, controller.stableFlag, controller.zeroFlag, this.flagB, this.peelMode, ProtocolConstants.currentMode, ProtocolConstants.enabled);
            }
        }
    }

    public static BDCallback getBdCallback(ScaleController controller) {
        return controller.bdCallback;
    }

    public static BigDecimal getWeight(ScaleController controller) {
        return controller.weight;
    }

    public static WeightUpdateCallback getWeightCallback() {
        return weightCallback;
    }

    /**
     * The presenters are built before the "utils" receiver is registered, so their "provider" and
     * "sender" receivers are registered first.
     */
    public ScaleController() {
        this.providerPresenter = new ProviderPresenter(new CallbackRegistry());
        this.senderPresenter = new SenderPresenter(new SenderRegistry());
        BleSession.registerReceiver("utils", this.receiver);
    }

    /**
     * Writes the static field, so the callback set through any instance replaces it for every
     * instance and for resetWeight.
     */
    public void setWeightCallback(WeightUpdateCallback callback) {
        weightCallback = callback;
    }

    public void setBatteryCallback(BatteryStatusCallback batteryCallback) {
        this.providerPresenter.setBatteryCallback(batteryCallback);
    }

    public void sendZhipi(String zhipi_data, ZhipiCallback callback) {
        this.senderPresenter.sendZhipi(zhipi_data, callback);
    }

    public void sendTare() {
        BleSession.write(Commands.OrderStrings.TARE.getBytes(), null);
    }

    public void setWeightMode(final WeightMode weightMode, final ModeCallback callback) {
        this.senderPresenter.setWeightMode(weightMode, callback);
    }

    public void setQMode(QModeCallback callback) {
        this.providerPresenter.requestQMode(callback);
    }

    public void requestZero(ZeroCallback callback) {
        this.senderPresenter.requestZero(callback);
    }

    public void resetName(String name, ResetNameCallback callback) {
        this.senderPresenter.resetName(name, callback);
    }

    public void sendData(String data) {
        this.senderPresenter.sendData(data);
    }

    public void requestPeel(PeelCallback callback) {
        this.senderPresenter.requestPeel(callback);
    }

    public void requestClearPeel(ClearPeelCallback callback) {
        this.senderPresenter.requestClearPeel(callback);
    }

    public void startScan(boolean autoconnect, LScaleHelper.ScanCallback2 listener) {
        // The flag is kept in the ConfigManager singleton, and scanCallback reads it again for
        // each scan result.
        ConfigManager.getInstance().setAutoConnect(autoconnect);
        scanListener = listener;
        BleSession.startScan(scanCallback);
    }

    public void connect(BluetoothDevice device, LScaleHelper.ConnectCallback2 listener) {
        connectListener = listener;
        // The address is stored before connecting, so reportConnectStatus reconnects to this
        // device.
        ProtocolConstants.deviceAddress = device.getAddress();
        BleSession.connect(device, connectCallback);
    }

    public static LScaleHelper.ConnectCallback2 getConnectCallback() {
        return connectListener;
    }

    /**
     * Reports the status to connectListener, which auto-connect leaves unset, then reconnects to
     * the last stored address.
     */
    public static void reportConnectStatus(int status) {
        if (connectListener != null) {
            connectListener.onConnectResult(status, null);
        }
        // The reconnect runs even when no listener is set, using whatever address was stored last
        // by connect or auto-connect.
        BleSession.connectByAddress(ProtocolConstants.deviceAddress, connectCallback);
    }

    public void stopScan() {
        BleSession.stopScan(scanCallback);
    }

    public void setFixed(boolean isFixed) {
        this.fixed = isFixed;
    }

    public void setBdCallback(BDCallback callback) {
        this.bdCallback = callback;
    }

    public void setPowerLevel(PowerLevel level, PowerCallback callback) {
        this.senderPresenter.setPowerLevel(level, callback);
    }

    public void setSleepLevel(SleepLevel level, SleepCallback callback) {
        this.senderPresenter.setSleepLevel(level, callback);
    }

    public static void resetOnDisconnect() {
        resetWeight();
    }

    private static void resetWeight() {
        // enabled becomes true and currentMode becomes MODE_THREE, the same values the update
        // below reports.
        ProtocolConstants.enabled = true;
        ProtocolConstants.currentMode = ProtocolConstants.MODE_THREE;
        WeightUpdateCallback cb = weightCallback;
        if (cb != null) {
            // The weight and peel mode are null and every flag is false, so the app gets an update
            // without a reading.
            cb.onWeightUpdate(null, false, false, false, null, ProtocolConstants.MODE_THREE, true);
        }
    }

    public static LScaleHelper.ScanCallback2 getScanCallback() {
        return scanListener;
    }
}
