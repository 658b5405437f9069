package com.ixrorex.device;

/**
 * The serial ports and baud rates of a device model's modules, and the power of its modules.
 */
public interface DeviceInfo {
    String getPrinterSerialport();

    String getScannerSerialport();

    String getIdCardSerialport();

    String getFingerSerialport();

    String getUHFSerialport();

    int getUHFBaudrate();

    String getCustomerScreenSerialport();

    int getCustomerScreenBaudrate();

    void openModel();

    void closeModel();
}
