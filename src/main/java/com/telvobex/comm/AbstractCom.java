/*
 * Base class for a link that funnels opening, closing, writes, received bytes and function changes
 * through one work thread. Subclasses supply validateAddress, openCom, closeCom and the actual
 * sendBytes. Public calls such as open, write and receiveBytes post coded messages to workHandler,
 * which checks connectionState before acting. Received bytes go either to the active DataSink or
 * to a CommandBuffer that yields ResponseCommand packets, which reach the listener as type 5.
 * onCreate must run before these calls, since it builds the thread and handler, and onDestroy
 * closes the link and stops the thread.
 */
package com.telvobex.comm;

import android.os.Handler;
import android.os.Message;

import com.zalrania.btxthermal.App;
import com.zalrania.btxthermal.cache.DeviceDatabase;
import com.zalrania.btxthermal.model.DeviceInfo;
import com.zalrania.btxthermal.protocol.CommandBuffer;
import com.zalrania.btxthermal.protocol.ResponseCommand;
import com.zalrania.btxthermal.util.Logger;
import com.zalrania.btxthermal.util.WaitableHandlerThread;
import com.telvobex.transfer.DataSink;
import com.telvobex.util.ComDebugLogger;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class AbstractCom implements ComConnection {
    public static final String TAG = "AbstractCom";

    protected String deviceName;
    public String address;
    protected int comType;

    ComEventListener eventListener;
    CommandBuffer packetBuffer;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private WaitableHandlerThread workThread;
    protected Handler workHandler;

    /**
     * volatile because setComFunction writes it on the caller's thread while the work thread reads
     * it.
     */
    volatile DataSink comFunction;

    /**
     * The subclass's validateAddress checks the address at construction. Any non-null hint it
     * returns aborts construction with IllegalArgumentException.
     */
    public AbstractCom(String address, String name, ComEventListener listener) {
        this.address = address;
        this.deviceName = name;
        eventListener = listener;
        String hint = validateAddress(this.address);
        if (hint != null) {
            throw new IllegalArgumentException(hint);
        }
    }

    @Override
    public void onCreate() {
        workThread = new WaitableHandlerThread(getClass().getSimpleName());
        // If the work thread dies from an uncaught exception, the link is closed rather than left
        // open with no thread to serve it.
        workThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Logger.e(TAG, "com work thread dead!");
                closeCom();
            }
        });
        workThread.start();

        // Each complete packet goes to the listener first, then to the subclass hook, then to the
        // debug log when UI logging is on.
        packetBuffer = new CommandBuffer(512, new CommandBuffer.CommandListener() {
            @Override
            public void onCommand(ResponseCommand command) {
                dispatchPacket(command);
                onPacketReceived(command);
                if (App.uiLogEnabled) {
                    ComDebugLogger.getInstance().logData(command.data);
                }
            }
        });

        workHandler = new Handler(workThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case 97: // open com
                        // An open request is ignored unless the link is closed, and a close
                        // request is ignored while it is already closed.
                        if (connectionState == ComState.COM_CLOSED) openCom();
                        break;

                    case 98: // close com
                        if (connectionState != ComState.COM_CLOSED) closeCom();
                        break;

                    // Code 99 is refused while a function is active. Code 100 sends regardless of
                    // any function. Both end in sendBytes.
                    case 99: // send bytes, refused while a function runs
                        if (connectionState == ComState.COM_OPENED) {
                            if (comFunction != null) {
                                Logger.w(TAG, "there is a function running!");
                            } else {
                                sendBytes((byte[]) msg.obj);
                            }
                        } else {
                            Logger.w(TAG, "seng data when com not opened");
                        }
                        break;

                    case 100: // send bytes
                        if (connectionState == ComState.COM_OPENED) {
                            sendBytes((byte[]) msg.obj);
                        } else {
                            Logger.w(TAG, "seng data when com not opened");
                        }
                        break;

                    // Event 4 is raised for every received chunk before it is routed. While a
                    // function is set, the bytes bypass packet parsing entirely.
                    case 101: // bytes received
                        AbstractCom.this.notifyEvent(4);
                        if (comFunction != null) {
                            comFunction.receiveData((byte[]) msg.obj);
                        } else {
                            packetBuffer.writeBytes((byte[]) msg.obj);
                        }
                        break;

                    // setComFunction stores the function before posting this message, so start
                    // runs on the work thread with the field already set.
                    case 102: // start function
                        AbstractCom.this.notifyEvent(8);
                        onFunctionStart();
                        comFunction.start();
                        break;

                    // Only the hooks run here; setComFunction clears the field itself.
                    case 103: // stop function
                        AbstractCom.this.notifyEvent(9);
                        onFunctionStop();
                        break;

                    default:
                        handleCustomMessage(msg);
                        break;
                }
            }
        };
    }

    protected abstract String validateAddress(String address);

    protected abstract boolean openCom();

    protected abstract boolean closeCom();

    /**
     * Codes not handled above reach this hook on the work thread, where the base class does
     * nothing.
     */
    protected void handleCustomMessage(Message message) {

    }

    @Override
    public void onDestroy() {
        // Pending messages are discarded first, so no queued open or write runs after the close.
        // quitSafely then ends the looper.
        workHandler.removeCallbacksAndMessages(null);
        if (connectionState != ComState.COM_CLOSED) {
            closeCom();
        }
        Logger.i(TAG, "com thread exit!!1");
        workThread.quitSafely();
    }

    /**
     * 标志这流程开始，并不是实际工作的线程
     */
    @Override
    public boolean open() {
        workHandler.obtainMessage(97, null).sendToTarget();
        return true;
    }

    /**
     * Called from subclasses and the work thread to report events. Codes 1 and 2 also update
     * connectionState; other codes only pass through to the listener.
     */
    public void notifyEvent(int event) {
        switch (event) {
            case 1: // com opened
                //缓存到数据库
                setState(ComState.COM_OPENED);
                // A fresh record with type, link kind, address and time is saved before the
                // listener is called.
                DeviceInfo record = new DeviceInfo();
                record.deviceType = deviceName;
                record.status = comType;
                record.address = address;
                // The open time, formatted as yyyy-MM-dd HH:mm:ss.
                record.lastConnectTime = dateFormat.format(new Date());
                DeviceDatabase.getInstance().save(record);
                break;

            case 2: // com closed
                setState(ComState.COM_CLOSED);
                break;
        }
        eventListener.onComEvent(event);
    }

    public void receiveBytes(byte[] data) {
        Message message = workHandler.obtainMessage(101, null);
        message.obj = data;
        message.sendToTarget();
    }

    /**
     * beforeWrite runs on the caller's thread, and the bytes are then queued as code 99 and sent
     * later. The method returns false in every case.
     */
    @Override
    public boolean write(byte[] send) {
        beforeWrite();
        workHandler.sendMessage(workHandler.obtainMessage(99, send));
        return false;
    }

    /**
     * Queued as code 100, so the bytes are sent even while a function holds the link.
     */
    public boolean writeAsync(byte[] send) {
        workHandler.sendMessage(workHandler.obtainMessage(100, send));
        return false;
    }

    protected void beforeWrite() {

    }

    /**
     * Subclasses override this to transmit; the base class only logs the bytes when UI logging is
     * on.
     */
    protected boolean sendBytes(byte[] send) {
        if (App.uiLogEnabled) {
            ComDebugLogger.getInstance().logData(send);
        }
        return false;
    }

    protected void onPacketReceived(ResponseCommand command) {

    }

    public void dispatchPacket(ResponseCommand command) {
        eventListener.onComMessage(5, command);
    }

    /**
     * Starts closed. It changes through setState, called by notifyEvent for codes 1 and 2, or
     * directly in subclasses.
     */
    protected ComState connectionState = ComState.COM_CLOSED;

    @Override
    public ComState getState() {
        return connectionState;
    }

    public void setState(ComState state) {
        connectionState = state;
    }

    /**
     * A non-null function is taken only if none is active; a second one is dropped with a warning.
     * Passing null queues the stop message and clears the field at once, so bytes handled after
     * this call go to the packet buffer.
     */
    @Override
    public void setComFunction(DataSink function) {
        if (function != null) {
            if (comFunction == null) {
                comFunction = function;
                workHandler.sendMessage(workHandler.obtainMessage(102, null));
            } else {
                Logger.w(TAG, "there is a running com function");
            }
        } else {
            workHandler.sendMessage(workHandler.obtainMessage(103, null));
            comFunction = null;
        }
    }

    @Override
    public DataSink getComFunction() {
        return comFunction;
    }

    protected void onFunctionStart() {

    }

    protected void onFunctionStop() {

    }

    @Override
    public String getAddress() {
        return address;
    }
}
