/*
 * Drives the reader SDK against ReaderStandIn devices in Robolectric: battery messages, switching
 * readers, back-to-back writes, polled reads, streaming inventory with a lost package, and the
 * legacy tag layout. Some tests build their own BleService; others go through the RFIDWithUHFBLE
 * facade, which is a singleton, so tearDown stops inventory and frees it after each test. The work
 * happens on background threads, so the helpers wait with real sleeps while idling or advancing
 * the main looper, which runs the posted callbacks.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.os.SystemClock;

import com.rscja.deviceapi.ble.BleService;
import com.rscja.deviceapi.entity.TagInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.uhfble.BleReader;
import com.rscja.deviceapi.uhfble.BleUhfReader;
import com.selvovan.kedu.stubs.ReaderStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderSdkTest {
    /**
     * The two EPCs differ only in their last two bytes, so a swap or mix-up between them shows in
     * the asserts.
     */
    private static final String EPC_A = "E2000017221101441890ABCD";
    private static final String EPC_B = "E2000017221101441890DCBA";
    private ReaderStandIn reader;
    private final RFIDWithUHFBLE facade = RFIDWithUHFBLE.getInstance();

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        reader = new ReaderStandIn("UHF-R6", "00:11:22:33:44:55");
        reader.setInRange(true);
    }

    @After
    public void tearDown() {
        facade.stopInventory();
        facade.free();
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 seconds), idling the main looper each round so
     * posted callbacks run; fails if the condition still does not hold at the end.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Goes through the facade, so BleUhfReader and BleReader share the connection this opens.
     */
    private void connect() throws InterruptedException {
        facade.init(RuntimeEnvironment.getApplication());
        facade.connect(reader.getAddress(), (status, device) -> { });
        await(() -> facade.getConnectStatus() == ConnectionStatus.CONNECTED);
        Thread.sleep(100);
    }

    /**
     * A BleService of its own, outside the facade and its readers, for tests of the link alone.
     */
    private static BleService connectedService(ReaderStandIn device) throws InterruptedException {
        BleService service = new BleService();
        service.initialize(RuntimeEnvironment.getApplication());
        service.connect(device.getAddress(), (status, d) -> { });
        await(() -> service.getConnectionState() == ConnectionStatus.CONNECTED);
        return service;
    }

    /**
     * A sorted set keeps each EPC once, however many rounds return it.
     */
    private static Set<String> drain(BleUhfReader uhf, int rounds) throws InterruptedException {
        Set<String> epcs = new TreeSet<>();
        for (int i = 0; i < rounds; i++) {
            List<TagInfo> tags = uhf.getTags();
            if (tags != null) {
                tags.forEach(tag -> epcs.add(tag.getEpc()));
            }
            Thread.sleep(5);
            // Moves the device clock past the 80 ms after which the send thread asks again for
            // lost packages.
            SystemClock.sleep(100);
        }
        return epcs;
    }

    @Test
    public void theBatteryLevelReachesTheMessageCallback() throws Exception {
        BleService service = connectedService(reader);
        List<Integer> levels = new ArrayList<>();
        service.setMessageCallback(levels::add);
        reader.sendBattery(2);
        // The level sent by the reader arrives through the message callback exactly once.
        await(() -> !levels.isEmpty());
        assertEquals(List.of(2), levels);
        service.disconnect();
    }

    @Test
    public void connectingAnotherReaderClosesTheFirstOnesLink() throws Exception {
        BleService service = connectedService(reader);
        ReaderStandIn other = new ReaderStandIn("UHF-R7", "00:11:22:33:44:66");
        other.setInRange(true);
        // Connecting the same service to a second reader closes the first link, so level 1, sent
        // 50 ms before level 2, never arrives.
        service.connect(other.getAddress(), (status, device) -> { });
        await(() -> service.getConnectionState() == ConnectionStatus.CONNECTED);
        List<Integer> levels = new ArrayList<>();
        service.setMessageCallback(levels::add);
        reader.sendBattery(1);
        Thread.sleep(50);
        other.sendBattery(2);
        await(() -> levels.contains(2));
        assertEquals(List.of(2), levels);
        service.disconnect();
    }

    @Test
    public void twoCommandsBackToBackBothGoOut() throws Exception {
        BleService service = connectedService(reader);
        byte[] stop = DefaultUhfProtocol.getInstance().getStopCommand();
        // The second write, sent right after the first, must still report success.
        assertTrue(service.writeRXCharacteristic(stop, new String[1]));
        assertTrue(service.writeRXCharacteristic(stop, new String[1]));
        service.disconnect();
    }

    @Test
    public void bleReaderPollsTheTagsInTheReadersField() throws Exception {
        connect();
        reader.setField(EPC_A, EPC_B);
        // BleReader polls and returns the tags in the order of the reader's field.
        List<TagInfo> tags = BleReader.getInstance().getTags();
        assertEquals(EPC_A, tags.get(0).getEpc());
        assertEquals(EPC_B, tags.get(1).getEpc());
        reader.setField();
        // An empty field gives null, not an empty list.
        assertNull(BleReader.getInstance().getTags());
    }

    @Test
    public void streamingInventoryAsksAgainForALostPackageAndThenClearsIt() throws Exception {
        connect();
        reader.setField(EPC_A);
        // The reader drops a reply to package 3, so the streaming reader has to fetch it again.
        reader.loseReply(3);
        BleUhfReader uhf = BleUhfReader.getInstance();
        uhf.start();
        assertEquals(Set.of(EPC_A), drain(uhf, 60));
        // Package 3 was fetched twice, the lost fetch and one re-ask; after 30 more rounds the
        // count is unchanged, so the package counts as received.
        assertEquals(2, reader.fetchCount(3));
        drain(uhf, 30);
        assertEquals(2, reader.fetchCount(3));
        uhf.stop();
        // After stop, the streaming reader no longer reports itself running.
        assertFalse(uhf.isRunning());
    }

    @Test
    public void firmwareBelow220SendsTheLegacyTagLayout() throws Exception {
        // The link reads 2.10 from V2.10, which is below 2.20, so packages come in the legacy
        // layout and the EPC must still come through.
        reader.setFirmware("V2.10");
        connect();
        reader.setField(EPC_B);
        BleUhfReader uhf = BleUhfReader.getInstance();
        uhf.start();
        assertEquals(Set.of(EPC_B), drain(uhf, 20));
    }
}
