/*
 * Shares commandReply with zero and tare, so err receives a digit from 0 to 6.
 */
package com.ixreno.mylibrary.interfaces;

public interface PeelCallback {
    void ok(Object... values);

    void err(int errcode);
}
