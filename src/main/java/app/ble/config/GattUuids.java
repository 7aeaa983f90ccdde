/*
 * Holds the UUID strings ConnectionManager uses: the service, its notify and write
 * characteristics, and the client config descriptor that is written to turn notifications on.
 */
package app.ble.config;

public class GattUuids {
    public static final String SERVICE_UUID           = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String NOTIFY_CHARACTERISTIC_UUID = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String WRITE_CHARACTERISTIC_UUID  = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String CLIENT_CONFIG_UUID         = "00002902-0000-1000-8000-00805f9b34fb";
}
