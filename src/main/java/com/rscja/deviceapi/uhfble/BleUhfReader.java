/*
 * Runs a UHF tag inventory over a ReaderLink. start sends the codec's start command, then
 * startInventoryThread launches a send thread and a parse thread. The send thread polls the reader
 * with sequence-numbered fetch commands. The parse thread rebuilds frames from received bytes and
 * turns them into tag lists, which getTags polls from tagQueue. Received bytes arrive through the
 * link's data callback, which copies them into rawQueue and also scans them for a stop
 * acknowledgement. The threads share inventoryRunning and resendSeqs; stop sends the stop command
 * until it is acknowledged, then releaseThreads clears the flag so both loops end.
 */
package com.rscja.deviceapi.uhfble;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.rscja.deviceapi.DefaultUhfProtocol;
import com.rscja.deviceapi.InventoryProtocol;
import com.rscja.deviceapi.AlternateUhfProtocol;
import com.rscja.deviceapi.entity.TagInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ProtocolCodec;
import com.rscja.deviceapi.interfaces.ReaderApi;
import com.rscja.deviceapi.interfaces.ReaderLink;
import com.rscja.deviceapi.interfaces.StatusListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import common.utils.tools.HexUtil;
import common.utils.tools.Logger;

public class BleUhfReader implements ReaderApi, StatusListener {
    /**
     * Read only by the constructor: 1 selects DefaultUhfProtocol, any other value selects
     * AlternateUhfProtocol.
     */
    public static int connectType = 1;
    protected ProtocolCodec codec = null;
    private ReaderLink dataChannel = null;
    /**
     * Ring of sequence numbers the parser found skipped, with 0 marking an empty slot. The parse
     * thread fills and clears slots, and the send thread re-requests the first non-zero one.
     */
    private int[] resendSeqs = new int[100];

    private boolean inventoryRunning = false;
    private static final String TAG = "RFIDWithUHFBLEN52";

    private ParseThread parseThread = null;
    private SendThread sendThread = null;

    private int sendIntervalMs = 5;
    /**
     * Bounded to 10240 lists; the parser uses offer, so a full queue drops new lists instead of
     * blocking.
     */
    private LinkedBlockingQueue<List<TagInfo>> tagQueue = new LinkedBlockingQueue<>(10 * 1024);

    /**
     * Replaced on each new inventory and nulled by releaseThreads, so readers copy the reference
     * into a local before use.
     */
    private LinkedBlockingQueue<Byte> rawQueue = null;
    private static BleUhfReader instance;

    public static BleUhfReader getInstance() {
        synchronized (BleUhfReader.class) {
            // Set to 1 right before construction, so a first call here picks DefaultUhfProtocol.
            connectType = 1;
            if (instance == null) {
                synchronized (BleUhfReader.class) {
                    if (instance == null) {
                        instance = new BleUhfReader();
                    }
                }
            }
            return instance;
        }
    }


    private BleUhfReader() {
        if (connectType == 1) {
            codec = DefaultUhfProtocol.getInstance();
        } else {
            codec = AlternateUhfProtocol.getInstance();
        }
    }

