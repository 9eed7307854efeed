/*
 * Checks the reader picker. With Bluetooth on, it lists the devices announced to its LE scan,
 * returns the clicked device's address as an OK result and finishes, and it leaves no scan
 * callback once it is destroyed.
 */
package com.selvovan.kedu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selvovan.kedu.stubs.ReaderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

    @Test
    public void listsEachScannedReaderOnceAndReturnsThePickedAddress() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ReaderStandIn first = new ReaderStandIn("UHF-R6", "00:11:22:33:44:55");
        ReaderStandIn second = new ReaderStandIn("UHF-R3", "00:11:22:33:44:66");
        // setup runs the activity up to resumed, so its scan callback is registered before
        // announce looks for callbacks.
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        Activity activity = controller.get();

        // The first reader is announced twice, yet the list must still hold only two rows.
        first.announce();
        second.announce();
        first.announce();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        // Each row reads name, newline, address, in order of first announcement.
        assertEquals("UHF-R3\n00:11:22:33:44:66", list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("00:11:22:33:44:66", shadowOf(activity).getResultIntent().getStringExtra(BluetoothDevice.EXTRA_DEVICE));
        assertTrue(activity.isFinishing());

        controller.pause().stop().destroy();
        // An empty callback list after destroy shows that the scan was stopped.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }
}
