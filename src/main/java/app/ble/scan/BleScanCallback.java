/*
 * Runs one BLE scan at a time for ConnectionManager. setScan chooses start or stop, and scan then
 * starts the adapter's LE scanner with a timeout runnable, or stops it. Each named device is
 * reported once per scan to onScanning through TaskRunner. When the timeout fires it calls
 * onScanTimeEnd, and the three error helpers pass library error codes to err.
 */
package app.ble.scan;

import app.ble.config.BleConfig;
import app.ble.connect.ConnectionManager;
import app.scale.data.TaskRunner;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * BLE扫描结果回调抽象类 扫描控制，回调扫描结果
 */
public abstract class BleScanCallback extends ScanCallback {
	private boolean isScanning = false;
	/**
	 * scan holds the action the next scan() call carries out; isScanning shows whether a scan is
	 * running now.
	 */
	private boolean scan = false;
	private Handler mHandler = TaskRunner.getHandler();
	private Runnable scanTimeout;
	private ArrayList<BluetoothDevice> devices = new ArrayList<>();

	public abstract void onScanning(final BluetoothDevice device, final int rssi, final byte[] scanRecord);

	public abstract void onScanTimeEnd();

	public abstract void err(int errcode);

	@Override
	public void onScanResult(int callbackType, ScanResult result) {
		super.onScanResult(callbackType, result);
		final BluetoothDevice device = result.getDevice();
		final int rssi = result.getRssi();
		final ScanRecord record = result.getScanRecord();

		// Devices without a name are skipped. The list keeps each device once per scan, compared
		// with BluetoothDevice.equals.
		if (!devices.contains(device) && !TextUtils.isEmpty(device.getName())) {
			devices.add(device);

			TaskRunner.post(new Runnable() {
				@Override
				public void run() {
					onScanning(device, rssi, record.getBytes());
				}
			});
		}
	}

	/**
	 * 设置scan开启或者关闭，如果开启，清空devices数据
	 */
	public BleScanCallback setScan(boolean scan) {
		this.scan = scan;
		if (scan) {
			// Clearing the list when a scan starts lets every device be reported again in the new
			// scan.
			devices.clear();
		}
		return this;
	}

	public void scan() {

		if (scan) {
			if (isScanning) {
				return;
			}

			scanTimeout = new Runnable() {
				@Override
				public void run() {
					// This clears every pending callback on the handler from
					// TaskRunner.getHandler, not only this timeout.
					mHandler.removeCallbacksAndMessages(null);
					isScanning = false;
					ConnectionManager.getInstance().getAdapter().getBluetoothLeScanner().stopScan(BleScanCallback.this);
					onScanTimeEnd();
				}
			};
			// The timeout fires getScanTime()/1000 milliseconds after the scan starts.
			mHandler.postDelayed(scanTimeout, BleConfig.getInstance().getScanTime() / 1000);

			isScanning = true;

			ScanSettings scanSettings =
					new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();

			// An empty filter list reports every advertiser in range.
			List<ScanFilter> filters = new ArrayList<>();
			ConnectionManager.getInstance().getAdapter().getBluetoothLeScanner().startScan(filters, scanSettings,
					BleScanCallback.this);
		} else {
			isScanning = false;
			// A stopped scan's timeout must not end the next scan.
			mHandler.removeCallbacks(scanTimeout);
			if (ConnectionManager.getInstance().getAdapter() != null) {
				ConnectionManager.getInstance().getAdapter().getBluetoothLeScanner()
						.stopScan(BleScanCallback.this);
			}
		}

	}

	/**
	 * 不支持BLE
	 */
	public void notSupportBleTooth() {
		// ConnectionManager.checkBleReady calls these helpers when a scan cannot start.
		err(com.ixreno.mylibrary.interfaces.ScanCallback.ble_errcode_bledisable);
	}

	/**
	 * 不支持 bluetooth
	 */
	public void notSupportBlueTooth() {
		err(com.ixreno.mylibrary.interfaces.ScanCallback.ble_errcode_bluetoothdisable);
	}

	/**
	 * 打开蓝牙
	 */
	public void openBlueTooth() {
		err(com.ixreno.mylibrary.interfaces.ScanCallback.ble_errcode_openblue);
	}

}
