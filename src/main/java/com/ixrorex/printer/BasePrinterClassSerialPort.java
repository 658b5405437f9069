/*
 * Drives a serial-port printer. The constructor installs a receive callback that records a
 * buffer-full flag and a status byte in PrintService's static fields, and forwards every non-empty
 * read to the Handler as MESSAGE_READ. Print methods convert text or bitmaps to bytes through
 * PrintService and send them via write and WritePackage, which splits large payloads into
 * 2000-byte chunks and waits while the full flag is set. Status queries send CMD_PRINTER_STATU and
 * either read the reply directly or wait for the callback to fill printState. open must succeed
 * first, because WritePackage returns false on a closed port.
 */
package com.ixrorex.printer;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.serialport.api.SerialPort;
import android.serialport.api.SerialPortDataReceived;
import android.serialport.api.SerialPortParam;
import android.util.Log;

public class BasePrinterClassSerialPort implements PrinterCommand {

    private static final String TAG = "PrinterClassSerialPort";

    /**
     * writeLock is static, so writes from every instance in the process are serialized, not only
     * writes to one port.
     */
    private static final Object writeLock = new Object();
    public SerialPort mSerialPort = null;
    private PrintService printservice = new PrintService();
    public String device = "";
    public int baudrate = 115200;
    public Handler mHandler;

    public BasePrinterClassSerialPort(String com, int baudrate, Handler mHandler) {
        this.device = com;
        this.baudrate = baudrate;
        this.mHandler = mHandler;

        // SerialPortParam.Path is a process-wide value set before the SerialPort is constructed;
        // the device is passed again to open.
        SerialPortParam.Path = com;
        mSerialPort = new SerialPort();
        mSerialPort.setOnserialportDataReceived(new SerialPortDataReceived() {
            @Override
            public void onDataReceivedListener(byte[] buffer, int size) {
                if (buffer == null && size == 0) return;
                if (size > 0) {
                    // Only the first byte of each chunk is inspected. 0x13 sets the shared full
                    // flag that WritePackage waits on and 0x11 clears it. While getBufferState is
                    // polling, any other first byte, including 0x00, becomes printState.
                    if (buffer[0] == 0x13) {
                        printservice.isFUll = true;
                        Log.i(TAG, "");
                    } else if (buffer[0] == 0x11) {
                        printservice.isFUll = false;
                        Log.i(TAG, "");
                    } else if (buffer[0] == 0x00 && !printservice.getState) {
                        Log.i(TAG, "");
                    } else if (printservice.getState) {
                        // Clearing getState means only the first reply after a poll starts counts
                        // as the status.
                        printservice.getState = false;
                        printservice.printState = buffer[0];
                    }

                    // Every non-empty chunk, including the flag bytes above, still reaches the
                    // handler, with size as arg1.
                    BasePrinterClassSerialPort.this.mHandler.obtainMessage(MESSAGE_READ, size, -1, buffer)
                            .sendToTarget();
                }
            }
        });
    }

