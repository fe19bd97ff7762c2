/*
 * Acts as the start-up gate: it checks that the device supports Bluetooth LE, that Bluetooth is
 * present and switched on, and that the required runtime permissions are granted, and then opens
 * MainActivity after a one-second pause. Each failed check shows a short toast and finishes the
 * activity. Control moves from onCreate to checkBluetooth, through the system enable-Bluetooth
 * dialog whose answer comes back in onActivityResult, and on to checkPermissionsAndStart. That
 * method either navigates directly or asks PermissionHelper to request permissions, and the
 * helper's onAllGranted callback then navigates. Both result callbacks must be forwarded to the
 * helper for that last step to happen.
 */
package com.zalrania.btxthermal.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.blankj.utilcode.util.ToastUtils;
import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.base.BaseActivity;
import com.zalrania.btxthermal.util.Logger;
import com.zalrania.btxthermal.util.PermissionHelper;

public class WelcomeActivity extends BaseActivity {
    private PermissionHelper permissionHelper;
    /**
     * Request code for the enable-Bluetooth intent; onActivityResult compares against it to tell
     * this answer apart from results meant for PermissionHelper.
     */
    int bluetoothRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launched again on top of an already running task: close this extra instance
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_welcome);
        // The helper is created and given its listener before any check runs, because
        // checkPermissionsAndStart and both result callbacks use it.
        permissionHelper = new PermissionHelper(this);
        permissionHelper.setListener(new PermissionHelper.PermissionResultListener() {
            @Override
            public void onAllGranted() {
                Logger.info(TAG, "All of requested permissions has been granted, so run app logic.");
                navigateToMain();
            }
        });

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Logger.info(TAG, "support ble");
            checkBluetooth();
        } else {
            showErrorAndExit(getString(R.string.not_support_ble));
        }
    }

    private void checkBluetooth() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // A null adapter means the device has no Bluetooth hardware, even though the feature check
        // in onCreate has already passed.
        if (bluetoothAdapter == null) {
            showErrorAndExit(getString(R.string.not_support_bluetooth));
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The answer arrives later in onActivityResult; nothing more happens here until
                // then.
                startActivityForResult(enableIntent, bluetoothRequestCode);
            } else {
                checkPermissionsAndStart();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "onActivityResult:" + requestCode + ":" + resultCode + ":" + data);
        // This is forwarded first and for every request code, so PermissionHelper can react to
        // results from requests it started itself.
        permissionHelper.onActivityResult(requestCode, resultCode, data);
        if (requestCode == bluetoothRequestCode) {
            // Only OK and CANCELED are handled; any other result code leaves the screen open with
            // no further action.
            if (resultCode == Activity.RESULT_OK) {
                ToastUtils.showShort(getString(R.string.bluetooth_is_open));
                checkPermissionsAndStart();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                showErrorAndExit(getString(R.string.bluetooth_is_not_open));
            }
        }
    }

    /**
     * Logs, toasts and finishes; every check failure that cannot be recovered from ends here.
     */
    private void showErrorAndExit(String errorMessage) {
        Logger.info(TAG, errorMessage);
        ToastUtils.showShort(errorMessage);
        finish();
    }

    private void navigateToMain() {
        // A Handler built with no arguments uses the calling thread's looper, here the main
        // thread, so run executes on the UI thread 1000 ms later and the welcome layout stays
        // visible for that second.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                // Finishing after starting MainActivity keeps this screen out of the back stack,
                // so pressing back in MainActivity does not return here.
                WelcomeActivity.this.finish();
            }
        }, 1000);
    }

    private void checkPermissionsAndStart() {
        // Below API 23 permissions are granted at install time, so the runtime request is skipped,
        // except on devices whose manufacturer matches the quoted name case-insensitively; those
        // still go through the permission check below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !"Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            Logger.debug(TAG, "The api level of system is lower than 23, so run app logic directly.");
            navigateToMain();
        } else if (permissionHelper.hasAllPermissions()) {
            Logger.debug(TAG, "All of requested permissions has been granted, so run app logic directly.");
            navigateToMain();
        } else {
            Logger.info(TAG, "Some of requested permissions hasn't been granted, so apply permissions first.");
            // Navigation now waits for onAllGranted, which depends on onRequestPermissionsResult
            // being forwarded to the helper.
            permissionHelper.requestPermissions();
        }
    }

}
