/*
 * Drives BluetoothLink and the address checks of FacadeCom.StreamFactory under Robolectric, with a
 * BleCamera installed per address whose CameraResponder records each frame it receives as text.
 * Each test gets its service from AppHost.prepare and starts MainActivity first. The BLE tests
 * then alternate between writing and idleBleLink, which runs whatever the newest link thread has
 * queued, so the assertions see the packets that thread has sent so far. The chunking test wraps
 * the GATT callback to record each packet and to turn write results into failures or a disconnect
 * on demand.
 */
package com.telvobex.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.telvobex.TransparentService;
import com.telvobex.comm.ComConnection;
import com.telvobex.facade.FacadeCom;
import com.zalrania.btxthermal.AppHost;
import com.zalrania.btxthermal.Poll;
import com.zalrania.btxthermal.activity.MainActivity;
import com.zalrania.btxthermal.activity.VirtualRemoteActivity;
import com.zalrania.btxthermal.protocol.ResponseCommand;
import com.zalrania.btxthermal.protocol.SendCommand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standin.camera.BleCamera;
import standin.camera.CameraResponder;

/** Link upkeep over BLE, and the links' rules: chunked writes, retries, address checks. */
@RunWith(RobolectricTestRunner.class)
public class LinkUpkeepTest {
    /**
     * Address shared by the first test and by the second link of the chunking test; each of them
     * installs a fresh BleCamera under it.
     */
    private static final String CAMERA = "00:11:22:33:44:88";
    private TransparentService service;

    @Before
    public void setUp() {
        service = AppHost.prepare();
        // the app's start (AppKeys is first read there, on the main thread)
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void bleLinkSendsHeartbeatWhenIdleAndLimitsRemoteBursts() throws InterruptedException {
        CameraResponder responder = new CameraResponder();
        List<String> frames = responder.frames;
        new BleCamera(CAMERA, responder).install();
        service.connect(FacadeCom.StreamFactory.createAcsStream(CAMERA, null, service));
        // heartbeat on open, then parameter detection start and stop
        Poll.until(() -> frames.size() == 3);
        assertEquals("type=250 flag=2 payload=00", frames.get(0));

        // No new frame after 24 s of idle time, and one more after the 25th second: the three
        // opening frames plus one at index 3.
        ShadowLooper.idleMainLooper(24, TimeUnit.SECONDS);
        idleBleLink();
        assertEquals(3, frames.size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        idleBleLink();
        assertEquals("type=250 flag=2 payload=00", frames.get(3));

        // Ten writes through the facade all go out: the 4 frames so far plus 10 gives 14, so none
        // are dropped outside the remote screen.
        for (int i = 0; i < 10; i++) {
            service.facade.write(frame(69, 1));
        }
        idleBleLink();
        assertEquals(14, frames.size());

        // on the remote screen a quick burst gets at most 7 writes out: once more than 6 come
        // within 200 ms of each other, the next ones within 200 ms of the last one sent are dropped
        VirtualRemoteActivity remote = Robolectric.buildActivity(VirtualRemoteActivity.class).setup().get();
        // Idling lets the remote screen finish its setup, and the 250 ms sleep puts the burst more
        // than 200 ms after anything sent before it, so the burst's first write is not dropped.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(250);
        for (int i = 0; i < 10; i++) {
            remote.connection.write(frame(69, 1));
        }
        idleBleLink();
        // Only frames beyond the 14 counted earlier belong to the burst; the check is a range from
        // 1 to 7, because the timing of ten back-to-back writes decides how many fall within 200
        // ms.
        int sent = frames.size() - 14;
        assertTrue(sent >= 1 && sent <= 7);
    }

    @Test
    public void longWritesGoOutInAckedChunksAndFailAfterThreeRetriesOrADrop() {
        // an earlier link was granted a large MTU; the next one still starts from 20-byte packets
        BleCamera large = new BleCamera("00:11:22:33:44:99", new CameraResponder());
        // Set before install; a link to this camera then writes one frame and is destroyed, so the
        // link below is opened after a large MTU was in use.
        large.mtu = 240;
        large.install();
        List<Integer> events = new CopyOnWriteArrayList<>();
        BluetoothLink earlier = open("00:11:22:33:44:99", events);
        earlier.write(frame(250, 1));
        // Waits for event 6 from this link's listener, the same event the next link ends with
        // after its last chunk; onDestroy then ends this link before the second camera is
        // installed.
        Poll.until(() -> events.contains(6));
        earlier.onDestroy();

        new BleCamera(CAMERA, new CameraResponder()).install();
        events.clear();
        BluetoothLink link = open(CAMERA, events);
        // the camera's write results pass through here, failed on demand
        ShadowBluetoothGatt gatt = shadowOf(link.linkHelper.bluetoothGatt);
        // The camera's own callback is kept so that the wrapper can pass each write result on,
        // either altered or as it came.
        BluetoothGattCallback camera = gatt.getGattCallback();
        List<byte[]> written = new CopyOnWriteArrayList<>();
        // One-element arrays let the anonymous callback read flags that the test flips between
        // phases.
        boolean[] failing = {false};
        boolean[] dropping = {false};
        gatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // The clone keeps each packet's bytes apart from any later value set on the same
                // characteristic.
                written.add(c.getValue().clone());
                if (dropping[0]) {
                    // Reports a disconnect instead of a write result, so the link never gets the
                    // acknowledgement it waits on.
                    camera.onConnectionStateChange(g, status, BluetoothProfile.STATE_DISCONNECTED);
                    return;
                }
                camera.onCharacteristicWrite(g, c, failing[0] ? BluetoothGatt.GATT_FAILURE : status);
            }
        });

