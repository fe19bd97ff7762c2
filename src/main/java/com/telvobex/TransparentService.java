/*
 * Bound Android service that owns the one active device link (a FacadeCom) and relays its events
 * and packets to UI handlers. connect swaps in a new facade, and the facade reports back through
 * onComEvent and onComMessage. Each event goes to the most recently added handler after the
 * service updates its device state. On open, the service looks up the stored record for the
 * address. A record with a known type and resolution yields a DeviceConfig at once; otherwise a
 * ParameterChecker is started and fed each later packet until it finishes. The handler list and
 * activeHandler are shared under lock, and device, deviceRecord and discovery are reset on each
 * open.
 */
package com.telvobex;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.zalrania.btxthermal.App;
import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.base.DeviceConfig;
import com.zalrania.btxthermal.cache.DeviceDatabase;
import com.zalrania.btxthermal.device.detect.ParameterChecker;
import com.zalrania.btxthermal.model.DeviceInfo;
import com.zalrania.btxthermal.protocol.ResponseCommand;
import com.zalrania.btxthermal.util.AppKeys;
import com.zalrania.btxthermal.util.Logger;
import com.telvobex.comm.ComConnection;
import com.telvobex.facade.FacadeCom;
import com.telvobex.transfer.DataSink;
import com.telvobex.util.ComDebugLogger;

import java.util.LinkedList;

public class TransparentService extends Service implements ComConnection.ComEventListener {
    public static final String TAG = "TransparentService";

    /**
     * Data
     */
    private boolean discovering = false;
    /**
     * Parameters of the connected device. It is null after a close, while detection runs, or when
     * detection finished without a config.
     */
    public DeviceConfig device;
    /**
     * Stored record for the connected address. It is loaded on open and updated when detection
     * yields a config.
     */
    public DeviceInfo deviceRecord;
    /**
     * Detector for an unknown device. It is non-null only from the open of such a device until
     * detection ends.
     */
    public ParameterChecker discovery;

    /**
     * Connection
     */
    public FacadeCom facade;

    /**
     * Returned from onBind so that a client in the same process can reach this service object
     * directly.
     */
    public class LocalBinder extends Binder {
        public TransparentService getService() {
            return TransparentService.this;
        }
    }

    /**
     * Registered handlers in the order they were added. activeHandler is the newest and alone
     * receives events and packets, while all of them receive the detection end.
     */
    private LinkedList<Handler> handlers = new LinkedList<>();
    private Handler activeHandler;
    private final Object lock = new Object();

    /**
     * The new handler becomes the active one, even if it was already in the list.
     */
    public void addHandler(Handler handler) {
        synchronized (lock) {
            handlers.add(handler);
            activeHandler = handler;
        }
    }

    /**
     * After removal, the last remaining handler becomes active. With A then B added, removing B
     * makes A active, and removing A leaves none, so events are then dropped. LinkedList.remove
     * drops only the first matching entry.
     */
    public void removeHandler(Handler handler) {
        synchronized (lock) {
            handlers.remove(handler);
            if (handlers.size() > 0) {
                activeHandler = handlers.getLast();
            } else {
                activeHandler = null;
            }
        }
    }

    @Override
    public void onComEvent(int event) {
        switch (event) {
            case 1: // com opened
                // A detection left unfinished by an earlier link ends with it.
                discovering = false;
                discovery = null;
                String address = facade.getAddress();
                deviceRecord = DeviceDatabase.getInstance().findByAddress(address);
                if (!AppKeys.unknownResolution.equals(deviceRecord.resolution) &&
                        !AppKeys.unknownName.equals(deviceRecord.deviceType)) {
                    device = DeviceConfig.createByType(deviceRecord.deviceType);
                    // The stored resolution has the form width*height, so "256*192" gives width
                    // 256 and height 192. The same format is written back after detection.
                    String[] resolution = deviceRecord.resolution.split("\\*");
                    device.height = Integer.parseInt(resolution[1]);
                    device.width = Integer.parseInt(resolution[0]);
                } else {
                    // unknown device: detect its parameters from the incoming packets
                    device = null;
                    discovering = true;
                    discovery = new ParameterChecker(facade, 1);
                    discovery.start();
                }
                break;
            case 2: // com closed
                device = null;
                deviceRecord = null;
                break;
        }

        // The event is forwarded only after the state above is updated, so a handler reacting to
        // it already sees the new or cleared device.
        synchronized (lock) {
            if (activeHandler != null) {
                activeHandler.obtainMessage(event).sendToTarget();
            }
        }
    }

