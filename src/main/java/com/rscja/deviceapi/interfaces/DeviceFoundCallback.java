/*
 * Callback receiving a found Bluetooth device with its signal strength and a byte array.
 */
package com.rscja.deviceapi.interfaces;

import android.bluetooth.BluetoothDevice;

public interface DeviceFoundCallback {
    void onDeviceFound(BluetoothDevice bluetoothDevice, int rssi, byte[] data);
}
