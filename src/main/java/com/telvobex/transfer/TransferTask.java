/*
 * Base for a transfer task that runs on its own thread and talks through a ComConnection's
 * underlying AbstractCom. start spawns the thread; run calls the subclass's runTransfer and then
 * clears the host's function with setComFunction(null). Bytes fed to receiveBuffer are parsed into
 * frames and handed to onFrame, and write sends through the AbstractCom's writeAsync.
 */
package com.telvobex.transfer;

import com.zalrania.btxthermal.App;
import com.zalrania.btxthermal.base.BaseTpsOptActivity;
import com.zalrania.btxthermal.protocol.CommandBuffer;
import com.zalrania.btxthermal.protocol.ResponseCommand;
import com.zalrania.btxthermal.util.Logger;
import com.telvobex.comm.AbstractCom;
import com.telvobex.comm.ComConnection;
import com.telvobex.util.ComDebugLogger;

import java.lang.reflect.Field;

public abstract class TransferTask implements DataSink {
    String TAG = TransferTask.class.getSimpleName();
    protected String runState = "running busy";
    Thread thread;
    private AbstractCom stream;


    protected CommandBuffer receiveBuffer;
    private ComConnection host;
    protected Class<? extends BaseTpsOptActivity> activityClass;

    public TransferTask(ComConnection com, Class<? extends BaseTpsOptActivity> activityClz) {
        this.host = com;
        this.activityClass = activityClz;
        try {
            // Reads the private field absIcomStream from the connection's runtime class;
            // getDeclaredField ignores superclasses, so if the field isn't declared there, stream
            // stays null.
            Field field = com.getClass().getDeclaredField("absIcomStream");
            field.setAccessible(true);
            stream = (AbstractCom) field.get(com);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Each frame the buffer parses goes to the subclass's onFrame, then is logged when
        // App.uiLogEnabled is on.
        receiveBuffer = new CommandBuffer(512, new CommandBuffer.CommandListener() {
            @Override
            public void onCommand(ResponseCommand frame) {
                onFrame(frame);
                if (App.uiLogEnabled)
                    ComDebugLogger.getInstance().logData(frame.data);
            }
        });
    }

    abstract public void runTransfer();

    abstract protected void onFrame(ResponseCommand frame);


    @Override
    public void start() {
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run() {
        runTransfer();
        Logger.c(TAG, this.getClass().getSimpleName() + " function end");
        // Runs once runTransfer returns, so the host's function is cleared when the transfer ends.
        host.setComFunction(null);

    }

    public void write(byte[] data) {
        // Goes through the AbstractCom taken from the host, so it needs the constructor's
        // reflection to have succeeded.
        stream.writeAsync(data);
    }
}
