/*
 * Pairs a scanned BluetoothDevice with its signal strength; address, name and bond state are read
 * from the device on each call.
 */
package com.zalrania.btxthermal.model;

import android.bluetooth.BluetoothDevice;

/**
 * 代表一个蓝牙设备，封装了需要展示的信息
 */

public class BtDeviceInfo {


    public BluetoothDevice device;

    /**
     * Stored as given at construction.
     */
    public int rssi;

    public BtDeviceInfo(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getName() {
        return device.getName();
    }

    public int getRssi() {
        return rssi;
    }

    public int getBondState() {
        return device.getBondState();
    }

}
