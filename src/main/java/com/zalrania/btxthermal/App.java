/*
 * Sets up process-wide state at startup and exposes it through static fields. attachBaseContext
 * runs before onCreate, so preferences are ready by the time onCreate reads the night mode.
 * onCreate then publishes instance, installs leak watching and crash handling, and registers the
 * activity tracker that other code reads from lifecycleCallbacks.
 */
package com.zalrania.btxthermal;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.StrictMode;
import android.support.v7.app.AppCompatDelegate;

import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.zalrania.btxthermal.util.ActivityTracker;
import com.zalrania.btxthermal.util.CrashHandler;
import com.zalrania.btxthermal.util.Logger;
import com.zalrania.btxthermal.util.LocaleUtils;
import com.zalrania.btxthermal.util.AppPreferences;

public class App extends Application {

    private static final String TAG = "App";

    public static ActivityTracker lifecycleCallbacks;
    private static RefWatcher refWatcher;

    public static App instance;
    public static boolean uiLogEnabled = false;
    public static boolean clearPixelEnabled = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // When this check is true, onCreate stops here. instance, the ref watcher, crash handling,
        // night mode and activity tracking then all stay unset.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }
        // getRefWatcher returns what is stored here, so it stays null in the process where
        // onCreate returned early.
        refWatcher = LeakCanary.install(this);

        instance = this;

        // the builder is changed after the policy is built, so file URI exposure is not enforced
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        // Debug logging is switched off at each start, whatever value Logger held before.
        Logger.debugEnabled = false;

        CrashHandler.getInstance().init();

        // Applied as the app-wide default before any activity is created, so each activity starts
        // in the stored mode.
        if (AppPreferences.isNightMode()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        lifecycleCallbacks = new ActivityTracker();
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Preferences are initialised on the raw context before wrapping, and again on this
        // Application once the wrapped base is attached, so they can be used both during and after
        // wrapping.
        AppPreferences.init(newBase);
        super.attachBaseContext(LocaleUtils.wrapContext(newBase));
        AppPreferences.init(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public static RefWatcher getRefWatcher() {
        return refWatcher;
    }
}
