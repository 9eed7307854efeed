/*
 * Manages one Bluetooth LE link to a peripheral that exposes the Nordic UART service: it scans,
 * connects by address, enables notifications on the TX characteristic and writes to the RX
 * characteristic in 20-byte chunks. initialize must succeed first, because connect and startScan
 * rely on the adapter it stores. The GATT callback reports each connection change to the
 * StatusListener, starts service discovery and then enables notifications. Each notification is
 * broadcast as an Intent, passed to the RawDataListener and scanned for a fixed 9-byte frame,
 * whose value byte reaches the RssiCallback on the main thread. The volatile readDone and
 * writeDone flags link the asynchronous callbacks to the blocking writeRXCharacteristic and
 * getHardwareVersion calls.
 */
package com.rscja.deviceapi.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.DeviceFoundCallback;
import com.rscja.deviceapi.interfaces.RssiCallback;
import com.rscja.deviceapi.interfaces.StatusListener;

import common.utils.tools.Logger;
import common.utils.tools.HexUtil;

import java.util.Arrays;
import java.util.UUID;

@SuppressLint("NewApi")
public class BleService {
    /**
     * Standard client characteristic configuration descriptor; enableTXNotification writes the
     * enable value into it on the TX characteristic.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Looked up by both writeRXCharacteristic and enableTXNotification; if the peripheral lacks
     * it, writes fail and notification setup reports a disconnect.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Characteristic the app writes to, in chunks of at most 20 bytes.
     */
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Characteristic the peripheral notifies on; only its values are passed to handleIncomingData
     * and put into the broadcast extra.
     */
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Looked up by getHardwareVersion, which polls for this service before reading the firmware
     * version characteristic.
     */
    public static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID GENERIC_ACCESS_UUID = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    static final UUID DEVICE_NAME_UUID = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    static final UUID MODEL_HARDWARE = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_VERSION_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    static final UUID VERSION_HARDWARE = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    private BluetoothManager bluetoothManager;
    /**
     * Null until initialize succeeds; connect, startScan, stopScan and disconnect all check it.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Address of the GATT held in bluetoothGatt; connect reuses that GATT only when the requested
     * address matches, and close clears it.
     */
    private String deviceAddress;
    private BluetoothGatt bluetoothGatt;
    /**
     * Written from the caller's thread and from the GATT callback, hence volatile;
     * writeRXCharacteristic and getHardwareVersion proceed only when it is CONNECTED.
     */
    private volatile ConnectionStatus connectionState = ConnectionStatus.DISCONNECTED;

    /**
     * Replaced on every connect call; receives CONNECTED and DISCONNECTED from the GATT callback
     * and DISCONNECTED from notifyDisconnect.
     */
    StatusListener<BluetoothDevice> connectionListener = null;
    private DeviceFoundCallback scanListener = null;
    /**
     * Receives, through onRssi, the value byte that handleFrame extracts from a matched frame.
     */
    private RssiCallback messageCallback = null;
    private Context context = null;
    private RawDataListener rawDataListener = null;

    /**
     * Bound to the main looper so the frame value found while handling a GATT callback reaches
     * messageCallback on the main thread; message code 0 is the only one acted on.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0 && messageCallback != null) {
                messageCallback.onRssi(msg.arg1);
            }
        }
    };

    /**
     * Used when the expected service or characteristic is missing: it asks the stack to
     * disconnect, then reports DISCONNECTED at once, and both callers pass a null device. The GATT
     * stays open until the disconnected-state callback closes it.
     */
    private void notifyDisconnect(BluetoothDevice device) {
        disconnect();
        if (connectionListener != null) {
            connectionListener.onStatusChanged(ConnectionStatus.DISCONNECTED, device);
        }
    }