    @Override
    public synchronized List<TagInfo> getTags() {
        try {
            return tagQueue.poll(1, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    @Override
    public void onStatusChanged(ConnectionStatus status, Object state) {
        Logger.debug(TAG, "getStatus  status=" + status);
        // A lost link ends both worker loops through the running flag.
        if (status == ConnectionStatus.DISCONNECTED) {
            releaseThreads();
        }
    }

    public void setDataChannel(ReaderLink dataChannel) {
        this.dataChannel = dataChannel;
    }

    /**
     * Returns false when no channel is set; otherwise it returns the link's own result.
     */
    protected boolean sendBytes(byte[] bytes) {
        if (dataChannel != null) {
            return dataChannel.sendCommand(bytes);
        }
        return false;
    }

    @Override
    public synchronized boolean stop() {
        // Already stopped counts as success, and nothing is sent.
        if (!inventoryRunning) {
            Logger.error(TAG, "stopInventory() isRuning=false");
            return true;
        }
        Logger.debug(TAG, "stopInventory");
        // Cleared before sending, so only an acknowledgement seen by feedFrameBytes after this
        // point ends the wait.
        stopAcknowledged = false;
        byte[] stopCommand = codec.getStopCommand();
        sendBytes(stopCommand);
        int sendStopCount = 1;
        // Polls every 20 ms for up to 100 rounds (about 2 s) and resends at i = 0, 25, 50 and 75.
        // With the first send, that makes at most 5 stop commands when no acknowledgement arrives.
        for (int i = 0; i < 100; i++) {
            if (stopAcknowledged) {
                break;
            }
            if (i % 25 == 0) {
                Logger.debug(TAG, "发送停止命令!==========>" + sendStopCount);
                sendBytes(stopCommand);
                sendStopCount++;
            }
            SystemClock.sleep(20);
        }
        // Both threads keep running through this pause, so bytes already queued can still be
        // parsed before releaseThreads ends the loops.
        SystemClock.sleep(300);
        Logger.debug(TAG, "stopInventory 准备停止线程!");
        releaseThreads();

        return true;
    }


    /*
     *实体UHF蓝牙模块发送开始指令
     * */
    @Override
    public boolean start() {
        Logger.debug(TAG, "startInventoryTag being");
        byte[] startCommand = codec.getStartCommand();
        // The result of the send is ignored, and start reports true whether or not the command
        // went out.
        sendBytes(startCommand);
        try {
            // Leaves the reader 100 ms before fetch polling begins; an interrupt is re-asserted
            // rather than swallowed.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        startInventoryThread();
        return true;
    }

    @Override
    public boolean isRunning() {
        return inventoryRunning;
    }

    /**
     * Checked for every complete frame, so the link is asked for its version each time.
     */
    private boolean isVersionSupported() {
        if (dataChannel == null) {
            return false;
        }
        int[] version = dataChannel.getFirmwareVersion();
        // Major and minor are tested separately: {2,20} passes, while {3,5} fails because 5 < 20.
        if (version == null || version[0] < 2 || version[1] < 20) {
            return false;
        }
        return true;
    }

    /**
     * receiveState 0 hunts for a frame header, and 1 means a header was accepted and the thread
     * waits for the CR LF trailer.
     */
    private class ParseThread extends Thread {
        // The queue this thread was started with; releaseThreads may null rawQueue at any time.
        final LinkedBlockingQueue<Byte> queue = rawQueue;
        List<Byte> tagBuffer = new ArrayList<>();
        int lastSeq = 0;
        int resendIndex = 0;
        StringBuilder logBuilder = new StringBuilder();

        @Override
        public void run() {
            tagBuffer.clear();
            int validPkgLength = 0;
            int invalidPkgLength = 0;
            int receiveState = 0;
            while (inventoryRunning) {
                try {
                    // The 10 ms timeout lets the loop recheck inventoryRunning even when no bytes
                    // arrive.
                    Byte bt = queue.poll(10, TimeUnit.MILLISECONDS);
                    if (bt != null) {
                        tagBuffer.add(bt);
                    }
                    // At least 6 bytes are needed so indices 0 to 4 can be read.
                    if (tagBuffer.size() > 5) {
                        if (receiveState == 0) {
                            // On a wrong header one byte is dropped to slide forward. A correct
                            // header whose byte 4 is not E1 discards the whole buffer.
                            if ((tagBuffer.get(0) & 0xff) == 0xA5 && (tagBuffer.get(1) & 0xff) == 0x5A) {
                                if ((tagBuffer.get(4) & 0xff) == 0xE1) {
                                    receiveState = 1;
                                } else {
                                    tagBuffer.clear();
                                }
                            } else {
                                tagBuffer.remove(0);
                            }
                        } else {
                            // Checked on every new byte once in state 1. Bytes 2 and 3 hold a
                            // big-endian length, so 0x00 0x1A means 26. A CR LF seen before that
                            // many bytes only keeps the thread accumulating.
                            if ((tagBuffer.get(tagBuffer.size() - 2) == 0x0D) && (tagBuffer.get(tagBuffer.size() - 1) == 0x0A)) {
                                int pkglen = ((tagBuffer.get(2) & 0xFF) << 8) | (tagBuffer.get(3) & 0xFF);
                                if (tagBuffer.size() < pkglen) {
                                    continue;
                                }
                                List<TagInfo> list;
                                // Firmware at 2.20 or above uses parseTags; anything older, or no
                                // link, uses parseTagsLegacy.
                                if (isVersionSupported()) {
                                    list = InventoryProtocol.getInstance().parseTags(toBytes(tagBuffer, tagBuffer.size()));
                                } else {
                                    list = InventoryProtocol.getInstance().parseTagsLegacy(toBytes(tagBuffer, tagBuffer.size()));
                                }
                                if ((list != null) && (list.size() > 0)) {
                                    // A list whose first EPC is empty still counts as valid but is
                                    // not queued.
                                    if (!TextUtils.isEmpty(list.get(0).getEpc())) {
                                        tagQueue.offer(list);
                                    }
                                    validPkgLength += tagBuffer.size();
                                    if (Logger.isDebug()) {
                                        logBuilder = new StringBuilder();
                                        logBuilder.append("接收的数据长度:" + receivedBytes);
                                        logBuilder.append("解析总长度:" + (validPkgLength + invalidPkgLength));
                                        logBuilder.append(", 有效长度:" + validPkgLength);
                                        logBuilder.append(", 无效的长度:" + invalidPkgLength);
                                        logBuilder.append(", " + " 解析数据成功,接收到的原始数据:");
                                        logBuilder.append(HexUtil.bArr2Str(toBytes(tagBuffer, tagBuffer.size()), tagBuffer.size()));
                                        logBuilder.append("   ===>");
                                        logBuilder.append("标签数量:" + list.size());
                                        logBuilder.append(", 标签信息:");
                                    }

                                    // 用于接收端检测下位机在发送过程中是否有丢包
                                    for (int i = 0; i < list.size(); i++) {
                                        TagInfo tag = list.get(i);
                                        int seq = tag.getRssi(); // rssi保存了标签seq
                                        if (seq - lastSeq > 1) {
                                            Log.i(TAG, "receive seq:" + seq + ",last seq:" + lastSeq);
                                        }
                                        // 0 means no sequence has been seen yet, so the first one
                                        // becomes the baseline without a gap check.
                                        if (lastSeq == 0) {
                                            lastSeq = seq;
                                        } else {
                                            int diff = 0;
                                            if (seq > lastSeq) {
                                                diff = seq - lastSeq;
                                            } else {
                                                diff = MAX_PACKAGE_NUMBER + seq - lastSeq;
                                            }
                                            // A diff of 50 or more covers a repeat or an older,
                                            // resent number. For example, lastSeq 8 and seq 6 give
                                            // 9998: lastSeq stays put and any pending slot for 6
                                            // is cleared.
                                            if (diff > 0 && diff < 50) {
                                                for (int j = 1; j < diff; j++) {
                                                    Logger.error(TAG, "补发*****************add package:" + (lastSeq + j));
                                                    resendSeqs[resendIndex++] = ((lastSeq + j - 1) % MAX_PACKAGE_NUMBER) + 1;
                                                    // resendIndex wraps at 100, so new gaps overwrite
                                                    // the oldest slots.
                                                    if (resendIndex >= resendSeqs.length) {
                                                        resendIndex = 0;
                                                    }
                                                }
                                                lastSeq = seq;
                                            } else {
                                                // 清除已收到包的补发
                                                for (int j = 0; j < resendSeqs.length; j++) {
                                                    if (seq == resendSeqs[j]) {
                                                        resendSeqs[j] = 0;
                                                    }
                                                }
                                            }
                                        }
                                        if (Logger.isDebug()) {
                                            logBuilder.append(" 索引:");
                                            logBuilder.append(tag.getRssi());
                                            logBuilder.append(" epc:");
                                            logBuilder.append(tag.getEpc());
                                            logBuilder.append(", ");
                                        }
                                    }

                                    if (Logger.isDebug()) {
                                        Logger.debug(TAG, logBuilder.toString());
                                    }
                                } else {
                                    // Frames that parse to nothing are counted as invalid. The one
                                    // exact frame in the literal below is left out of the error
                                    // log.
                                    invalidPkgLength += tagBuffer.size();
                                    String inputString = HexUtil.bArr2Str(toBytes(tagBuffer, tagBuffer.size()), tagBuffer.size());
                                    if (!"A55A000AE10000EB0D0A".equals(inputString)) {
                                        Logger.error(TAG, "解析错误，接收到的原始数据：" + inputString);
                                    }
                                }
                                tagBuffer.clear();
                                receiveState = 0;
                            } else {
                                // A header without a trailer within 10240 bytes is dropped, and
                                // the thread goes back to hunting for a header.
                                if (tagBuffer.size() > 10 * 1024) {
                                    invalidPkgLength += tagBuffer.size();
                                    if (Logger.isDebug()) {
                                        Logger.debug(TAG, "接收到的原始数据 ParseTagRunnable  list.size()>1024  clear()");
                                    }
                                    tagBuffer.clear();
                                    receiveState = 0;
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // Interrupts do not end the thread; only inventoryRunning going false does.
                    if (Logger.isDebug()) {
                        Logger.debug(TAG, "ParseTagRunnable  InterruptedException =" + e.toString());
                    }
                }
            }
        }
    }

    private class SendThread extends Thread {
        public void run() {
            // wait for inventory begin
            long lastResetTime = SystemClock.uptimeMillis();
            for (int i = 0; i < 60; i++) {
                SystemClock.sleep(sendIntervalMs);
                if (!inventoryRunning) {
                    break;
                }
            }
            int cmdSeq = 0;
            while (inventoryRunning) {
                try {
                    // Each cycle waits five intervals, about 25 ms, before the next fetch command.
                    for (int i = 0; i < 5; i++) {
                        Thread.sleep(sendIntervalMs);
                        if (!inventoryRunning) {
                            break;
                        }
                    }

                    long now = SystemClock.uptimeMillis();
                    // At most once per 80 ms, only the first non-zero slot is re-requested. The
                    // slot stays set until the parser sees that sequence, so it is re-sent in
                    // later rounds until then.
                    if (now - lastResetTime > 80) {
                        lastResetTime = SystemClock.uptimeMillis();

                        for (int i = 0; i < resendSeqs.length; i++) {
                            if (resendSeqs[i] != 0) {
                                Logger.error(TAG, "补发 sendThread  index =" + resendSeqs[i]);
                                byte bytes[] = InventoryProtocol.getInstance().buildFetchCommand(resendSeqs[i]);
                                sendBytes(bytes);

                                for (int j = 0; j < 5; j++) {
                                    Thread.sleep(sendIntervalMs);
                                    if (!inventoryRunning) {
                                        break;
                                    }
                                }
                                break;
                            }
                            if (!inventoryRunning) {
                                Logger.debug(TAG, "跳出发送线程222");
                                return;
                            }
                        }
                    }
                    // Cycles from 1 to 10000 and back to 1, the same range the parser's wrap
                    // arithmetic assumes.
                    cmdSeq++;
                    if (cmdSeq <= 0 || cmdSeq > MAX_PACKAGE_NUMBER)
                        cmdSeq = 1;
                    byte cmd[] = InventoryProtocol.getInstance().buildFetchCommand(cmdSeq);
                    sendBytes(cmd);

                } catch (InterruptedException e) {
                    if (Logger.isDebug()) {
                        Logger.error(TAG, "sendThread  InterruptedException =" + e.toString());
                    }
                }
            }

            Logger.debug(TAG, "跳出发送线程111");
        }
    }

    /**
     * Returns null if the list holds fewer than len bytes; otherwise it copies the first len.
     */
    private byte[] toBytes(List<Byte> list, int len) {
        if (list == null || list.size() < len) {
            return null;
        } else {
            byte[] bs = new byte[len];
            for (int i = 0; i < len; i++) {
                bs[i] = list.get(i);
            }
            return bs;
        }
    }

    /**
     * The threads are not joined or interrupted; each exits on its next check of inventoryRunning.
     */
    public void releaseThreads() {
        inventoryRunning = false;
        if (parseThread != null || sendThread != null) {
            if (sendThread != null) {
                sendThread = null;
            }
            if (parseThread != null) {
                parseThread = null;
            }
            // A null rawQueue makes the data callback stop queueing bytes, while the parse thread
            // keeps its own reference.
            rawQueue = null;
        }
    }

    /**
     * Shared wrap limit for the fetch sequence in SendThread and the gap arithmetic in
     * ParseThread.
     */
    private static final int MAX_PACKAGE_NUMBER = 10000;
    /**
     * Bytes delivered by the callback since the last inventory start; used only in debug logging.
     */
    private long receivedBytes = 0;

    /*
     *实体UHF蓝牙模块开启盘存线程
     * */
    public void startInventoryThread() {
        // While a parse thread exists, only the data callback is replaced.
        if (parseThread == null) {
            Logger.debug(TAG, "startInventoryThread");
            // Resets resend slots, the byte queue and pending tag lists; each new ParseThread also
            // starts with lastSeq 0.
            Arrays.fill(resendSeqs, 0);
            rawQueue = new LinkedBlockingQueue<>(10 * 1024);
            tagQueue.clear();
            // Set before the threads start, since both loops exit at once while it is false.
            inventoryRunning = true;
            receivedBytes = 0;
            parseThread = new ParseThread();
            parseThread.start();
            sendThread = new SendThread();
            sendThread.start();
        }
        // Needs setDataChannel to have been called first, because dataChannel is dereferenced
        // without a null check.
        dataChannel.setDataCallback(new ReaderLink.DataCallback() {
            @Override
            public void onData(byte[] data) {
                if (data != null) {
                    // Stop-acknowledgement scanning sees every chunk, even after rawQueue has been
                    // nulled.
                    feedFrameBytes(data);
                    receivedBytes += data.length;
                    LinkedBlockingQueue<Byte> queue = rawQueue;
                    if (queue != null) {
                        for (int i = 0; i < data.length; i++) {
                            // offer drops the byte while the 10240-byte queue is full, as
                            // tagQueue does with lists; add would throw on this thread.
                            queue.offer(data[i]);
                        }
                        if (Logger.isDebug()) {
                            Logger.debug(TAG, "queueReceive.size=" + queue.size());
                        }
                    }
                }
            }
        });
    }

    /**
     * Persists across callbacks, so an acknowledgement split over two chunks is still matched.
     */
    private byte[] frameBuffer = new byte[9];
    private int bufIndex = 0;
    /**
     * Written on the callback thread and polled by stop.
     */
    private boolean stopAcknowledged = false;

    // Slides a 9-byte window over incoming data to detect the stop acknowledgement frame
    private void feedFrameBytes(byte[] data) {
        if (data == null || data.length <= 0)
            return;
        for (int i = 0; i < data.length; i++) {
            frameBuffer[bufIndex++] = data[i];
            // Once full, bufIndex stays at 8, so each later byte lands in the last slot after the
            // shift below.
            if (bufIndex >= frameBuffer.length) {
                bufIndex = frameBuffer.length - 1;
                if ((frameBuffer[0] & 0xff) == 0xA5
                        && (frameBuffer[1] & 0xff) == 0x5A
                        && (frameBuffer[2] & 0xff) == 0x00
                        && (frameBuffer[3] & 0xff) == 0x09
                        && (frameBuffer[4] & 0xff) == 0x8d
                        && (frameBuffer[5] & 0xff) == 0x01
                        && (frameBuffer[6] & 0xff) == 0x85
                        && (frameBuffer[7] & 0xff) == 0x0D
                        && (frameBuffer[8] & 0xff) == 0x0A) {
                    stopAcknowledged = true;
                }
                // Shifting left drops the oldest byte; the window therefore matches only those
                // exact 9 bytes in order.
                for (int j = 0; j < frameBuffer.length - 1; j++) {
                    frameBuffer[j] = frameBuffer[j + 1];
                }
            }
        }
    }
}
