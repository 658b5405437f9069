/*
 * Base64-encodes text or bytes with Android's Base64 and NO_WRAP, so the result is a single line;
 * strings are first converted as UTF-8.
 */
package com.ixrorex.utils;

import android.util.Base64;

import java.nio.charset.Charset;

public class Base64Utils {

    /**
     * Base64 of the UTF-8 text, without line breaks.
     */
    public static String encodeToString(String text) {
        return encodeToString(text.getBytes(Charset.forName("UTF-8")));
    }

    public static String encodeToString(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
