/*
 * Checks the drawer shared by the screens built on BaseTpsOptActivity, with VirtualRemoteActivity
 * as host. The toolbar button opens the drawer, and its list switches to the picture screen. The
 * link state drives the busy bar colour, the status text, a tip dialog and a Reconnect snackbar
 * action. The camera link works over real sockets in real time. waitFor therefore runs the paused
 * main looper one task at a time while polling, so that work posted from the link reaches the
 * views.
 */
package com.zalrania.btxthermal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.telvobex.TransparentService;
import com.telvobex.facade.FacadeCom;
import com.zalrania.btxthermal.AppHost;
import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.activity.VirtualRemoteActivity;
import com.zalrania.btxthermal.activity.WirelessPicRxActivity;
import com.zalrania.btxthermal.view.MenuRecycleView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.camera.CameraResponder;
import standin.camera.TcpCamera;

/** The drawer screens. */
@RunWith(RobolectricTestRunner.class)
public class BaseTpsOptActivityTest {
    /**
     * The service from AppHost.prepare; the second test connects it directly to a local TcpCamera.
     */
    private TransparentService service;
    private VirtualRemoteActivity screen;

    @Before
    public void setUp() {
        service = AppHost.prepare();
        screen = Robolectric.buildActivity(VirtualRemoteActivity.class).setup().get();
        // Idling after setup runs whatever the screen posted during creation before any test acts
        // on it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void toolbarMenuButtonOpensTheDrawerWhoseListSwitchesScreens() throws Exception {
        screen.findViewById(R.id.toolbar_menu).performClick();
        // The drawer slides by its drag helper, which moves it on each draw of the window.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // Each round moves the looper 300 ms forward and then draws, giving the drag helper both
        // elapsed time and a draw to bring the drawer fully open.
        for (int frame = 0; frame < 3; frame++) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            screen.getWindow().getDecorView().draw(canvas);
        }
        assertTrue(((DrawerLayout) screen.findViewById(R.id.drawnerLayout)).isDrawerOpen(Gravity.LEFT));
        MenuRecycleView menu = screen.findViewById(R.id.main_left_rv);
        StringBuilder labels = new StringBuilder();
        // The label of each shown row is joined with ';', so the order of the list is checked
        // along with its contents.
        for (int i = 0; i < menu.getChildCount(); i++) {
            labels.append(((TextView) menu.getChildAt(i).findViewById(R.id.menuName)).getText()).append(';');
        }
        assertEquals("Home;Take picture;Remote control;Host computer;My device;", labels.toString());
        // A tap within 300 ms of any earlier one is ignored (ClickUtils), so it is tapped until it takes.
        waitFor(() -> {
            // Row 1 is "Take picture", which opens WirelessPicRxActivity.
            menu.getChildAt(1).performClick();
            // peek leaves the started intent in place for the getNextStartedActivity assertion
            // that follows.
            return shadowOf(screen).peekNextStartedActivity() != null;
        });
        assertEquals(WirelessPicRxActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Switching through the drawer finishes the current screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void dataFlashesTheBusyBarAndLinkLossOffersReconnect() throws Exception {
        CameraResponder responder = new CameraResponder();
        // Port 0 lets the camera pick a free port. The port is read back so the reconnect at the
        // end can reuse the same address.
        TcpCamera camera = new TcpCamera(0, responder);
        camera.start();
        int port = camera.getPort();
        View busyBar = screen.findViewById(R.id.bt_busy_bar);
        try {
            service.connect(FacadeCom.StreamFactory.createTsStream("127.0.0.1:" + port, null, service));
            // Incoming data first turns the bar opaque red; after one second of looper time it is
            // opaque green.
            waitFor(() -> busyBar.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) busyBar.getBackground()).getColor() == 0xffff0000);
            assertEquals("Device connected", text(R.id.device_status));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(0xff00ff00, ((ColorDrawable) busyBar.getBackground()).getColor());

            // Stopping the camera drops the link. The status text changes, a tip dialog repeats
            // it, and the snackbar offers Reconnect.
            camera.stop();
            waitFor(() -> "Device not connected".equals(text(R.id.device_status)));
            ShadowLooper.idleMainLooper();
            Dialog tip = ShadowDialog.getLatestDialog();
            assertEquals("Device not connected", ((TextView) tip.findViewById(R.id.tip_content)).getText().toString());
            TextView reconnect = screen.findViewById(R.id.snackbar_action);
            assertEquals("Reconnect", reconnect.getText().toString());

            // A new camera on the same port with the same responder, so Reconnect reaches the
            // address the service last used.
            camera = new TcpCamera(port, responder);
            camera.start();
            reconnect.performClick();
            waitFor(() -> "Device connected".equals(text(R.id.device_status)));
        } finally {
            // Stops whichever camera the variable holds last; if the test failed before the
            // restart, that is still the first one.
            camera.stop();
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Runs the main looper's tasks one at a time, as they fall due, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Wall-clock limit of five seconds, since the link runs in real time and not looper time.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // When the looper is idle, a short sleep lets other threads post work instead of
            // spinning. Otherwise exactly one task runs, so the condition is checked between tasks
            // and a brief state, such as the red bar, is not run past.
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
    }
}
