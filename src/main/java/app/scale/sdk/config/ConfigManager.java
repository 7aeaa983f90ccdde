/*
 * A lazily created, process-wide holder for one flag; autoConnect starts false and keeps whatever
 * was last set, since nothing here resets it.
 */
package app.scale.sdk.config;

public class ConfigManager {

    private static ConfigManager instance;

    private boolean autoConnect = false;

    private ConfigManager() {}

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }
}
