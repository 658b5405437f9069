/*
 * Drives a serial-connected printer: powers it through GPIO and i2c outputs, opens the serial
 * port, and turns text, image, barcode and formatting requests into byte buffers written to the
 * port. Print and formatting data go through sendRAWData or sendRAWDataText, which call
 * checkPrinterAvailable (power on, reopen, wake-up) and then WritePackage, which splits large
 * buffers into 1920-byte chunks and waits while the port listener reports the printer full. Status
 * reads share the static bt buffer and timestamps, so queries within 30 ms reuse the last reply.
 * The static isSending flag blocks overlapping writes, and lastWakeUpTime decides when permitPrint
 * must wake the printer again.
 */
package com.ixrorex.provider.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.serialport.api.SerialPort;
import android.serialport.api.SerialPortDataReceived;
import android.serialport.api.SerialPortParam;
import android.util.Log;

import com.ixrorex.device.PDA3502;
import com.ixrorex.fingerprint.DebugManage;
import com.ixrorex.io.EmGpio;
import com.ixrorex.printer.BarcodeCreater;
import com.ixrorex.printer.PrintService;
import com.ixrorex.printer.PrinterCommand;
import com.ixrorex.printer.PrinterInfo;
import com.ixrorex.provider.i.IPrinter;
import com.ixrorex.utils.StringUtility;
import com.zkc.i2ctools.i2c;

public class PrinterImpl implements IPrinter {
    public static final String TAG = PrinterImpl.class.getSimpleName();

    /**
     * Most methods return false or do nothing while this is null; checkPrinterAvailable attempts a
     * power-on first, but that cannot open a null port.
     */
    SerialPort serialPort;
    /**
     * Static, so one flag covers every instance even though synchronized only locks each instance;
     * WritePackage refuses new data while it is true.
     */
    static boolean isSending = false;
    /**
     * Time of the last write to the port; permitPrint resends its wake-up writes only when more
     * than 1000 ms have passed since it.
     */
    long lastWakeUpTime = 0;
    /**
     * Time of the last status query sent, used by getPrintFree to skip a new query within 30 ms.
     */
    long lastGetStateTime = 0;

    /**
     * Builds the byte buffers for text and images; its static fields isFUll, getState, printState,
     * imageWidth and print_Language are read and written by this class.
     */
    public PrintService printservice = new PrintService();
    /**
     * Static and overwritten by each successful getPrinterInfo, so a reference returned earlier
     * changes on the next successful read.
     */
    static PrinterInfo piInfo = new PrinterInfo();
    private i2c i2c = new i2c();

    /**
     * Only stores the reference; openSerialPort, directly or via printerPowerOn, must run before
     * anything can be written.
     */
    @Override
    public synchronized void setSerialPort(SerialPort serialPort) {
        this.serialPort = serialPort;
    }

    /**
     * Returns false when no port was set; otherwise opens it with the SerialPortParam path and
     * baud rate, sends the wake-up buffer and installs a new data listener on each call.
     */
    @Override
    public synchronized boolean openSerialPort() {
        if (serialPort != null) {
            serialPort.open(SerialPortParam.Path, SerialPortParam.Baudrate);

            //printerWakeUp
            byte[] buffer_language = new byte[]{};
            serialPort.WriteByteArray(buffer_language);
            // Recording this time lets permitPrint skip its wake-up writes for the next 1000 ms.
            lastWakeUpTime = System.currentTimeMillis();

            Log.d(TAG, "openSerialPort: buffer_language=" + StringUtility.ByteArrayToString(buffer_language, buffer_language.length));

            // Starting with the flag cleared keeps WritePackage from stalling on a value left from
            // before the port was reopened.
            PrintService.isFUll=false;

            serialPort.setOnserialportDataReceived(new SerialPortDataReceived() {
                @Override
                public void onDataReceivedListener(byte[] bytes, int size) {
                    // Only the first byte of each received chunk is examined.
                    if (size > 0) {
                        // 0x11 clears PrintService.isFUll so WritePackage continues; 0x13 sets it
                        // so WritePackage waits and may give up.
                        if (bytes[0] == 0x11) {
                            PrintService.isFUll = false;
                            Log.d(TAG, "PrintService.isFUll=0x11");
                            Log.i(TAG,"send true");
                        } else if (bytes[0] == 0x13) {
                            PrintService.isFUll = true;
                            Log.d(TAG, "PrintService.isFUll=0x13");
                            Log.i(TAG,"send false");
                        }

                        // When a status request has armed getState, the first byte received is
                        // kept as printState and the flag cleared so only one reply is captured; a
                        // 0x11 or 0x13 byte can be captured this way too.
                        if (PrintService.getState) {
                            PrintService.getState = false;
                            PrintService.printState = bytes[0];
                        }
                    }
                }
            });
            return serialPort.isOpen;
        } else {
            return false;
        }
    }

