/*
 * Reads an IP and a port typed by the user and asks the communication service for a Ts stream to
 * ip:port, tagged with the base class's deviceTag. If the service is already connected to that
 * address, the request is refused with a toast. Otherwise the title and progress bar switch to the
 * connecting state, and the connect call runs in a runnable posted ten milliseconds later. If the
 * address is rejected, the screen returns to its input state.
 */
package com.zalrania.btxthermal.activity;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.OnClick;

import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.base.BaseDeviceConnectActivity;
import com.zalrania.btxthermal.util.Logger;
import com.telvobex.facade.FacadeCom;

public class TcpConnectActivity extends BaseDeviceConnectActivity {
    @BindView(R.id.ti_ip)
    TextInputLayout ti_ip;
    @BindView(R.id.ti_port)
    TextInputLayout ti_port;
    @BindView(R.id.cancel)
    Button cancel;
    @BindView(R.id.connect)
    Button connect;


    @Override
    protected void onConnecting() {
        setTitleText(getString(R.string.please_input_device_info));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wifi_connect;
    }

    @OnClick({R.id.cancel, R.id.connect})
    public void onViewClicked(final View view) {
        switch (view.getId()) {
            case R.id.cancel:
                finish();
                break;
            case R.id.connect:
                final StringBuilder builder = new StringBuilder();
                builder.append(ti_ip.getEditText().getText());
                builder.append(":").append(ti_port.getEditText().getText());
                String address = builder.toString();
                if (connection.service.isConnectedTo(address)) {
                    Logger.log(TAG, "connected devcie");
                    showToast("device already connected");
                    return;
                }
                setTitleText(getString(R.string.connecting));
                connectingBar.setVisibility(View.VISIBLE);
                // Posting lets the click return first, so the new title and progress bar can be
                // drawn before connect runs on the main thread.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            connection.service.connect(FacadeCom.StreamFactory.createTsStream(builder.toString(), deviceTag, connection.service));
                        } catch (IllegalArgumentException ex) {
                            showToast(getString(R.string.address_must_like) + ex.getMessage());
                            setTitleText(getString(R.string.invalide_input));
                            connectingBar.setVisibility(View.INVISIBLE);
                        }
                    }
                }, 10);
                break;
        }
    }

}
