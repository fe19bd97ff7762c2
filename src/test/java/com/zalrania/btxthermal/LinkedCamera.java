package com.zalrania.btxthermal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvobex.TransparentService;
import com.telvobex.facade.FacadeCom;

import java.util.function.BooleanSupplier;

import standin.camera.CameraResponder;
import standin.camera.TcpCamera;

/** The camera stand-in on TCP, linked to the app's service as TcpConnectActivity links it. */
public final class LinkedCamera {

    private LinkedCamera() {
    }

    /** Starts a camera of the model, connects the prepared host's service and waits for detection. */
    public static TcpCamera connect(String model) throws Exception {
        TransparentService service = AppHost.prepare();
        TcpCamera camera = new TcpCamera(0, new CameraResponder(model, 384, 288));
        camera.start();
        service.connect(FacadeCom.StreamFactory.createTsStream("127.0.0.1:" + camera.getPort(), model, service));
        waitFor(() -> service.getDevice() != null);
        return camera;
    }

    /** Polls up to 10 s, running the main looper between checks; the condition may take what it finds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 500 && !met; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            met = condition.getAsBoolean();
        }
        assertTrue("timed out", met);
    }
}
