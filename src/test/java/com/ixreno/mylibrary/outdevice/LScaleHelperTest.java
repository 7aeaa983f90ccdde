/*
 * Drives LScaleHelper end to end, with a ScaleStandIn device answering over Robolectric's
 * Bluetooth shadows. setUp takes the helper and a scale that offers the scale service and
 * advertises as LANSBLE01. Every callback the tests register appends to one of the lists below, so
 * assertions can check both the order and the values. A test calls the helper, then lets the scale
 * answer with settle or sync. Callbacks posted to the main thread arrive only when its looper is
 * idled, so when a test idles decides what has been delivered.
 */
package com.ixreno.mylibrary.outdevice;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import app.ble.connect.ConnectionManager;
import app.ble.presenter.scale.ScaleController;
import app.ble.scale.session.BleSession;
import app.scale.data.DataParser;

import com.ixreno.mylibrary.HostTestCase;
import com.ixreno.mylibrary.interfaces.PeelMode;
import com.ixreno.mylibrary.interfaces.PowerLevel;
import com.ixreno.mylibrary.interfaces.ScanCallback;
import com.ixreno.mylibrary.interfaces.SleepLevel;
import com.ixreno.mylibrary.interfaces.WeightMode;
import com.ixreno.mylibrary.interfaces.WeightUpdateCallback;
import com.ixreno.mylibrary.stub.ScaleStandIn;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** One test a job of shared/JOBS.md, through LScaleHelper as an app calls it. */
public class LScaleHelperTest extends HostTestCase {
    private LScaleHelper helper;
    private ScaleStandIn scale;
    /**
     * JUnit builds a new test object for each test, so these lists always start empty.
     */
    private final List<Integer> connectResults = new ArrayList<>();
    private final List<String> found = new ArrayList<>();
    private final List<Object[]> weights = new ArrayList<>();
    private final List<Integer> rssis = new ArrayList<>();

    @Before
    public void setUp() {
        helper = LScaleHelper.getInstance(app);
        scale = new ScaleStandIn("AA:BB:CC:DD:EE:01", "LANSBLE01", true);
    }

    /**
     * On return the link is up and notifications are on. The scale has sent its firmware text, and
     * a weight frame too if a weight was set. Each connect result code is recorded.
     */
    private void connect() {
        helper.connect(scale.getDevice(), (code, device) -> connectResults.add(code));
        settle(scale);
    }

    private void listenForWeights() {
        helper.setWUCallback(new WeightUpdateCallback() {
            @Override
            public void onWeightUpdate(BigDecimal weight, boolean stable, boolean zero, boolean flagB,
                    PeelMode peelMode, int unitType, boolean unitFlag) {
                // All arguments go into one array, plus the peel data (null without a tare). Index
                // 0 is the weight, 5 the peel data, 6 unitType and 7 unitFlag; the assertions read
                // by these positions.
                weights.add(new Object[] {weight, stable, zero, flagB, peelMode,
                        peelMode == null ? null : peelMode.getData(), unitType, unitFlag});
            }

            @Override
            public void onrssi(int rssi) {
                rssis.add(rssi);
            }
        });
    }

    /**
     * Keeps only error codes, for the tests that call BleSession directly instead of the helper.
     */
    private static ScanCallback errorsTo(List<Integer> errors) {
        return new ScanCallback() {
            @Override
            public void onScanning(BluetoothDevice device, int rssi, byte[] scanRecord) {
            }

            @Override
            public void onScanTimeEnd() {
            }

            @Override
            public void err(int errcode) {
                errors.add(errcode);
            }
        };
    }

    @Test
    public void scanReportsEachNamedDeviceOnceUntilStopped() {
        helper.startscan(false, (device, rssi) -> found.add(device.getName() + " " + rssi));
        scale.advertise(-40);
        scale.advertise(-41);
        idleMainLooper();
        helper.stopscan();
        scale.advertise(-42);
        idleMainLooper();
        // The advertisements at -40 and -41 give a single entry, so a device is reported once per
        // scan. The one at -42 came after stopscan and is not reported.
        assertEquals(asList("LANSBLE01 -40"), found);
        assertFalse(helper.isConnected());
    }

