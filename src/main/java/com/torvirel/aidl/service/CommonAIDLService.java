/*
 * Exposes a printer, a customer display, card and ID functions to other apps through one AIDL
 * binder, and forwards nearly every call to the shared ZkcSdkHelper. onCreate builds the helper,
 * starts a background loop that opens the printer serial port from the saved
 * "device_printer_params" setting or fallback settings, and registers a receiver for scan, key and
 * screen broadcasts. Barcodes from the receiver go through mHandler to
 * dispatchProcessingCompletedCallback, which calls only the callback stored under the latest flag.
 * Screen-on raises beginOpenSerialPort and powers the printer, and screen-off cuts its power.
 * onUnbind stops the loop, unregisters the receiver and shuts down the thread pool.
 */
package com.torvirel.aidl.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.serialport.api.SerialPort;
import android.serialport.api.SerialPortDataReceived;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.torvirel.aidl.ClientConfig;
import com.torvirel.aidl.ICallBack;
import com.torvirel.aidl.IZKCService;
import com.torvirel.aidl.R;
import com.torvirel.aidl.utils.VersionUtil;
import com.torvirel.aidl.view.ConfirmDialog;
import com.ixrorex.printer.PrinterCommand;
import com.ixrorex.provider.ZkcSdkHelper;
import com.ixrorex.provider.impl.ScreenControl;
import com.ixrorex.thread.ThreadPoolProxyFactory;
import com.ixrorex.utils.StringUtility;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CommonAIDLService extends Service {

    private static final String TAG = "CommonAIDLService";
    /**
     * Static, so it is shared by every instance and replaced on each onCreate. The opening loop,
     * the receiver and all binder methods go through it, so it must be built before any of them
     * runs.
     */
    static ZkcSdkHelper zkcSdkHelper;
    /**
     * A null value means no receiver is registered. onCreate registers only while it is null, and
     * onUnbind resets it after unregistering, so the receiver is never registered twice.
     */
    private ScanBroadcastReceiver scanBroadcastReceiver = null;
    /**
     * Only brackets each dispatch with beginBroadcast and finishBroadcast. The callback actually
     * invoked comes from mCallbacksMap, not from iterating this list.
     */
    final RemoteCallbackList<ICallBack> mCallbacks = new RemoteCallbackList<ICallBack>();
    /**
     * Maps a client flag to its callback. It is synchronized because binder threads write it while
     * the main thread reads and removes entries during dispatch. A duplicate flag replaces the
     * earlier callback.
     */
    private Map<String, ICallBack> mCallbacksMap = Collections.synchronizedMap(new HashMap<String, ICallBack>());
    /**
     * Set by both registerCallBack and sendRAWData, so the most recent of those calls picks which
     * client receives scan results. It is volatile because binder threads write it and the main
     * thread reads it.
     */
    private volatile String mFlag = "";
    /**
     * Keeps the printer port check thread running
     */
    private volatile boolean checking = true;

    /**
     * Printer port firmware version
     */
    String printerVersionInfo;

    /**
     * Whether to open or continue to open the serial port
     */
    boolean beginOpenSerialPort = true;

    /**
     * When the service is created, this method is called once
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");
        // Built before the opening task is submitted, so that task never sees a null helper.
        zkcSdkHelper = new ZkcSdkHelper(this);

        //Open the printer port and check
        ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
            // This task runs on a pool thread, so the port opening and its 500 ms waits never
            // block the main thread.
            @Override
            public void run() {
                // Repeats until onUnbind clears checking, or until a port opens and one of the
                // break statements ends the task.
                while (checking) {
                    Log.d(TAG, "run: check print serialport");
                    if (beginOpenSerialPort) {
                        //Delay 500ms before opening the printer port
                        SystemClock.sleep(500);
                        // The setting has the form "path|baud", and the default splits into
                        // "/dev/ttyMT0" and 230400. A stored value without a '|' or a decimal baud
                        // makes split[1] or Integer.valueOf throw, which ends this task.
                        String printerParams = ClientConfig.getString("device_printer_params", "/dev/ttyMT0|230400");
                        String[] split = printerParams.split("\\|");
                        Log.e(TAG, split[0] + ":" + split[1]);
                        // A non-empty return is taken as the printer's firmware version.
                        // TextUtils.isEmpty treats both null and an empty string as a failed open.
                        printerVersionInfo = zkcSdkHelper.openPrinterSerialPort(split[0], Integer.valueOf(split[1]));
                        if (!TextUtils.isEmpty(printerVersionInfo)) {
                            Log.e(TAG, printerVersionInfo);
                            // Clearing the flag and then breaking leaves the port open and ends
                            // the loop. getFirmwareVersion1 and getFirmwareVersion2 return the
                            // version kept here.
                            beginOpenSerialPort = false;

                            // The listener is attached only on this first path. The fallback paths
                            // below open a port without attaching one.
                            SerialPort printerSerialPort = zkcSdkHelper.getPrinterSerialPort();
                            if (printerSerialPort != null) {
                                printerSerialPort.setOnserialportDataReceived(new SerialPortDataReceived() {
                                    @Override
                                    public void onDataReceivedListener(final byte[] data, final int size) {
                                        // Converts the received bytes to a string and sends a
                                        // broadcast when that string matches the tested text.
                                        String printerDataString = StringUtility.ByteArrayToString(data, data.length);
                                        if (printerDataString.contains("")) {
                                            Intent intent = new Intent();
                                            intent.setAction("");
                                            sendBroadcast(intent);
                                        }
                                    }
                                });
                            }
                            // Leaves the while loop, so the pool thread finishes and nothing
                            // retries later.
                            break;
                        }
                        // 230400
                        printerVersionInfo = zkcSdkHelper.openPrinterSerialPort("", 230400);
                        // The fallback attempts run in order, and the first one that returns a
                        // version wins. A success also overwrites the saved setting, so the next
                        // start reads the new value first.
                        if (!TextUtils.isEmpty(printerVersionInfo)) {
                            Log.e(TAG, printerVersionInfo);
                            ClientConfig.setValue("device_printer_params", "");
                            beginOpenSerialPort = false;
                            break;
                        }
                        //230400
                        printerVersionInfo = zkcSdkHelper.openPrinterSerialPort("", 230400);
                        if (!TextUtils.isEmpty(printerVersionInfo)) {
                            Log.e(TAG, printerVersionInfo);
                            ClientConfig.setValue("device_printer_params", "");
                            beginOpenSerialPort = false;
                            break;
                        }
                        //230400
                        printerVersionInfo = zkcSdkHelper.openPrinterSerialPort("", 230400);
                        if (!TextUtils.isEmpty(printerVersionInfo)) {
                            Log.e(TAG, printerVersionInfo);
                            ClientConfig.setValue("device_printer_params", "");
                            beginOpenSerialPort = false;
                            break;
                        }
                        //115200
                        printerVersionInfo = zkcSdkHelper.openPrinterSerialPort("", 115200);
                        if (!TextUtils.isEmpty(printerVersionInfo)) {
                            Log.e(TAG, printerVersionInfo);
                            ClientConfig.setValue("device_printer_params", "");
                            beginOpenSerialPort = false;
                            break;
                        } else {
                            // Every attempt failed and beginOpenSerialPort is still true, so the
                            // next pass sleeps 500 ms and starts again from the saved setting.
                            Log.e(TAG, "is Null");
                        }
                    }
                }
            }
        });

        // Prevents a second registration if onCreate runs while a receiver is already held.
        if (scanBroadcastReceiver == null) {
            scanBroadcastReceiver = new ScanBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("");
            filter.addAction("");
            // The two screen actions drive printer power and the port-reopen flag in
            // ScanBroadcastReceiver.
            filter.addAction("android.intent.action.SCREEN_ON");
            filter.addAction("android.intent.action.SCREEN_OFF");
            registerReceiver(scanBroadcastReceiver, filter);
        }
    }

    /**
     * This method is called when the service is bound
     *
     * @param intent
     * @return
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Every client binds to this same stub, so they all share the one helper, the callback map
        // and mFlag.
        return mBinder;
    }

    /**
     * This method is called when the service is destroyed
     */
    @Override
    public void onDestroy() {
        Log.e(TAG, "CommonAIDLService,onDestroy");
        // SystemClock.sleep ignores interrupts, so shutdownNow alone does not stop the opening
        // loop. The loop only ends through checking or a break.
        ThreadPoolProxyFactory.getNormalThreadPoolProxy().shutdownNow();
        super.onDestroy();
    }

    /**
     * This method is called when the service is unbound
     *
     * @param intent
     * @return
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "CommonAIDLService,onUnbind");
        if (scanBroadcastReceiver != null) {
            // Cleared inside the receiver guard, so the loop is stopped only on the unbind that
            // finds the receiver still registered.
            checking = false;
            unregisterReceiver(scanBroadcastReceiver);
            scanBroadcastReceiver = null;
        }
        // Runs even when the receiver was already null, so repeated unbinds shut down the pool
        // again.
        ThreadPoolProxyFactory.getNormalThreadPoolProxy().shutdownNow();
        // Service.onUnbind returns false by default, and this method returns that result
        // unchanged.
        return super.onUnbind(intent);
    }

    /**
     * When onUnbind returns true then the next connection to the service is onRebind
     *
     * @param intent
     */
    @Override
    public void onRebind(Intent intent) {
        Log.e(TAG, "onRebind");
        super.onRebind(intent);
    }

    /**
     * Delivers a result only to the callback stored under the current mFlag. For example, if
     * client A registers "a" and then B registers "b", a scan goes to B alone; after
     * sendRAWData("c") with no "c" callback, the method returns early and nobody is called.
     */
    private void dispatchProcessingCompletedCallback(String str) {
        ICallBack iCallBack = mCallbacksMap.get(mFlag);
        if (iCallBack == null) return;
        // The beginBroadcast and finishBroadcast calls must come in pairs. The catch block does
        // not rethrow, so finishBroadcast also runs after a RemoteException. Dispatch always runs
        // on the main thread, so two broadcasts never overlap.
        mCallbacks.beginBroadcast();
        try {
            // String.getBytes uses the platform default charset, so the length passed is a byte
            // count, not a character count. For example, "12345" gives 5 bytes.
            iCallBack.onReturnValue(str.getBytes(), str.getBytes().length);
        } catch (RemoteException e) {
            // The RemoteCallbackList drops the dead object; the map drops it here.
            mCallbacksMap.remove(mFlag);
        }
        mCallbacks.finishBroadcast();
    }

    /******************** AIDL methods  start********************/
    private final IZKCService.Stub mBinder = new IZKCService.Stub() {
        // The new flag becomes the dispatch target at once, even while other clients stay
        // registered under their own flags.
        @Override
        public void registerCallBack(String flag, ICallBack iCallBack) throws RemoteException {
            mFlag = flag;
            mCallbacks.register(iCallBack);
            mCallbacksMap.put(flag, iCallBack);
        }

        @Override
        public void unregisterCallBack(String flag, ICallBack iCallBack) throws RemoteException {
            // Leaves mFlag unchanged. If this flag was the current one, later dispatches find no
            // callback and return without doing anything.
            mCallbacks.unregister(iCallBack);
            mCallbacksMap.remove(flag);
        }


        @Override
        public String getServiceVersion() throws RemoteException {
            // Reports the version name of this service's own package.
            return VersionUtil.getVersionName(CommonAIDLService.this);
        }

        @Override
        public int getDeviceModel() throws RemoteException {
            // A fixed constant, returned no matter what hardware is present.
            return 888;
        }

        @Override
        public void printerInit() throws RemoteException {
            Log.d(TAG, "printerInit");
            // The language command and the raw write that follows are sent 100 ms apart.
            zkcSdkHelper.setPrinterLanguage("", 15);
            SystemClock.sleep(100);
            zkcSdkHelper.sendRAWData(new byte[]{});
        }

        @Override
        public String getPrinterStatus() throws RemoteException {
            String msg = getString(R.string.normal);
            // Only a paper value of 1 maps to the no-paper text. Every other value is reported as
            // normal.
            if (zkcSdkHelper.getPrinterInfo().getPaper() == 1) {
                msg = getString(R.string.printer_nopaper);

            }
            return msg;
        }

        /**
         * self_checking
         *
         * @throws RemoteException
         */
        @Override
        public void printerSelfChecking() throws RemoteException {
            zkcSdkHelper.printerSelfChecking();
        }

        /**
         * Send original byte data
         *
         * @param flag
         * @param data
         * @throws RemoteException
         */
        @Override
        public void sendRAWData(String flag, byte[] data) throws RemoteException {
            // Besides writing the data, this moves callback delivery to whatever callback is
            // registered under this flag.
            mFlag = flag;
            zkcSdkHelper.sendRAWData(data);

        }

        /**
         * Set the print alignment
         *
         * @param alignment 0:Left 1:Centering 2:Right
         * @throws RemoteException
         */
        @Override
        public void setAlignment(int alignment) throws RemoteException {
            Log.d(TAG, "setAlignment: alignment=" + alignment);
            // The left default covers any value outside 0..2. For example, 5 sends the left-align
            // command.
            byte[] CMD_ALIGN = PrinterCommand.CMD_ALIGN_LEFT;
            switch (alignment) {
                case 0:
                    CMD_ALIGN = PrinterCommand.CMD_ALIGN_LEFT;
                    break;
                case 1:
                    CMD_ALIGN = PrinterCommand.CMD_ALIGN_MIDDLE;
                    break;
                case 2:
                    CMD_ALIGN = PrinterCommand.CMD_ALIGN_RIGHT;
                    break;
            }
            zkcSdkHelper.sendRAWData(CMD_ALIGN);

        }

        @Override
        public void setTypeface(int type) throws RemoteException {
            Log.d(TAG, "setTypeface: type=" + type);
            // Any other type is ignored and nothing is sent. The type is cast into the last byte
            // of the three-byte command.
            if (type == 0 || type == 1) {
                zkcSdkHelper.sendRAWData(new byte[]{0x1b, 0x4d, (byte) type});
            }

        }

        /**
         * Set the printer font size
         *
         * @param size
         * @throws RemoteException
         */
        @Override
        public void setFontSize(int size) throws RemoteException {
            Log.d(TAG, "setFontSize: type=" + size);
            // Sizes 0 and 1 send three-byte commands that differ only in the last byte, 2 and 3
            // send an empty array, and any other size sends nothing.
            if (size == 0) {
                zkcSdkHelper.sendRAWData(new byte[]{0x1d, 0x21, (byte) 0x00});
            }
            if (size == 1) {
                zkcSdkHelper.sendRAWData(new byte[]{0x1d, 0x21, (byte) 0x01});
            }
            if (size == 2) {
                zkcSdkHelper.sendRAWData(new byte[]{});
            }
            if (size == 3) {
                zkcSdkHelper.sendRAWData(new byte[]{});
            }

        }

        /**
         * Print GBK text
         *
         * @param text
         * @throws RemoteException
         */
        @Override
        public void printGBKText(String text) throws RemoteException {
            // Text encoding and the write are handled inside the helper.
            zkcSdkHelper.printGBKText(text);
        }

        /**
         * Print unicode text
         *
         * @param text
         * @throws RemoteException
         */
        @Override
        public void printUnicodeText(String text) throws RemoteException {
            zkcSdkHelper.printUnicodeText(text);

        }


        /**
         * Print text
         *
         * @param text
         * @param fontsize font size
         * @param flag
         * @throws RemoteException
         */
        @Override
        public void printTextWithFont(String text, int fontsize, int flag) throws RemoteException {
            // The font size and flag are passed through without any range check here.
            zkcSdkHelper.printTextWithFont(text, fontsize, flag);
        }

        /**
         * Print form
         *
         * @param colsTextArr  string array of form to print
         * @param colsWidthArr form width array
         * @param colsAlign    Column alignment
         * @throws RemoteException
         */
        @Override
        public void printColumnsText(String[] colsTextArr, int[] colsWidthArr, int[] colsAlign) throws RemoteException {
            // The three arrays are forwarded unchanged; any pairing of columns happens inside the
            // helper.
            zkcSdkHelper.printColumnsText(colsTextArr, colsWidthArr, colsAlign);
        }

        /**
         * Generate a barcode bitmap
         *
         * @param data      code string text
         * @param width     barcode width
         * @param height    barcode height
         * @param textPosition
         * @param codeType
         * @throws RemoteException
         */
        @Override
        public Bitmap createBarCode(String data, int width, int height, int textPosition, boolean codeType) throws RemoteException {
            // The service itself is passed as the Context the helper needs to build the bitmap.
            return zkcSdkHelper.createBarCode(CommonAIDLService.this, data, width, height, textPosition, codeType);
        }

        /**
         * Generate QR code Bitmap
         *
         * @param data
         * @param height
         * @param width
         * @throws RemoteException
         */
        @Override
        public Bitmap createQRCode(String data, int height, int width) throws RemoteException {

            // The parameters are passed height first, then width, in the same order they were
            // received.
            return zkcSdkHelper.createQRCode(data, height, width);
        }

        /**
         * Open the LCD backlight brightness
         *
         * @param type
         * @throws RemoteException
         */
        @Override
        public void openBackLight(int type) throws RemoteException {
            // The cast keeps only the low 8 bits. For example, 300 becomes 44.
            zkcSdkHelper.iCustomerScreen.openBackLight((byte) type);
        }

        /**
         * Set RGB Display original Bitmap data
         *
         * @param mBitmap
         * @throws RemoteException
         */
        @Override
        public boolean showRGB565Image(Bitmap mBitmap) throws RemoteException {
            // Draws the bitmap on the customer screen without position arguments, unlike the
            // location variant below.
            return zkcSdkHelper.iCustomerScreen.showRGB565Image(mBitmap);
        }

        /**
         * Set the RGB display image raw data position
         *
         * @param mBitmap
         * @throws RemoteException
         */
        @Override
        public boolean showRGB565ImageLocation(Bitmap mBitmap, int x, int y, int width, int height) throws RemoteException {

            return zkcSdkHelper.iCustomerScreen.showRGB565ImageLocation(mBitmap, x, y, width, height);
        }

        /**
         * Display a dot image with its upper left corner at (x,y)
         *
         * @param x
         * @param y
         * @param bytes
         * @throws RemoteException
         */
        @Override
        public boolean showDotImage(int x, int y, Bitmap bytes) throws RemoteException {
            return zkcSdkHelper.iCustomerScreen.showDotImage(x, y, bytes);
        }

        /**
         * Show pictures in the center of the screen
         *
         * @param bitmap
         */
        @Override
        public boolean showRGB565ImageCenter(Bitmap bitmap) {
            // Centres the image with offsets (screen size - image size) / 2. For example, a
            // 100-pixel-wide image on a 320-pixel screen starts at x = 110. Integer division
            // truncates, and an image larger than the screen gives a negative offset.
            return zkcSdkHelper.iCustomerScreen.showRGB565Image(bitmap, (ScreenControl.screenWidth - bitmap.getWidth()) / 2, (ScreenControl.screenHeight - bitmap.getHeight()) / 2, bitmap.getWidth(), bitmap.getHeight());
        }

        /**
         * Print aligned text
         *
         * @param text
         * @param algin    alignment
         * @param fontSize font size
         * @param style    style
         * @throws RemoteException
         */
        @Override
        public void printTextAlgin(String text, int algin, int fontSize, int style) throws RemoteException {
            zkcSdkHelper.printTextAlgin(text, algin, fontSize, style);
        }

        /**
         * Print pictures
         *
         * @param bitmap
         * @throws RemoteException
         */
        @Override
        public void printBitmap(Bitmap bitmap) throws RemoteException {
            // Forwards the bitmap unchanged, without the alignment or size limits that
            // printBitmapAlgin passes.
            zkcSdkHelper.printBitmap(bitmap);
        }

        /**
         * Print an aligned Bitmap picture
         *
         * @param bitmap
         * @param algin  alignment
         * @param max_w  Maximum width
         * @param max_h  Maximum height
         * @throws RemoteException
         */
        @Override
        public void printBitmapAlgin(Bitmap bitmap, int algin, int max_w, int max_h) throws RemoteException {
            zkcSdkHelper.printBitmapAlgin(bitmap, algin, max_w, max_h);
        }

        /**
         * Display the image file at the given path on the RGB screen
         *
         * @param ImagePath
         * @throws RemoteException
         */
        @Override
        public boolean showRGB565ImageByPath(String ImagePath) throws RemoteException {
            // BitmapFactory.decodeFile returns null for a missing or undecodable file, and that
            // null is passed on to the screen call.
            Bitmap bitmap = BitmapFactory.decodeFile(ImagePath);
            return zkcSdkHelper.iCustomerScreen.showRGB565Image(bitmap);
        }

        /**
         * Check printer status is available
         *
         * @throws RemoteException
         */
        @Override
        public boolean checkPrinterAvailable() throws RemoteException {
            return zkcSdkHelper.checkPrinterAvailable();
        }


        /**
         * Set print language
         *
         * @param charSet
         * @throws RemoteException
         */
        @Override
        public boolean setPrinterLanguage(String charSet, int height) throws RemoteException {

            // Returns the helper's own success flag for the language switch.
            return zkcSdkHelper.setPrinterLanguage(charSet, height);
        }

        @Override
        public void scan() throws RemoteException {

            // Returns without waiting for a scan. The extra name "keyvalue" is the same one the
            // receiver's key branch reads.
            Log.e(TAG, "sendBroadcast, keyCode=135");
            Intent intent = new Intent();
            intent.setAction("");
            intent.putExtra("keyvalue", 135);
            sendBroadcast(intent);
        }

        @Override
        public void getFirmwareVersion() throws RemoteException {

        }


        @Override
        public void openScan(boolean value) throws RemoteException {

        }

        @Override
        public boolean isScanning() throws RemoteException {
            return false;
        }

        @Override
        public void dataAppendEnter(boolean value) throws RemoteException {

        }

        @Override
        public void scanRepeatHint(boolean value) throws RemoteException {

        }

        @Override
        public void recoveryFactorySet(boolean value) throws RemoteException {

        }

        @Override
        public void appendRingTone(boolean value) throws RemoteException {

        }

        @Override
        public void continueScan(boolean value) throws RemoteException {

        }

        @Override
        public void stopRunningTask() throws RemoteException {

        }

        @Override
        public boolean isTaskRunning() throws RemoteException {
            return false;
        }

        @Override
        public int openCard(int nCard2) throws RemoteException {
            return 0;
        }

        @Override
        public int openCard2(int[] Handle, int nCard2) throws RemoteException {
            return 0;
        }

        @Override
        public byte[] sendCommand(byte[] command) throws RemoteException {
            return null;
        }

        @Override
        public int openCard3(long Handle, int nCard2) throws RemoteException {
            // openCard3, CloseCard2, ResetCard3 and CardApdu3 forward the card handle unchanged,
            // so the handle must come from an earlier open on the same helper.
            return zkcSdkHelper.OpenCard(Handle, nCard2);
        }

        @Override
        public int CloseCard() throws RemoteException {
            return 0;
        }

        @Override
        public int CloseCard2(long hCard, boolean bJustCardCloseMode) throws RemoteException {
            return zkcSdkHelper.CloseCard(hCard, bJustCardCloseMode);
        }

        @Override
        public byte[] ResetCard(int nCard1) throws RemoteException {
            return null;
        }

        @Override
        public byte[] ResetCard3(long hcard, int nCard1, int nVcc) throws RemoteException {
            return zkcSdkHelper.ResetCard(hcard, nCard1, nVcc);
        }

        @Override
        public int ResetCard2(long hCard, byte[] ATR, int[] nlenATR) throws RemoteException {
            return 0;
        }

        @Override
        public byte[] CardApdu(byte[] apdu) throws RemoteException {
            return null;
        }

        @Override
        public int CardApdu2(long hCard, byte[] capdu, int lenc, byte[] rapdu, int[] lenr) throws RemoteException {
            return 0;
        }

        @Override
        public byte[] CardApdu3(long hCard, byte[] capdu, int lenc) throws RemoteException {
            // The command length lenc is passed separately from the array, so the helper may read
            // fewer bytes than capdu holds.
            return zkcSdkHelper.CardApdu(hCard, capdu, lenc);
        }

        @Override
        public boolean setGPIO(int io_num, int status) throws RemoteException {
            // Forwards the pin number and state without checking them, and returns the helper's
            // result.
            return zkcSdkHelper.setGPIO(io_num, status);
        }

        @Override
        public int Open() throws RemoteException {
            // Open returns a value that Close later takes back as a handle.
            return zkcSdkHelper.Open();
        }

        @Override
        public int Close(long handle) throws RemoteException {
            return zkcSdkHelper.Close(handle);
        }

        @Override
        public void generateSpace() throws RemoteException {
            zkcSdkHelper.sendRAWData(new byte[]{});
        }

        @Override
        public String getIdentifyInfo() throws RemoteException {
            return zkcSdkHelper.getIdentifyInfo();
        }

        @Override
        public boolean turnOn() throws RemoteException {
            // idInfo and idParams read the same key. The same "path|baud" format rule as the
            // printer setting applies here.
            String idInfo = ClientConfig.getString("device_id_params", "/dev/ttyMT0|230400");
            String printerInfo = ClientConfig.getString("device_printer_params", "/dev/ttyMT0|230400");
            String idParams = ClientConfig.getString("device_id_params", "/dev/ttyMT0|230400");
            String[] split = idParams.split("\\|");
            // The third argument is true only when the ID and printer settings are the same
            // string. For example, when both are unset, both defaults are equal and it is true.
            if (idInfo.equals(printerInfo)) {
                return zkcSdkHelper.turnOn(split[0], Integer.valueOf(split[1]), true);
            } else {
                return zkcSdkHelper.turnOn(split[0], Integer.valueOf(split[1]), false);
            }
        }

        @Override
        public boolean turnOff() throws RemoteException {
            return zkcSdkHelper.turnOff();
        }

        @Override
        public Bitmap getHeader() throws RemoteException {
            // Returns whatever bitmap the helper holds; nothing is cached in the service.
            return zkcSdkHelper.getHeader();
        }

        @Override
        public boolean printImageGray(Bitmap bitmap) throws RemoteException {
            return zkcSdkHelper.printImageGray(bitmap);
        }

        @Override
        public boolean printRasterImage(Bitmap bitmap) throws RemoteException {
            return zkcSdkHelper.printRasterImage(bitmap);
        }

        @Override
        public boolean updateLogo(Bitmap bitmap) throws RemoteException {
            return false;
        }

        @Override
        public boolean updateLogoByPath(String path) throws RemoteException {
            return false;
        }

        @Override
        public boolean setModuleFlag(int flag) throws RemoteException {
            return false;
        }

        @Override
        public boolean printUnicode_1F30(String text) throws RemoteException {
            return zkcSdkHelper.printUnicode_1F30(text);
        }

        @Override
        public String getFirmwareVersion1() throws RemoteException {
            // Returns the version saved by the opening loop. It stays null until a port opens,
            // because the field has no initial value. getFirmwareVersion2 returns the same field.
            return printerVersionInfo;
        }

        @Override
        public String getFirmwareVersion2() throws RemoteException {
            return printerVersionInfo;
        }

        /**
         * Print 1D barcode
         *
         * @param barcode
         * @throws RemoteException
         */
        @Override
        public boolean printBarCode(String barcode) throws RemoteException {
            // The helper builds and prints the barcode and reports success as a boolean.
            return zkcSdkHelper.printBarCode(barcode);
        }

        /**
         * Print QR code
         *
         * @param qrCode
         * @throws RemoteException
         */
        @Override
        public boolean printQrCode(String qrCode) throws RemoteException {
            return zkcSdkHelper.printQrCode(qrCode);
        }

        /**
         * Switch the display light on or off
         */
        @Override
        public boolean showSwitch(boolean isSwitch, int disEffect) {
            // Uses the two-argument openBackLight overload, unlike openBackLight above, which
            // passes one byte.
            return zkcSdkHelper.iCustomerScreen.openBackLight(isSwitch, disEffect);
        }

        /**
         * show string
         *
         * @param dispContent
         * @param x
         * @param y
         * @param dispFormat
         * @param dispColor
         * @param backgroundColor
         */
        @Override
        public boolean showString(String dispContent, int x, int y, int dispFormat, int dispColor, int backgroundColor, String typefaceStyle, String zk) {
            // All eight display arguments are forwarded in the same order.
            return zkcSdkHelper.iCustomerScreen.showString(dispContent, x, y, dispFormat, dispColor, backgroundColor, typefaceStyle, zk);
        }

        /**
         * show qr code
         *
         * @param str
         * @param allHight
         * @param parallelNum
         * @param style
         * @throws RemoteException
         */
        @Override
        public boolean showQrCode(String str, int allHight, int parallelNum, int style) throws RemoteException {
            return zkcSdkHelper.iCustomerScreen.showQrCode(str, allHight, parallelNum, style);
        }

        /**
         * @param bmp          bitmap
         * @param x            The upper left corner of the image x
         * @param y            The upper left corner of the image y
         * @param dispZoom     zoom
         * @param dispRotate   rotation angle
         * @param dispMirror   mirror
         * @param dispPlayTime display time
         */
        @Override
        public boolean showImage(Bitmap bmp, int x, int y, int dispZoom, int dispRotate, int dispMirror, int dispPlayTime) {
            // Forwards to the seven-argument showRGB565Image overload, with zoom, rotation,
            // mirroring and play time.
            return zkcSdkHelper.iCustomerScreen.showRGB565Image(bmp, x, y, dispZoom, dispRotate, dispMirror, dispPlayTime);
        }

        @Override
        public boolean showGrayImage(Bitmap bitmap, int x, int y, int dispZoom, int dispRotate, int dispMirror, int dispPlayTime) {
            // Same arguments as showImage, but sent through the grey-image call.
            return zkcSdkHelper.iCustomerScreen.showGrayImage(bitmap, x, y, dispZoom, dispRotate, dispMirror, dispPlayTime);
        }

        /**
         * @param x          The upper left corner of the clearing range x
         * @param y          The upper left corner of the clearing range y
         * @param fullLength The length of the clearing range
         * @param fullWidth  The width of the clearing range
         */
        @Override
        public boolean showCleanScreen(int x, int y, int fullLength, int fullWidth) {
            // The clear area is given by its top-left corner and its size, passed straight
            // through.
            return zkcSdkHelper.iCustomerScreen.showCleanScreen(x, y, fullLength, fullWidth);
        }

        /**
         * Clear the screen
         */
        @Override
        public boolean showCleanAllScreen() {
            return zkcSdkHelper.iCustomerScreen.showCleanAllScreen();
        }

        /**
         * @param x          The position of the upper left corner of the filling range x
         * @param y          The position of the upper left corner of the filling range y
         * @param fullLength Filling range length
         * @param fullWidth  Filling range height
         * @param color      Fill color
         */
        @Override
        public boolean showFillColor(int x, int y, int fullLength, int fullWidth, String color) {
            // The colour is passed as a string, and parsing it is left to the screen
            // implementation.
            return zkcSdkHelper.iCustomerScreen.showFillColor(x, y, fullLength, fullWidth, color);
        }

        /**
         * fill screen
         *
         * @param hexColor
         */
        @Override
        public boolean showFillScreen(String hexColor) {
            // Fills the whole screen, with the colour passed as a hex string.
            return zkcSdkHelper.iCustomerScreen.showFillScreen(hexColor);
        }
    };

    /**
     * Created on the main thread when the service is built, so handleMessage runs there. This
     * keeps every dispatch serial on one thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            String value = (String) msg.obj;
            dispatchProcessingCompletedCallback(value);
            // The message type is not checked, so any message posted here must carry a String in
            // obj.
            super.handleMessage(msg);
        }
    };

    /**
     * onReceive runs on the main thread. Each intent takes only the first branch whose action
     * matches.
     */
    class ScanBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("")) {
                // Empty codes are not dispatched. A code that is not empty travels in msg.obj to
                // the handler and on to the flagged callback.
                String barcode = intent.getExtras().getString("code");
                Log.i("ScanBroadcastReceiver", "ScanBroadcastReceiver code:" + barcode);
                if (!barcode.equals("")) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 0;
                    msg.obj = barcode;
                    mHandler.sendMessage(msg);
                }
            } else if (intent.getAction().equals("")) {
                // Only logs the key value; nothing else is done with it.
                int keyCode = intent.getExtras().getInt("keyvalue");
                Log.e(TAG, keyCode + "");
            } else if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                // Raises the flag the opening loop reads, then restores printer power.
                beginOpenSerialPort = true;
                zkcSdkHelper.openPrinterPower();
            } else if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                // Cuts printer power only; the port-open state is left as it is.
                zkcSdkHelper.closePrinterPower();
            } else if (intent.getAction().equals("")) {
                Log.e(TAG, "");
                // Shows the hint dialog from the service, which needs the system-alert window set
                // up below.
                showDeviceInfoHint("");
            }
        }
    }

    /**
     * Created lazily once and then reused, so later calls only change the tip and show it again.
     */
    ConfirmDialog deviceInfoHintDialog = null;

    /**
     * Must run on the main thread, since it creates and shows a dialog.
     */
    public void showDeviceInfoHint(String tips) {
        if (deviceInfoHintDialog == null) {
            deviceInfoHintDialog = new ConfirmDialog(this, new ConfirmDialog.DialogCallBack() {
                @Override
                public void cancel() {
                }

                @Override
                public void submit() {
                }
            }, false);
            // A Service has no activity window, so the dialog needs the TYPE_SYSTEM_ALERT window
            // type, which requires the SYSTEM_ALERT_WINDOW permission.
            deviceInfoHintDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        // While the dialog is visible, a new tip is ignored, not swapped in.
        if (!deviceInfoHintDialog.isShowing()) {
            deviceInfoHintDialog.setTip(tips);
            deviceInfoHintDialog.show();
        }
    }

}
