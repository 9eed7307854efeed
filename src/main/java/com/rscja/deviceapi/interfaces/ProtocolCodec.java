/*
 * Builds reader command bytes and parses reply bytes into tags or an EPC string. BleReader picks
 * one implementation at construction and sends its commands through a ReaderLink.
 */
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.TagInfo;

import java.util.List;

public interface ProtocolCodec {
    byte[] getReadCommand();

    byte[] getResetCommand();

    List<TagInfo> parseTags(byte[] data);

    String parseEpc(byte[] data);

    byte[] getStartCommand();

    byte[] getStopCommand();
}
