/*
 * Connects the app's service to a local TcpCamera with a CameraResponder before each test and
 * stops the camera after it. The test then walks the second host-computer page through the
 * bad-pixel workflow: fetch a picture, select pixels by touch and with the direction pad, build a
 * list with add, cancel and clear, download and save the list, and open the data view. Expected
 * values come from the downloaded mm.dat, read as one unsigned byte per pixel in rows of 384, and
 * from the frames the responder recorded. Helpers advance the main looper after every click and
 * touch so posted UI work has run before the next assertion.
 */
package com.zalrania.btxthermal.activity;

import static com.zalrania.btxthermal.activity.PicCameraSupport.chooseItem;
import static com.zalrania.btxthermal.activity.PicCameraSupport.confirm;
import static com.zalrania.btxthermal.activity.PicCameraSupport.dialogText;
import static com.zalrania.btxthermal.activity.PicCameraSupport.later;
import static com.zalrania.btxthermal.Poll.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrania.btxthermal.AppHost;
import com.zalrania.btxthermal.LinkedCamera;
import com.zalrania.btxthermal.R;
import com.telvobex.TransparentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import standin.camera.CameraResponder;
import standin.camera.TcpCamera;

@RunWith(RobolectricTestRunner.class)
public class UserUpComputerPage2ActivityTest {
    private Application app;
    private TransparentService service;
    private TcpCamera camera;
    private UserUpComputerPage2Activity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = AppHost.prepare();
        // Returns the camera already linked to the service; tearDown stops it even if the test
        // fails.
        camera = LinkedCamera.connect(service, new CameraResponder());
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    @Test
    public void selectListDownloadAndSaveBadPixels() throws Exception {
        // 100 ms lets the page's posted start-up work run before the first click.
        activity = Robolectric.buildActivity(UserUpComputerPage2Activity.class).setup().get();
        later(100);
        click(R.id.picture);
        // Picks the first entry of the list dialog that the picture button opens.
        chooseItem(0);
        until(() -> activity.bitmap != null);
        later(100);
        byte[] raw = Files.readAllBytes(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "mm.dat").toPath());
        // One byte per pixel: 384 columns by 288 rows.
        assertEquals(384 * 288, raw.length);

        View image = activity.findViewById(R.id.blind_pixel_pic);
        // A tap at one third of the width and half the height selects some pixel; selection reads
        // it back and cross-checks its raw value.
        touch(image, MotionEvent.ACTION_DOWN, image.getWidth() / 3f, image.getHeight() / 2f);
        int[] first = selection(raw);
        assertNotNull(((ImageView) activity.findViewById(R.id.blind_pixel_pic_detail)).getDrawable());

        click(R.id.adjust);
        later(100);
        View pad = activity.findViewById(R.id.fourDirectView);
        assertEquals(View.VISIBLE, pad.getVisibility());
        // The right arrow keeps the row and increases the column.
        int[] second = right(pad, raw);
        assertEquals(first[0], second[0]);
        assertTrue(second[1] > first[1]);

        ListView list = activity.findViewById(R.id.blind_pixel_text_listview);
        // Adding the same pixel twice leaves one entry. After a move right, the next add makes two
        // entries, and cancel removes the newest one.
        click(R.id.blind_pixel_add);
        click(R.id.blind_pixel_add);
        assertEquals(1, list.getAdapter().getCount());
        int[] third = right(pad, raw);
        click(R.id.blind_pixel_add);
        assertEquals(2, list.getAdapter().getCount());
        click(R.id.blind_pixel_cancel);
        assertEquals("y,x=(" + second[0] + "," + second[1] + ")", list.getAdapter().getItem(0).toString());
        assertEquals(1, list.getAdapter().getCount());
        click(R.id.blind_pixel_clear);
        assertEquals(0, list.getAdapter().getCount());
        // The list was just cleared, so this add stores the third position and the next add stores
        // the fourth; the download frames below follow that order.
        click(R.id.blind_pixel_add);
        int[] fourth = right(pad, raw);
        click(R.id.blind_pixel_add);