        // A 42-byte payload encodes to 50 bytes, which 20-byte packets split as 20 + 20 + 10:
        // bytes 0-19, 20-39 and 40-49, as the checks below trace.
        byte[] data = frame(0x10, 42);
        link.write(data);
        idleBleLink();
        assertEquals(3, written.size());
        assertArrayEquals(Arrays.copyOfRange(data, 0, 20), written.get(0));
        assertArrayEquals(Arrays.copyOfRange(data, 20, 40), written.get(1));
        assertArrayEquals(Arrays.copyOfRange(data, 40, 50), written.get(2));
        assertEquals(6, (int) events.get(events.size() - 1));

        written.clear();
        failing[0] = true;
        link.write(data);
        idleBleLink();
        assertEquals(4, written.size()); // the first packet and three retries
        for (byte[] packet : written) {
            assertArrayEquals(Arrays.copyOfRange(data, 0, 20), packet);
        }
        // With every result failing, the same first chunk goes out four times and no later chunk
        // is tried; the link's last event is then 7.
        assertEquals(7, (int) events.get(events.size() - 1));

        written.clear();
        failing[0] = false;
        // An empty payload encodes to a frame of at most 20 bytes, so it goes as a single packet;
        // this shows that the link still writes after the failed frame.
        byte[] next = frame(0x10, 0);
        link.write(next);
        idleBleLink();
        assertEquals(1, written.size());
        assertArrayEquals(next, written.get(0));

        // the link drops while the first packet waits on its acknowledgement
        written.clear();
        dropping[0] = true;
        link.write(data);
        // Event 2 comes just before 7, and only the first packet was written before the drop.
        Poll.until(() -> events.get(events.size() - 1) == 7);
        assertEquals(2, (int) events.get(events.size() - 2));
        assertEquals(1, written.size());
        link.onDestroy();
    }

    /**
     * Builds a link with a listener that records every event number, opens it and waits for event
     * 1, then runs the link thread's queue so that writes start on a settled link.
     */
    private static BluetoothLink open(String address, List<Integer> events) {
        BluetoothLink link = new BluetoothLink(address, "Xmini", new ComConnection.ComEventListener() {
            @Override
            public void onComEvent(int event) {
                events.add(event);
            }

            @Override
            public void onComMessage(int type, ResponseCommand message) {
            }
        });
        link.onCreate();
        link.open();
        Poll.until(() -> events.contains(1));
        idleBleLink();
        return link;
    }

    @Test
    public void linksRefuseMalformedAddresses() {
        // Both are accepted: each octet may be up to 255 and the port up to 65534.
        for (String good : new String[]{"127.0.0.1:5555", "255.255.255.255:65534"}) {
            FacadeCom.StreamFactory.createTsStream(good, null, service);
        }
        // Refused: an octet over 255, an empty port, port 65535, and a port longer than an int
        // holds (99999999999 > 2147483647).
        for (String bad : new String[]{"300.1.1.1:80", "127.0.0.1:", "127.0.0.1:65535",
                "127.0.0.1:99999999999"}) {
            // Every refusal throws IllegalArgumentException, and its message is the format hint.
            assertRefused("192.168.0.1:8080", () -> FacadeCom.StreamFactory.createTsStream(bad, null, service));
        }
        // Hex digits are accepted in either case.
        FacadeCom.StreamFactory.createAcsStream("00:1a:2B:3c:4D:5e", null, service);
        // Refused: five groups, a non-hex digit, and null, each with the colon-format hint.
        for (String bad : new String[]{"00:11:22:33:44", "0G:11:22:33:44:55", null}) {
            assertRefused("XX:XX:XX:XX:XX:XX", () -> FacadeCom.StreamFactory.createAcsStream(bad, null, service));
        }
    }

    /**
     * Expects IllegalArgumentException with the given message; fail throws an AssertionError,
     * which the catch does not take, so an accepted address fails the test.
     */
    private static void assertRefused(String hint, Runnable create) {
        try {
            create.run();
            fail("accepted");
        } catch (IllegalArgumentException e) {
            assertEquals(hint, e.getMessage());
        }
    }

    /** Runs what the newest BLE link's work thread has queued by now, and waits for it. */
    private static void idleBleLink() {
        // Loopers of earlier links stay listed, so only live threads named BluetoothLink count,
        // and the highest thread id picks the one created last, since thread ids grow with each
        // new thread.
        Looper newest = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            Thread thread = looper.getThread();
            if (thread.isAlive() && thread.getName().equals("BluetoothLink")
                    && (newest == null || thread.getId() > newest.getThread().getId())) {
                newest = looper;
            }
        }
        shadowOf(newest).idle();
    }

    /**
     * Encodes a SendCommand of the given type with a zero-filled payload of the given length; the
     * encoded frame is 8 bytes longer than its payload, as the 42-to-50 case above shows.
     */
    private static byte[] frame(int type, int payloadLength) {
        SendCommand command = new SendCommand();
        command.type = type;
        command.payload = new byte[payloadLength];
        return SendCommand.encode(command);
    }
}
