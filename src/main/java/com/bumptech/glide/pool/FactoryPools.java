package com.bumptech.glide.pool;

import android.support.v4.util.Pools;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides factory backed {@link Pools.Pool} implementations.
 */
@SuppressWarnings({"unused"})
public final class FactoryPools {
    private static final String TAG = "FactoryPools";
    // Shared no-op resetter handed out as any type by tg; the unchecked cast holds because reset
    // never touches its argument.
    private static final d<Object> EMPTY_RESETTER =
            new d<Object>() {
                @Override
                public void reset(Object object) {
                    // Do nothing.
                }
            };

    /**
     * Returns a pool for the given size backed by {@link Pools.SimplePool}.
     *
     * @param size               The size passed to the backing pool.
     * @param factory            The factory that will be used to create new objects when the pool is empty.
     * @param <T>The type of the pooled object.
     */
    public static <T extends c> Pools.Pool<T> a(int size, a<T> factory) {
        return a(new Pools.SimplePool<T>(size), factory);
    }

    /**
     * Returns a pool for the given size backed by {@link Pools.SynchronizedPool}.
     *
     * @param size               The size passed to the backing pool.
     * @param factory            The factory to use to create new instances when the pool is empty.
     * @param <T>The type of the pooled object.
     */
    public static <T extends c> Pools.Pool<T> b(int size, a<T> factory) {
        return a(new Pools.SynchronizedPool<T>(size), factory);
    }

    // Uses a default maximum size of 20.
    public static <T> Pools.Pool<List<T>> tf() {
        return eu(20);
    }

    public static <T> Pools.Pool<List<T>> eu(int maxSize) {
        // Lists are cleared before going back, so a list taken from the pool always starts empty.
        return a(new Pools.SynchronizedPool<List<T>>(maxSize), new a<List<T>>() {
            @Override
            public List<T> qa() {
                return new ArrayList<>();
            }
        }, new d<List<T>>() {
            @Override
            public void reset(List<T> object) {
                object.clear();
            }
        });
    }

    // Types implementing c get the no-op resetter; their in-use state is tracked through the
    // verifier flag in b.
    private static <T extends c> Pools.Pool<T> a(
            Pools.Pool<T> pool, a<T> factory) {
        return a(pool, factory, FactoryPools.<T>tg());
    }

    private static <T> Pools.Pool<T> a(
            Pools.Pool<T> pool, a<T> factory, d<T> resetter) {
        return new b<>(pool, factory, resetter);
    }

    @SuppressWarnings("unchecked")
    private static <T> d<T> tg() {
        return (d<T>) EMPTY_RESETTER;
    }

    /**
     * Allows classes implementing this interface to be pooled and to mark them as recycled
     * or in use when they are returned to or taken from the pool.
     */
    public interface c {
        /**
         * Returns the state verifier of the pooled object.
         */
        com.bumptech.glide.pool.c pT();
    }

    /**
     * Used to reset objects before they are returned to the pool.
     *
     * @param <T>The type of object that will be reset.
     */
    public interface d<T> {
        /**
         * Called before an object is returned to the pool.
         *
         * @param object The object to reset.
         */
        void reset(T object);
    }

    /**
     * Creates new instances of the pooled objects when the pool is empty.
     *
     * @param <T>The type of object that will be created.
     */
    public interface a<T> {
        /**
         * Returns a new instance of the pooled resource.
         */
        T qa();
    }

    // Wraps a pool so that acquiring never yields null, and flags each c instance as in use on
    // acquire and as recycled on release.
    private static final class b<T> implements Pools.Pool<T> {
        private final Pools.Pool<T> pool;
        private final a<T> factory;
        private final d<T> resetter;

        b(Pools.Pool<T> pool, a<T> factory, d<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public T acquire() {
            T result = pool.acquire();
            // A null result means the backing pool had nothing to give, so the factory makes a new
            // instance. The isLoggable check skips the string concatenation unless verbose logging
            // is on.
            if (result == null) {
                result = factory.qa();
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "Created new " + result.getClass());
                }
            }

            // Fresh and reused instances are both flagged as not recycled before they are handed
            // out.
            if (result instanceof c) {
                ((c) result).pT().aE(false /*isRecycled*/);
            }

            return result;
        }

        @Override
        public boolean release(T instance) {
            // The recycled flag is set and the object is reset even when the backing pool declines
            // it; pool.release's result is passed through.
            if (instance instanceof c) {
                ((c) instance).pT().aE(true /*isRecycled*/);
            }
            resetter.reset(instance);
            return pool.release(instance);
        }
    }
}
