package com.zalrania.btxthermal.model;

/**
 * 缓存的设备参数实体
 */

public class DeviceInfo {

    /** 序列 id */
    public long id;
    /** 状态 */
    public int status;
    /** 设备类型 */
    public String deviceType;
    /** 地址 */
    public String address;
    /** 名称 */
    public String deviceName;
    /** 分辨率 */
    public String resolution;


    /**
     * Equality compares status, type, address, name and resolution, and ignores id, so two cached
     * rows differing only in id compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DeviceInfo) {
            DeviceInfo deviceInfo = (DeviceInfo) obj;
            if (this.status == deviceInfo.status && this.deviceType.equals(deviceInfo.deviceType) && this.address.equals(deviceInfo.address) && this.deviceName.equals(deviceInfo.deviceName) && this.resolution.equals(deviceInfo.resolution)) {
                return true;
            }
        }
        return false;
    }
}
