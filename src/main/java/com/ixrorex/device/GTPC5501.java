/*
 * Describes one device model's capabilities and settings for the DeviceInfo interface: a fixed
 * feature list, per-peripheral serial port strings and baud rates, and a power switch driven
 * through the gpioset call of a shared i2c helper. Each call to getFunctionList builds fresh maps,
 * so callers may modify the result. openModel and closeModel are meant to be paired, but openModel
 * acts on a background thread, so their effects can land in either order.
 */
package com.ixrorex.device;

import com.zkc.i2ctools.i2c;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GTPC5501 implements DeviceInfo {
    protected static final String TAG = "";
    /**
     * Static, so every instance drives the same helper object.
     */
    private static i2c i2c = new i2c();

    public GTPC5501() {
    }

    /**
     * Each map holds the feature identifier under one key and a display label under "name".
     * Entries appear in the order they are added, from printer first to serial port tools last.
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
        hashmap4.put("name", "");
        list.add(hashmap4);
        HashMap<String, String> hashmap11 = new HashMap();
        hashmap11.put("", "cscreen");
        hashmap11.put("name", "客显屏幕 Customer Screen");
        list.add(hashmap11);
        HashMap<String, String> hashmap12 = new HashMap();
        hashmap12.put("", "serialport");
        hashmap12.put("name", "串口工具 Serialport tools");
        list.add(hashmap12);
        return list;
    }

    @Override
    public String getPrinterSerialport() {
        return "";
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
        return 115200;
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
        // Returns null, and the matching baud rate is 0, so callers must check for null before
        // opening a customer screen port.
        return null;
    }

    @Override
    public int getCustomerScreenBaudrate() {
        return 0;
    }

    public void openModel() {

        // Calls gpioset with 0, 17, 1 on a new thread, so openModel returns before the call has
        // run.
        new Thread(new Runnable() {
            @Override
            public void run() {
                i2c.gpioset(0, 17, 1);
            }
        }).start();
    }

    public void closeModel() {
        // Makes the same call with 0 synchronously. If it is called right after openModel, it can
        // run before the background call with 1, and the output is left at 1.
        i2c.gpioset(0, 17, 0);
    }


}
