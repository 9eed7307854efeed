package com.rscja.deviceapi.interfaces;

public interface ReaderLink {
    boolean sendCommand(byte[] bytes);

    /**
     * BleReader passes its timeout in milliseconds as size.
     */
    byte[] readBuffer(byte[] bytes, int size);

    int[] getPorts();

    void setDataCallback(DataCallback callback);

    public interface DataCallback {
        void onData(byte[] data);
    }
}
