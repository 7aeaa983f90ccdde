/*
 * Four sleep levels, each carrying a command string from Commands.OrderStrings that getOrder
 * returns; LScaleHelper.setSleepLevel passes them to the controller.
 */
package com.ixreno.mylibrary.interfaces;

import app.ble.protocol.Commands;

public enum SleepLevel {
    LEVEL1(Commands.OrderStrings.SLEEP_1),
    LEVEL2(Commands.OrderStrings.SLEEP_2),
    LEVEL3(Commands.OrderStrings.SLEEP_3),
    LEVEL4(Commands.OrderStrings.SLEEP_4);

    private final String order;

    SleepLevel(String order) {
        this.order = order;
    }

    public String getOrder() {
        return order;
    }
}
