package com.ixreno.mylibrary.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import app.ble.config.GattUuids;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * STAND-IN for the Bluetooth LE weighing scale, a device that is not rebuilt here. It plays the
 * scale over Robolectric's Bluetooth shadows so that the library's own code runs end to end: it
 * advertises, offers the scale's GATT service, sends its firmware text and weight frames, records
 * every write and answers each command later from a worker thread, as a device does. Frames are
 * sent as the protocol has them, text reversed.
 */
public class ScaleStandIn {
    // a battery service, for a device of another kind
    private static final String OTHER_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
    private static final String[] UNIT_MARKS = {"DM", "EKAT", "<B", "UL"};

    private final BluetoothDevice device;
    private final boolean offersService;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicInteger queued = new AtomicInteger();
    private volatile RuntimeException failure;
    private final List<String> written = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private boolean notifying;

    public String firmware = "V2.2.0.1";
    /** What the next weight frame carries. */
    public int decimals = 2;
    public boolean stable = true;
    public boolean zero = false;
    public boolean flagB = false;
    /** 4..7 */
    public int unit = 4;
    /** Three digits of volts and a fourth of battery state, e.g. "3987". */
    public String battery = "3987";
    /** A preset tare, or null; digitTare makes it a 'D' field instead of 'P'. */
    public String tare = null;
    public boolean digitTare = false;
    /** When set, commands are answered ERR with this digit. */
    public Integer error = null;
    private int mode = 0;
    private String weight = null;

    /** A scale, or with offersService false a device of another kind, advertising as name. */
    public ScaleStandIn(String address, String name, boolean offersService) {
        this.offersService = offersService;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** One advertisement, handed to every active scan. */
    public void advertise(int rssi) {
        byte[] name = device.getName().getBytes();
        byte[] adv = new byte[name.length + 2];
        adv[0] = (byte) (name.length + 1);
        adv[1] = 0x09;
        System.arraycopy(name, 0, adv, 2, name.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), rssi,
                SystemClock.elapsedRealtimeNanos());
        // Every registered scan callback gets the result, whatever ScanFilter it was started with.
        // Android delivers only results that match a scan's filters.
        for (ScanCallback callback : new ArrayList<>(
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Puts weight (e.g. "-12.34") on the scale; a frame is sent when notifications are on. */
    public void setWeight(String weight) {
        this.weight = weight;
        later(this::sendWeightFrame);
    }

    /** The scale drops the link. */
    public void dropLink() {
        later(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
    }

    public void setRssi(int rssi) {
        shadowOf(gatt).setRssi(rssi);
    }

    /** Every write the scale received, as text. */
    public synchronized List<String> getWritten() {
        return new ArrayList<>(written);
    }

    /**
     * Waits until everything the scale was asked to send has been sent, and throws what the app
     * threw while taking it.
     */
    public void sync() {
        try {
            while (queued.get() > 0) {
                Thread.sleep(5);
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (failure != null) {
            throw failure;
        }
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(offersService ? GattUuids.SERVICE_UUID : OTHER_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(UUID.fromString(GattUuids.NOTIFY_CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(GattUuids.CLIENT_CONFIG_UUID),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(
                UUID.fromString(GattUuids.WRITE_CHARACTERISTIC_UUID), BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        notifying = false;
        later(() -> shadow.notifyConnection(device.getAddress()));
    }

    private void later(Runnable step) {
        queued.incrementAndGet();
        worker.execute(() -> {
            try {
                Thread.sleep(20);
                step.run();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                failure = e;
            } finally {
                queued.decrementAndGet();
            }
        });
    }

    private void send(String raw) {
        if (notifying) {
            notify.setValue(raw.getBytes());
            app.onCharacteristicChanged(gatt, notify);
        }
    }

    /** Sends the frame as the protocol has it: the text below, reversed. */
    private void sendWeightFrame() {
        if (weight == null) {
            return;
        }
        boolean negative = weight.startsWith("-");
        long scaled = new BigDecimal(negative ? weight.substring(1) : weight).movePointRight(decimals)
                .longValue();
        StringBuilder frame = new StringBuilder("toD").append(decimals).append(String.format("%05d", scaled))
                .append(negative ? "-" : "").append(stable ? "aW" : "nW").append(zero ? "ZB" : "zB")
                .append(flagB ? "TB" : "tB").append(UNIT_MARKS[unit - 4]).append(battery).append('B');
        if (tare != null) {
            long peel = new BigDecimal(tare).movePointRight(2).longValue();
            frame.append(String.format("%05d", peel)).append(digitTare ? 'D' : 'P');
        }
        send(frame.reverse().toString());
    }

    private void answer(String command) {
        String status = error == null ? "OK" : "ERR" + error;
        if (command.startsWith("BS01#")) {
            if (error == null) {
                mode = command.endsWith("A") ? 1 : 0;
            }
            send(error == null ? "Ma1" : "Ma0");
        } else if (command.equals("BQ01")) {
            send("MA" + mode);
        } else if (command.equals("BD01")) {
            send(error == null ? "OKN1" : status);
        } else if (command.startsWith("BN")) {
            send(error == null ? "OKN2" : status);
        } else if (Arrays.asList("BS02", "BJ01", "BJ02").contains(command) || command.startsWith("BJ03#")
                || command.startsWith("BD02#") || command.startsWith("BS03#") || command.startsWith("BS04#")) {
            send(status);
        }
    }

    /** The scale's side of the link: sees what the app writes, and hands events on to it. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                later(() -> {
                    notifying = true;
                    send(firmware);
                    sendWeightFrame();
                });
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            String command = new String(characteristic.getValue());
            synchronized (ScaleStandIn.this) {
                written.add(command);
            }
            later(() -> answer(command));
            app.onCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }
}
