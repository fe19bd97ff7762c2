/*
 * Shared activity base that hides the title bar, applies the stored night-mode preference and
 * wraps the base context through LocaleUtils. It can also turn the back key into a
 * press-twice-to-exit gesture: subclasses switch that on with setBackPressExit, and switch screen
 * rotation with setRotationEnabled.
 */
package com.zalrania.btxthermal.base;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.util.AppPreferences;
import com.zalrania.btxthermal.util.LocaleUtils;

public class BaseActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * getClass() resolves to the runtime subclass, so each activity logs under its own simple
     * name.
     */
    protected final String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content is set, so it comes ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        boolean isNightMode = AppPreferences.isNightMode();
        getDelegate().setLocalNightMode(
                isNightMode
                        ? AppCompatDelegate.MODE_NIGHT_YES
                        : AppCompatDelegate.MODE_NIGHT_NO
        );
        super.onCreate(savedInstanceState);
    }

    /** 是否需要两次返回键退出 APP */
    private boolean backPressExit = false;
    /** 上次 backpress 的时间 */
    private long lastBackPressTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With backPressExit on, the back key goes only to exit() and is not passed to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && backPressExit) {
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    public void exit() {
        // Example: with lastBackPressTime 0, a press at 10000 ms gives 10000 > 2000, so a toast
        // shows and 10000 is recorded; a next press at 11500 gives 1500 and finishes, while one at
        // 12500 would toast again.
        if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
            // 两次返回间隔超过 2s 时提示再按一次
            Toast.makeText(getApplicationContext(), getString(R.string.click_again_return), Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    public void setBackPressExit(boolean backPressExit) {
        this.backPressExit = backPressExit;
    }

    /** Lets the screen follow the sensor when enabled; otherwise it stays portrait. */
    public void setRotationEnabled(boolean enabled) {
        setRequestedOrientation(enabled ? ActivityInfo.SCREEN_ORIENTATION_SENSOR
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup in the activity goes through the context returned by
        // LocaleUtils.wrapContext.
        super.attachBaseContext(LocaleUtils.wrapContext(newBase));
    }
}
