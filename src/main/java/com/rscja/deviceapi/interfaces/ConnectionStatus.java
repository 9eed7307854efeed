/*
 * Three link states; BleReader clears its running flag on DISCONNECTED only.
 */
package com.rscja.deviceapi.interfaces;

public enum ConnectionStatus {
    CONNECTED,
    DISCONNECTED,
    CONNECTING;
    private ConnectionStatus() {
    }
}
