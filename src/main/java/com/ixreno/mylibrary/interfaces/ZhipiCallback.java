/*
 * Settled through commandReply like the tare callbacks; ok carries no values.
 */
package com.ixreno.mylibrary.interfaces;

public interface ZhipiCallback {
    void ok(Object... values);

    void err(int errcode);
}
