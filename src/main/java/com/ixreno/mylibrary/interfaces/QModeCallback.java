/*
 * CallbackRegistry calls ok with the mode, 0 or 1, as its only value, and never calls err.
 */
package com.ixreno.mylibrary.interfaces;

public interface QModeCallback {
    void ok(Object... values);

    void err(int errcode);
}
