/*
 * Exposes a bound service that lets client apps drive a serial-attached scanner, printer and
 * IC-card reader through the IZKCService binder. Most binder calls pass straight to one
 * PDA3506Manager, while scan results come back asynchronously. A serial listener fills the shared
 * btScan buffer, ThreadGetData waits for the data to settle and decodes it, and mHandler hands the
 * text to the callback registered under mFlag. A broadcast receiver reacts to screen, shutdown,
 * battery and key events, switching the scanner on or off, triggering scans and showing a
 * low-battery dialog. The receiver is registered in onCreate and onRebind and unregistered in
 * onUnbind, which returns true so that rebinds reach onRebind.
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

import com.torvirel.aidl.ICallBack;
import com.torvirel.aidl.IZKCService;
import com.torvirel.aidl.R;
import com.torvirel.aidl.utils.VersionUtil;
import com.torvirel.aidl.view.ConfirmDialog;
import com.ixrorex.printer.PrinterInfo;
import com.ixrorex.provider.PDA3506Manager;
import com.ixrorex.utils.StringUtility;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PDA3506AIDLService extends Service {
    private static final String TAG = "PDA3504SDKService";
    //已接收的扫描数据长度
    static volatile int totalsize = 0;

    /**
     * Single device handle created in onCreate and shared by every binder method and the receiver;
     * the serial port listener installed by dispatchCallback hangs off its mSerialPort.
     */
    private PDA3506Manager mPDA3506Manager;

    //列表
    final RemoteCallbackList<ICallBack> mCallbacks =
            new RemoteCallbackList<ICallBack>();
    /**
     * Maps each client flag to its callback so results can be routed to the client named by mFlag;
     * the synchronized wrapper guards put and remove from binder threads.
     */
    private Map<String, ICallBack> mCallbacksMap = Collections.synchronizedMap(new HashMap<String, ICallBack>());

    /**
     * Accumulates incoming serial bytes, with totalsize as its fill level; every read or
     * replacement happens while holding the service instance's lock.
     */
    byte[] btScan = new byte[512];
    /**
     * Flag of the client that should receive the next result; it is set by registerCallBack and
     * sendRAWData and is volatile because binder threads write it and the main thread reads it.
     */
    private volatile String mFlag = "";
    /**
     * Toggle counter for key broadcasts, so that only every second broadcast starts a scan.
     */
    private int count = 0;

    /**
     * Holds the last value returned by getFirmwareVersion1, which may be "".
     */
    String printerVersionInfo = "";
    ScreenOnOffReceiver mReceiver = null;

    /**
     * The serial device path and baud rate are given to the constructor and also written to the
     * manager's public fields, so both copies agree.
     */
    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate");
        mPDA3506Manager = new PDA3506Manager(this, "/dev/ttyMT1", 230400);
        mPDA3506Manager.device = "/dev/ttyMT1";
        mPDA3506Manager.baudrate = 230400;
        super.onCreate();
        // The receiver is registered here and again in onRebind, matching the unregister in
        // onUnbind.
        registerScreenReceiver();
    }

    /**
     * Creates a fresh receiver each time so that onRebind never re-registers an instance that has
     * already been unregistered; it listens for screen on and off, shutdown, battery changes and
     * two custom actions.
     */
    private void registerScreenReceiver() {
        mReceiver = new ScreenOnOffReceiver();
        IntentFilter screenStatusIF = new IntentFilter();
        screenStatusIF.addAction(Intent.ACTION_SCREEN_ON);
        screenStatusIF.addAction(Intent.ACTION_SCREEN_OFF);
        screenStatusIF.addAction(Intent.ACTION_SHUTDOWN);
        screenStatusIF.addAction("com.zkc.keycode");
        screenStatusIF.addAction(Intent.ACTION_BATTERY_CHANGED);
        screenStatusIF.addAction("com.torvirel.aidl.lowpower");
        registerReceiver(mReceiver, screenStatusIF);

    }

    /**
     * Arms delivery of exactly one decoded result: scan and key broadcasts set it, and
     * ThreadGetData clears it after posting a message.
     */
    private boolean receverCode = false;
    /**
     * Binder handed to every client by onBind; its methods run on binder threads, which is why
     * shared scan state is locked.
     */
    private final IZKCService.Stub mBinder = new IZKCService.Stub() {
        @Override
        public boolean setModuleFlag(int moduleFlag) throws RemoteException {
            mPDA3506Manager.setModuleFlag(moduleFlag);
            return false;
        }

        // The newest registration becomes the result target, because mFlag is overwritten.
        // Registering the same flag again replaces its map entry, and the serial listener is
        // installed on each registration.
        @Override
        public void registerCallBack(String cbFlag, ICallBack cb) throws RemoteException {
            mFlag = cbFlag;
            mCallbacks.register(cb);
            mCallbacksMap.put(cbFlag, cb);
            dispatchCallback();
        }

        // Removes the callback from both the RemoteCallbackList and the map; mFlag may still name
        // the removed flag, in which case dispatch finds no callback and does nothing.
        @Override
        public void unregisterCallBack(String cbFlag, ICallBack cb) throws RemoteException {
            mCallbacks.unregister(cb);
            mCallbacksMap.remove(cbFlag);
        }

        @Override
        public void stopRunningTask() throws RemoteException {

        }

        @Override
        public boolean isTaskRunning() throws RemoteException {
            return false;
        }

        @Override
        public void getFirmwareVersion() throws RemoteException {

        }


        @Override
        public void openScan(boolean vFlag) throws RemoteException {
            mPDA3506Manager.openScan(vFlag);
        }

        @Override
        public void dataAppendEnter(boolean a) throws RemoteException {

        }

        @Override
        public void appendRingTone(boolean a) throws RemoteException {

        }

        @Override
        public void continueScan(boolean a) throws RemoteException {

        }

        @Override
        public void scanRepeatHint(boolean a) throws RemoteException {

        }


        @Override
        public void recoveryFactorySet(boolean a) throws RemoteException {

        }

        @Override
        public byte[] sendCommand(byte[] a) throws RemoteException {
            return null;
        }

        @Override
        public boolean isScanning() throws RemoteException {
            return false;
        }

        // Clears the buffer under the same lock the serial listener uses, so leftover bytes from
        // an earlier read are not joined to this scan's data, then triggers the scanner and arms
        // delivery.
        @Override
        public void scan() throws RemoteException {
            synchronized (PDA3506AIDLService.this) {
                btScan = new byte[512];
                totalsize = 0;
            }
            mPDA3506Manager.scan();
            receverCode = true;
        }

        @Override
        public String getServiceVersion() throws RemoteException {
            return VersionUtil.getVersionName(PDA3506AIDLService.this);
        }

        @Override
        public void openBackLight(int btFlg) throws RemoteException {

        }

        @Override
        public boolean showRGB565Image(Bitmap bitmapSrc) throws RemoteException {

            return false;
        }

        @Override
        public boolean showRGB565ImageLocation(Bitmap bitmapSrc, int rleft, int rtop, int rright, int rbottom) throws RemoteException {


            return false;
        }

        @Override
        public boolean updateLogo(Bitmap bitmapSrc) throws RemoteException {

            return false;
        }


        @Override
        public boolean showDotImage(int backColor, int foreColor, Bitmap bitmapSrc) throws RemoteException {

            return false;
        }

        //居中显示RGB565图片
        @Override
        public boolean showRGB565ImageCenter(Bitmap bitmapSrc) throws RemoteException {

            return false;
        }

        // Fixed model number reported to clients.
        @Override
        public int getDeviceModel() throws RemoteException {
            return 3506;
        }

        @Override
        public String getIdentifyInfo() throws RemoteException {
            return null;
        }

        @Override
        public boolean printImageGray(Bitmap bitmapSrc) throws RemoteException {
            return mPDA3506Manager.printImageGray(bitmapSrc);
        }

        @Override
        public boolean printRasterImage(Bitmap bitmapSrc) throws RemoteException {
            return mPDA3506Manager.printRasterImage(bitmapSrc);
        }

        @Override
        public boolean printUnicode_1F30(String textStr) throws RemoteException {
            return false;
        }

        //----------------------------------
        @Override
        public void printerInit() throws RemoteException {

            mPDA3506Manager.printerInit();
        }

        // Asks for the first version string and falls back to the second if it is empty; the
        // result is kept only if it contains "Printer". For example, "V2.1" becomes "", while
        // "Printer V2.1" is returned unchanged.
        @Override
        public String getFirmwareVersion1() throws RemoteException {

            printerVersionInfo = mPDA3506Manager.getFirmwareVersion1();
            if (TextUtils.isEmpty(printerVersionInfo)) {
                printerVersionInfo = mPDA3506Manager.getFirmwareVersion2();
            }
            if (!TextUtils.isEmpty(printerVersionInfo)) {
                if (!printerVersionInfo.contains("Printer")) {
                    printerVersionInfo = "";
                }
            }
            return printerVersionInfo;
        }

        @Override
        public String getFirmwareVersion2() throws RemoteException {

            return mPDA3506Manager.getFirmwareVersion2();
        }

        // Builds a slash-terminated list of localized flags from the printer info. For example,
        // printing with no paper gives "<printing>/<nopaper>/". When no flag is set, the localized
        // normal string is returned instead.
        @Override
        public String getPrinterStatus() throws RemoteException {
            String statusInfo = "";
            PrinterInfo piInfo = mPDA3506Manager.getPrinterInfo();
            if (piInfo.getState() == 1) {
                statusInfo = getString(R.string.printer_printing) + "/";
            }
            if (piInfo.getPaper() == 1) {
                statusInfo = statusInfo + getString(R.string.printer_nopaper) + "/";
            }
            if (piInfo.getTemperature() == 1) {
                statusInfo = statusInfo + getString(R.string.printer_hightemperature) + "/";
            }
            if (piInfo.getVoltage() == 1) {
            }
            // An empty string here means none of the checked flags equalled 1.
            if (statusInfo.length() == 0) {
                statusInfo = getString(R.string.normal);
            }
            return statusInfo;
        }


        @Override
        public void printerSelfChecking() throws RemoteException {

            mPDA3506Manager.printerSelfChecking();
        }

        // Resets the receive buffer before sending, so any serial reply starts at offset 0, and
        // routes that reply to the callback registered under vFlag.
        @Override
        public void sendRAWData(String vFlag, final byte[] rawPrintData) throws RemoteException {

            synchronized (PDA3506AIDLService.this) {
                btScan = new byte[512];
                totalsize = 0;
            }
            mPDA3506Manager.sendRAWData(rawPrintData);
            mFlag = vFlag;
        }

        @Override
        public void setAlignment(int alignment) throws RemoteException {

            mPDA3506Manager.setAlignment(alignment);
        }

        @Override
        public void setTypeface(int typeface) throws RemoteException {

            mPDA3506Manager.setTypeface(typeface);
        }

        @Override
        public void setFontSize(int fontsize) throws RemoteException {

            mPDA3506Manager.setFontSize(fontsize);
        }

        @Override
        public void printGBKText(String text) throws RemoteException {

            mPDA3506Manager.printGBKText(text);
        }

        @Override
        public void printUnicodeText(String text) throws RemoteException {

            mPDA3506Manager.printUnicodeText(text);
        }

        @Override
        public void printTextWithFont(String text, int typeface, int fontsize) throws RemoteException {

            mPDA3506Manager.printTextWithFont(text, typeface, fontsize);
        }


        @Override
        public void printColumnsText(final String[] colsTextArr, final int[] colsWidthArr, final int[] colsAlign)
                throws RemoteException {

            mPDA3506Manager.printColumnsText(colsTextArr, colsWidthArr, colsAlign);
        }

        // Passes the service itself as the Context that the manager needs for barcode creation.
        @Override
        public Bitmap createBarCode(final String data, final int codeFormat, final int nWidth, final int nHeight,
                                    final boolean isBelowText) throws RemoteException {

            return mPDA3506Manager.createBarCode(PDA3506AIDLService.this, data, codeFormat, nWidth, nHeight, isBelowText);
        }

        @Override
        public Bitmap createQRCode(final String data, final int nWidth, final int nHeight) throws RemoteException {


            return mPDA3506Manager.createQRCode(data, nWidth, nHeight);
        }

        @Override
        public boolean printBarCode(String content) throws RemoteException {
            return false;
        }

        @Override
        public boolean printQrCode(String content) throws RemoteException {
            return false;
        }

        @Override
        public boolean turnOn() throws RemoteException {
            return false;
        }

        @Override
        public boolean turnOff() throws RemoteException {
            return false;
        }

        @Override
        public Bitmap getHeader() throws RemoteException {
            return null;
        }

//-----------------------------------
//   IC卡指令

        @Override
        public int openCard(int cardNum) throws RemoteException {
            return mPDA3506Manager.OpenCard(cardNum);
        }

        @Override
        public int CloseCard() throws RemoteException {
            return mPDA3506Manager.CloseCard();
        }

        @Override
        public byte[] ResetCard(int power) throws RemoteException {

            return mPDA3506Manager.ResetCard(power);
        }

        @Override
        public byte[] CardApdu(byte[] Command) throws RemoteException {

            return mPDA3506Manager.CardApdu(Command);
        }

        //-----------------------------------------------

        //串口接收数据
        private void dispatchCallback() {

            // The listener runs on the serial port's delivery thread and shares btScan and
            // totalsize with binder calls and ThreadGetData through the service lock.
            mPDA3506Manager.mSerialPort.setOnserialportDataReceived(new SerialPortDataReceived() {
                @Override
                public void onDataReceivedListener(byte[] data, int length) {
                    Log.e("data=====>>", length + "");

                    synchronized (PDA3506AIDLService.this) {
                        byte[] buffer = btScan;
                        // Copies no more than the chunk, the array and the space left. For
                        // example, with 512 bytes of capacity, totalsize 500 and a 20-byte chunk,
                        // only 12 bytes are copied and the rest is dropped; with a full buffer
                        // copyLen is 0 and nothing is written.
                        int copyLen = Math.min(Math.min(length, data.length), buffer.length - totalsize);
                        if (copyLen > 0) {
                            System.arraycopy(data, 0, buffer, totalsize, copyLen);
                        }
                        // A zero fill level marks the first chunk of a new read, so exactly one
                        // collector thread is started per read, before totalsize grows.
                        if (totalsize == 0) {
                            new ThreadGetData().start();

                        }
                        // Advances the fill level only after the copy and the thread check, so the
                        // check above still sees 0 for the first chunk.
                        if (copyLen > 0) {
                            totalsize += copyLen;
                        }
                    }
                }
            });
        }

        @Override
        public int Open() throws RemoteException {
            return mPDA3506Manager.Open();
        }

        @Override
        public int Close(long hReader) throws RemoteException {
            return mPDA3506Manager.Close(hReader);
        }

        @Override
        public int openCard2(int[] pLogicalNum, int nSlotNo) throws RemoteException {
            return mPDA3506Manager.OpenCard2(pLogicalNum, nSlotNo);
        }

        @Override
        public int CloseCard2(long pLogicalNum, boolean isSuccess) throws RemoteException {
            return mPDA3506Manager.CloseCard(pLogicalNum, isSuccess);
        }

        @Override
        public int ResetCard2(long pLogicalNum, byte[] pAtr, int[] pAtrLen) throws RemoteException {
            return mPDA3506Manager.ResetCard2(pLogicalNum, pAtr, pAtrLen);
        }

        @Override
        public int CardApdu2(long hReader, byte[] bCommand, int uiCmdLen, byte[] bResponse, int[] uiLen) throws RemoteException {
            return mPDA3506Manager.CardApdu(hReader, bCommand, uiCmdLen, bResponse, uiLen);
        }

        @Override
        public int openCard3(long hReader, int slotNo) throws RemoteException {
            return mPDA3506Manager.OpenCard3(hReader, slotNo);
        }

        @Override
        public byte[] ResetCard3(long hReader, int nCardType, int ndelay) throws RemoteException {
            return mPDA3506Manager.ResetCard3(hReader, nCardType, ndelay);
        }

        @Override
        public byte[] CardApdu3(long hReader, byte[] bCommand, int uiCmdLen) throws RemoteException {
            return mPDA3506Manager.CardApdu(hReader, bCommand, uiCmdLen);
        }

        @Override
        public boolean setGPIO(int gpio, int level) throws RemoteException {
            return mPDA3506Manager.setGPIO(gpio, level);
        }


        @Override
        public void generateSpace() throws RemoteException {
            mPDA3506Manager.sendRAWData(new byte[]{0x0c});
        }

        @Override
        public void printTextAlgin(String text, int typeface, int fontsize, int align) throws RemoteException {
            mPDA3506Manager.printTextAlign(text, typeface, fontsize, align);

        }

        @Override
        public void printBitmap(Bitmap bitmap) throws RemoteException {
            mPDA3506Manager.printBitmap(bitmap);
        }

        @Override
        public void printBitmapAlgin(Bitmap bitmap, int mWidth, int mHeight, int mAlgin) throws RemoteException {
            mPDA3506Manager.printBitmapAlgin(bitmap, mWidth, mHeight, mAlgin);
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

        //-----------------3506add-----------------------------
        @Override
        public boolean checkPrinterAvailable() throws RemoteException {
            return mPDA3506Manager.checkPrinterAvailable();
        }


        @Override
        public boolean setPrinterLanguage(String mLanguage, int type) throws RemoteException {
            return mPDA3506Manager.setPrinterLang(mLanguage, type);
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
     * Created on the thread that builds the service, so with the no-argument Handler constructor
     * results are dispatched on that thread's looper rather than on the serial or collector
     * thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String result = (String) msg.obj;
            dispatchProcessingCompletedCallback(result);
            super.handleMessage(msg);
        }
    };

    /**
     * Started for each read by the serial listener. It polls the fill level until it stops
     * changing, decodes the buffer as UTF-8 and posts the text to mHandler if a result is armed.
     */
    class ThreadGetData extends Thread {

        @Override
        public void run() {
            super.run();
            int i = 0,
                    oldTotalSize = 0,
                    sameTimes = 0;
            // 等待串口数据接收完毕：数据长度连续多次不变或超时后结束
            while (true) {
                // Hard cap of 10000 polls at about 2 ms each, roughly 20 seconds, in case data
                // keeps arriving.
                if (i++ >= 10000) {
                    break;
                }
                // sameTimes is never reset when the size changes, so the loop ends after 52 polls
                // with an unchanged size in total, which is about 104 ms when the data is idle.
                if (oldTotalSize == totalsize) {
                    if (sameTimes++ > 50) {
                        break;
                    }
                } else {
                    oldTotalSize = totalsize;
                }
                SystemClock.sleep(2);

            }
            String str = "";
            // Decoding and resetting share one locked block, so the listener cannot append between
            // reading the bytes and clearing them.
            synchronized (PDA3506AIDLService.this) {
                String btScanData = StringUtility.ByteArrayToString(btScan, btScan.length);
                Log.e("btScanData:", StringUtility.ByteArrayToString(btScan, btScan.length));
                // When the buffer's text form from StringUtility starts with either fixed prefix,
                // the data is discarded and the string below decodes as empty, so no callback is
                // sent.
                if (btScanData.startsWith("05 D1 00 00 01 FF 29")
                        || btScanData.startsWith("04 D0 00 00 FF 2C 00")) {
                    btScan = new byte[500];
                    totalsize = 0;
                }

                try {
                    // Decodes only the filled part, capped at the array length, and trims it, so
                    // padding zeros and surrounding whitespace are not passed on.
                    str = new String(btScan, 0, Math.min(totalsize, btScan.length), "UTF-8");
                    str = str.trim();
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                // Replaces the buffer with a 500-byte array, so after the first read the capacity
                // used by the listener's bounds check is 500 rather than 512.
                btScan = new byte[500];
                totalsize = 0;
            }
            Log.e("PDA3504SDKService", "ThreadGetData:" + str + ",totalsize:" + totalsize);
            if (!str.equals("")) {
                Message msg = mHandler.obtainMessage();
                msg.what = 0;
                msg.obj = str;
                // Only one message is posted per armed request; data that arrives while
                // receverCode is false is decoded and dropped.
                if (receverCode) {
                    mHandler.sendMessage(msg);
                    receverCode = false;
                }
            }
        }
    }

    /**
     * Last battery level seen below 5, kept for the repeat hint triggered by the custom low-power
     * action.
     */
    private int currentPower = 0;
    private boolean lowPower = false;

    /**
     * 广播接收扫描按键点广播
     */
    public class ScreenOnOffReceiver extends BroadcastReceiver {
        private static final String TAG = "ScreenOnOffReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than the listed ones is ignored.
            String action = intent.getAction();
            if (action.equals("com.zkc.keycode")) {
                // Tracing count: at 0 the test fails and count becomes 1; at 1 the test passes,
                // count is reset to 0 and the key code is checked, so scans run on every second
                // broadcast.
                if (count++ > 0) {
                    count = 0;
                    int code = intent.getIntExtra("keyvalue", 0);
                    if (code == 136 || code == 135 || code == 131) {

                        mPDA3506Manager.scan();
                    }
                }
                // Armed on every key broadcast, including those that did not start a scan, so the
                // next settled serial read is delivered.
                receverCode = true;
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // Re-selects module flag 8 and powers the scanner when the screen turns on; screen
                // off and shutdown power it down.
                mPDA3506Manager.setModuleFlag(8);
                mPDA3506Manager.openScan(true);
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                mPDA3506Manager.openScan(false);
            } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                // A missing "level" extra reads as 0 and so counts as low.
                int level = intent.getIntExtra("level", 0);
                if (level < 5) {
                    lowPower = true;
                    currentPower = level;
                    // The dialog is shown from the battery path only once per service instance,
                    // since first is never set back to true; later hints come from the custom
                    // low-power action.
                    if (first) {
                        tip = "电量剩余" + currentPower + "%,将影响设备正常工作，请充电！！！";
                        showDeviceInfoHint(currentPower, tip);
                        first = false;
                    }
                } else {
                    lowPower = false;
                }
            } else if (action.equals("com.torvirel.aidl.lowpower")) {
                showDeviceInfoHint(currentPower, tip);
            } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
                mPDA3506Manager.openScan(false);
            }

        }
    }

    /**
     * Guards the one-time low-battery dialog shown by the receiver.
     */
    private boolean first = true;

    /**
     * app和service断开后会执行
     *
     * @param intent
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Closes the serial port and stops broadcasts once the last client unbinds; returning true
        // lets a later bind go through onRebind, which re-registers the receiver.
        Log.e(TAG, "onUnbind");
        mPDA3506Manager.closeSerialPort();
        unregisterReceiver(mReceiver);
        return true;
    }

    /**
     * app和service断开后再次链接会执行
     *
     * @param intent
     */
    @Override
    public void onRebind(Intent intent) {
        Log.e(TAG, "onRebind");
        registerScreenReceiver();
        super.onRebind(intent);
    }

    /**
     * app绑定服务时会执行
     *
     * @param intent
     */
    @Override
    public IBinder onBind(Intent t) {
        Log.e(TAG, "onBind");
        return mBinder;
    }

    /**
     * service被销毁会执行
     * 清除所有连接队列和清除所有handler事件
     */
    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        // Drops pending result messages (what 0) and kills the callback list so no callbacks run
        // after destruction.
        mHandler.removeMessages(0);
        mCallbacks.kill();
        super.onDestroy();
    }

    //调用dispatchProcessingCompletedCallback通知app扫描完成
    private void dispatchProcessingCompletedCallback(String result) {
        //符合要求的条码返回给app
        ICallBack cb = mCallbacksMap.get(mFlag);
        // A result is delivered only if a callback is mapped to the current mFlag; otherwise it is
        // discarded.
        if (cb != null) {
            // beginBroadcast and finishBroadcast must be paired, so the call in between catches
            // RemoteException, and a dead client cannot skip finishBroadcast.
            mCallbacks.beginBroadcast();

            try {
                cb.onReturnValue(result.getBytes(), result.getBytes().length);
            } catch (RemoteException e) {

            }
            mCallbacks.finishBroadcast();
        }
    }

    ConfirmDialog deviceInfoHintDialog = null;

    /**
     * Builds the dialog lazily, reuses it afterwards and shows it only when it is not already
     * visible, so repeated low-power events update the text at most once per showing.
     */
    public void showDeviceInfoHint(int level, String tip) {
        if (deviceInfoHintDialog == null) {
            deviceInfoHintDialog = new ConfirmDialog(this, new ConfirmDialog.DialogCallBack() {
                public void submit() {
                }

                // 取消
                public void cancel() {
                }
            }, false);
            deviceInfoHintDialog.getWindow().setType(2008);
        }
        if (!deviceInfoHintDialog.isShowing()) {
            deviceInfoHintDialog.setTip(tip);
            deviceInfoHintDialog.show();
        }
    }

    /**
     * Warning text built on the first low-battery reading and reused by the custom low-power
     * action; it stays "" until that first reading.
     */
    String tip = "";

}
