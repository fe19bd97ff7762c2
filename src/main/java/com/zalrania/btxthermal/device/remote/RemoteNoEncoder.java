package com.zalrania.btxthermal.device.remote;

import android.app.Activity;

import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.base.BaseDeviceView;
import com.zalrania.btxthermal.protocol.SendCommand;
import com.zalrania.btxthermal.view.FourDirectView;
import com.telvobex.TransparentServiceConnector;

/**
 * Remote with the direction pad alone (devices without an encoder, e.g. Xclip), and the base of the
 * encoder remotes. Every key goes out as a type 69, flag 2 frame with one code byte, through
 * connection.write so the link's burst limit applies.
 */
public class RemoteNoEncoder extends BaseDeviceView {

    /**
     * Pad codes by FourDirectView direction (1 right, 2 down, 3 left, 4 up, 5 centre), as the blind
     * pixel calibration pad sends them; 0 is no key.
     */
    private static final byte[] PAD_CODES = {0, 0x04, 0x02, 0x03, 0x01, 0x00};

    // Set in initView, which runs from BaseDeviceView's constructor, so it has no initialiser.
    protected FourDirectView directView;

    public RemoteNoEncoder(Activity activity, TransparentServiceConnector connection) {
        super(activity, connection);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.remote_no_encoder;
    }

    /**
     * A quick click sends the bare code when it is released; a long click sends it with 0x80 while
     * the key is still held.
     */
    @Override
    protected void initView() {
        directView = view.findViewById(R.id.four_direct_view);
        directView.setOnClick((direction, isLongClick) -> {
            if (direction > 0 && direction < PAD_CODES.length) {
                sendKey(isLongClick ? PAD_CODES[direction] | 0x80 : PAD_CODES[direction]);
            }
        });
    }

    @Override
    public void onConnecting() {
        // The listeners are set in initView; there is nothing to load.
    }

    protected void sendKey(int code) {
        SendCommand cmd = new SendCommand();
        cmd.type = 69;
        cmd.flag = 2;
        cmd.payload = new byte[]{(byte) code};
        connection.write(SendCommand.encode(cmd));
    }
}
