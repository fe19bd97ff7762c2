/*
 * Binds BleConnectActivity's progressBar from the inflated layout on top of the base activity's
 * bindings, and clears it again on unbind. The base constructor runs first and the base unbind
 * runs last.
 */
package com.zalrania.btxthermal.activity;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.internal.Utils;

import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.base.BaseDeviceConnectActivity_ViewBinding;

public class BleConnectActivity_ViewBinding extends BaseDeviceConnectActivity_ViewBinding {
  private BleConnectActivity target;

  public BleConnectActivity_ViewBinding(BleConnectActivity target, View source) {
    super(target, source);

    this.target = target;

    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    BleConnectActivity target = this.target;
    // A second unbind throws instead of clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressBar = null;

    super.unbind();
  }
}
