/*
 * One method only, so a lambda can serve as the clearing action.
 */
package app.ble.presenter;

/**
 * Called once a pending request has been settled, to clear it.
 */
public interface CloseListener {
    void close();
}
