/*
 * Binds the connecting activity's progress bar and title by view id, and clears them again on
 * unbind.
 */
package com.zalrania.btxthermal.base;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalrania.btxthermal.R;

public class BaseDeviceConnectActivity_ViewBinding implements Unbinder {
    private BaseDeviceConnectActivity target;

    public BaseDeviceConnectActivity_ViewBinding(BaseDeviceConnectActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing from the source view or the view has
        // a different type.
        target.connectingBar = Utils.findRequiredViewAsType(source, R.id.connectingBar, "field 'connectingBar'", ProgressBar.class);
        target.tv_title = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tv_title'", TextView.class);
    }

    @Override
    public void unbind() {
        BaseDeviceConnectActivity target = this.target;
        // A second unbind throws, since the target reference is cleared on the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.connectingBar = null;
        target.tv_title = null;
    }
}
