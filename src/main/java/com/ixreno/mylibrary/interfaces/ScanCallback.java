/*
 * Adds only the error codes to BleScanCallback; subclasses still implement onScanning,
 * onScanTimeEnd and err, as the scan test does.
 */
package com.ixreno.mylibrary.interfaces;

import app.ble.scan.BleScanCallback;

/**
 * The scan callback that ConnectionManager takes; err gets one of the codes below.
 */
public abstract class ScanCallback extends BleScanCallback {
    public static final int ble_errcode_bledisable = 1;
    public static final int ble_errcode_bluetoothdisable = 2;
    public static final int ble_errcode_openblue = 3;
}
