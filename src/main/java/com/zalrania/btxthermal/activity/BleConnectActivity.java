/*
 * Scans for Bluetooth LE devices, lists those that pass a name filter, and opens a connection to
 * the one the user taps. onConnecting builds the list and starts an LeScanner, which reports back
 * through the Handler. Found devices go to addDevice, progress ticks advance the bar, and any
 * other message marks the scan finished. The adapter wraps the same list instance that addDevice
 * appends to, so notifyDataSetChanged is enough to show a new entry. Tapping a row stops the scan
 * and hands the connection service from the base class a stream for that address.
 */
package com.zalrania.btxthermal.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;

import com.zalrania.btxthermal.scan.LeScanner;
import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.model.BtDeviceInfo;
import com.zalrania.btxthermal.base.BaseDeviceConnectActivity;
import com.zalrania.btxthermal.util.Logger;
import com.zalrania.btxthermal.view.BluetoothSignalView;
import com.telvobex.facade.FacadeCom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleConnectActivity extends BaseDeviceConnectActivity {
    private static final String TAG = "BleConnectActivity";

    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    private LeScanner bleScanner;
    private DeviceListAdapter deviceAdapter;
    List<BtDeviceInfo> devices;
    Map<String, Integer> deviceIndexMap;
    /**
     * Scan duration passed to startScan; it is also the progress bar maximum, so the bar is full
     * after that many what 2 messages.
     */
    private int scanTimeout = 10;

    /**
     * Handles scanner messages: what 0 carries a BtDeviceInfo in obj, what 2 advances the bar by
     * one, and every other code counts as scan end. If the scan ends with an empty list, the
     * screen closes itself.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                BtDeviceInfo device = (BtDeviceInfo) msg.obj;
                device.getName();
                addDevice(device);
            } else if (msg.what == 2) {
                progressBar.setProgress(progressBar.getProgress()+1);
            } else {
                setTitleText(getString(R.string.scan_finish));
                if (devices.size() == 0) {
                    finish();
                }
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the same list the adapter shows, so it maps straight to the
            // tapped device; scanning is stopped first, whether or not a connection follows.
            BtDeviceInfo device = devices.get(position);
            bleScanner.stopScan();
            if (connection.service.isConnectedTo(device.getAddress())) {
                Logger.info(TAG, "connected devcie");
                showToast(getString(R.string.device_already_connected));
            } else {
                setTitleText(getString(R.string.connecting));
                progressBar.setProgress(progressBar.getMax());
                connectingBar.setVisibility(View.VISIBLE);
                connection.service.connect(FacadeCom.StreamFactory.createAcsStream(device.getAddress(), deviceTag, connection.service));
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.bluetooth_device_list;
    }

    @Override
    protected void onConnecting() {
        // Order matters: populateList creates devices and deviceAdapter, which the Handler and
        // addDevice dereference once results arrive.
        bleScanner = new LeScanner(this, handler);
        populateList();
        setTitleText(getString(R.string.scanning));
        progressBar.setMax(scanTimeout);
        bleScanner.startScan(scanTimeout);
    }

    /**
     * Creates a fresh list and adapter on every call and binds them to the ListView, so a second
     * call would drop earlier results.
     */
    private void populateList() {
        Logger.debug(TAG, "populateList");
        devices = new ArrayList<>();
        deviceAdapter = new DeviceListAdapter(this, devices);
        deviceIndexMap = new HashMap<>();
        ListView newDevicesListView = findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(deviceAdapter);
        newDevicesListView.setOnItemClickListener(itemClickListener);

        findViewById(R.id.btn_cancel).setOnClickListener(v -> {onCancelClicked(v);});
    }

    private void onCancelClicked(View v) {
        finish();
    }

    /**
     * Keeps at most one entry per address, using a linear search, and accepts only named devices
     * whose name starts with one of two fixed prefixes; a null name is rejected. A repeat report
     * for a known address is dropped, so the first RSSI seen stays on screen.
     */
    private void addDevice(BtDeviceInfo device) {
        boolean deviceFound = false;
        for (BtDeviceInfo listDevice : devices) {
            if (listDevice.getAddress().equals(device.getAddress())) {
                deviceFound = true;
                break;
            }
        }
        String deviceName = device.getName();
        if (!deviceFound && deviceName != null && (deviceName.startsWith("BlueNRG") || deviceName.startsWith("bde"))) {
            devices.add(device);
            deviceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the scan started in onConnecting before the base teardown runs.
        bleScanner.stopScan();
        super.onDestroy();
        Logger.debug(TAG, "OnDestroy");
    }

    /**
     * Row adapter over the activity's device list; it holds the same reference, not a copy, so
     * entries added by addDevice appear after notifyDataSetChanged.
     */
    class DeviceListAdapter extends BaseAdapter {
        List<BtDeviceInfo> devices;
        LayoutInflater inflater;
        Context context;

        public DeviceListAdapter(Context context, List<BtDeviceInfo> devices) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.devices = devices;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id; the shown code only ever appends to the list, so
            // positions stay stable during a scan.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BtDeviceInfo device = devices.get(position);
            DeviceViewHolder viewHolder;
            // A recycled row already carries its DeviceViewHolder in its tag, so the findViewById
            // lookups run only when a row is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.device_element, null);
                viewHolder = new DeviceViewHolder();
                viewHolder.addressView = convertView.findViewById(R.id.address);
                viewHolder.nameView = convertView.findViewById(R.id.name);
                viewHolder.pairedView = convertView.findViewById(R.id.paired);
                viewHolder.rssiView = convertView.findViewById(R.id.rssi);
                viewHolder.signalView = convertView.findViewById(R.id.rssiSignal);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (DeviceViewHolder) convertView.getTag();
            }

            if (TextUtils.isEmpty(device.getName())) {
                viewHolder.nameView.setText(getString(R.string.unknown_device));
            } else {
                viewHolder.nameView.setText(device.getName());
            }

            // Maps RSSI to a bar level from 1 to 4: -50 dBm or stronger gives 4, -51 to -65 gives
            // 3, -66 to -80 gives 2, and anything weaker gives 1. For example, -70 fails the first
            // two tests and gets 2.
            int rssi = device.getRssi();
            if (rssi >= -50) {
                viewHolder.signalView.setSignal(4);
            } else if (rssi >= -65) {
                viewHolder.signalView.setSignal(3);
            } else if (rssi >= -80) {
                viewHolder.signalView.setSignal(2);
            } else {
                viewHolder.signalView.setSignal(1);
            }

            viewHolder.rssiView.setText(device.getRssi() + "dBm");
            viewHolder.addressView.setText(device.getAddress());
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                viewHolder.pairedView.setText(getString(R.string.paired));
            } else {
                viewHolder.pairedView.setText(getString(R.string.unpaired));
            }
            // A live connection to this address replaces the paired/unpaired text with "connected"
            // and forces the label visible.
            if (connection.service.isConnectedTo(device.getAddress())) {
                Logger.info(TAG, "connected device::" + device.getName());
                viewHolder.pairedView.setVisibility(View.VISIBLE);
                viewHolder.pairedView.setText("connected");
            }
            return convertView;
        }


    }

    /**
     * Caches a row's child views so getView can rebind a recycled row without searching its
     * hierarchy.
     */
    static class DeviceViewHolder {
        BluetoothSignalView signalView;
        TextView nameView;
        TextView addressView;
        TextView pairedView;
        TextView rssiView;
    }


}