    /**
     * Always returns false and leaves the port as it is; printerPowerOff is what closes the port.
     */
    @Override
    public synchronized boolean closeSerialPort() {
        return false;
    }

    /**
     * Last status reply, shared by getPrinterInfo and getPrintFree; whichever ran last decides
     * what a skipped query reuses.
     */
    static byte[] bt = null;
    /**
     * Time getPrinterInfo last finished querying; calls within 30 ms of it decode the previous bt
     * again.
     */
    static long sendTime = 0L;
    /**
     * While true, every checkPrinterAvailable call runs permitPrint so an idle printer is woken
     * before data is sent.
     */
    public static boolean isSendPermitCmd=true;

    /**
     * Decodes one status byte into the cached PrinterInfo, querying the printer at most once per
     * 30 ms.
     */
    @Override
    public synchronized PrinterInfo getPrinterInfo() {
        if (System.currentTimeMillis() - sendTime > 30) {
            if (checkPrinterAvailable()) {
                bt = serialPort.WriteGetData(PrinterCommand.CMD_PRINTER_STATU);
                lastWakeUpTime = System.currentTimeMillis();
                lastGetStateTime = lastWakeUpTime;
                // A valid reply is exactly one byte; otherwise up to three more queries follow, 50
                // ms apart, so at most four in total.
                if (bt == null || bt.length != 1) {
                    for (int i = 0; i < 3; i++) {
                        Log.d(TAG, "getPrinterInfo: send times " + (i + 1));
                        bt = serialPort.WriteGetData(PrinterCommand.CMD_PRINTER_STATU);
                        lastWakeUpTime = System.currentTimeMillis();
                        lastGetStateTime = lastWakeUpTime;
                        if (bt != null && bt.length == 1) {
                            break;
                        } else {
                            SystemClock.sleep(50);
                        }
                    }
                }
                // Set even when every try failed, so for the next 30 ms the same failed reply is
                // reused without querying.
                sendTime = System.currentTimeMillis();
            } else {
                // Printer unavailable: clearing bt makes this call return a fresh empty
                // PrinterInfo.
                bt = null;
            }
        }
        if (bt != null && bt.length == 1) {
            Log.d(TAG, "getPrinterInfo: bt[0]=" + String.format("", bt[0] & 0xFF));

            // Each of the low four bits fills one field: bit 0 state, bit 1 voltage, bit 2
            // temperature, bit 3 paper. For 0x09 (binary 1001) this gives state 1, voltage 0,
            // temperature 0, paper 1.
            byte res = bt[0];
            byte pri = (byte) ((res >> 0) & 1);
            piInfo.setState(pri);
            pri = (byte) ((res >> 1) & 1);
            piInfo.setVoltage(pri);
            pri = (byte) ((res >> 2) & 1);
            piInfo.setTemperature(pri);
            pri = (byte) ((res >> 3) & 1);
            piInfo.setPaper(pri);
        } else {
            // A new object rather than piInfo, so a failed read leaves the cached status
            // untouched.
            return new PrinterInfo();
        }
        return piInfo;
    }

    /**
     * Powers the printer on when no port is set or it is closed, then wakes it if allowed; the
     * result is whether the port is open afterwards.
     */
    @Override
    public synchronized boolean checkPrinterAvailable() {
        if (serialPort != null) {
            if (!serialPort.isOpen) {
                printerPowerOn();
            }
        } else {
            printerPowerOn();
        }
        // permitPrint dereferences serialPort without checking it, hence the null test here.
        if(isSendPermitCmd && serialPort != null)
        {
            permitPrint();
        }
        return serialPort != null && serialPort.isOpen;
    }

    /**
     * Drives two GPIO lines and the i2c output high, then openSerialPort sends the wake-up buffer
     * and registers the listener.
     */
    @Override
    public synchronized void printerPowerOn() {
        EmGpio.setGPIO(0, 1);
        i2c.gpioset(0, 17, 1);
        EmGpio.setGPIO(99, 1);
        openSerialPort();
    }

    /**
     * Drives the same outputs low, calls PDA3502.closeModelAys and closes the port only if one is
     * set.
     */
    @Override
    public synchronized void printerPowerOff() {
        EmGpio.setGPIO(0, 0);
        EmGpio.setGPIO(99, 0);
        i2c.gpioset(0, 17, 0);
        PDA3502.closeModelAys();
        if (serialPort != null) {
            serialPort.closePort();
        }
    }

