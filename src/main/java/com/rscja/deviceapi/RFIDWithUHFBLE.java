/*
 * Joins one Bluetooth LE connection to both reader classes and gives the app one object for
 * connecting, inventory and the trigger. The constructor points BleUhfReader and BleReader at the
 * same BleReaderLink, so both send and receive over the one BleService this facade owns. Each
 * connect first clears the link's cached firmware version, and status changes are fanned out to
 * both readers before the caller's listener.
 */
package com.rscja.deviceapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.rscja.deviceapi.ble.BleReaderLink;
import com.rscja.deviceapi.ble.BleService;
import com.rscja.deviceapi.entity.TagInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.KeyEventCallback;
import com.rscja.deviceapi.interfaces.StatusListener;
import com.rscja.deviceapi.uhfble.BleReader;
import com.rscja.deviceapi.uhfble.BleUhfReader;

import java.util.List;

/**
 * The UHF reader over Bluetooth LE as the app sees it: the link (BleService) joined with the
 * streaming inventory (BleUhfReader).
 */
public class RFIDWithUHFBLE {
    /**
     * Created on first use by getInstance and kept for the life of the process.
     */
    private static RFIDWithUHFBLE instance;

    /**
     * Owned by this facade; the link registers itself as this service's raw data listener when it
     * is built.
     */
    private final BleService bleService = new BleService();
    private final BleReaderLink link = new BleReaderLink(bleService);
    private final BleUhfReader uhfReader = BleUhfReader.getInstance();

    private RFIDWithUHFBLE() {
        uhfReader.setDataChannel(link);
        BleReader.getInstance().setTransport(link);
    }

    /**
     * Synchronized so that concurrent first calls build only one facade, and with it only one
     * BleService.
     */
    public static synchronized RFIDWithUHFBLE getInstance() {
        if (instance == null) {
            instance = new RFIDWithUHFBLE();
        }
        return instance;
    }

    public boolean init(Context context) {
        return bleService.initialize(context);
    }

    /**
     * Both readers hear the connection status before the caller does, so their threads end on
     * DISCONNECTED.
     */
    public void connect(String address, StatusListener<Object> listener) {
        // Without this, a reconnect would keep the firmware version read from the previous reader.
        link.reset();
        bleService.connect(address, new StatusListener<Object>() {
            @Override
            public void onStatusChanged(ConnectionStatus status, Object device) {
                uhfReader.onStatusChanged(status, device);
                BleReader.getInstance().onStatusChanged(status, device);
                listener.onStatusChanged(status, device);
            }
        });
    }

    public boolean startInventoryTag() {
        return uhfReader.start();
    }

    public boolean stopInventory() {
        return uhfReader.stop();
    }

    public List<TagInfo> readTagFromBufferList() {
        return uhfReader.getTags();
    }

    public ConnectionStatus getConnectStatus() {
        return bleService.getConnectionState();
    }

    public void disconnect() {
        bleService.disconnect();
    }

    /**
     * Unlike disconnect, this also closes the service.
     */
    public void free() {
        bleService.disconnect();
        bleService.close();
    }

    /**
     * The reader's trigger reaches the callback on the main thread.
     */
    public void setKeyEventCallback(KeyEventCallback callback) {
        // The link calls its listener on the thread that delivered the packet; posting through a
        // main-looper Handler moves each key press onto the main thread.
        link.setKeyListener(keycode -> new Handler(Looper.getMainLooper()).post(() -> callback.onKeyDown(keycode)));
    }
}
