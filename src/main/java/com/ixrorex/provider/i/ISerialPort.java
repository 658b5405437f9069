/*
 * Common contract for serial-attached modules: open and close the port, hand in a SerialPort, and
 * send raw bytes with or without reading a reply. ModuleFlag names the module kinds.
 */
package com.ixrorex.provider.i;

import android.serialport.api.SerialPort;

public interface ISerialPort {
    enum ModuleFlag {
        PRINTER,//打印机
        PSAM,//PSAM
        MAGNETIC_STRIPE_CARD,//磁条卡
        SCANNER,//扫描
        FINGERPRINT,//指纹
        IDCARD,//二代证
        CUSTOMERSCREEN,//customer screen
        DEFAULT,
        SERIALPORT,
        CLIENT
    }
    boolean closeSerialPort();
    boolean openSerialPort();
    void setSerialPort(SerialPort serialPort);
    boolean sendRAWData(byte[] instructions);
    byte[] sendRAWDataBack(byte[] instructions);
}
