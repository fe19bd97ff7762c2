/*
 * Bluetooth link over a ConnectionManager that keeps the connection alive with a heartbeat packet
 * and drops rapid writes made from the virtual remote screen. When the state becomes COM_OPENED,
 * message 105 is posted to workHandler, and handleCustomMessage answers it by writing
 * heartbeatPacket while the link is open. Each received packet and each onFunctionStop pushes the
 * next heartbeat 25 seconds out, while onFunctionStart cancels the pending one and raises the
 * helper's priority for the duration of a function. beforeWrite counts closely spaced calls in
 * burstCount, which sendBytes reads to decide whether to drop a write.
 */
package com.telvobex.link;

import android.app.Activity;
import android.os.Message;
import android.text.TextUtils;

import com.blankj.utilcode.util.ConvertUtils;
import com.zalrania.btxthermal.App;
import com.zalrania.btxthermal.activity.VirtualRemoteActivity;
import com.zalrania.btxthermal.protocol.ResponseCommand;
import com.zalrania.btxthermal.util.Logger;
import com.telvobex.comm.AbstractCom;
import com.telvobex.comm.ComConnection;
import com.telvobex.util.ConnectionManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BluetoothLink extends AbstractCom {
    /**
     * Created in onCreate, so openCom, closeCom and sendBytes rely on onCreate having run first.
     */
    ConnectionManager linkHelper;
    private long lastCallTime;
    private byte[] heartbeatPacket = ConvertUtils.hexString2Bytes("AA0501FA0200ACEBAA");


    private byte[] packetOn = ConvertUtils.hexString2Bytes("5504FA330187EBAA");
    private byte[] packetOff = ConvertUtils.hexString2Bytes("5504FA330086EBAA");
    private boolean heartbeatEnabled = false;
    // 上次发送心跳包的时间
    private long lastHeartbeatTime = 0;
    /**
     * Number of consecutive beforeWrite calls spaced under 200 ms apart; the first slower call
     * resets it to 0.
     */
    protected volatile int burstCount = 0;
    private long lastWriteTime;

    public BluetoothLink(String address, String name, ComConnection.ComEventListener listener) {
        super(address, name, listener);
        // Turns the heartbeat on for every instance; with it false, handleCustomMessage and
        // onPacketReceived do nothing.
        heartbeatEnabled = true;
        comType = 1;
    }

    @Override
    protected String validateAddress(String address) {
        // Returns null for an accepted address and an example of the expected format otherwise;
        // null, empty or wrong-length input is rejected without running the pattern.
        if (!TextUtils.isEmpty(address)) {
            boolean result = false;
            if (address.length() == 17) {
                // Six two-digit hex groups in either case, separated by colons; with the length
                // check this is exactly 17 characters.
                Pattern pattern = Pattern.compile("^[a-fA-F0-9]{2}+:[a-fA-F0-9]{2}+:[a-fA-F0-9]{2}+:[a-fA-F0-9]{2}+:[a-fA-F0-9]{2}+:[a-fA-F0-9]{2}$");
                Matcher matcher = pattern.matcher(address);
                result = matcher.find();
            }
            if (result)
                return null;
        }
        return "XX:XX:XX:XX:XX:XX";
    }


    @Override
    public void onCreate() {
        super.onCreate();
        linkHelper = new ConnectionManager(this);
    }

    @Override
    public void setState(ComConnection.ComState state) {
        super.setState(state);
        if (state == ComConnection.ComState.COM_OPENED) {
            // Removing first keeps a single pending heartbeat message, so repeated opens don't
            // queue several.
            workHandler.removeMessages(105);
            workHandler.sendEmptyMessage(105);
        }
    }

    @Override
    protected boolean openCom() {
        linkHelper.connect(address);
        return false;
    }


    @Override
    protected boolean closeCom() {
        linkHelper.close();
        // closeCom reports COM_CLOSED itself right after asking the helper to close.
        setState(ComConnection.ComState.COM_CLOSED);
        return false;
    }

    @Override
    protected boolean sendBytes(byte[] bytes) {
        long timeMillis = System.currentTimeMillis();
        Activity top = App.lifecycleCallbacks.currentActivity;
        // Throttling applies only while the foreground activity is VirtualRemoteActivity; on other
        // screens every write goes out.
        if (top != null && top instanceof VirtualRemoteActivity) {
            // Example: with beforeWrite calls 100 ms apart, burstCount is 0 on the first, 1 on the
            // second and 7 on the eighth, so from the eighth on, a write coming under 200 ms after
            // the last sent one is dropped.
            if (burstCount > 6) {
                // 虚拟遥控过于频繁
                Logger.c(TAG, "send fast one second");
                if (timeMillis - lastWriteTime < 200) {
                    Logger.c(TAG, "dispose send data");
                    return false;
                }
            }
        }
        super.sendBytes(bytes);
        linkHelper.write(bytes);
        // Set only after a write actually went out, so a dropped write doesn't move the 200 ms
        // window.
        lastWriteTime = System.currentTimeMillis();
        return false;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void handleCustomMessage(Message msg) {
        // With the heartbeat off, every custom message is ignored, not just 105.
        if (!heartbeatEnabled)
            return;
        switch (msg.what) {
            case 105:
                // 手动发送一个心跳包
                workHandler.removeMessages(105);
                Logger.c(TAG, "send heart");
                // The heartbeat goes through this class's sendBytes, so it passes the same
                // throttling check as other writes.
                if (connectionState == ComConnection.ComState.COM_OPENED) {
                    sendBytes(heartbeatPacket);
                    // Recorded so onFunctionStart can log when a function starts within 3 s of a
                    // heartbeat.
                    lastHeartbeatTime = System.currentTimeMillis();
                } else {
                    Logger.f(TAG, "seng data when com not opened");
                }

                break;

        }
    }

    @Override
    protected void onPacketReceived(ResponseCommand command) {
        if (!heartbeatEnabled)
            return;
        workHandler.removeMessages(105);
        // Any incoming packet postpones the next heartbeat to 25 s after it; within this class,
        // this and onFunctionStop are what schedule the next heartbeat after one is sent.
        workHandler.sendEmptyMessageDelayed(105, 25000L);
    }

    @Override
    protected void onFunctionStart() {
        // High priority is kept for the span between onFunctionStart and onFunctionStop.
        linkHelper.setHighPriority(true);
        if (heartbeatEnabled) {
            // No heartbeat is sent while a function runs; onFunctionStop schedules the next one.
            workHandler.removeMessages(105);
            // Only logs; a heartbeat sent under 3 s ago is not undone.
            if (System.currentTimeMillis() - lastHeartbeatTime < 3000) {
                Logger.f(TAG, "may be send heart nearly");
            }
        }
    }

    @Override
    protected void onFunctionStop() {
        linkHelper.setHighPriority(false);
        if (heartbeatEnabled) {
            workHandler.removeMessages(105);
            workHandler.sendEmptyMessageDelayed(105, 25000L);
        }
    }


    @Override
    protected void beforeWrite() {
        super.beforeWrite();
        long now = System.currentTimeMillis();
        long periodLength = now - lastCallTime;
        // Example: calls at 1000 and 1150 ms give a period of 150, so burstCount goes up; a
        // following call at 1400 gives 250 and resets it to 0.
        if (periodLength < 200) {
            burstCount++;
        } else {
            burstCount = 0;
        }
        lastCallTime = now;
    }
}
