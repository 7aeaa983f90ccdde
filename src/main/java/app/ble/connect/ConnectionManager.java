/*
 * Keeps one shared BLE connection. init finds the adapter, and connectDevice or connectAddress
 * opens a GATT client. The inner GattCallback then discovers services, turns on notifications for
 * the notify characteristic and reports to the ConnectCallback through TaskRunner. The gatt
 * handle, connectState, connectedAddress and the closing flag are shared between the public
 * methods and the GATT callback thread. A handler on the main looper fails the attempt if
 * discovery has not finished within the configured timeout. Notifications and RSSI readings go to
 * every receiver in ReceiverRegistry, and write sends bytes to the write characteristic.
 */
package app.ble.connect;

import app.ble.config.BleConfig;
import app.ble.config.ConnectState;
import app.ble.config.GattUuids;
import app.ble.protocol.ScaleState;
import app.ble.scan.BleScanCallback;
import app.scale.data.TaskRunner;
import app.ble.error.DiscoveryFailure;
import app.ble.error.GattFailure;
import app.ble.error.TimeoutFailure;
import app.ble.receive.ReceiverRegistry;
import app.ble.task.ReaderTask;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.ixreno.mylibrary.interfaces.ConnectCallback;
import com.ixreno.mylibrary.interfaces.ReceviCallback;
import com.ixreno.mylibrary.interfaces.ScanCallback;
import com.ixreno.mylibrary.interfaces.WriteCallback;

import java.util.HashMap;
import java.util.UUID;

/**
 * 包含BLE连接功能管理
 * 提供扫描、连接、断开、写特征值等功能
 */
public class ConnectionManager {

    /**
     * Created on first use by getInstance and shared by every caller, including the scan callback.
     */
    private static ConnectionManager instance;
    /**
     * Read once when the class loads; supplies the GATT close mode and the connect timeout.
     */
    private static BleConfig config = BleConfig.getInstance();

    private Context context;
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private GattCallback gattCallback;
    /**
     * True when this side asked for the link to go down. onDisconnect passes it on, so true means
     * a requested drop and false means the remote or the link dropped. It is cleared on
     * STATE_CONNECTED and again after discovery.
     */
    private boolean closing = false;
    /**
     * GattCallback reads this field for every notification and RSSI reading, so replacing it
     * changes who receives data.
     */
    public ReceiverRegistry receiverRegistry = ReceiverRegistry.getInstance();

    private ConnectCallback connectCallback;
    private WriteCallback writeCallback;

    /**
     * Goes to CONNECT_PROCESS on connect, then CONNECT_SUCCESS after discovery. Errors set
     * CONNECT_FAILURE or CONNECT_TIMEOUT, and a dropped successful link sets CONNECT_DISCONNECT.
     * Of these states, only CONNECT_PROCESS blocks a new connect.
     */
    public ConnectState connectState = ConnectState.CONNECT_INIT;

    /**
     * Message 1 is the connect timeout that connectByAddress schedules. Only discovery or a
     * disconnect cancels it, so a link that connects but never finishes discovery still times out.
     * If no connectCallback is set, the message is ignored.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && connectCallback != null) {
                connectState = ConnectState.CONNECT_TIMEOUT;
                reset();
                connectCallback.onFaild(new TimeoutFailure());
            }
        }
    };

    /**
     * Both flags start true and only init clears them; checkBleReady reads them before each scan.
     */
    public boolean bleSupported        = true;
    public boolean bluetoothSupported  = true;
    /**
     * Stays empty until the success runnable posted by onServicesDiscovered stores the device
     * address. The connection queries and disconnect treat an empty value as not connected.
     */
    private String connectedAddress    = "";

    // ===== Constructor =====

    private ConnectionManager() {}

    /**
     * Synchronized, so two threads making the first call at the same time still share one
     * instance.
     */
    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    // ===== Static Field Accessors =====

