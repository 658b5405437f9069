/*
 * Replaces the parent's open and close entirely. After opening, it writes two empty arrays 100 ms
 * apart. When isControl is set, it then reads two replies 200 ms apart and reports them as
 * PERMIT_PRINTER and TIMEOUT_PRINTER without checking their text. Closing reports one reply as
 * FORBID_PRINTER under the same flag.
 */
package com.ixrorex.printer;

import android.os.Handler;
import android.os.SystemClock;

import java.io.UnsupportedEncodingException;

public class PrinterClassSerialPort3505 extends PrinterClassSerialPort {

    private static final String TAG = "PrinterClassSerialPort";
    /**
     * Static, so the four-argument constructor changes the setting for every instance, including
     * those built with the three-argument one.
     */
    static boolean isControl = true;

    public PrinterClassSerialPort3505(String com, int baudrate, Handler mHandler) {
        super(com, baudrate, mHandler);
    }

    public PrinterClassSerialPort3505(String com, int baudrate, Handler mHandler, boolean isControl) {
        super(com, baudrate, mHandler);
        PrinterClassSerialPort3505.isControl = isControl;
    }

    // 打开串口后先发送两次数据
    @Override
    public boolean open() {
        if (mSerialPort.open(device, baudrate)) {
            for (int index = 0; index < 2; index++) {
                mSerialPort.WriteByteArray(new byte[]{});
                SystemClock.sleep(100);
            }
            if (isControl) {
                byte[] data;
                data = mSerialPort.WriteGetData(new byte[]{});
                try {
                    String info = new String(data, "utf-8");
                    mHandler.obtainMessage(PERMIT_PRINTER, info).sendToTarget();
                    SystemClock.sleep(200);
                    data = mSerialPort.WriteGetData(new byte[]{});
                    info = new String(data, "utf-8");
                    mHandler.obtainMessage(TIMEOUT_PRINTER, info).sendToTarget();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
        // Unlike the parent, a failed open returns false with no retry.
        return false;
    }

    // 关闭前先发送一次数据再关闭串口
    @Override
    public boolean close() {
        if (mSerialPort.isOpen && isControl) {
            byte[] data;
            data = mSerialPort.WriteGetData(new byte[]{});
            try {
                String info = new String(data, "utf-8");
                mHandler.obtainMessage(FORBID_PRINTER, info).sendToTarget();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Calls closePort directly, bypassing the parent's polling for "Disable".
        return mSerialPort.closePort();

    }
}
