package com.bumptech.glide.key;

/**
 * A key made of two or three {@link Class} objects that implements equals and
 * hashcode, so it can be used in hashcode based collections.
 */
public class MultiClassKey {
    /**
     * The fields are mutable through set; changing them while the key sits in a hash-based
     * collection changes its hash, and the entry can no longer be found.
     */
    private Class<?> first;
    private Class<?> second;
    private Class<?> third;

    public MultiClassKey() {
    }

    public MultiClassKey(Class<?> first, Class<?> second) {
        set(first, second);
    }

    public MultiClassKey(Class<?> first, Class<?> second,Class<?> third) {
        set(first, second,third);
    }

    public void set(Class<?> first, Class<?> second) {
        set(first,second,null);
    }

    public void set(Class<?> first, Class<?> second, Class<?> third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public String toString() {
        return "MultiClassKey{" + "first=" + first + ", second=" + second + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MultiClassKey that = (MultiClassKey) o;

        // first and second must be set before equals or hashCode is called; a key from the
        // no-argument constructor that was never filled in throws NullPointerException here.
        if (!first.equals(that.first)) return false;
        if (!second.equals(that.second)) return false;
        if (!com.bumptech.glide.util.Util.bothNullOrEqual(third,that.third)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = first.hashCode();
        result = 31 * result + second.hashCode();
        // A null third adds 0, so a two-class key hashes as 961 * first + 31 * second.
        result = 31 * result + (third != null ? third.hashCode() : 0);
        return result;
    }
}
