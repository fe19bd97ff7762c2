package com.zalrania.btxthermal;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Bounded wait for what the app's real threads (links, the camera stand-ins) bring about: idles the
 * main looper until the condition holds, for at most 10 s.
 */
public final class Poll {

    private Poll() {
    }

    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // what the app's threads posted on the way is handled too
        shadowOf(Looper.getMainLooper()).idle();
    }
}
