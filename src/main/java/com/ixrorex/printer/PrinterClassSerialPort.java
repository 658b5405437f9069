/*
 * Wraps the base serial printer in an open and close handshake. After the port opens, permitPrint
 * polls with empty writes for a reply containing "Enable", then reports PERMIT_PRINTER and
 * TIMEOUT_PRINTER to the Handler. Before closing, it polls for "Disable" and reports
 * FORBID_PRINTER. Replies are decoded as UTF-8 and matched by substring.
 */
package com.ixrorex.printer;

import android.os.Handler;
import android.os.SystemClock;

import java.io.UnsupportedEncodingException;

public class PrinterClassSerialPort extends BasePrinterClassSerialPort {

    private static final String TAG = "PrinterClassSerialPort";

    public PrinterClassSerialPort(String com, int baudrate, Handler mHandler) {
        super(com, baudrate, mHandler);
    }

    @Override
    public boolean open() {
        if (mSerialPort.open(device, baudrate)) {
            permitPrint();
            return true;
        }
        // If the first open fails, the base open tries once more, and that path skips the
        // handshake.
        return super.open();
    }

    public void permitPrint() {
        // Up to five rounds, 100 ms apart. A reply containing "Enable" sends PERMIT_PRINTER; after
        // 100 ms, up to five reads look for a reply without "second", send it as TIMEOUT_PRINTER
        // and return. If none is found, the outer loop continues.
        for (int index = 0; index < 5; index++) {
            byte[] data = mSerialPort.WriteGetData(new byte[]{});
            if (data != null) {
                try {
                    String info = new String(data, "utf-8");
                    if (info.contains("Enable")) {
                        mHandler.obtainMessage(PERMIT_PRINTER, info).sendToTarget();
                        SystemClock.sleep(100);
                        for (int i = 0; i < 5; i++) {
                            data = mSerialPort.WriteGetData(new byte[]{});
                            if (data != null) {
                                info = new String(data, "utf-8");
                                if (!info.contains("second")) {
                                    mHandler.obtainMessage(TIMEOUT_PRINTER, info).sendToTarget();
                                    return;
                                }
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            SystemClock.sleep(100);
        }
    }

    @Override
    public boolean close() {
        if (mSerialPort.isOpen) {
            // Up to five reads with no delay between them. On a "Disable" reply, FORBID_PRINTER is
            // sent and the port is closed directly; otherwise the base close runs without any
            // message.
            for (int index = 0; index < 5; index++) {
                byte[] data = mSerialPort.WriteGetData(new byte[]{});
                if (data != null) {
                    try {
                        String info = new String(data, "utf-8");
                        if (info.contains("Disable")) {
                            mHandler.obtainMessage(FORBID_PRINTER, info).sendToTarget();
                            return mSerialPort.closePort();
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return super.close();
    }
}
