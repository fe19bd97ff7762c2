package com.zalrania.btxthermal.device.detect;

import com.zalrania.btxthermal.base.DeviceConfig;

/**
 * Config of an Xclip device; DeviceConfig.createByType sets its type, detection or the saved row its
 * size.
 */
public class XclipParams extends DeviceConfig {
}
