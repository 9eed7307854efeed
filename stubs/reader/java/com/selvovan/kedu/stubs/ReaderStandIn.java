/*
 * Stand-in for the Bluetooth LE UHF RFID reader, on Robolectric's Bluetooth shadows. It is
 * announced to LE scans, takes a GATT connection with the UART service and the device-information
 * service, and answers the reader's commands with frames built from the EPCs in its field. It
 * reads and builds the frame of shared/BRIEF.md itself: A5 5A, a 2-byte length of the whole frame,
 * the command, data, an XOR checksum from the length through the data, 0D 0A.
 */
package com.selvovan.kedu.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class ReaderStandIn {
    static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID FIRMWARE = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final Handler radio;
    private final List<String> field = new ArrayList<>();
    private final Set<Integer> lostReplies = new HashSet<>();
    private final Map<Integer, Integer> fetches = new ConcurrentHashMap<>();
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private String firmware = "V2.20";
    private volatile boolean connected = false;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback host;
    private volatile BluetoothGattCharacteristic tx;

    public ReaderStandIn(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        HandlerThread thread = new HandlerThread("reader " + address);
        thread.start();
        radio = new Handler(thread.getLooper());
    }

    public String getAddress() {
        return device.getAddress();
    }

    /**
     * In range, a GATT connection succeeds a moment after it is asked for; out of range, it fails
     * at once with status 133.
     */
    public void setInRange(boolean inRange) {
        shadowOf(device).setGattConnectionInterceptor(inRange ? this::accept : gatt ->
                shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
    }

    /**
     * The firmware version that the device-information service reports; below 2.20 tags go out in
     * the legacy layout.
     */
    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public synchronized void setField(String... epcs) {
        field.clear();
        field.addAll(Arrays.asList(epcs));
    }

    /**
     * The first reply to the fetch with this sequence is lost on the air.
     */
    public synchronized void loseReply(int seq) {
        lostReplies.add(seq);
    }

    public int fetchCount(int seq) {
        return fetches.getOrDefault(seq, 0);
    }

    /**
     * Tells every LE scan running on the default adapter about this reader.
     */
    public void announce() {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    public void pressTrigger() {
        send(frame(0xE8, (byte) 0x01));
    }

    public void sendBattery(int level) {
        send(frame(0xE6, (byte) level));
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService uart = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(rx);
        uart.addCharacteristic(notify);
        BluetoothGattService info = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic version = new BluetoothGattCharacteristic(FIRMWARE,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        version.setValue(firmware);
        info.addCharacteristic(version);
        shadow.addDiscoverableService(uart);
        shadow.addDiscoverableService(info);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback hostCallback = shadow.getGattCallback();
        this.gatt = gatt;
        this.host = hostCallback;
        this.tx = notify;
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                connected = newState == BluetoothProfile.STATE_CONNECTED;
                hostCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                hostCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                hostCallback.onCharacteristicRead(g, c, status);
            }

            /**
             * The stack takes one write at a time: until the reader acknowledges this one, 2 ms
             * later from its own thread, the next write is refused as busy.
             */
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                shadow.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
                byte[] value = c.getValue();
                radio.post(() -> {
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        return;
                    }
                    shadow.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
                    hostCallback.onCharacteristicWrite(g, c, status);
                    if (RX.equals(c.getUuid())) {
                        receive(value);
                    }
                });
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                hostCallback.onDescriptorWrite(g, d, status);
            }
        });
        // The link comes up 50 ms after the request, long after connectGatt has returned, unless
        // the app has closed that GATT by then.
        radio.post(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            if (shadow.isClosed()) {
                return;
            }
            shadow.notifyConnection(device.getAddress());
        });
    }

    /**
     * Gathers written chunks into frames and answers each whole one.
     */
    private synchronized void receive(byte[] chunk) {
        incoming.write(chunk, 0, chunk.length);
        byte[] buf = incoming.toByteArray();
        int start = 0;
        while (buf.length - start >= 8) {
            if ((buf[start] & 0xff) != 0xA5 || (buf[start + 1] & 0xff) != 0x5A) {
                start++;
                continue;
            }
            int len = ((buf[start + 2] & 0xff) << 8) | (buf[start + 3] & 0xff);
            if (len < 8 || buf.length - start < len) {
                break;
            }
            answer(Arrays.copyOfRange(buf, start, start + len));
            start += len;
        }
        incoming.reset();
        incoming.write(buf, start, buf.length - start);
    }

    private void answer(byte[] command) {
        switch (command[4] & 0xff) {
            case 0x82:
                send(frame(0x83, (byte) 0x01));
                break;
            case 0x8C:
                send(frame(0x8D, (byte) 0x01));
                break;
            case 0x8A:
                send(frame(0x8B, tags(false)));
                break;
            case 0xE0:
                int seq = ((command[5] & 0xff) << 8) | (command[6] & 0xff);
                fetches.merge(seq, 1, Integer::sum);
                if (lostReplies.remove(seq)) {
                    break;
                }
                if (field.isEmpty()) {
                    send(frame(0xE1, (byte) 0, (byte) 0));
                } else {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    data.write(seq >> 8);
                    data.write(seq);
                    data.writeBytes(tags(legacyFirmware()));
                    send(frame(0xE1, data.toByteArray()));
                }
                break;
            default:
                break;
        }
    }

    private boolean legacyFirmware() {
        String[] parts = firmware.replaceAll("[^0-9.]", "").split("\\.");
        return Integer.parseInt(parts[0]) < 2 || (Integer.parseInt(parts[0]) == 2 && Integer.parseInt(parts[1]) < 20);
    }

    /**
     * The field's tags: PC, EPC and an RSSI of -55.0 dBm each, or in the legacy layout a length
     * byte and the EPC.
     */
    private byte[] tags(boolean legacy) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String epc : field) {
            byte[] bytes = new byte[epc.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(epc.substring(2 * i, 2 * i + 2), 16);
            }
            if (legacy) {
                out.write(bytes.length);
                out.write(bytes, 0, bytes.length);
            } else {
                out.write((bytes.length / 2) << 3);
                out.write(0);
                out.write(bytes, 0, bytes.length);
                out.write(-550 >> 8);
                out.write(-550 & 0xff);
            }
        }
        return out.toByteArray();
    }

    private static byte[] frame(int cmd, byte... data) {
        int len = data.length + 8;
        byte[] frame = new byte[len];
        frame[0] = (byte) 0xA5;
        frame[1] = (byte) 0x5A;
        frame[2] = (byte) (len >> 8);
        frame[3] = (byte) len;
        frame[4] = (byte) cmd;
        int sum = frame[2] ^ frame[3] ^ frame[4];
        for (int i = 0; i < data.length; i++) {
            frame[5 + i] = data[i];
            sum ^= data[i];
        }
        frame[len - 3] = (byte) sum;
        frame[len - 2] = 0x0D;
        frame[len - 1] = 0x0A;
        return frame;
    }

    /**
     * Notifies the frame on TX in chunks of at most 20 bytes, from the reader's own thread; nothing
     * reaches a GATT that the app has closed.
     */
    private void send(byte[] frame) {
        radio.post(() -> {
            if (!connected || shadowOf(gatt).isClosed()) {
                return;
            }
            for (int i = 0; i < frame.length; i += 20) {
                tx.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
                host.onCharacteristicChanged(gatt, tx);
            }
        });
    }
}
