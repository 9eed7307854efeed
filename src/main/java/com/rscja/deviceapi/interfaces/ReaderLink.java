/*
 * Byte transport to a reader: commands, command-and-wait reads with a millisecond timeout,
 * firmware version, and a push callback for incoming data.
 */
package com.rscja.deviceapi.interfaces;

public interface ReaderLink {
    boolean sendCommand(byte[] bytes);

    byte[] readBuffer(byte[] bytes, int timeoutMs);

    int[] getFirmwareVersion();

    void setDataCallback(DataCallback callback);

    public interface DataCallback {
        void onData(byte[] data);
    }
}
