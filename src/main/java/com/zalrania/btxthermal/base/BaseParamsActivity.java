/*
 * Extends the drawer activity to wait for the device's parameters. A progress dialog covers the
 * screen while the service has no DeviceConfig. When parameters arrive, the dialog is cancelled,
 * and width, height and type are toasted and written into the cached DeviceInfo for the connected
 * address.
 */
package com.zalrania.btxthermal.base;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.activity.MainActivity;
import com.zalrania.btxthermal.cache.DeviceDatabase;
import com.zalrania.btxthermal.model.DeviceInfo;
import com.zalrania.btxthermal.util.CommonUtils;

public abstract class BaseParamsActivity extends BaseTpsOptActivity {

    protected ProgressDialog paramsDialog;

    public void showParamsDialog() {
        if (connection.service.getDevice() == null) {
            // The first call gets the dialog from CommonUtils; later calls reshow the kept
            // instance.
            if (paramsDialog == null) {
                paramsDialog = CommonUtils.createProgressDialog(this, getString(R.string.get_system_params));
            } else {
                paramsDialog.show();
            }
        }
    }


    @Override
    public void onParamsReceived() {
        if (paramsDialog != null) {
            paramsDialog.cancel();
        }
        DeviceConfig config = connection.service.getDevice();
        if (config != null) {
            int width = config.width;
            int height = config.height;
            String device = config.deviceType;

            Toast.makeText(getApplicationContext(), "width:" + width + ",height:" + height + ",device:" + device, Toast.LENGTH_LONG).show();
            // 更新缓存中当前 device 的类型与分辨率参数
            DeviceInfo deviceInfo = DeviceDatabase.getInstance().findByAddress(connection.service.facade.getAddress());
            deviceInfo.deviceType = config.deviceType;
            // Resolution is stored as width*height, so 160 and 120 give "160*120"; the cached
            // object is changed in place.
            deviceInfo.resolution = config.width + "*" + config.height;
            if (this instanceof MainActivity) {
                ((MainActivity) this).refreshStatus();
            }

        } else {
            Toast.makeText(this, R.string.get_parameter_fail, Toast.LENGTH_LONG).show();
        }
    }


}
