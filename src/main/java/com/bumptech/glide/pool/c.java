package com.bumptech.glide.pool;

/**
 * Verifies state and throws if the state is not correct.
 */
@SuppressWarnings("unused")
public abstract class c {

    /**
     * Returns a new instance that throws when checked after the object has been released.
     */
    public static c ti() {

        return new a();


    }

    /**
     * With a private constructor, only nested subclasses can extend this class, so ti is the only
     * way to get an instance.
     */
    private c() {
    }

    /**
     * Throws if released.
     *
     * @throws IllegalStateException if the object has been released.
     */
    public abstract void tj();

    /**
     * Sets whether or not the object has been released.
     *
     * @param released True if the object has been released and false otherwise.
     */
    abstract void aE(boolean released);

    private static class a extends c {
        /**
         * volatile makes a release flagged on one thread visible to a check on another thread.
         */
        private volatile boolean isReleased;

        @Override
        public void tj() {
            if (isReleased) {
                throw new IllegalStateException("Already released");
            }
        }

        @Override
        public void aE(boolean released) {
            isReleased = released;
        }

    }
}
