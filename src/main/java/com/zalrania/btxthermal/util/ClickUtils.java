/*
 * Reports a click as fast if it comes under 300 ms after the last accepted one. Rejected clicks
 * don't move the window: accepted at 1000, taps at 1200 and 1350 give true, then false.
 */
package com.zalrania.btxthermal.util;

public class ClickUtils {
    static String TAG="ClickUtils";
    private static long lastClickTime ;
    public static boolean isFastClick() {
        if (System.currentTimeMillis() - lastClickTime < 300) {
            Logger.e(TAG,"fast click");
            return true;
        }else {
            lastClickTime = System.currentTimeMillis();
            return false;
        }
    }
}
