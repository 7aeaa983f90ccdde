/*
 * SenderRegistry calls ok with no values, or err with the scale's error digit.
 */
package com.ixreno.mylibrary.interfaces;

public interface PowerCallback {
    void ok(Object... values);

    void err(int errcode);
}
