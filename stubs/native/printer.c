/*
 * Stand-in (stubs/): a working replacement for the outside native printer library. It packs ARGB
 * pixels into the printer's 1-bit raster as PrinterLib.getBitmapData1 does in Java: one bit a
 * pixel, most significant bit first, set for a dark pixel; rows padded to whole 24-row bands, each
 * band led by 8 command bytes left zero.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jbyteArray JNICALL
Java_com_ixrorex_printer_PrinterLib_getBitmapData(JNIEnv *env, jclass cls, jintArray data, jint w, jint h)
{
    int row_bytes = (w + 7) / 8;
    int bands = (h + 23) / 24;
    int size = bands * (8 + 24 * row_bytes);
    jint *pixels = (*env)->GetIntArrayElements(env, data, NULL);
    unsigned char *out = calloc(size, 1);
    for (int y = 0; y < h; y++) {
        unsigned char *row = out + (y / 24 + 1) * 8 + y * row_bytes;
        for (int x = 0; x < w; x++) {
            unsigned int p = (unsigned int) pixels[y * w + x];
            int luma = (299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000;
            if (luma < 128) {
                row[x / 8] |= 0x80 >> (x % 8);
            }
        }
    }
    (*env)->ReleaseIntArrayElements(env, data, pixels, JNI_ABORT);
    jbyteArray result = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, result, 0, size, (jbyte *) out);
    free(out);
    return result;
}
