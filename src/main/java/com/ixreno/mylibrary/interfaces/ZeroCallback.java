/*
 * ok comes with no values; a reply to another request's type leaves it pending.
 */
package com.ixreno.mylibrary.interfaces;

public interface ZeroCallback {
    void ok(Object... values);

    void err(int errcode);
}
