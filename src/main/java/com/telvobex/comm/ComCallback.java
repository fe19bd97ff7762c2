package com.telvobex.comm;

import com.zalrania.btxthermal.protocol.ResponseCommand;

/**
 * TransparentServiceConnector calls these on its handler's thread.
 */
public interface ComCallback {

    void onServiceConnected();

    void onComOpened();

    void onComClosed();

    void onDataStarted();

    void onPacket(ResponseCommand packet);

    /**
     * Function started (true) or stopped (false)
     */
    void onFunctionToggled(boolean on);

    /**
     * Parameter detection of the opened device has ended with a config.
     */
    void onParamsReceived();

    /**
     * Empty implementations, so callers override only the callbacks they need.
     */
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

        public void onFunctionToggled(boolean on) {

        }

        @Override
        public void onParamsReceived() {

        }
    }
}
