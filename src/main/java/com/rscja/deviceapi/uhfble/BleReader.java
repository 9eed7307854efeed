/*
 * Drives a tag reader over a ReaderLink as a process-wide singleton. The constructor picks a
 * ProtocolCodec from the static mode, and start, stop and getTags ask that codec for command bytes
 * and send them through transceive. transceive returns null while no transport is set. getTags
 * parses the reply into tags. The running flag is set by start and cleared by stop or by a
 * DISCONNECTED status.
 */
package com.rscja.deviceapi.uhfble;

import android.text.TextUtils;
import android.util.Log;

import com.rscja.deviceapi.AlternateUhfProtocol;
import com.rscja.deviceapi.DefaultUhfProtocol;
import com.rscja.deviceapi.entity.TagInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ProtocolCodec;
import com.rscja.deviceapi.interfaces.ReaderApi;
import com.rscja.deviceapi.interfaces.ReaderLink;
import com.rscja.deviceapi.interfaces.StatusListener;

import common.utils.tools.Logger;
import common.utils.tools.HexUtil;

import java.util.List;

public class BleReader implements ReaderApi, StatusListener {
    private static BleReader instance;
    static ReaderLink transport;
    /**
     * Assigned only in the constructor, so the codec stays fixed for the singleton's lifetime.
     */
    protected ProtocolCodec codec = null;
    private boolean running = false;
    // Read once when the singleton is created; 1 selects the alternate protocol codec.
    public static int mode;

    private BleReader() {
        if (mode == 1) {
            this.codec = AlternateUhfProtocol.getInstance();
        } else {
            this.codec = DefaultUhfProtocol.getInstance();
        }
    }

    /**
     * The null check and creation both run under the class lock, so concurrent first callers get
     * one shared instance.
     */
    public static BleReader getInstance() {
        synchronized (BleReader.class) {
            if (instance == null) {
                synchronized (BleReader.class) {
                    if (instance == null) {
                        instance = new BleReader();
                    }
                }
            }
            return instance;
        }
    }

    @Override
    public synchronized List<TagInfo> getTags() {
        List<TagInfo> list;
        // Waits up to 400 ms for a reply. A null reply means no transport is set or nothing came
        // back.
        byte[] resp = transceive(this.codec.getReadCommand(), 400);
        if (resp == null || resp.length <= 0) {
            return null;
        }
        if (Logger.isDebug()) {
            Log.e("RFIDWithUHFBLEN51", "readTagFromBufferList,原始数据:" + HexUtil.bArr2Str(resp, resp.length));
        }
        List<TagInfo> tagInfoList = this.codec.parseTags(resp);
        if (tagInfoList == null || tagInfoList.size() == 0) {
            if (Logger.isDebug()) {
                Log.e("RFIDWithUHFBLEN51", "readTagFromBufferList 解析数据失败");
            }
            list = null;
        } else {
            if (Logger.isDebug()) {
                Logger.debug("RFIDWithUHFBLEN51", "readTagFromBufferList list.size" + tagInfoList.size());
            }
            // Only the first tag's EPC is checked. If three tags parse but the first has an empty
            // EPC, the whole list is dropped and null is returned.
            if (TextUtils.isEmpty(tagInfoList.get(0).getEpc())) {
                if (Logger.isDebug()) {
                    Logger.debug("RFIDWithUHFBLEN51", "EPC is null");
                }
                list = null;
            } else {
                list = tagInfoList;
            }
        }
        return list;
    }

    @Override
    public void onStatusChanged(ConnectionStatus status, Object data) {
        Logger.debug("RFIDWithUHFBLEN51", "getStatus  status=" + status);
        // CONNECTED and CONNECTING leave the running flag unchanged.
        if (status == ConnectionStatus.DISCONNECTED) {
            this.running = false;
        }
    }

    /**
     * The field is static, so the new link replaces the transport for every caller.
     */
    public void setTransport(ReaderLink link) {
        transport = link;
    }

    /**
     * Every command path goes through here. A missing link yields null, which getTags treats as no
     * tags.
     */
    protected byte[] transceive(byte[] cmd, int timeoutMs) {
        ReaderLink link = transport;
        if (link != null) {
            return link.readBuffer(cmd, timeoutMs);
        }
        return null;
    }

    @Override
    public synchronized boolean stop() {
        // The stop reply is ignored. running is cleared and true is returned whatever the link
        // did.
        transceive(this.codec.getStopCommand(), 1000);
        this.running = false;
        return true;
    }

    @Override
    public boolean start() {
        // The start reply is ignored with a 10 ms timeout, and the code waits 100 ms before
        // marking the reader running.
        transceive(this.codec.getStartCommand(), 10);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it. running is still set to
            // true afterwards.
            Thread.currentThread().interrupt();
        }
        this.running = true;
        return true;
    }

    @Override
    public boolean isRunning() {
        return this.running;
    }
}
