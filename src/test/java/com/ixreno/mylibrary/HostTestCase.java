/*
 * Prepares each Robolectric test as a host with working BLE. JUnit runs this @Before ahead of any
 * subclass @Before, so a subclass setUp that calls LScaleHelper.getInstance gets a new singleton
 * built on this test's application. The two singletons are cleared through the reflective field
 * helper, the shadow adapter is enabled and the BLE system feature is declared.
 */
package com.ixreno.mylibrary;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import app.ble.connect.ConnectionManager;

import com.ixreno.mylibrary.outdevice.LScaleHelper;
import com.ixreno.mylibrary.stub.ScaleStandIn;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part: Bluetooth on and the BLE feature. The library's singletons outlive one
 * Robolectric test, whose application and Bluetooth adapter are new, so they are dropped first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestCase {
    protected Application app;

    @Before
    public void startHost() throws Exception {
        // Both static instance fields are set to null so the next getInstance builds new objects.
        // Otherwise it would return ones built on an earlier test's application and adapter.
        field(LScaleHelper.class, "instance").set(null, null);
        field(ConnectionManager.class, "instance").set(null, null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /**
     * Finds only fields declared on type itself, not inherited ones. Callers pass null as the
     * target because the fields they reach are static.
     */
    protected static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Lets the scale send what it has, then runs what was posted to the main thread. */
    protected static void settle(ScaleStandIn scale) {
        // The first idle runs main-thread work, which may ask the scale for more. sync then waits
        // for the scale's worker and rethrows any failure, and the second idle delivers the
        // callbacks that the replies posted.
        idleMainLooper();
        scale.sync();
        idleMainLooper();
    }
}
