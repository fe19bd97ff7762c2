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
import com.zalrania.btxthermal.util.AppKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.camera.CameraResponder;
import standin.camera.TcpCamera;

/** J3: detection of a model the app does not know ends, closes the wait and says it failed. */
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
        Poll.until(select::hasOnClickListeners);
        select.performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());

        TcpCamera camera = new TcpCamera(0, new CameraResponder("Xfoo", 384, 288));
        camera.start();
        String address = "127.0.0.1:" + camera.getPort();
        try {
            service.connect(FacadeCom.StreamFactory.createTsStream(address, null, service));
            Poll.until(() -> "Get parameters failed".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(wait.isShowing());
            assertNull(service.getDevice());
            assertEquals(AppKeys.unknownResolution, DeviceDatabase.getInstance().findByAddress(address).resolution);
            Poll.until(() -> camera.responder.frames.contains("type=115 flag=0 payload="));
        } finally {
            camera.stop();
        }
    }
}
