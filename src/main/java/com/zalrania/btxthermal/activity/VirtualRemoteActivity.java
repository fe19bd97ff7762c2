/*
 * Shows a remote-control panel for the connected device once the communication service connects.
 * The callback returned by createCallback reads the current DeviceConfig from the service and
 * picks a BaseDeviceView subclass by its deviceType string. It then adds that panel's view to the
 * root layout and starts its connecting state. When no device is configured, it falls back to the
 * Xmini panel.
 */
package com.zalrania.btxthermal.activity;

import android.os.Bundle;

import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.base.BaseDeviceView;
import com.zalrania.btxthermal.base.BaseTpsOptActivity;
import com.zalrania.btxthermal.base.DeviceConfig;
import com.zalrania.btxthermal.device.remote.RemoteNoEncoder;
import com.zalrania.btxthermal.device.remote.XsightRemote;
import com.zalrania.btxthermal.device.remote.Xmini;
import com.telvobex.comm.ComCallback;

public class VirtualRemoteActivity extends BaseTpsOptActivity {

    /**
     * Set only inside onServiceConnected; it stays null until the service connects, and also when
     * deviceType matches none of the cases.
     */
    private BaseDeviceView remoteDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackPressExit(true);
    }

    /**
     * As a field initializer this is assigned during construction, so it is already set whenever
     * createCallback is called.
     */
    private ComCallback connectionCallback = new ComCallback.ComCallbackAdapter() {
        @Override
        public void onServiceConnected() {
            DeviceConfig deviceConfig = connection.service.getDevice();
            if (deviceConfig == null) {
                remoteDevice = new Xmini(VirtualRemoteActivity.this, connection);
                rootView.addView(remoteDevice.view);
                remoteDevice.onConnecting();
            } else {
                // Matching is on exact, case-sensitive strings; any other value, such as "xmini",
                // creates no panel and adds nothing to rootView.
                switch (deviceConfig.deviceType) {
                    case "Xmini":
                        remoteDevice = new Xmini(VirtualRemoteActivity.this, connection);
                        rootView.addView(remoteDevice.view);
                        remoteDevice.onConnecting();
                        break;
                    case "Xclip":
                        remoteDevice = new RemoteNoEncoder(VirtualRemoteActivity.this, connection);
                        rootView.addView(remoteDevice.view);
                        remoteDevice.onConnecting();
                        break;
                    case "Xsight":
                        remoteDevice = new XsightRemote(VirtualRemoteActivity.this, connection);
                        rootView.addView(remoteDevice.view);
                        remoteDevice.onConnecting();
                        break;
                }
            }
        }
    };

    @Override
    protected ComCallback createCallback() {
        // The same callback instance is returned on every call.
        return connectionCallback;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_virtual_remote;
    }
}
