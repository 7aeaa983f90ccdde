/*
 * The states a connection attempt can be in, including its failure kinds.
 */
package app.ble.config;

public enum ConnectState {
    CONNECT_INIT,
    CONNECT_PROCESS,
    CONNECT_SUCCESS,
    CONNECT_FAILURE,
    CONNECT_TIMEOUT,
    CONNECT_DISCONNECT
}
