/*
 * Bridges a bound AIDL interface to a PDA3502Manager that drives serial-port printing, scanning
 * and card access, and shows a system-level hint dialog. Many binder methods delegate straight to
 * the manager, while the text print calls first check the low-power and paper state kept by
 * ScreenOnOffReceiver and, when blocked, broadcast an action that the same receiver turns into a
 * dialog. Serial bytes reach the shared btScan buffer through the listener that only
 * registerCallBack installs; a ThreadGetData worker waits for them to settle, and the main-thread
 * Handler passes the first line to the callback stored under the current mFlag. A reply is
 * delivered only after scan() or a keycode broadcast has set receverCode.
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
import com.ixrorex.provider.PDA3502Manager;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * AIDL service for the PDA3502 device.
 */
public class PDA3502AIDLService extends Service {
    private static final String TAG = "PDA3502SDKService";
    /**
     * Holds every registered client callback so that dead binders are dropped; delivery itself
     * uses the mCallbacksMap entry for mFlag, with beginBroadcast and finishBroadcast only
     * bracketing the call.
     */
    final RemoteCallbackList<ICallBack> mCallbacks = new RemoteCallbackList<ICallBack>();
    /**
     * Maps a client flag to its callback and is synchronized because binder threads write it while
     * the main-thread Handler reads it. Registering the same flag twice replaces the map entry but
     * leaves the older callback in mCallbacks.
     */
    private Map<String, ICallBack> mCallbacksMap = Collections.synchronizedMap(new HashMap<String, ICallBack>());
    private PDA3502Manager mPDA3502Manager;
    /**
     * Assembly buffer for one serial reply. Every reset assigns a fresh 512-byte array under the
     * service lock instead of clearing the old one, and the listener drops bytes past 512.
     */
    byte[] btScan = new byte[512];
    /**
     * Number of valid bytes in btScan. It is shared between the serial listener and ThreadGetData,
     * which change it and btScan only while holding the service's lock.
     */
    static volatile int totalsize = 0;
    /**
     * Flag of the client whose callback gets the next reply; the last writer wins, either
     * registerCallBack or sendRAWData.
     */
    private volatile String mFlag = "";
    String printerVersionInfo = "";
    private Timer timer;
    private ScreenOnOffReceiver mReceiver = null;
    /**
     * Set by the battery branch when the level is below 5; while it is true the text print methods
     * refuse to print.
     */
    private boolean lowPower = false;
    /**
     * Last low battery level seen, used in the tip text; it stays at 50 until a low reading
     * arrives.
     */
    private int currentPower = 50;
    /**
     * Lets the battery branch show its dialog only for the first low reading; later low readings
     * only update lowPower and currentPower.
     */
    private boolean first = true;
    /**
     * Text that showDeviceInfoHint displays; the print methods set it before broadcasting the
     * low-power action, and the receiver then shows whatever it holds.
     */
    String tip = "";
    /**
     * Paper state read by the print methods: 0 lets printing through and 1 selects the
     * out-of-paper tip.
     */
    int havePaper = 0;

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate");
        // The manager receives the serial device path and baud rate in its constructor and again
        // through its public fields below.
        mPDA3502Manager = new PDA3502Manager(PDA3502AIDLService.this, "/dev/ttyMT0", 115200);
        mPDA3502Manager.device = "/dev/ttyMT0";
        mPDA3502Manager.baudrate = 115200;
        super.onCreate();
        timer = new Timer();

