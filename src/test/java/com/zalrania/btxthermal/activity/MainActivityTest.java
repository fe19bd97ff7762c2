/*
 * Exercises the main screen under Robolectric: link status and the two main buttons, the sliding
 * bottom menu and its saved order, the left menu, the double-back exit, and the language and
 * night-mode items. Each test builds new MainActivity instances through start, which waits until
 * button1 has a click listener, because the buttons are wired only after the screen's start-up
 * work completes. Touch and key helpers send synthetic events, then advance the main looper by
 * fixed times so that animations and delayed handlers finish. The menu order in AppPreferences and
 * the rows in DeviceDatabase outlive an activity instance, and the restart checks rely on that.
 */
package com.zalrania.btxthermal.activity;

import static com.zalrania.btxthermal.Poll.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.telvobex.TransparentService;
import com.telvobex.facade.FacadeCom;
import com.zalrania.btxthermal.AppHost;
import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.cache.DeviceDatabase;
import com.zalrania.btxthermal.model.DeviceInfo;
import com.zalrania.btxthermal.util.AppKeys;
import com.zalrania.btxthermal.util.AppPreferences;
import com.zalrania.btxthermal.view.MenuRecycleView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.camera.CameraResponder;
import standin.camera.TcpCamera;

/** The main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Prepared fresh before each test; the link test connects it to a local TcpCamera.
     */
    private TransparentService service;

    @Before
    public void setUp() {
        service = AppHost.prepare();
    }

    @Test
    public void showsLinkStatusAndTheButtonsTheSavedRowsDecide() throws Exception {
        DeviceDatabase rows = DeviceDatabase.getInstance();
        for (DeviceInfo row : rows.loadAll()) {
            rows.delete(row); // the database outlives a test
        }
        // With no saved rows, button1 reads "Select device" and starts the device picker for a
        // result.
        MainActivity main = start();
        assertEquals("Device not connected", text(main, R.id.port_status));
        assertEquals("Select device", text(main, R.id.button1));
        main.findViewById(R.id.button1).performClick();
        assertEquals(BleConnectActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Stopped in the finally block so a failed wait does not leave the camera running for
        // later tests.
        TcpCamera camera = new TcpCamera(0, new CameraResponder());
        camera.start();
        try {
            String address = "127.0.0.1:" + camera.getPort();
            service.connect(FacadeCom.StreamFactory.createTsStream(address, null, service));
            // The status text changes only after the connection completes, so the test waits for
            // it instead of asserting at once.
            until(() -> "Device connected".equals(text(main, R.id.port_status)));
            assertEquals(address, text(main, R.id.port_mac));
        } finally {
            camera.stop();
        }

        // After a connection, a new instance labels button1 "My device" and opens MyDeviceActivity
        // instead of the picker; button2 finishes the screen.
        MainActivity again = start();
        assertEquals("My device", text(again, R.id.button1));
        again.findViewById(R.id.button1).performClick();
        assertEquals(MyDeviceActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        again.findViewById(R.id.button2).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void bottomMenuShowsOneRowUntilMoreOrSwipeUp() {
        MainActivity main = start();
        MenuRecycleView menu = main.findViewById(R.id.main_bottom_rv);
        // A positive translation pushes the menu down so that only its first row shows; "More"
        // toggles it up to 0 and back, relabelling itself "Hide" while the menu is open.
        assertTrue(menu.getTranslationY() > 0);
        View more = item(menu, "More");
        more.performClick();
        // 600 ms of looper time lets the slide animation finish before the translation is read.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(0f, menu.getTranslationY(), 0f);
        assertEquals("Hide", ((TextView) more.findViewById(R.id.menuName)).getText().toString());
        more.performClick();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(menu.getTranslationY() > 0);

        // A vertical swipe from y=250 up to y=100 opens the menu; the reverse swipe closes it.
        swipe(main, 10, 250, 10, 100);
        assertEquals(0f, menu.getTranslationY(), 0f);
        swipe(main, 10, 100, 10, 250);
        assertTrue(menu.getTranslationY() > 0);
    }

    @Test
    public void dragReordersTheBottomMenuAndTheOrderStaysAfterRestart() {
        MainActivity main = start();
        // In the saved order, 0 is Select device, 1 Take picture, 2 Remote control, -1 More, 3
        // Host computer and 4 My device. The default order is "0,1,2,-1,4,3", so swapping the
        // first two items stores "1,0,2,-1,4,3".
        drag(main, "Select device", "Take picture");
        assertEquals("1,0,2,-1,4,3", AppPreferences.getString(AppKeys.mainBottomIndexKey, ""));

        MenuRecycleView restored = start().findViewById(R.id.main_bottom_rv);
        assertEquals("[Take picture, Select device, Remote control, More, My device, Host computer]", labels(restored));
    }

    @Test
    public void swipeUpAfterAnItemIsDraggedOverMoreRelabelsMoreOnly() {
        MainActivity main = start();
        // Remote control and More swap places, and the swipe relabels only the item in More's new
        // slot as "Hide"; Remote control keeps its own label.
        drag(main, "Remote control", "More");
        swipe(main, 10, 250, 10, 100);
        assertEquals("[Select device, Take picture, Hide, Remote control, My device, Host computer]",
                labels(main.findViewById(R.id.main_bottom_rv)));
    }

    @Test
    public void anOrderSavedInLandscapeKeepsMoreInThePortraitFirstRow() {
        // This order puts More (-1) last, but loading moves More into slot 3, its slot in the
        // default order, and moves Select device (0) into the vacated last slot.
        AppPreferences.putString(AppKeys.mainBottomIndexKey, "3,2,1,0,4,-1");
        MenuRecycleView menu = start().findViewById(R.id.main_bottom_rv);
        assertEquals("[Host computer, Remote control, Take picture, More, My device, Select device]", labels(menu));
    }

    @Test
    public void aBadSavedOrderFallsBackToTheDefault() {
        // "x" cannot be read as an index, so the default order is shown. The null default on the
        // read below proves the key is still stored, now rewritten as an empty string.
        AppPreferences.putString(AppKeys.mainBottomIndexKey, "4,x");
        MenuRecycleView menu = start().findViewById(R.id.main_bottom_rv);
        assertEquals("[Select device, Take picture, Remote control, More, My device, Host computer]", labels(menu));
        assertEquals("", AppPreferences.getString(AppKeys.mainBottomIndexKey, null));
    }

    @Test
    public void leftMenuOpensByMenuKeyOrDragClosesOnBackAndItsItemsAct() {
        MainActivity main = start();
        View content = main.findViewById(android.R.id.content);
        // Opening the menu scrolls the content by minus the menu width, which moves it right by
        // that width.
        int width = main.leftMenu.getWidth();
        assertTrue(width > 0);
        press(main, KeyEvent.KEYCODE_MENU);
        assertEquals(-width, content.getScrollX());
        // With the menu open, back closes it instead of starting the exit prompt.
        press(main, KeyEvent.KEYCODE_BACK);
        assertEquals(0, content.getScrollX());
        assertFalse(main.isFinishing());
        // A rightward swipe from x=10 to x=200 opens the menu again.
        swipe(main, 10, 100, 200, 100);
        assertEquals(-width, content.getScrollX());

        ListView list = main.findViewById(R.id.id_lv_left_menu);
        // Position 0 is the header and starts nothing; position 4 opens help and position 5
        // finishes the screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
        list.performItemClick(list.getChildAt(4), 4, 4);
        assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(list.getChildAt(5), 5, 5);
        assertTrue(main.isFinishing());
    }

    @Test
    public void twoBackPressesWithinTwoSecondsExit() {
        MainActivity main = start();
        // The first back only shows the toast. The second comes after press's 400 ms idle, well
        // inside the two-second window, so the screen finishes.
        press(main, KeyEvent.KEYCODE_BACK);
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        press(main, KeyEvent.KEYCODE_BACK);
        assertTrue(main.isFinishing());
    }

    @Test
    public void languageChosenInTheLeftMenuShowsOnMainAndStaysAfterRestart() {
        // The controller is read through get() after each pick, so every check sees whichever
        // instance the controller holds at that point.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Choice 2 changes the status text, and a newly started screen shows the same text, so the
        // choice is persisted. Choice 0 restores English.
        pickLanguage(controller, 2);
        assertEquals("设备未连接", text(controller.get(), R.id.port_status));
        assertEquals("设备未连接", text(start(), R.id.port_status));
        pickLanguage(controller, 0);
        assertEquals("Device not connected", text(controller.get(), R.id.port_status));
    }

    @Test
    public void nightModeItemFlipsTheThemeAndItStaysAfterRestart() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Under this setup the screen starts in night mode; item 1 toggles it off, and a second
        // tap turns it back on.
        assertTrue(isNight(main));
        leftMenuItem(main, 1);
        assertFalse(AppPreferences.isNightMode());
        assertFalse(isNight(controller.get()));
        assertFalse(isNight(start()));
        leftMenuItem(controller.get(), 1);
        assertTrue(isNight(controller.get()));
    }

    /**
     * Left-menu item 0 opens an AlertDialog list. After the pick, the helper waits until button1
     * has a listener again, so the screen has finished reloading before any text is read.
     */
    private void pickLanguage(ActivityController<MainActivity> controller, int which) {
        leftMenuItem(controller.get(), 0);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(which), which, which);
        ShadowLooper.idleMainLooper();
        until(() -> ((Button) controller.get().findViewById(R.id.button1)).hasOnClickListeners());
    }

    /** Taps a left-menu item; in portrait the header takes position 0. */
    private static void leftMenuItem(MainActivity main, int item) {
        ListView list = main.findViewById(R.id.id_lv_left_menu);
        list.performItemClick(list.getChildAt(item + 1), item + 1, item + 1);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Keeps only the night bits of uiMode, so other mode flags do not affect the result.
     */
    private static boolean isNight(MainActivity main) {
        return (main.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    private static void press(MainActivity main, int key) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        // 400 ms lets the left-menu scroll settle and stays far below the two-second exit window.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    /** A long press on one bottom-menu item, dragged just past another, then released. */
    private static void drag(MainActivity main, String fromLabel, String toLabel) {
        // The down event is followed by a full second of looper time, so the long-press delay
        // passes and the drag starts before any move is sent.
        MenuRecycleView menu = main.findViewById(R.id.main_bottom_rv);
        int[] from = center(item(menu, fromLabel));
        int[] to = center(item(menu, toLabel));
        long t = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (int step = 1; step <= 4; step++) {
            // Four evenly spaced moves along the source's y, ending 10 px past the target's
            // centre. For example, from x=100 to a target at 300 the moves land at 152.5, 205,
            // 257.5 and 310.
            float x = from[0] + (to[0] + 10 - from[0]) * step / 4f;
            main.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, from[1], 0));
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // The release comes at the target's centre, and the next second lets the drop settle and
        // the new order be stored.
        main.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to[0], to[1], 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * getLocationInWindow gives the top-left corner; half the width and height are added to reach
     * the centre in window coordinates.
     */
    private static int[] center(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new int[]{at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    /**
     * Children are read in on-screen order and formatted by List.toString, e.g. "[A, B]", which
     * the tests compare against.
     */
    private static String labels(MenuRecycleView menu) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            labels.add(((TextView) menu.getChildAt(i).findViewById(R.id.menuName)).getText().toString());
        }
        return labels.toString();
    }

    /**
     * Waits for button1's listener, the sign that start-up work has finished, before handing the
     * screen to the test.
     */
    private MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> ((Button) main.findViewById(R.id.button1)).hasOnClickListeners());
        return main;
    }

    /**
     * Down, a move at the midpoint and up, spaced 50 ms apart in event time, then 600 ms of looper
     * time for any animation the gesture starts.
     */
    private static void swipe(MainActivity main, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    /**
     * Matches on the label text; when no child matches, it throws AssertionError so the test fails
     * and names the missing label.
     */
    private static View item(MenuRecycleView menu, String label) {
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (label.equals(((TextView) child.findViewById(R.id.menuName)).getText().toString())) {
                return child;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
