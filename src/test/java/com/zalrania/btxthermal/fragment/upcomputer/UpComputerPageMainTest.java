/*
 * Drives the host-computer page UserUpComputerActivity against a TcpCamera linked as "Xmini". It
 * checks the PN and SN read from the camera and that every button and both pads send their frames
 * in order. It also checks that a chosen firmware file goes out as a handshake followed by acked
 * 192-byte chunks, with the last chunk zero-padded. With a silent camera, the upload ends with
 * "Remote not responding". setUp links the camera and builds the activity for each test.
 */
package com.zalrania.btxthermal.fragment.upcomputer;

import static com.zalrania.btxthermal.Poll.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalrania.btxthermal.LinkedCamera;
import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.activity.UserUpComputerActivity;
import com.zalrania.btxthermal.activity.UserUpComputerPage2Activity;
import com.zalrania.btxthermal.view.WaveProgress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.camera.TcpCamera;

/** The host-computer page against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpComputerPageMainTest {

    private TcpCamera camera;
    private UserUpComputerActivity activity;
    private List<String> frames;

    @Before
    public void setUp() throws Exception {
        camera = LinkedCamera.connect("Xmini");
        // The camera's own list of recorded frames, which keeps growing while the test reads it.
        frames = camera.responder.frames;
        activity = Robolectric.buildActivity(UserUpComputerActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    @Test
    public void everyControlSendsItsFrameAndPnSnAreShown() throws Exception {
        TextView pn = activity.findViewById(R.id.pn_text);
        TextView sn = activity.findViewById(R.id.sn_text);
        // The SN arrives after creation, so it is polled; the PN is checked once the SN is in.
        until(() -> "SN:A00001".contentEquals(sn.getText()));
        assertEquals("PN:TC384-0000001", pn.getText().toString());

        int[] controls = {R.id.laserCalibration_show, R.id.laserCalibration_hidden, R.id.laser_save,
                R.id.reticle_open, R.id.reticle_hidden, R.id.blind_pixel_show, R.id.blind_pixel_hidden,
                R.id.blind_pixel_scan, R.id.blind_pixel_add, R.id.blind_pixel_cancel, R.id.blind_pixel_save,
                R.id.blind_pixel_clear};
        for (int id : controls) {
            click(id);
        }
        // Each pad gets a tap in its up region.
        tapUp(activity.findViewById(R.id.fourDirectView));
        tapUp(activity.findViewById(R.id.fourDirectViewBlind));
        List<String> expected = Arrays.asList("type=245 flag=0 payload=", "type=245 flag=255 payload=",
                "type=127 flag=2 payload=", "type=244 flag=2 payload=A1", "type=244 flag=2 payload=A2",
                "type=67 flag=2 payload=C1", "type=67 flag=2 payload=40", "type=147 flag=2 payload=",
                "type=144 flag=1 payload=01", "type=144 flag=1 payload=02", "type=145 flag=2 payload=",
                "type=144 flag=1 payload=00", "type=245 flag=1 payload=", "type=68 flag=2 payload=01");
        // The wait asks for at least four frames more than the expected count; only the tail is
        // then compared.
        until(() -> frames.size() >= expected.size() + 4);
        assertEquals(expected, frames.subList(frames.size() - expected.size(), frames.size()));

        // The picture-upload button opens the second host-computer page.
        click(R.id.blind_pixel_pic_upload);
        assertEquals(UserUpComputerPage2Activity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chosenFileUploadsInAckedChunks() throws Exception {
        // a document pick that names no file: a download with a non-numeric id
        ResolveInfo provider = new ResolveInfo();
        provider.providerInfo = new ProviderInfo();
        provider.providerInfo.authority = "com.android.providers.downloads.documents";
        // Registering a documents provider for the downloads authority makes the pick below
        // resolve as a document URI. Its id "msf:5" is not a number, and the path text ends up
        // empty.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);
        click(R.id.logo_select);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.providers.downloads.documents/document/msf%3A5")));
        assertEquals("", ((TextView) activity.findViewById(R.id.selectPathText)).getText().toString());

        File file = new File(activity.getFilesDir(), "fw.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 2 × 192 + 50 = 434 bytes, where byte i holds the low eight bits of i: two full
            // chunks and 50 left over.
            for (int i = 0; i < 2 * 192 + 50; i++) {
                out.write(i);
            }
        }
        click(R.id.firmware_select);
        // Choosing firmware enables its download button and disables the logo one.
        assertTrue(activity.findViewById(R.id.firmware_download).isEnabled());
        assertFalse(activity.findViewById(R.id.logo_download).isEnabled());
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        click(R.id.firmware_download);
        // Done means three chunk frames recorded and the progress dialog closed.
        until(() -> frames.stream().filter(f -> f.startsWith("type=141")).count() == 3
                && !activity.isProgressShowing());
        // The last four frames are the handshake and then the three chunks.
        List<String> upload = frames.subList(frames.size() - 4, frames.size());
        assertEquals("type=112 flag=0 payload=", upload.get(0));
        assertTrue(upload.get(1).startsWith("type=141 flag=1 payload=010000"));
        // Each payload starts 01, the chunk index and 00, followed by the data. Chunk 1's data
        // begins C0 C1, file bytes 192 and 193.
        assertTrue(upload.get(2).startsWith("type=141 flag=1 payload=010100C0C1"));
        // The prefix plus two hex digits for each of the 192 bytes.
        assertEquals("type=141 flag=1 payload=010100".length() + 2 * 192, upload.get(2).length());
        // the last 50 bytes go out padded to a full chunk
        StringBuilder last = new StringBuilder("type=141 flag=1 payload=010200");
        for (int i = 0; i < 192; i++) {
            // + binds before &, so i = 0 gives 384 & 0xff = 0x80 and i = 49 gives 0xB1, matching
            // the file's tail; the remaining 142 bytes are 00.
            last.append(String.format("%02X", i < 50 ? 384 + i & 0xff : 0));
        }
        assertEquals(last.toString(), upload.get(3));
        // The hint ends at 384, two full chunks, while the bar's maximum is the file's 434 bytes.
        assertEquals("384", ((TextView) activity.findViewById(R.id.progress_hint_text)).getText().toString());
        assertEquals(434f, ((WaveProgress) activity.findViewById(R.id.progressBar)).getMaxValue(), 0f);

        // a camera that does not answer: the handshake wait ends and the first chunk gets no ack
        camera.responder.silent = true;
        // After the click, two new frames are expected: the handshake and the first chunk.
        int before = frames.size();
        click(R.id.firmware_download);
        until(() -> frames.size() == before + 2);
        // Three seconds of looper time let the delayed work for the unanswered waits run.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        until(() -> "Remote not responding".equals(ShadowToast.getTextOfLatestToast()) && !activity.isProgressShowing());
    }

    /** One click a frame, as a user gives them (the bound listeners ignore a second in the same frame). */
    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs the work posted by each click before the next one.
        ShadowLooper.idleMainLooper();
    }

    private static void tapUp(View pad) {
        // Same up-region point as the pad tap in the remote test, but with no idle after the
        // events.
        float c = pad.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, c + 1, c * 0.4f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, c + 1, c * 0.4f, 0));
    }
}
