/*
 * Drives the library end to end as a host app would, under Robolectric, against a ScaleStandIn
 * peer that the test controls. It prepares the host, registers the weight, battery and raw-frame
 * listeners, then starts an auto-connecting scan. After each step it lets the scale send and
 * drains the main looper, so queued callbacks print. It then changes signal strength and weight,
 * prints every blocking command's result, sends raw text and reads back what the scale took in,
 * and finally closes. Nothing is asserted; all results go to standard out.
 */
package com.ixreno.mylibrary.example;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.ixreno.mylibrary.interfaces.PowerLevel;
import com.ixreno.mylibrary.interfaces.SleepLevel;
import com.ixreno.mylibrary.interfaces.WeightMode;
import com.ixreno.mylibrary.interfaces.WeightUpdateCallback;
import com.ixreno.mylibrary.outdevice.LScaleHelper;
import com.ixreno.mylibrary.stub.ScaleStandIn;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Uses the library as an app does, against the stand-in scale: mvn -q test -Dtest=ScaleExample
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleExample {

    @Test
    public void run() {
        // The host's part: an application, Bluetooth on and the BLE feature.
        Application app = RuntimeEnvironment.getApplication();
        // Both shadows are set before LScaleHelper exists, so every library call below runs with
        // the adapter on and BLE reported present.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ScaleStandIn scale = new ScaleStandIn("AA:BB:CC:DD:EE:01", "LANSBLE01", true);
        // tare is a public field and weight goes through a setter; both are in place before the
        // scan starts.
        scale.tare = "1.5";
        scale.setWeight("12.34");

        LScaleHelper helper = LScaleHelper.getInstance(app);
        helper.setWUCallback(new WeightUpdateCallback() {
            @Override
            public void onWeightUpdate(BigDecimal weight, boolean stable, boolean zero, boolean flagB,
                    com.ixreno.mylibrary.interfaces.PeelMode peelMode, int unitType, boolean unitFlag) {
                System.out.println("weight " + weight + " stable " + stable + " zero " + zero + " B " + flagB
                        + " tare " + peelMode + (peelMode == null ? "" : " " + peelMode.getData())
                        + " unit " + unitType);
            }

            @Override
            public void onrssi(int rssi) {
                System.out.println("rssi " + rssi);
            }
        });
        // These listeners are registered before the scan, so they are already in place for the
        // first frames after connecting.
        helper.getBatteryStatus((stable, percent, volts) ->
                System.out.println("battery " + percent + "% " + volts + " V, stable " + stable));
        helper.getBDData(text -> System.out.println("frame " + text));
        // true asks for auto-connect; the scale only advertises, at -48, after this call, and the
        // found callback runs during the following settle.
        helper.startscan(true, (device, rssi) -> System.out.println("found " + device.getName() + " " + rssi));
        scale.advertise(-48);
        // Connection results and the first frames are only seen once settle has drained the looper
        // and synced the scale.
        settle(scale);
        System.out.println("connected " + helper.isConnected() + " to " + helper.getConnectDevice().getName());
        System.out.println("version " + helper.requestVersion());

        // A new signal strength and a negative weight; the listeners see them only after the next
        // settle.
        scale.setRssi(-52);
        scale.setWeight("-0.75");
        // Lets one default BleConfig interval of real time, 1000 ms, pass before settling, so a
        // fresh RSSI reading can come in.
        sleep(1000);
        settle(scale);

        // Each command blocks for the scale's answer and prints its int result, following the
        // convention ScaleApi documents.
        System.out.println("zero " + helper.zero());
        System.out.println("tare " + helper.tare());
        System.out.println("clearTare " + helper.clearTare());
        System.out.println("setPeel 5.5 " + helper.setPeel("5.5"));
        System.out.println("setWeightMode ANIMAL " + helper.setWeightMode(WeightMode.ANIMAL));
        System.out.println("queryWeightMode " + helper.queryWeightMode());
        System.out.println("setPowerLevel LEVEL2 " + helper.setPowerLevel(PowerLevel.LEVEL2));
        System.out.println("setSleepLevel LEVEL3 " + helper.setSleepLevel(SleepLevel.LEVEL3));
        System.out.println("resetName SCALE001 " + helper.resetName("SCALE001"));
        helper.sendData("abc");
        // The scale must sync before getWritten is read, or text written moments ago may not be
        // there yet.
        scale.sync();
        System.out.println("the scale received " + scale.getWritten());
        helper.close();
        // Settling after close lets the disconnect callbacks run before the final state is
        // printed.
        settle(scale);
        System.out.println("connected " + helper.isConnected() + ", version '" + helper.requestVersion() + "'");
    }

    // lets the scale send what it has, then runs the callbacks posted to the main thread
    private static void settle(ScaleStandIn scale) {
        idleMainLooper();
        scale.sync();
        // Without this second idle, callbacks posted while the scale sent would stay queued until
        // the next settle.
        idleMainLooper();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the flag, so it is set again for the runner to
            // see.
            Thread.currentThread().interrupt();
        }
    }
}
