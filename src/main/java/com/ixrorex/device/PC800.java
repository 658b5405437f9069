/*
 * Describes a device model for DeviceInfo whose printer and customer screen both use /dev/ttyUSB1,
 * at 115200 and 460800 baud respectively, plus a feature list and an open/close pair that works
 * over a serial port. On a background thread, openModel waits two seconds, stores the path and
 * 115200 into the static SerialPortParam fields and opens a port. closeModel reads those same
 * static fields back to reopen the port, exchange a zero-length write and close it. closeModel
 * therefore depends on openModel's thread having already written SerialPortParam, or on other code
 * having set it.
 */
package com.ixrorex.device;

import android.os.SystemClock;
import android.serialport.api.SerialPort;
import android.serialport.api.SerialPortParam;
import android.util.Log;

import com.zkc.i2ctools.i2c;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PC800 implements DeviceInfo {

    private static i2c i2c = new i2c();

    public PC800() {
    }

    /**
     * Nine entries, each a fresh map with the feature id under one key and a label under "name".
     * Several labels carry both Chinese and English text.
     */
    public List<HashMap<String, String>> getFunctionList() {
        List<HashMap<String, String>> list = new ArrayList();
        HashMap<String, String> hashmap1 = new HashMap();
        hashmap1.put("", "printer");
        hashmap1.put("name", "");
        list.add(hashmap1);
        HashMap<String, String> hashmap2 = new HashMap();
        hashmap2.put("", "camerascanner");
        hashmap2.put("name", "");
        list.add(hashmap2);
        HashMap<String, String> hashmap3 = new HashMap();
        hashmap3.put("", "psam");
        hashmap3.put("name", "");
        list.add(hashmap3);
        HashMap<String, String> hashmap4 = new HashMap();
        hashmap4.put("", "magneticcard");
        hashmap4.put("name", "磁条卡(I2C) magnetic card");
        list.add(hashmap4);
        HashMap<String, String> hashmap5 = new HashMap();
        hashmap5.put("", "fingerprint");
        hashmap5.put("name", "指纹 fingerprint");
        list.add(hashmap5);
        HashMap<String, String> hashmap8 = new HashMap();
        hashmap8.put("", "cscreen");
        hashmap8.put("name", "客显屏幕 Customer Screen");
        list.add(hashmap8);
        HashMap<String, String> hashmap9 = new HashMap();
        hashmap9.put("", "idcard");
        hashmap9.put("name", "");
        list.add(hashmap9);
        HashMap<String, String> hashmap10 = new HashMap();
        hashmap10.put("", "switchcard");
        hashmap10.put("name", "切换卡 switch card");
        list.add(hashmap10);
        HashMap<String, String> hashmap12 = new HashMap();
        hashmap12.put("", "serialport");
        hashmap12.put("name", "串口工具 serialport tools");
        list.add(hashmap12);
        return list;
    }

    @Override
    public String getPrinterSerialport() {
        // This is the same device path that getCustomerScreenSerialport returns, so the printer
        // and customer screen share one port and differ only in baud rate (115200 vs 460800).
        return "/dev/ttyUSB1";
    }

    @Override
    public String getScannerSerialport() {
        return "";
    }

    @Override
    public String getIdCardSerialport() {
        return "";
    }

    @Override
    public String getFingerSerialport() {
        return "";
    }

    @Override
    public String getUHFSerialport() {
        return "";
    }


    public int getPrinterBaudrate() {
        return 115200;
    }

    public int getScannerBaudrate() {
        // The scanner runs at 9600, unlike the 115200 used for the other peripherals here.
        return 9600;
    }

    public int getFingerBaudrate() {
        return 115200;
    }

    public int getIdCardBaudrate() {
        return 115200;
    }

    @Override
    public int getUHFBaudrate() {
        return 115200;
    }

    @Override
    public String getCustomerScreenSerialport() {
        return "/dev/ttyUSB1";
    }

    @Override
    public int getCustomerScreenBaudrate() {
        // This differs from the 115200 that openModel sets for the same path, so a port opened
        // there is not at this rate.
        return 460800;
    }

    public void openModel() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The pause runs on the background thread, so it delays the serial setup without
                // blocking openModel's caller.
                SystemClock.sleep(2000);
                // These are shared static fields: from this point closeModel, and any other code
                // reading SerialPortParam, sees this path and rate.
                SerialPortParam.Path = "/dev/ttyUSB1";
                SerialPortParam.Baudrate = 115200;
                SerialPort serialPort = new SerialPort(SerialPortParam.Path, SerialPortParam.Baudrate);
                serialPort.open();
            }
        }).start();
    }

    public void closeModel() {
        // Builds a new port object from the shared static path and rate instead of reusing the one
        // opened in openModel. If openModel's thread has not reached its assignments yet, the
        // fields hold whatever was set before.
        SerialPort serialPort = new SerialPort(SerialPortParam.Path, SerialPortParam.Baudrate);
        if (serialPort.open()) {

            // Passes a zero-length array to WriteGetData. A non-null reply is logged as text
            // decoded with the platform default charset.
            byte[] buff = new byte[0];
            buff = serialPort.WriteGetData(buff);
            if (null != buff) {
                Log.e("closeModel", "closeModel:" + new String(buff));
            }
            // Reached only when open() returned true; if open fails, nothing is written or closed.
            serialPort.closePort();
        }

    }


}
