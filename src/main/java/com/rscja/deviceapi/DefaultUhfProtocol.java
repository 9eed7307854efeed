package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.TagInfo;
import com.rscja.deviceapi.interfaces.ProtocolCodec;

import common.utils.tools.HexUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The reader's frame: a 2-byte header, a 2-byte big-endian length of the whole frame, a command
 * byte, data, an XOR checksum of the bytes from the length through the data, then 0D 0A. This
 * codec writes the header A5 5A; AlternateUhfProtocol writes C8 8C.
 *
 * A tag is PC (2 bytes, the EPC length in words in its top 5 bits), the EPC and a signed 2-byte
 * RSSI; firmware below 2.20 sends a tag as one length byte and the EPC.
 */
public class DefaultUhfProtocol implements ProtocolCodec {
    /** Start inventory; the reader answers 0x83. */
    public static final int CMD_START = 0x82;
    /** Stop inventory; the reader answers 0x8D with data 01. */
    public static final int CMD_STOP = 0x8C;
    /** Read the tags in the reader's buffer; the reader answers 0x8B with the tags. */
    public static final int CMD_READ = 0x8A;
    public static final int CMD_RESET = 0x68;
    /** Fetch one package of tags by its sequence; the reader answers 0xE1. */
    public static final int CMD_FETCH = 0xE0;
    /** Sent by the reader when its trigger is pressed; the data byte is the key code. */
    public static final int CMD_KEY = 0xE8;

    private static final DefaultUhfProtocol instance = new DefaultUhfProtocol(0xA5, 0x5A);

    private final int header0;
    private final int header1;

    protected DefaultUhfProtocol(int header0, int header1) {
        this.header0 = header0;
        this.header1 = header1;
    }

    public static DefaultUhfProtocol getInstance() {
        return instance;
    }

    public byte[] buildFrame(int cmd, byte... data) {
        int len = data.length + 8;
        byte[] frame = new byte[len];
        frame[0] = (byte) header0;
        frame[1] = (byte) header1;
        frame[2] = (byte) (len >> 8);
        frame[3] = (byte) len;
        frame[4] = (byte) cmd;
        System.arraycopy(data, 0, frame, 5, data.length);
        frame[len - 3] = checksum(frame, len - 3);
        frame[len - 2] = 0x0D;
        frame[len - 1] = 0x0A;
        return frame;
    }

    /**
     * The data of a whole frame with this header and command, or null when the bytes are not one.
     */
    public byte[] frameData(byte[] frame, int cmd) {
        if (frame == null || frame.length < 8 || (frame[0] & 0xff) != header0 || (frame[1] & 0xff) != header1) {
            return null;
        }
        int len = ((frame[2] & 0xff) << 8) | (frame[3] & 0xff);
        if (len != frame.length || (frame[4] & 0xff) != cmd || frame[len - 3] != checksum(frame, len - 3)
                || frame[len - 2] != 0x0D || frame[len - 1] != 0x0A) {
            return null;
        }
        return Arrays.copyOfRange(frame, 5, len - 3);
    }

    private static byte checksum(byte[] frame, int end) {
        int sum = 0;
        for (int i = 2; i < end; i++) {
            sum ^= frame[i];
        }
        return (byte) sum;
    }

    /**
     * The key code of the first trigger frame in a packet, or -1 when it holds none.
     */
    public int parseKeyCode(byte[] packet) {
        for (int i = 0; packet != null && i + 9 <= packet.length; i++) {
            byte[] data = frameData(Arrays.copyOfRange(packet, i, i + 9), CMD_KEY);
            if (data != null) {
                return data[0] & 0xff;
            }
        }
        return -1;
    }

    /**
     * The tags from offset on, each with the RSSI it carries (legacy tags carry none), or null when
     * a tag runs past the end.
     */
    public List<TagInfo> parseTagList(byte[] data, int offset, boolean legacy) {
        List<TagInfo> tags = new ArrayList<>();
        int i = offset;
        while (i < data.length) {
            TagInfo tag = new TagInfo();
            int next;
            if (legacy) {
                next = i + 1 + (data[i] & 0xff);
                if (next > data.length) {
                    return null;
                }
                tag.setEpc(HexUtil.bArr2Str(Arrays.copyOfRange(data, i + 1, next), next - i - 1));
            } else {
                next = i + 2 + epcLength(data, i) + 2;
                if (i + 2 > data.length || next > data.length) {
                    return null;
                }
                tag.setEpc(parseEpc(Arrays.copyOfRange(data, i, next)));
                tag.setRssi((short) (((data[next - 2] & 0xff) << 8) | (data[next - 1] & 0xff)));
            }
            tags.add(tag);
            i = next;
        }
        return tags;
    }

    private static int epcLength(byte[] data, int i) {
        return i < data.length ? ((data[i] & 0xff) >> 3) * 2 : 0;
    }

    @Override
    public byte[] getReadCommand() {
        return buildFrame(CMD_READ);
    }

    @Override
    public byte[] getResetCommand() {
        return buildFrame(CMD_RESET);
    }

    /**
     * The tags of a reply to getReadCommand, or null when the bytes are not that reply.
     */
    @Override
    public List<TagInfo> parseTags(byte[] data) {
        byte[] body = frameData(data, CMD_READ + 1);
        return body == null ? null : parseTagList(body, 0, false);
    }

    /**
     * The EPC of one tag (PC, EPC, ...) as upper-case hex, or null when the bytes are too short.
     */
    @Override
    public String parseEpc(byte[] data) {
        int len = data == null ? 0 : epcLength(data, 0);
        if (data == null || data.length < 2 + len) {
            return null;
        }
        return HexUtil.bArr2Str(Arrays.copyOfRange(data, 2, 2 + len), len);
    }

    @Override
    public byte[] getStartCommand() {
        return buildFrame(CMD_START);
    }

    @Override
    public byte[] getStopCommand() {
        return buildFrame(CMD_STOP);
    }
}
