/*
 * Runs one AAC-to-PCM conversion through the plug-in's method channel under Robolectric and prints
 * the outcome. The decoder is installed and given an input file first, then the plug-in is
 * attached to a new engine so its handler is on the channel when the call is delivered. The reply
 * reaches the Result callback only once the main looper runs what the plug-in posted, so the
 * method waits for queued work and then idles the looper.
 */
package com.selvovan.kedu.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selvovan.kedu.AacPcmPlugin;
import com.selvovan.kedu.stubs.AacDecoderStandIn;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Flutter host's part for the plug-in: an engine (the stand-in), AacPcmPlugin attached to it,
 * and one androidMethodExec call on its channel; it prints the reply and the PCM file's size.
 */
@RunWith(RobolectricTestRunner.class)
public class AacPcmExample {

    @Test
    public void run() throws InterruptedException {
        AacDecoderStandIn.install();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        String aac = new File(dir, "memo.aac").getPath();
        File pcm = new File(dir, "memo.pcm");
        // Registers 4096 zero bytes with the decoder as the content of the AAC path.
        AacDecoderStandIn.addAacFile(aac, new byte[4096]);

        FlutterEngine engine = new FlutterEngine();
        new AacPcmPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(engine));
        Map<String, String> arguments = new HashMap<>();
        arguments.put("aacFile", aac);
        arguments.put("pcmFile", pcm.getPath());
        // The call is handed to the engine's executor under the channel name and method the
        // plug-in answers to, with both paths as arguments.
        engine.getDartExecutor().deliver("com.ajmd.kedu/aacToPcm", new MethodCall("androidMethodExec", arguments),
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        // The PCM size is read when the reply arrives, after the decode;
                        // File.length gives 0 when no file was written.
                        System.out.println("reply: " + result + ", PCM file: " + pcm.length() + " bytes");
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        System.out.println("reply: " + errorCode + ", " + errorMessage);
                    }

                    @Override
                    public void notImplemented() {
                        System.out.println("reply: notImplemented");
                    }
                });
        // The plug-in decodes off the main thread and replies on it.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // Runs the posted reply, which calls one of the Result methods; after a time-out there is
        // nothing queued and nothing is printed.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
