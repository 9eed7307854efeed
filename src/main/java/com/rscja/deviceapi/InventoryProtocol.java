package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.TagInfo;

import java.util.List;

/**
 * Streaming inventory: the host fetches tag packages by sequence number, and the reader answers
 * 0xE1 with the package's 2-byte sequence, then its tags. The empty reply carries sequence 0 and
 * no tags. Each parsed tag carries the package's sequence in rssi.
 */
public class InventoryProtocol {
    private static final InventoryProtocol instance = new InventoryProtocol();
    private final DefaultUhfProtocol codec = DefaultUhfProtocol.getInstance();

    public static InventoryProtocol getInstance() {
        return instance;
    }

    public byte[] buildFetchCommand(int seq) {
        return codec.buildFrame(DefaultUhfProtocol.CMD_FETCH, (byte) (seq >> 8), (byte) seq);
    }

    public List<TagInfo> parseTags(byte[] frame) {
        return parse(frame, false);
    }

    /**
     * For firmware below 2.20, whose tags are a length byte and the EPC.
     */
    public List<TagInfo> parseTagsLegacy(byte[] frame) {
        return parse(frame, true);
    }

    private List<TagInfo> parse(byte[] frame, boolean legacy) {
        byte[] data = codec.frameData(frame, DefaultUhfProtocol.CMD_FETCH + 1);
        if (data == null || data.length < 2) {
            return null;
        }
        int seq = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
        List<TagInfo> tags = codec.parseTagList(data, 2, legacy);
        if (tags != null) {
            for (TagInfo tag : tags) {
                tag.setRssi(seq);
            }
        }
        return tags;
    }
}
