/*
 * Every method here has an empty body, so tracing calls compile and run but record nothing.
 */
package com.bumptech.glide.pool;

public final class GlideTrace {
    public static void beginSectionFormat(String sectionName, Object arg1, Object arg2, Object arg3) {
    }

    public static void beginSectionFormat(String sectionName, Object arg) {
    }

    public static void beginSection(String sectionName) {

    }

    public static void endSection() {

    }
}
