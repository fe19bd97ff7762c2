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
    // Shared no-op resetter handed out as any type by emptyResetter; the unchecked cast holds because reset
    // never touches its argument.
    private static final Resetter<Object> EMPTY_RESETTER =
            new Resetter<Object>() {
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
    public static <T extends Poolable> Pools.Pool<T> simple(int size, Factory<T> factory) {
        return build(new Pools.SimplePool<T>(size), factory);
    }

    /**
     * Returns a pool for the given size backed by {@link Pools.SynchronizedPool}.
     *
     * @param size               The size passed to the backing pool.
     * @param factory            The factory to use to create new instances when the pool is empty.
     * @param <T>The type of the pooled object.
     */
    public static <T extends Poolable> Pools.Pool<T> threadSafe(int size, Factory<T> factory) {
        return build(new Pools.SynchronizedPool<T>(size), factory);
    }

    // Uses a default maximum size of 20.
    public static <T> Pools.Pool<List<T>> threadSafeList() {
        return threadSafeList(20);
    }

    public static <T> Pools.Pool<List<T>> threadSafeList(int maxSize) {
        // Lists are cleared before going back, so a list taken from the pool always starts empty.
        return build(new Pools.SynchronizedPool<List<T>>(maxSize), new Factory<List<T>>() {
            @Override
            public List<T> create() {
                return new ArrayList<>();
            }
        }, new Resetter<List<T>>() {
            @Override
            public void reset(List<T> object) {
                object.clear();
            }
        });
    }

    // Types implementing Poolable get the no-op resetter; their in-use state is tracked through the
    // verifier flag in FactoryPool.
    private static <T extends Poolable> Pools.Pool<T> build(
            Pools.Pool<T> pool, Factory<T> factory) {
        return build(pool, factory, FactoryPools.<T>emptyResetter());
    }

    private static <T> Pools.Pool<T> build(
            Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
        return new FactoryPool<>(pool, factory, resetter);
    }

    @SuppressWarnings("unchecked")
    private static <T> Resetter<T> emptyResetter() {
        return (Resetter<T>) EMPTY_RESETTER;
    }

    /**
     * Allows classes implementing this interface to be pooled and to mark them as recycled
     * or in use when they are returned to or taken from the pool.
     */
    public interface Poolable {
        /**
         * Returns the state verifier of the pooled object.
         */
        StateVerifier getVerifier();
    }

    /**
     * Used to reset objects before they are returned to the pool.
     *
     * @param <T>The type of object that will be reset.
     */
    public interface Resetter<T> {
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
    public interface Factory<T> {
        /**
         * Returns a new instance of the pooled resource.
         */
        T create();
    }

    // Wraps a pool so that acquiring never yields null, and flags each Poolable instance as in use on
    // acquire and as recycled on release.
    private static final class FactoryPool<T> implements Pools.Pool<T> {
        private final Pools.Pool<T> pool;
        private final Factory<T> factory;
        private final Resetter<T> resetter;

        FactoryPool(Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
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
                result = factory.create();
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "Created new " + result.getClass());
                }
            }

            // Fresh and reused instances are both flagged as not recycled before they are handed
            // out.
            if (result instanceof Poolable) {
                ((Poolable) result).getVerifier().setRecycled(false /*isRecycled*/);
            }

            return result;
        }

        @Override
        public boolean release(T instance) {
            // The recycled flag is set and the object is reset even when the backing pool declines
            // it; pool.release's result is passed through.
            if (instance instanceof Poolable) {
                ((Poolable) instance).getVerifier().setRecycled(true /*isRecycled*/);
            }
            resetter.reset(instance);
            return pool.release(instance);
        }
    }
}
