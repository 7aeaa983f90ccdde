/*
 * Meant to run on a thread of its own: until interrupted it reads the RSSI, then sleeps the
 * configured interval, which is reread every round.
 */
package app.ble.task;

import app.ble.config.BleConfig;
import app.ble.connect.ConnectionManager;

/**
 * Reads the connected scale's RSSI every BleConfig interval; the value reaches the receivers
 * through onReadRemoteRssi.
 */
public class ReaderTask implements Runnable {

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                ConnectionManager.getInstance().readRssi();
                Thread.sleep(BleConfig.getInstance().getInterval());
            }
        } catch (InterruptedException e) {
            // The catch cleared the flag, so it is set again for whoever owns the thread.
            Thread.currentThread().interrupt();
        }
    }
}
