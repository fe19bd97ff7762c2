/*
 * Shows the update prompt as a non-cancelable dialog inside its own activity, reading UpdateData
 * from the intent extra "data" in onStart and finishing at once if it is absent. When a local APK
 * path is present the positive button installs that file; otherwise it starts a download through
 * UpdateManager. The negative button only closes the dialog. The dialog follows the app's
 * night-mode preference and is cancelled in onStop, so each onStart builds a fresh one.
 */
package com.zalrania.appupdate;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;

import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.base.BaseActivity;
import com.zalrania.btxthermal.util.AppPreferences;
import com.zalrania.btxthermal.util.Logger;

/**
 * =================================
 * <p>
 * 默认提示框UI
 * <p>
 * =================================
 */
public class UpdateDefaultDisplayDialogUI extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG, "onCreate");
        overridePendingTransition(0, android.R.anim.fade_in);
    }

    /**
     * Kept as a field so that onStop can cancel it; it stays null until an onStart finds data.
     */
    android.support.v7.app.AlertDialog dialog;

    @Override
    protected void onStart() {
        super.onStart();
        // Because this runs on every onStart, the dialog is rebuilt whenever the activity comes
        // back after onStop cancelled it.
        final UpdateData updateData = getIntent().getParcelableExtra("data");
        if (updateData == null) {
            finish();
            return;
        }

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(UpdateDefaultDisplayDialogUI.this, R.style.base_alert_dialog)
                .setCancelable(false)
                .setTitle(R.string.update_hint)
                .setMessage(updateData.getRemark())
                .setNegativeButton(R.string.do_next, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });

        // TextUtils.isEmpty treats null and "" alike, so a missing path falls through to the
        // download branch.
        if (!TextUtils.isEmpty(updateData.getApkFilePath())) {
            builder.setPositiveButton(R.string.intall_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                    // finish only schedules the activity's end, so the captured final updateData
                    // is still usable for the install call that follows.
                    UpdateUtils.installApk(updateData.getApkFilePath());
                }
            });
        } else {
            builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                    UpdateManager.getInstance().startDownload(updateData);
                }
            });
        }
        dialog = builder.create();
        // Night mode is set on the dialog's own delegate and applied before show, so the
        // preference affects just this dialog.
        final boolean isNightMode = AppPreferences.isNightMode();
        dialog.getDelegate().setLocalNightMode(isNightMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        dialog.getDelegate().applyDayNight();
        dialog.show();
    }


    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    protected void onStop() {
        // Cancelling here keeps a dialog from outliving the stopped activity; the next onStart
        // creates a new one.
        if (dialog != null) dialog.cancel();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.log(TAG, "onDestroy");
        super.onDestroy();
    }
}
