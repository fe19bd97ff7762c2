/*
 * libmy_lib: native helpers of com.zalrania.btxthermal.util.BmpUtils.
 * generateBmpImg3 writes width*height grey bytes as an 8-bit palettised BMP.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void put16(unsigned char *p, unsigned v) {
    p[0] = v & 0xff;
    p[1] = (v >> 8) & 0xff;
}

static void put32(unsigned char *p, unsigned long v) {
    put16(p, v & 0xffff);
    put16(p + 2, (v >> 16) & 0xffff);
}

/* Rows are stored bottom-up, each padded to a multiple of 4 bytes; the palette holds 256 greys. */
static int write_bmp8(const unsigned char *pixels, int width, int height, const char *path) {
    int row = (width + 3) & ~3;
    unsigned long image = (unsigned long) row * height;
    unsigned long offset = 14 + 40 + 256 * 4;
    unsigned char header[14 + 40];
    unsigned char palette[256 * 4];
    unsigned char pad[3] = {0, 0, 0};
    FILE *f;
    int i, y;

    memset(header, 0, sizeof(header));
    header[0] = 'B';
    header[1] = 'M';
    put32(header + 2, offset + image);
    put32(header + 10, offset);
    put32(header + 14, 40);
    put32(header + 18, width);
    put32(header + 22, height);
    put16(header + 26, 1);
    put16(header + 28, 8);
    put32(header + 34, image);
    put32(header + 46, 256);
    for (i = 0; i < 256; i++) {
        palette[i * 4] = palette[i * 4 + 1] = palette[i * 4 + 2] = (unsigned char) i;
        palette[i * 4 + 3] = 0;
    }

    f = fopen(path, "wb");
    if (f == NULL) {
        return 0;
    }
    fwrite(header, 1, sizeof(header), f);
    fwrite(palette, 1, sizeof(palette), f);
    for (y = height - 1; y >= 0; y--) {
        fwrite(pixels + (size_t) y * width, 1, width, f);
        fwrite(pad, 1, row - width, f);
    }
    return fclose(f) == 0;
}

JNIEXPORT jboolean JNICALL
Java_com_zalrania_btxthermal_util_BmpUtils_generateBmpImg3(JNIEnv *env, jobject thiz, jbyteArray buffer,
                                                          jint width, jint height, jint del, jstring path) {
    jboolean ok;
    jbyte *pixels;
    const char *file;

    if (buffer == NULL || path == NULL || width <= 0 || height <= 0
            || (*env)->GetArrayLength(env, buffer) < width * height) {
        return JNI_FALSE;
    }
    pixels = (*env)->GetByteArrayElements(env, buffer, NULL);
    file = (*env)->GetStringUTFChars(env, path, NULL);
    ok = write_bmp8((const unsigned char *) pixels, width, height, file) ? JNI_TRUE : JNI_FALSE;
    (*env)->ReleaseStringUTFChars(env, path, file);
    (*env)->ReleaseByteArrayElements(env, buffer, pixels, JNI_ABORT);
    return ok;
}
