/*
 * Records activity lifecycle events once registered as application callbacks: activityStack lists
 * the live activities in creation order, and currentActivity holds the one between its resume and
 * pause.
 */
package com.zalrania.btxthermal.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.LinkedList;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Null whenever no activity is resumed, for example between one activity's pause and the next
     * one's resume.
     */
    public Activity currentActivity;
    public LinkedList<Activity>activityStack=new LinkedList<>();
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        this.activityStack.addLast(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.currentActivity=activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        currentActivity=null;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // remove(Object) drops the first equal entry and ignores an activity that is not in the
        // list.
        this.activityStack.remove(activity);
    }
}
