/*
 * Base for a device panel: it inflates its own layout with no parent and hands it to subclasses
 * through view, together with the shared activity and connector.
 */
package com.zalrania.btxthermal.base;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.telvobex.TransparentServiceConnector;

public abstract class BaseDeviceView {
    public Activity activity;
    public View view;
    protected String TAG;
    public TransparentServiceConnector connection;

    protected BaseDeviceView(Activity activity, TransparentServiceConnector connection) {
        TAG = BaseDeviceView.class.getSimpleName();
        this.activity = activity;
        this.connection = connection;


        // getLayoutId and initView run from this constructor, before any subclass field
        // initializers.
        view = LayoutInflater.from(activity).inflate(getLayoutId(), null);
        initView();
    }


    protected abstract void initView();

    protected abstract int getLayoutId();


    public abstract void onConnecting();

}
