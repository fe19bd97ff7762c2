/*
 * Base screen that waits for a device link. It lays out a title and a progress bar above the
 * subclass layout and opens a TransparentServiceConnector with listener. When the service
 * connects, the subclass reacts through onConnecting. An opened link returns RESULT_OK and
 * finishes; a closed link hides the bar and shows a red failure title and a toast. The connector
 * is closed in onDestroy.
 */
package com.zalrania.btxthermal.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.util.AppKeys;
import com.telvobex.TransparentServiceConnector;
import com.telvobex.comm.ComCallback;

public abstract class BaseDeviceConnectActivity extends BaseActivity {


    /** 标题 */
    @BindView(R.id.tv_title)
    TextView tv_title;

    /** 蓝牙连接进度条 */
    @BindView(R.id.connectingBar)
    protected ProgressBar connectingBar;


    protected FrameLayout rootView;
    protected View contentView;

    protected String deviceTag;

    /** 连接 Client */
    protected TransparentServiceConnector connection;

    protected ComCallback listener = new ComCallback.ComCallbackAdapter() {

        @Override
        public void onServiceConnected() {
            onConnecting();
        }

        @Override
        public void onComOpened() {
            // The result intent carries no extras; the caller only learns that the link opened.
            Intent result = new Intent();
            setResult(Activity.RESULT_OK, result);
            finish();
        }

        @Override
        public void onComClosed() {
            connectingBar.setVisibility(View.INVISIBLE);
            setTitleText(getString(R.string.connect_fail));
            setTitleColor(Color.RED);

            Toast.makeText(getApplicationContext(), getString(R.string.device_not_connected), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_device_connect);

        initViews();

        connection = new TransparentServiceConnector(listener);

        // Device model passed by the caller under AppKeys.deviceModelKey; it is null when the
        // extra is absent.
        deviceTag = getIntent().getStringExtra(AppKeys.deviceModelKey);
    }


    private void initViews() {
        rootView = findViewById(R.id.rootView);
        // Passing rootView as parent attaches the subclass layout and returns rootView itself, so
        // contentView refers to the container.
        contentView = LayoutInflater.from(this).inflate(getLayoutId(), rootView);
        // Binding must follow setContentView and the inflation, because the bound views are looked
        // up in the activity's window.
        ButterKnife.bind(this);
        // Keeps the bar drawn above the subclass content added to the same container.
        connectingBar.bringToFront();
        connectingBar.setVisibility(View.INVISIBLE);
    }


    protected void setTitleText(CharSequence text) {
        tv_title.setText(text);
    }


    public void setTitleColor(int color) {
        tv_title.setTextColor(color);
    }


    protected abstract void onConnecting();


    protected abstract int getLayoutId();


    @Override
    protected void onDestroy() {
        connection.close();
        super.onDestroy();
    }


    protected void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
