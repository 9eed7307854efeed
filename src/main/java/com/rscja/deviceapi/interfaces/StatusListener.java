/*
 * Listener told of connection status changes with a payload of type T; BleReader implements it
 * raw.
 */
package com.rscja.deviceapi.interfaces;

public interface StatusListener<T> {
    void onStatusChanged(ConnectionStatus connectionStatus, T t);
}
