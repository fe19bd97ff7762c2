package com.zalrania.btxthermal.device.detect;

import com.zalrania.btxthermal.base.DeviceConfig;
import com.zalrania.btxthermal.protocol.ResponseCommand;
import com.zalrania.btxthermal.protocol.SendCommand;
import com.zalrania.btxthermal.util.CommonUtils;
import com.zalrania.btxthermal.util.Logger;
import com.telvobex.facade.FacadeCom;

import java.nio.charset.StandardCharsets;

/**
 * Detects the type and resolution of an unknown device. start() asks the device for its
 * parameters (type 0x72); each valid 0x72 reply carries [width LE16][height LE16][model ASCII].
 * Once `needed` replies in a row agree, detection is stopped (type 0x73) and the config returned;
 * for a model DeviceConfig does not know it is stopped too, with no config, and `finished` set.
 */
public class ParameterChecker {
    private static final String TAG = "ParameterChecker";
    private static final int PARAMS_TYPE = 0x72;

    private final FacadeCom facade;
    private final int needed;
    private int agreeing;
    private String lastModel;
    private int lastWidth, lastHeight;
    /** Detection has ended: set with the config returned, or alone for an unknown model. */
    public boolean finished;

    public ParameterChecker(FacadeCom facade, int needed) {
        this.facade = facade;
        this.needed = needed;
    }

    public void start() {
        SendCommand.sendStart(facade);
    }

    /**
     * Returns null for any other packet, until enough replies agree, and for a model
     * DeviceConfig does not know (detection then ends).
     */
    public DeviceConfig handlePacket(ResponseCommand packet) {
        // 4 header bytes, 4 bytes of size, then sum, EB, AA.
        if (packet == null || !packet.valid || packet.type != PARAMS_TYPE || packet.data.length < 11) {
            return null;
        }
        byte[] data = packet.data;
        int width = CommonUtils.readLittleEndianShort(data, 4);
        int height = CommonUtils.readLittleEndianShort(data, 6);
        // trim drops padding such as trailing NULs.
        String model = new String(data, 8, data.length - 11, StandardCharsets.US_ASCII).trim();
        Logger.d(TAG, "params: " + model + " " + width + "*" + height);

        if (model.equals(lastModel) && width == lastWidth && height == lastHeight) {
            agreeing++;
        } else {
            lastModel = model;
            lastWidth = width;
            lastHeight = height;
            agreeing = 1;
        }
        if (agreeing < needed) {
            return null;
        }

        DeviceConfig config = DeviceConfig.createByType(model);
        SendCommand.sendStop(facade);
        finished = true;
        if (config == null) {
            Logger.w(TAG, "unknown device type: " + model);
            return null;
        }
        config.width = width;
        config.height = height;
        return config;
    }
}
