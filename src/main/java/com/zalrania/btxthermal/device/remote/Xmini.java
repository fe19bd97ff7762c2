package com.zalrania.btxthermal.device.remote;

import android.app.Activity;

import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.view.RotateEncoderView;
import com.telvobex.TransparentServiceConnector;

/**
 * Remote with the direction pad and the rotary encoder. One frame goes out per encoder step, 0x11
 * clockwise and 0x12 counter-clockwise; a knob long press sends 0x21, a quick click 0x20.
 */
public class Xmini extends RemoteNoEncoder {

    // Set in initView, which runs from BaseDeviceView's constructor, so it has no initialiser.
    protected RotateEncoderView encoderView;

    public Xmini(Activity activity, TransparentServiceConnector connection) {
        super(activity, connection);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.remote_xmini;
    }

    @Override
    protected void initView() {
        super.initView();
        encoderView = view.findViewById(R.id.rotate_encoder_view);
        encoderView.setOnWheelRotateListener(new RotateEncoderView.OnWheelRotateListener() {
            @Override
            public void onRotateSteps(int step) {
                int code = step > 0 ? 0x11 : 0x12;
                for (int i = Math.abs(step); i > 0; i--) {
                    sendKey(code);
                }
            }

            @Override
            public void onPressStateChanged(boolean pressed) {
                sendKey(pressed ? 0x21 : 0x20);
            }
        });
    }
}
