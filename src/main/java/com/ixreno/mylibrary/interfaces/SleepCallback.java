/*
 * Uses the shared command table, so err gets a digit from 0 to 6.
 */
package com.ixreno.mylibrary.interfaces;

public interface SleepCallback {
    void ok(Object... values);

    void err(int errcode);
}
