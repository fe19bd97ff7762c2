/*
 * Wires HelpActivity's eight annotated view fields to the views with matching ids under the given
 * root, and sets them to null again on unbind. findRequiredViewAsType fails if an id is absent or
 * its view has another type. A layout change that drops or retypes one of these views therefore
 * breaks binding at once instead of leaving a null field behind. The target reference is kept only
 * so that unbind can clear it.
 */
package com.zalrania.btxthermal.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalrania.btxthermal.R;

public class HelpActivity_ViewBinding implements Unbinder {
  private HelpActivity target;

  public HelpActivity_ViewBinding(HelpActivity target, View source) {
    this.target = target;

    target.softversion = Utils.findRequiredViewAsType(source, R.id.softversion, "field 'softversion'", TextView.class);
    target.comipleDate = Utils.findRequiredViewAsType(source, R.id.comipleDate, "field 'comipleDate'", TextView.class);
    target.helpInfo = Utils.findRequiredViewAsType(source, R.id.helpInfo, "field 'helpInfo'", TextView.class);
    target.backdoor_pad = Utils.findRequiredViewAsType(source, R.id.backdoor_pad, "field 'backdoor_pad'", LinearLayout.class);
    target.debug_to_console = Utils.findRequiredViewAsType(source, R.id.debug_to_console, "field 'debug_to_console'", CheckBox.class);
    target.debug_to_file = Utils.findRequiredViewAsType(source, R.id.debug_to_file, "field 'debug_to_file'", CheckBox.class);
    target.debug_to_ui = Utils.findRequiredViewAsType(source, R.id.debug_to_ui, "field 'debug_to_ui'", CheckBox.class);
    target.debug_clear_pixel = Utils.findRequiredViewAsType(source, R.id.debug_clear_pixel, "field 'debug_clear_pixel'", CheckBox.class);
  }

  @Override
  public void unbind() {
    HelpActivity target = this.target;
    // Calling unbind twice throws, because the first call clears the target reference and the
    // second finds it null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.softversion = null;
    target.comipleDate = null;
    target.helpInfo = null;
    target.backdoor_pad = null;
    target.debug_to_console = null;
    target.debug_to_file = null;
    target.debug_to_ui = null;
    target.debug_clear_pixel = null;
  }
}
