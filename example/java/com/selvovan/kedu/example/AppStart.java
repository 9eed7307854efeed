/*
 * Prepares the settings the stock-take screen uses, brings the screen up through Robolectric's
 * lifecycle, and lets real and looper time pass until a toast appears or a limit is reached. The
 * server address, Bluetooth state and reader address are all set before the activity is built, so
 * they are in place when it starts. The drawn screen is saved as a PNG, then the activity is
 * destroyed before the server is stopped.
 */
package com.selvovan.kedu.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.selvovan.kedu.RFIDActivity;
import com.selvovan.kedu.SharedPrefsHelper;
import com.selvovan.kedu.stubs.InventoryServerStandIn;
import com.selvovan.kedu.stubs.ReaderStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, as the host would do it: the stock-take screen opened in Robolectric with a
 * token and a taskId, the server setting pointed at the inventory server stand-in and the reader
 * stand-in in range under the saved address. It writes a screenshot of the screen and prints its
 * path; it drives no button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        InventoryServerStandIn server = new InventoryServerStandIn(0);
        SharedPrefsHelper.putPreference(app, "server_address", server.getAddress());
        // Turns on Robolectric's shadow Bluetooth adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ReaderStandIn reader = new ReaderStandIn("UHF-R6", "00:11:22:33:44:55");
        reader.setInRange(true);
        SharedPrefsHelper.putPreference(app, "ble_address", reader.getAddress());

        // The token and taskId can be set as -Dtoken and -DtaskId; without them demo-token and 42
        // are used.
        Intent intent = new Intent(app, RFIDActivity.class)
                .putExtra("token", System.getProperty("token", "demo-token"))
                .putExtra("taskId", System.getProperty("taskId", "42"));
        ActivityController<RFIDActivity> controller = Robolectric.buildActivity(RFIDActivity.class, intent).setup();
        // Runs at least 200 rounds and at most 1000, ending after round 200 once any toast has
        // been shown, so the wait is 2 to 10 seconds; each round sleeps 10 ms of real time for
        // background threads and moves the main looper 10 ms so its posted and delayed work runs.
        for (int i = 0; i < 200 || (i < 1000 && ShadowToast.getTextOfLatestToast() == null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Prints null when no toast appeared within the limit.
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        View screen = controller.get().getWindow().getDecorView();
        // At 400×640 dp and xhdpi, two pixels per dp, the screen is 800×1280 pixels; NATIVE
        // graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory; its directory must already
        // exist, or FileOutputStream throws.
        File png = new File(System.getProperty("screenshot", "target/stock-take.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);

        // Lifecycle steps run in order before the server stops.
        controller.pause().stop().destroy();
        server.stop();
    }
}
