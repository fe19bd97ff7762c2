/*
 * Takes pictures from a TCP camera through PictureTransfer, installed as the service's com
 * function, and checks what ends up on disk, in the broadcast hints and in the notification. Setup
 * links a camera that sends 10 by 6 pictures, locates the app's Pictures folder and raw data file,
 * and records the hint extra of every take-picture broadcast. A take ends either when the service
 * drops the transfer, with getComFunction back to null, or after endByWatcher moves the clock past
 * the transfer's timeout watcher.
 */
package com.telvobex.transfer;

import static com.zalrania.btxthermal.activity.PicCameraSupport.later;
import static com.zalrania.btxthermal.Poll.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.zalrania.btxthermal.AppHost;
import com.zalrania.btxthermal.LinkedCamera;
import com.zalrania.btxthermal.activity.PicCameraSupport;
import com.zalrania.btxthermal.activity.UserUpComputerPage2Activity;
import com.zalrania.btxthermal.activity.WirelessPicRxActivity;
import com.zalrania.btxthermal.base.BaseTpsOptActivity;
import com.zalrania.btxthermal.util.AppKeys;
import com.telvobex.TransparentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.camera.CameraResponder;
import standin.camera.TcpCamera;

@RunWith(RobolectricTestRunner.class)
public class PictureTransferTest {
    private final List<String> hints = new CopyOnWriteArrayList<>();
    private Application app;
    private TransparentService service;
    private TcpCamera camera;
    private File pictures;
    private File raw;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = AppHost.prepare();
        camera = LinkedCamera.connect(service, new CameraResponder("Xmini", 10, 6));
        pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        raw = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), AppKeys.mmDataFile);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra(AppKeys.hintKey)) {
                    hints.add(intent.getStringExtra(AppKeys.hintKey));
                }
            }
        }, new IntentFilter(AppKeys.takePictureKey));
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    @Test
    public void shortPictureIsZeroPaddedExceptOnThePatchPage() throws Exception {
        // The camera stops partway: 30 of the 60 bytes that a 10 by 6 picture holds.
        camera.responder.stopMidPicture = true;
        PictureTransfer transfer = take(WirelessPicRxActivity.class, 10, 6);
        until(() -> transfer.receivedBytes == 30);
        endByWatcher(transfer);
        assertEquals(Arrays.asList("Incomplete transmission"), hints);
        // The raw file has the full picture length: 30 received bytes, the last of them non-zero,
        // then 30 zeros.
        byte[] data = Files.readAllBytes(raw.toPath());
        assertEquals(60, data.length);
        assertTrue(data[29] != 0);
        assertArrayEquals(new byte[30], Arrays.copyOfRange(data, 30, 60));
        assertEquals(1, pictures.list().length);
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(11653);
        assertEquals("Incomplete transmission", notification.extras.getString(Notification.EXTRA_TEXT));

        // Deleted so that the patch-page run can show it writes no raw file.
        raw.delete();
        PictureTransfer patchPage = take(UserUpComputerPage2Activity.class, 10, 6);
        until(() -> patchPage.receivedBytes == 30);
        endByWatcher(patchPage);
        // The patch page also ends with a hint, but it leaves no raw file and adds no picture.
        assertEquals(2, hints.size());
        assertFalse(raw.exists());
        assertEquals(1, pictures.list().length);
    }

    @Test
    public void noAnswerOrTooMuchDataSavesNothing() throws Exception {
        // With no reply at all, the watcher ends the take, and the fail hint is the only one
        // broadcast.
        camera.responder.silent = true;
        endByWatcher(take(WirelessPicRxActivity.class, 10, 6));
        assertEquals(Arrays.asList("Fail transmission"), hints);

        camera.responder.silent = false;
        // A 2 by 2 size expects 4 bytes while the camera still sends its 10 by 6 picture; the
        // service drops the transfer with no watcher wait once its buffer holds more than 4 bytes.
        PictureTransfer oversize = take(WirelessPicRxActivity.class, 2, 2);
        until(() -> service.getComFunction() == null);
        assertTrue(oversize.imageBuffer.size() > 4);
        // The oversize case adds no hint; it is reported only through the notification text below.
        assertEquals(1, hints.size());
        assertEquals(0, pictures.list().length);
        assertFalse(raw.exists());
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(11653);
        assertEquals("data is more!", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * Builds a transfer for the given screen class and picture size and makes it the service's com
     * function.
     */
    private PictureTransfer take(Class<? extends BaseTpsOptActivity> screen, int width, int height) {
        PictureTransfer transfer = new PictureTransfer(service.facade, screen);
        transfer.setImageSize(width, height);
        service.setComFunction(transfer);
        return transfer;
    }

    /** 15 s until the watcher's first check, then five unchanged checks a second apart. */
    private void endByWatcher(PictureTransfer transfer) throws Exception {
        // Waits until the watcher has a check queued, so that the time moved below runs through
        // it.
        until(() -> transfer.timeoutHandler != null && transfer.timeoutHandler.hasMessages(0));
        // 21000 ms is the 15 s and five 1 s checks from above, with one second to spare.
        later(21000);
        until(() -> service.getComFunction() == null);
    }
}
