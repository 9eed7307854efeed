/*
 * Stand-in for the device's AAC decoder and media files, on Robolectric's ShadowMediaCodec and
 * ShadowMediaExtractor; the device's codec is not rebuilt. The decoder turns each byte of an
 * access unit into one 16-bit little-endian PCM sample with that byte as its high byte.
 */
package com.selvovan.kedu.stubs;

import android.media.MediaFormat;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

public final class AacDecoderStandIn {
    private static final int ACCESS_UNIT = 256;

    private AacDecoderStandIn() {
    }

    public static void install() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(ACCESS_UNIT, 2 * ACCESS_UNIT, (in, out) -> {
                    while (in.hasRemaining()) {
                        out.put((byte) 0);
                        out.put(in.get());
                    }
                }));
    }

    /**
     * Makes the file at path an AAC file with one mono 44.1 kHz track holding these bytes.
     */
    public static void addAacFile(String path, byte[] track) {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), track);
    }
}
