package com.zalrania.btxthermal.model;

import java.util.Objects;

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
    /** 上次连接时间 */
    public String lastConnectTime;
    /** 分辨率 */
    public String resolution;


    /**
     * Equality compares status, type, address, name and resolution (null equals only null), and
     * ignores id, so two cached rows differing only in id compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DeviceInfo) {
            DeviceInfo deviceInfo = (DeviceInfo) obj;
            if (this.status == deviceInfo.status && Objects.equals(this.deviceType, deviceInfo.deviceType) && Objects.equals(this.address, deviceInfo.address) && Objects.equals(this.lastConnectTime, deviceInfo.lastConnectTime) && Objects.equals(this.resolution, deviceInfo.resolution)) {
                return true;
            }
        }
        return false;
    }
}
