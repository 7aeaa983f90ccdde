/*
 * Runs the scale's request/reply commands (zhipi, weight mode, zero, rename, peel, clear peel,
 * power, sleep). Each request method stores its callback in its own field, writes a command
 * through BleSession and registers the callback with the SenderRegistry together with a close
 * listener that nulls that field. The receiver registered under "sender" decodes each frame and
 * offers it to the registry once for every pending callback, so one frame can reach several
 * pending requests. Each kind of request has one slot, so a new request replaces the pending one
 * of the same kind.
 */
package app.ble.presenter;

import app.ble.scale.session.BleSession;
import app.ble.presenter.scale.SenderRegistry;
import app.scale.data.DataParser;
import app.ble.protocol.Commands;
import app.ble.protocol.ScaleState;

import com.ixreno.mylibrary.interfaces.ClearPeelCallback;
import com.ixreno.mylibrary.interfaces.ModeCallback;
import com.ixreno.mylibrary.interfaces.PeelCallback;
import com.ixreno.mylibrary.interfaces.PowerCallback;
import com.ixreno.mylibrary.interfaces.PowerLevel;
import com.ixreno.mylibrary.interfaces.ReceviCallback;
import com.ixreno.mylibrary.interfaces.ResetNameCallback;
import com.ixreno.mylibrary.interfaces.SleepCallback;
import com.ixreno.mylibrary.interfaces.SleepLevel;
import com.ixreno.mylibrary.interfaces.WeightMode;
import com.ixreno.mylibrary.interfaces.ZeroCallback;
import com.ixreno.mylibrary.interfaces.ZhipiCallback;

public class SenderPresenter {
    private ClearPeelCallback clearPeelCallback;
    private ModeCallback modeCallback;
    private PeelCallback peelCallback;
    private PowerCallback powerCallback;
    private ReceviCallback receiveCallback;
    private ResetNameCallback resetNameCallback;
    private SenderRegistry registry = null;
    private SleepCallback sleepCallback;
    private ZeroCallback zeroCallback;
    private ZhipiCallback zhipiCallback;

    public SenderPresenter(SenderRegistry registry) {
        this.receiveCallback = null;
        ReceviCallback receviCallback = new ReceviCallback() {
            @Override
            public void onRecive(byte[] data) {
                // Decoded once and shared by every check below.
                String decoded = DataParser.decodeReversed(data);
                // The checks run in a fixed order, and each non-null callback gets its own handle
                // call with the same text.
                if (SenderPresenter.this.zhipiCallback != null) {
                    SenderPresenter.this.registry.handle(decoded, SenderPresenter.this.zhipiCallback);
                }
                if (SenderPresenter.this.modeCallback != null) {
                    SenderPresenter.this.registry.handle(decoded, SenderPresenter.this.modeCallback);
                }
                if (SenderPresenter.this.zeroCallback != null) {
                    SenderPresenter.this.registry.handle(decoded, SenderPresenter.this.zeroCallback);
                }
                if (SenderPresenter.this.resetNameCallback != null) {
                    SenderPresenter.this.registry.handle(decoded, SenderPresenter.this.resetNameCallback);
                }
                if (SenderPresenter.this.peelCallback != null) {
                    SenderPresenter.this.registry.handle(decoded, SenderPresenter.this.peelCallback);
                }
                if (SenderPresenter.this.clearPeelCallback != null) {
                    SenderPresenter.this.registry.handle(decoded, SenderPresenter.this.clearPeelCallback);
                }
                if (SenderPresenter.this.powerCallback != null) {
                    SenderPresenter.this.registry.handle(decoded, SenderPresenter.this.powerCallback);
                }
                if (SenderPresenter.this.sleepCallback != null) {
                    SenderPresenter.this.registry.handle(decoded, SenderPresenter.this.sleepCallback);
                }
            }

            @Override
            public void onRssi(int rssis) {
            }
        };
        this.receiveCallback = receviCallback;
        this.registry = registry;
        BleSession.registerReceiver("sender", receviCallback);
    }