    public static ConnectCallback getConnectCallback(ConnectionManager manager) {
        // These static accessors take the manager as an argument; GattCallback uses them to read
        // and set the shared fields.
        return manager.connectCallback;
    }

    public static boolean setClosing(ConnectionManager manager, boolean closing) {
        manager.closing = closing;
        return closing;
    }

    public static Handler getTimeoutHandler(ConnectionManager manager) {
        return manager.timeoutHandler;
    }

    public static boolean isClosing(ConnectionManager manager) {
        return manager.closing;
    }

    public static BluetoothGatt setGatt(ConnectionManager manager, BluetoothGatt gatt) {
        manager.gatt = gatt;
        return gatt;
    }

    public static BluetoothGatt getGatt(ConnectionManager manager) {
        return manager.gatt;
    }

    public static String setConnectedAddress(ConnectionManager manager, String address) {
        manager.connectedAddress = address;
        return address;
    }

    public static WriteCallback getWriteCallback(ConnectionManager manager) {
        return manager.writeCallback;
    }

    // ===== Initialization =====

    public ConnectionManager init(Context context) {
        // Only the first non-null context is kept, stored as its application context. The first
        // call must pass a non-null context, because this.context is used right below.
        if (this.context == null && context != null) {
            this.context = context.getApplicationContext();
        }

        BluetoothManager btManager =
                (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing BluetoothManager or adapter marks Bluetooth as unsupported, and later scans
        // then report notSupportBlueTooth.
        if (btManager == null) {
            Log.e("BleLibrary", "BluetoothManager init error!");
            this.bluetoothSupported = false;
        } else {
            this.adapter = btManager.getAdapter();
            if (this.adapter == null) {
                Log.e("BleLibrary", "BluetoothManager init error!");
                this.bluetoothSupported = false;
            }
        }

        // Separate from the adapter check: a device can have Bluetooth without the BLE feature,
        // and then scans report notSupportBleTooth.
        if (!this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.e("BleLibrary", "不支持ble");
            this.bleSupported = false;
        }

        // Each call builds a new GattCallback and starts another ReaderTask thread; later
        // connections use the newest callback.
        this.gattCallback = new GattCallback();
        new Thread(new ReaderTask()).start();

        return this;
    }

    // ===== Scanning =====

    public void readRssi() {
        // The reading arrives later in GattCallback.onReadRemoteRssi. With no gatt, nothing
        // happens and no callback fires.
        if (this.gatt != null) {
            this.gatt.readRemoteRssi();
        }
    }

    public void startScan(ScanCallback callback) {
        // The callback must be a BleScanCallback, or the cast throws ClassCastException.
        // checkBleReady returns true once it has reported why, and the scan is then skipped.
        if (checkBleReady((BleScanCallback) callback)) return;
        ((BleScanCallback) callback).setScan(true).scan();
    }

    public void stopScan(ScanCallback callback) {
        // With Bluetooth off, stopping returns silently without reporting openBlueTooth; without an
        // adapter, checkBleReady reports notSupportBlueTooth.
        if (adapter != null && !adapter.isEnabled()) return;
        if (checkBleReady((BleScanCallback) callback)) return;
        ((BleScanCallback) callback).setScan(false).scan();
    }

    // ===== Connection =====

    public synchronized void connectDevice(BluetoothDevice device, ConnectCallback callback) {
        // Returns silently, with no callback, while a connect is running or when this device's
        // address is already connected.
        if (connectState == ConnectState.CONNECT_PROCESS || isConnectedDevice(device)) return;
        connectState = ConnectState.CONNECT_PROCESS;
        connectCallback = callback;
        // Any older client is closed first, so only one GATT client is open when the new connect
        // starts.
        closeExistingGatt();
        connectByAddress(device.getAddress());
    }

    public synchronized void connectAddress(String address, ConnectCallback callback) {
        // Same flow as connectDevice, keyed by the address string.
        if (connectState == ConnectState.CONNECT_PROCESS || isConnectedToAddress(address)) return;
        connectState = ConnectState.CONNECT_PROCESS;
        connectCallback = callback;
        closeExistingGatt();
        connectByAddress(address);
    }

    public synchronized void disconnect(boolean graceful) {
        // Does nothing unless a connection has finished, meaning gatt is set and an address is
        // stored. A graceful disconnect keeps gatt, so the STATE_DISCONNECTED callback later runs
        // reset and reports onDisconnect(true). A forced disconnect closes and drops the client at
        // once.
        if (this.gatt == null || TextUtils.isEmpty(this.connectedAddress)) return;
        this.closing = true;
        if (graceful) {
            this.gatt.disconnect();
        } else {
            this.gatt.close();
            this.gatt = null;
        }
        this.connectedAddress = "";
    }

    public synchronized void reset() {
        // Called on every disconnect, failed discovery and timeout. It also clears the firmware
        // details in ScaleState (firmwareVersion becomes empty and versionCode 0). It does not
        // touch closing or connectState.
        if (this.gatt != null) {
            this.gatt.close();
            this.gatt = null;
        }
        this.connectedAddress = "";
        ScaleState.firmwareVersion = "";
        ScaleState.versionCode = 0;
    }

    // ===== State Queries =====

    public BluetoothDevice getConnectedDevice() {
        // Returns a device only after the success runnable has stored the address, not as soon as
        // discovery ends.
        if (this.gatt == null || TextUtils.isEmpty(this.connectedAddress)) return null;
        return this.gatt.getDevice();
    }

    public boolean isConnectedToAddress(String address) {
        // Needs gatt, the adapter and a stored address; if any is missing the answer is false.
        if (this.gatt == null || this.adapter == null || TextUtils.isEmpty(this.connectedAddress)) return false;
        return address.equals(this.connectedAddress);
    }

    public boolean isConnectedDevice(BluetoothDevice device) {
        if (this.gatt == null || this.adapter == null || TextUtils.isEmpty(this.connectedAddress)) return false;
        return device.getAddress().equals(this.connectedAddress);
    }

    // ===== Write =====

    public synchronized void write(byte[] data, WriteCallback callback) {
        // Stored before the checks, so onCharacteristicWrite reports to the latest writer. Failure
        // codes here: 1 Bluetooth off, 6 no gatt, 2 service missing, 3 write characteristic
        // missing, 4 the write not taken (another operation, such as the notification descriptor
        // write, still pending); 5 comes from onCharacteristicWrite.
        this.writeCallback = callback;
        if (!isBluetoothEnabled()) {
            if (callback != null) callback.onFailed(1);
            return;
        }
        if (this.gatt == null) {
            if (callback != null) callback.onFailed(6);
            return;
        }
        // The service and characteristic are looked up on each call, so a write made before
        // discovery finishes fails with code 2 or 3.
        BluetoothGattService service = this.gatt.getService(UUID.fromString(GattUuids.SERVICE_UUID));
        if (service == null) {
            if (callback != null) callback.onFailed(2);
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(GattUuids.WRITE_CHARACTERISTIC_UUID));
        if (characteristic == null) {
            if (callback != null) callback.onFailed(3);
            return;
        }
        characteristic.setValue(data);
        // Completion arrives later in onCharacteristicWrite, for a write that was taken.
        if (!this.gatt.writeCharacteristic(characteristic)) {
            if (callback != null) callback.onFailed(4);
        }
    }

    // ===== Accessors =====

    public BluetoothAdapter getAdapter() {
        return this.adapter;
    }

    public boolean isBluetoothEnabled() {
        return this.adapter != null && this.adapter.isEnabled();
    }

    // ===== Helper Methods =====

    private void closeExistingGatt() {
        // Runs whenever a gatt exists. closing is set before the close, then the old client is
        // closed and cleared.
        if ((config.getGattCloseMode() == 1 || this.gatt != null) && this.gatt != null) {
            this.closing = true;
            this.gatt.close();
            this.gatt = null;
        }
    }

    private synchronized void connectByAddress(String address) {
        // Needs the adapter that init set.
        BluetoothDevice device = this.adapter.getRemoteDevice(address);
        if (device == null) return;

        if (this.timeoutHandler != null) {
            // Restarts the timeout: earlier messages are dropped, then message 1 is posted to fire
            // after config.getConnectTimeout() milliseconds.
            this.timeoutHandler.removeCallbacksAndMessages(null);
            this.timeoutHandler.sendEmptyMessageDelayed(1, config.getConnectTimeout());
        }
        // With autoConnect false this is a direct connection attempt. gatt is stored at once so
        // reset or a new connect can close it before discovery.
        this.gatt = device.connectGatt(this.context, false, this.gattCallback);
    }

    private void closeGatt() {
        if (this.gatt != null) {
            this.gatt.close();
        }
    }

    private boolean checkBleReady(BleScanCallback callback) {
        // Checks run in this order: Bluetooth present, BLE feature present, adapter enabled. The
        // first failure is reported on the callback and true is returned; false means the scan may
        // go ahead.
        if (!this.bluetoothSupported) {
            callback.notSupportBlueTooth();
            return true;
        }
        if (!this.bleSupported) {
            callback.notSupportBleTooth();
            return true;
        }
        if (!this.adapter.isEnabled()) {
            callback.openBlueTooth();
            return true;
        }
        return false;
    }

    // ===== Internal Inner Class =====

    public class GattCallback extends BluetoothGattCallback {
        /**
         * 蓝牙连接状态回调
         * @param gatt Gatt操作接口
         * @param status 当前操作状态
         * @param newState 当前蓝牙连接状态
         */
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // 连接状态变更;
            Log.i("connects_state","status:"+status+",newState:"+newState);
            //连接成功
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                // A new link only clears closing and starts discovery; the timeout keeps running
                // until onServicesDiscovered.
                setClosing(ConnectionManager.this, false);

                //寻找服务
                gatt.discoverServices();
            }
            // 连接断开;
            else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // Every disconnect closes the client and cancels the timeout. If connectState is
                // CONNECT_PROCESS it becomes CONNECT_FAILURE with onFaild; if it is
                // CONNECT_SUCCESS it becomes CONNECT_DISCONNECT with onDisconnect. Any other state
                // reports nothing.
                reset();

                getTimeoutHandler(ConnectionManager.this).removeCallbacksAndMessages(null);
                //连接过程中断开
                if (connectState == ConnectState.CONNECT_PROCESS) {
                    connectState = ConnectState.CONNECT_FAILURE;
                    // 回调开发者回调函数;
                    TaskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            getConnectCallback(ConnectionManager.this).onFaild(new GattFailure(gatt, status));
                        }
                    });
                }else if (connectState == ConnectState.CONNECT_SUCCESS) {
                    connectState = ConnectState.CONNECT_DISCONNECT;
                    // 回调开发者回调函数;
                    TaskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            getTimeoutHandler(ConnectionManager.this).removeCallbacksAndMessages(null);
                            // isClosing is read when the runnable runs. After disconnect() it is
                            // true; after a drop from the remote side it is false, because
                            // discovery cleared it.
                            getConnectCallback(ConnectionManager.this).onDisconnect(isClosing(ConnectionManager.this));
                        }
                    });
                }
            }
        }

        /**
         * 蓝牙服务被发现回调
         */
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            // Discovery ends the timeout whatever its status.
            getTimeoutHandler(ConnectionManager.this).removeCallbacksAndMessages(null);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                setGatt(ConnectionManager.this, gatt);
                // The state is set to CONNECT_SUCCESS before the service checks and goes back to
                // CONNECT_FAILURE if either check fails.
                connectState = ConnectState.CONNECT_SUCCESS;

                BluetoothGattService service = getGatt(ConnectionManager.this)
                        .getService(UUID.fromString(GattUuids.SERVICE_UUID));

                // DiscoveryFailure code 0 means the service is missing; code 1, below, means the
                // notify characteristic is missing.
                if (service == null && getConnectCallback(ConnectionManager.this) != null) {
                    reset();
                    connectState = ConnectState.CONNECT_FAILURE;
                    // 回调开发者回调函数;
                    TaskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            getConnectCallback(ConnectionManager.this).onFaild(new DiscoveryFailure(0));
                        }
                    });
                    return;
                }

                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(GattUuids.NOTIFY_CHARACTERISTIC_UUID));

                if (characteristic == null && getConnectCallback(ConnectionManager.this) != null) {
                    reset();
                    connectState = ConnectState.CONNECT_FAILURE;
                    // 回调开发者回调函数;
                    TaskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            getConnectCallback(ConnectionManager.this).onFaild(new DiscoveryFailure(1));
                        }
                    });
                    return;
                }

                // Notifications need both the local flag and the client config descriptor written
                // with ENABLE_NOTIFICATION_VALUE. This descriptor write may still be pending when
                // the app gets onSuccess, so an immediate write can be refused with code 4.
                getGatt(ConnectionManager.this).setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattUuids.CLIENT_CONFIG_UUID));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                getGatt(ConnectionManager.this).writeDescriptor(descriptor);

                if (getConnectCallback(ConnectionManager.this) != null) {
                    // The address is stored inside the posted runnable, so the connection queries
                    // and disconnect see no connection until that runnable has run.
                    setClosing(ConnectionManager.this, false);
                    // 回调开发者回调函数;
                    TaskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            setConnectedAddress(ConnectionManager.this, gatt.getDevice().getAddress());
                            getConnectCallback(ConnectionManager.this).onSuccess(gatt.getDevice());
                        }
                    });
                }

            } else {
                // A failed discovery status calls onFaild directly on the GATT callback thread,
                // not through TaskRunner.
                reset();
                connectState = ConnectState.CONNECT_FAILURE;
                getConnectCallback(ConnectionManager.this).onFaild(new GattFailure(gatt, status));
            }

        }

        /**
         * 蓝牙特征值改变回调
         * 接收透传数据
         * @param gatt Gatt操作接口
         * @param characteristic 蓝牙特征值信息类
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification goes to every registered receiver on the GATT callback thread, not
            // through TaskRunner. All receivers get the same byte array, in HashMap order.
            ReceiverRegistry registry = receiverRegistry;
            if (registry != null) {
                HashMap<String, ReceviCallback> receiverMap = registry.getReceivers();
                byte[] data = characteristic.getValue();
                for (String key : receiverMap.keySet()) {
                    receiverMap.get(key).onRecive(data);
                }
            }

        }

        /**
         * 特征值写入回调
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only GATT_SUCCESS and GATT_FAILURE are reported, and any other status reaches no
            // callback. The runnable reads writeCallback when it runs, so a newer write() call can
            // take over the report.
            if (getWriteCallback(ConnectionManager.this) != null) {
                if (status == BluetoothGatt.GATT_SUCCESS && getWriteCallback(ConnectionManager.this) != null) {
                    // 回调开发者回调函数;
                    TaskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            getWriteCallback(ConnectionManager.this).onSuccess();
                        }
                    });
                } else if (status == BluetoothGatt.GATT_FAILURE && getWriteCallback(ConnectionManager.this) != null) {
                    // 回调开发者回调函数;
                    TaskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            getWriteCallback(ConnectionManager.this).onFailed(5);
                        }
                    });
                }
            }

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status) {
            // Unlike notifications, each RSSI reading is posted through TaskRunner once per
            // receiver. The status is not checked, so the value is delivered even when the read
            // failed.
            ReceiverRegistry registry = receiverRegistry;
            if (registry != null) {
                HashMap<String, ReceviCallback> callbackMap = registry.getReceivers();
                for (String key : callbackMap.keySet()) {
                    final ReceviCallback callback = callbackMap.get(key);
                    TaskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onRssi(rssi);
                        }
                    });
                }
            }

        }
    }
}
