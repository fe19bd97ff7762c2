/*
 * Two detection tests against TcpCameras on local ports. In the first, an unknown model ends
 * detection with a toast, closes the wait dialog, leaves the service without a device and keeps
 * the unknown-resolution placeholder in the store. In the second, a detection still pending when a
 * second link opens must not take the new link's parameter reply. Each test calls AppHost.prepare
 * itself and stops its cameras in finally.
 */
package com.zalrania.btxthermal.device.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.telvobex.TransparentService;
import com.telvobex.facade.FacadeCom;
import com.zalrania.btxthermal.AppHost;
import com.zalrania.btxthermal.Poll;
import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.activity.MainActivity;
import com.zalrania.btxthermal.cache.DeviceDatabase;
import com.zalrania.btxthermal.model.DeviceInfo;
import com.zalrania.btxthermal.protocol.SendCommand;
import com.zalrania.btxthermal.util.AppKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.camera.CameraResponder;
import standin.camera.TcpCamera;

/** Detection of a model the app does not know ends, closes the wait and says it failed. */
@RunWith(RobolectricTestRunner.class)
public class ParameterCheckerTest {

    @Test
    public void anUnknownModelEndsDetectionWithTheFailureToast() throws Exception {
        TransparentService service = AppHost.prepare();
        for (DeviceInfo row : DeviceDatabase.getInstance().loadAll()) {
            DeviceDatabase.getInstance().delete(row); // the store outlives a test; none saved: "Select device"
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View select = main.findViewById(R.id.button1);
        // The select button gets its listener after creation, so the test polls until it has one.
        Poll.until(select::hasOnClickListeners);
        select.performClick();
        // The activity the button started is answered with RESULT_OK and an empty intent, after
        // which a wait dialog is showing.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());

        // Port 0 picks a free port, and the resulting address is also the key the row is stored
        // under.
        TcpCamera camera = new TcpCamera(0, new CameraResponder("Xfoo", 384, 288));
        camera.start();
        String address = "127.0.0.1:" + camera.getPort();
        try {
            service.connect(FacadeCom.StreamFactory.createTsStream(address, null, service));
            Poll.until(() -> "Get parameters failed".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(wait.isShowing());
            assertNull(service.getDevice());
            // Detection failed, so the stored row for this address keeps the unknownResolution
            // placeholder.
            assertEquals(AppKeys.unknownResolution, DeviceDatabase.getInstance().findByAddress(address).resolution);
            // After the failure a further frame still goes to the camera, checked by its recorded
            // text.
            Poll.until(() -> camera.responder.frames.contains("type=115 flag=0 payload="));
        } finally {
            camera.stop();
        }
    }

    @Test
    public void aDetectionCutShortByTheNextLinkEndsWithIt() throws Exception {
        TransparentService service = AppHost.prepare();
        // A silent responder records frames but never answers, so detection on the first link
        // stays pending.
        CameraResponder mute = new CameraResponder();
        mute.silent = true;
        TcpCamera unknown = new TcpCamera(0, mute);
        TcpCamera known = new TcpCamera(0, new CameraResponder("Xsight", 640, 512));
        unknown.start();
        known.start();
        // The known camera's row is saved beforehand as Xclip at 384*288, while the camera itself
        // reports Xsight at 640×512.
        DeviceInfo row = new DeviceInfo();
        row.address = "127.0.0.1:" + known.getPort();
        row.status = 2;
        row.deviceType = "Xclip";
        row.resolution = "384*288";
        row.lastConnectTime = "2024-05-02 10:00:00";
        DeviceDatabase.getInstance().save(row);
        try {
            service.connect(FacadeCom.StreamFactory.createTsStream("127.0.0.1:" + unknown.getPort(), null, service));
            // The test waits until the parameter request reaches the silent camera, so detection
            // is in progress when the second link opens.
            Poll.until(() -> mute.frames.contains("type=114 flag=0 payload="));
            service.connect(FacadeCom.StreamFactory.createTsStream(row.address, "Xclip", service));
            Poll.until(() -> service.getDevice() != null);
            // a parameter reply on the new link is no longer taken for the old detection
            SendCommand.sendStart(service.facade);
            Poll.until(() -> known.responder.frames.contains("type=114 flag=0 payload="));
            // Half a second for a misrouted reply to take effect. The device type stays Xclip and
            // the stored resolution stays 384*288, not the camera's 640×512.
            Thread.sleep(500);
            assertEquals("Xclip", service.getDevice().deviceType);
            assertEquals("384*288", DeviceDatabase.getInstance().findByAddress(row.address).resolution);
        } finally {
            unknown.stop();
            known.stop();
        }
    }
}
