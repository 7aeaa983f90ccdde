/*
 * Settled once through commandReply: ok on success, or err with the scale's digit.
 */
package com.ixreno.mylibrary.interfaces;

public interface ClearPeelCallback {
    void ok(Object... values);

    void err(int errcode);
}
