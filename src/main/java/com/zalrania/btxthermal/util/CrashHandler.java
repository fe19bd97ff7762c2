/*
 * Replaces the process-wide uncaught exception handler with a singleton, but only once init() has
 * run. On a crash it shows a toast, logs the stack trace through Logger and finishes every
 * activity listed by App.lifecycleCallbacks. It then kills the process and schedules
 * WelcomeActivity to open again. Each scheduled restart time is stored in AppPreferences, and a
 * crash within ten seconds of the last one exits without rescheduling, so repeated early crashes
 * don't keep relaunching the app.
 */
package com.zalrania.btxthermal.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.zalrania.btxthermal.App;
import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.activity.WelcomeActivity;

import java.util.ArrayList;

public class CrashHandler implements Thread.UncaughtExceptionHandler{
    private static CrashHandler instance;
    private String TAG = CrashHandler.class.getSimpleName();
    private Thread.UncaughtExceptionHandler defaultHandler;
    private CrashHandler(){

    }
    public static CrashHandler getInstance(){
        if(instance==null){
            instance=new CrashHandler();
        }
        return instance;
    }
    /**
     * Must run before crashes can reach this handler; the previous default handler is kept in
     * defaultHandler.
     */
    public void init(){
        this.defaultHandler=Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Toast needs a thread with a Looper, so a fresh thread prepares one and loops to let the
        // toast show while the crashing thread carries on.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                Toast.makeText(
                        App.instance,
                        App.instance.getResources().getString(R.string.crash_hint), Toast.LENGTH_SHORT)
                        .show();
                Looper.loop();
            }
        };
        thread.start();
        writeCrashLog(e);
        // Copies the list first, so the finishing loop doesn't walk activityStack while
        // ActivityTracker may be removing destroyed activities from it.
        ArrayList<Activity> activityList=new ArrayList<>();
        for(int i=0;i<App.lifecycleCallbacks.activityStack.size();i++){
            activityList.add(App.lifecycleCallbacks.activityStack.get(i));
        }
        for(int i=0;i<activityList.size();i++){
            Logger.info(TAG,"finish activity:"+activityList.get(i).getClass().getSimpleName());
            activityList.get(i).finish();
        }
        // 退出程序
        try {
            // The two-second pause gives the toast and the finish calls time to take effect before
            // the process ends.
            Thread.sleep(2000);
            Intent intents = new Intent(App.instance, WelcomeActivity.class);

            Log.e(TAG, "diff=" + (System.currentTimeMillis() - AppPreferences.getLastErrorExit()));
            // crashed again shortly after a restart: exit without scheduling another restart
            if (System.currentTimeMillis() - AppPreferences.getLastErrorExit() < 10*1000) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
                return;
            }

            // The RTC alarm fires 300 ms from now, after this process has been killed, so
            // WelcomeActivity starts in a new process.
            PendingIntent restartIntent = PendingIntent.getActivity(App.instance, 0, intents,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager mgr = (AlarmManager)App.instance.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 300, restartIntent);
            // Stores this restart time for the ten-second check on the next crash.
            AppPreferences.saveLastErrorExit();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);

        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        }
    }

    /**
     * Wraps a single write of the full stack trace between Logger.beginWrite and Logger.endWrite.
     */
    private void writeCrashLog(Throwable ex) {
        Logger.beginWrite();
        String errorLog = Log.getStackTraceString(ex);
        Logger.write(TAG, "ui exception = " + errorLog, true);
        Logger.endWrite();
    }
}