    /**
     * Returns null, so callers must handle a null version string.
     */
    @Override
    public synchronized String getFirmwareVersion() {
        return null;
    }

    @Override
    public synchronized String getFirmwareVersion1() {
        return null;
    }

    @Override
    public synchronized String getFirmwareVersion2() {
        return null;
    }

    @Override
    public synchronized void printerInit() {
        byte[] text = new byte[]{};
        sendRAWDataText(text);

    }

    /**
     * Unlike checkPrinterAvailable alone, returns false at once without a port; otherwise writes
     * with a 300 ms pause per chunk. The result is WritePackage's, so it is false if another write
     * holds isSending or the printer stays full.
     */
    @Override
    public synchronized boolean sendRAWData(final byte[] buffer) {
        if (serialPort == null) {
            return false;
        }

        if (checkPrinterAvailable()) {
            Log.e(TAG, "sendRAWData: buffer size="+buffer.length );
            boolean su = WritePackage(buffer, 300);

            // Appended to the debug log whether or not the write was accepted.
            DebugManage.writeFileToSDCard(buffer, "/log/", "btCMD", true, false);

            return su;
        } else {
            return false;
        }
    }

    @Override
    public synchronized byte[] sendRAWDataBack(byte[] send) {

        return new byte[0];
    }

    /**
     * Same guard and availability check as sendRAWData but with a 50 ms pause per chunk and no
     * debug log; the text, image and formatting methods below all send through it.
     */
    private synchronized boolean sendRAWDataText(byte[] buffer) {
        if (serialPort == null) {
            return false;
        }
        if (checkPrinterAvailable()) {

            return WritePackage(buffer, 50);

        } else {
            return false;
        }
    }

    @Override
    public synchronized void printerSelfChecking() {
        byte[] text = new byte[]{};
        sendRAWDataText(text);

    }

