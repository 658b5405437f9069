/*
 * Describes a device model for DeviceInfo with a five-entry feature list and fixed port strings.
 * The printer runs at 38400, the scanner at 9600 and the other peripherals at 115200. No customer
 * screen is reported: its path is null and its rate 0. openModel and closeModel do nothing, so
 * calling them in any order or repeatedly has no effect.
 */
package com.ixrorex.device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 3501 设备类
 */
public class PDA3501 implements DeviceInfo {


    /**
     * Builds fresh maps on each call. Each holds a feature id under one key and a label under
     * "name", starting with the scanner rather than a printer.
     */
    public List<HashMap<String, String>> getFunctionList() {
        List<HashMap<String, String>> list = new ArrayList();
        HashMap<String, String> hashmap6 = new HashMap();
        hashmap6.put("", "scanner");
        hashmap6.put("name", "");
        list.add(hashmap6);
        HashMap<String, String> hashmap2 = new HashMap();
        hashmap2.put("", "camerascanner");
        hashmap2.put("name", "");
        list.add(hashmap2);
        HashMap<String, String> hashmap3 = new HashMap();
        hashmap3.put("", "psam");
        hashmap3.put("name", "");
        list.add(hashmap3);
        HashMap<String, String> hashmap4 = new HashMap();
        hashmap4.put("", "");
        hashmap4.put("name", "");
        list.add(hashmap4);
        HashMap<String, String> hashmap5 = new HashMap();
        hashmap5.put("", "serialport");
        hashmap5.put("name", "串口工具 Serialport tools");
        list.add(hashmap5);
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
        // This is lower than the 115200 printer rate used by the other device classes shown.
        return 38400;
    }

    public int getScannerBaudrate() {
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
        // Callers must check for null before opening a port with this value.
        return null;
    }

    @Override
    public int getCustomerScreenBaudrate() {
        return 0;
    }

    public void openModel() {

    }

    public void closeModel() {

    }


}
