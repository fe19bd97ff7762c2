/*
 * Drives WelcomeActivity under Robolectric through its start paths. With Bluetooth on, the main
 * screen opens after one second. If Bluetooth is refused or BLE is missing, the screen finishes
 * with a toast. If Bluetooth is turned on from the request and permissions are granted after a
 * refusal, the main screen opens. Each test moves the paused main looper forward explicitly, so
 * the delays are measured in looper time and not wall time. AppHost.prepare runs before each test,
 * ahead of any activity being built.
 */
package com.zalrania.btxthermal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrania.btxthermal.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The start gate in front of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * The Robolectric application, whose shadow records started activities and holds the
     * permission grants used below.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppHost.prepare();
    }

    @Test
    public void opensMainOneSecondAfterStart() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // 900 ms of looper time leaves the start still pending. The next 100 ms reach exactly 1000
        // ms, so the delay is shown to be one second and not less.
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Besides starting MainActivity, the welcome screen must close itself.
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void missingBleOrRefusedBluetoothExitsWithToast() {
        // With the default adapter off, the activity asks for Bluetooth with ACTION_REQUEST_ENABLE
        // instead of going on.
        BluetoothAdapter.getDefaultAdapter().disable();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        // RESULT_CANCELED plays a refused request; the toast is posted to the looper, hence the
        // idle before reading it.
        shadowOf(welcome).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals("Bluetooth is not open", toastText());
        assertTrue(welcome.isFinishing());

        // The adapter is still off from the first half, yet the toast is the BLE one, so a missing
        // BLE feature is reported in place of the Bluetooth request.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("BLE is not supported", toastText());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void bluetoothTurnedOnThenPermissionsGrantedOpensMain() {
        BluetoothAdapter.getDefaultAdapter().disable();
        // Location is denied so that the permission step that follows Bluetooth has something to
        // ask for.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(welcome).getNextStartedActivityForResult();
        // The adapter is turned on before RESULT_OK is delivered, so the adapter state agrees with
        // the result.
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(welcome).receiveResult(ask.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals("Bluetooth is open", toastText());

        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // location refused: the start waits behind a dialog
        int[] refused = new int[request.requestedPermissions.length];
        // Every requested permission is marked denied in the callback.
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A full second passes without finishing and with the dialog showing, so a refusal holds
        // the start instead of ending it.
        assertFalse(welcome.isFinishing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Grants are set both in the shadow and in the result array, so they agree whether the
        // activity reads the callback or checks the permissions again.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so no fill is needed.
        int[] granted = new int[request.requestedPermissions.length];
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // One second covers the same start delay as in the first test.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The text of the latest toast, also for the utilcode toasts, which carry it in their own view. */
    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // A toast with no view, or with a view lacking an android.R.id.message child, falls back
        // to the text ShadowToast recorded.
        TextView message = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
        return message != null ? message.getText().toString() : ShadowToast.getTextOfLatestToast();
    }
}
