package com.zalrania.btxthermal.device.remote;

import android.app.Activity;

import com.telvobex.TransparentServiceConnector;

/**
 * Remote of the Xsight device: the same pad, encoder and codes as the Xmini remote.
 */
public class XsightRemote extends Xmini {

    public XsightRemote(Activity activity, TransparentServiceConnector connection) {
        super(activity, connection);
    }
}
