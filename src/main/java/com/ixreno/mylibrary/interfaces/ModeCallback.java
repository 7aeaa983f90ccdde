/*
 * Settled from its own two-reply table, so err only ever receives 0.
 */
package com.ixreno.mylibrary.interfaces;

public interface ModeCallback {
    void ok(Object... values);

    void err(int errcode);
}
