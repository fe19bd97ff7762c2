/*
 * Binds the progress ViewStub and the busy bar of the drawer activity by id, and clears both on
 * unbind.
 */
package com.zalrania.btxthermal.base;

import android.view.View;
import android.view.ViewStub;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalrania.btxthermal.R;

public class BaseTpsOptActivity_ViewBinding implements Unbinder {

    private BaseTpsOptActivity target;


    public BaseTpsOptActivity_ViewBinding(BaseTpsOptActivity target, View source) {
        this.target = target;

        // Both lookups throw when the id is absent; the stub is also checked for type.
        target.viewstub_progress_hint = Utils.findRequiredViewAsType(source, R.id.viewstub_progress_hint, "field 'viewstub_progress_hint'", ViewStub.class);
        target.bt_busy_bar = Utils.findRequiredView(source, R.id.bt_busy_bar, "field 'bt_busy_bar'");
    }

    @Override
    public void unbind() {
        BaseTpsOptActivity target = this.target;
        // Unbinding twice throws, because the target is cleared the first time.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.viewstub_progress_hint = null;
        target.bt_busy_bar = null;
    }
}
