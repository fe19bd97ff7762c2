/*
 * Binds the TCP input screen's two text fields and its cancel and connect buttons into the
 * activity. Both button clicks go to the same handler, which tells them apart by view id. Each
 * button view is also kept here, so unbind can detach its listener. The base binding runs first on
 * construction and last on unbind, and a second unbind throws.
 */
package com.zalrania.btxthermal.activity;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.base.BaseDeviceConnectActivity_ViewBinding;

public class TcpConnectActivity_ViewBinding extends BaseDeviceConnectActivity_ViewBinding {
  private TcpConnectActivity target;

  private View cancelView;

  private View connectView;

  public TcpConnectActivity_ViewBinding(TcpConnectActivity target, View source) {
    super(target, source);

    this.target = target;

    target.ti_ip = Utils.findRequiredViewAsType(source, R.id.ti_ip, "field 'ti_ip'", TextInputLayout.class);
    target.ti_port = Utils.findRequiredViewAsType(source, R.id.ti_port, "field 'ti_port'", TextInputLayout.class);
    View view;
    view = Utils.findRequiredView(source, R.id.cancel, "field 'cancel' and method 'onViewClicked'");
    target.cancel = Utils.castView(view, R.id.cancel, "field 'cancel'", Button.class);
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view
      ) {
        target.onViewClicked(view);
      }
    });
    view = Utils.findRequiredView(source, R.id.connect, "field 'connect' and method 'onViewClicked'");
    target.connect = Utils.castView(view, R.id.connect, "field 'connect'", Button.class);
    connectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view
      ) {
        target.onViewClicked(view);
      }
    });
  }

  @Override
  public void unbind() {
    TcpConnectActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    this.target = null;

    target.ti_ip = null;
    target.ti_port = null;
    target.cancel = null;
    target.connect = null;

    // Listeners are removed through the kept views, because the activity's button fields were
    // nulled just above.
    cancelView.setOnClickListener(null);
    cancelView = null;
    connectView.setOnClickListener(null);
    connectView = null;

    super.unbind();
  }
}
