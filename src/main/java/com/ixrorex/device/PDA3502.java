/*
 * Describes a device model for DeviceInfo whose five peripheral port getters all return the
 * current static SerialPortParam.Path, so whatever other code last stored there decides the port.
 * Scanner power is controlled through ScanGpio: openModel powers it on from a background thread.
 * closeModel first opens the port from SerialPortParam, exchanges a zero-length write and closes
 * it, then powers off. The static openModelAys and closeModelAys do the same work on the caller's
 * thread and need no instance.
 */
package com.ixrorex.device;

import android.serialport.api.SerialPort;
import android.serialport.api.SerialPortParam;
import android.util.Log;

import com.ixrorex.scanner.ScanGpio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 3502 设备信息
 */
public class PDA3502 implements DeviceInfo {
    protected static final String TAG = "";

    /**
     * Eight entries in a new list on each call, each map holding a feature id under one key and a
     * label under "name".
     */
    public List<HashMap<String, String>> getFunctionList() {
        List<HashMap<String, String>> list = new ArrayList();
        HashMap<String, String> hashmap1 = new HashMap();
        hashmap1.put("", "printer");
        hashmap1.put("name", "");
        list.add(hashmap1);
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
        HashMap<String, String> hashmap8 = new HashMap();
        hashmap8.put("", "magneticcard");
        hashmap8.put("name", "");
        list.add(hashmap8);
        HashMap<String, String> hashmap5 = new HashMap();
        hashmap5.put("", "fingerprint");
        hashmap5.put("name", "指纹 Finger print");
        list.add(hashmap5);
        HashMap<String, String> hashmap12 = new HashMap();
        hashmap12.put("", "serialport");
        hashmap12.put("name", "串口工具 Serialport tools");
        list.add(hashmap12);
        return list;
    }

    @Override
    public String getPrinterSerialport() {
        // Read on each call rather than fixed at construction, so later changes to
        // SerialPortParam.Path show up in every port getter here.
        return SerialPortParam.Path;
    }

    @Override
    public String getScannerSerialport() {
        return SerialPortParam.Path;
    }

    @Override
    public String getIdCardSerialport() {
        return SerialPortParam.Path;
    }

    @Override
    public String getFingerSerialport() {
        return SerialPortParam.Path;
    }

    @Override
    public String getUHFSerialport() {
        return SerialPortParam.Path;
    }


    public int getPrinterBaudrate() {
        // Each baud getter returns 115200 regardless of SerialPortParam.Baudrate, which closeModel
        // uses instead.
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
        // The path is null and the baud rate below is 0, so callers must null-check before opening
        // a port.
        return null;
    }

    @Override
    public int getCustomerScreenBaudrate() {
        return 0;
    }

    public void openModel() {

        // Power-on runs off the caller's thread; call openModelAys instead when the caller needs
        // the power on before continuing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new ScanGpio is created on each call, so this class keeps no ScanGpio state
                // between openModel and closeModel.
                ScanGpio gpio35027921Utils = new ScanGpio();
                gpio35027921Utils.openPower();
            }
        }).start();
    }

    /**
     * Does the same work as openModel, but blocking and static, so it can be called without a
     * PDA3502 instance.
     */
    public static void openModelAys() {
        ScanGpio gpio35027921Utils = new ScanGpio();
        gpio35027921Utils.openPower();
    }

    public void closeModel() {
        // Opens the port using the shared static path and SerialPortParam.Baudrate, which may
        // differ from the 115200 reported by the baud getters.
        SerialPort port = new SerialPort(SerialPortParam.Path, SerialPortParam.Baudrate);
        if (port.open()) {

            // Passes a zero-length array to WriteGetData. A non-null reply is logged as text
            // decoded with the platform default charset.
            byte[] buff = new byte[0];
            buff = port.WriteGetData(buff);
            if (null != buff) {
                Log.e(TAG, "closeModel:" + new String(buff));
            }
            port.closePort();
        }
        // Power-off runs whether or not open() succeeded, after the port has been closed.
        ScanGpio gpio35027921Utils = new ScanGpio();
        gpio35027921Utils.closePower();

    }

    /**
     * A static copy of closeModel's steps (port exchange, then power-off) for callers without an
     * instance. It runs on the caller's thread.
     */
    public static void closeModelAys() {
        SerialPort port = new SerialPort(SerialPortParam.Path, SerialPortParam.Baudrate);
        if (port.open()) {
            byte[] buff = new byte[0];
            buff = port.WriteGetData(buff);
            if (null != buff) {
                Log.e(TAG, "closeModel:" + new String(buff));
            }
            port.closePort();
        }
        ScanGpio gpio35027921Utils = new ScanGpio();
        gpio35027921Utils.closePower();

    }


}
