/*
 * Exposes three native routines that take a byte buffer, width, height, an int and an output path;
 * the static block loads their library when the class initializes.
 */
package com.zalrania.btxthermal.util;

public class BmpUtils {
    public native boolean generateBmpImg(byte[] buffer, int width, int height, int del, String path);
    public native boolean generateBmpImg2(byte[] buffer, int width, int height, int del, String path);
    public native boolean generateBmpImg3(byte[] buffer, int width, int height, int del, String path);

    static {
        System.loadLibrary("my_lib");
    }
}