    @Override
    public void onComMessage(int type, ResponseCommand message) {
        synchronized (lock) {
            if (activeHandler != null) {
                Message msg = activeHandler.obtainMessage(type);
                msg.obj = message;
                msg.sendToTarget();
            }
        }

        // Each packet goes to the active handler first. During detection it is also fed to the
        // checker, whose returned config is taken once finished is set.
        if (discovering) {
            DeviceConfig result = discovery.handlePacket(message);
            if (discovery.finished) {
                discovering = false;
                device = result;
                discovery = null;

                // Writing the detected values back means the next open of this address takes the
                // known-device branch. An unknown model leaves device null and the record as it is.
                if (device != null) {
                    deviceRecord.deviceType = device.deviceType;
                    deviceRecord.resolution = device.width + "*" + device.height;
                    DeviceDatabase.getInstance().save(deviceRecord);
                }

                // Every handler hears of the end (code 3), as the screen waiting on it may not
                // be the active one yet.
                synchronized (lock) {
                    for (Handler handler : handlers) {
                        handler.obtainMessage(3).sendToTarget();
                    }
                }
            }
        }
    }

    /**
     * handler
     */
    Handler mainHandler;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private IBinder binder = new LocalBinder();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request refreshes the debug log window against the application instance.
        ComDebugLogger.getInstance().updateWindow(App.instance);

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onCreate() {
        // Handler on the main looper; onDestroy clears any callbacks still queued on it.
        mainHandler = new Handler(Looper.getMainLooper());

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The facade is destroyed here so that its link ends together with the service.
        if (facade != null) {
            facade.onDestroy();
            facade = null;
        }

        mainHandler.removeCallbacksAndMessages(null);
        ComDebugLogger.getInstance().release();
        super.onDestroy();
    }

    /**
     * Returns false and shows a toast only when the same address is already open. Otherwise any
     * previous facade is destroyed first, and the new one is created and then opened. true only
     * means that open was called, not that the link is up.
     */
    public boolean connect(FacadeCom facade) {
        if (this.facade != null && this.facade.getAddress().equals(facade.getAddress())
                && this.facade.getState() == ComConnection.ComState.COM_OPENED) {
            Toast.makeText(App.instance, R.string.device_already_connected, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (this.facade != null) {
            this.facade.onDestroy();
        }
        this.facade = facade;
        this.facade.onCreate();
        this.facade.open();
       return true;
    }

    public FacadeCom getFacade() {
        return facade;
    }

    public boolean isComOpened() {
        if (facade == null) {
            return false;
        }
        return facade.getState() == ComConnection.ComState.COM_OPENED;
    }

    /**
     * True only for an open facade whose address equals the given one. The address is
     * dereferenced, so it must not be null.
     */
    public boolean isConnectedTo(String address) {
        if (facade == null) {
            return false;
        }
        return address.equals(facade.getAddress()) && isComOpened();
    }

    //function
    public void setComFunction(DataSink function) {
        // Without a facade, the function is dropped with an error log rather than kept for a later
        // connection.
        if (facade == null) {
            Logger.e(TAG, "there is no com!");
            return;
        } else {
            facade.setComFunction(function);
        }
    }

    public DataSink getComFunction() {
        if (facade == null) {
            return null;
        } else {
            return facade.getComFunction();
        }
    }

    public DeviceConfig getDevice() {
        return device;
    }
}
