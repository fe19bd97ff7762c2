/*
 * Binds the device screen's views into the activity's fields, wires the connect button to its
 * click handler, and undoes both. The constructor lets the base binding run first, then looks up
 * each required view by id. The connect view is also kept in a field, so unbind can detach its
 * listener. unbind throws if it is called twice, clears the fields and the listener, and then
 * calls the base unbind.
 */
package com.zalrania.btxthermal.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.base.BaseTpsOptActivity_ViewBinding;

public class MyDeviceActivity_ViewBinding extends BaseTpsOptActivity_ViewBinding {
  private MyDeviceActivity target;

  private View connectView;

  public MyDeviceActivity_ViewBinding(MyDeviceActivity target, View source) {
    super(target, source);

    this.target = target;

    target.device_spinner = Utils.findRequiredViewAsType(source, R.id.device_spinner, "field 'device_spinner'", Spinner.class);
    target.device_discription = Utils.findRequiredViewAsType(source, R.id.device_discription, "field 'device_discription'", TextView.class);
    target.device_photo = Utils.findRequiredViewAsType(source, R.id.device_photo, "field 'device_photo'", ImageView.class);
    View view;
    // findRequiredView fails with this description if the layout lacks the id, so a missing or
    // renamed id shows up at bind time rather than at first use.
    view = Utils.findRequiredView(source, R.id.connect, "field 'connect' and method 'onViewClicked'");
    target.connect = Utils.castView(view, R.id.connect, "field 'connect'", Button.class);
    connectView = view;
    // DebouncingOnClickListener ignores clicks that follow each other closely, so a double tap
    // calls onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view
      ) {
        target.onViewClicked(view);
      }
    });
    target.address = Utils.findRequiredViewAsType(source, R.id.address, "field 'address'", TextView.class);
    target.resolution = Utils.findRequiredViewAsType(source, R.id.resolution, "field 'resolution'", TextView.class);
    target.last_connect_time = Utils.findRequiredViewAsType(source, R.id.last_connect_time, "field 'last_connect_time'", TextView.class);
    target.logo = Utils.findRequiredViewAsType(source, R.id.logo, "field 'logo'", ImageView.class);
  }

  @Override
  public void unbind() {
    MyDeviceActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    this.target = null;

    target.device_spinner = null;
    target.device_discription = null;
    target.device_photo = null;
    target.connect = null;
    target.address = null;
    target.resolution = null;
    target.last_connect_time = null;
    target.logo = null;

    // The listener is removed through the kept view, because the activity's connect field was
    // nulled just above.
    connectView.setOnClickListener(null);
    connectView = null;

    super.unbind();
  }
}
