package com.zalrania.btxthermal.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;

import com.zalrania.btxthermal.model.BtDeviceInfo;
import com.zalrania.btxthermal.util.Logger;

/**
 * Timed BLE scan. Posts to the given handler: what 0 with a BtDeviceInfo for every scan result,
 * what 2 once a second while scanning, and what 1 when the time is up (the scan is stopped first).
 * Results are not filtered here; the receiver decides which to keep.
 */
public class LeScanner {
    private static final String TAG = "LeScanner";

    private final Handler handler;
    private final Handler timer;
    private final BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private boolean scanning;
    private int secondsLeft;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handler.obtainMessage(0, new BtDeviceInfo(result.getDevice(), result.getRssi())).sendToTarget();
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The timer keeps running, so what 1 still ends the scan when the time is up.
            Logger.e(TAG, "scan failed: " + errorCode);
        }
    };

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(2);
            secondsLeft--;
            if (secondsLeft <= 0) {
                stopScan();
                handler.sendEmptyMessage(1);
            } else {
                timer.postDelayed(this, 1000);
            }
        }
    };

    /**
     * The timer runs on the handler's looper, so ticks and results arrive on the same thread.
     */
    public LeScanner(Context context, Handler handler) {
        this.handler = handler;
        this.timer = new Handler(handler.getLooper());
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    /**
     * Scans for the given number of seconds. Without an adapter, or with Bluetooth off (the adapter
     * then gives no LE scanner), nothing is scanned and what 1 is posted at once.
     */
    public void startScan(int seconds) {
        stopScan();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            Logger.e(TAG, "bluetooth adapter is not available");
            handler.sendEmptyMessage(1);
            return;
        }
        Logger.d(TAG, "start scan for " + seconds + "s");
        scanning = true;
        secondsLeft = seconds;
        scanner.startScan(scanCallback);
        timer.postDelayed(tick, 1000);
    }

    /**
     * Stops a running scan and its timer; does nothing when no scan runs.
     */
    public void stopScan() {
        timer.removeCallbacks(tick);
        if (!scanning) {
            return;
        }
        scanning = false;
        // The LE scanner throws when the adapter was turned off meanwhile; its scan ended then.
        if (adapter.isEnabled()) {
            scanner.stopScan(scanCallback);
        }
        Logger.d(TAG, "scan stopped");
    }
}
