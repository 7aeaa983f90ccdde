/*
 * onFailed gets a code, such as 1 when the adapter is off, per the manager test.
 */
package com.ixreno.mylibrary.interfaces;

public interface WriteCallback {
    void onSuccess();

    void onFailed(int code);
}
