/*
 * Shows a spinner of stored devices followed by five fixed demo entries, shows the details of the
 * chosen one, and asks the communication service to connect to it. When the service reports it is
 * connected, the list is read from the database on a background task. Back on the main thread, the
 * demo entries are appended, the adapter is installed and index 0 is selected. selectedIndex is
 * shared by the spinner listener, the delete callback and the connect button. A connect request
 * opens a progress dialog that the open or close callback cancels; if the dialog is still showing
 * after three seconds, the request is sent once more.
 */
package com.zalrania.btxthermal.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.adapter.DeviceAdapter;
import com.zalrania.btxthermal.base.BaseParamsActivity;
import com.zalrania.btxthermal.cache.DeviceDatabase;
import com.zalrania.btxthermal.model.DeviceInfo;
import com.zalrania.btxthermal.util.CommonUtils;
import com.zalrania.btxthermal.util.Logger;
import com.telvobex.comm.ComCallback;
import com.telvobex.facade.FacadeCom;

import java.util.List;

/**
 * 设备列表界面
 */
public class MyDeviceActivity extends BaseParamsActivity implements DeviceAdapter.OnDeleteListener {

    @BindView(R.id.device_spinner)
    Spinner device_spinner;
    @BindView(R.id.device_discription)
    TextView device_discription;
    @BindView(R.id.device_photo)
    ImageView device_photo;
    @BindView(R.id.connect)
    Button connect;
    @BindView(R.id.address)
    TextView address;
    @BindView(R.id.resolution)
    TextView resolution;
    @BindView(R.id.last_connect_time)
    TextView last_connect_time;
    @BindView(R.id.logo)
    ImageView logo;
    /**
     * Null until the first load finishes, which is why the connect click handler checks it before
     * indexing.
     */
    List<DeviceInfo> devices;
    /**
     * Created on the first accepted connect request and shown again on later ones; both the open
     * and close callbacks cancel it.
     */
    ProgressDialog progressDialog;
    /**
     * Position of the shown entry in devices; the spinner listener sets it and onDeleted shifts
     * it.
     */
    private int selectedIndex;

    /**
     * Returned by createCallback. The device list is only loaded once the service says it is
     * connected.
     */
    private ComCallback connectionListener = new ComCallback.ComCallbackAdapter() {
        @Override
        public void onServiceConnected() {
            loadDevices();
        }

        @Override
        public void onComOpened() {
            if (progressDialog != null) {
                progressDialog.cancel();
            }
        }


        @Override
        public void onComClosed() {
            if (progressDialog != null) {
                progressDialog.cancel();
            }
        }
    };

    @Override
    protected ComCallback createCallback() {
        return connectionListener;
    }

    /**
     * Runs the database query off the main thread and passes the result to onDevicesLoaded on the
     * main thread, where views may be touched. The single Object argument goes through to
     * queryDevices, which does not use it.
     */
    private void loadDevices() {
        new AsyncTask<Object, Object, List<DeviceInfo>>() {
            @Override
            protected List<DeviceInfo> doInBackground(Object[] objects) {
                return queryDevices(objects);
            }

            @Override
            protected void onPostExecute(List<DeviceInfo> devices) {
                onDevicesLoaded(devices);
            }
        }.execute(new Object());
    }

    /**
     * The returned list must accept add, because onDevicesLoaded appends the demo entries to it.
     */
    protected List<DeviceInfo> queryDevices(Object... arg) {
        return DeviceDatabase.getInstance().loadAll();
    }

    protected void onDevicesLoaded(List<DeviceInfo> devices) {
        // Five demo entries always follow the stored devices, so the list is never empty after a
        // load. Each type ends in _demo, which updateDeviceView strips to pick a picture and
        // tryConnect uses to refuse a connection. In tryConnect, status 2 selects the Ts stream
        // and status 1 the Acs stream.
        DeviceInfo xEyeDevice = new DeviceInfo();
        xEyeDevice.resolution = "240*180 or 384*288 or 640*480";
        xEyeDevice.deviceType = "Xeye_demo";
        xEyeDevice.status = 2;
        xEyeDevice.address = "192.168.0.1:8080";
        xEyeDevice.lastConnectTime ="1970-01-01 00:00:00";
        devices.add(xEyeDevice);

        DeviceInfo xsightDevice = new DeviceInfo();
        xsightDevice.resolution = "388*284 or 640*512";
        xsightDevice.deviceType = "Xsight_demo";
        xsightDevice.status = 2;
        xsightDevice.address = "192.168.0.1:8080";
        xsightDevice.lastConnectTime ="1970-01-01 00:00:00";
        devices.add(xsightDevice);
        DeviceInfo xminiDevice = new DeviceInfo();
        xminiDevice.resolution = "388*284 or 640*512";
        xminiDevice.deviceType = "Xmini_demo";
        xminiDevice.status = 1;
        xminiDevice.address = "00:00:00:00:00:00";
        xminiDevice.lastConnectTime ="1970-01-01 00:00:00";
        devices.add(xminiDevice);
        DeviceInfo xclipDevice = new DeviceInfo();
        xclipDevice.resolution = "388*284";
        xclipDevice.deviceType = "Xclip_demo";
        xclipDevice.status = 1;
        xclipDevice.address = "00:00:00:00:00:00";
        xclipDevice.lastConnectTime ="1970-01-01 00:00:00";
        devices.add(xclipDevice);
        DeviceInfo xthermDevice = new DeviceInfo();
        xthermDevice.resolution = "240*180 or 384*288 or 640*512";
        xthermDevice.deviceType = "Xtherm_demo";
        xthermDevice.status = 1;
        xthermDevice.address = "00:00:00:00:00:00";
        xthermDevice.lastConnectTime ="1970-01-01 00:00:00";
        devices.add(xthermDevice);

        // The adapter gets this activity as its delete listener, so removals made through it reach
        // onDeleted.
        device_spinner.setAdapter(new DeviceAdapter(devices, this));
        device_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedIndex = i;
                updateDeviceView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // The list is assigned before setSelection, so the listener's updateDeviceView reads this
        // list and not an older one.
        this.devices = devices;
        device_spinner.setSelection(0);
        selectedIndex = 0;
    }


