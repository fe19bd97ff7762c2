/*
 * Reports update-check progress as short toasts through the app-wide context, one when a check
 * starts and one showing the error message on failure. Results fall through to the base class.
 */
package com.zalrania.appupdate;

import android.widget.Toast;

import com.zalrania.btxthermal.App;
import com.zalrania.btxthermal.R;

public class ToastUpdateCallback extends UpdateCallback {

    @Override
    public void onStart() {
        Toast.makeText(App.instance, R.string.check_update_now,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(UpdateException e) {
        Toast.makeText(App.instance, e.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
