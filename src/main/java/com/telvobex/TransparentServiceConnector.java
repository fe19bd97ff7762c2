/*
 * Client-side helper that binds to TransparentService and turns the service's handler messages
 * into ComCallback calls. Construction starts the bind. When onServiceConnected runs, the real
 * service replaces the field, the connector's handler is registered and becomes active, and the
 * listener is told. write goes straight to the service's facade, and close unregisters the handler
 * and unbinds. The static helpers start and stop the service apart from any binding.
 */
package com.telvobex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.zalrania.btxthermal.App;
import com.zalrania.btxthermal.protocol.ResponseCommand;
import com.zalrania.btxthermal.util.Logger;
import com.telvobex.comm.ComCallback;

public class TransparentServiceConnector {
    public static final String TAG = "TransparentServiceConnector";

    public TransparentService service = new TransparentService();
    private boolean bound;

    private ComCallback listener;

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The listener is stored first
     * because onServiceConnected calls it.
     */
    public TransparentServiceConnector(ComCallback listener) {
        Intent it = new Intent();
        this.listener = listener;
        it.setClass(App.instance, TransparentService.class);
        App.instance.bindService(it, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Writes only while the facade reports an open link, and returns whatever the facade's write
     * returns.
     */
    public boolean write(byte[] send) {
        if (service.isComOpened()) {
            return service.facade.write(send);
        } else {
            Logger.e(TAG, "Write port failed...value or mService is null...");
            return false;
        }
    }

    /**
     * Does nothing until the connection callback has set bound, and a second call does nothing.
     */
    public void close() {
        if (bound) {
            service.removeHandler(serviceHandler);
            App.instance.unbindService(connection);
            bound = false;
        }
    }

    /**
     * Built with the no-argument constructor, this handler uses the looper of the thread that
     * creates the connector, so listener calls run on that thread.
     */
    private Handler serviceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes 1, 2, 4 and 5 match those sent by AbstractCom, 3 is sent by TransparentService
            // when parameter detection ends. Unknown codes are ignored.
            switch (msg.what) {
                case 5: // new packet
                    listener.onPacket((ResponseCommand) msg.obj);
                    break;

                case 1: // com opened
                    listener.onComOpened();
                    break;

                case 2: // com closed
                    listener.onComClosed();
                    break;

                case 3: // device parameters detected
                    listener.onParamsReceived();
                    break;

                case 4: // data stream started
                    listener.onDataStarted();
                    break;

                // Codes 6 and 7 report a send as succeeded or failed.
                case 6:
                    listener.onSendResult(true);
                    break;
                case 7:
                    listener.onSendResult(false);
                    break;
            }
        }
    };

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Logger.d(TAG, "ACSUtilityService is connected!");
            service = ((TransparentService.LocalBinder) binder).getService();
            service.addHandler(serviceHandler);
            bound = true;
            listener.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d(TAG, "ACSUtilityService is disConnected!");
            // Only the service reference is cleared here; bound keeps its value until close.
            service = null;
        }
    };

    public boolean isBound() {
        return bound;
    }

    /**
     * A started service keeps running after every binding is gone, until stopService is called.
     */
    public static void startService(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, TransparentService.class);
        context.startService(intent);
    }

    public static void stopService(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, TransparentService.class);
        context.stopService(intent);
    }
}
