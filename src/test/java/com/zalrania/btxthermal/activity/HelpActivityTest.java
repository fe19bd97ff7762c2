/*
 * Drives the help screen under Robolectric. It checks the version, build-time and help texts, then
 * enters a volume-key sequence that reveals a hidden pad of debug switches and verifies what each
 * switch does. The logging switches are checked through ShadowLog and a log.txt in the app's files
 * directory. The overlay switch is checked through the service start the app requests and the
 * windows the shadow window manager holds. The clear-pixel switch is checked on a freshly built
 * host-computer screen. The switches live in static fields on App and Logger, so resetSwitches
 * puts them back after each test.
 */
package com.zalrania.btxthermal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.telvobex.TransparentService;
import com.zalrania.btxthermal.App;
import com.zalrania.btxthermal.AppHost;
import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.util.Logger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The help screen and its hidden debug switches. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /**
     * Assigned at the start of the test; press, click and text all read it, so it must be set
     * before any of them is called.
     */
    private HelpActivity activity;

    @Test
    public void volumeKeysRevealDebugSwitchesThatTakeEffect() throws Exception {
        // The returned service is the instance that deliverServiceStart later hands the app's
        // start intents to.
        TransparentService service = AppHost.prepare();
        activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals("VersionName:1.0   Version:1", text(R.id.softversion));
        assertEquals("2020-05-25 16:28:55", text(R.id.comipleDate));
        assertEquals(activity.getString(R.string.help_content), text(R.id.helpInfo));

        View pad = activity.findViewById(R.id.backdoor_pad);
        // Three volume-down presses alone leave the pad hidden; it appears only once down, down,
        // up, down follows them.
        press(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertFalse(pad.isShown());
        press(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP,
                KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(pad.isShown());

        // console off: no line reaches the console; file on: lines go to log.txt
        click(R.id.debug_to_console);
        click(R.id.debug_to_file);
        // Cleared so that only the press below can add lines for the HelpActivity tag.
        ShadowLog.clear();
        // This press writes the "volume-up" line that both the empty-console check and the file
        // check look for.
        press(KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(ShadowLog.getLogsForTag("HelpActivity").isEmpty());
        File log = new File(activity.getFilesDir(), "log.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("HelpActivity: volume-up"));
        // A second click toggles each switch back, so the console is on and the file is off. No
        // console line came from the earlier press, so the next press accounts for exactly one
        // line.
        click(R.id.debug_to_console);
        click(R.id.debug_to_file);
        press(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(1, ShadowLog.getLogsForTag("HelpActivity").size());

        // overlay on with the permission granted: the frame-log window shows; off: it goes
        ShadowSettings.setCanDrawOverlays(true);
        click(R.id.debug_to_ui);
        // The switch does not show the window itself; it asks for a service start, so the test
        // delivers that intent to the service to make the window appear or go.
        deliverServiceStart(service);
        assertTrue(overlayShown());
        click(R.id.debug_to_ui);
        deliverServiceStart(service);
        assertFalse(overlayShown());

        // clear-pixel mode: the host-computer page shows its clear button
        click(R.id.debug_clear_pixel);
        UserUpComputerActivity host = Robolectric.buildActivity(UserUpComputerActivity.class).setup().get();
        // Lets work posted by the new screen run before the clear button's visibility is read.
        ShadowLooper.idleMainLooper();
        assertTrue(host.findViewById(R.id.blind_pixel_clear).isShown());
    }

    /**
     * Runs even when an assertion fails, so static switch values set by the clicks cannot carry
     * over into other tests in the same JVM.
     */
    @After
    public void resetSwitches() {
        App.uiLogEnabled = false;
        App.clearPixelEnabled = false;
        Logger.consoleEnabled = true;
        Logger.disableFileLogging();
    }

    /**
     * The frame-log overlay is recognised as any ListView among the views added to the shadow
     * window manager; with no such window this returns false.
     */
    private static boolean overlayShown() {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(
                App.instance.getSystemService(Context.WINDOW_SERVICE))).getViews();
        return windows.stream().anyMatch(v -> v instanceof ListView);
    }

    /** The system starts the service the switch asked for. */
    private static void deliverServiceStart(TransparentService service) {
        // Removes the next recorded service start, so each call answers one switch click; if none
        // was recorded, getComponent fails on null.
        Intent start = shadowOf(App.instance).getNextStartedService();
        assertEquals(TransparentService.class.getName(), start.getComponent().getClassName());
        service.onStartCommand(start, 0, 1);
    }

    /**
     * Each key is sent as a down followed by an up, the pair the activity sees for a real key tap.
     */
    private void press(int... keys) {
        for (int key : keys) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
    }

    /**
     * Idles the main looper so work posted by the click has run before the caller asserts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
