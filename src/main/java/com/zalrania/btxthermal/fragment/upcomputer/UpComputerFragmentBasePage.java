/*
 * Base for the pages hosted by UserUpComputerActivity: it keeps a typed reference to the host,
 * inflates and binds the subclass layout, and runs the subclass setup once the host is created. It
 * also marks itself as the host's current page on every resume. Subclasses supply the layout id,
 * the setup, and the handlers for device replies and enabled state.
 */
package com.zalrania.btxthermal.fragment.upcomputer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.zalrania.btxthermal.activity.UserUpComputerActivity;
import com.zalrania.btxthermal.protocol.ResponseCommand;

/**
 * 由上位机相关fragment继承
 */
public abstract class UpComputerFragmentBasePage extends Fragment{

    String TAG = UpComputerFragmentBasePage.class.getSimpleName();

    protected UserUpComputerActivity activity;
    protected View rootView;
    Unbinder unbinder;

    @Override
    public void onAttach(Context context) {
        // The host must be a UserUpComputerActivity; any other host fails here with a
        // ClassCastException.
        activity = (UserUpComputerActivity) context;
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (UserUpComputerActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so the container's layout params are not
        // applied to the root view. The bind must follow inflation, and its unbinder is released
        // in onDestroyView.
        rootView = inflater.inflate(getLayoutId(),null);
        unbinder= ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        // The page resumed most recently is the one stored on the host as upComputerPage.
        activity.upComputerPage=this;
        super.onResume();
    }

    /**
     * initPage runs after onCreateView has bound the views and before the superclass call, so
     * subclasses can use bound views there.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        //初始化页面
        initPage();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Unbinding clears the bound view fields, and rootView is dropped with them.
        unbinder.unbind();
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 初始化页面
     */
    protected abstract void initPage();

    /**
     * 处理业务逻辑
     */
    public abstract void handleResponse(ResponseCommand resp);

    /**
     * 设置页面控件，用于判断是否启用
     */
    public abstract void setPageEnabled(boolean enabled);

    /**
     * @return 当前界面UI的布局文件ID
     */
    protected abstract int getLayoutId();

}
