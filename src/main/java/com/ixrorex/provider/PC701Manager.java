/*
 * Adapts BaseManager01 for a printer whose data is written in paced packets. openSerialPort
 * reports whether the port opened, and closeSerialPort closes it only for the PRINTER module.
 * WritePackage splits large payloads into 100-byte packets and waits while PrintService.isFUll is
 * set.
 */
package com.ixrorex.provider;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.ixrorex.printer.PrintService;

public class PC701Manager extends BaseManager01 {
    private static final String TAG = PC701Manager.class.getSimpleName();

    public PC701Manager(Context context, String device, int baudrate) {
        super(context, device, baudrate);
    }

    @Override
    public boolean openSerialPort() {
        // Returns false if the port fails to open, before any module handling.
        if (!mSerialPort.open(device, baudrate))
            return false;
        switch (moduleFlag) {
            case PRINTER:
                Log.e(TAG, device + baudrate);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean closeSerialPort() {
        switch (moduleFlag) {
            case PRINTER:
                mSerialPort.closePort();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public synchronized boolean WritePackage(byte[] bytes, int delayTimeMs) {
        // Also locks writeLock, so this write is serialized with any other code that holds that
        // lock, not only with this instance's synchronized methods.
        synchronized (writeLock) {
            if (!mSerialPort.isOpen)
                return false;
            int packageSize = 100;
            // checkPrinterAvailable is called only before multi-packet writes.
            if (bytes.length > packageSize)
                checkPrinterAvailable();
            if (bytes.length <= packageSize) {
                // A payload of 100 bytes or less goes in one write followed by a 50 ms pause.
                mSerialPort.WriteByteArray(bytes);
                SystemClock.sleep(50);
            } else {
                // For example, 250 bytes go as packets of 100, 100 and 50, each followed by a 10
                // ms pause.
                for (int i = 0; i < bytes.length; i += packageSize) {
                    byte[] buff = new byte[packageSize];
                    if (bytes.length - i < packageSize)
                        buff = new byte[bytes.length - i];
                    System.arraycopy(bytes, i, buff, 0, buff.length);
                    mSerialPort.WriteByteArray(buff);
                    SystemClock.sleep(10);
                    // 缓冲区满时等待，最多100次
                    for (int j = 0; j < 100; j++) {
                        if (PrintService.isFUll)
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.getMessage());
                            }
                        else
                            break;
                    }
                }
            }
            // Returns true whenever the port was open, with no check on the individual writes.
            return true;
        }
    }
}
