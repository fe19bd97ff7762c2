/*
 * Checks that ValueWatchHandler reads its source on the main looper and counts consecutive
 * unchanged reads. It must call wakeup once the count reaches the threshold, and not again
 * afterwards.
 */
package com.zalrania.btxthermal.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ValueWatchHandlerTest {
    /**
     * value is what the source reports, and the test changes it between reads.
     */
    private int value;
    private int wakeups;

    @Test
    public void wakesUpAfterThresholdUnchangedReadsAndStops() {
        // 3 is the number of unchanged reads that triggers wakeup, and 1000 the milliseconds
        // between reads, as the idle steps below bear out.
        ValueWatchHandler watcher = new ValueWatchHandler(0, Looper.getMainLooper(), new ValueWatchHandler.ValueSource() {
            @Override
            public int getValue() {
                return value;
            }

            @Override
            public void wakeup() {
                wakeups++;
            }
        }, 3, 1000);
        watcher.sendEmptyMessage(0);
        shadowOf(Looper.getMainLooper()).idle(); // unchanged: 1
        value = 7;
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS); // changed: back to 0
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS); // unchanged: 1, 2
        assertEquals(0, wakeups);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS); // unchanged: 3
        assertEquals(1, wakeups);
        // Ten more read intervals bring no second wakeup.
        ShadowLooper.idleMainLooper(10000, TimeUnit.MILLISECONDS);
        assertEquals(1, wakeups);
    }
}
