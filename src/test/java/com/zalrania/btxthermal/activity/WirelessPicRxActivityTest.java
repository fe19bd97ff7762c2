/*
 * Runs the picture screen end to end against a TcpCamera linked to the service. It takes a picture
 * over the link, writes the BMP and the raw frame, and lists the pictures oldest first. It then
 * shares one picture, opens the folder, deletes one and deletes all from the long-press menu.
 * setUp links a camera that answers as "Xmini" at 40×30 before each test, and tearDown stops it.
 * Taps are retried with until because the screen drops taps that come too soon after the last one.
 */
package com.zalrania.btxthermal.activity;

import static com.zalrania.btxthermal.activity.PicCameraSupport.chooseItem;
import static com.zalrania.btxthermal.activity.PicCameraSupport.confirm;
import static com.zalrania.btxthermal.activity.PicCameraSupport.dialogText;
import static com.zalrania.btxthermal.activity.PicCameraSupport.later;
import static com.zalrania.btxthermal.Poll.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalrania.btxthermal.AppHost;
import com.zalrania.btxthermal.LinkedCamera;
import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.util.AppKeys;
import com.zalrania.btxthermal.util.BmpUtils;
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.camera.CameraResponder;
import standin.camera.TcpCamera;

@RunWith(RobolectricTestRunner.class)
public class WirelessPicRxActivityTest {
    private Application app;
    private TransparentService service;
    private TcpCamera camera;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = AppHost.prepare();
        // The model and frame size given here are what the BMP header checks below expect: width
        // 40 and height 30.
        camera = LinkedCamera.connect(service, new CameraResponder("Xmini", 40, 30));
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    @Test
    public void takePictureSavesShowsListsSharesAndDeletes() throws Exception {
        File pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File old = new File(pictures, "old.bmp");
        // A 2×2 8-bit BMP made before the activity starts is the only picture at first, so the
        // title names it. Setting its last-modified time to 1000 makes it the oldest, so it stays
        // at index 0 and the new picture lands at index 1.
        new BmpUtils().generateBmpImg3(new byte[4], 2, 2, 8, old.getAbsolutePath());
        old.setLastModified(1000);
        List<Integer> progress = new ArrayList<>();
        // Collects the PROGRESS extra of each takePictureKey broadcast, with -1 when the extra is
        // absent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getIntExtra(AppKeys.PROGRESS, -1));
            }
        }, new IntentFilter(AppKeys.takePictureKey));

        WirelessPicRxActivity activity = Robolectric.buildActivity(WirelessPicRxActivity.class).setup().get();
        later(400);
        TextView title = activity.findViewById(R.id.photo_title);
        assertEquals("Recent picture\nold.bmp", title.getText().toString());

        // the screen ignores taps within 300 ms of the last one
        until(() -> activity.findViewById(R.id.takePic).performClick() && "Take a picture now?".equals(dialogText()));
        confirm();
        until(() -> activity.pictureFiles.size() == 2);
        // The capture request is checked by the exact text the camera recorded for the frame.
        assertTrue(camera.responder.frames.contains("type=91 flag=0 payload=02000000"));
        // 40×30 at one byte per pixel is 1200 bytes, so a value strictly between 0 and 1200 shows
        // progress was reported part way through the transfer.
        assertTrue(progress.stream().anyMatch(bytes -> bytes > 0 && bytes < 1200));
        // Taking the picture posts no notification.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        File bmp = activity.pictureFiles.get(1);
        // BMP header fields are little-endian; offsets 18 and 22 hold the width and height of the
        // info header.
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(bmp.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(40, header.getInt(18));
        assertEquals(30, header.getInt(22));
        // The raw frame is also written to Downloads as mm.dat: 1200 bytes, one per pixel, with
        // the last byte 255.
        byte[] raw = Files.readAllBytes(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "mm.dat").toPath());
        assertEquals(1200, raw.length);
        assertEquals(255, raw[1199] & 0xff);
        assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.photo_view)).getDrawable());

        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        // Tapping localPic shows the grid; the click is retried until the grid is visible.
        until(() -> activity.findViewById(R.id.localPic).performClick() && grid.getVisibility() == View.VISIBLE);
        later(400);
        assertEquals(2, grid.getChildCount());

        // Row 1 is the new picture. Menu item 0 shares it through a chooser whose wrapped intent
        // carries a content URI under the app's provider authority.
        grid.getChildAt(1).performLongClick();
        chooseItem(0);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.zalrania.btxthermal.provider", shared.getAuthority());

        grid.getChildAt(1).performLongClick();
        // Item 1 opens the pictures folder with ACTION_GET_CONTENT on a provider URI whose path
        // ends in that folder's name.
        chooseItem(1);
        Intent folder = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, folder.getAction());
        assertEquals("com.zalrania.btxthermal.provider", folder.getData().getAuthority());
        assertTrue(folder.getData().getPath().endsWith("/" + pictures.getName()));

        // Item 2 on row 0 deletes old.bmp both from disk and from pictureFiles.
        grid.getChildAt(0).performLongClick();
        chooseItem(2);
        assertFalse(old.exists());
        assertEquals(1, activity.pictureFiles.size());

        later(400);
        grid.getChildAt(0).performLongClick();
        chooseItem(3);
        // Delete-all needs two choices. The first only shows the toast and leaves the file; the
        // second removes every picture.
        assertEquals("Tap again to delete all pictures", ShadowToast.getTextOfLatestToast());
        assertTrue(bmp.exists());
        chooseItem(3);
        assertFalse(bmp.exists());
        assertEquals(0, activity.pictureFiles.size());
    }
}
