/*
 * Registers a receiver with the BLE session under the key "provider" that decodes each incoming
 * frame, feeds it to a running average, reports shared scale state to the battery callback and
 * passes the decoded text to the registry while a Q-mode request is pending. requestQMode stores
 * its callback, writes the command and registers a close listener that clears the callback again.
 * Both callbacks live in fields that the receiver reads on every frame.
 */
package app.ble.presenter;

import app.ble.scale.session.BleSession;
import app.ble.presenter.scale.CallbackRegistry;
import app.scale.data.DataParser;
import app.ble.protocol.Commands;
import app.ble.protocol.ScaleState;

import com.ixreno.mylibrary.interfaces.BatteryStatusCallback;
import com.ixreno.mylibrary.interfaces.QModeCallback;
import com.ixreno.mylibrary.interfaces.ReceviCallback;

public class ProviderPresenter {
    private BatteryStatusCallback batteryCallback;
    private ReceviCallback receiveCallback;
    private QModeCallback qModeCallback = null;
    public CallbackRegistry registry = null;

    public ProviderPresenter(CallbackRegistry registry) {
        this.receiveCallback = null;
        ReceviCallback receviCallback = new ReceviCallback() {
            @Override
            public void onRecive(byte[] data) {
                // The decoded text is computed once and used for both the average and the Q-mode
                // handler below.
                String decoded = DataParser.decodeReversed(data);
                DataParser.updateAverage(decoded);
                if (ProviderPresenter.this.batteryCallback != null) {
                    // The values come from the fields of ScaleState, not from this frame directly.
                    ProviderPresenter.this.batteryCallback.callback(ScaleState.stable, ScaleState.weightText, ScaleState.weightValue);
                }
                if (ProviderPresenter.this.qModeCallback != null) {
                    // The registry gets the decoded frame and the pending callback on every frame
                    // until the close listener clears the field.
                    ProviderPresenter.this.registry.handle(decoded, ProviderPresenter.this.qModeCallback);
                }
            }

            @Override
            public void onRssi(int rssis) {
            }
        };
        this.receiveCallback = receviCallback;
        this.registry = registry;
        BleSession.registerReceiver("provider", receviCallback);
    }

    public void setBatteryCallback(BatteryStatusCallback batteryCallback) {
        this.batteryCallback = batteryCallback;
    }

    public void requestQMode(QModeCallback callback) {
        // The field is set before the write, so a reply that arrives right after the write finds a
        // callback to route to.
        this.qModeCallback = callback;
        BleSession.write(Commands.OrderStrings.Q_MODE.getBytes(), null);
        // A second request replaces the stored callback, and the close listener is the only place
        // here that clears it.
        this.registry.register(callback, new CloseListener() {
            @Override
            public void close() {
                ProviderPresenter.this.qModeCallback = null;
            }
        });
    }
}
