/*
 * Stand-in (stubs/): part of the outside ID photo library; turns the decoder's BGR bytes of the
 * 102x126 photo into a Bitmap.
 */
package com.zkteco.android.IDReader;

import android.graphics.Bitmap;
import android.graphics.Color;

public class IDPhotoHelper {
    private static final int WIDTH = 102;
    private static final int HEIGHT = 126;

    public static Bitmap Bgr2Bitmap(byte[] bgr) {
        int[] pixels = new int[WIDTH * HEIGHT];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.rgb(bgr[i * 3 + 2] & 0xFF, bgr[i * 3 + 1] & 0xFF, bgr[i * 3] & 0xFF);
        }
        return Bitmap.createBitmap(pixels, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    }
}
