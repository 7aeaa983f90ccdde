/*
 * Each constant holds one mutable float shared across the whole process, so a read returns the
 * last value set on that constant.
 */
package com.ixreno.mylibrary.interfaces;

/**
 * The tare mode of a frame: a weighed tare or a preset (digit) tare, carrying its value.
 */
public enum PeelMode {
    WeightPell,
    DigitPell;

    private float data;

    public void setData(float data) {
        this.data = data;
    }

    public float getData() {
        return data;
    }
}