        click(R.id.blind_pixel_download);
        later(600);
        until(() -> "Bad pixels downloaded".equals(ShadowToast.getTextOfLatestToast()));
        // One type=144 frame per listed pixel, in list order.
        assertEquals(Arrays.asList(pixelFrame(third), pixelFrame(fourth)), camera.responder.frames.stream()
                .filter(f -> f.startsWith("type=144")).collect(Collectors.toList()));

        // Saving asks for confirmation first; after confirm, the responder records a type=145
        // frame with an empty payload and the dialog reports success.
        click(R.id.blind_pixel_save);
        confirm();
        until(() -> camera.responder.frames.contains("type=145 flag=2 payload="));
        until(() -> "Save success".equals(dialogText()));

        // The data view hides the picture and shows panoramaView, with its selection at the last
        // pixel and that pixel's unsigned raw value as the label.
        click(R.id.data);
        later(100);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.look_panel_pic).getVisibility());
        assertEquals(View.VISIBLE, activity.panoramaView.getVisibility());
        assertEquals(fourth[1], activity.panoramaView.config.selectedColumn);
        assertEquals(fourth[0], activity.panoramaView.config.selectedRow);
        assertEquals(String.valueOf(raw[fourth[0] * 384 + fourth[1]] & 0xff),
                activity.panoramaView.config.labels.get(fourth[0]).get(fourth[1]));

        // Once the camera stops and the service reports the link closed, download shows "Device
        // not connected" instead of sending frames.
        camera.stop();
        until(() -> !service.isComOpened());
        click(R.id.blind_pixel_download);
        later(600);
        assertEquals("Device not connected", ShadowToast.getTextOfLatestToast());
    }

    /** The row and column shown for the selection, checked against the raw value shown beside them. */
    private int[] selection(byte[] raw) {
        // The whole text is passed as the assertion message, so a text that does not match the
        // pattern is shown in the failure.
        String where = ((TextView) activity.findViewById(R.id.blind_pixel_coordinate_text)).getText().toString();
        Matcher m = Pattern.compile("Row, column\\((\\d+),(\\d+)\\)").matcher(where);
        assertTrue(where, m.matches());
        int row = Integer.parseInt(m.group(1));
        int column = Integer.parseInt(m.group(2));
        // The & 0xff mask reads the byte as unsigned, e.g. byte -1 becomes 255, matching how the
        // page shows the value.
        assertEquals("Raw value:" + (raw[row * 384 + column] & 0xff),
                ((TextView) activity.findViewById(R.id.origin_value)).getText().toString());
        return new int[]{row, column};
    }

    /** A tap on the pad's right arrow; returns the selection it moved to. */
    private int[] right(View pad, byte[] raw) {
        // c is half the pad's width and serves for both axes, so the tap lands 0.6c right of
        // centre, at a height just below c.
        float c = pad.getWidth() / 2f;
        touch(pad, MotionEvent.ACTION_DOWN, c * 1.6f, c * 1.1f);
        touch(pad, MotionEvent.ACTION_UP, c * 1.6f, c * 1.1f);
        return selection(raw);
    }

    /** The 144 frame for one pixel: 21, row and column as little-endian 16-bit values. */
    private static String pixelFrame(int[] pixel) {
        // Each value is split into low byte then high byte. For example, row 5 and column 300
        // (0x12C) give the payload "1505002C01".
        return String.format("type=144 flag=2 payload=15%02X%02X%02X%02X",
                pixel[0] & 0xff, pixel[0] >> 8, pixel[1] & 0xff, pixel[1] >> 8);
    }

    /**
     * The 10 ms of looper time lets work posted by the click run before the next check.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        later(10);
    }

    /**
     * Sends a single event whose down time and event time are both the current uptime, then lets
     * 10 ms pass.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        later(10);
    }
}
