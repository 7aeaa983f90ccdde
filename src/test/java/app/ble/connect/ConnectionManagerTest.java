/*
 * Exercises ConnectionManager's write, scan and connect paths under Robolectric, where a shadowed
 * GATT discovers services and connects only when the test calls notifyConnection. Every callback
 * outcome goes into one events list, so each test asserts the full order of writes, connections
 * and failures. setUp reinitialises the shared manager with the test application before each test.
 */
package app.ble.connect;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;

import app.ble.config.BleConfig;
import app.ble.config.GattUuids;
import app.ble.error.DiscoveryFailure;
import app.ble.error.TimeoutFailure;
import app.scale.sdk.error.BleError;

import com.ixreno.mylibrary.HostTestCase;
import com.ixreno.mylibrary.interfaces.ConnectCallback;
import com.ixreno.mylibrary.interfaces.ScanCallback;
import com.ixreno.mylibrary.interfaces.WriteCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

/** ConnectionManager's error paths, against devices that the test drives itself. */
public class ConnectionManagerTest extends HostTestCase {
    private ConnectionManager manager;
    /**
     * Holds mixed types: write failures add their Integer code and everything else adds a String,
     * so the expected lists mix both.
     */
    private final List<Object> events = new ArrayList<>();

    private final WriteCallback writes = new WriteCallback() {
        @Override
        public void onSuccess() {
            events.add("written");
        }

        @Override
        public void onFailed(int code) {
            events.add(code);
        }
    };

    private final ConnectCallback connects = new ConnectCallback() {
        @Override
        public void onSuccess(BluetoothDevice device) {
            events.add("connected");
        }

        @Override
        public void onFaild(BleError error) {
            // A DiscoveryFailure is logged with its code and any other error by simple class name,
            // so a timeout shows as TimeoutFailure.
            events.add(error instanceof DiscoveryFailure ? "discovery " + ((DiscoveryFailure) error).code
                    : error.getClass().getSimpleName());
        }

        @Override
        public void onDisconnect(boolean isActiveDisconnect) {
            events.add("disconnected");
        }
    };

    @Before
    public void setUp() {
        // init returns the manager itself, so setup is a single assignment.
        manager = ConnectionManager.getInstance().init(app);
    }

    /** Starts a connection to a device that answers only when the test says. */
    private BluetoothGatt connect(String address) {
        // Each test uses a fresh address, so the first GATT recorded on the shadow device is the
        // one this connect opened, and the test drives it by hand.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        manager.connectDevice(device, connects);
        return shadowOf(device).getBluetoothGatts().get(0);
    }

    /**
     * Builds the scale's primary service with each given characteristic marked notify and carrying
     * the client config descriptor that a notification subscription writes to.
     */
    private static BluetoothGattService service(String... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(GattUuids.SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(GattUuids.CLIENT_CONFIG_UUID), 0));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    @Test
    public void writeFailsWithTheCodeOfWhatIsMissing() {
        // Adapter off: the write fails with 1.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        manager.write("BS02".getBytes(), writes);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Adapter on but nothing connected: the write fails with 6.
        manager.write("BS02".getBytes(), writes);
        BluetoothGatt gatt = connect("AA:BB:CC:DD:EE:11");
        // A GATT exists but has neither connected nor discovered services: 2.
        manager.write("BS02".getBytes(), writes);
        // The service offers only the notify characteristic, so connecting succeeds but the next
        // write fails with 3.
        shadowOf(gatt).addDiscoverableService(service(GattUuids.NOTIFY_CHARACTERISTIC_UUID));
        shadowOf(gatt).notifyConnection("AA:BB:CC:DD:EE:11");
        // Runs the main looper so the connection completes and "connected" is logged before the
        // next write's code.
        idleMainLooper();
        manager.write("BS02".getBytes(), writes);
        BluetoothGatt busy = connect("AA:BB:CC:DD:EE:14");
        // This device offers both characteristics, so the write gets past the
        // missing-characteristic check.
        shadowOf(busy).addDiscoverableService(service(GattUuids.NOTIFY_CHARACTERISTIC_UUID,
                GattUuids.WRITE_CHARACTERISTIC_UUID));
        shadowOf(busy).notifyConnection("AA:BB:CC:DD:EE:14");
        idleMainLooper();
        // the notification descriptor write is still pending
        shadowOf(busy).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        // Reported busy, the write fails with 4; no write succeeds in this test, so "written"
        // never appears.
        manager.write("BS02".getBytes(), writes);
        assertEquals(asList(1, 6, 2, "connected", 3, "connected", 4), events);
    }

    @Test
    public void aStoppedScansTimeoutDoesNotEndTheNextScan() {
        List<String> ends = new ArrayList<>();
        // Only onScanTimeEnd logs anything; found devices and errors are ignored.
        ScanCallback scan = new ScanCallback() {
            @Override
            public void onScanning(BluetoothDevice device, int rssi, byte[] scanRecord) {
            }

            @Override
            public void onScanTimeEnd() {
                ends.add("end");
            }

            @Override
            public void err(int errcode) {
            }
        };
        // 10 s, in the microseconds that setTimeout takes
        BleConfig.getInstance().setTimeout(10000000);
        manager.startScan(scan);
        shadowMainLooper().idleFor(Duration.ofSeconds(6));
        manager.stopScan(scan);
        // A stop at 6 s and a restart must reset the 10 s clock: 12 s in total has passed after
        // the next idle, beyond the first scan's deadline, yet no end fires.
        manager.startScan(scan);
        shadowMainLooper().idleFor(Duration.ofSeconds(6));
        assertEquals(asList(), ends);
        // Five more seconds takes the second scan to 11 s, past its own 10 s, so exactly one end
        // is logged.
        shadowMainLooper().idleFor(Duration.ofSeconds(5));
        assertEquals(asList("end"), ends);
    }

    @Test
    public void connectFailsOnTimeoutAndOnAMissingCharacteristic() {
        BluetoothGatt silent = connect("AA:BB:CC:DD:EE:12");
        // Matches BleConfig's default 10000 ms connect timeout; with no discovery by then the GATT
        // is expected to be closed.
        shadowMainLooper().idleFor(Duration.ofMillis(10000));
        assertTrue(shadowOf(silent).isClosed());
        BluetoothGatt noNotify = connect("AA:BB:CC:DD:EE:13");
        // Only the write characteristic is offered, so discovery fails with code 1.
        shadowOf(noNotify).addDiscoverableService(service(GattUuids.WRITE_CHARACTERISTIC_UUID));
        shadowOf(noNotify).notifyConnection("AA:BB:CC:DD:EE:13");
        idleMainLooper();
        // The silent device fails as TimeoutFailure rather than a disconnect, and neither attempt
        // leaves a connected device.
        assertEquals(asList(TimeoutFailure.class.getSimpleName(), "discovery 1"), events);
        assertEquals(null, manager.getConnectedDevice());
    }
}
