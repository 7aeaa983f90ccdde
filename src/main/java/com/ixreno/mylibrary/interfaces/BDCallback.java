/*
 * A single-method listener, so a lambda can be passed, as the example does.
 */
package com.ixreno.mylibrary.interfaces;

/**
 * Gets each frame as the scale sent it, before any parsing.
 */
public interface BDCallback {
    void call(String data);
}
