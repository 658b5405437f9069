/*
 * An Android bound service that exposes an AIDL binder and passes printer, smart-card, GPIO and
 * scan requests to a PDA3505Manager driving a serial port. Scan bytes come in through a serial
 * listener that is installed when a client registers a callback. They collect in a shared 500-byte
 * buffer guarded by the service's own monitor. The first chunk of a burst starts a ThreadGetData,
 * which waits for input to go quiet, decodes the bytes as UTF-8 and posts the text to a Handler
 * that broadcasts it to the registered callbacks. A receiver registered in onCreate reacts to
 * screen, shutdown, battery and key-code broadcasts, and every manager-backed binder call depends
 * on onCreate having built the manager.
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
import com.ixrorex.provider.PDA3505Manager;
import com.ixrorex.utils.StringUtility;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PDA3505AIDLService extends Service {
	private static final String TAG = "PDA3505SDKService";
	private PDA3505Manager mPDA3505Manager;
	/**
	 * Scan results are broadcast through this list. Registering several callbacks keeps all of
	 * them here, even when they share a flag.
	 */
	final RemoteCallbackList<ICallBack> mCallbacks = new RemoteCallbackList<ICallBack>();
	/**
	 * Only registerCallBack and unregisterCallBack touch this map; dispatching results goes
	 * through mCallbacks, not through it.
	 */
	private Map<String, ICallBack> mCallbacksMap = Collections.synchronizedMap(new HashMap<String, ICallBack>());
	/**
	 * Holds at most 500 bytes per scan, and the listener drops anything past that. The buffer is
	 * reset by replacing the array, always while holding the service monitor.
	 */
	byte[] btScan = new byte[500];
	/**
	 * Counts the valid bytes in btScan. It is volatile because ThreadGetData polls it without the
	 * lock while it waits for input to stop.
	 */
	static volatile int totalsize = 0;
	private String mFlag = "";
	private boolean isAddEnter = true;
	private boolean isAddRingTone = false;
	private boolean isAddVibrate = false;
	private boolean isRepeatScan = true;
	/**
	 * Set only through setModuleFlag. When it is 0, ThreadGetData decodes a scan but never
	 * delivers it.
	 */
	private int currentMode = 0; // 当前使用模式
	String printerVersionInfo = "";
	ScreenOnOffReceiver mReceiver = null;
	private boolean lowPower = false; // 低电量
	/**
	 * Toggles on each key-code broadcast, so only every second broadcast is acted on.
	 */
	private int count = 0;
	private int currentPower = 0;
	/**
	 * Limits the automatic low-battery dialog to the first low reading in the life of this service
	 * instance.
	 */
	private boolean first = true;

	/**
	 * Stays empty until the first low-battery reading builds the warning. A lowpower broadcast
	 * before that shows an empty tip.
	 */
	String tip = "";

	private boolean receverCode = false;
	private final IZKCService.Stub mBinder = new IZKCService.Stub() {

		@Override
		public boolean setModuleFlag(int module) throws RemoteException {
			// The mode is stored here so ThreadGetData can gate delivery, then forwarded to the
			// device. The result is false whatever the device does.
			currentMode = module;
			mPDA3505Manager.setModuleFlag(module);
			return false;
		}

		@Override
		public void registerCallBack(String flag, ICallBack callback)
				throws RemoteException {
			// The latest registration overwrites mFlag. dispatchCallback runs again on every
			// registration and sets the serial listener each time.
			mFlag = flag;
			mCallbacks.register(callback);
			mCallbacksMap.put(flag, callback);
			dispatchCallback();
		}

		@Override
		public void unregisterCallBack(String flag, ICallBack callback)
				throws RemoteException {
			mCallbacks.unregister(callback);
			mCallbacksMap.remove(flag);
		}

		@Override
		public void scanRepeatHint(boolean state) throws RemoteException {

		}

		@Override
		public void continueScan(boolean state) throws RemoteException {

		}

		@Override
		public void appendRingTone(boolean state) throws RemoteException {

		}

		@Override
		public void dataAppendEnter(boolean state) throws RemoteException {
			isAddEnter = state;
		}

		@Override
		public void stopRunningTask() throws RemoteException {

		}

		@Override
		public boolean isTaskRunning() throws RemoteException {
			return false;
		}

		@Override
		public boolean isScanning() throws RemoteException {
			return false;
		}

		@Override
		public void recoveryFactorySet(boolean state) throws RemoteException {

		}

		@Override
		public void scan() throws RemoteException {
			synchronized (PDA3505AIDLService.this) {
				// Clears the buffer before triggering the scanner, so the new scan's bytes start
				// at offset 0. The lock keeps the listener from writing mid-reset.
				btScan = new byte[500];
				totalsize = 0;
			}
			mPDA3505Manager.scan();
			receverCode = true;
		}

		@Override
		public void openScan(boolean state) throws RemoteException {

		}

		@Override
		public byte[] sendCommand(byte[] buffer) throws RemoteException {
			return null;
		}

		@Override
		public void getFirmwareVersion() throws RemoteException {

		}

		// PDA3505供外部应用查询版本号
		@Override
		public String getServiceVersion() throws RemoteException {
			return VersionUtil.getVersionName(PDA3505AIDLService.this);
		}

		@Override
		public void printerInit() throws RemoteException {
			mPDA3505Manager.printerInit();
		}

		@Override
		public String getPrinterStatus() throws RemoteException {
			String address = "";
			PrinterInfo piInfo = mPDA3505Manager.getPrinterInfo();
			// Each raised flag appends a resource string and a slash. Printing with no paper gives
			// "printing/no paper/", keeping the trailing slash. The voltage flag adds nothing.
			if (piInfo.getState() == 1) {
				address += getString(R.string.printer_printing) + "/";
			}
			if (piInfo.getPaper() == 1) {
				address += getString(R.string.printer_nopaper) + "/";
			}
			if (piInfo.getTemperature() == 1) {
				address += getString(R.string.printer_hightemperature) + "/";
			}
			if (piInfo.getVoltage() == 1) {
			}
			// No flag raised means the plain normal string is returned instead of an empty one.
			if (address.length() == 0) {
				address = getString(R.string.normal);
			}
			return address;
		}

		@Override
		public void printerSelfChecking() throws RemoteException {
			mPDA3505Manager.printerSelfChecking();
		}

		@Override
		public void sendRAWData(String flag, byte[] data)
				throws RemoteException {
			// The flag argument is ignored. The scan buffer is cleared so any bytes received after
			// this command begin at offset 0.
			synchronized (PDA3505AIDLService.this) {
				btScan = new byte[500];
				totalsize = 0;
			}
			mPDA3505Manager.sendRAWData(data);
		}

		@Override
		public void setAlignment(int alignment) throws RemoteException {
			mPDA3505Manager.setAlignment(alignment);
		}

		@Override
		public void setTypeface(int typeface) throws RemoteException {
			mPDA3505Manager.setTypeface(typeface);
		}

		@Override
		public void setFontSize(int fontsize) throws RemoteException {
			mPDA3505Manager.setFontSize(fontsize);
		}

		@Override
		public void printGBKText(String text) throws RemoteException {
			mPDA3505Manager.printGBKText(text);
		}

		@Override
		public void printUnicodeText(String text) throws RemoteException {
			mPDA3505Manager.printUnicodeText(text);
		}

		@Override
		public void printTextWithFont(String text, int fontsize, int typeface)
				throws RemoteException {
			mPDA3505Manager.printTextWithFont(text, fontsize, typeface);
		}

		@Override
		public void printTextAlgin(String text, int fontsize, int typeface,
				int alginStyle) throws RemoteException {
			mPDA3505Manager.printTextAlign(text, fontsize, typeface, alginStyle);
		}

		@Override
		public void printColumnsText(String[] colsTextArr, int[] colsWidthArr,
				int[] colsAlign) throws RemoteException {
			mPDA3505Manager.printColumnsText(colsTextArr, colsWidthArr,
					colsAlign);
		}

		@Override
		public void printBitmap(Bitmap data) throws RemoteException {
			mPDA3505Manager.printBitmap(data);
		}

		@Override
		public void printBitmapAlgin(Bitmap image, int width, int height,
				int algin) throws RemoteException {
			mPDA3505Manager.printBitmapAlgin(image, width, height, algin);
		}

		@Override
		public Bitmap createBarCode(String content, int type, int width,
				int height, boolean isPrint) throws RemoteException {
			return mPDA3505Manager.createBarCode(PDA3505AIDLService.this,
					content, type, width, height, isPrint);
		}

		@Override
		public Bitmap createQRCode(String content, int size, int margin)
				throws RemoteException {
			return mPDA3505Manager.createQRCode(content, size, margin);
		}

		@Override
		public boolean showRGB565Image(Bitmap bitmap) throws RemoteException {
			return false;
		}

		// The card methods pass arguments and results straight through; return codes and array
		// contents come from the manager.
		@Override
		public int openCard(int carPositin) throws RemoteException {
			return mPDA3505Manager.OpenCard(carPositin);
		}

		@Override
		public int CloseCard() throws RemoteException {
			return mPDA3505Manager.CloseCard();
		}

		@Override
		public byte[] ResetCard(int vcc) throws RemoteException {
			return mPDA3505Manager.ResetCard(vcc);
		}

		@Override
		public byte[] CardApdu(byte[] cmds) throws RemoteException {
			return mPDA3505Manager.CardApdu(cmds);
		}

		@Override
		public void openBackLight(int btFlg) throws RemoteException {

		}

		@Override
		public boolean showRGB565ImageLocation(Bitmap bitmap, int x,
				int y, int width, int height) throws RemoteException {
			return false;
		}

		@Override
		public boolean updateLogo(Bitmap bitmap) throws RemoteException {
			return false;
		}

		@Override
		public int CardApdu2(long fd, byte[] cmds, int dataLen, byte[] respone,
				int[] responeLen) throws RemoteException {
			return mPDA3505Manager.CardApdu(fd, cmds, dataLen, respone,
					responeLen);
		}

		@Override
		public int CloseCard2(long fd, boolean power) throws RemoteException {
			return mPDA3505Manager.CloseCard(fd, power);
		}

		@Override
		public int ResetCard2(long fd, byte[] atrString, int[] atrLen)
				throws RemoteException {
			return mPDA3505Manager.ResetCard2(fd, atrString, atrLen);
		}

		@Override
		public int openCard2(int[] fd, int ctype) throws RemoteException {
			return mPDA3505Manager.OpenCard2(fd, ctype);
		}

		@Override
		public boolean showDotImage(int backColor, int foreColor, Bitmap bitmap)
				throws RemoteException {
			return false;
		}

		@Override
		public boolean updateLogoByPath(String path) throws RemoteException {
			return false;
		}

		@Override
		public byte[] CardApdu3(long fd, byte[] cmds, int dataLen)
				throws RemoteException {
			return (mPDA3505Manager.CardApdu(fd, cmds, dataLen));
		}

		@Override
		public int openCard3(long fd, int slotno) throws RemoteException {
			return mPDA3505Manager.OpenCard3(fd, slotno);
		}

		@Override
		public byte[] ResetCard3(long fd, int slotno, int power)
				throws RemoteException {
			return mPDA3505Manager.ResetCard3(fd, slotno, power);
		}

		@Override
		public boolean checkPrinterAvailable() throws RemoteException {
			return mPDA3505Manager.checkPrinterAvailable();
		}

		@Override
		public boolean setPrinterLanguage(String lang, int langCode)
				throws RemoteException {
			return false;
		}

		@Override
		public int Open() throws RemoteException {
			return mPDA3505Manager.Open();
		}

		@Override
		public int Close(long fd) throws RemoteException {
			return mPDA3505Manager.Close(fd);
		}

		@Override
		public int getDeviceModel() throws RemoteException {
			// A fixed model number; no device is queried.
			return 3505;
		}

		@Override
		public void generateSpace() throws RemoteException {
			// Sends a one-byte command by the raw path. Unlike sendRAWData, this does not clear
			// the scan buffer.
			byte[] cmd = new byte[1];
			cmd[0] = 0x0c;
			mPDA3505Manager.sendRAWData(cmd);
		}

		@Override
		public boolean setGPIO(int io, int status) throws RemoteException {
			return mPDA3505Manager.setGPIO(io, status);
		}

		// The listener runs on the serial port's delivery thread and shares btScan and totalsize
		// with scan(), sendRAWData() and ThreadGetData.
		private void dispatchCallback() {
			mPDA3505Manager.mSerialPort
					.setOnserialportDataReceived(new SerialPortDataReceived() {
						@Override
						public void onDataReceivedListener(byte[] buffer,
								int size) {
							Log.e("data=====>>", "" + size);
							synchronized (PDA3505AIDLService.this) {
								byte[] target = btScan;
								int offset = totalsize;
								// A null chunk or a full buffer is dropped. With offset 500 in a
								// 500-byte array, the chunk returns unread.
								if (buffer == null || offset < 0
										|| offset >= target.length) {
									return;
								}
								// Copies no more than the reported size, the chunk length or the
								// room left. At offset 480 with a 64-byte chunk, 20 bytes are kept
								// and 44 are lost.
								int length = Math.min(size, Math.min(
										buffer.length, target.length - offset));
								if (length <= 0) {
									return;
								}
								System.arraycopy(buffer, 0, target, offset,
										length);
								// Starts a collector only for the first chunk after a reset,
								// before totalsize grows, so each burst gets one thread.
								if (totalsize == 0) {
									new ThreadGetData().start();
								}
								totalsize += length;
							}
						}
					});
		}

		@Override
		public String getIdentifyInfo() throws RemoteException {
			return null;
		}

		@Override
		public boolean printImageGray(Bitmap bitmap) throws RemoteException {
			return false;
		}

		@Override
		public String getFirmwareVersion1() throws RemoteException {
			// Falls back to the second version query when the first gives nothing. Any non-empty
			// text without "Printer" becomes "", so the result is null, empty, or contains
			// "Printer". The value is also cached in printerVersionInfo.
			printerVersionInfo = mPDA3505Manager.getFirmwareVersion1();
			if (TextUtils.isEmpty(printerVersionInfo)) {
				printerVersionInfo = mPDA3505Manager.getFirmwareVersion2();
			}
			if (!TextUtils.isEmpty(printerVersionInfo)
					&& !printerVersionInfo.contains("Printer")) {
				printerVersionInfo = "";
			}
			return printerVersionInfo;
		}

		@Override
		public String getFirmwareVersion2() throws RemoteException {
			return mPDA3505Manager.getFirmwareVersion2();
		}

		@Override
		public boolean printRasterImage(Bitmap bitmap) throws RemoteException {
			return false;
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
		public boolean showRGB565ImageByPath(String bitmaPath)
				throws RemoteException {
			BitmapFactory.decodeFile(bitmaPath);
			return false;
		}

		@Override
		public boolean showRGB565ImageCenter(Bitmap bitmap)
				throws RemoteException {
			return false;
		}

		@Override
		public boolean printUnicode_1F30(String textStr) throws RemoteException {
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

	@Override
	public void onCreate() {
		Log.e(TAG, "onCreate");
		// Opens the fixed serial device at 115200 baud. The same values are then also written to
		// the manager's public fields.
		mPDA3505Manager = new PDA3505Manager(this, "/dev/ttyMT0", 115200);// 连串口
		mPDA3505Manager.device = "/dev/ttyMT0";
		mPDA3505Manager.baudrate = 115200;
		super.onCreate();
		mReceiver = new ScreenOnOffReceiver();
		// 注册广播接收者
		// 注册屏幕唤醒时的广播
		IntentFilter screenStatusIF = new IntentFilter();
		screenStatusIF.addAction(Intent.ACTION_SCREEN_ON);
		screenStatusIF.addAction(Intent.ACTION_SCREEN_OFF);
		screenStatusIF.addAction(Intent.ACTION_SHUTDOWN);
		screenStatusIF.addAction("com.zkc.keycode");
		screenStatusIF.addAction("com.torvirel.aidl.lowpower");
		screenStatusIF.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mReceiver, screenStatusIF);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.e(TAG, "onBind");
		return mBinder;
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy");
		// Drops queued result messages so none is dispatched after the callback list is killed.
		mHandler.removeMessages(0);
		mCallbacks.kill();
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.e(TAG, "onUnbind");
		// Closes the serial port and unregisters the receiver each time the last client unbinds.
		// onRebind repeats neither step in reverse.
		mPDA3505Manager.closeSerialPort();
		unregisterReceiver(mReceiver);
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		Log.e(TAG, "onRebind");
		super.onRebind(intent);
	}

	/**
	 * beginBroadcast must always be matched by finishBroadcast. The result goes out as bytes in
	 * the platform default charset, with its byte length.
	 */
	private void dispatchProcessingCompletedCallback(String result) {
		int n = mCallbacks.beginBroadcast();
		for (int i = 0; i < n; i++) {
			try {
				// A dead client throws RemoteException here. It is skipped and the loop goes on to
				// the rest.
				mCallbacks.getBroadcastItem(i).onReturnValue(result.getBytes(), result.getBytes().length);
			} catch (RemoteException e) {
				// The RemoteCallbackList will take care of removing
				// the dead object for us.
			}
		}
		mCallbacks.finishBroadcast();
	}

	/**
	 * Built when the service is constructed, so results reach the callbacks on that thread's
	 * looper and not on ThreadGetData.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String result = (String) msg.obj;
			result = initScanSet(result);
			dispatchProcessingCompletedCallback(result);
			super.handleMessage(msg);
		}
	};

	// 设置扫描的属性
	protected String initScanSet(String result) {
		// None of the option branches changes the text, so the result comes back as it was passed
		// in.
		String returnStr = result;

		if (isAddEnter) {
		}
		if (isAddRingTone) {
		}
		if (isAddVibrate) {

		}
		if (isRepeatScan) {
		}
		return returnStr;
	}

	class ThreadGetData extends Thread {
		@Override
		public void run() {
			super.run();
			// cur tracks the last size seen. i caps the wait at 10000 polls of 10 ms, about 100
			// seconds.
			int cur = 0, i = 0, sameTimes = 0;
			// wait until no new data has arrived for a while
			while (i++ < 10000) {
				// sameTimes is never reset when data changes, so the wait ends after 32 unchanged
				// polls counted over the whole wait, about 320 ms of quiet in total.
				if (cur == totalsize) {
					if (sameTimes++ > 30) {
						break;
					}
				} else {
					cur = totalsize;
				}
				SystemClock.sleep(10);
			}
			String code = "";
			synchronized (PDA3505AIDLService.this) {
				// Formats all 500 bytes for the log, not only the filled part.
				String hexStr = StringUtility.ByteArrayToString(btScan,
						btScan.length);
				Log.e("ThreadGetData0:", "" + hexStr);
				// A frame starting with this byte prefix is discarded. With totalsize at 0, the
				// decode below yields "" and nothing is sent.
				if (hexStr.startsWith("AA 03 01 1D 78 55")) {
					btScan = new byte[500];
					totalsize = 0;

				}
				try {
					// Decodes only the filled bytes and trims surrounding whitespace.
					code = new String(btScan, 0, totalsize, "UTF-8").trim();

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Resets the buffer so the next chunk starts a new collector thread.
				btScan = new byte[500];
				totalsize = 0;
			}
			// Results are dropped in mode 0 or when empty. The log shows totalsize after the
			// reset, so it reads 0.
			if (currentMode != 0) {
				Log.e(TAG, "ThreadGetData1:" + code + ",totalsize:" + totalsize);
				if (!code.equals("")) {
					Message msg = mHandler.obtainMessage();
					msg.what = 0;
					msg.obj = code;
					mHandler.sendMessage(msg);
				}
			}
		}

	}

	public class ScreenOnOffReceiver extends BroadcastReceiver {
		private static final String TAG = "ScreenOnOffReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The first broadcast only raises count from 0 to 1. The second finds 1, resets it and
			// acts, so pairs of broadcasts give one scan.
			if (action.equals("com.zkc.keycode")) {
				if (count++ > 0) {
					count = 0;
					int keyvalue = intent.getIntExtra("keyvalue", 0);
					// scan key code:131,135,136
					if (keyvalue == 136 || keyvalue == 135
							|| keyvalue == 131) {
						mPDA3505Manager.scan();
					}
				}
				receverCode = true;
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) // 开屏
			{

				// Sets module flag 8 on the device directly, so currentMode is not changed and
				// ThreadGetData's gate is unaffected.
				mPDA3505Manager.setModuleFlag(8);
				mPDA3505Manager.openScan(true);
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {

				mPDA3505Manager.openScan(false);
			} else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				int level = intent.getIntExtra("level", 0);
				// Below 6 percent the level is recorded. The first such reading builds a warning
				// that includes the level, so 5 gives a 5 percent message, and shows the dialog.
				if (level < 6) {
					lowPower = true;
					currentPower = level;
					if (first) {
						tip = "电量剩余" + currentPower + "%,将影响设备正常工作，请充电！！！";
						showDeviceInfoHint(currentPower, tip);
						first = false;
					}
				} else {
					lowPower = false;
				}
			} else if (action.equals("com.torvirel.aidl.lowpower")) {
				// Shows the dialog again with the last saved level and tip, however long ago they
				// were recorded.
				showDeviceInfoHint(currentPower, tip);
			} else if (action.equals(Intent.ACTION_SHUTDOWN)) {
				mPDA3505Manager.openScan(false);
			}
		}
	}

	ConfirmDialog deviceInfoHintDialog = null;

	/**
	 * The dialog is built once and reused. The type argument does not change what is shown.
	 */
	public void showDeviceInfoHint(int type, String tipStr) {
		if (deviceInfoHintDialog == null) {

			deviceInfoHintDialog = new ConfirmDialog(this,
					new ConfirmDialog.DialogCallBack() {

						@Override
						public void submit() {
						}

						@Override
						public void cancel() {

						}
					}, false);
			// A service has no activity window, so the dialog gets a system window type to be
			// displayable.
			deviceInfoHintDialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
		}
		// A dialog that is already visible keeps its text, so repeated warnings do not stack or
		// replace it.
		if (!deviceInfoHintDialog.isShowing()) {
			deviceInfoHintDialog.setTip(tipStr);
			deviceInfoHintDialog.show();

		}

	}

}
