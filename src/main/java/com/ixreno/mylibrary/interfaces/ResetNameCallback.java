/*
 * Settled only by the rename's final reply; err receives 0, 3 or 4.
 */
package com.ixreno.mylibrary.interfaces;

public interface ResetNameCallback {
    void ok(Object... values);

    void err(int errcode);
}
