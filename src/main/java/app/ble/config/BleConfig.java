/*
 * A lazily created, process-wide settings holder whose setters return the same instance, so calls
 * can be chained. Readers fetch values when they need them; ReaderTask rereads the interval before
 * every pause, so a new interval applies from its next sleep.
 */
package app.ble.config;

/**
 * BLE settings shared by scanning, connecting and the RSSI reader.
 */
public class BleConfig {

    private static BleConfig instance;

    // how long a scan runs, as setTimeout gives it, in microseconds (BleScanCallback divides by 1000)
    private long scanTime = 10000000;
    /**
     * In milliseconds; the connect test idles exactly 10000 ms before it expects a silent device
     * to be closed.
     */
    private long connectTimeout = 10000;
    private int gattCloseMode = 0;
    private long retryDelay = 2000;
    private int retryCount = 1;
    // ms between two RSSI reads
    private long interval = 1000;

    private BleConfig() {}

    /**
     * synchronized so two first callers cannot each create their own instance.
     */
    public static synchronized BleConfig getInstance() {
        if (instance == null) {
            instance = new BleConfig();
        }
        return instance;
    }

    /**
     * With microseconds, 10000000 gives a 10 s scan, as the scan test uses.
     */
    public BleConfig setTimeout(long scanTime) {
        this.scanTime = scanTime;
        return this;
    }

    public long getScanTime() {
        return scanTime;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public int getGattCloseMode() {
        return gattCloseMode;
    }

    public BleConfig setRetryDelay(long retryDelay) {
        this.retryDelay = retryDelay;
        return this;
    }

    public BleConfig setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public BleConfig setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
