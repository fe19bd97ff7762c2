package com.zalrania.btxthermal;

import com.telvobex.TransparentService;
import com.telvobex.facade.FacadeCom;

import standin.camera.CameraResponder;
import standin.camera.TcpCamera;

/** The camera stand-in on TCP, linked to the app's service as TcpConnectActivity links it. */
public final class LinkedCamera {

    private LinkedCamera() {
    }

    /** Starts a camera of the model, connects the prepared host's service and waits for detection. */
    public static TcpCamera connect(String model) throws Exception {
        return connect(AppHost.prepare(), new CameraResponder(model, 384, 288));
    }

    /** Starts the camera, connects the service to it and waits for the device's type and size. */
    public static TcpCamera connect(TransparentService service, CameraResponder responder) throws Exception {
        TcpCamera camera = new TcpCamera(0, responder);
        camera.start();
        service.connect(FacadeCom.StreamFactory.createTsStream("127.0.0.1:" + camera.getPort(), responder.model, service));
        Poll.until(() -> service.getDevice() != null);
        return camera;
    }
}
