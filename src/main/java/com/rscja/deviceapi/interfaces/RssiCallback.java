/*
 * Callback that receives one signal strength reading as an int.
 */
package com.rscja.deviceapi.interfaces;

public interface RssiCallback {
    void onRssi(int rssi);
}