    /**
     * Fills the detail views from devices.get(selectedIndex). An empty list instead clears them
     * and disables connect. Example: type Xeye_demo is stripped to Xeye and gets the monocular
     * text and picture. An unknown type shows its raw name and leaves whatever picture was set
     * before, because the default case sets no image.
     */
    private void updateDeviceView() {
        if (devices.size() == 0) {
            device_photo.setImageBitmap(null);
            device_discription.setText("");
            connect.setEnabled(false);
            device_discription.setText("");
            address.setText("");
            resolution.setText("");
            last_connect_time.setText("");
            return;
        }
        DeviceInfo deviceInfo = devices.get(selectedIndex);
        String deviceModel = deviceInfo.deviceType;
        // A match at any index, including 0, strips the suffix, and replace removes every
        // occurrence of _demo, not only a trailing one.
        if(deviceInfo.deviceType.lastIndexOf("_demo")>=0)
        deviceModel=deviceInfo.deviceType.replace("_demo","");
        switch (deviceModel){
            case "Xmini":
                device_discription.setText("Multifunction Thermal Imager");
                device_photo.setImageResource(R.mipmap.xmini);
                break;
            case "Xtherm":
                device_discription.setText("Thermal Imaging Camera for Smartphone");
                device_photo.setImageResource(R.mipmap.xthermal);
                break;
            case "Xeye":
                device_discription.setText("Thermal Monocular");
                device_photo.setImageResource(R.mipmap.xeye);
                break;
            case "Xsight":
                device_discription.setText("Thermal Imaging Scope");
                device_photo.setImageResource(R.mipmap.xsight);
                break;
            case "Xclip":
                device_discription.setText("Thermal Imaging Attachment");
                device_photo.setImageResource(R.mipmap.xclip);
                break;
            default:
                device_discription.setText(deviceInfo.deviceType);
        }
        address.setText(deviceInfo.address);
        resolution.setText(deviceInfo.resolution);
        last_connect_time.setText(deviceInfo.lastConnectTime);
    }


    /**
     * The dialog appears only when tryConnect reports that a request was accepted, so demo entries
     * and unknown statuses show nothing. Three seconds later, if neither the open nor the close
     * callback has cancelled the dialog, the same device is tried once. The result of that retry
     * is ignored, and it schedules no further try.
     */
    public void connectDevice(DeviceInfo deviceInfo) {
        if (tryConnect(deviceInfo)) {
            if (null == progressDialog) {
                progressDialog = CommonUtils.createProgressDialog(this, getString(R.string.connecting));
            } else {
                progressDialog.show();
            }
            contentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        Logger.log(TAG, "try again");
                        tryConnect(deviceInfo);
                    }
                }
            }, 3 * 1000);
        }
    }

    @Override
    public void onDeleted(DeviceInfo info, int position) {
        DeviceDatabase.getInstance().delete(info);
        if (position == selectedIndex) {
            if (position == devices.size())
                selectedIndex--;
        } else if (position < selectedIndex) {
            selectedIndex--;
        }
        updateDeviceView();
    }

    /**
     * Returns true only when the service accepts a connect request. A type containing _demo after
     * its first character is refused. Status 1 builds an Acs stream and status 2 a Ts stream from
     * the address and type; any other status sends nothing. A malformed address raises
     * IllegalArgumentException, which becomes a toast and a false result.
     */
    private boolean tryConnect(DeviceInfo deviceInfo) {
        if (deviceInfo.deviceType.lastIndexOf("_demo") > 0) {
            return false;
        }
        boolean requested = false;
        try {
            if (deviceInfo.status == 1) {
                requested = connection.service.connect(FacadeCom.StreamFactory.createAcsStream(deviceInfo.address, deviceInfo.deviceType, connection.service));
            }
            if (deviceInfo.status == 2) {
                requested = connection.service.connect(FacadeCom.StreamFactory.createTsStream(deviceInfo.address, deviceInfo.deviceType, connection.service));
            }
        } catch (IllegalArgumentException e) {
            showToast(getString(R.string.address_must_like) + e.getMessage());
        }
        return requested;
    }

    protected void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_device;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        showSnackbar=false;
    }

    @OnClick({R.id.connect})
    public void onViewClicked(View view) {
        // Clicks before the list has loaded, or on an empty one, are ignored.
        if (devices == null || devices.size() == 0) {
            return;
        }
        DeviceInfo deviceInfo = devices.get(selectedIndex);
        // Only the connect button is bound to this handler, so this is the only case.
        switch (view.getId()) {
            case R.id.connect:
                connectDevice(deviceInfo);
                break;
        }
    }
}
