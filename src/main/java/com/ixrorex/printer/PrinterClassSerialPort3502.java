/*
 * Serial printer variant that writes an empty byte array twice, 100 ms apart, right after the port
 * opens, and once more just before closing; everything else is inherited from the base class.
 */
package com.ixrorex.printer;

import android.os.Handler;
import android.os.SystemClock;

public class PrinterClassSerialPort3502 extends BasePrinterClassSerialPort {

    private static final String TAG = "PrinterClassSerialPort";

    public PrinterClassSerialPort3502(String com, int baudrate, Handler mHandler) {
        super(com, baudrate, mHandler);
    }

    // 打开串口后先发送两次数据
    @Override
    public boolean open() {
        if (mSerialPort.open(device, baudrate)) {
            for (int index = 0; index < 2; index++) {
                mSerialPort.WriteByteArray(new byte[]{});
                SystemClock.sleep(100);
            }
            return true;
        }
        // A failed open is retried once through the base open, without the two writes.
        return super.open();
    }

    // 关闭前先发送一次数据再关闭串口
    @Override
    public boolean close() {
        mSerialPort.WriteByteArray(new byte[]{});
        return super.close();

    }

}
