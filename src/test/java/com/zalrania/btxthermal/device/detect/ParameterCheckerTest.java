package com.zalrania.btxthermal.device.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.telvobex.comm.ComConnection;
import com.telvobex.facade.FacadeCom;
import com.zalrania.btxthermal.AppHost;
import com.zalrania.btxthermal.Poll;
import com.zalrania.btxthermal.activity.MainActivity;
import com.zalrania.btxthermal.base.DeviceConfig;
import com.zalrania.btxthermal.protocol.ResponseCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

import standin.camera.CameraResponder;
import standin.camera.TcpCamera;

@RunWith(RobolectricTestRunner.class)
public class ParameterCheckerTest {

    @Test
    public void agreeingRepliesOfAKnownModelGiveTheConfigAndStopDetection() throws Exception {
        AppHost.prepare();
        Robolectric.buildActivity(MainActivity.class).setup(); // the app's start
        TcpCamera camera = new TcpCamera(0, new CameraResponder());
        camera.start();
        List<String> frames = camera.responder.frames;
        FacadeCom facade = FacadeCom.StreamFactory.createTsStream("127.0.0.1:" + camera.getPort(), "Xmini", new ComConnection.ComEventListener() {
            @Override
            public void onComEvent(int event) {
            }

            @Override
            public void onComMessage(int type, ResponseCommand message) {
            }
        });
        facade.onCreate();
        facade.open();
        Poll.until(() -> facade.getState() == ComConnection.ComState.COM_OPENED);

        ParameterChecker checker = new ParameterChecker(facade, 2);
        checker.start();
        Poll.until(() -> frames.contains("type=114 flag=0 payload="));

        assertNull(checker.handlePacket(reply(0xFA, new byte[]{1})));
        byte[] bad = params("Xmini", 384, 288);
        bad[bad.length - 3]++;
        assertNull(checker.handlePacket(new ResponseCommand(bad)));
        assertNull(checker.handlePacket(new ResponseCommand(params("Xfoo", 384, 288))));
        assertNull(checker.handlePacket(new ResponseCommand(params("Xfoo", 384, 288)))); // unknown model: goes on
        assertNull(checker.handlePacket(new ResponseCommand(params("Xmini", 640, 512))));
        assertNull(checker.handlePacket(new ResponseCommand(params("Xmini", 384, 288)))); // differs: count restarts
        DeviceConfig config = checker.handlePacket(new ResponseCommand(params("Xmini", 384, 288)));
        assertSame(XminiParams.class, config.getClass());
        assertEquals("Xmini", config.deviceType);
        assertEquals(384, config.width);
        assertEquals(288, config.height);
        Poll.until(() -> frames.contains("type=115 flag=0 payload="));
        assertEquals(1, frames.stream().filter(f -> f.startsWith("type=115")).count());
        facade.onDestroy();
    }

    @Test
    public void createByTypeKnowsTheFiveModels() {
        assertSame(XminiParams.class, DeviceConfig.createByType("Xmini").getClass());
        assertSame(XclipParams.class, DeviceConfig.createByType("Xclip").getClass());
        assertSame(XsightParams.class, DeviceConfig.createByType("Xsight").getClass());
        assertSame(DeviceConfig.class, DeviceConfig.createByType("Xtherm").getClass());
        DeviceConfig eye = DeviceConfig.createByType("Xeye");
        assertSame(DeviceConfig.class, eye.getClass());
        assertEquals("Xeye", eye.deviceType);
        assertEquals(-1, eye.width);
        assertNull(DeviceConfig.createByType("Xmini_demo"));
    }

    private static byte[] params(String model, int width, int height) {
        byte[] name = model.getBytes(StandardCharsets.US_ASCII);
        byte[] payload = new byte[4 + name.length];
        payload[0] = (byte) width;
        payload[1] = (byte) (width >> 8);
        payload[2] = (byte) height;
        payload[3] = (byte) (height >> 8);
        System.arraycopy(name, 0, payload, 4, name.length);
        return reply(0x72, payload).data;
    }

    private static ResponseCommand reply(int type, byte[] payload) {
        byte[] frame = new byte[payload.length + 7];
        frame[0] = 0x55;
        frame[1] = (byte) (frame.length - 4);
        frame[2] = (byte) type;
        frame[3] = 0x33;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        for (int i = 0; i < frame.length - 3; i++) {
            frame[frame.length - 3] += frame[i];
        }
        frame[frame.length - 2] = (byte) 0xEB;
        frame[frame.length - 1] = (byte) 0xAA;
        return new ResponseCommand(frame);
    }
}
