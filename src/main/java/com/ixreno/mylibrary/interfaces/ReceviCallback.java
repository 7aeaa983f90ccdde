/*
 * Receives raw byte arrays, so any decoding is the receiver's job.
 */
package com.ixreno.mylibrary.interfaces;

/**
 * Gets every notification the scale sends, and every RSSI reading.
 */
public interface ReceviCallback {
    void onRecive(byte[] data);

    void onRssi(int rssis);
}