    private void deliverScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (scanListener != null) {
            scanListener.onDeviceFound(device, rssi, scanRecord);
        }
    }

    private void notifyConnectionState(ConnectionStatus status, BluetoothDevice device) {
        if (connectionListener != null) {
            connectionListener.onStatusChanged(status, device);
        }
        // Listeners are told first, then the GATT is closed on disconnect. After this, connect
        // cannot reuse the old GATT object.
        if (status == ConnectionStatus.DISCONNECTED) {
            Logger.debug("BLEService", "连接断开");
            close();
        } else {
            Logger.debug("BLEService", "连接成功");
        }
    }

    private void logDebug(String info) {

    }

    /**
     * Sends one broadcast for every read or notification, whatever the characteristic. Only TX
     * values get the data extra and go through handleIncomingData, so a firmware version read
     * produces a broadcast with no extra. Broadcasts are skipped while context is null, that is,
     * before initialize.
     */
    private void broadcastCharacteristic(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
            intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", characteristic.getValue());
            handleIncomingData(characteristic.getValue());
        }
        if (this.context != null) {
            this.context.sendBroadcast(intent);
        }
    }

    /**
     * Runs a state machine over a 9-byte window: a start pair of 200,140 or 165,90, then 0, 9,
     * 230, a value byte of 1 or 2, a checksum, then 13,10. Any mismatch returns to state 0 without
     * retrying that byte as a start byte. Because the caller passes exactly 9 bytes, a frame
     * matches only when it begins at index 0.
     */
    private boolean handleFrame(byte[] data) {
        if (data == null) {
            return false;
        }

        int checkSum = 0;
        int state = 0;
        byte batLevel = 0;
        int i = 0;
        while (i < data.length) {
            int c = data[i] & 0xff;
            switch (state) {
                case 0:
                    state = c == 200 ? 1 : 0;
                    if (state == 0) {
                        state = c == 165 ? 11 : 0;
                    }
                    break;
                case 1:
                    state = c == 140 ? 2 : 0;
                    break;
                case 2:
                    state = c == 0 ? 3 : 0;
                    break;
                case 3:
                    state = c == 9 ? 4 : 0;
                    break;
                case 4:
                    state = c == 230 ? 5 : 0;
                    break;
                case 5:
                    state = (c == 1 || c == 2) ? 6 : 0;
                    batLevel = data[i];
                    break;
                case 6:
                    // The checksum is the XOR of 0, 9, 230 and the value byte. Since 9^230 is 239,
                    // value 1 needs checksum 238 and value 2 needs 237; for example
                    // 200,140,0,9,230,1,238,13,10 reaches state 9 and posts 1.
                    checkSum ^= 0;
                    checkSum ^= 9;
                    checkSum ^= 230;
                    checkSum ^= batLevel;
                    state = c == checkSum ? 7 : 0;
                    break;
                case 7:
                    state = c == 13 ? 8 : 0;
                    break;
                case 8:
                    state = c == 10 ? 9 : 0;
                    break;
                case 11:
                    state = c == 90 ? 2 : 0;
                    break;
                default:
                    break;
            }
            if (state == 9) {
                break;
            }
            i++;
        }
        // The value travels as arg1 to the main-thread handler; handleIncomingData ignores the
        // boolean result.
        if (state == 9) {
            Message msg = this.handler.obtainMessage();
            msg.what = 0;
            msg.arg1 = batLevel;
            this.handler.sendMessage(msg);
            return true;
        }
        return false;
    }

    /**
     * Last byte of the previous packet, so a 13 at its end followed by a 10 at the start of the
     * next packet still counts as a line end.
     */
    private byte lastByte = 0;
    /**
     * Sliding window of the most recent 9 received bytes, kept across packets so a frame split
     * between notifications is still found. frameBufferIndex counts filled slots and stays at 8
     * once the window is full.
     */
    byte[] frameBuffer = new byte[9];
    int frameBufferIndex = 0;

    /**
     * Handles each TX notification: it notes whether a 13,10 pair appears, feeds every byte
     * through the 9-byte window, then hands the packet to rawDataListener. A null or empty packet
     * changes no state.
     */
    private void handleIncomingData(byte[] data) {
        if (null == data || data.length <= 0) {
            return;
        }
        if(Logger.isDebug()) {
            String sData = "接收到的原始数据:" + HexUtil.bArr2Str(data, data.length);
            Logger.debug("BLEService", sData);
            logDebug(sData);
        }

        boolean flag=false;
        // Uses lastByte from the previous call, so this check must run before lastByte is
        // overwritten below.
        if (lastByte ==13 && data[0] == 10) {//连续值是\r\n
            flag=true;
        }
        lastByte = data[data.length - 1];//记录最后一个数据，防止数据被分开，出现下一包数据的第一个是是0A，上一包数据最后一个是0D
        for (int i = 0; i < data.length; i++) {
            // The bound keeps data[i+1] in range; a 13 in the last position is left for the next
            // packet's split check.
            if (i < data.length-1 && data[i] == 13 && data[i + 1] == 10) {//连续值是\r\n
                flag=true;
            }
            // Once 9 bytes are in, each new byte triggers a full-window check and then a shift
            // left by one. Starting from an empty window, bytes 1 to 8 only fill it, byte 9
            // triggers the first check, and every later byte ends a new candidate frame.
            frameBuffer[frameBufferIndex++] = data[i];
            if (frameBufferIndex >= 9) {
                frameBufferIndex = 8;
                handleFrame(frameBuffer);
                for (int n = 0; n < frameBuffer.length - 1; n++) {
                    frameBuffer[n] = frameBuffer[n + 1];
                }
            }
        }
        if(rawDataListener!=null){
            rawDataListener.onData(data,flag);
        }
    }

    /**
     * Returns at once when no GATT is held, so repeated calls after a disconnect do nothing.
     */
    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        Log.w("BLEService", "mBluetoothGatt closed");
        // Clearing the address makes the next connect build a new GATT instead of reconnecting
        // the closed one.
        deviceAddress = null;
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Drives the connection sequence of connected, service discovery and notification setup; read
     * and write completions set the flags polled by the blocking methods.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger.debug("BLEService", "onConnectionStateChange status=" + status + "  newState=" + newState);
            // Connecting starts service discovery, which leads to enableTXNotification in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = ConnectionStatus.CONNECTED;
                // The listener hears CONNECTED before services are discovered, so a write made
                // right after it can fail to find the RX service.
                notifyConnectionState(ConnectionStatus.CONNECTED, gatt.getDevice());
                bluetoothGatt.discoverServices();
                Logger.debug("BLEService", "Connected to GATT server.");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = ConnectionStatus.DISCONNECTED;
                notifyConnectionState(ConnectionStatus.DISCONNECTED, gatt.getDevice());
                // notifyConnectionState has already closed the GATT for this state, so this call
                // finds the field null and returns.
                close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Logger.debug("BLEService", "------------onServicesDiscovered---------------");

            // On any other status, notifications are never enabled and no data arrives.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.debug("BLEService", "mBluetoothGatt = " + bluetoothGatt);
                enableTXNotification();
            } else {
                Logger.debug("BLEService", "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Logger.debug("BLEService", "onCharacteristicRead status=" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastCharacteristic("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);

                // Set by any successful characteristic read, which getHardwareVersion polls; a
                // failed read leaves it false, and the poll issues the read again.
                readDone = true;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Logger.debug("BLEService", "onCharacteristicWrite status=" + status);
            super.onCharacteristicWrite(gatt, characteristic, status);

            // Set whatever the status, so a failed write still releases the wait in
            // writeRXCharacteristic before the next chunk.
            writeDone = true;
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Logger.debug("BLEService", "onCharacteristicChanged");
            broadcastCharacteristic("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Logger.debug("BLEService", "onDescriptorRead status=" + status);
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Logger.debug("BLEService", "onDescriptorWrite");
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Logger.debug("BLEService", "onReadRemoteRssi status=" + status);
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            Logger.debug("BLEService", "onReliableWriteCompleted");
            super.onReliableWriteCompleted(gatt, status);
        }

    };

    public void setMessageCallback(RssiCallback callback) {
        messageCallback = callback;
    }

    /**
     * Kept in one field because stopLeScan must receive the same callback object that startLeScan
     * got.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Logger.debug("BLEService", "onLeScan ok");
            BleService.this.deliverScanResult(device, rssi, scanRecord);
        }
    };

    /**
     * Without an adapter it only stores the listener; otherwise the scan runs until stopScan, with
     * results passed on by leScanCallback.
     */
    public void startScan(DeviceFoundCallback callback) {
        scanListener = callback;
        if (bluetoothAdapter != null) {
            Logger.debug("BLEService", "startBTScan begin");
            bluetoothAdapter.startLeScan(leScanCallback);
        }
    }

    public void setRawDataListener(RawDataListener rawDataListener) {
        this.rawDataListener = rawDataListener;
    }

    /**
     * isCompletePacket is the flag built by handleIncomingData: true when a 13,10 pair ends in
     * this buffer, including a pair split from the previous buffer.
     */
    public interface RawDataListener{
        void onData(byte[] buffer, boolean isCompletePacket);
    }

    /**
     * Must succeed before connect or startScan can do anything. Returns false for a null context
     * or when no Bluetooth manager or adapter is available.
     */
    public boolean initialize(Context ctx) {
        Logger.debug("BLEService", "初始化蓝牙服务initialize");
        if (ctx == null) {
            Logger.debug("BLEService", "初始化蓝牙服务initialize context==null");
            return false;
        }
        context = ctx;
        if (this.bluetoothManager == null) {
            // The manager is cached, but the adapter is fetched again on every call.
            this.bluetoothManager = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE));
            if (this.bluetoothManager == null) {
                Logger.error("BLEService", "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        if (this.bluetoothAdapter == null) {
            Logger.error("BLEService", "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Reuses the open GATT only for the same address; otherwise it closes any current GATT and
     * opens a new connection with autoConnect false. True means only that the attempt started, and
     * the outcome arrives through the listener, which is replaced even when the call returns
     * false.
     */
    public boolean connect(String address, StatusListener connectionListener) {
        Logger.debug("BLEService", "-----------开始连接----------------");
        this.connectionListener = connectionListener;

        Logger.debug("BLEService", "connect(final String address=" + address + ")");

        if ((this.bluetoothAdapter == null) || (address == null) || (address.isEmpty())) {
            Logger.debug("BLEService", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        if ((this.deviceAddress != null) && (address.equals(this.deviceAddress)) && (this.bluetoothGatt != null)) {
            Logger.debug("BLEService", "Trying to use an existing mBluetoothGatt for connection.");
            this.connectionState = ConnectionStatus.CONNECTING;
            if (this.bluetoothGatt.connect()) {
                return true;
            }
            return false;
        }

        // A GATT still open for another address is closed first, so it stops delivering callbacks.
        close();
        BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Logger.debug("BLEService", "Device not found.  Unable to connect.");
            return false;
        }
        this.connectionState = ConnectionStatus.CONNECTING;
        this.bluetoothGatt = device.connectGatt(this.context, false, this.gattCallback);
        Logger.debug("BLEService", "Trying to create a new connection.");
        // Stored only once the new GATT exists, pairing the two for the reuse check above.
        this.deviceAddress = address;
        return true;
    }
    /**
     * Completion flags, set from the GATT callback thread and polled by the blocking read and write
     * methods. writeDone is true while no write is pending.
     */
    public volatile boolean readDone = false;
    public volatile boolean writeDone = true;

    /**
     * Splits data into chunks of at most 20 bytes and queues them one after another, waiting
     * before each for the previous write to complete. errorInfo needs at least one slot; it is set
     * to an empty string and filled with a message on failure. synchronized keeps chunks from two
     * callers from interleaving.
     */
    public synchronized boolean writeRXCharacteristic(byte[] data, String[] errorInfo) {
        errorInfo[0] = "";
        if ((data == null) || (data.length == 0)) {
            Logger.debug("BLEService", "writeRXCharacteristic data=null");
            errorInfo[0] = "writeRXCharacteristic data=null";
            return false;
        }
        if(Logger.isDebug()) {
            String sData = "写入的原始数据 writeRXCharacteristic data=" + HexUtil.bArr2Str(data, data.length);
            Logger.debug("BLEService", sData);
            logDebug(sData);
        }
        if (this.connectionState != ConnectionStatus.CONNECTED) {
            errorInfo[0] = ("mConnectionState=" + this.connectionState);
            Logger.error("BLEService", "mConnectionState=" + this.connectionState);
            return false;
        }
        // Read once: the wait before each chunk gives close() time to null the field.
        BluetoothGatt gatt = this.bluetoothGatt;
        BluetoothGattService RxService = gatt.getService(SERVICE_UUID);
        boolean status = false;
        if (RxService == null) {
            Logger.error("BLEService", "BluetoothGattService == null");
            errorInfo[0] = "BluetoothGattService == null";
            return false;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
        if (RxChar == null) {
            Logger.error("BLEService", "BluetoothGattCharacteristic == null");
            errorInfo[0] = "BluetoothGattCharacteristic == null";
            // A missing RX characteristic is reported as a disconnect, whereas a missing service
            // only fails the call.
            notifyDisconnect(null);
            return false;
        }
        // Ceiling of length/20: 45 bytes give 2 + 1 = 3 chunks covering 0-20, 20-40 and 40-45,
        // while 40 bytes give exactly 2.
        int packCount=data.length / 20 + (data.length % 20 > 0 ? 1 : 0);
        for(int i=0;i<packCount;i++){
            byte[] buffer=(data.length<i*20+20)?Arrays.copyOfRange(data, i* 20, data.length):Arrays.copyOfRange(data, i*20, i*20+20);
            Logger.debug("BLEService", "分段写数据="+HexUtil.bArr2Str(buffer, buffer.length));
            RxChar.setValue(buffer);
            // Waits at most about 20 ms for onCharacteristicWrite to set writeDone for the previous
            // write, which may be the last chunk of the previous call. After the timeout the chunk
            // is written anyway.
            if(!writeDone) {//上一次写入（包括上一次调用的最后一段）完成前再写入会失败，所以每一段都要等待
                int k = 0;//最多等待约20ms，写入完成后就退出循环
                for (; k < 20; k++) {
                    if (writeDone) {
                        break;
                    }
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                Logger.debug("BLEService", "写入耗时:" + k);
            }
            // Cleared before the write, so the completion callback for this chunk is what releases
            // the next wait.
            writeDone = false;
            status=gatt.writeCharacteristic(RxChar);//异步操作
            // A refused write stops the loop, and errorInfo records i, the number of chunks queued
            // before this one; those chunks are not withdrawn.
            if(!status){
                errorInfo[0] = "写入数据失败,总次数" + packCount + " 完成次数:" + i;
                Logger.error("BLEService", errorInfo[0]);
                Logger.error("BLEService", "失败数据:"+HexUtil.bArr2Str(data, data.length));
                break;
            }
        }
        if(Logger.isDebug()) {
            Logger.debug("BLEService", "写入数据完成 write TXchar - status=" + status);
        }
        return status;
    }

    /**
     * Marks the state DISCONNECTED at once but keeps the GATT open until onConnectionStateChange
     * reports the disconnected state.
     */
    public void disconnect() {
        if ((this.bluetoothAdapter == null) || (this.bluetoothGatt == null)) {
            Log.w("BLEService", "BluetoothAdapter not initialized");
            return;
        }
        this.bluetoothGatt.disconnect();
        this.connectionState = ConnectionStatus.DISCONNECTED;
    }

    /**
     * Both steps are needed: setCharacteristicNotification enables delivery to
     * onCharacteristicChanged, and writing the enable value into the configuration descriptor
     * makes the peripheral send notifications. A missing service or TX characteristic is reported
     * as a disconnect.
     */
    public void enableTXNotification() {
        Logger.debug("BLEService", "enableTXNotification");
        BluetoothGattService RxService = this.bluetoothGatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic TXChar;
        if (RxService == null) {
            notifyDisconnect(null);
            return;
        }
        TXChar = RxService.getCharacteristic(TX_CHAR_UUID);
        if (TXChar == null) {
            notifyDisconnect(null);
            return;
        }
        this.bluetoothGatt.setCharacteristicNotification(TXChar, true);

        BluetoothGattDescriptor descriptor = TXChar.getDescriptor(CLIENT_CONFIG_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        this.bluetoothGatt.writeDescriptor(descriptor);
    }

    public ConnectionStatus getConnectionState() {
        return this.connectionState;
    }

    /**
     * Blocks the calling thread: it polls up to 12 times, 50 ms apart, for the device information
     * service, then reads the firmware version characteristic and waits for readDone. Returns null
     * when not connected or when the service or characteristic is missing.
     */
    public String getHardwareVersion() {
        Logger.debug("BLEService", "........getHardwareVersion..........");
        if (connectionState == ConnectionStatus.CONNECTED){
            int k=0;
            BluetoothGattService bluetoothGattService = null;
            for(;k<12;k++){
                bluetoothGattService = bluetoothGatt.getService(DEVICE_INFO_SERVICE_UUID);
                if(bluetoothGattService!=null){
                    break;
                }
                Logger.error("BLEService", "RxService==null k="+k);
                SystemClock.sleep(50);
                continue;
            }
            if(bluetoothGattService==null ){
                Logger.error("BLEService", "2 RxService==null");
                return null;
            }
            BluetoothGattCharacteristic characteristic = bluetoothGattService.getCharacteristic(FIRMWARE_VERSION_UUID);
            if(characteristic==null){
                Logger.error("BLEService", "RxService.getCharacteristic(VERSION_FIRMWARE_UUID) ==null");
                return  null;
            }else{
                // readDone is also set by any other successful characteristic read, so it is
                // cleared right before this read starts.
                readDone=false;
                k=0;
                // The read is issued at k of 0, 5 and 10, each followed by a 100 ms sleep, and
                // each pass sleeps another 50 ms, so the wait is at most 15*50 + 3*100 = 1050 ms.
                for(;k<15;k++){
                    if(k%5==0) {
                        bluetoothGatt.readCharacteristic(characteristic);
                        SystemClock.sleep(100);
                    }
                    if(readDone){
                        break;
                    }
                    SystemClock.sleep(50);
                    Logger.debug("BLEService", "获取蓝牙主板版本 k="+k);
                }
                // Taken after the loop, whether it ended on readDone or ran out of passes; the
                // characteristic's current value is decoded as a string from offset 0.
                String firm=characteristic.getStringValue(0);
                Logger.debug("BLEService", "........getVersion..........firm="+firm);
                return firm;
            }
        }
        return  null;
    }

    /**
     * Passes the same callback object that startScan registered; without an adapter it does
     * nothing.
     */
    public void stopScan() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }
}
