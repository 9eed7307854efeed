package com.selvovan.kedu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.selvovan.kedu.stubs.InventoryServerStandIn;
import com.selvovan.kedu.stubs.ReaderStandIn;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RFIDActivityTest {
    private InventoryServerStandIn server;
    private ReaderStandIn reader;
    private ActivityController<RFIDActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = new InventoryServerStandIn(0);
        SharedPrefsHelper.putPreference(RuntimeEnvironment.getApplication(), "server_address", server.getAddress());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        reader = new ReaderStandIn("UHF-R6", "00:11:22:33:44:55");
        reader.setInRange(true);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    private RFIDActivity open(String taskId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RFIDActivity.class)
                .putExtra("token", "t0k3n").putExtra("taskId", taskId);
        controller = Robolectric.buildActivity(RFIDActivity.class, intent).setup();
        return controller.get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(RFIDActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTheTaskCountsAndReconnects() throws Exception {
        SharedPrefsHelper.putPreference(RuntimeEnvironment.getApplication(), "ble_address", reader.getAddress());
        RFIDActivity activity = open("42");
        await(() -> "连接成功！".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("应盘总数：3", text(activity, R.id.total_num));
        assertEquals("盘到：1", text(activity, R.id.scan_num));
        assertEquals("未盘到：2", text(activity, R.id.unscan_num));
        await(() -> text(activity, R.id.tvAddress).startsWith("蓝牙已连接"));
    }
}
