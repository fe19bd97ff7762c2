/*
 * Contract for a device link used by TransparentService: it can be created, opened, written and
 * queried for state and address, and it can take a DataSink that receives incoming data.
 */
package com.telvobex.comm;

import com.zalrania.btxthermal.protocol.ResponseCommand;
import com.telvobex.transfer.DataSink;

public interface ComConnection {
    enum ComState {
        COM_OPENNING,
        COM_OPENED,
        COM_CLOSED
    }

    void onCreate();

    void onDestroy();

    boolean open();

    boolean write(byte[] send);

    String getAddress();

    ComState getState();

    void setComFunction(DataSink function);

    DataSink getComFunction();

    interface ComEventListener {
        void onComEvent(int event);

        void onComMessage(int type, ResponseCommand message);
    }
}
