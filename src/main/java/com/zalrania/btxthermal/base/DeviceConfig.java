/*
 * Holds a device's type and resolution, and builds the matching subclass from a type name.
 */
package com.zalrania.btxthermal.base;

import com.zalrania.btxthermal.device.detect.XclipParams;
import com.zalrania.btxthermal.device.detect.XminiParams;
import com.zalrania.btxthermal.device.detect.XsightParams;

import java.io.Serializable;

/**
 * 描述：设备配置类，用于封装设备参数；各个 DeviceConfig 子类的工厂
 */

public class DeviceConfig implements Serializable {


    /**
     * 工厂方法创建子类
     *
     * @return DeviceConfig | null
     */
    public static DeviceConfig createByType(String devType) {
        DeviceConfig config = null;
        // Switching on a String throws NullPointerException for null, and unknown names fall
        // through and return null; Xtherm and Xeye get the plain base class.
        switch (devType) {
            case "Xmini":
                config = new XminiParams();
                break;
            case "Xclip":
                config = new XclipParams();
                break;
            case "Xtherm":
                config = new DeviceConfig();
                break;
            case "Xeye":
                config = new DeviceConfig();
                break;
            case "Xsight":
                config = new XsightParams();
                break;
        }
        if (config != null) {
            // Only the factory sets deviceType; configs built directly keep it null.
            config.deviceType = devType;
        }
        return config;
    }


    public DeviceConfig() {


        // Both dimensions start at -1 until assigned.
        width = height = -1;
    }


    public String deviceType;
    public int width, height;
}
