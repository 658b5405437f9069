package com.ixrorex.utils;

public class StringUtility {

    /**
     * Upper-case two-digit hex of the first len bytes, one space between: "05 D1 00".
     */
    public static String ByteArrayToString(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