    public void sendZhipi(String zhipi_data, ZhipiCallback callback) {
        // As in every request method, the callback is stored before the command is sent.
        this.zhipiCallback = callback;
        // Firmware older than the minimum version takes the legacy command
        DataParser.sendPeelOrder(ScaleState.versionCode < ScaleState.minVersion ? Commands.OrderStrings.ZHIPI_LEGACY : Commands.OrderStrings.ZHIPI, zhipi_data);
        // Once the registry calls close, the field is null and onRecive stops offering frames for
        // this request.
        this.registry.register(callback, new CloseListener() {
            @Override
            public void close() {
                SenderPresenter.this.zhipiCallback = null;
            }
        });
    }

    public void setWeightMode(WeightMode weightMode, ModeCallback callback) {
        this.modeCallback = callback;
        // BALANCE_MODE is the starting value, so ANIMAL is the only mode that changes the command,
        // and a null weightMode sends the balance command without throwing.
        String order = Commands.OrderStrings.BALANCE_MODE;
        if (weightMode == WeightMode.ANIMAL) {
            order = Commands.OrderStrings.ANIMAL_MODE;
        } else if (weightMode == WeightMode.BLANCE) {
            order = Commands.OrderStrings.BALANCE_MODE;
        }
        BleSession.write(order.getBytes(), null);
        this.registry.register(callback, new CloseListener() {
            @Override
            public void close() {
                SenderPresenter.this.modeCallback = null;
            }
        });
    }

    public void requestZero(ZeroCallback callback) {
        this.zeroCallback = callback;
        BleSession.write(Commands.OrderStrings.ZERO.getBytes(), null);
        this.registry.register(callback, new CloseListener() {
            @Override
            public void close() {
                SenderPresenter.this.zeroCallback = null;
            }
        });
    }

    /**
     * The string's bytes (platform default charset) are written as they are, with no callback or
     * registry entry, so nothing tracks a reply.
     */
    public void sendData(String data) {
        BleSession.write(data.getBytes(), null);
    }

    public void resetName(final String name, ResetNameCallback callback) {
        // Names must be exactly 8 characters, otherwise err(2) is called at once and nothing is
        // written or registered; a null name throws NullPointerException here.
        if (name.length() != 8) {
            callback.err(2);
            return;
        }
        // Both writes run on a new thread, so the 600 ms pause between the rename command and the
        // name does not block the caller; for example "SCALE001" is sent as "BNSCALE001".
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    BleSession.write(Commands.OrderStrings.RENAME.getBytes(), null);
                    sleep(600L);
                    BleSession.write(("BN" + name).getBytes(), null);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        // The callback is stored and registered right after start(), while the thread may still be
        // pausing.
        this.resetNameCallback = callback;
        this.registry.register(callback, new CloseListener() {
            @Override
            public void close() {
                SenderPresenter.this.resetNameCallback = null;
            }
        });
    }

    public void requestPeel(PeelCallback callback) {
        this.peelCallback = callback;
        BleSession.write(Commands.OrderStrings.PEEL.getBytes(), null);
        this.registry.register(callback, new CloseListener() {
            @Override
            public void close() {
                SenderPresenter.this.peelCallback = null;
            }
        });
    }

    public void requestClearPeel(ClearPeelCallback callback) {
        this.clearPeelCallback = callback;
        BleSession.write(Commands.OrderStrings.CLEAR_PEEL.getBytes(), null);
        this.registry.register(callback, new CloseListener() {
            @Override
            public void close() {
                SenderPresenter.this.clearPeelCallback = null;
            }
        });
    }

    public void setPowerLevel(PowerLevel level, PowerCallback callback) {
        this.powerCallback = callback;
        // The command text comes from the PowerLevel itself through getOrder().
        BleSession.write(level.getOrder().getBytes(), null);
        this.registry.register(callback, new CloseListener() {
            @Override
            public void close() {
                SenderPresenter.this.powerCallback = null;
            }
        });
    }

    public void setSleepLevel(SleepLevel level, SleepCallback callback) {
        this.sleepCallback = callback;
        // As with power, the SleepLevel supplies its own command through getOrder().
        BleSession.write(level.getOrder().getBytes(), null);
        this.registry.register(callback, new CloseListener() {
            @Override
            public void close() {
                SenderPresenter.this.sleepCallback = null;
            }
        });
    }
}
