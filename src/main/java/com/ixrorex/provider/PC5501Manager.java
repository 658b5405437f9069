/*
 * Adapts BaseManager01 to one device with a 480x272 screen size, choosing a module before opening
 * the serial port. The constructor stores the path and baud rate in the static SerialPortParam,
 * then selects the printer module on a background thread. That step powers the model on and
 * reopens the port, so the port may not be open yet when the constructor returns. moduleFlag
 * decides whether openSerialPort acts at all; only PRINTER opens the port. Closing powers the
 * model off and then polls the printer for a "Disable" reply before closing the port.
 */
package com.ixrorex.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.serialport.api.SerialPortParam;
import android.util.Log;

import com.ixrorex.device.DeviceInfo;
import com.ixrorex.device.GTPC5501;
import com.ixrorex.provider.i.ISerialPort;
import com.ixrorex.utils.ThumbnailUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class PC5501Manager extends BaseManager01 {
    /**
     * Static, so every instance shares this one device object.
     */
    public static DeviceInfo devInfo = new GTPC5501();
    private static final String TAG = PC5501Manager.class.getSimpleName();
    int screenWidth = 480;
    int screenHeight = 272;
    long last = 0;
    boolean wake = false;

    public PC5501Manager(Context context, String path, int baudrate) {
        super(context, path, baudrate);
        SerialPortParam.Path = path;
        SerialPortParam.Baudrate = baudrate;
        // setModuleFlag runs asynchronously, so the constructor does not wait for the model or
        // port to open.
        new Thread(new Runnable() {
            @Override
            public void run() {
                setModuleFlag(0);
            }
        }).start();
    }

    @Override
    public void setModuleFlag(int flag) {
        Log.d(TAG, "setModuleFlag,flg:" + flag);
        // Flags 8 and 9 only power the model on or off and keep the current moduleFlag; flags 5
        // and 6 and any unlisted value change nothing.
        switch (flag) {
            case 0:
                devInfo.openModel();
                moduleFlag = ISerialPort.ModuleFlag.PRINTER;
                break;
            case 1:
                moduleFlag = ISerialPort.ModuleFlag.PSAM;
                break;
            case 2:
                moduleFlag = ISerialPort.ModuleFlag.MAGNETIC_STRIPE_CARD;
                break;
            case 3:
                moduleFlag = ISerialPort.ModuleFlag.CUSTOMERSCREEN;
                break;
            case 4:
                moduleFlag = ISerialPort.ModuleFlag.SCANNER;
                break;
            case 7:
                moduleFlag = ISerialPort.ModuleFlag.SERIALPORT;
                break;
            case 8:
                devInfo.openModel();
                break;
            case 9:
                devInfo.closeModel();
                break;
            default:
                break;
        }
        // Always runs last; it reopens the port only when moduleFlag is PRINTER. For example, flag
        // 9 while on PRINTER closes the model and then reopens the port.
        openSerialPort();
    }

    @Override
    public boolean sendRAWDataText(byte[] content) {
        Log.d(TAG, "sendRAWDataText,buffer size:" + content.length);
        return super.sendRAWDataText(content);
    }

    @Override
    public boolean sendRAWData(byte[] content) {
        // Raw and text data share one path, but BaseManager01's super.sendRAWData calls do not
        // reach this override.
        return sendRAWDataText(content);
    }

    public boolean closePort() {
        mSerialPort.closePort();
        return true;
    }

    // 打开串口
    @Override
    public boolean openSerialPort() {
        switch (moduleFlag) {
            case PRINTER:
                // Any open port is closed first so that open starts from a fresh handle.
                if (mSerialPort.isOpen)
                    mSerialPort.closePort();
                mSerialPort.open(device, baudrate);
                Log.e(TAG, device + baudrate);
                break;
            default:
                break;
        }
        return true;
    }

    // 关闭串口
    @Override
    public boolean closeSerialPort() {
        switch (moduleFlag) {
            case PRINTER:
                // Flag 9 powers the model off; because moduleFlag stays PRINTER, the port is
                // reopened before closePrinter polls it.
                setModuleFlag(9);
                closePrinter();
                Log.e("mCacheThread", "mCacheThread==close");

                break;

            default:
                break;
        }
        return false;
    }

    /**
     * 关闭打印进程，收到"Disable"应答后关闭串口
     */
    public boolean closePrinter() {
        if (mSerialPort.isOpen) {
            // Polls up to 5 times and closes the port on the first reply that contains "Disable"
            // when decoded as UTF-8. Otherwise it returns false and leaves the port open.
            for (int i = 0; i < 5; i++) {
                byte[] data = mSerialPort.WriteGetData(new byte[]{});
                try {
                    if (data != null && (new String(data, "utf-8").contains("Disable"))) {
                        return mSerialPort.closePort();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    private static byte[] Bitmap2Bytes(Bitmap bm) {
        // The buffer is sized as row bytes times height, so the array holds the raw pixels in the
        // bitmap's own config.
        ByteBuffer buffer = ByteBuffer.allocate(bm.getRowBytes() * bm.getHeight());
        bm.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    private Bitmap adjustBitmap(Bitmap bmp) {
        // Images that fit within the screen in both dimensions are centred on a black RGB_565
        // canvas of screen size. For example, 200x100 is drawn at (140, 86).
        if (bmp.getWidth() <= screenWidth && bmp.getHeight() <= screenHeight) {
            // Because of the outer check, this holds only for an image exactly 480x272, which is
            // returned unchanged.
            if (bmp.getWidth() >= screenWidth && bmp.getHeight() >= screenHeight)
                return bmp;
            Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565); // 背景图片
            Canvas canvas = new Canvas(bitmap); // 新建画布
            Paint paint = new Paint();
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(bmp, (screenWidth - bmp.getWidth()) / 2, (screenHeight - bmp.getHeight()) / 2, paint);
            return bitmap;
        } else
            return ThumbnailUtils.extractThumbnail(bmp, screenWidth, screenHeight);
    }
}
