/*
 * Stand-in (stubs/): the serial-port library's listener for received bytes.
 */
package android.serialport.api;

public interface SerialPortDataReceived {
    void onDataReceivedListener(byte[] data, int size);
}
