/*
 * Forwards every ComConnection call unchanged to one wrapped connection, which only the nested
 * StreamFactory sets: a BluetoothLink from createAcsStream or a TcpLink from createTsStream.
 * Callers hold a FacadeCom and see only the interface, so the transport can be swapped without
 * changing calling code. An instance made with plain new has no delegate and fails on its first
 * call, so instances must come from the factory.
 */
package com.telvobex.facade;

import android.support.annotation.Keep;

import com.telvobex.comm.ComConnection;
import com.telvobex.comm.ComConnection.ComEventListener;
import com.telvobex.comm.ComConnection.ComState;
import com.telvobex.link.BluetoothLink;
import com.telvobex.link.TcpLink;
import com.telvobex.transfer.DataSink;

public class FacadeCom implements ComConnection {
   @Keep
   private ComConnection absIcomStream;

    @Override
    public void onCreate() {
        absIcomStream.onCreate();
    }


    @Override
    public void onDestroy() {
        absIcomStream.onDestroy();
    }

    @Override
    public boolean open() {
        return absIcomStream.open();
    }

    @Override
    public ComState getState() {
        return absIcomStream.getState();
    }

    @Override
    public void setComFunction(DataSink sink) {
        absIcomStream.setComFunction(sink);
    }

    @Override
    public DataSink getComFunction() {
        return absIcomStream.getComFunction();
    }

    @Override
    public String getAddress() {
        return absIcomStream.getAddress();
    }

    @Override
    public boolean write(byte[] data) {
        return absIcomStream.write(data);
    }

    public static class StreamFactory{
        /**
         * Builds a facade over a BluetoothLink, passing address, name and listener through in that
         * order.
         */
        public static FacadeCom createAcsStream(String addr, String name, ComEventListener listener){
            FacadeCom ret = new FacadeCom();
            ret.absIcomStream = new BluetoothLink(addr, name ,listener);

            return ret;
        }

        /**
         * Same as createAcsStream, but the delegate is a TcpLink, so the same interface runs over
         * a socket instead of Bluetooth.
         */
        public static FacadeCom createTsStream(String addr, String name, ComEventListener listener){
            FacadeCom ret = new FacadeCom();
            ret.absIcomStream = new TcpLink(addr, name ,listener);
            return ret;
        }
    }
}