    @Test
    public void scanWithBluetoothOffOrMissingReportsTheError() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        List<Integer> errors = new ArrayList<>();
        BleSession.startScan(errorsTo(errors));
        helper.startscan(false, (device, rssi) -> found.add(device.getName()));
        shadowOf(adapter).setEnabled(true);
        // Only the direct BleSession scan adds an error here. The helper's startscan uses its own
        // callback and, as the next line checks, leaves no scanner callback registered.
        assertEquals(asList(ScanCallback.ble_errcode_openblue), errors);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // ConnectionManager is cleared and Bluetooth marked unsupported before BleSession.init.
        // The session then starts without Bluetooth, so stopping a scan reports
        // ble_errcode_bluetoothdisable after the earlier ble_errcode_openblue.
        field(ConnectionManager.class, "instance").set(null, null);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BleSession.init(app);
        helper.stopscan();
        BleSession.stopScan(errorsTo(errors));
        assertEquals(asList(ScanCallback.ble_errcode_openblue, ScanCallback.ble_errcode_bluetoothdisable), errors);
    }

    @Test
    public void autoConnectTakesTheFirstScaleNameAndStopsScanning() {
        ScaleStandIn other = new ScaleStandIn("AA:BB:CC:DD:EE:02", "Thermo", true);
        ScaleStandIn lowerCase = new ScaleStandIn("AA:BB:CC:DD:EE:03", "ble-7", true);
        helper.startscan(true, (device, rssi) -> found.add(device.getName()));
        other.advertise(-40);
        settle(other);
        assertFalse(helper.isConnected());
        lowerCase.advertise(-50);
        settle(lowerCase);
        scale.advertise(-45);
        settle(scale);
        // Thermo is reported but not connected. ble-7 is connected despite its lower-case name.
        // Scanning then stops, so LANSBLE01's advertisement is neither reported nor connected.
        assertEquals(asList("Thermo", "ble-7"), found);
        assertEquals(lowerCase.getDevice(), helper.getConnectDevice());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()
                .isEmpty());
    }

    @Test
    public void connectReportsTheDevice() {
        assertFalse(helper.isConnected());
        connect();
        // Code 1 is reported exactly once for a successful connect.
        assertEquals(asList(1), connectResults);
        assertTrue(helper.isConnected());
        assertEquals(scale.getDevice(), helper.getConnectDevice());
    }

    @Test
    public void connectToADeviceWithoutTheServiceFails() {
        List<BluetoothDevice> devices = new ArrayList<>();
        ScaleStandIn other = new ScaleStandIn("AA:BB:CC:DD:EE:04", "LANSBLE02", false);
        helper.connect(other.getDevice(), (code, device) -> {
            connectResults.add(code);
            devices.add(device);
        });
        settle(other);
        assertEquals(asList(2), connectResults);
        assertNull(devices.get(0));
        assertFalse(helper.isConnected());
    }

    @Test
    public void closeAndDroppedLinkReportDisconnect() {
        listenForWeights();
        connect();
        weights.clear();
        helper.close();
        settle(scale);
        connect();
        scale.dropLink();
        settle(scale);
        helper.close();
        settle(scale);
        // Both a close and a link dropped by the scale report code 3 after the 1 of each connect.
        assertEquals(asList(1, 3, 1, 3), connectResults);
        assertFalse(helper.isConnected());
        assertEquals(2, weights.size());
        // Each disconnect also sends one weight update: no weight, flags false, no peel mode,
        // unitType 3 and unitFlag true. That is why the list is cleared after connect and ends
        // with two entries.
        assertEquals(asList(null, false, false, false, null, null, 3, true), asList(weights.get(0)));
    }

    @Test
    public void weightFrameGivesWeightFlagsTareAndUnit() {
        listenForWeights();
        scale.decimals = 1;
        scale.stable = false;
        scale.zero = true;
        scale.flagB = true;
        scale.unit = 6;
        scale.tare = "2.5";
        scale.digitTare = true;
        connect();
        scale.setWeight("-3.5");
        settle(scale);
        // The frame was built with one decimal: "-3.5" went out as 00035 with a minus sign,
        // unstable, zero and flagB set, unit 6, and a 'D' tare field 00250 that comes back as
        // DigitPell with data 2.5. Unit 6 gives unitFlag false.
        assertEquals(asList(new BigDecimal("-3.5"), false, true, true, PeelMode.DigitPell, 2.5f, 6, false),
                asList(weights.get(0)));
        scale.unit = 5;
        scale.setWeight("0.2");
        settle(scale);
        // Unit 5 gives unitFlag true.
        assertEquals(asList(new BigDecimal("0.2"), 5, true), asList(weights.get(1)[0], weights.get(1)[6], weights.get(1)[7]));
        scale.setWeight("0.3");
        scale.sync();
        // The third frame has been received but its update is still waiting on the main looper.
        // Clearing the callback now drops it, so the update is sent through whatever callback is
        // set when the looper runs.
        helper.setWUCallback(null);
        idleMainLooper();
        assertEquals(2, weights.size());
    }

    @Test
    public void framesBeforeTheFirstWeightSendNoUpdate() throws Exception {
        // formattedValue is a static field of DataParser and outlives earlier tests. Clearing it
        // puts the parser back to having seen no weight. No weight is set, so the scale sends only
        // its firmware text on connect, and that must give no update.
        field(DataParser.class, "formattedValue").set(null, null);
        listenForWeights();
        connect();
        assertTrue(weights.isEmpty());
    }

    @Test
    public void rssiReaderReportsSignalWhileConnected() throws Exception {
        listenForWeights();
        connect();
        scale.setRssi(-61);
        // Waits a real second for the helper's RSSI reading, which idling the looper alone does
        // not bring about. contains is used because more than one reading may have arrived.
        Thread.sleep(1000);
        idleMainLooper();
        assertTrue(rssis.contains(-61));
    }

    @Test
    public void versionIsTheFirmwareTextUntilDisconnect() {
        connect();
        // The text returned is the firmware frame that the scale sent once notifications were on.
        // After close it becomes empty.
        assertEquals("V2.2.0.1", helper.requestVersion());
        helper.close();
        settle(scale);
        assertEquals("", helper.requestVersion());
    }

    @Test
    public void batteryFrameGivesPercentAndVolts() {
        List<String> battery = new ArrayList<>();
        helper.getBatteryStatus((stable, percent, volts) -> battery.add(stable + " " + percent + " " + volts));
        // ringIndex is static DataParser state left by earlier tests, so it is reset first. The
        // weight is set before connect: the frame sent when notifications start then carries
        // battery "3987", and 3.98 volts comes from its first three digits. Only the last report
        // is checked, since there may be several.
        DataParser.ringIndex = -1;
        scale.setWeight("1");
        connect();
        assertEquals("false 63 3.98", battery.get(battery.size() - 1));
    }

    @Test
    public void rawFramesArriveAsReceived() {
        List<String> frames = new ArrayList<>();
        helper.getBDData(frames::add);
        connect();
        // Every received frame is passed on as text: here the firmware on connect, and below the
        // OK that answers zero.
        assertEquals(asList("V2.2.0.1"), frames);
        helper.zero();
        scale.sync();
        // This is read after sync alone, with no looper idle, so raw frames do not wait on the
        // main looper the way weight updates do.
        assertEquals(asList("V2.2.0.1", "OK"), frames);
    }

    @Test
    public void sendDataWritesTheText() {
        connect();
        helper.sendData("abc");
        // The text is written unchanged, and nothing waits for an answer.
        assertEquals(asList("abc"), scale.getWritten());
    }

    @Test
    public void zeroAnswersOkOrTheErrorDigit() {
        // Before connect it returns 0 and writes nothing. Once connected it writes BS02 and
        // returns when the answer arrives: 1 for OK, or the digit of ERR, here 4.
        assertEquals(0, helper.zero());
        connect();
        assertEquals(1, helper.zero());
        scale.error = 4;
        assertEquals(4, helper.zero());
        assertEquals(asList("BS02", "BS02"), scale.getWritten());
    }

    @Test
    public void zeroAndTareOnOldFirmwareReportNotReady() throws Exception {
        scale.firmware = "V2.2.0.0";
        connect();
        assertEquals(-1, helper.zero());
        assertEquals(-1, helper.tare());
        assertEquals(asList(1, 2202, 2202), connectResults);
        assertTrue(scale.getWritten().isEmpty());
        helper.close();
        settle(scale);
        // connectListener is a static field of ScaleController. Clearing it lets the auto-connect
        // below run with no listener, and zero must still return -1 without writing.
        field(ScaleController.class, "connectListener").set(null, null);
        helper.startscan(true, (device, rssi) -> found.add(device.getName()));
        scale.advertise(-40);
        settle(scale);
        assertEquals(-1, helper.zero());
    }

    @Test
    public void tareAnswersOkOrTheErrorDigit() {
        // Works like zero, with command BJ01: 0 before connect, then 1 for OK or the ERR digit,
        // here 6.
        assertEquals(0, helper.tare());
        connect();
        assertEquals(1, helper.tare());
        scale.error = 6;
        assertEquals(6, helper.tare());
        assertEquals(asList("BJ01", "BJ01"), scale.getWritten());
    }

    @Test
    public void clearTareAnswersOkOrNotReady() {
        connect();
        assertEquals(1, helper.clearTare());
        scale.error = 0;
        // ERR0 is answered here, so this 0 is the error digit, not a failure to send.
        assertEquals(0, helper.clearTare());
        helper.close();
        settle(scale);
        scale.firmware = "V2.1.0.0";
        connect();
        assertEquals(-2, helper.clearTare());
        assertEquals(asList("BJ02", "BJ02"), scale.getWritten());
    }

    @Test
    public void presetTareSendsFiveDigits() {
        connect();
        assertEquals(1, helper.setPeel("5.5"));
        assertEquals(1, helper.setPeel("12"));
        assertEquals(1, helper.setPeel("0.25"));
        assertEquals(1, helper.setPeel("123"));
        // sent empty, so the scale never answers
        assertEquals(-1, helper.setPeel("1234"));
        helper.close();
        settle(scale);
        scale.firmware = "V2.2.0.0";
        connect();
        assertEquals(1, helper.setPeel("5.5"));
        assertEquals(asList("BJ03#00550", "BJ03#01200", "BJ03#00025", "BJ03#12300", "", "BD02#00550"),
                scale.getWritten());
    }

    @Test
    public void weightModeIsSetAndQueried() {
        connect();
        // ANIMAL writes BS01#A and BLANCE writes BS01#a. queryWeightMode returns the digit of the
        // MA reply: 1 after ANIMAL, 0 after BLANCE.
        assertEquals(1, helper.setWeightMode(WeightMode.ANIMAL));
        assertEquals(1, helper.queryWeightMode());
        assertEquals(1, helper.setWeightMode(WeightMode.BLANCE));
        assertEquals(0, helper.queryWeightMode());
        assertEquals(asList("BS01#A", "BQ01", "BS01#a", "BQ01"), scale.getWritten());
    }

    @Test
    public void powerAndSleepLevelsSendTheirCommands() {
        connect();
        for (PowerLevel level : PowerLevel.values()) {
            // Levels are taken in declaration order. Power levels write BS03#0 to #3, and sleep
            // levels write BS04#1 to #4.
            assertEquals(1, helper.setPowerLevel(level));
        }
        for (SleepLevel level : SleepLevel.values()) {
            assertEquals(1, helper.setSleepLevel(level));
        }
        assertEquals(asList("BS03#0", "BS03#1", "BS03#2", "BS03#3", "BS04#1", "BS04#2", "BS04#3", "BS04#4"),
                scale.getWritten());
    }

    @Test
    public void renameTakesTwoStepsAndAnEightCharacterName() {
        connect();
        // A seven-character name returns 2 and writes nothing. An eight-character one writes BD01,
        // then BN followed by the name, and the scale answers OKN1 and OKN2.
        assertEquals(2, helper.resetName("SCALE01"));
        assertTrue(scale.getWritten().isEmpty());
        assertEquals(1, helper.resetName("SCALE001"));
        assertEquals(asList("BD01", "BNSCALE001"), scale.getWritten());
    }

    @Test
    public void sendTareWritesWithoutWaiting() throws Exception {
        connect();
        ((ScaleController) field(LScaleHelper.class, "controller").get(null)).sendTare();
        assertEquals(asList("BJ04"), scale.getWritten());
    }
}
