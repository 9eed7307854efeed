package com.selvovan.kedu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selvovan.kedu.stubs.AacDecoderStandIn;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AacPcmPluginTest {
    private static final String CHANNEL = "com.ajmd.kedu/aacToPcm";
    private final FlutterEngine engine = new FlutterEngine();
    private final List<Object> replies = new ArrayList<>();
    /**
     * Records each reply in arrival order: a success stores its value, an error only its code, and
     * an unimplemented method the word notImplemented, so one list equality checks both the kind
     * of reply and its payload.
     */
    private final MethodChannel.Result result = new MethodChannel.Result() {
        @Override
        public void success(Object reply) {
            replies.add(reply);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            replies.add(errorCode);
        }

        @Override
        public void notImplemented() {
            replies.add("notImplemented");
        }
    };

    /**
     * Polls up to 500 times, sleeping 5 ms and idling the main looper each round so replies posted
     * there run; on timeout it returns quietly and leaves the following assertions to fail.
     */
    private void awaitReply() throws InterruptedException {
        for (int i = 0; i < 500 && replies.isEmpty(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void attach() {
        AacDecoderStandIn.install();
        new AacPcmPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(engine));
    }

    @Test
    public void decodesEverySampleOfTheAacTrackIntoThePcmFile() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        String aac = new File(dir, "voice.aac").getPath();
        File pcm = new File(dir, "voice.pcm");
        byte[] track = new byte[1000];
        // Values wrap modulo 256, so every byte value appears: entry 40 is 280, stored as 24.
        for (int i = 0; i < track.length; i++) {
            track[i] = (byte) (i * 7);
        }
        AacDecoderStandIn.addAacFile(aac, track);
        Map<String, String> args = new HashMap<>();
        args.put("aacFile", aac);
        args.put("pcmFile", pcm.getPath());

        engine.getDartExecutor().deliver(CHANNEL, new MethodCall("androidMethodExec", args), result);
        // Decoding runs off the main thread, so the call returns before the reply.
        assertEquals(List.of(), replies);
        awaitReply();

        assertEquals(List.of("success"), replies);
        byte[] samples = Files.readAllBytes(pcm.toPath());
        assertEquals(2 * track.length, samples.length);
        for (int i = 0; i < track.length; i++) {
            assertEquals(track[i], samples[2 * i + 1]);
        }
    }

    @Test
    public void callsThatCannotDecodeFailAndOtherMethodsAreNotImplemented() throws Exception {
        Map<String, String> args = new HashMap<>();
        args.put("pcmFile", "out.pcm");
        // Without aacFile the call throws on the calling thread before any decoding starts, and it
        // records no reply, as the next check on replies confirms.
        assertThrows(NullPointerException.class, () ->
                engine.getDartExecutor().deliver(CHANNEL, new MethodCall("androidMethodExec", args), result));

        engine.getDartExecutor().deliver(CHANNEL, new MethodCall("getPlatformVersion", null), result);
        assertEquals(List.of("notImplemented"), replies);

        // A PCM file that can't be written is an error reply, not an exception on the decoding
        // thread.
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        String aac = new File(dir, "song.aac").getPath();
        AacDecoderStandIn.addAacFile(aac, new byte[16]);
        args.put("aacFile", aac);
        args.put("pcmFile", new File(dir, "missing/song.pcm").getPath());
        replies.clear();
        engine.getDartExecutor().deliver(CHANNEL, new MethodCall("androidMethodExec", args), result);
        awaitReply();
        // The PCM path lies in a folder that does not exist, and that failure must come back as an
        // error reply with code error.
        assertEquals(List.of("error"), replies);
    }
}
