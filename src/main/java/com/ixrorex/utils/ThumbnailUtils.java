/*
 * Passes straight through to Android's ThumbnailUtils.extractThumbnail, which scales and
 * centre-crops to the given size.
 */
package com.ixrorex.utils;

import android.graphics.Bitmap;

public class ThumbnailUtils {

    public static Bitmap extractThumbnail(Bitmap source, int width, int height) {
        return android.media.ThumbnailUtils.extractThumbnail(source, width, height);
    }
}
