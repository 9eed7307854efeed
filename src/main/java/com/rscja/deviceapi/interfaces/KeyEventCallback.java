/*
 * Receives the key code (0 to 255) carried by a reader's trigger frame.
 */
package com.rscja.deviceapi.interfaces;

public interface KeyEventCallback {
    void onKeyDown(int keycode);
}
