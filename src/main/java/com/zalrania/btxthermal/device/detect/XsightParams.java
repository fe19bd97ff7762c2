package com.zalrania.btxthermal.device.detect;

import com.zalrania.btxthermal.base.DeviceConfig;

/**
 * Config of an Xsight device; DeviceConfig.createByType sets its type, detection or the saved row its
 * size.
 */
public class XsightParams extends DeviceConfig {
}
