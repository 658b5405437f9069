/*
 * Implements the printer interface on top of BaseManager by turning text, column, image, barcode
 * and firmware requests into byte commands and sending them over the inherited serial link. Most
 * text and format commands go through sendRAWDataText, while image and barcode payloads go through
 * super.sendRAWData. Formatting methods set alignment, typeface or size, print, and then reset to
 * left alignment and size and typeface 0. State is shared through printservice: print_Language
 * sets the byte encoding used to measure and send text, and imageWidth is set by
 * setPrinterPaperType. Every interface method is synchronized on the instance, so one thread's
 * command sequence is not interleaved with another's.
 */
package com.ixrorex.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import com.ixrorex.printer.BarcodeCreater;
import com.ixrorex.printer.PrintService;
import com.ixrorex.printer.PrinterCommand;
import com.ixrorex.provider.i.IPrinter;
import com.ixrorex.utils.StringUtility;

import java.io.UnsupportedEncodingException;

public class BaseManager01 extends BaseManager implements IPrinter {
    /**
     * The tag is built from BaseManager, not this class, so log lines from here appear under the
     * parent's simple name.
     */
    private static final String TAG = BaseManager.class.getSimpleName();

    public BaseManager01(Context context, String device, int baudrate) {
        super(context, device, baudrate);
    }

    @Override
    public synchronized void printerPowerOn() {

    }

    @Override
    public synchronized void printerPowerOff() {

    }

    /**
     * 获取固件版本号
     */
    @Override
    public synchronized String getFirmwareVersion() {
        Log.d(TAG, "getFirmwareVersion");
        // Returns an empty string rather than null when checkPrinterAvailable fails, unlike
        // getFirmwareVersion1 and getFirmwareVersion2, which return null.
        String versionStr = "";
        byte[] data = null;
        if (checkPrinterAvailable()) {
            data = mSerialPort.WriteGetData(new byte[]{0x1b, 0x2c});
            // The reply bytes are decoded with the platform default charset, not print_Language.
            versionStr = new String(data, 0, data.length);
            Log.d(TAG, "getFirmwareVersion:" + versionStr);
        }
        return versionStr;
    }

    @Override
    public synchronized void printerInit() {
        Log.d(TAG, "printerInit");
        // Sends language code 0x0f through setPrinterLang, then waits 100 ms so that the next
        // command reaches the port at least that much later.
        setPrinterLang("", 0x0f);
        SystemClock.sleep(100);
        byte[] cmd = new byte[]{};
        sendRAWDataText(cmd);
    }

    /**
     * 打印机自检
     */
    @Override
    public synchronized void printerSelfChecking() {
        Log.d(TAG, "printerSelfChecking ");
        byte[] contant = new byte[]{};
        sendRAWDataText(contant);
    }

    /**
     * 设置对齐格式
     */
    @Override
    public synchronized void setAlignment(int alignment) {
        Log.d(TAG, "setAlignment: alignment=" + alignment);
        // 0 is left, 1 is middle and 2 is right; any other value sends nothing and leaves the
        // printer's current alignment in place.
        switch (alignment) {
            case 0:
                sendRAWDataText(PrinterCommand.CMD_ALIGN_LEFT);
                break;
            case 1:
                sendRAWDataText(PrinterCommand.CMD_ALIGN_MIDDLE);
                break;
            case 2:
                sendRAWDataText(PrinterCommand.CMD_ALIGN_RIGHT);
                break;

            default:
                break;
        }
    }

    /**
     * 设置字体
     */
    @Override
    public synchronized void setTypeface(int type) {
        Log.d(TAG, "setTypeface: type=" + type);
        // Only 0 and 1 are accepted, and the value is written directly as the third byte of a 0x1b
        // 0x4D command; other values are ignored.
        if (type == 0 || type == 1)
            sendRAWDataText(new byte[]{0x1b, 0x4D, (byte) type});
    }

