/*
 * Runnable task that is started, then fed received bytes via receiveData.
 */
package com.telvobex.transfer;

public interface DataSink extends Runnable {
    void start();

    void receiveData(byte[] data);
}
