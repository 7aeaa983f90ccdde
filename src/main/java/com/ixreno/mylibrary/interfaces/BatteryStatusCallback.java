/*
 * A single-method listener; percent arrives as text and volts as a number.
 */
package com.ixreno.mylibrary.interfaces;

public interface BatteryStatusCallback {
    /**
     * percent is the averaged charge, 0..100; volts the latest reading, e.g. 3.98.
     */
    void callback(boolean stable, String percent, double volts);
}
