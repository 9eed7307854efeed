/*
 * Scans with its own BleService, separate from the app's facade, and shows each found reader as a
 * row. Scan results are moved onto the UI thread before they touch the adapter, and the scan is
 * stopped when the screen is destroyed.
 */
package com.selvovan.kedu;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rscja.deviceapi.ble.BleService;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the readers that a BLE scan finds, each once, and returns the tapped one's address under
 * BluetoothDevice.EXTRA_DEVICE with RESULT_OK.
 */
public class DeviceListActivity extends Activity {
    private final BleService bleService = new BleService();
    /**
     * Kept parallel to the adapter's rows, so a tapped position indexes the matching address.
     */
    private final List<String> addresses = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, addresses.get(position)));
            finish();
        });
        setContentView(listView);
        // If initialize fails, no scan runs and the list stays empty.
        if (bleService.initialize(this)) {
            bleService.startScan((device, rssi, data) -> runOnUiThread(() -> addDevice(device)));
        }
    }

    private void addDevice(BluetoothDevice device) {
        // A device reported again by the scan is skipped by its address.
        if (!addresses.contains(device.getAddress())) {
            addresses.add(device.getAddress());
            adapter.add(device.getName() + "\n" + device.getAddress());
        }
    }

    @Override
    protected void onDestroy() {
        bleService.stopScan();
        super.onDestroy();
    }
}
