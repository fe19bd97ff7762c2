package com.zalrania.btxthermal.model;

/**
 * Plain holder of mode, title and icon with no validation.
 */
public class DeviceSettings {

    public int mode;

    public String title;

    public int icon;
}
