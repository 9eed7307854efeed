/*
 * Checks DefaultUhfProtocol's frame format and InventoryProtocol's package parsing against
 * hand-worked byte sequences, with no device or Android runtime involved.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rscja.deviceapi.entity.TagInfo;

import java.util.List;

import org.junit.Test;

public class ProtocolTest {
    /**
     * Takes ints so bytes above 0x7F can be written plainly; each value is cut to its low 8 bits.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void framesCarryTheirLengthAndChecksumAndBadOnesAreRejected() {
        DefaultUhfProtocol codec = DefaultUhfProtocol.getInstance();
        // Length 9 is 1 data byte plus 8; the checksum is 00 ^ 09 ^ 8D ^ 01 = 85.
        assertArrayEquals(bytes(0xA5, 0x5A, 0x00, 0x09, 0x8D, 0x01, 0x85, 0x0D, 0x0A), codec.buildFrame(0x8D, (byte) 0x01));

        // A read reply with one tag: PC 3000 (6 words), a 12-byte EPC, RSSI.
        byte[] reply = codec.buildFrame(DefaultUhfProtocol.CMD_READ + 1,
                bytes(0x30, 0x00, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 0xAB, 0xFD, 0xDA));
        // PC byte 0x30 shifted right by 3 gives 6 words, so 12 EPC bytes follow; the last two, FD
        // DA, read as signed 0xFDDA = -550.
        List<TagInfo> tags = codec.parseTags(reply);
        assertEquals(1, tags.size());
        assertEquals("0102030405060708090A0BAB", tags.get(0).getEpc());
        assertEquals(-550, tags.get(0).getRssi());

        byte[] corrupted = reply.clone();
        // Byte 7 lies in the EPC, so the checksum no longer matches and the reply is rejected.
        corrupted[7] ^= 0x01;
        assertNull(codec.parseTags(corrupted));
        // The alternate codec rejects the A5 5A header but parses the same data under its own C8
        // 8C.
        assertNull(AlternateUhfProtocol.getInstance().parseTags(reply));
        byte[] alternate = AlternateUhfProtocol.getInstance().buildFrame(DefaultUhfProtocol.CMD_READ + 1, bytes(0x30, 0x00, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 0xAB, 0xFD, 0xDA));
        assertEquals(0xC8, alternate[0] & 0xff);
        assertEquals("0102030405060708090A0BAB", AlternateUhfProtocol.getInstance().parseTags(alternate).get(0).getEpc());
    }

    @Test
    public void inventoryPackagesCarryTheirSequenceInEachTag() {
        InventoryProtocol protocol = InventoryProtocol.getInstance();
        // Length 0x0A, sequence 0, checksum 0A ^ E1 = EB; an empty package gives an empty list,
        // not null.
        assertTrue(protocol.parseTags(bytes(0xA5, 0x5A, 0x00, 0x0A, 0xE1, 0x00, 0x00, 0xEB, 0x0D, 0x0A)).isEmpty());

        DefaultUhfProtocol codec = DefaultUhfProtocol.getInstance();
        // Sequence 01 2C is 300; the legacy tags are 2 bytes E2 80 and 4 bytes 01 to 04.
        List<TagInfo> legacy = protocol.parseTagsLegacy(codec.buildFrame(0xE1, bytes(0x01, 0x2C, 2, 0xE2, 0x80, 4, 1, 2, 3, 4)));
        assertEquals(2, legacy.size());
        assertEquals("E280", legacy.get(0).getEpc());
        assertEquals("01020304", legacy.get(1).getEpc());
        assertEquals(300, legacy.get(1).getRssi());
        // A tag that runs past the frame's data is not a package.
        assertNull(protocol.parseTags(codec.buildFrame(0xE1, bytes(0x00, 0x05, 0x30, 0x00, 1, 2))));
        // 10000 is 0x2710, sent high byte first.
        assertArrayEquals(codec.buildFrame(0xE0, bytes(0x27, 0x10)), protocol.buildFetchCommand(10000));
    }
}
