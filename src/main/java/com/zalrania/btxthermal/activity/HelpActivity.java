/*
 * Help screen that shows version and help text and hosts checkboxes for console, file and
 * on-screen logging and a pixel-clearing flag. Each checkbox is set from a static flag in Logger
 * or App and writes that flag back through onCheckedChanged. backdoor_pad stays hidden until the
 * volume keys are pressed in the order held by keyPattern: onKeyDown advances patternIndex and
 * showBackdoorIfUnlocked tests it. Turning on on-screen logging may first route through the
 * overlay-permission settings screen and then finish in onActivityResult.
 */
package com.zalrania.btxthermal.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.blankj.utilcode.util.AppUtils;
import com.zalrania.btxthermal.App;
import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.base.BaseActivity;
import com.zalrania.btxthermal.util.CommonUtils;
import com.zalrania.btxthermal.util.Logger;
import com.telvobex.TransparentServiceConnector;

public class HelpActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener{

    @BindView(R.id.softversion)
    TextView softversion;
    @BindView(R.id.comipleDate)
    TextView comipleDate;
    @BindView(R.id.helpInfo)
    TextView helpInfo;
    @BindView(R.id.backdoor_pad)
    LinearLayout backdoor_pad;

    @BindView(R.id.debug_to_console)
    CheckBox debug_to_console;
    @BindView(R.id.debug_to_file)
    CheckBox debug_to_file;
    @BindView(R.id.debug_to_ui)
    CheckBox debug_to_ui;
    @BindView(R.id.debug_clear_pixel)
    CheckBox debug_clear_pixel;

    private String plusSign="+";private String minusSign="-";
    /**
     * Volume sequence down, down, up, down; in onKeyDown, minus stands for volume-down and plus
     * for volume-up.
     */
    private String[] keyPattern = {minusSign,minusSign,plusSign,minusSign};
    /**
     * Number of keys entered correctly so far; it runs from 0 to keyPattern.length and is reset by
     * a wrong key or by unlocking.
     */
    private int patternIndex=0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        ButterKnife.bind(this);
        softversion.setText("VersionName:" + AppUtils.getAppVersionName()+"   Version:"+AppUtils.getAppVersionCode());
        comipleDate.setText("2020-05-25 16:28:55");
        helpInfo.setText(getResources().getString(R.string.help_content));


        // Listeners are attached before the saved states are applied. Any setChecked that changes
        // a box therefore runs onCheckedChanged just as a tap would, for example enabling file
        // logging again or starting the service through TransparentServiceConnector.
        debug_to_console.setOnCheckedChangeListener(this);
        debug_to_file.setOnCheckedChangeListener(this);
        debug_to_ui.setOnCheckedChangeListener(this);
        debug_clear_pixel.setOnCheckedChangeListener(this);
        if(Logger.consoleEnabled){
            debug_to_console.setChecked(true);
        }else {
            debug_to_console.setChecked(false);
        }
        if(Logger.isFileEnabled()){
            debug_to_file.setChecked(true);
        }else {
            debug_to_file.setChecked(false);
        }
        if(App.uiLogEnabled){
            debug_to_ui.setChecked(true);
        }else {
            debug_to_ui.setChecked(false);
        }
        if(App.clearPixelEnabled){
            debug_clear_pixel.setChecked(true);
        }else {
            debug_clear_pixel.setChecked(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys are consumed by returning true, so they feed the pattern and leave the
        // volume unchanged on this screen. A wrong key resets the index to 0, not 1: down, down,
        // down goes 0 to 1 to 2 and back to 0, so the sequence must then start over from the
        // beginning.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                Logger.info(TAG, "volume-up");
                if (plusSign.equals(keyPattern[patternIndex])) {
                    patternIndex++;
                } else {
                    patternIndex = 0;
                }
               showBackdoorIfUnlocked();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Logger.info(TAG, "volume-down");
                if (minusSign.equals(keyPattern[patternIndex])) {
                    patternIndex++;
                } else {
                    patternIndex = 0;
                }
                showBackdoorIfUnlocked();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }

    }

    private void showBackdoorIfUnlocked() {
        // Unlocks once all four keys have matched; the index is reset, so the whole pattern must
        // be entered again for any later unlock.
        if (patternIndex >= keyPattern.length) {
            Logger.error(TAG, "backdoor open!");
            backdoor_pad.setVisibility(View.VISIBLE);
            patternIndex = 0;
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.debug_to_console) {
            if (isChecked) {
                Logger.consoleEnabled = true;
            } else {
                Logger.consoleEnabled = false;
            }

        } else if (buttonView.getId() == R.id.debug_to_file) {
            if (isChecked) {
                Logger.enableFileLogging();
            } else {
                Logger.disableFileLogging();
            }
        } else if (buttonView.getId() == R.id.debug_to_ui) {
            // On-screen logging needs the overlay permission. On API level M and later the user is
            // sent to the settings page with request code 1, and onActivityResult sets the flag.
            // On older levels the flag is set at once and a dialog says manual setup is required.
            if (isChecked) {
                if (!CommonUtils.canDrawOverlays(this)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri
                                .parse("package:" + getPackageName()));
                        startActivityForResult(intent, 1);
                    } else {
                        App.uiLogEnabled=true;
                        TransparentServiceConnector.startService(this);
                        CommonUtils.showTipDialog(this, "Below andriod6.0, manual settings are required.");
                    }
                } else {
                    App.uiLogEnabled=true;
                    TransparentServiceConnector.startService(this);
                }
            } else {
                App.uiLogEnabled=false;
                // The service start call also runs when disabling, after the flag has been
                // cleared.
                TransparentServiceConnector.startService(this);
            }
        } else if (buttonView.getId() == R.id.debug_clear_pixel) {
            if (isChecked) {
                App.clearPixelEnabled=true;
            } else {
                App.clearPixelEnabled=false;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not consulted; the permission is queried again and the flag is set to
        // match, so leaving settings without granting it keeps on-screen logging off.
        if (requestCode == 1) {
            if (!CommonUtils.canDrawOverlays(this)) {
                App.uiLogEnabled=false;
                TransparentServiceConnector.startService(this);
            } else {
                App.uiLogEnabled=true;
                TransparentServiceConnector.startService(this);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
