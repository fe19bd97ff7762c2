/*
 * Opens VirtualRemoteActivity over a linked TcpCamera for two models. For "Xmini" the screen shows
 * both the four-way pad and the rotary encoder, and each tap, drag and click sends a key frame.
 * For "Xclip" the encoder is absent and the drawer's Take picture entry shows a toast instead of
 * switching. openRemote links the camera before building the activity, so the screen sees the
 * model when it is created, and tearDown stops the camera.
 */
package com.zalrania.btxthermal.device.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zalrania.btxthermal.Poll.until;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalrania.btxthermal.LinkedCamera;
import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.activity.VirtualRemoteActivity;
import com.zalrania.btxthermal.view.MenuRecycleView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standin.camera.TcpCamera;

/** The remote screen, chosen by the model the camera reports, sends its keys to the camera. */
@RunWith(RobolectricTestRunner.class)
public class VirtualRemoteTest {

    /**
     * Stays null if a test fails before openRemote links a camera, hence the check in tearDown.
     */
    private TcpCamera camera;

    @After
    public void tearDown() {
        if (camera != null) {
            camera.stop();
        }
    }

    private VirtualRemoteActivity openRemote(String model) throws Exception {
        camera = LinkedCamera.connect(model);
        VirtualRemoteActivity activity = Robolectric.buildActivity(VirtualRemoteActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void xminiRemoteSendsPadAndEncoderKeys() throws Exception {
        VirtualRemoteActivity activity = openRemote("Xmini");
        assertEquals("Device connected", ((TextView) activity.findViewById(R.id.device_status)).getText().toString());
        View pad = activity.findViewById(R.id.four_direct_view);
        View encoder = activity.findViewById(R.id.rotate_encoder_view);
        assertTrue(pad.isShown() && encoder.isShown());

        // c is half the width and is used for both axes. The point (c + 1, 0.4c) lies just right
        // of centre and well above it, in the up region.
        float c = pad.getWidth() / 2f;
        touch(pad, MotionEvent.ACTION_DOWN, c + 1, c * 0.4f); // up, a quick tap
        touch(pad, MotionEvent.ACTION_UP, c + 1, c * 0.4f);
        touch(pad, MotionEvent.ACTION_DOWN, c, c);            // centre, a quick tap
        touch(pad, MotionEvent.ACTION_UP, c, c);

        float e = encoder.getWidth() / 2f;
        float r = e * 0.6f;
        // The drag starts at 0 degrees on a radius of 0.6 of the half-width and moves to 50 and
        // then 100 degrees. With y growing downward, a growing angle turns clockwise.
        touch(encoder, MotionEvent.ACTION_DOWN, e + r, e);    // drag 100 degrees clockwise
        touch(encoder, MotionEvent.ACTION_MOVE, e + r * (float) Math.cos(Math.toRadians(50)),
                e + r * (float) Math.sin(Math.toRadians(50)));
        touch(encoder, MotionEvent.ACTION_MOVE, e + r * (float) Math.cos(Math.toRadians(100)),
                e + r * (float) Math.sin(Math.toRadians(100)));
        // The finger lifts at 90 degrees, (e, e + r), inside the swept arc.
        touch(encoder, MotionEvent.ACTION_UP, e, e + r);
        touch(encoder, MotionEvent.ACTION_DOWN, e, e);        // knob, a quick click
        touch(encoder, MotionEvent.ACTION_UP, e, e);

        // Expected order: pad up, pad centre, two identical frames from the encoder drag, then the
        // knob click.
        List<String> expected = Arrays.asList("type=69 flag=2 payload=01", "type=69 flag=2 payload=00",
                "type=69 flag=2 payload=11", "type=69 flag=2 payload=11", "type=69 flag=2 payload=20");
        List<String> frames = camera.responder.frames;
        until(() -> frames.containsAll(expected));
        // containsAll ignores order and repeats, so the last five frames must also equal the list
        // exactly.
        assertEquals(expected, frames.subList(frames.size() - expected.size(), frames.size()));
    }

    @Test
    public void xclipRemoteShowsThePadWithoutEncoder() throws Exception {
        VirtualRemoteActivity activity = openRemote("Xclip");
        assertNotNull(activity.findViewById(R.id.four_direct_view));
        assertNull(activity.findViewById(R.id.rotate_encoder_view));

        // the drawer's Take picture shortcut refuses an Xclip and keeps this screen
        MenuRecycleView menu = activity.findViewById(R.id.main_left_rv);
        // Clicks are retried past the tap guard until the refusal toast appears.
        until(() -> {
            menu.getChildAt(1).performClick();
            return "Not supported".equals(ShadowToast.getTextOfLatestToast());
        });
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Idling after each event runs what the view posted before the next event arrives.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
