/*
 * Callbacks a screen receives from TransparentServiceConnector, each tied to one message code of
 * its handler. ComCallbackAdapter implements every method as empty, so a client can extend it and
 * override only the events it needs.
 */
package com.telvobex.comm;

import com.zalrania.btxthermal.protocol.ResponseCommand;

public interface ComCallback {

    /**
     * Called after binding, once the connector's handler is registered with the service.
     */
    void onServiceConnected();

    void onComOpened();

    void onComClosed();

    void onDataStarted();

    void onPacket(ResponseCommand packet);

    /**
     * Data was sent (true) or sending failed (false)
     */
    void onSendResult(boolean sent);

    /**
     * Parameter detection of the opened device has ended with a config.
     */
    void onParamsReceived();

    class ComCallbackAdapter implements ComCallback{

        @Override
        public void onServiceConnected() {

        }

        @Override
        public void onComOpened() {

        }

        @Override
        public void onComClosed() {

        }

        @Override
        public void onDataStarted() {

        }

        @Override
        public void onPacket(ResponseCommand packet) {

        }

        @Override

        public void onSendResult(boolean sent) {

        }

        @Override
        public void onParamsReceived() {

        }
    }
}
