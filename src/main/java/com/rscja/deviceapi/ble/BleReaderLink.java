package com.rscja.deviceapi.ble;

import com.rscja.deviceapi.DefaultUhfProtocol;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.KeyEventCallback;
import com.rscja.deviceapi.interfaces.ReaderLink;

import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The ReaderLink over a BleService: commands go out through writeRXCharacteristic, and every
 * packet that comes in goes to the data callback, to a waiting readBuffer, and, when it holds the
 * trigger frame, to the key listener.
 */
public class BleReaderLink implements ReaderLink, BleService.RawDataListener {
    private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)");

    private final BleService service;
    private final ByteArrayOutputStream reply = new ByteArrayOutputStream();
    private boolean awaitingReply = false;
    private boolean replyComplete = false;
    private volatile DataCallback dataCallback = null;
    private volatile KeyEventCallback keyListener = null;
    private volatile int[] version = null;

    public BleReaderLink(BleService service) {
        this.service = service;
        service.setRawDataListener(this);
    }

    /**
     * Forgets the firmware version, so that the next connection reads it again.
     */
    public void reset() {
        version = null;
    }

    public void setKeyListener(KeyEventCallback keyListener) {
        this.keyListener = keyListener;
    }

    @Override
    public boolean sendCommand(byte[] bytes) {
        return service.writeRXCharacteristic(bytes, new String[1]);
    }

    /**
     * Sends bytes and waits up to timeoutMs for a complete reply; null on time-out.
     */
    @Override
    public synchronized byte[] readBuffer(byte[] bytes, int timeoutMs) {
        reply.reset();
        replyComplete = false;
        awaitingReply = true;
        try {
            if (!sendCommand(bytes)) {
                return null;
            }
            long end = System.currentTimeMillis() + timeoutMs;
            long left = timeoutMs;
            while (!replyComplete && left > 0) {
                wait(left);
                left = end - System.currentTimeMillis();
            }
            return replyComplete ? reply.toByteArray() : null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            awaitingReply = false;
        }
    }

    /**
     * The firmware version as {major, minor}, read once per connection; null until it can be read.
     */
    @Override
    public int[] getFirmwareVersion() {
        if (version == null && service.getConnectionState() == ConnectionStatus.CONNECTED) {
            String firmware = service.getHardwareVersion();
            Matcher m = VERSION.matcher(firmware == null ? "" : firmware);
            if (m.find()) {
                version = new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
            }
        }
        return version;
    }

    @Override
    public void setDataCallback(DataCallback callback) {
        this.dataCallback = callback;
    }

    @Override
    public void onData(byte[] buffer, boolean isCompletePacket) {
        synchronized (this) {
            if (awaitingReply) {
                reply.write(buffer, 0, buffer.length);
                if (isCompletePacket) {
                    replyComplete = true;
                    notifyAll();
                }
            }
        }
        DataCallback callback = dataCallback;
        if (callback != null) {
            callback.onData(buffer);
        }
        KeyEventCallback listener = keyListener;
        int keycode = DefaultUhfProtocol.getInstance().parseKeyCode(buffer);
        if (listener != null && keycode >= 0) {
            listener.onKeyDown(keycode);
        }
    }
}
