/*
 * Holds a list-view overlay window and appends timestamped hex entries to its adapter.
 * updateWindow adds or removes the window to match App.uiLogEnabled, using logAdapter being
 * non-null as the sign that a window exists. logData dereferences logAdapter, so updateWindow must
 * have created the window first. release turns the flag off, removes the window, passes the object
 * to the app's ref watcher and clears the lazily created instance.
 */
package com.telvobex.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ListView;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.zalrania.btxthermal.App;
import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.adapter.LogAdapter;
import com.zalrania.btxthermal.model.LabelValue;

/**
 * A floating overlay that lists frames as hex with a timestamp. It is shown only while
 * App.uiLogEnabled is true.
 */
public class ComDebugLogger {
    /**
     * Lazily created by getInstance and cleared by release; this is a different object from
     * INSTANCE.
     */
    private static ComDebugLogger instance;
    /**
     * Created eagerly at class load and never replaced, so it is not the object getInstance
     * returns.
     */
    public static ComDebugLogger INSTANCE = new ComDebugLogger();
    ListView logListView;
    LogAdapter logAdapter;

    private ComDebugLogger() {

    }
    public static ComDebugLogger getInstance() {
        // Double-checked creation: the outer test skips the lock once an instance exists, and the
        // inner test stops two threads from both creating one.
        if(instance == null) {
            synchronized (ComDebugLogger.class) {
                if(instance ==null) {
                    instance = new ComDebugLogger();
                }
            }
        }
        return instance;
    }

    public void logData(byte[] data) {
        // Only frames shorter than 40 bytes are listed; a 39-byte frame is shown and a 40-byte one
        // is silently skipped.
        if (data.length < 40) {
            LabelValue e = new LabelValue();
            e.value = ConvertUtils.bytes2HexString(data);
            e.label = TimeUtils.getNowString();
            logAdapter.addEntry(e);
        }
    }

    public void release() {
        // The flag is cleared before updateWindow so that it takes the removal branch.
        App.uiLogEnabled = false;
        updateWindow(App.instance);
        App.getRefWatcher().watch(this);
        // A later getInstance then builds a new object with no window.
        instance = null;
    }

    public void updateWindow(Context context) {
        // Creates the window only when none exists, so repeated calls with the flag on add no
        // extra windows.
        if (App.uiLogEnabled && logAdapter == null) {
            createWindow(context);
        }

        if (!(App.uiLogEnabled)) {
            if (logAdapter != null) {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                wm.removeView(logListView);
                // Clearing the adapter marks the window as gone, so turning the flag on again
                // creates a fresh one.
                logAdapter = null;
            }
        }
    }

    private void createWindow(Context context) {
        // 設置LayoutParams相關參數
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(WindowManager.LayoutParams
                .MATCH_PARENT,  ConvertUtils.dp2px(300),
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                0, PixelFormat.TRANSLUCENT);

        wmParams.gravity=Gravity.LEFT| Gravity.TOP;
        wmParams.x = 0; //显示界面在屏幕左上角
        wmParams.y = 0;
        // Android O and later reject the older overlay types for apps, so the type set in the
        // constructor is replaced here by API level. The flags below make the window take no focus
        // or touches, so input reaches the app underneath.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        // 設置顯示模式
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The inflate result is cast to ListView, so the layout's root view must be a ListView;
        // there is no parent, hence null.
        logListView =(ListView) inflater.inflate(R.layout.log_window, null);
        logAdapter  = new LogAdapter(context);
        logListView.setAdapter(logAdapter);

        // Adds a full-width window 300 dp tall at the top-left corner.
        wm.addView(logListView, wmParams);
    }
}
