/*
 * Callback interface with one method that receives a byte array and a size.
 */
package com.ixrorex.stripcard;

public interface StripcardDataReceived {
    void onDataReceivedListener(byte[] data, int size);
}