        // The receiver is registered here and again in onRebind, because onUnbind and
        // onTaskRemoved unregister it.
        registerBroadcast();
    }

    private void sendLowPowerBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.torvirel.aidl.lowpower");
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "onBind");
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        // Drops pending result messages so the Handler does not call into clients after teardown.
        mHandler.removeMessages(0);
        // kill unregisters all callbacks, and later register calls on the list fail.
        mCallbacks.kill();
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(TAG, "onUnbind");
        // The serial port is closed and the module powered off on every unbind; onRebind
        // re-registers only the receiver and does not reopen the port.
        mPDA3502Manager.closeSerialPort();
        mPDA3502Manager.turnOff();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.e(TAG, "onRebind");
        registerBroadcast();
        super.onRebind(intent);
    }

    private void registerBroadcast() {
        // A new receiver instance replaces mReceiver each time, so the previous one has to be
        // unregistered before this runs again.
        mReceiver = new ScreenOnOffReceiver();
        IntentFilter screenStatusIF = new IntentFilter();
        screenStatusIF.addAction(Intent.ACTION_SCREEN_ON);
        screenStatusIF.addAction(Intent.ACTION_SCREEN_OFF);
        screenStatusIF.addAction(Intent.ACTION_SHUTDOWN);
        screenStatusIF.addAction("com.zkc.keycode");
        // ACTION_BATTERY_CHANGED is sticky, so registration delivers the current battery level at
        // once and lowPower is evaluated right away.
        screenStatusIF.addAction(Intent.ACTION_BATTERY_CHANGED); // 充电服务的广播
        screenStatusIF.addAction("com.torvirel.aidl.lowpower");
        screenStatusIF.addAction("com.ixrorex.sdk.nopaper");

        registerReceiver(mReceiver, screenStatusIF);
    }

    /**
     * @description 若是应用 从近期内杀死则需要注销广播接收者
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        Log.e("onTaskRemoved", "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles keycode, screen, shutdown and battery broadcasts plus this service's own low-power
     * and no-paper actions on the main thread, sharing lowPower, currentPower, tip and the dialog
     * with the binder methods.
     */
    public class ScreenOnOffReceiver extends BroadcastReceiver {
        private final static String TAG = "ScreenOnOffReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 按键
            if (action.equals("com.zkc.keycode")) {
                // count alternates between 0 and 1, so only every second keycode broadcast is
                // examined: the first moves count to 1, the second resets it to 0 and may start a
                // scan.
                if (count++ > 0) {
                    count = 0;
                    int keyValue = intent.getIntExtra("keyvalue", 0);
                    // Only these three key values start a scan; any other value, including 0 for a
                    // missing extra, is ignored.
                    if (keyValue == 136
                            || keyValue == 135
                            || keyValue == 131) {
                        mPDA3502Manager.scan();
                    }
                }
                // Set on every keycode broadcast, even a skipped one, so the next assembled serial
                // reply is passed to the client.
                receverCode = true;
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                mPDA3502Manager.setModuleFlag(8);
                // 息屏
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                //灭屏后关闭扫描功能
                mPDA3502Manager.openScan(false);
            } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                // A missing level extra reads as 0 and counts as low. Example: level 3 sets
                // lowPower, stores 3 in currentPower and, on the first such reading only, shows
                // the tip with 3%.
                int level = intent.getIntExtra("level", 0);
                if (level < 5) {
                    lowPower = true;
                    currentPower = level;
                    if (first) {
                        tip = "电量剩余" + currentPower + "%,将影响设备正常工作，请充电！！！";
                        showDeviceInfoHint(currentPower, tip);
                        first = false;
                    }
                } else {
                    // Recovering to 5 or more clears lowPower but leaves first false, so a later
                    // drop does not show the dialog again from this branch.
                    lowPower = false;
                }

            } else if (action.equals("com.torvirel.aidl.lowpower")) {
                // Sent by the print methods after they set tip, so the dialog is shown here on the
                // main thread rather than on the binder thread that ran the print call.
                showDeviceInfoHint(currentPower, tip);
            } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
                mPDA3502Manager.openScan(false);
            } else if (action.equals("com.ixrorex.sdk.nopaper")) {//缺纸
                // Sets the out-of-paper tip and shows it; havePaper is not changed by this branch.
                tip = "打印机缺纸，请检查";
                noPaperHint = false;
                showDeviceInfoHint(currentPower, tip);
            }
        }
    }

    /**
     * Toggle the keycode branch uses to act on every second broadcast.
     */
    private int count = 0;

    private final IZKCService.Stub mBinder = new IZKCService.Stub() {
        @Override
        public boolean setModuleFlag(int module) throws RemoteException {
            mPDA3502Manager.setModuleFlag(module);
            // Returns false whatever the manager did with the flag.
            return false;
        }

        @Override
        public void registerCallBack(String flag, ICallBack cb) throws RemoteException {
            // Makes this flag the target of the next reply, then installs the serial listener
            // again.
            mFlag = flag;
            mCallbacks.register(cb);
            mCallbacksMap.put(flag, cb);
            dispatchCallback();
        }

        @Override
        public void unregisterCallBack(String flag, ICallBack cb) throws RemoteException {
            // Removes the map entry by flag, so if another client registered the same flag later,
            // its entry is the one removed.
            mCallbacks.unregister(cb);
            mCallbacksMap.remove(flag);
        }

        @Override
        public void getFirmwareVersion() throws RemoteException {

        }

        @Override
        public String getServiceVersion() throws RemoteException {
            return VersionUtil.getVersionName(PDA3502AIDLService.this);
        }

        @Override
        public void printerInit() throws RemoteException {
            mPDA3502Manager.printerInit();
        }

        @Override
        public String getPrinterStatus() throws RemoteException {
            // Only the paper flag adds text; when nothing was appended the normal string is
            // returned. Example: paper 1 gives the no-paper text followed by "/".
            StringBuilder result = new StringBuilder();
            PrinterInfo piInfo = mPDA3502Manager.getPrinterInfo();
            if (piInfo.getPaper() == 1) {
                result.append(getString(R.string.printer_nopaper) + "/");
            }
            if (piInfo.getVoltage() == 1) {
            }
            if (result.length() == 0) {
                result.append(getString(R.string.normal));
            }
            return result.toString();
        }

        @Override
        public void printerSelfChecking() throws RemoteException {
            mPDA3502Manager.printerSelfChecking();
        }

        @Override
        public void sendRAWData(String flag, byte[] data) throws RemoteException {
            // Routing and the buffer reset happen before sending, so any reply is collected from
            // offset 0 and routed to this caller's flag.
            mFlag = flag;
            synchronized (PDA3502AIDLService.this) {
                btScan = new byte[512];
                totalsize = 0;
            }
            mPDA3502Manager.sendRAWData(data);
        }

        @Override
        public void setAlignment(int alignment) throws RemoteException {
            mPDA3502Manager.setAlignment(alignment);
        }

        @Override
        public void setTypeface(int typeface) throws RemoteException {
            mPDA3502Manager.setTypeface(typeface);
        }

        @Override
        public void setFontSize(int fontsize) throws RemoteException {
            mPDA3502Manager.setFontSize(fontsize);
        }

        @Override
        public void printGBKText(String gbkData) throws RemoteException {
            // Clears the previous tip so that the branches below decide which message the
            // low-power broadcast shows.
            tip = "";
            // Text reaches the printer only when power is not low and havePaper is 0; otherwise
            // nothing is printed and the hint dialog is requested.
            if (!lowPower && havePaper == 0) {
                //打印机缺纸时，将不打印发送给打印机的内容
                mPDA3502Manager.printGBKText(gbkData);
            } else {
                // The paper tip takes precedence when paper and battery are both a problem.
                if (havePaper == 1) {
                    tip = "纸槽没有纸，请准备好打印纸！！！";
                    sendLowPowerBroadcast();
                } else if (lowPower) {
                    tip = "电量剩余" + currentPower + "%,将影响设备正常工作，请充电！！！";
                    sendLowPowerBroadcast();
                }
                // In this branch an empty tip means havePaper is neither 0 nor 1 while power is
                // fine; the broadcast is still sent and the receiver shows the empty tip.
                if (TextUtils.isEmpty(tip)) {
                    sendLowPowerBroadcast();
                }
            }
        }

        @Override
        public void printUnicodeText(String gbkData) throws RemoteException {
            // Same gating and tips as printGBKText; only the manager call differs.
            tip = "";
            if (!lowPower && havePaper == 0) {
                //打印机缺纸时，将不打印发送给打印机的内容
                mPDA3502Manager.printUnicodeText(gbkData);
            } else {
                if (havePaper == 1) {
                    tip = "纸槽没有纸，请准备好打印纸！！！";
                    sendLowPowerBroadcast();
                } else if (lowPower) {
                    tip = "电量剩余" + currentPower + "%,将影响设备正常工作，请充电！！！";
                    sendLowPowerBroadcast();
                }
                if (TextUtils.isEmpty(tip)) {
                    sendLowPowerBroadcast();
                }
            }
        }

        @Override
        public void printTextWithFont(String text, int type, int size) throws RemoteException {
            // Same gating and tips as printGBKText, with the font type and size passed through.
            tip = "";
            if (!lowPower && havePaper == 0) {
                //打印机缺纸时，将不打印发送给打印机的内容
                mPDA3502Manager.printTextWithFont(text, type, size);
            } else {
                if (havePaper == 1) {
                    tip = "纸槽没有纸，请准备好打印纸！！！";
                    sendLowPowerBroadcast();
                } else if (lowPower) {
                    tip = "电量剩余" + currentPower + "%,将影响设备正常工作，请充电！！！";
                    sendLowPowerBroadcast();
                }
                if (TextUtils.isEmpty(tip)) {
                    sendLowPowerBroadcast();
                }
            }
        }

        @Override
        public void printColumnsText(String[] colsTextArr, int[] colsWidthArr, int[] colsAlign) throws RemoteException {
            // Column printing, like the other plain delegations, skips the power and paper checks.
            mPDA3502Manager.printColumnsText(colsTextArr, colsWidthArr, colsAlign);
        }

        @Override
        public Bitmap createBarCode(String data, int format, int width, int height, boolean appendStr) throws RemoteException {
            return mPDA3502Manager.createBarCode(PDA3502AIDLService.this, data, format, width, height, appendStr);
        }

        @Override
        public Bitmap createQRCode(String data, int width, int height) throws RemoteException {
            return mPDA3502Manager.createQRCode(data, width, height);
        }

        @Override
        public void openBackLight(int flag) throws RemoteException {
        }

        @Override
        public boolean showRGB565Image(Bitmap image) throws RemoteException {
            // Display calls of this kind return false without reaching the manager.
            return false;
        }

        @Override
        public boolean showRGB565ImageLocation(Bitmap image, int x, int y, int width, int height) throws RemoteException {
            return false;
        }

        @Override
        public boolean updateLogo(Bitmap image) throws RemoteException {
            return false;
        }

        @Override
        public boolean showDotImage(int backColor, int foreColor, Bitmap image) throws RemoteException {
            return false;
        }

        @Override
        public boolean showRGB565ImageCenter(Bitmap image) throws RemoteException {
            return false;
        }

        @Override
        public int openCard(int type) throws RemoteException {
            return mPDA3502Manager.OpenCard(type);
        }

        @Override
        public int CloseCard() throws RemoteException {
            return mPDA3502Manager.CloseCard();
        }

        @Override
        public byte[] ResetCard(int type) throws RemoteException {
            return mPDA3502Manager.ResetCard(type);
        }

        @Override
        public byte[] CardApdu(byte[] cmd) throws RemoteException {
            return mPDA3502Manager.CardApdu(cmd);
        }

        @Override
        public void printTextAlgin(String text, int type, int size, int align) throws RemoteException {
            mPDA3502Manager.printTextAlign(text, type, size, align);
        }

        @Override
        public void printBitmap(Bitmap bitmap) throws RemoteException {
            mPDA3502Manager.printBitmap(bitmap);
        }

        @Override
        public void printBitmapAlgin(Bitmap bitmap, int width, int height, int align) throws RemoteException {
            mPDA3502Manager.printBitmapAlgin(bitmap, width, height, align);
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
            return mPDA3502Manager.checkPrinterAvailable();
        }


        @Override
        public void stopRunningTask() throws RemoteException {

        }

        @Override
        public boolean isTaskRunning() throws RemoteException {
            return false;
        }

        @Override
        public boolean setPrinterLanguage(String lang, int langCode) throws RemoteException {
            return false;
        }

        // Installs a listener on the manager's serial port that appends incoming chunks to btScan
        // under the service lock.
        private void dispatchCallback() {
            mPDA3502Manager.mSerialPort.setOnserialportDataReceived(new SerialPortDataReceived() {
                @Override
                public void onDataReceivedListener(byte[] buffer, int size) {
                    synchronized (PDA3502AIDLService.this) {
                        byte[] target = btScan;
                        // The clamps keep the copy inside the buffer: with totalsize 500 and a
                        // 30-byte chunk, offset is 500 and length 12, totalsize becomes 512, and
                        // later chunks copy 0 bytes until a reset.
                        int offset = Math.min(Math.max(totalsize, 0), target.length);
                        int length = Math.max(0, Math.min(Math.min(size, buffer.length), target.length - offset));
                        System.arraycopy(buffer, 0, target, offset, length);
                        // A size of zero marks the first chunk after a reset, so a collector
                        // thread starts then; totalsize is updated afterwards under the same lock.
                        if (totalsize == 0) {
                            new ThreadGetData().start();
                        }
                        totalsize = offset + length;
                    }
                }
            });
        }

        @Override
        public void openScan(boolean open) throws RemoteException {
            mPDA3502Manager.openScan(open);
        }

        @Override
        public void dataAppendEnter(boolean pending) throws RemoteException {

        }

        @Override
        public void appendRingTone(boolean pending) throws RemoteException {

        }

        @Override
        public void continueScan(boolean open) throws RemoteException {
            mPDA3502Manager.continueScan(open);
        }

        @Override
        public void scanRepeatHint(boolean sound) throws RemoteException {
        }

        @Override
        public void recoveryFactorySet(boolean bflag) throws RemoteException {
        }

        @Override
        public byte[] sendCommand(byte[] command) throws RemoteException {
            return null;
        }

        @Override
        public boolean isScanning() throws RemoteException {
            return false;
        }

        @Override
        public void scan() throws RemoteException {
            synchronized (PDA3502AIDLService.this) {
                // Clears the buffer before triggering so the result starts at offset 0, and sets
                // receverCode so ThreadGetData hands the result to the client.
                btScan = new byte[512];
                totalsize = 0;
            }
            mPDA3502Manager.scan();
            receverCode = true;
        }

        @Override
        public int openCard2(int[] fd, int slot) throws RemoteException {
            return mPDA3502Manager.OpenCard2(fd, slot);
        }

        @Override
        public int CloseCard2(long fd, boolean stop) throws RemoteException {
            return mPDA3502Manager.CloseCard(fd, stop);
        }

        @Override
        public int ResetCard2(long fd, byte[] atr, int[] atrLen) throws RemoteException {
            return mPDA3502Manager.ResetCard2(fd, atr, atrLen);
        }

        @Override
        public int CardApdu2(long fd, byte[] apdu, int apduLen, byte[] response, int[] rsvLen) throws RemoteException {
            return mPDA3502Manager.CardApdu(fd, apdu, apduLen, response, rsvLen);
        }

        @Override
        public int openCard3(long fd, int slot) throws RemoteException {
            return mPDA3502Manager.OpenCard3(fd, slot);
        }

        @Override
        public byte[] ResetCard3(long fd, int slot, int type) throws RemoteException {
            return mPDA3502Manager.ResetCard3(fd, slot, type);
        }

        @Override
        public byte[] CardApdu3(long fd, byte[] apdu, int apduLength) throws RemoteException {
            return mPDA3502Manager.CardApdu(fd, apdu, apduLength);
        }

        @Override
        public boolean setGPIO(int value, int status) throws RemoteException {
            return mPDA3502Manager.setGPIO(value, status);
        }

        @Override
        public int Open() throws RemoteException {
            return mPDA3502Manager.Open();
        }

        @Override
        public int Close(long fd) throws RemoteException {
            return mPDA3502Manager.Close(fd);
        }

        @Override
        public void generateSpace() throws RemoteException {
            // Sends this single byte as raw data without changing mFlag or the buffer.
            mPDA3502Manager.sendRAWData(new byte[]{0x0c});
        }

        @Override
        public int getDeviceModel() throws RemoteException {
            // Fixed model number, not a value read from the device.
            return 3502;
        }

        @Override
        public String getIdentifyInfo() throws RemoteException {
            return mPDA3502Manager.getIdentifyInfo();
        }

        @Override
        public boolean printImageGray(Bitmap image) throws RemoteException {
            return false;
        }

        @Override
        public boolean printRasterImage(Bitmap rasterImage) throws RemoteException {
            return false;
        }

        @Override
        public boolean printUnicode_1F30(String textStr) throws RemoteException {
            return false;
        }

        @Override
        public String getFirmwareVersion1() throws RemoteException {
            // Falls back to the second firmware query when the first returns null or empty, then
            // keeps the answer only if it contains "Printer". Example: "Printer V2" is returned as
            // is, and "V2" becomes "".
            printerVersionInfo = mPDA3502Manager.getFirmwareVersion1();
            if (TextUtils.isEmpty(printerVersionInfo)) {
                printerVersionInfo = mPDA3502Manager.getFirmwareVersion2();
            }
            if (!TextUtils.isEmpty(printerVersionInfo) && !printerVersionInfo.contains("Printer")) {
                printerVersionInfo = "";
            }
            return printerVersionInfo;
        }

        @Override
        public String getFirmwareVersion2() throws RemoteException {
            return mPDA3502Manager.getFirmwareVersion2();
        }

        @Override
        public boolean printBarCode(String code) throws RemoteException {
            return false;
        }

        @Override
        public boolean printQrCode(String msg) throws RemoteException {
            return false;
        }

        @Override
        public boolean turnOn() throws RemoteException {
            return mPDA3502Manager.turnOn();
        }

        @Override
        public boolean turnOff() throws RemoteException {
            return mPDA3502Manager.turnOff();
        }

        @Override
        public Bitmap getHeader() throws RemoteException {
            return mPDA3502Manager.getHeader();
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
     * Sends msg, as bytes in the default charset, to the callback stored for the current mFlag;
     * with no callback for that flag the message is dropped, and a RemoteException is swallowed.
     */
    private void dispatchProcessingCompletedCallback(String msg) {
        ICallBack icb = mCallbacksMap.get(mFlag);
        if (icb != null) {
            mCallbacks.beginBroadcast();
            try {
                icb.onReturnValue(msg.getBytes(), msg.getBytes().length);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing the
                // dead listener.
            }
            mCallbacks.finishBroadcast();
        }
    }

    boolean noPaperHint = true;

    ConfirmDialog deviceInfoHintDialog = null;

    /**
     * Creates one dialog lazily and reuses it; while it is showing, new messages are ignored and
     * the earlier text stays visible.
     */
    public void showDeviceInfoHint(final int powerValue, final String msg) {
        if (deviceInfoHintDialog == null) {
            deviceInfoHintDialog = new ConfirmDialog(this, new ConfirmDialog.DialogCallBack() {
                @Override
                public void submit() {
                }

                @Override
                public void cancel() {
                }
            }, false);
            deviceInfoHintDialog.getWindow().setType(2008);
        }
        if (!deviceInfoHintDialog.isShowing()) {
            deviceInfoHintDialog.setTip(msg);
            deviceInfoHintDialog.show();
        }
    }

    /**
     * Built while the service is constructed on the main thread, so client callbacks run there;
     * what 0 is the message ThreadGetData posts and onDestroy removes.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dispatchProcessingCompletedCallback((String) msg.obj);
            super.handleMessage(msg);
        }
    };

    /**
     * Collects one reply: it waits for the byte count to stop growing, decodes and resets the
     * buffer, and posts the first line to mHandler.
     */
    class ThreadGetData extends Thread {

        @Override
        public void run() {
            super.run();
            int index = 0;
            int tempSize = 0;
            int waitTimes = 0;
            // Wait until the received size stays unchanged long enough
            while (index++ < 10000) {
                // waitTimes counts every poll whose size matched the previous one and is not reset
                // when data arrives, so the loop ends after 102 such polls, about half a second of
                // 5 ms sleeps, or after 10000 polls at most.
                if (tempSize == totalsize) {
                    if (waitTimes++ > 100) {
                        break;
                    }
                } else {
                    tempSize = totalsize;
                }
                SystemClock.sleep(5);
            }
            String s = "";
            // Decoding and the reset share the listener's lock, so no chunk can land between
            // reading totalsize and clearing it.
            synchronized (PDA3502AIDLService.this) {
                try {
                    // The bytes are decoded as UTF-8, and trim strips leading and trailing
                    // whitespace and control characters.
                    s = new String(btScan, 0, totalsize, "UTF-8");
                    s = s.trim();

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                btScan = new byte[512];
                totalsize = 0;
            }
            String scanValue = s;
            // Only the first CRLF-separated line is delivered. Example: "ABC123\r\nOK" yields
            // "ABC123".
            String[] scanIndex = scanValue.split("\r\n");
            Log.e("PDA3502SDKService", "ThreadGetData1:" + scanIndex[0] + ",totalsize:" + totalsize);
            String mScanData = scanIndex[0];
            if (!s.equals("")) {
                Message msg = mHandler.obtainMessage();
                msg.what = 0;
                msg.obj = mScanData.replace("\r\n", "");
                // receverCode lets one trigger deliver at most one reply; a reply that arrives
                // while it is false is decoded and discarded.
                if (receverCode) {
                    mHandler.sendMessage(msg);
                    receverCode = false;
                }
            }
        }
    }

    /**
     * Delivery gate set by scan() and keycode broadcasts and cleared by ThreadGetData once it
     * posts a result.
     */
    private boolean receverCode = false;
}
