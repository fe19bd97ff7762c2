package com.bumptech.glide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.util.Pools;

import com.bumptech.glide.key.MultiClassKey;
import com.bumptech.glide.pool.FactoryPools;
import com.bumptech.glide.pool.StateVerifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The object pools and the two/three-class key. */
@RunWith(RobolectricTestRunner.class)
public class GlidePiecesTest {

    static class Pooled implements FactoryPools.Poolable {
        final StateVerifier verifier = StateVerifier.newInstance();

        @Override
        public StateVerifier getVerifier() {
            return verifier;
        }
    }

    @Test
    public void poolReusesReleasedObjectsAndFlagsTheirState() {
        Pools.Pool<Pooled> pool = FactoryPools.threadSafe(1, Pooled::new);
        Pooled first = pool.acquire();
        first.getVerifier().throwIfRecycled();
        assertTrue(pool.release(first));
        try {
            first.getVerifier().throwIfRecycled();
            throw new AssertionError("a released object passes the check");
        } catch (IllegalStateException expected) {
            // released
        }
        assertFalse(pool.release(new Pooled()));   // the pool holds one
        Pooled again = pool.acquire();
        assertSame(first, again);
        again.getVerifier().throwIfRecycled();
        assertTrue(pool.acquire() != again);      // empty pool: the factory makes one
    }

    @Test
    public void listPoolHandsOutEmptyLists() {
        Pools.Pool<List<String>> pool = FactoryPools.threadSafeList();
        List<String> list = pool.acquire();
        list.add("x");
        pool.release(list);
        List<String> again = pool.acquire();
        assertSame(list, again);
        assertTrue(again.isEmpty());
    }

    @Test
    public void keyMatchesOnItsClassesAndCanBeReusedForLookups() {
        Map<MultiClassKey, String> map = new HashMap<>();
        map.put(new MultiClassKey(String.class, Integer.class), "two");
        map.put(new MultiClassKey(String.class, Integer.class, Long.class), "three");
        MultiClassKey probe = new MultiClassKey();
        probe.set(String.class, Integer.class);
        assertEquals("two", map.get(probe));
        probe.set(String.class, Integer.class, Long.class);
        assertEquals("three", map.get(probe));
        probe.set(Integer.class, String.class);
        assertFalse(map.containsKey(probe));
        assertNotEquals(new MultiClassKey(String.class, Integer.class, Long.class),
                new MultiClassKey(String.class, Integer.class, Short.class));
    }
}
