/*
 * Weight frames and RSSI readings come through separate methods, so one listener serves both; the
 * example prints each as it arrives.
 */
package com.ixreno.mylibrary.interfaces;

import java.math.BigDecimal;

public interface WeightUpdateCallback {
    /**
     * weight is null after a disconnect; unitType is 4..7 as the frame's unit mark gives it.
     */
    void onWeightUpdate(BigDecimal weight, boolean stable, boolean zero, boolean flagB, PeelMode peelMode,
            int unitType, boolean unitFlag);

    void onrssi(int rssi);
}
