/*
 * Stand-in (stubs/): the ID photo decoder. The card's photo codec is proprietary and no package
 * serves it, so this copies the encoded bytes into the start of the BGR buffer (the rest stays
 * zero) and reports success, so that the app makes its 102x126 photo bitmap.
 */
package com.zkteco.android.IDReader;

public class WLTService {
    /** 102 x 126 pixels, 3 bytes each (BGR). */
    public static int imgLength = 102 * 126 * 3;

    public static int wlt2Bmp(byte[] wlt, byte[] bgr) {
        System.arraycopy(wlt, 0, bgr, 0, Math.min(wlt.length, bgr.length));
        return 1;
    }
}
