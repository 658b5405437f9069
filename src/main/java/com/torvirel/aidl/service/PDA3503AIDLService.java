/*
 * Exposes a bound AIDL service that relays scanner and card-reader calls to a serial-port manager
 * and returns scanned codes to registered client callbacks. Registering a callback installs a
 * serial data listener; each chunk it receives is appended to a shared 500-byte buffer, and the
 * first chunk of a read starts a worker thread. That thread waits until the input stops growing,
 * decodes the bytes, and posts the text to a main-thread Handler, which broadcasts it to every
 * callback. A broadcast receiver turns scanning on and off with the screen and on shutdown,
 * triggers scans from key broadcasts and shows a low-battery dialog. Printer and display methods
 * of the interface are empty or return fixed defaults.
 */
package com.torvirel.aidl.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.serialport.api.SerialPortDataReceived;
import android.util.Log;
import android.view.WindowManager;

import com.torvirel.aidl.ICallBack;
import com.torvirel.aidl.IZKCService;
import com.torvirel.aidl.utils.VersionUtil;
import com.torvirel.aidl.view.ConfirmDialog;
import com.ixrorex.provider.PDA3501Manager;
import com.ixrorex.utils.StringUtility;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PDA3503AIDLService extends Service {

	private static final String TAG = "PDA3503AIDLService";
	/**
	 * Receives every decoded code in dispatchProcessingCompletedCallback; the map beside it keys
	 * the same callbacks by client flag, so registering again with a flag replaces that flag's
	 * entry.
	 */
	final RemoteCallbackList<ICallBack> mCallbacks = new RemoteCallbackList<ICallBack>();
	private Map<String, ICallBack> mCallbacksMap = Collections.synchronizedMap(new HashMap<String, ICallBack>());
	/**
	 * Count of bytes written into btScan for the current read. It is volatile because
	 * ThreadGetData polls it without taking the service lock.
	 */
	static volatile int totalsize = 0;
	/**
	 * Buffer for one read. It is replaced with a fresh array instead of being cleared, both in
	 * scan() and after each decode.
	 */
	byte[] btScan = new byte[500];
	/**
	 * Holds only the flag of the most recent registerCallBack call.
	 */
	private String mFlag = "";//返回数据标志位

	private PDA3501Manager mPDA3501Manager;

	private boolean isAddEnter = true;// 扫码后是否在扫码后增加回车，true:增加回车,false：不增加回车
	private boolean isAddRingTone = false;// 扫码后是否响铃,true:响铃,false不响铃
	private boolean isAddVibrate = false;// 扫码后是否震动,true:震动,false:不震动

	private boolean isRepeatScan = true; // 是否上传连续重复的条码

	ScreenOnOffReceiver mReceiver=null;//亮灭屏广播

	/**
	 * Battery state written by the receiver. The first field stays false after the initial
	 * low-battery dialog, so the dialog appears automatically at most once per service instance.
	 */
	private boolean lowPower=false;
	private int currentPower=0;
	private boolean  first=true;
	/**
	 * Last low-battery message, shown again when the lowpower broadcast arrives.
	 */
	String tip="";
	@Override
	public void onCreate() {
		Log.e(TAG, "onCreate");
		// Opens the manager on the serial device at 9600 baud and also sets its public device and
		// baudrate fields to the same values.
		mPDA3501Manager = new PDA3501Manager(PDA3503AIDLService.this, "/dev/ttyMT0", 9600);
		mPDA3501Manager.device = "/dev/ttyMT0";
		mPDA3501Manager.baudrate = 9600;
		super.onCreate();
		registerScreenReciver();
	}

	/**
	 * Listens for screen on/off, shutdown, battery changes and two custom actions. Battery-changed
	 * is a sticky broadcast, so the current level is delivered as soon as registration happens.
	 */
	private void registerScreenReciver() {
		mReceiver = new ScreenOnOffReceiver();
		IntentFilter screenStatusIF = new IntentFilter();
		screenStatusIF.addAction(Intent.ACTION_SCREEN_ON);
		screenStatusIF.addAction(Intent.ACTION_SCREEN_OFF);
		screenStatusIF.addAction(Intent.ACTION_SHUTDOWN);
		screenStatusIF.addAction("com.zkc.keycode");
		screenStatusIF.addAction(Intent.ACTION_BATTERY_CHANGED);
		screenStatusIF.addAction("com.torvirel.aidl.lowpower");
		registerReceiver(mReceiver,screenStatusIF);
	}



	@Override
	public IBinder onBind(Intent intent) {
		Log.e(TAG, "onBind");
		return mBinder;
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy");
		super.onDestroy();
	}

	/**
	 * Closes the serial port and drops the receiver. Returning true makes the system call onRebind
	 * on the next bind, which registers the receiver again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.e(TAG, "onUnbind");
		mPDA3501Manager.closeSerialPort();  //停止扫码
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.e(TAG, "onRebind");
		registerScreenReciver();
		super.onRebind(intent);
	}

	/**
	 * Binder handed to clients. The card, GPIO, scan and raw-send calls delegate directly to the
	 * manager; the remaining methods do nothing or return false, null or an empty string.
	 */
	private final IZKCService.Stub mBinder = new IZKCService.Stub() {
		@Override
		public void registerCallBack(String flag, ICallBack cb) throws RemoteException {
			// Besides adding the callback, this installs the serial data listener again, so no
			// scan data is collected until at least one client has registered.
			mFlag = flag;
			mCallbacks.register(cb);
			mCallbacksMap.put(flag, cb);
			dispatchCallback();
		}

		@Override
		public void unregisterCallBack(String flag, ICallBack cb) throws RemoteException {
			mCallbacks.unregister(cb);
			mCallbacksMap.remove(flag);
		}

		@Override
		public void getFirmwareVersion() throws RemoteException {


		}

		@Override
		public String getServiceVersion() throws RemoteException {
			return VersionUtil.getVersionName(PDA3503AIDLService.this);
		}

		@Override
		public void printerInit() throws RemoteException {


		}

		@Override
		public String getPrinterStatus() throws RemoteException {
			return "";
		}

		@Override
		public void printerSelfChecking() throws RemoteException {
		}

		@Override
		public void sendRAWData(String flag, byte[] data) throws RemoteException {
			// The flag argument is ignored; the bytes are passed to the manager unchanged.
			mPDA3501Manager.sendRAWData(data);
		}

		@Override
		public void setAlignment(int alignment) throws RemoteException {


		}

		@Override
		public void setTypeface(int typeface) throws RemoteException {

		}

		@Override
		public void setFontSize(int fontsize) throws RemoteException {
		}

		@Override
		public void printGBKText(String text) throws RemoteException {
			if (null == text) {
				return;
			}

		}

		@Override
		public void printUnicodeText(String text) throws RemoteException {
			if (null == text) {
				return;
			}

		}

		@Override
		public void printTextWithFont(String text, int fontsize, int fonttype) throws RemoteException {
			if (null == text) {
				return;
			}

		}

		@Override
		public void printColumnsText(String[] colsTextArr, int[] colsWidthArr, int[] colsAlign)
				throws RemoteException {


		}

		@Override
		public Bitmap createBarCode(String contents, int desiredWidth, int desiredHeight, int format, boolean isJustifyCenter) throws RemoteException {
			return null;
		}

		@Override
		public Bitmap createQRCode(String contents, int desiredWidth, int desiredHeight)
				throws RemoteException {
			return null;
		}

		@Override
		public int openCard(int Type) throws RemoteException {
			  return mPDA3501Manager.OpenCard(Type);
		}

		@Override
		public int CloseCard() throws RemoteException {
			return mPDA3501Manager.CloseCard();
		}

		@Override
		public byte[] ResetCard(int Reset) throws RemoteException {
			return mPDA3501Manager.ResetCard(Reset);
		}

		@Override
		public byte[] CardApdu(byte[] data) throws RemoteException {
			return mPDA3501Manager.CardApdu(data);
		}

		@Override
		public void openBackLight(int mode) throws RemoteException {


		}

		@Override
		public boolean showRGB565Image(Bitmap bm) throws RemoteException {
			return false;
		}

		@Override
		public boolean showRGB565ImageLocation(Bitmap bm, int x, int y, int saveflag, int color) throws RemoteException {
			return false;
		}

		@Override
		public boolean updateLogo(Bitmap bm) throws RemoteException {
			return false;
		}

		@Override
		public boolean showDotImage(int height, int width, Bitmap bm) throws RemoteException {
			return false;
		}

		@Override
		public boolean showRGB565ImageCenter(Bitmap bm) throws RemoteException {
			return false;
		}

		@Override
		public void printTextAlgin(String text, int fonttype, int fontSize, int PositionDef) throws RemoteException {
			if (null == text) {
				return;
			}

		}

		@Override
		public void printBitmap(Bitmap bitmap) throws RemoteException {
			if (null == bitmap) {
				return;
			}

		}

		@Override
		public void printBitmapAlgin(Bitmap bitmap, int x, int y, int align) throws RemoteException {


		}

		@Override
		public boolean showRGB565ImageByPath(String imagePath) throws RemoteException {
			return false;
		}

		@Override
		public boolean updateLogoByPath(String imagePath) throws RemoteException {
			return false;
		}

		@Override
		public boolean checkPrinterAvailable() throws RemoteException {
			return false;
		}

		@Override
		public boolean setPrinterLanguage(String printerCodeId, int typefaceId) throws RemoteException {
			return false;
		}

		@Override
		public void stopRunningTask() throws RemoteException {
		}

		@Override
		public boolean isTaskRunning() throws RemoteException {
			return false;
		}

		@Override
		public void openScan(boolean k) throws RemoteException {
			mPDA3501Manager.openScan(k);
		}

		@Override
		public void dataAppendEnter(boolean k) throws RemoteException {
			isAddEnter = k;
		}

		@Override
		public void appendRingTone(boolean k) throws RemoteException {
			isAddRingTone = k;
		}

		@Override
		public void continueScan(boolean k) throws RemoteException {
			mPDA3501Manager.continueScan(k);
		}

		@Override
		public void scanRepeatHint(boolean k) throws RemoteException {
			isRepeatScan = k;
		}

		@Override
		public void recoveryFactorySet(boolean OpenFactorySet) throws RemoteException {
			mPDA3501Manager.recoveryFactorySet(OpenFactorySet);
		}

		@Override
		public byte[] sendCommand(byte[] data) throws RemoteException {
			return mPDA3501Manager.sendCommand(data);
		}

		@Override
		public boolean isScanning() throws RemoteException {
			return false;
		}

		@Override
		public void scan() throws RemoteException {
			// The buffer is reset under the same lock the serial listener uses, so leftover bytes
			// from an earlier read are not joined to this scan's data.
			synchronized (PDA3503AIDLService.this) {
				btScan = new byte[500];
				totalsize = 0;
			}
			mPDA3501Manager.scan();
			// Arms delivery so that the next decoded code is sent to the callbacks.
			receverCode=true;
		}

		@Override
		public boolean setModuleFlag(int flag) throws RemoteException {
			return false;
		}

		@Override
		public int openCard2(int[] slots, int slotCnt) throws RemoteException {
			return mPDA3501Manager.OpenCard2(slots, slotCnt);
		}

		@Override
		public int CloseCard2(long fd, boolean Type) throws RemoteException {
			return mPDA3501Manager.CloseCard(fd, Type);
		}

		@Override
		public int ResetCard2(long fd, byte[] atr, int[] atr_len) throws RemoteException {
			return mPDA3501Manager.ResetCard2(fd, atr, atr_len);
		}

		///fd 打开卡的句柄，apdu 输入的指令，apduLength apdu长度
		///response 卡返回的数据, respLength 卡返回数据的长度
		@Override
		public int CardApdu2(long fd, byte[] apdu, int apduLength, byte[] response, int[] respLength) throws RemoteException {
			return mPDA3501Manager.CardApdu(fd, apdu, apduLength,response,respLength);
		}

		@Override
		public int openCard3(long fd, int slottype) throws RemoteException {
			return mPDA3501Manager.OpenCard3(fd, slottype);
		}

		@Override
		public byte[] ResetCard3(long handle, int slottype, int Reset) throws RemoteException {
			return mPDA3501Manager.ResetCard3(handle, slottype, Reset);
		}

		@Override
		public byte[] CardApdu3(long fd, byte[] apdu, int apduLength) throws RemoteException {
			return mPDA3501Manager.CardApdu(fd, apdu, apduLength);
		}

		@Override
		public boolean setGPIO(int GPIO, int SetStatus) throws RemoteException {
			return mPDA3501Manager.setGPIO(GPIO, SetStatus);
		}

		@Override
		public int Open() throws RemoteException {
			return mPDA3501Manager.Open();
		}

		@Override
		public int Close(long fd) throws RemoteException {
			return mPDA3501Manager.Close(fd);
		}

		@Override
		public void generateSpace() throws RemoteException {

		}

		@Override
		public int getDeviceModel() throws RemoteException {
			// A fixed model number, independent of the hardware.
			return 3503;
		}

		@Override
		public String getIdentifyInfo() throws RemoteException {
			return null;
		}

		@Override
		public boolean printImageGray(Bitmap printImage) throws RemoteException {
			return false;
		}

		@Override
		public boolean printRasterImage(Bitmap printImage) throws RemoteException {
			return false;
		}

		@Override
		public boolean printUnicode_1F30(String text) throws RemoteException {
			return false;
		}

		@Override
		public String getFirmwareVersion1() throws RemoteException {
			return null;
		}

		@Override
		public String getFirmwareVersion2() throws RemoteException {
			return null;
		}

		@Override
		public boolean printBarCode(String data) throws RemoteException {
			return false;
		}

		@Override
		public boolean printQrCode(String data) throws RemoteException {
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

	/**
	 * Sends the string's bytes to each registered callback using the platform default charset,
	 * which is UTF-8 on Android; for "ABC" that is 3 bytes with length 3. A RemoteException from
	 * one client is caught so the remaining clients still receive the code. beginBroadcast and
	 * finishBroadcast must always be called as a pair.
	 */
	private void dispatchProcessingCompletedCallback(String result) {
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

	/**
	 * Created with no looper argument while the service is being constructed, so it runs on the
	 * main thread; ThreadGetData posts decoded codes here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String result = (String) msg.obj;
			dispatchProcessingCompletedCallback(result);
			super.handleMessage(msg);
		}
	};

	private void dispatchCallback() {
		Log.e("dispatchCallback", "dispatchCallback");
		mPDA3501Manager.mSerialPort.setOnserialportDataReceived(new SerialPortDataReceived() {
			@Override
			public void onDataReceivedListener(byte[] buffer, int size) {
				Log.e("data=====>>", "data" + size);
				synchronized (PDA3503AIDLService.this) {
					byte[] dest = btScan;
					int offset = totalsize;
					// Limits the copy to the free space left in btScan and never lets it go below
					// zero. Example: offset 490, size 20, buffer length 64 gives min(20, min(64,
					// 10)) = 10, so 10 bytes are copied and the rest are dropped.
					int copyLen = Math.max(0, Math.min(size, Math.min(buffer.length, dest.length - offset)));
					if (copyLen > 0) {
						System.arraycopy(buffer, 0, dest, offset, copyLen);// 分段复制
					}
					// Only the first chunk of a read starts a collector thread; later chunks just
					// append until that thread resets totalsize to 0.
					if (totalsize == 0) {
						new ThreadGetData().start();
					}
					totalsize += copyLen;
				}
			}
		});
	}

	ConfirmDialog deviceInfoHintDialog = null;

	//显示设备信息
	public void showDeviceInfoHint(final int level,String tip) {
		if (deviceInfoHintDialog == null) {
			deviceInfoHintDialog = new ConfirmDialog(this,new ConfirmDialog.DialogCallBack() {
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

    /**
     * Counts key broadcasts so that only every second one triggers a scan: the first moves count
     * from 0 to 1, and the second sees 1 > 0 and resets it to 0.
     */
    private int count=0;
	public class ScreenOnOffReceiver extends BroadcastReceiver {

		private static final String TAG = "ScreenOnOffReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if(action.equals("com.zkc.keycode")){
			    if(count++>0) {
                    count=0;
					int value = intent.getIntExtra("keyvalue", 0);
					// Only these three key values start a scan.
					if (value == 136 || value == 135 || value == 131) {
						mPDA3501Manager.scan();
					}
                }
				// Delivery is armed on every key broadcast, including those that do not start a
				// scan.
				receverCode=true;
			}else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				// Sets module flag 8 before reopening the scanner when the screen turns on.
				mPDA3501Manager.setModuleFlag(8);
				mPDA3501Manager.openScan(true);
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				mPDA3501Manager.openScan(false);
			}else if(action.equals(Intent.ACTION_BATTERY_CHANGED)){
                // A missing level extra defaults to 0 and so counts as low. Example: level 4 sets
                // lowPower and builds the tip, but the dialog is shown only on the first such
                // broadcast.
                int level = intent.getIntExtra("level", 0);
                //若剩余电量不足5%,则弹窗提醒
                if(level<5){
                    lowPower=true;
                    currentPower=level;
                    if(first) {
                        tip="电量剩余"+currentPower+"%,将影响设备正常工作，请充电！！！";
						showDeviceInfoHint(currentPower,tip);
                        first=false;
                    }
				}else
                	lowPower=false;
            }else if(action.equals("com.torvirel.aidl.lowpower")){
				// Shows the dialog again using the last stored tip.
				showDeviceInfoHint(currentPower,tip);
			}else if(action.equals(Intent.ACTION_SHUTDOWN)){
                mPDA3501Manager.openScan(false);
			}
		}
	}


	/**
	 * Gate for delivery: set by scan() or a key broadcast and cleared once a code has been posted,
	 * so each arming delivers at most one code.
	 */
	private boolean receverCode = false;

	/**
	 * Gathers one read once the input has gone quiet. Each loop pass sleeps 2 ms. The pass ends
	 * after 52 passes in which totalsize is unchanged; this counter is not reset when data grows.
	 * The loop is capped at 10000 passes, so a read is held at least about 104 ms.
	 */
	class ThreadGetData extends Thread {
		@Override
		public void run() {
			super.run();
			int i = 0, sameTimes = 0;
			int tempTotal = 0;
			// wait until no new data has arrived for a while
			while (i++ < 10000) {
				if (tempTotal == totalsize) {
					if (sameTimes++ > 50) {
						break;
					}
				} else {
					tempTotal = totalsize;
				}
				SystemClock.sleep(2);
			}
			// The hex form is used only to recognise a response frame by its prefix.
			String hexStr = StringUtility.ByteArrayToString(btScan, totalsize);

			String codeStr = "";
			synchronized (PDA3503AIDLService.this) {
				try {
					// Bytes are decoded as UTF-8 and trimmed. Resetting totalsize to 0 afterwards
					// is what lets the next chunk start a new collector thread.
					codeStr = new String(btScan, 0, totalsize, "UTF-8");
					codeStr = codeStr.trim();
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				btScan = new byte[500];
				totalsize = 0;
			}
			Log.e(TAG, "ThreadGetData:" + codeStr+",totalsize:"+totalsize);
			// Input that trims to an empty string, such as only whitespace, is discarded.
			if (codeStr.equals("")) {

			} else {
				// Frames starting with this fixed prefix are treated as command responses and only
				// logged.
				if (hexStr.startsWith("05 D1 00 00 01 FF 29")){//是响应指令
					Log.e("hexStr",hexStr);
				}else{//连续扫码
					Message msg = mHandler.obtainMessage();
					msg.what = 0;
					msg.obj = codeStr;
					// If delivery has not been armed, the decoded code is dropped rather than
					// queued.
					if (receverCode) {
						mHandler.sendMessage(msg);
						receverCode = false;
					}
				}
			}
		}
	}


}