    /**
     * 设置打印字号
     */
    @Override
    public synchronized void setFontSize(int fontsize) {
        Log.d(TAG, "setFontSize: type=" + fontsize);
        // Sizes 0 and 1 are written as the third byte of a 0x1d 0x21 command.
        if (fontsize == 0 || fontsize == 1)
            sendRAWDataText(new byte[]{0x1d, 0x21, (byte) fontsize});
        if (fontsize == 2)
            sendRAWDataText(new byte[]{});
        if (fontsize == 3)
            sendRAWDataText(new byte[]{});
    }

    /**
     * @describe 打印GBK编码文本
     */
    @Override
    public synchronized boolean printGBKText(final String text) {
        Log.d(TAG, "printGBKText: text=" + text);
        // printservice.getText encodes the string for the printer; a null result is reported as
        // false and nothing is sent.
        byte[] buffer = printservice.getText(text);
        if (buffer != null) {
            return sendRAWDataText(buffer);
        } else
            return false;

    }

    /**
     * @describe 打印Unicode编码文本
     */
    @Override
    public synchronized boolean printUnicodeText(final String text) {
        Log.d(TAG, "printUnicodeText: text=" + text);
        // Unlike printGBKText, the encoded bytes are passed on without a null check.
        return sendRAWDataText(printservice.getTextUnicode(text));
    }

    /**
     * printTextWithFont(带字体和字号打印文本)
     */
    @Override
    public synchronized void printTextWithFont(String message, int typeface, int fontsize) {
        Log.d(TAG, "printTextWithFont: text=" + message + "\r\ntype=" + typeface + "\r\nsize=" + fontsize);
        // A typeface other than 0 or 1 skips the format commands and goes straight to printing the
        // text.
        if (typeface == 0) {
            sendRAWDataText(new byte[]{});
            switch (fontsize) {
                case 0:
                    sendRAWDataText(new byte[]{});
                    break;

                case 1:
                    sendRAWDataText(new byte[]{});
                    break;

                case 2:
                    sendRAWDataText(new byte[]{});
                    break;

                case 3:
                    sendRAWDataText(new byte[]{});
                    break;

                default:
                    sendRAWDataText(new byte[]{});
                    break;
            }
        } else if (typeface == 1) {
            sendRAWDataText(new byte[]{});
            switch (fontsize) {
                case 0:
                    sendRAWDataText(new byte[]{});
                    break;

                case 1:
                    sendRAWDataText(new byte[]{});
                    break;

                case 2:
                    sendRAWDataText(new byte[]{});
                    break;

                case 3:
                    sendRAWDataText(new byte[]{});
                    break;

                default:
                    sendRAWDataText(new byte[]{});
                    break;
            }
        }

        // The text is encoded with getText and sent, then typeface and size are reset to 0 so that
        // later text is not printed in this style.
        sendRAWDataText(printservice.getText(message));
        setTypeface(0);
        setFontSize(0);
    }

    /**
     * printTextAlign(带字体和字号，对齐方式打印文本)
     */
    @Override
    public synchronized void printTextAlign(String message, int typeface, int fontsize, int align) {
        Log.d(TAG, "printTextAlign: text=" + message + "\r\ntype=" + typeface + "\r\nsize=" + fontsize);
        // Alignment codes match setAlignment (0 left, 1 middle, 2 right); any other code keeps the
        // current alignment.
        switch (align) {
            case 0:
                sendRAWDataText(PrinterCommand.CMD_ALIGN_LEFT);
                break;

            case 1:
                sendRAWDataText(PrinterCommand.CMD_ALIGN_MIDDLE);
                break;

            case 2:
                sendRAWDataText(PrinterCommand.CMD_ALIGN_RIGHT);
                break;

            default:
                break;
        }

        printTextWithFont(message, typeface, fontsize);
        // Alignment is restored to left after the text, so later calls start from the default.
        sendRAWDataText(PrinterCommand.CMD_ALIGN_LEFT);
        setFontSize(0);
        setTypeface(0);
    }

