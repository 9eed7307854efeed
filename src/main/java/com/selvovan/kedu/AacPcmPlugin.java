/*
 * Exposes a Flutter method channel that decodes an audio file into a file of raw decoder output
 * without blocking the platform main thread. onAttachedToEngine registers a handler on the
 * channel. onMethodCall reads the two path arguments and starts a worker thread that calls
 * decodeAacToPcm. When the worker finishes, it posts success or an error back through a
 * main-looper Handler. decodeAacToPcm drives a MediaExtractor into a MediaCodec decoder in one
 * loop. The loop feeds samples until the extractor runs dry and drains output until the decoder
 * emits its end-of-stream buffer.
 */
package com.selvovan.kedu;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * Has no fields, so each channel call carries its own paths and its own reply handle.
 */
public final class AacPcmPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Decodes the first audio track of aacPath and writes the decoder's raw output to pcmPath,
     * returning that File. A file with no audio track throws. Any failure, checked or not, is
     * rethrown unchecked.
     */
    private File decodeAacToPcm(String aacPath, String pcmPath) {
        try {
            File src = new File(aacPath);
            File dest = new File(pcmPath);
            MediaExtractor extractor = new MediaExtractor();
            Log.e("TAG", "转换编码前的aac文件大小:" + src.length() + " 路径:" + src.getAbsolutePath());
            Log.e("TAG", "转换编码前的aac:" + src + " pcm文件:" + dest);
            extractor.setDataSource(src.getAbsolutePath());
            // Scans tracks in index order and selects the first whose MIME type starts with
            // "audio/"; with tracks [video, audio], index 0 is skipped and index 1 is selected.
            // mediaFormat is set to null when the scan runs past the last track, so the check
            // below can tell "no audio" apart from the last format read.
            int trackCount = extractor.getTrackCount();
            int i = 0;
            MediaFormat mediaFormat;
            while (true) {
                if (i >= trackCount) {
                    mediaFormat = null;
                    break;
                }
                mediaFormat = extractor.getTrackFormat(i);
                String mediaMime = mediaFormat.getString(MediaFormat.KEY_MIME);
                if (mediaMime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    break;
                }
                i++;
            }
            if (mediaFormat == null) {
                extractor.release();
                throw new IllegalArgumentException("no audio track in " + aacPath);
            }
            // The output file is opened before the decoder is created, so it exists, truncated,
            // even if decoding later fails.
            FileOutputStream fos = new FileOutputStream(dest);
            // The decoder is chosen by the track's own MIME type and configured with its format,
            // with no output surface, no crypto, and flag 0 for decoding rather than encoding.
            MediaCodec codec = MediaCodec.createDecoderByType(mediaFormat.getString(MediaFormat.KEY_MIME));
            codec.configure(mediaFormat, null, null, 0);
            codec.start();
            // Indices returned by dequeueInputBuffer and dequeueOutputBuffer index into these
            // arrays.
            ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
            ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Input and output ends are tracked apart because the decoder still holds frames after
            // the last sample is queued, so the loop keeps draining output until the decoder
            // itself flags end of stream.
            boolean isEOSCodec = false;
            boolean isEOSExtractor = false;
            try {
                while (!isEOSCodec) {
                    if (!isEOSExtractor) {
                        // The timeout is 10000 microseconds (10 ms); a negative index means no
                        // input buffer is free yet, and the loop moves on to draining output.
                        int inIndex = codec.dequeueInputBuffer(10000L);
                        if (inIndex >= 0) {
                            int sampleSize = extractor.readSampleData(codecInputBuffers[inIndex], 0);
                            if (sampleSize < 0) {
                                // An empty buffer flagged end of stream tells the decoder that
                                // input has ended. It is sent once, and isEOSExtractor stops
                                // further input.
                                codec.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                isEOSExtractor = true;
                            } else {
                                // The sample's timestamp in microseconds becomes its presentation
                                // time, and advance is called only after queuing, so each sample
                                // is sent once.
                                codec.queueInputBuffer(inIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                                extractor.advance();
                            }
                        }
                    }
                    int outIndex = codec.dequeueOutputBuffer(bufferInfo, 10000L);
                    if (outIndex >= 0) {
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            // Codec config data carries no audio samples
                            codec.releaseOutputBuffer(outIndex, false);
                            continue;
                        }
                        if (bufferInfo.size != 0) {
                            ByteBuffer outBuffer = codecOutputBuffers[outIndex];
                            // Position and limit bound the valid bytes; with offset 0 and size
                            // 4096, bytes 0 to 4095 are copied out and appended to the file.
                            outBuffer.position(bufferInfo.offset);
                            outBuffer.limit(bufferInfo.offset + bufferInfo.size);
                            byte[] data = new byte[bufferInfo.size];
                            outBuffer.get(data);
                            fos.write(data);
                        }
                        // Each dequeued buffer has to be handed back, or the decoder runs out of
                        // output buffers and stalls; false means nothing is rendered.
                        codec.releaseOutputBuffer(outIndex, false);
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            isEOSCodec = true;
                        }
                    } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // The codec replaced its output buffers, so the array is refreshed before
                        // any later index is used with it.
                        codecOutputBuffers = codec.getOutputBuffers();
                    } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        codec.getOutputFormat();
                    }
                }
            } finally {
                // Runs whether the loop ends normally or throws, stopping the codec before
                // releasing it and then freeing the extractor and the file stream.
                codec.stop();
                codec.release();
                extractor.release();
                fos.close();
            }
            return dest;
        } catch (Throwable t) {
            // rethrow's type parameter is bound to RuntimeException here, so the method needs no
            // throws clause, yet the original throwable, checked or not, reaches the caller
            // unchanged.
            throw AacPcmPlugin.<RuntimeException>rethrow(t);
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        FlutterEngine flutterEngine = flutterPluginBinding.getFlutterEngine();
        DartExecutor dartExecutor = flutterEngine.getDartExecutor();
        // Registers a new handler instance for the channel name the Dart side calls.
        new MethodChannel(dartExecutor, "com.ajmd.kedu/aacToPcm").setMethodCallHandler(new AacPcmPlugin());
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // Decoding runs on its own thread, off the platform main thread, and the reply comes back on
        // the main thread once the whole file is written, or as an error if decoding fails. A
        // missing "aacFile" or "pcmFile" throws NullPointerException instead of replying.
        if ("androidMethodExec".equals(methodCall.method)) {
            Log.e("TAG", "原生方法被执行..........." + methodCall.arguments.toString());
            String aacFile = methodCall.argument("aacFile");
            if (aacFile != null) {
                String pcmFile = methodCall.argument("pcmFile");
                if (pcmFile != null) {
                    // Created here, on the calling thread, so the worker can post the reply back
                    // to the main looper.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    new Thread(() -> {
                        try {
                            File file = decodeAacToPcm(aacFile, pcmFile);
                            Log.e("TAG", "转码后pcm文件大小:" + file.length());
                            // The Dart side gets the string "success"; the output path is not
                            // returned.
                            mainHandler.post(() -> result.success("success"));
                        } catch (Exception e) {
                            // Replies with error code "error" and the exception's message, with no
                            // details object.
                            mainHandler.post(() -> result.error("error", e.getMessage(), null));
                        }
                    }).start();
                    // Returns right after the thread starts, so the channel call finishes long
                    // before the reply is posted.
                    return;
                }
                throw new NullPointerException();
            }
            throw new NullPointerException();
        }
        // Any method name other than "androidMethodExec" gets a not-implemented reply.
        result.notImplemented();
    }

    // Rethrows any throwable without having to declare checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // After type erasure the cast to T performs no check, so the throwable is thrown as is,
        // while callers can name an unchecked type for T.
        throw (T) thrown;
    }
}