    @Override
    public synchronized void setAlignment(int alignment) {
        // 0 left, 1 middle, 2 right; any other value sends nothing and keeps the current
        // alignment.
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

    @Override
    public synchronized void setTypeface(int typeface) {
        // Only 0 and 1 are accepted; the value becomes the last byte of a three-byte command, and
        // other values send nothing.
        if (typeface == 0 || typeface == 1) {
            byte[] cmd = new byte[]{27, 77, (byte) typeface};
            sendRAWDataText(cmd);
        }

    }

    @Override
    public synchronized void setFontSize(int fontsize) {
        // 0 and 1 go out as the last byte of a three-byte command; 2 and 3 send a separate fixed
        // buffer instead; any other value sends nothing.
        if (fontsize == 0 || fontsize == 1) {
            byte[] cmd = new byte[]{29, 33, (byte) fontsize};
            sendRAWDataText(cmd);
        }
        if (fontsize == 2) {
            byte[] text = new byte[]{};
            sendRAWDataText(text);
        } else if (fontsize == 3) {
            byte[] text = new byte[]{};
            sendRAWDataText(text);
        }

    }

    @Override
    public synchronized boolean printGBKText(String text) {

        // The bytes come from PrintService.getText; the result only says whether the write was
        // accepted.
        byte[] buffer = printservice.getText(text);

        return sendRAWDataText(buffer);
    }

    @Override
    public synchronized boolean printUnicodeText(String text) {

        byte[] buffer = printservice.getTextUnicode(text);

        return sendRAWDataText(buffer);
    }

    /**
     * Sends a typeface command, then one chosen by fontsize (values outside 0 to 3 take the
     * default branch), prints the text and resets typeface and size to 0 so later text is
     * unaffected. A typeface other than 0 or 1 skips both commands and prints with the current
     * settings.
     */
    @Override
    public synchronized void printTextWithFont(String text, int typeface,
                                               int fontsize) {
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

        printGBKText(text);
        setTypeface(0);
        setFontSize(0);

    }

    @Override
    public synchronized void printTextAlign(String text, int typeface, int fontsize, int align) {

        // An align outside 0 to 2 sends nothing, so the text keeps whatever alignment was set
        // before.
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
        printTextWithFont(text, typeface, fontsize);
        // Restored to left, size 0 and typeface 0 after printing so the next line starts from
        // defaults.
        sendRAWDataText(PrinterCommand.CMD_ALIGN_LEFT);// 居左
        setFontSize(0);
        setTypeface(0);

    }

    @Override
    public synchronized void printColumnsText(String[] colsText, int[] colsWidth, int[] colsAlign) {
        // Each column is followed by a tab and the line ends with a newline; for {"A", "B"} the
        // printed string is "A\tB\t\n".
        int col = colsText.length;
        String tab = "";
        try {

            for (int i = 0; i < col; i++) {
                tab += colsText[i] + "\t";
            }

            printGBKText(tab + "\n");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public synchronized void setPrinterPaperType(int paperType) {
        // 0 sets the static PrintService.imageWidth to 48 and 1 sets it to 72; other values keep
        // the current width, which is shared by every instance.
        if (paperType == 0) {
            PrintService.imageWidth = 58 - 10;

        } else if (paperType == 1) {
            PrintService.imageWidth = 80 - 8;
        }
    }

    @Override
    public synchronized boolean printBitmapAlgin(Bitmap bmp, int alginType, int width, int height) {
        // Waits up to about 250 ms for the printer to report free, but prints even if it never
        // does.
        checkPrinterCanUse();
        Bitmap bitmap = PrintService.adjustPicturePosion(bmp, alginType, width, height);

        // The repositioned bitmap is converted to raster bytes by PrintService and sent as one
        // buffer, chunked by WritePackage if over 1920 bytes.
        return sendRAWDataText(printservice.getImageRaster(bitmap));

    }

    @Override
    public synchronized boolean printBitmap(Bitmap bitmap) {

        checkPrinterCanUse();

        return sendRAWDataText(printservice.getImageRaster(bitmap));

    }

    /**
     * Only builds a Bitmap and sends nothing; codeType moves to the last argument of
     * creatBarcode2.
     */
    @Override
    public synchronized Bitmap createBarCode(Context context, String content, int codeType,
                                             int width, int height, boolean showText) {

        return BarcodeCreater.creatBarcode2(context, content, width, height, showText, codeType);
    }

    @Override
    public synchronized Bitmap createQRCode(String content, int heightPix, int widthPix) {
        // Builds a Bitmap only; height comes before width in both signatures.
        return BarcodeCreater.encode2dAsBitmap(content, heightPix, widthPix);
    }

    @Override
    public synchronized boolean printImageGray(Bitmap bitmap) {
        checkPrinterCanUse();

        return sendRAWDataText(printservice.getImageGray(bitmap));

    }

    @Override
    public synchronized boolean printRasterImage(Bitmap bitmap) {
        checkPrinterCanUse();
        return sendRAWDataText(printservice.getImageRaster(bitmap));

    }

    @Override
    public synchronized boolean printUnicode_1F30(String text) {
        // A fixed command goes out first; the result reflects only the text write.
        byte[] buffer = printservice.getTextUnicode(text);
        int length = buffer.length;
        byte[] cmd = new byte[]{};
        sendRAWDataText(cmd);
        return sendRAWDataText(buffer);

    }

    @Override
    public synchronized void setPrintLanguage(String printLanguage) {
        // Static and shared; printBarCode uses it as the charset name for String.getBytes, so an
        // unsupported name makes printBarCode return false.
        PrintService.print_Language = printLanguage;

    }

    @Override
    public synchronized boolean printBarCode(String BarCode) {

        // Encodes with print_Language and sends only payloads under 9 bytes: a four-byte header
        // whose last byte is the length, then the data. "12345678" gives header byte 8 and is
        // sent; "123456789" is 9 bytes, so nothing is sent and false is returned. The result
        // reflects only the data write.
        try {
            byte[] buffer_bar = new byte[4];
            byte[] buffer_stringinprint = BarCode.getBytes(PrintService.print_Language);
            if (buffer_stringinprint.length < 9) {
                buffer_bar[3] = (byte) buffer_stringinprint.length;
                sendRAWDataText(buffer_bar);
                return sendRAWDataText(buffer_stringinprint);
            }
        } catch (Exception e) {
            // An unsupported charset or a null BarCode ends here and the method returns false.
            Log.e(TAG, "printBarCode: " + e.getMessage());
        }

        return false;
    }

    @Override
    public synchronized boolean printQrCode(String qrCode) {
        byte[] buffer = printservice.getText(qrCode);
        int length = buffer.length;
        byte[] cmd = new byte[]{};
        // The command prefix is sent only for non-empty content; the result reflects only the
        // content write.
        if (length > 0) {
            sendRAWDataText(cmd);
        }
        return sendRAWDataText(buffer);

    }

    @Override
    public synchronized boolean setPrinterLang(String type_Language, int rate) {
        if (!type_Language.contains("") || !type_Language.contains("")) {
            type_Language = "";
            rate = 15;
        }

        byte[] buffer_test = new byte[3];
        // Only the low 8 bits of rate are kept, so 300 becomes 44.
        buffer_test[2] = (byte) rate;

        Log.e("setPrinterLang", type_Language + ","
                + StringUtility.ByteArrayToString(buffer_test, buffer_test.length));
        PrintService.print_Language = type_Language;
        sendRAWDataText(buffer_test);

        // True even when sendRAWDataText refused the command.
        return true;
    }

    /**
     * Requires a non-null serialPort. If more than 1000 ms passed since the last write, sends four
     * wake-up writes with 100, 100, 100 and 50 ms pauses, about 350 ms in all; isSending is held
     * meanwhile and cleared at the end.
     */
    public synchronized void permitPrint() {
        isSending=true;
        if(System.currentTimeMillis()-lastWakeUpTime>1000)
        {
            Log.d(TAG, "sendRAWDataText,printer wake up");
            serialPort.WriteByteArray(new byte[]{});
            SystemClock.sleep(100);
            serialPort.WriteByteArray(new byte[]{});
            SystemClock.sleep(100);
            serialPort.WriteByteArray(new byte[]{});
            SystemClock.sleep(100);
            serialPort.WriteByteArray(new byte[]{});
            SystemClock.sleep(50);
        }
        lastWakeUpTime = System.currentTimeMillis();
        isSending=false;
    }

    /**
     * Precondition: serialPort is non-null. Returns false if another write holds isSending, the
     * buffer is null or the port is closed; on every other return path isSending is cleared again.
     */
    public synchronized boolean WritePackage(byte[] buffer, int sendInterval) {

        if (isSending) {
            return false;
        }
        if (buffer == null) {
            return false;
        }
        if (!serialPort.isOpen) {
            return false;
        }

        isSending = true;

        // Up to 1920 bytes go out as one write followed by one pause and always report success.
        if (buffer.length <= 1920) { // 每包最多发送1920
            Log.d("WritePackage", "buffer.length:" + buffer.length);
            serialPort.WriteByteArray(buffer);
            lastWakeUpTime = System.currentTimeMillis();
            SystemClock.sleep(sendInterval);
            isSending = false;
            return true;
        }


        boolean sendFull = false;

        // Clears a stale full flag so an old 0x13 cannot abort the first chunk.
        PrintService.isFUll=false;

        Log.d(TAG, "WritePackage before");
        // 4000 bytes, for example, go out as chunks of 1920, 1920 and 160.
        for (int i = 0; i < buffer.length; i += 1920)// 每包最多发送1920
        {
            byte[] temp2 = new byte[1920];
            if (buffer.length - i < 1920) {
                temp2 = new byte[buffer.length - i];
            }
            System.arraycopy(buffer, i, temp2, 0, temp2.length);
            serialPort.WriteByteArray(temp2);
            lastWakeUpTime = System.currentTimeMillis();
            SystemClock.sleep(sendInterval);
            sendFull = PrintService.isFUll;
            // While the listener reports full, re-checks every 100 ms; once j reaches 10 still
            // full it returns false, after about 1000 ms past the chunk pause. Chunks already
            // written stay written.
            for (int j = 0; j < 30; j++) {
                if (sendFull) {
                    if(j>=10)
                    {
                        isSending = false;
                        return false;
                    }
                    SystemClock.sleep(100);
                    sendFull = PrintService.isFUll;
                } else {
                    break;
                }
            }
            if (sendFull) {
                isSending = false;
                return false;
            }
        }

        isSending = false;
        Log.d(TAG, "WritePackage,end");
        return true;
    }


    /**
     * 检查打印机能否使用
     */
    synchronized private void checkPrinterCanUse()// 超时检查
    {
        // Polls up to 50 times, 5 ms apart, and returns either way, so it only delays; about 250
        // ms of sleep plus query time at most.
        for (int i = 0; i < 50; i++) {
            if (!getPrintFree()) {
                SystemClock.sleep(5);
            } else {
                break;
            }
        }

    }

    /**
     * Queries only if more than 30 ms passed since lastGetStateTime, otherwise reuses bt from
     * either status method. Free means bit 0 of the first byte is 0: 0x08 gives true, 0x09 false;
     * no reply gives false.
     */
    public synchronized boolean getPrintFree() {
        if (serialPort != null && System.currentTimeMillis() - lastGetStateTime > 30) {
            bt = serialPort.WriteGetData(PrinterCommand.CMD_PRINTER_STATU);
            lastWakeUpTime = System.currentTimeMillis();
            lastGetStateTime = lastWakeUpTime;
        }
        if (bt != null && bt.length > 0) {

            byte res = bt[0];
            byte pri = (byte) (res >> 0 & 1);
            if (pri == 0) {
                Log.d(TAG, "getPrintFree: true");
                return true;
            }
        }
        return false;
    }
}
