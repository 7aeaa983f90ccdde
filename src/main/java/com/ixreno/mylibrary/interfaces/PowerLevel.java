/*
 * Four power levels, each carrying a command string from Commands.OrderStrings that getOrder
 * returns; LScaleHelper.setPowerLevel passes them to the controller.
 */
package com.ixreno.mylibrary.interfaces;

import app.ble.protocol.Commands;

public enum PowerLevel {
    LEVEL1(Commands.OrderStrings.POWER_1),
    LEVEL2(Commands.OrderStrings.POWER_2),
    LEVEL3(Commands.OrderStrings.POWER_3),
    LEVEL4(Commands.OrderStrings.POWER_4);

    private final String order;

    PowerLevel(String order) {
        this.order = order;
    }

    public String getOrder() {
        return order;
    }
}
