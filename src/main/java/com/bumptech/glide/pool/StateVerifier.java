package com.bumptech.glide.pool;

/**
 * Verifies state and throws if the state is not correct.
 */
@SuppressWarnings("unused")
public abstract class StateVerifier {

    /**
     * Returns a new instance that throws when checked after the object has been released.
     */
    public static StateVerifier newInstance() {

        return new DefaultStateVerifier();


    }

    /**
     * With a private constructor, only nested subclasses can extend this class, so newInstance is the
     * only way to get an instance.
     */
    private StateVerifier() {
    }

    /**
     * Throws if released.
     *
     * @throws IllegalStateException if the object has been released.
     */
    public abstract void throwIfRecycled();

    /**
     * Sets whether or not the object has been released.
     *
     * @param released True if the object has been released and false otherwise.
     */
    abstract void setRecycled(boolean released);

    private static class DefaultStateVerifier extends StateVerifier {
        /**
         * volatile makes a release flagged on one thread visible to a check on another thread.
         */
        private volatile boolean isReleased;

        @Override
        public void throwIfRecycled() {
            if (isReleased) {
                throw new IllegalStateException("Already released");
            }
        }

        @Override
        public void setRecycled(boolean released) {
            isReleased = released;
        }

    }
}