    /**
     * 打印多列文本
     */
    @Override
    public synchronized void printColumnsText(String[] colsTextArr, int[] colsWidthArr, int[] colsAlign) {
        Log.d(TAG, "printColumnsText");
        String tempStr = "";
        try {
            // colsWidthArr and colsAlign must be at least as long as colsTextArr, or indexing
            // throws; that exception is not caught here.
            for (int i = 0; i < colsTextArr.length; i++) {

                String temp = "";
                String text = colsTextArr[i];
                // the spaces that fill the column, before the text by its alignment (0 left, 1 centre, 2 right)
                int bmpWidth = colsWidthArr[i] - text.getBytes(printservice.print_Language).length;
                // With 7 spare spaces, centre (1) puts 3 before and 4 after the text, right (2)
                // puts 7 before, and left puts 0. If the text is wider than the column, the count
                // goes negative and is clamped to 0, so the text runs over instead of being cut.
                int before = Math.max(colsAlign[i] == 2 ? bmpWidth : colsAlign[i] == 1 ? bmpWidth / 2 : 0, 0);

                for (int j = 0; j < bmpWidth; j++)
                    temp += " ";

                temp = temp.substring(0, before) + text + temp.substring(before);
                tempStr += temp;
            }

            String string = tempStr;
            int size = string.getBytes(printservice.print_Language).length;
            // The newline is added only when the whole row is under 32 bytes; longer rows get
            // none.
            if (size < 32)         //不足32字节时补一个换行
                tempStr += "\n";

        } catch (UnsupportedEncodingException e) {
            // If the encoding name is not supported, the columns built before the failure are
            // still printed below.
            Log.e(TAG, "printColumnsText: " + e.getMessage());
        }

        Log.d(TAG, "printColumnsText: " + tempStr);
        printGBKText(tempStr);
    }

    /**
     * 设置打印尺寸
     */
    @Override
    public synchronized void setPrinterPaperType(int size) {
        Log.d(TAG, "setPrinterPaperType: type=" + size);
        // Paper type 0 sets imageWidth to 48 and type 1 sets it to 72; any other value leaves it
        // unchanged.
        if (size == 0) {
            printservice.imageWidth = 48;
        } else if (size == 1) {
            printservice.imageWidth = 72;
        }
    }

    /**
     * 设置打印图片对齐
     */
    @Override
    public synchronized boolean printBitmapAlgin(Bitmap bmp, int Rate, int leftDis, int Align) {
        Log.d(TAG, "printBitmapAlgin");
        // The bitmap is repositioned by rate, left offset and alignment, converted to the gray
        // format, and sent. Because this is super.sendRAWData, a subclass override of sendRAWData
        // is not used for this call.
        Bitmap bitmap = printservice.adjustPicturePosion(bmp, Rate, leftDis, Align);
        return super.sendRAWData(printservice.getImageGray(bitmap));
    }

    /**
     * sendRAWDataText(图片)
     * 打印灰度图片
     */
    @Override
    public synchronized boolean printBitmap(Bitmap bmp) {
        Log.d(TAG, "printBitmap");
        return super.sendRAWData(printservice.getImageGray(bmp));
    }

    /**
     * 生成条码
     *
     * @param context   Trans为true时可用
     * @param contant   条码字符串
     * @param typeIndex 条码类型
     * @param width     条码宽度
     * @param height    条码高度
     * @param Trans     是否增加文本
     */
    @Override
    public synchronized Bitmap createBarCode(Context context, String contant, int typeIndex, int width, int height, boolean Trans) {
        // The barcode type is passed as the last argument to creatBarcode2, after the Trans flag.
        return BarcodeCreater.creatBarcode2(context, contant, width, height, Trans, typeIndex);
    }

    /**
     * 生成二维码
     */
    @Override
    public synchronized Bitmap createQRCode(String contant, int widgth, int hight) {
        return BarcodeCreater.encode2dAsBitmap(contant, widgth, hight);
    }

