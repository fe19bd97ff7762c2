package com.bumptech.glide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.util.Pools;

import com.bumptech.glide.key.MultiClassKey;
import com.bumptech.glide.pool.FactoryPools;
import com.bumptech.glide.pool.c;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** L1: the object pools and the two/three-class key. */
@RunWith(RobolectricTestRunner.class)
public class GlidePiecesTest {

    static class Pooled implements FactoryPools.c {
        final c verifier = c.ti();

        @Override
        public c pT() {
            return verifier;
        }
    }

    @Test
    public void poolReusesReleasedObjectsAndFlagsTheirState() {
        Pools.Pool<Pooled> pool = FactoryPools.b(1, Pooled::new);
        Pooled first = pool.acquire();
        first.pT().tj();
        assertTrue(pool.release(first));
        try {
            first.pT().tj();
            throw new AssertionError("a released object passes the check");
        } catch (IllegalStateException expected) {
            // released
        }
        assertFalse(pool.release(new Pooled()));   // the pool holds one
        Pooled again = pool.acquire();
        assertSame(first, again);
        again.pT().tj();
        assertTrue(pool.acquire() != again);      // empty pool: the factory makes one
    }

    @Test
    public void listPoolHandsOutEmptyLists() {
        Pools.Pool<List<String>> pool = FactoryPools.tf();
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
        probe.h(String.class, Integer.class);
        assertEquals("two", map.get(probe));
        probe.f(String.class, Integer.class, Long.class);
        assertEquals("three", map.get(probe));
        probe.h(Integer.class, String.class);
        assertFalse(map.containsKey(probe));
        assertNotEquals(new MultiClassKey(String.class, Integer.class, Long.class),
                new MultiClassKey(String.class, Integer.class, Short.class));
    }
}
