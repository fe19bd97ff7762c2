/*
 * Hosts one page fragment and passes service events on to it. Once the service reports it is
 * connected, the main page replaces the content of the root container and becomes the current
 * page. After that, incoming packets go to its handleResponse, and send results enable or disable
 * it. Events that arrive before then are dropped, because the page field is still null. Rotation
 * is enabled, and orientation changes are only logged.
 */
package com.zalrania.btxthermal.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.base.BaseTpsOptActivity;
import com.zalrania.btxthermal.fragment.upcomputer.UpComputerFragmentBasePage;
import com.zalrania.btxthermal.fragment.upcomputer.UpComputerFragmentPageMain;
import com.zalrania.btxthermal.protocol.ResponseCommand;
import com.zalrania.btxthermal.util.Logger;
import com.telvobex.comm.ComCallback;

public class UserUpComputerActivity extends BaseTpsOptActivity {


    /**
     * Current page. It stays null until the service connects, and the callbacks check for null
     * before using it.
     */
    public UpComputerFragmentBasePage upComputerPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRotationEnabled(true);
    }

    private void showMainPage() {
        UpComputerFragmentPageMain pageMain = new UpComputerFragmentPageMain();
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fl_root, pageMain);
        fragmentTransaction.commit();
        upComputerPage = pageMain;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_up_computer;

    }

    @Override
    protected ComCallback createCallback() {
        return listener;
    }

    private ComCallback listener = new ComCallback.ComCallbackAdapter() {
        @Override
        public void onServiceConnected() {
            showMainPage();
        }

        @Override
        public void onPacket(ResponseCommand command) {
            if (null != upComputerPage) {
                upComputerPage.handleResponse(command);
            }
        }

        @Override
        public void onSendResult(boolean enabled) {
            if (null != upComputerPage) {
                upComputerPage.setPageEnabled(enabled);
            }
        }
    };


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.log("--Main--", "onConfigurationChanged");
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.log(TAG, "landscape");
        } else {
            Logger.log(TAG, "portrait");
        }
    }
}
