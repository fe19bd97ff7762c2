/*
 * Binds five views of the main activity's layout into its fields and clears them again. The
 * constructor lets the base binding bind its own views first, then looks up each required view by
 * id and casts it into the activity. unbind works in the reverse order: it clears this class's
 * fields and only then calls the base unbind.
 */
package com.zalrania.btxthermal.activity;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.base.BaseTpsOptActivity_ViewBinding;
import com.zalrania.btxthermal.view.MenuRecycleView;

public class MainActivity_ViewBinding extends BaseTpsOptActivity_ViewBinding {
  private MainActivity activity;

  public MainActivity_ViewBinding(MainActivity activity, View source) {
    super(activity, source);

    this.activity = activity;

    activity.portStatus = Utils.findRequiredViewAsType(source, R.id.port_status, "field 'portStatus'", TextView.class);
    activity.port_mac = Utils.findRequiredViewAsType(source, R.id.port_mac, "field 'port_mac'", TextView.class);
    activity.main_bottom_rv = Utils.findRequiredViewAsType(source, R.id.main_bottom_rv, "field 'main_bottom_rv'", MenuRecycleView.class);
    activity.button1 = Utils.findRequiredViewAsType(source, R.id.button1, "field 'button1'", Button.class);
    activity.button2 = Utils.findRequiredViewAsType(source, R.id.button2, "field 'button2'", Button.class);
  }

  @Override
  public void unbind() {
    MainActivity activity = this.activity;
    // The activity reference is nulled on the first unbind, so a second call throws here instead
    // of clearing fields twice.
    if (activity == null) throw new IllegalStateException("Bindings already cleared.");

    this.activity = null;

    activity.portStatus = null;
    activity.port_mac = null;
    activity.main_bottom_rv = null;
    activity.button1 = null;
    activity.button2 = null;

    super.unbind();
  }
}
