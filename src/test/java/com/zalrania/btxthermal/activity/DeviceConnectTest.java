/*
 * Drives the connect screens against BleCamera and TcpCamera instances. It covers a BLE scan
 * through MainActivity and BleConnectActivity with parameter detection, TcpConnectActivity's
 * address check and duplicate guard, and MyDeviceActivity listing, connecting, retrying and
 * deleting saved devices. DeviceDatabase persists across tests, so clearSavedDevices runs both
 * before and after each one. Each connection is checked by what the service then holds, what the
 * database saved for the address, and a frame the camera's responder records.
 */
package com.zalrania.btxthermal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvobex.TransparentService;
import com.telvobex.facade.FacadeCom;
import com.zalrania.btxthermal.AppHost;
import com.zalrania.btxthermal.Poll;
import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.cache.DeviceDatabase;
import com.zalrania.btxthermal.model.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.camera.BleCamera;
import standin.camera.CameraResponder;
import standin.camera.TcpCamera;

/** BLE scan and connect, TCP connect, and the my-devices screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectTest {
    private Application app;
    private TransparentService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = AppHost.prepare();
        clearSavedDevices();
    }

    /** The device store outlives a test; each starts and leaves it empty. */
    @After
    public void clearSavedDevices() {
        // loadAll is read once, and each of its rows is deleted by its DeviceInfo.
        for (DeviceInfo device : DeviceDatabase.getInstance().loadAll()) {
            DeviceDatabase.getInstance().delete(device);
        }
    }

    @Test
    public void selectDeviceScansConnectsAndDetectsTheCamerasParameters() throws Exception {
        // The camera holds its parameter reply until the params dialog is up.
        CountDownLatch paramsAsked = new CountDownLatch(1);
        // The reply is built first but held back when byte 3 of the request is 0x72, for up to 5 s
        // or until the test counts the latch down, so the dialog can be seen while detection
        // waits.
        CameraResponder responder = new CameraResponder("Xsight", 640, 512) {
            @Override
            public byte[] receive(byte[] data, int length) {
                byte[] reply = super.receive(data, length);
                if (length > 3 && data[3] == 0x72) {
                    try {
                        paramsAsked.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                return reply;
            }
        };
        new BleCamera("00:11:22:33:44:55", responder).install();
        // A second device with a stronger signal, which the scan list must leave out.
        new BleCamera("00:11:22:33:44:66", "Phone", -40, new CameraResponder()).install();

        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        // Polls until button1 has a listener, since clicking earlier would start no scan.
        Poll.until(() -> main.button1.hasOnClickListeners());
        main.button1.performClick();
        Intent scan = shadowOf(app).getNextStartedActivity();
        // Main is paused while the scan screen runs, and resumed after the scan result is handed
        // to it below.
        mainController.pause();
        ActivityController<BleConnectActivity> bleController = Robolectric.buildActivity(BleConnectActivity.class, scan).setup();
        BleConnectActivity ble = bleController.get();
        ListView list = ble.findViewById(R.id.new_devices);
        Poll.until(() -> list.getCount() > 0);
        // Ten more seconds let the scan run to its end: the title turns to scan_finish and the bar
        // reaches 10.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(ble.getString(R.string.scan_finish), ((TextView) ble.findViewById(R.id.tv_title)).getText());
        assertEquals(10, ((ProgressBar) ble.findViewById(R.id.progressBar)).getProgress());
        assertEquals(1, list.getCount()); // the phone is not a camera
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("BlueNRG-CAM", ((TextView) row.findViewById(R.id.name)).getText());
        assertEquals("-60dBm", ((TextView) row.findViewById(R.id.rssi)).getText());

        // Picking the row ends the scan screen with RESULT_OK; since the two activities were built
        // separately, main gets that result through receiveResult.
        list.performItemClick(row, 0, 0);
        Poll.until(ble::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(ble).getResultCode());
        bleController.pause().stop().destroy();
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent());
        mainController.resume();
        // The params dialog is showing while the camera holds its reply, and counting down
        // releases that reply.
        Dialog paramsDialog = ShadowDialog.getLatestDialog();
        assertTrue(paramsDialog.isShowing());
        paramsAsked.countDown();

        // Detection ends with a toast of the camera's width, height and model; the dialog then
        // closes and the device is saved with status 1 here, against 2 for the TCP connect below.
        Poll.until(() -> "width:640,height:512,device:Xsight".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(paramsDialog.isShowing());
        DeviceInfo saved = DeviceDatabase.getInstance().findByAddress("00:11:22:33:44:55");
        assertEquals("Xsight", saved.deviceType);
        assertEquals("640*512", saved.resolution);
        assertEquals(1, saved.status);
        assertEquals(main.getString(R.string.bt_device_connected), main.portStatus.getText());
        assertEquals("00:11:22:33:44:55", main.port_mac.getText());
        // A frame of type 115 with an empty payload reaches the camera after the connection is set
        // up.
        Poll.until(() -> responder.frames.contains("type=115 flag=0 payload="));
    }

    @Test
    public void tcpConnectRefusesBadAddressesConnectsAndKnowsAnOpenOne() throws Exception {
        CameraResponder responder = new CameraResponder("Xclip", 384, 288);
        TcpCamera camera = new TcpCamera(0, responder);
        camera.start();
        String address = "127.0.0.1:" + camera.getPort();

        TcpConnectActivity tcp = Robolectric.buildActivity(TcpConnectActivity.class).setup().get();
        // An octet over 255 is refused with the format hint as a toast and an error title, and the
        // screen stays open.
        connect(tcp, "300.1.1.1", "80");
        assertEquals("Address must like: 192.168.0.1:8080", ShadowToast.getTextOfLatestToast());
        assertEquals(tcp.getString(R.string.invalide_input), ((TextView) tcp.findViewById(R.id.tv_title)).getText());
        assertFalse(tcp.isFinishing());

        // The camera's own port succeeds: the screen finishes with RESULT_OK and the service is
        // connected to that address.
        connect(tcp, "127.0.0.1", "" + camera.getPort());
        Poll.until(tcp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(tcp).getResultCode());
        assertTrue(service.isConnectedTo(address));
        Poll.until(() -> responder.frames.contains("type=115 flag=0 payload="));
        DeviceInfo saved = DeviceDatabase.getInstance().findByAddress(address);
        assertEquals("Xclip", saved.deviceType);
        assertEquals("384*288", saved.resolution);
        assertEquals(2, saved.status);

        // Entering the address that is already open shows a toast and keeps the same facade, so no
        // second connection is made.
        FacadeCom open = service.facade;
        TcpConnectActivity again = Robolectric.buildActivity(TcpConnectActivity.class).setup().get();
        connect(again, "127.0.0.1", "" + camera.getPort());
        assertEquals("device already connected", ShadowToast.getTextOfLatestToast());
        assertSame(open, service.facade);
    }

    /**
     * Idles first so the screen's pending setup has run before the fields are filled; the 10 ms
     * idle after the click runs what the click posted.
     */
    private static void connect(TcpConnectActivity tcp, String ip, String port) {
        shadowOf(Looper.getMainLooper()).idle();
        tcp.ti_ip.getEditText().setText(ip);
        tcp.ti_port.getEditText().setText(port);
        tcp.connect.performClick();
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    @Test
    public void myDevicesListsShowsConnectsRetriesAndDeletes() throws Exception {
        TcpCamera camera = new TcpCamera(0, new CameraResponder());
        camera.start();
        // The TCP row has the later last-connect time; the BLE row's address has no camera behind
        // it.
        DeviceInfo tcpRow = row("127.0.0.1:" + camera.getPort(), 2, "Xclip", "2024-05-02 10:00:00");
        DeviceInfo bleRow = row("00:11:22:33:44:77", 1, "Xmini", "2024-05-01 10:00:00"); // never answers
        DeviceDatabase.getInstance().save(bleRow);
        DeviceDatabase.getInstance().save(tcpRow);

        List<Runnable> loading = new ArrayList<>();
        // AsyncTasks are collected in this list instead of running, so the device list is still
        // unloaded when connect is first clicked.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        MyDeviceActivity my = Robolectric.buildActivity(MyDeviceActivity.class).setup().get();
        my.connect.performClick(); // before the list has loaded: ignored
        // Running the held tasks loads the two saved rows.
        loading.forEach(Runnable::run);
        Poll.until(() -> my.devices != null);
        // The spinner holds five entries beyond the saved rows: 7 now, and 6 after the delete
        // below.
        assertEquals(7, my.device_spinner.getAdapter().getCount());
        // Index 0 is the TCP row, shown with its resolution, time and description.
        assertEquals(tcpRow.address, my.address.getText());
        assertEquals("384*288", my.resolution.getText());
        assertEquals("2024-05-02 10:00:00", my.last_connect_time.getText());
        assertEquals("Thermal Imaging Attachment", my.device_discription.getText());

        select(my, 1);
        // The BLE row starts a link and a progress dialog at once; with no answer, a new facade to
        // the same address appears within 3 s, and none in the 3 s after that.
        my.connect.performClick();
        FacadeCom first = service.facade;
        assertEquals(bleRow.address, first.getAddress());
        assertTrue(my.progressDialog.isShowing());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        FacadeCom retried = service.facade;
        assertNotSame(first, retried);
        assertEquals(bleRow.address, retried.getAddress());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertSame(retried, service.facade);

        select(my, 0);
        my.connect.performClick();
        Poll.until(() -> service.isConnectedTo(tcpRow.address) && !my.progressDialog.isShowing());

        // Index 2 lies past the two saved rows; connecting there leaves the open facade untouched.
        select(my, 2);
        assertEquals("Thermal Monocular", my.device_discription.getText());
        FacadeCom open = service.facade;
        my.connect.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(open, service.facade);

        // Each row view carries its own delete button; clicking row 0's removes the TCP row from
        // both the database and the spinner.
        View first0 = my.device_spinner.getAdapter().getView(0, null, my.device_spinner);
        first0.findViewById(R.id.delete).performClick();
        assertNull(DeviceDatabase.getInstance().findByAddress(tcpRow.address));
        assertEquals(1, DeviceDatabase.getInstance().loadAll().size());
        assertEquals(6, my.device_spinner.getAdapter().getCount());
    }

    /**
     * Idles after setSelection so the selection's effects on the fields are in place before the
     * test reads them.
     */
    private static void select(MyDeviceActivity my, int index) {
        my.device_spinner.setSelection(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every row gets resolution 384*288; the other fields come from the caller.
     */
    private static DeviceInfo row(String address, int status, String type, String time) {
        DeviceInfo row = new DeviceInfo();
        row.address = address;
        row.status = status;
        row.deviceType = type;
        row.resolution = "384*288";
        row.lastConnectTime = time;
        return row;
    }
}
