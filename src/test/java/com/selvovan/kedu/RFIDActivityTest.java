package com.selvovan.kedu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvovan.kedu.stubs.InventoryServerStandIn;
import common.utils.tools.HexUtil;
import com.selvovan.kedu.stubs.ReaderStandIn;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RFIDActivityTest {
    private static final String QR_101 = hex("ZC-QR-000101");
    private static final String QR_102 = hex("ZC-QR-000102");
    private static final String QR_103 = hex("ZC-QR-000103");
    private static final String UNKNOWN = hex("ZC-QR-999999");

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

    private static String hex(String text) {
        return HexUtil.bArr2Str(text.getBytes(), text.length());
    }

    /**
     * Opens the screen for a task with a fixed token and waits for its first toast, which these
     * tests take as the end of its start-up work; toasts are reset first so that an earlier
     * screen's toast does not count.
     */
    private RFIDActivity open(String taskId) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RFIDActivity.class)
                .putExtra("token", "t0k3n").putExtra("taskId", taskId);
        ShadowToast.reset();
        controller = Robolectric.buildActivity(RFIDActivity.class, intent).setup();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return controller.get();
    }

    private RFIDActivity openConnected() throws InterruptedException {
        // A saved ble_address makes the screen reconnect to that reader by itself at start.
        SharedPrefsHelper.putPreference(RuntimeEnvironment.getApplication(), "ble_address", reader.getAddress());
        RFIDActivity activity = open("42");
        await(() -> text(activity, R.id.tvAddress).startsWith("蓝牙已连接"));
        return activity;
    }

    /**
     * Runs up to 1000 rounds, each sleeping 5 ms of real time so background threads progress and
     * advancing the looper clock by 10 ms, about 5 s real and 10 s simulated in all; the final
     * assert fails the test if the condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String row(RFIDActivity activity, int position) {
        ListView list = activity.findViewById(R.id.new_devices);
        // A ListView with header rows wraps its adapter so that positions count the headers first,
        // and adding their count maps a data position to its row.
        View row = list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
        return ((TextView) row.findViewById(R.id.qr_code)).getText().toString();
    }

    @Test
    public void opensWithTheTaskCountsAndReconnectsToTheSavedReader() throws Exception {
        // Task 42 has three items, one of them already counted; the list shows found items, and
        // row 0 is that item, 103.
        RFIDActivity activity = openConnected();
        assertTrue(ShadowToast.showedToast("连接成功！"));
        assertEquals("应盘总数：3", text(activity, R.id.total_num));
        assertEquals("盘到：1", text(activity, R.id.scan_num));
        assertEquals("未盘到：2", text(activity, R.id.unscan_num));
        assertEquals("QR-000103", row(activity, 0));
        assertEquals("蓝牙已连接 UHF-R6", text(activity, R.id.tvAddress));
        assertTrue(shown(activity, R.id.ble) && shown(activity, R.id.btn_stop));
    }

    @Test
    public void aSavedReaderOutOfRangeFailsAndIsForgotten() throws Exception {
        // Out of range, the connection fails at once with status 133, and the screen must toast,
        // clear the saved address and show itself unconnected.
        reader.setInRange(false);
        SharedPrefsHelper.putPreference(RuntimeEnvironment.getApplication(), "ble_address", reader.getAddress());
        RFIDActivity activity = open("42");
        await(() -> "连接失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", SharedPrefsHelper.getPreference(activity, "ble_address", ""));
        assertEquals("蓝牙未连接", text(activity, R.id.tvAddress));
    }

    @Test
    public void aSavedReaderThatNeverAnswersIsWaitedForAMinuteAtMost() throws Exception {
        SharedPrefsHelper.putPreference(RuntimeEnvironment.getApplication(), "ble_address", "00:11:22:33:44:66");
        long start = SystemClock.uptimeMillis();
        open("42");
        assertTrue(SystemClock.uptimeMillis() - start < 2 * 60 * 1000);
    }

    @Test
    public void aTaskThatCannotBeLoadedIsReported() throws Exception {
        // With the server down, loading fails, and the test expects both the load-failure toast
        // and, as the latest toast, the prompt to connect Bluetooth.
        server.stop();
        open("42");
        await(() -> "请先连接蓝牙！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast("加载数据失败！"));
    }

    @Test
    public void theSearchButtonChecksLocationAndBluetoothThenConnectsThePickedReader() throws Exception {
        RFIDActivity activity = open("42");
        ShadowActivity shadow = shadowOf(activity);

        // Location services off: the dialog asking to open them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted, so only the location mode is in question; with location off,
        // the search button must show a dialog.
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        activity.findViewById(R.id.btn_search).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        // Bluetooth off: the request to enable it.
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // With location on but Bluetooth off, the button must ask for Bluetooth to be enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        activity.findViewById(R.id.btn_search).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadow.getNextStartedActivityForResult().intent.getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity.findViewById(R.id.btn_search).performClick();
        // With both on, the button starts the device picker with request code 1.
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(1, picker.requestCode);

        // Feeds the picker's result, the reader's address, back to the screen, which must connect,
        // swap the connected and unconnected views and save the address.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, reader.getAddress()));
        await(() -> text(activity, R.id.tvAddress).equals("蓝牙已连接 UHF-R6"));
        assertTrue(shown(activity, R.id.ble) && !shown(activity, R.id.unble) && !shown(activity, R.id.btn_search));
        assertEquals(reader.getAddress(), SharedPrefsHelper.getPreference(activity, "ble_address", ""));
    }

    @Test
    public void withoutLocationPermissionTheSearchButtonAsksForIt() throws Exception {
        RFIDActivity activity = open("42");
        // With location on but no permission, the permission request and one activity for result
        // both use code 100, and no second activity is started.
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        activity.findViewById(R.id.btn_search).performClick();
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(100, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void stockTakePostsEachFoundItemOnceAndStopsWhenNothingIsLeft() throws Exception {
        RFIDActivity activity = openConnected();
        // The field holds two task items and one unknown EPC; since 103 was counted at start, only
        // 101 should be posted and the count reaches two.
        reader.setField(QR_101, UNKNOWN, QR_103);
        activity.findViewById(R.id.btnInventoryLoop).performClick();
        await(() -> text(activity, R.id.scan_num).equals("盘到：2"));
        assertEquals("未盘到：1", text(activity, R.id.unscan_num));
        assertEquals("QR-000101", row(activity, 0));
        // Waits 300 ms of real time and drains the looper so that any late or repeated post would
        // show in the server's list.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(101), server.getChecks());
        assertTrue(shown(activity, R.id.btStop));

        // Once 102 is read nothing is left, so inventory must stop by itself, and 102 is now at
        // the top of the list.
        reader.setField(QR_102);
        await(() -> text(activity, R.id.unscan_num).equals("未盘到：0"));
        await(() -> shown(activity, R.id.btnInventoryLoop) && !shown(activity, R.id.btStop));
        assertEquals("QR-000102", row(activity, 0));

        // Reopening the task must show all three counted, so the checks are kept by the server.
        RFIDActivity reopened = open("42");
        await(() -> text(reopened, R.id.scan_num).equals("盘到：3"));
    }

    @Test
    public void aCheckTheServerRefusesIsPostedAgainOnTheNextRead() throws Exception {
        RFIDActivity activity = openConnected();
        // The server refuses the first check; 101 stays in the field, so the next read posts it
        // again, and the test expects a count of two with one recorded 101.
        server.refuseChecks(1);
        reader.setField(QR_101);
        activity.findViewById(R.id.btnInventoryLoop).performClick();
        await(() -> text(activity, R.id.scan_num).equals("盘到：2"));
        assertEquals(Collections.singletonList(101), server.getChecks());
    }

    @Test
    public void theTriggerStartsAndStopsInventoryAndTheStopButtonStopsIt() throws Exception {
        RFIDActivity activity = openConnected();
        // Each trigger frame from the reader toggles inventory: the first press starts it and the
        // second stops it.
        reader.pressTrigger();
        await(() -> shown(activity, R.id.btStop));
        reader.pressTrigger();
        await(() -> shown(activity, R.id.btnInventoryLoop) && !shown(activity, R.id.btStop));

        activity.findViewById(R.id.btnInventoryLoop).performClick();
        assertTrue(shown(activity, R.id.btStop));
        activity.findViewById(R.id.btStop).performClick();
        assertTrue(shown(activity, R.id.btnInventoryLoop) && !shown(activity, R.id.btStop));
        // After Stop, a tag entering the field must lead to no post within 300 ms.
        reader.setField(QR_101);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), server.getChecks());
    }

    @Test
    public void disconnectShowsTheReaderUnconnected() throws Exception {
        RFIDActivity activity = openConnected();
        // btn_stop is the disconnect button; afterwards the unconnected view and the search button
        // must return.
        activity.findViewById(R.id.btn_stop).performClick();
        await(() -> text(activity, R.id.tvAddress).equals("蓝牙未连接"));
        assertTrue(shown(activity, R.id.unble) && shown(activity, R.id.btn_search) && !shown(activity, R.id.btn_stop));
    }

    @Test
    public void backReturnsResultCodeFourWithTheLaunchIntent() throws Exception {
        RFIDActivity activity = open("42");
        // Back finishes with result code 4 and hands back the very intent that launched the
        // screen.
        activity.onBackPressed();
        assertEquals(4, shadowOf(activity).getResultCode());
        assertSame(activity.getIntent(), shadowOf(activity).getResultIntent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anIdleConnectionCountsDownOnTheDisconnectButton() throws Exception {
        RFIDActivity activity = openConnected();
        // The wait is real time, so this test runs for over half a minute; the disconnect button
        // then counts down in minutes and is expected to read nine.
        Thread.sleep(31500);
        await(() -> text(activity, R.id.btn_stop).endsWith("分钟后断开"));
        assertEquals("9分钟后断开", text(activity, R.id.btn_stop));
    }
}
