/*
 * Android bound service that exposes a scanner, printer and smart-card device through the
 * IZKCService binder, handing most calls to one PDA3504Manager opened on a serial port in
 * onCreate. Scan replies flow from the serial listener installed at callback registration into a
 * 500-byte buffer; a ThreadGetData collector waits for bytes to stop arriving, decodes them as
 * UTF-8 and posts the text to a Handler, which broadcasts it to the registered ICallBacks. A
 * BroadcastReceiver links hardware to system events: key broadcasts trigger scans, screen on and
 * off switch the scanner, and battery level sets the lowPower flag that makes print calls show a
 * warning dialog instead of printing. The buffer and totalsize are shared by binder threads, the
 * listener and the collector, and the code resets them inside blocks synchronized on the service.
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
import android.serialport.api.SerialPortDataReceived;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.torvirel.aidl.ICallBack;
import com.torvirel.aidl.IZKCService;
import com.torvirel.aidl.R;
import com.torvirel.aidl.utils.VersionUtil;
import com.torvirel.aidl.view.ConfirmDialog;
import com.ixrorex.printer.PrinterInfo;
import com.ixrorex.provider.PDA3504Manager;
import com.ixrorex.utils.StringUtility;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public class PDA3504AIDLService extends Service {
    private static final String TAG = "PDA3504SDKService";

    /**
     * Single device manager shared by the binder, the receiver and the serial listener; it is
     * created in onCreate, so every binder call relies on onCreate having run.
     */
    private PDA3504Manager mPDA3504Manager;

    /**
     * Clients that receive decoded scan text; RemoteCallbackList drops entries whose client
     * process has died.
     */
    final RemoteCallbackList<ICallBack> mCallbacks = new RemoteCallbackList<ICallBack>();

    /**
     * Callbacks keyed by the flag passed at registration; registering again with the same flag
     * replaces the map entry, while the RemoteCallbackList keeps its own separate registration.
     */
    private Map<String, ICallBack> mCallbacksMap = Collections.synchronizedMap(new HashMap<String, ICallBack>());

    /**
     * Number of valid bytes in btScan; volatile because ThreadGetData polls it without taking the
     * lock to detect when data stops arriving.
     */
    static volatile int totalsize = 0;

    public static boolean beginScanning = false;

    /**
     * Receive buffer for one scan reply; bytes beyond its 500-byte capacity are dropped by the
     * listener.
     */
    byte[] btScan = new byte[500];

    /**
     * Flag from the most recent registerCallBack call.
     */
    private String mFlag = "";

    /**
     * Counts key broadcasts so that only alternating ones start a scan.
     */
    private int count = 0;

    String printerVersionInfo = "";

    ScreenOnOffReceiver mReceiver = null;

    /**
     * True while the last battery broadcast reported a level below 1; the print methods check it
     * before printing.
     */
    private boolean lowPower = false;

    private int currentPower = 0;

    /**
     * Makes the automatic low-battery dialog appear only on the first low reading in this service
     * instance.
     */
    private boolean first = true;

    /**
     * Last low-battery message, reused when the lowpower broadcast asks for the dialog again.
     */
    String tip = "";

    /**
     * Set when a scan is requested by key broadcast or scan(); ThreadGetData forwards a result
     * only while it is true and then clears it, so replies without a pending request are logged
     * but not delivered.
     */
    private boolean receverCode = false;
    boolean noPaperHint=true;

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate");
        // Opens the manager on the ttyMT1 serial device at 115200 baud; the device and baudrate
        // fields are also assigned directly after construction.
        mPDA3504Manager = new PDA3504Manager(this, "/dev/ttyMT1", 115200);
        mPDA3504Manager.device = "/dev/ttyMT1";
        mPDA3504Manager.baudrate = 115200;
        super.onCreate();
        // The receiver is registered here and on rebind and unregistered in onUnbind, so it reacts
        // to events only while clients are bound.
        registerScreenReciver();
    }

    private void registerScreenReciver() {
        mReceiver = new ScreenOnOffReceiver();
        IntentFilter screenStatusIF = new IntentFilter();
        screenStatusIF.addAction(Intent.ACTION_SCREEN_ON);
        screenStatusIF.addAction(Intent.ACTION_SCREEN_OFF);
        screenStatusIF.addAction(Intent.ACTION_SHUTDOWN);
        screenStatusIF.addAction("com.zkc.keycode");
        screenStatusIF.addAction(Intent.ACTION_BATTERY_CHANGED);
        // The lowpower action is sent by this service's own print methods and handled by this same
        // receiver.
        screenStatusIF.addAction("com.torvirel.aidl.lowpower");
        registerReceiver(mReceiver, screenStatusIF);
    }

    public class ScreenOnOffReceiver extends BroadcastReceiver {
        private static final String TAG = "ScreenOnOffReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.zkc.keycode")) {
                // only every second key broadcast triggers a scan
                if (count++ > 0) {
                    count = 0;
                    // A missing keyvalue extra reads as 0, which matches none of the listed codes,
                    // so no scan starts.
                    int keyValue = intent.getIntExtra("keyvalue", 0);
                    if (keyValue == 136 || keyValue == 135 || keyValue == 131) {
                        // The request flag is raised before scan() so the collector thread finds
                        // it set when the reply is decoded.
                        receverCode = true;
                        mPDA3504Manager.scan();
                    }
                }
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // Restores the scanner when the screen wakes: module flag, scanner enable, then
                // device power, in that order.
                mPDA3504Manager.setModuleFlag(8);
                mPDA3504Manager.openScan(true);
                mPDA3504Manager.turnOn();
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                mPDA3504Manager.openScan(false);
            } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                // A missing level extra reads as 0 and therefore counts as low power.
                int level = intent.getIntExtra("level", 0);
                if (level < 1) {
                    lowPower = true;
                    currentPower = level;
                    // The tip is built only on the first low reading, so a later low reading
                    // updates currentPower but the stored tip still shows the first level.
                    if (first) {
                        tip = "电量剩余" + currentPower + "%,将影响设备正常工作，请充电！！！";
                        showDeviceInfoHint(currentPower, tip);
                        first = false;
                    }
                } else {
                    // Any level of 1 or more clears the flag at once and re-enables printing;
                    // first is not reset, so the dialog does not reappear automatically.
                    lowPower = false;
                }
            } else if (action.equals("com.torvirel.aidl.lowpower")) {
                // Shows the dialog again with the stored tip when a print call was refused for low
                // power.
                showDeviceInfoHint(currentPower, tip);
            } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
                // Shutdown disables the scanner in the same way as screen-off.
                mPDA3504Manager.openScan(false);
            }
        }
    }

    /**
     * Sends the lowpower action; the receiver turns it into the dialog as long as it is still
     * registered.
     */
    private void sendLowPowerBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.torvirel.aidl.lowpower");
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "onBind");
        // All clients receive the same binder instance.
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        // Drops any scan result still queued for delivery so the handler does not run after
        // teardown; kill() then unregisters all callbacks.
        mHandler.removeMessages(0);
        mCallbacks.kill();
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(TAG, "onUnbind");
        // Closes the port and powers the device off; unregistering the receiver keeps later screen
        // or key events from reaching the closed manager.
        mPDA3504Manager.closeSerialPort();
        mPDA3504Manager.turnOff();
        if (mReceiver != null) {
            this.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again, which re-registers the receiver.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.e(TAG, "onRebind");
        registerScreenReciver();
        super.onRebind(intent);
    }

    private final IZKCService.Stub mBinder = new IZKCService.Stub() {

        @Override
        public boolean setModuleFlag(int flag) throws RemoteException {
            mPDA3504Manager.setModuleFlag(flag);
            return false;
        }

        @Override
        public void registerCallBack(String flag, ICallBack callback) throws RemoteException {
            // Stores the flag, adds the callback to the broadcast list and the map, then installs
            // a fresh serial listener through dispatchCallback; the listener that fills btScan is
            // installed only here.
            mFlag = flag;
            mCallbacks.register(callback);
            mCallbacksMap.put(flag, callback);
            dispatchCallback();
        }

        @Override
        public void unregisterCallBack(String flag, ICallBack callback) throws RemoteException {
            // Map removal is by flag, so the flag must match the one used at registration.
            mCallbacks.unregister(callback);
            mCallbacksMap.remove(flag);
        }

        @Override
        public boolean isTaskRunning() throws RemoteException {
            return false;
        }

        @Override
        public void stopRunningTask() throws RemoteException {

        }

        @Override
        public void openScan(boolean enable) throws RemoteException {
            mPDA3504Manager.openScan(enable);
        }

        @Override
        public void dataAppendEnter(boolean enable) throws RemoteException {

        }

        @Override
        public void appendRingTone(boolean enable) throws RemoteException {

        }

        @Override
        public void continueScan(boolean enable) throws RemoteException {

        }

        @Override
        public void scanRepeatHint(boolean enable) throws RemoteException {

        }

        @Override
        public void recoveryFactorySet(boolean enable) throws RemoteException {

        }

        @Override
        public byte[] sendCommand(byte[] Cmd) throws RemoteException {
            return null;
        }

        @Override
        public boolean isScanning() throws RemoteException {
            return false;
        }

        @Override
        public void scan() throws RemoteException {
            // Clears leftover bytes before triggering, so the reply starts at offset 0 and the
            // listener's totalsize check starts a new collector for it.
            synchronized (PDA3504AIDLService.this) {
                btScan = new byte[500];
                totalsize = 0;
            }
            mPDA3504Manager.scan();
            // Marks the reply of this scan for delivery to the callbacks.
            receverCode = true;
        }

        @Override
        public int openCard2(int[] handle, int cardslotnumber) throws RemoteException {
            // The card, GPIO and Open/Close methods pass their arguments straight to the manager
            // and return its result unchanged.
            return mPDA3504Manager.OpenCard2(handle, cardslotnumber);
        }

        @Override
        public int CloseCard2(long handle, boolean ps) throws RemoteException {
            return mPDA3504Manager.CloseCard(handle, ps);
        }

        @Override
        public int ResetCard2(long handle, byte[] bt, int[] i) throws RemoteException {
            return mPDA3504Manager.ResetCard2(handle, bt, i);
        }

        @Override
        public int CardApdu2(long handle, byte[] callapdu, int intapdu,
                byte[] backapdu, int[] i) throws RemoteException {
            return mPDA3504Manager.CardApdu(handle, callapdu, intapdu, backapdu, i);
        }

        @Override
        public int openCard3(long handle, int cardslotnumber) throws RemoteException {
            return mPDA3504Manager.OpenCard3(handle, cardslotnumber);
        }

        @Override
        public byte[] ResetCard3(long handle, int ms, int voltage) throws RemoteException {
            return mPDA3504Manager.ResetCard3(handle, ms, voltage);
        }

        @Override
        public byte[] CardApdu3(long handle, byte[] cmd, int ms) throws RemoteException {
            return mPDA3504Manager.CardApdu(handle, cmd, ms);
        }

        @Override
        public boolean setGPIO(int gpio, int value) throws RemoteException {
            return mPDA3504Manager.setGPIO(gpio, value);
        }

        @Override
        public int Open() throws RemoteException {
            return mPDA3504Manager.Open();
        }

        @Override
        public int Close(long handle) throws RemoteException {
            return mPDA3504Manager.Close(handle);
        }

        @Override
        public boolean setPrinterLanguage(String pLanguage, int languageIndex) throws RemoteException {
            return false;
        }

        @Override
        public void openBackLight(int open) throws RemoteException {

        }

        @Override
        public boolean showRGB565Image(Bitmap bitmap) throws RemoteException {
            return false;
        }

        @Override
        public boolean showRGB565ImageLocation(Bitmap bitmap, int x, int y, int w, int h) throws RemoteException {
            return false;
        }

        @Override
        public boolean updateLogo(Bitmap bitmap) throws RemoteException {
            return false;
        }

        // showDotImage
        @Override
        public boolean showDotImage(int borderwidth, int zoom, Bitmap picc) throws RemoteException {
            return false;
        }

        @Override
        public boolean showRGB565ImageCenter(Bitmap bitmap) throws RemoteException {
            return false;
        }

        @Override
        public void printerInit() throws RemoteException {
            mPDA3504Manager.printerInit();
        }

        @Override
        public String getPrinterStatus() throws RemoteException {
            // The paper check appends the no-paper text; when nothing has been appended, the
            // normal status text is returned instead.
            String statusinfo = "";
            PrinterInfo piInfo = mPDA3504Manager.getPrinterInfo();
            if (piInfo.getState() == 1) {
            }

            if (piInfo.getPaper() == 1) {
                statusinfo = statusinfo + getString(R.string.printer_nopaper);
            }

            if (piInfo.getTemperature() == 1) {
            }

            if (piInfo.getVoltage() == 1) {
            }
            if (statusinfo.length() == 0) {
                statusinfo = getString(R.string.normal);
            }
            return statusinfo;
        }

        @Override
        public void printerSelfChecking() throws RemoteException {
            mPDA3504Manager.printerSelfChecking();
        }

        @Override
        public void getFirmwareVersion() throws RemoteException {
        }

        @Override
        public String getFirmwareVersion1() throws RemoteException {
            // Falls back to the second version query when the first yields null or empty; the
            // result is also kept in printerVersionInfo.
            printerVersionInfo = mPDA3504Manager.getFirmwareVersion1();
            if (TextUtils.isEmpty(printerVersionInfo)) {
                printerVersionInfo = mPDA3504Manager.getFirmwareVersion2();
            }
            if (!TextUtils.isEmpty(printerVersionInfo)
                    && !printerVersionInfo.contains("Printer")) {// 不是打印固件版本
                printerVersionInfo = "";// 去除
            }
            return printerVersionInfo;
        }

        @Override
        public String getFirmwareVersion2() throws RemoteException {
            return mPDA3504Manager.getFirmwareVersion2();
        }

        @Override
        public String getServiceVersion() throws RemoteException {
            // Version name of this service's own package.
            return VersionUtil.getVersionName(PDA3504AIDLService.this);
        }

        // printBarCode
        @Override
        public boolean printBarCode(String code) throws RemoteException {
            return false;
        }

        @Override
        public boolean printQrCode(String code) throws RemoteException {
            return false;
        }

        @Override
        public void sendRAWData(String flag, byte[] data) throws RemoteException {
            synchronized (PDA3504AIDLService.this) {
                // Clears the receive buffer so any reply to the raw command is collected from
                // offset 0.
                btScan = new byte[500];
                totalsize = 0;
            }
            mPDA3504Manager.sendRAWData(data);
        }

        @Override
        public void setAlignment(int alignment) throws RemoteException {
            mPDA3504Manager.setAlignment(alignment);
        }

        @Override
        public void setTypeface(int typeface) throws RemoteException {
            mPDA3504Manager.setTypeface(typeface);
        }

        @Override
        public void setFontSize(int fontsize) throws RemoteException {
            mPDA3504Manager.setFontSize(fontsize);
        }

        @Override
        public void printGBKText(String text) throws RemoteException {
            // When lowPower is set nothing is printed; the lowpower broadcast makes the receiver
            // show the warning dialog instead. The other print methods below use the same gate.
            if (!lowPower)
                mPDA3504Manager.printGBKText(text);
            else {
                sendLowPowerBroadcast();
            }
        }

        @Override
        public void printUnicodeText(String text) throws RemoteException {
            if (!lowPower)
                mPDA3504Manager.printUnicodeText(text);
            else {
                sendLowPowerBroadcast();
            }
        }

        @Override
        public void printTextWithFont(String text, int typeface, int fontsize)
                throws RemoteException {
            if (!lowPower)
                mPDA3504Manager.printTextWithFont(text, typeface, fontsize);
            else {
                sendLowPowerBroadcast();
            }
        }

        // printColumnsText
        @Override
        public void printColumnsText(String[] colsTextArr, int[] colsWidthArr,
                int[] colsAlign) throws RemoteException {
            if (!lowPower)
                mPDA3504Manager.printColumnsText(colsTextArr, colsWidthArr, colsAlign);
            else {
                sendLowPowerBroadcast();
            }
        }

        @Override
        public Bitmap createBarCode(String content, int type, int width, int height, boolean isDrawText) throws RemoteException {
            // Passes the service as the context the manager needs for drawing the barcode.
            return mPDA3504Manager.createBarCode(PDA3504AIDLService.this, content, type, width, height, isDrawText);
        }

        @Override
        public Bitmap createQRCode(String content, int width, int height) throws RemoteException {
            return mPDA3504Manager.createQRCode(content, width, height);
        }

        @Override
        public int openCard(int SlotNum) throws RemoteException {
            return mPDA3504Manager.OpenCard(SlotNum);
        }

        @Override
        public int CloseCard() throws RemoteException {
            return mPDA3504Manager.CloseCard();
        }

        @Override
        public byte[] ResetCard(int VccMode) throws RemoteException {
            return mPDA3504Manager.ResetCard(VccMode);
        }

        @Override
        public byte[] CardApdu(byte[] apdu) throws RemoteException {
            return mPDA3504Manager.CardApdu(apdu);
        }

        @Override
        public void printTextAlgin(String text, int typeface, int fontsize, int alginStyle)
                throws RemoteException {
            if (!lowPower)
                mPDA3504Manager.printTextAlign(text, typeface, fontsize, alginStyle);
            else {
                sendLowPowerBroadcast();
            }
        }

        @Override
        public void printBitmap(Bitmap bm) throws RemoteException {
            if (!lowPower)
                mPDA3504Manager.printBitmap(bm);
            else {
                sendLowPowerBroadcast();
            }
        }

        // printBitmapAlgin
        @Override
        public void printBitmapAlgin(Bitmap bm, int width, int height,
                int alginStyle) throws RemoteException {
            if (!lowPower)
                mPDA3504Manager.printBitmapAlgin(bm, width, height, alginStyle);
            else {
                sendLowPowerBroadcast();
            }
        }

        @Override
        public boolean showRGB565ImageByPath(String path) throws RemoteException {
            BitmapFactory.decodeFile(path);
            return false;
        }

        @Override
        public boolean updateLogoByPath(String path) throws RemoteException {
            return false;
        }

        @Override
        public boolean checkPrinterAvailable() throws RemoteException {
            return mPDA3504Manager.checkPrinterAvailable();

        }

        private void dispatchCallback() {
            // Each chunk from the serial port is appended to btScan under the service lock; the
            // first chunk of a burst, seen while totalsize is still 0, starts a ThreadGetData that
            // later decodes and clears the buffer.
            mPDA3504Manager.mSerialPort.setOnserialportDataReceived(new SerialPortDataReceived() {
                @Override
                public void onDataReceivedListener(final byte[] buffer, int size) {
                    Log.e("data=====>>", size + "");
                    synchronized (PDA3504AIDLService.this) {
                        byte[] target = btScan;
                        int offset = totalsize;
                        // Example: with 490 bytes buffered and a 20-byte chunk, copied = min(20,
                        // 500 - 490) = 10, so totalsize reaches 500 and later chunks copy 0 bytes
                        // until the collector resets the buffer.
                        int copied = Math.min(Math.min(size, buffer.length), target.length - offset);
                        // Keeps arraycopy from receiving a negative length.
                        if (copied < 0)
                            copied = 0;
                        if (copied > 0)
                            System.arraycopy(buffer, 0, target, offset, copied);
                        // A chunk that copies 0 bytes while totalsize is 0 leaves it at 0, so the
                        // next chunk starts another collector.
                        if (totalsize == 0)
                            new ThreadGetData().start();
                        totalsize += copied;
                    }
                }
            });
        }

        @Override
        public boolean printUnicode_1F30(String text) throws RemoteException {
            return false;
        }

        @Override
        public boolean printRasterImage(Bitmap bitmap) throws RemoteException {
            return false;
        }

        @Override
        public boolean printImageGray(Bitmap bitmap) throws RemoteException {
            return false;
        }

        @Override
        public Bitmap getHeader() throws RemoteException {
            return mPDA3504Manager.getHeader();
        }

        @Override
        public boolean turnOff() throws RemoteException {
            return mPDA3504Manager.turnOff();
        }

        @Override
        public boolean turnOn() throws RemoteException {
            return mPDA3504Manager.turnOn();
        }

        @Override
        public String getIdentifyInfo() throws RemoteException {
            return mPDA3504Manager.getIdentifyInfo();
        }

        @Override
        public int getDeviceModel() throws RemoteException {
            return 3504;
        }

		@Override
		public void generateSpace() throws RemoteException {
			// Sends a single raw byte directly; unlike sendRAWData, this leaves the scan buffer
			// untouched.
			mPDA3504Manager.sendRAWData(new byte[] { 0x0c });
		}

        @Override
        public boolean showSwitch(boolean isSwitch, int disEffect) throws RemoteException {
            return false;
        }

        @Override
        public boolean showString(String dispContent, int x, int y, int dispFormat, int dispColor, int backgroundColor, String typefaceStyle, String zk) throws RemoteException {
            return false;
        }

        @Override
        public boolean showQrCode(String str, int allHight, int parallelNum, int style) throws RemoteException {
            return false;
        }

        @Override
        public boolean showImage(Bitmap bmp, int x, int y, int dispZoom, int dispRotate, int dispMirror, int dispPlayTime) throws RemoteException {
            return false;
        }

        @Override
        public boolean showGrayImage(Bitmap bitmap, int x, int y, int dispZoom, int dispRotate, int dispMirror, int dispPlayTime) throws RemoteException {
            return false;
        }

        @Override
        public boolean showCleanScreen(int x, int y, int fullLength, int fullWidth) throws RemoteException {
            return false;
        }

        @Override
        public boolean showCleanAllScreen() throws RemoteException {
            return false;
        }

        @Override
        public boolean showFillColor(int x, int y, int fullLength, int fullWidth, String color) throws RemoteException {
            return false;
        }

        @Override
        public boolean showFillScreen(String hexColor) throws RemoteException {
            return false;
        }

    };

    /**
     * Runs on the looper of the thread that created the service, so callbacks are invoked from
     * there rather than from the collector thread; msg.obj is the decoded text that ThreadGetData
     * posts.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            String result = (String) msg.obj;
            dispatchProcessingCompletedCallback(result);
            super.handleMessage(msg);
        }
    };

    Timer timer;

    private void dispatchProcessingCompletedCallback(String result) {
        // beginBroadcast and finishBroadcast must be paired; each live client gets the text's
        // bytes in the default charset together with their count.
        int n = mCallbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                mCallbacks.getBroadcastItem(i).onReturnValue(result.getBytes(), result.getBytes().length);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        mCallbacks.finishBroadcast();
    }

    class ThreadGetData extends Thread {
        @Override
        public void run() {
            super.run();
            beginScanning = false;
            int i = 0;
            int nLength = 0;
            int j = 0;

            // wait until no new data has arrived for a while
            while (i++ < 10000) {
                // Polls every 2 ms; j counts polls where the size matched the previous reading and
                // is not reset when new data arrives, so the loop ends on the 52nd unchanged poll
                // (at least 104 ms of sleeps) or after 10000 polls.
                if (nLength == totalsize) {
                    if (j++ > 50) {
                        break;
                    }

                } else {
                    nLength = totalsize;
                }
                SystemClock.sleep(2);
            }
            String barcodeStr = "";
            synchronized (PDA3504AIDLService.this) {
                // The hex dump of all 500 bytes is compared with two fixed prefixes; a match
                // empties the buffer, so barcodeStr comes out empty and nothing is delivered.
                String btScanStr = StringUtility.ByteArrayToString(btScan,
                        btScan.length);
                Log.e("btScanData:", StringUtility.ByteArrayToString(btScan,
                        btScan.length));
                if (btScanStr.startsWith("05 D1 00 00 01 FF 29") || btScanStr.startsWith("04 D0 00 00 FF 2C 00")) {
                    btScan = new byte[500];
                    totalsize = 0;
                }
                try {
                    // Decodes only the first totalsize bytes and trims them, so a 14-byte reply of
                    // twelve digits followed by CR LF yields the twelve-digit string.
                    barcodeStr = new String(btScan, 0, totalsize, "UTF-8").trim();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Clears the buffer for the next scan, so the listener's totalsize check starts a
                // new collector on the next reply.
                btScan = new byte[500];
                totalsize = 0;
            }
            Log.e(TAG, "ThreadGetData:" + barcodeStr + ",totalsize:" + totalsize
            );

            if (!barcodeStr.equals("")) {

                Message msg = mHandler.obtainMessage();
                msg.what = 0;
                msg.obj = barcodeStr;
                // If no scan request is pending, the message is obtained but never sent; after
                // sending, the flag is cleared so only one result per request is delivered.
                if (receverCode) {
                    mHandler.sendMessage(msg);
                    receverCode = false;
                }

            }
        }

    }
    ConfirmDialog deviceInfoHintDialog = null;
    /**
     * Lazily creates one dialog and reuses it; the system dialog window type lets it appear from
     * the service, which has no activity window. The tip is applied and the dialog shown only when
     * it is not already showing, so repeated requests do not stack.
     */
    public void showDeviceInfoHint(int processcess, String tip) {
        if (deviceInfoHintDialog == null) {
            deviceInfoHintDialog = new ConfirmDialog(this, new ConfirmDialog.DialogCallBack() {
                @Override
                public void submit() {
                }

                @Override
                public void cancel() {

                }
            },false);
            deviceInfoHintDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        }
        if (!deviceInfoHintDialog.isShowing()) {
            deviceInfoHintDialog.setTip(tip);
            deviceInfoHintDialog.show();
        }
    }
}
