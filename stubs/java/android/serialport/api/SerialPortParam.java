/*
 * Stand-in (stubs/): the serial-port library's shared port settings, set and read by the app.
 */
package android.serialport.api;

public class SerialPortParam {
    public static String Path;
    public static String Name;
    public static int Baudrate;
}