    /**
     * sendRAWDataText(图片)灰度和黑白通用
     */
    @Override
    public synchronized boolean printImageGray(Bitmap bmp) {
        return super.sendRAWData(printservice.getImageGray(bmp));
    }

    /**
     * 打印黑白图片
     */
    @Override
    public synchronized boolean printRasterImage(Bitmap bmp) {
        Log.d(TAG, "printRasterImage: w=" + bmp.getWidth() + "" + bmp.getHeight());
        // Uses the raster conversion, whereas printBitmap and printImageGray use the gray
        // conversion.
        return super.sendRAWData(printservice.getImageRaster(bmp));
    }

    /**
     * printUnicode_1F30
     */
    @Override
    public synchronized boolean printUnicode_1F30(String str) {
        byte[] content_byte = printservice.getTextUnicode(str);
        int len = content_byte.length;
        sendRAWDataText(new byte[]{});
        return super.sendRAWData(content_byte);
    }

    @Override
    public synchronized void setPrintLanguage(String language) {
        Log.d(TAG, "setPrintLanguage,language:" + language);
        // This charset name is used by getBytes in printColumnsText and printBarCode, where an
        // unknown name raises UnsupportedEncodingException.
        printservice.print_Language = language;
    }

    /**
     * 获取固件版本号
     */
    @Override
    public synchronized String getFirmwareVersion2() {
        String versionStr = null;
        // Returns null when there is no reply or an empty one, and it queries without first
        // calling checkPrinterAvailable.
        byte[] data = mSerialPort.WriteGetData(new byte[]{0x1e, 0x20});
        if (data != null && data.length > 0) {
            versionStr = new String(data, 0, data.length);
        }
        return versionStr;
    }

    /**
     * 获取固件版本号
     */
    @Override
    public synchronized String getFirmwareVersion1() {
        String versionStr = null;
        // Sends the same query bytes as getFirmwareVersion but returns null instead of an empty
        // string when nothing comes back.
        byte[] data = mSerialPort.WriteGetData(new byte[]{0x1b, 0x2c});
        if (data != null && data.length > 0) {
            versionStr = new String(data, 0, data.length);
        }
        return versionStr;
    }

    /**
     * 打印一维条码
     *
     * @param data data <= 8 bytes
     */
    @Override
    public synchronized boolean printBarCode(String data) {
        Log.d(TAG, "printBarCode: content=" + data);
        try {
            // A 4-byte header whose last byte holds the payload length is sent before the payload.
            byte[] cmd = new byte[4];
            byte[] b = data.getBytes(printservice.print_Language);
            // Only payloads of at most 8 encoded bytes are printed. For example, "12345678" gives
            // 8, so cmd[3] is 8; a 9-byte payload returns false with nothing sent.
            if (b.length < 9) {
                cmd[3] = (byte) (b.length);
                sendRAWDataText(cmd);
                return super.sendRAWData(b);
            }
        } catch (Exception e) {
            // Any failure, such as an unsupported charset or null data, is logged and reported as
            // false.
            Log.e(TAG, "printBarCode: " + e.getMessage());
        }
        return false;
    }

    /**
     * 打印二维码
     *
     * @param data 二维码要打印的字符串
     */
    @Override
    public synchronized boolean printQrCode(String data) {
        byte[] content_byte = printservice.getText(data);
        int len = content_byte.length;
        // The preceding command is sent only for non-empty encoded content, while the content
        // itself is always sent.
        if (len > 0)
            sendRAWDataText(new byte[]{});
        return super.sendRAWData(content_byte);
    }

    /**
     * 设置打印语言
     */
    @Override
    public synchronized boolean setPrinterLang(String device, int lang_num) {
        byte cmd[] = new byte[3];
        // lang_num is truncated to one byte; device is used only in the log, and the method
        // returns true whatever the send result.
        cmd[2] = (byte) lang_num;
        byte[] buff = cmd;
        Log.e("setPrinterLang", device + "," + StringUtility.ByteArrayToString(buff, buff.length));
        sendRAWDataText(buff);
        return true;
    }
}
