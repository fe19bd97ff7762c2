/*
 * Polls an int from a ValueSource on the given Looper every delay milliseconds, and calls wakeup()
 * once the value has stayed the same for threshold consecutive checks. Nothing starts on
 * construction, so a caller must send the first message. After wakeup() or an exception, no
 * further message is queued, and polling stops until another message is sent.
 */
package com.zalrania.btxthermal.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ValueWatchHandler extends Handler {

    private String TAG=ValueWatchHandler.class.getSimpleName();
    private int lastValue;
    private int threshold;
    private int delay;
    private ValueSource valueSource;
    /**
     * Number of consecutive checks that read the same value as lastValue; any change resets it to
     * 0.
     */
    private int count;
    public ValueWatchHandler(int init, Looper looper, ValueSource valueSource, int threshold, int delay){
        super(looper);
        this.lastValue=init;
        this.threshold =threshold;
        this.delay=delay;
        this.valueSource=valueSource;
    }
    @Override
    public void handleMessage(Message msg) {
        try{
            Logger.e(TAG,"handleMessage");
            // Example with threshold 3 and a constant value: count goes 1, 2, 3, and the third
            // check calls wakeup() without rescheduling. count is not reset afterwards, so a later
            // message that reads the unchanged value calls wakeup() again at once.
            int newValue=valueSource.getValue();
            if(lastValue==newValue){
                count++;
            }else{
                count=0;
            }
            // value unchanged for too many checks: stop polling and wake the source up
            if(count>=threshold){
                Logger.info(TAG,"not receive any datas");
                valueSource.wakeup();
            }else {
                lastValue=newValue;
                Logger.info(TAG,"update value:"+lastValue);
                this.sendEmptyMessageDelayed(0,delay);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }



    public interface ValueSource{
        public int getValue();
        public void wakeup();
    }
}
