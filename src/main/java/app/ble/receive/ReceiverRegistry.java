/*
 * A lazily created singleton map from key to receiver. getReceivers hands out the map itself
 * rather than a copy, so a put by any caller changes what the registry holds.
 */
package app.ble.receive;

import com.ixreno.mylibrary.interfaces.ReceviCallback;

import java.util.HashMap;

/**
 * The receivers that get every notification and RSSI reading, by key; a key registered again
 * replaces its receiver.
 */
public class ReceiverRegistry {

    private static ReceiverRegistry instance;

    private final HashMap<String, ReceviCallback> receivers = new HashMap<>();

    private ReceiverRegistry() {}

    public static synchronized ReceiverRegistry getInstance() {
        if (instance == null) {
            instance = new ReceiverRegistry();
        }
        return instance;
    }

    public HashMap<String, ReceviCallback> getReceivers() {
        return receivers;
    }
}