    /**
     * Polls for timeout/10 rounds, sending the status command each round and returning true once
     * the callback has stored a status of 0. For example, timeout 500 gives 50 rounds of at least
     * 10 ms each. A timeout under 10 gives zero rounds and returns false.
     */
    public boolean getBufferState(int timeout) {
        PrintService.getState = true;
        PrintService.printState = -1;
        for (int index = 0; index < (timeout / 10); index++) {
            mSerialPort.WriteByteArray(CMD_PRINTER_STATU);
            // printState was reset to -1 above, so only a reply received during this poll can make
            // it 0.
            if (PrintService.printState == 0) {
                PrintService.getState = false;
                Log.i(TAG, index + "");
                return true;
            }
            Log.i(TAG, index + "");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        PrintService.getState = false;
        return false;
    }

    // 打开串口
    public boolean open() {
        if (mSerialPort.open(device, baudrate)) {
            return true;
        }
        return false;
    }

    // 关闭串口
    public boolean close() {
        return mSerialPort.closePort();
    }

    /**
     * Locks this instance; WritePackage also takes the static writeLock.
     */
    public synchronized boolean write(byte[] b) {
        return WritePackage(b);
    }

    // 获取打印机信息
    public PrinterInfo getPrinterInfo() {
        byte[] data;
        PrinterInfo info = new PrinterInfo();
        // Sends the status command and reads the reply synchronously; it is retried once if the
        // reply is null.
        data = mSerialPort.WriteGetData(CMD_PRINTER_STATU);
        if (data == null || data.length < 0)
            data = mSerialPort.WriteGetData(CMD_PRINTER_STATU);
        // Each of the low four bits of the first reply byte becomes one flag: bit 0 state, bit 1
        // voltage, bit 2 temperature, bit 3 paper. For example, 0x09 gives state 1 and paper 1,
        // the others 0. Without a reply, info keeps its defaults.
        if (data != null && data.length > 0) {
            int temp = data[0] >> 0;
            info.setState((byte) (temp & 0x01));

            temp = data[0] >> 1;
            info.setVoltage((byte) (temp & 0x01));

            temp = data[0] >> 2;
            info.setTemperature((byte) (temp & 0x01));

            temp = data[0] >> 3;
            info.setPaper((byte) (temp & 0x01));
        }
        return info;
    }

    // 获取打印机信息1
    public int getPrinterInfo1() {
        // Stays -1 when five attempts return no data, or when the first byte is not one of the
        // mapped values.
        int result = -1;
        for (int i = 0; i < 5; i++) {
            byte[] data = mSerialPort.WriteGetData(CMD_PRINTER_STATU);
            if (data != null && data.length > 0) {
                // Maps the first byte 0→0, 1→1, 16→2, 8→3 and 24→4; 24 is 16 and 8 set together.
                switch (data[0]) {
                    case 0:
                        result = 0;
                        break;
                    case 1:
                        result = 1;
                        break;
                    case 16:
                        result = 2;
                        break;
                    case 8:
                        result = 3;
                        break;
                    case 24:
                        result = 4;
                        break;
                }
                // Setting i to 5 ends the loop after the first non-empty reply, even if its byte
                // was not mapped.
                i = 5;
            } else {
                SystemClock.sleep(10);
            }
        }
        return result;
    }

    // 发送数据到打印机(把数据包分成不超过2000字节的小包，且分次不能太快，否则会出现错误)
    private synchronized boolean WritePackage(byte[] command) {
        byte[] data = null;
        synchronized (writeLock) {
            // Returns false without writing if the port is closed; otherwise the method always
            // returns true.
            if (!mSerialPort.isOpen) return false;
            if (command.length <= 2000) {
                mSerialPort.WriteByteArray(command);
            } else {
                // For example, a 4500-byte command goes out as 2000, 2000 and 500 bytes, with the
                // last array sized to the remainder. Payloads of 2000 bytes or less are written in
                // one call, with no full-flag wait.
                for (int index = 0; index < command.length; index += 2000) {
                    data = new byte[2000];
                    if (command.length - index < 2000) {
                        data = new byte[command.length - index];
                    }
                    System.arraycopy(command, index, data, 0, data.length);
                    mSerialPort.WriteByteArray(data);
                    // After each chunk it waits 10 ms, then up to 500 × 10 ms (about 5 s) while
                    // the receive callback reports full; after that the next chunk is sent
                    // regardless.
                    SystemClock.sleep(10);
                    // 打印机缓冲区满时等待
                    for (int i = 0; i < 500; i++) {
                        if (!printservice.isFUll)
                            break;
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                }
            }
        }
        return true;
    }

    // 获取打印机状态
    private boolean getPrintState() {
        // Polls up to 100 times, 5 ms apart, for a zero status byte, but returns true either way,
        // so the callers' checks always proceed.
        for (int index = 0; index < 100; index++) {
            if (getPrintFree())
                break;
            SystemClock.sleep(5);
        }
        return true;
    }

    private boolean getPrintFree() {
        byte[] data = mSerialPort.WriteGetData(CMD_PRINTER_STATU);
        return data != null && data.length > 0 && data[0] == 0x00;
    }

    // 打印机文本
    public boolean printText(String text) {
        return write(printservice.getText(text));
    }

    // 打印机图片
    public boolean printImage(Bitmap bitmap) {
        // An empty write, a 50 ms pause, the image bytes, then another empty write. The result of
        // write is ignored and true is always returned.
        if (getPrintState()) {
            mSerialPort.WriteNoSleep(new byte[]{});
            SystemClock.sleep(50);
            write(printservice.getImage(bitmap));
            mSerialPort.WriteNoSleep(new byte[]{});
        }
        return true;
    }

    // 打印机unicode数据
    public boolean printUnicode(String text) {
        return write(printservice.getTextUnicode(text));
    }

    // 打印栅格图片
    public boolean printRasterImage(Bitmap bitmap) {
        // Same sequence as printImage, but uses getImageRaster, which does no resizing.
        if (getPrintState()) {
            mSerialPort.WriteNoSleep(new byte[]{});
            SystemClock.sleep(50);
            write(printservice.getImageRaster(bitmap));
            mSerialPort.WriteNoSleep(new byte[]{});
        }
        return true;
    }

}
