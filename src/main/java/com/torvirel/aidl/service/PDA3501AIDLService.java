/*
 * Runs an Android bound service whose AIDL binder forwards scanner, smart-card, GPIO and raw
 * serial calls to a PDA3501Manager opened on a fixed serial device at 9600 baud, while the printer
 * and display methods of the interface return fixed values. Scanned bytes arrive through a serial
 * listener that is installed when a client registers a callback. They collect in a shared 500-byte
 * buffer under the service's monitor, and a worker thread waits until the byte count stops
 * changing, decodes the bytes as UTF-8 and posts the text to a handler that broadcasts it to every
 * registered callback. A receiver registered in onCreate and unregistered in onUnbind turns key
 * broadcasts into scans, screen and shutdown events into scanner on/off, and battery levels below
 * 5 into a system dialog.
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

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PDA3501AIDLService extends Service {
	private final static String TAG = "PDA3501SDKService";
	private PDA3501Manager mPDA3501Manager;
	/**
	 * Dispatch walks only this RemoteCallbackList, which also drops callbacks whose client process
	 * has died; the map below is keyed by module flag and is only written and removed from here.
	 */
	final RemoteCallbackList<ICallBack> mCallbacks = new RemoteCallbackList<ICallBack>();
	private Map<String, ICallBack> mCallbacksMap = Collections.synchronizedMap(new HashMap<String, ICallBack>());
	/**
	 * Accumulation buffer for one scan, paired with totalsize as its count of valid bytes; both
	 * are replaced or reset only while holding the service's monitor, by scan(), the serial
	 * listener and ThreadGetData.
	 */
	byte[] btScan = new byte[500];
	/**
	 * Volatile because ThreadGetData polls it without the lock while the serial listener advances
	 * it.
	 */
	static volatile int totalsize = 0;
	/**
	 * Holds the module flag of the most recent registerCallBack call.
	 */
	private String mFlag = "";
	private boolean isAddEnter=true;
	private boolean isAddRingTone=false;
	private boolean isAddVibrate=false;
	private boolean isRepeatScan=true;


	@Override
	public void onCreate() {
		Log.e(TAG, "onCreate");
		//串口
		mPDA3501Manager = new PDA3501Manager(PDA3501AIDLService.this, "/dev/ttyMT0", 9600);
		mPDA3501Manager.device = "/dev/ttyMT0";
		mPDA3501Manager.baudrate = 9600;
		super.onCreate();

		// ACTION_BATTERY_CHANGED cannot be declared in a manifest, so this receiver has to be
		// registered at runtime; the same filter also carries the custom key and low-power
		// actions.
		mReceiver = new ScreenOnOffReceiver();
		IntentFilter screenStatusIF = new IntentFilter();
		screenStatusIF.addAction(Intent.ACTION_SCREEN_ON);
		screenStatusIF.addAction(Intent.ACTION_SCREEN_OFF);
		screenStatusIF.addAction(Intent.ACTION_SHUTDOWN);
		screenStatusIF.addAction("com.zkc.keycode");
		screenStatusIF.addAction(Intent.ACTION_BATTERY_CHANGED);
		screenStatusIF.addAction("com.torvirel.aidl.lowpower");

		PDA3501AIDLService.this.registerReceiver(mReceiver, screenStatusIF);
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

	@Override
	public boolean onUnbind(Intent intent) {
		Log.e(TAG, "onUnbind");
		mPDA3501Manager.closeSerialPort();
		this.unregisterReceiver(mReceiver);
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		Log.e(TAG, "onRebind");
		super.onRebind(intent);
	}
	
	/**
	 * Binder methods run on binder threads of this process, so the state they touch is shared with
	 * the serial listener, the worker thread and the main-thread handler.
	 */
	private final IZKCService.Stub mBinder = new IZKCService.Stub() {

		@Override
		public void unregisterCallBack(String ModuleFlag, ICallBack cb)
				throws RemoteException {
			// The callback is removed by object identity, while the map entry is removed by flag.
			mCallbacks.unregister(cb);
			mCallbacksMap.remove(ModuleFlag);
		}

		@Override
		public void registerCallBack(String ModuleFlag, ICallBack cb)
				throws RemoteException {
			// Each registration installs a fresh serial listener through dispatchCallback, so
			// scanned data only starts being collected after at least one client has registered.
			mFlag = ModuleFlag;
			mCallbacks.register(cb);
			mCallbacksMap.put(ModuleFlag, cb);
			dispatchCallback();
		}

		@Override
		public boolean isTaskRunning() throws RemoteException {
			return false;
		}

		@Override
		public void stopRunningTask() throws RemoteException {
			
		}

		@Override
		public boolean updateLogo(Bitmap bitmapSrc) throws RemoteException {
			return false;
		}

		@Override
		public void setTypeface(int typeface) throws RemoteException {
			
		}

		@Override
		public void setFontSize(int typeface) throws RemoteException {
			
		}

		@Override
		public boolean setPrinterLanguage(String ModuleFlag, int language)
				throws RemoteException {
			return false;
		}

		@Override
		public String getServiceVersion() throws RemoteException {
			// Reports the version name of this service's own package as read by VersionUtil.
			return VersionUtil.getVersionName(PDA3501AIDLService.this);
		}

		@Override
		public void sendRAWData(String ModuleFlag, byte[] b)
				throws RemoteException {
			// The module flag is ignored; the bytes go straight to the serial manager.
			mPDA3501Manager.sendRAWData(b);
		}

		@Override
		public void printerSelfChecking() throws RemoteException {
			
		}

		@Override
		public void printerInit() throws RemoteException {
			
		}

		@Override
		public boolean showRGB565ImageLocation(Bitmap bitmapSrc, int leftPrintDot,
				int topPrintDot, int widthPixels, int heightPixels)
				throws RemoteException {
			return false;
		}

		@Override
		public boolean showRGB565ImageCenter(Bitmap bitmapSrc)
				throws RemoteException {
			return false;
		}

		@Override
		public boolean showRGB565Image(Bitmap bitmapSrc) throws RemoteException {
			return false;
		}

		@Override
		public void setAlignment(int alignment) throws RemoteException {
			
		}

		@Override
		public void printColumnsText(String[] colsTextArr, int[] colsWidthArr,
				int[] colsAlign) throws RemoteException {
			
		}

		@Override
		public void printUnicodeText(String textStr) throws RemoteException {
			
		}

		@Override
		public void printGBKText(String textStr) throws RemoteException {
			
		}

		@Override
		public String getPrinterStatus() throws RemoteException {
			return "";
		}

		@Override
		public boolean showDotImage(int posX, int posY, Bitmap bitmapSrc)
				throws RemoteException {
			return false;
		}

		@Override
		public void printTextWithFont(String textStr, int fontSize,
				int alignment) throws RemoteException {
			
		}

		@Override
		public Bitmap createBarCode(String data, int type, int width, int height, boolean flag)
				throws RemoteException {
			return null;
		}

		@Override
		public Bitmap createQRCode(String text, int pixelSize, int qrcodeLevel)
				throws RemoteException {
			return null;
		}

		@Override
		public void printTextAlgin(String textStr, int fontSize, int alignment, int argStyle)
				throws RemoteException {
			
		}

		@Override
		public void printBitmap(Bitmap bitmap) throws RemoteException {
			
		}

		@Override
		public boolean updateLogoByPath(String downLoadPath)
				throws RemoteException {
			return false;
		}

		@Override
		public boolean checkPrinterAvailable() throws RemoteException {
			return false;
		}

		@Override
		public boolean showRGB565ImageByPath(String path) throws RemoteException {
			return false;
		}

		@Override
		public int getDeviceModel() throws RemoteException {
			// Fixed model number identifying this device family to clients.
			return 3501;

		}

		@Override
		public void printBitmapAlgin(Bitmap bitmap, int alignStyle, int bitmapWidth, int bitmapHeight)
				throws RemoteException {
			
		}

		@Override
		public void openBackLight(int openSeconds) throws RemoteException {
			
		}

		@Override
		public void getFirmwareVersion() throws RemoteException {
			
		}

		@Override
		public int openCard(int step) throws RemoteException {
			// The card methods from here down pass their arguments to the manager and return its
			// results unchanged.
			return mPDA3501Manager.OpenCard(step);
		}

		@Override
		public int CloseCard() throws RemoteException {
			return mPDA3501Manager.CloseCard();
		}

		@Override
		public byte[] ResetCard(int type) throws RemoteException {
			return mPDA3501Manager.ResetCard(type);
		}

		@Override
		public byte[] CardApdu(byte[] pCmd) throws RemoteException {
			return mPDA3501Manager.CardApdu(pCmd);
		}

		@Override
		public void openScan(boolean b) throws RemoteException {
            // Also driven by the screen on/off and shutdown broadcasts in ScreenOnOffReceiver.
            mPDA3501Manager.openScan(b);
		}

		@Override
		public void dataAppendEnter(boolean b) throws RemoteException {
			isAddEnter=b;
		}

		@Override
		public void appendRingTone(boolean b) throws RemoteException {
			isAddRingTone=b;
		}

		@Override
		public void continueScan(boolean b) throws RemoteException {
			mPDA3501Manager.continueScan(b);
		}

		@Override
		public void scanRepeatHint(boolean b) throws RemoteException {
			isRepeatScan = b;
		}

		@Override
		public void recoveryFactorySet(boolean b) throws RemoteException {
			mPDA3501Manager.recoveryFactorySet(b);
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
               // The delivery flag is raised before the buffer is cleared so that the result of
               // this scan is passed on; clearing under the lock discards any partial bytes left
               // from an earlier read, and the reset count makes the next chunk start a new
               // ThreadGetData.
               receverCode=true;
			   synchronized (PDA3501AIDLService.this) {
				   btScan = new byte[500];
				   totalsize = 0;
			   }
		       mPDA3501Manager.scan();
		}

		@Override
		public int openCard2(int[] atrLength, int timeOutMilliseconds) throws RemoteException {
			return mPDA3501Manager.OpenCard2(atrLength,timeOutMilliseconds);
		}

		@Override
		public int CloseCard2(long card, boolean reset) throws RemoteException {
			return mPDA3501Manager.CloseCard(card,reset);
		}

		@Override
		public int ResetCard2(long card, byte[] atr,int[] length) throws RemoteException {
			return mPDA3501Manager.ResetCard2(card,atr,length);
		}

		@Override
		public int CardApdu2(long card, byte[] command, int commandLength,
							 byte[] responseData, int[] responseLength) throws RemoteException {
			return mPDA3501Manager.CardApdu(card,command,commandLength,responseData,responseLength);
		}

		@Override
		public int openCard3(long n,int cardNum) throws RemoteException {
			return mPDA3501Manager.OpenCard3(n,cardNum);
		}

		@Override
		public byte[] ResetCard3(long n,int cardNum,int length) throws RemoteException {
			return mPDA3501Manager.ResetCard3(n,cardNum,length);
		}

		@Override
		public byte[] CardApdu3(long n,byte[] senBuffer, int length) throws RemoteException {
			return mPDA3501Manager.CardApdu(n,senBuffer,length);
		}

		@Override
		public boolean setGPIO(int gpio,int ioNum) throws RemoteException {
			return mPDA3501Manager.setGPIO(gpio,ioNum);
		}

		@Override
		public int Open() throws RemoteException {
			return mPDA3501Manager.Open();
		}

		@Override
		public int Close(long n) throws RemoteException {
			return mPDA3501Manager.Close(n);
		}

		@Override
		public boolean setModuleFlag(int ModuleFlag) throws RemoteException {
			return false;
		}

		@Override
		public void generateSpace() throws RemoteException {

		}

		@Override
		public String getIdentifyInfo() throws RemoteException {
			return null;
		}

		@Override
		public boolean printImageGray(Bitmap flag) throws RemoteException {
			return false;
		}

		@Override
		public boolean printRasterImage(Bitmap mBitmap)
				throws RemoteException {
			return false;
		}

		@Override
		public boolean printUnicode_1F30(String code) throws RemoteException {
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
		public boolean printBarCode(String flag) throws RemoteException {
			return false;
		}

		@Override
		public boolean printQrCode(String flag) throws RemoteException {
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
	 * Sends the text to every live callback as bytes in the platform default charset with their
	 * byte count, for example "ABC" as 3 bytes; beginBroadcast and finishBroadcast must pair, and
	 * catching RemoteException per item keeps one dead client from stopping the rest.
	 */
	private void dispatchProcessingCompletedCallback(String barcodeText) {
		int n = mCallbacks.beginBroadcast();
		for (int i = 0; i < n; i++) {
			try {
				mCallbacks.getBroadcastItem(i).onReturnValue(barcodeText.getBytes(), barcodeText.getBytes().length);
			} catch (RemoteException e) {
				// The RemoteCallbackList will take care of removing
				// the dead object for us.
			}
		}
		mCallbacks.finishBroadcast();
	}

    private void dispatchCallback() {
	   	// Appends each chunk at offset totalsize, clipped to the space left. For example, with
	   	// totalsize 495 and a 10-byte chunk, length is min(10, 500 - 495) = 5, so 5 bytes are
	   	// kept; at 500 the length is 0 and the chunk is dropped. A chunk landing at offset 0
	   	// starts the worker thread that finalises the scan.
	   	mPDA3501Manager.mSerialPort.setOnserialportDataReceived(new SerialPortDataReceived() {
					@Override
					public void onDataReceivedListener(byte[] buffer, int size) {
						Log.e("data=====>>",size+"");
						synchronized (PDA3501AIDLService.this) {
							byte[] target = btScan;
							int start = totalsize;
							int length = Math.min(Math.min(size, buffer.length), target.length - start);
							if (length <= 0) {
								return;
							}
							System.arraycopy(buffer, 0, target, start, length);
							if (start == 0) {
								ThreadGetData thread = new ThreadGetData();
								thread.start();
							}
							totalsize = start + length;
						}
					}
				});
	   	
    }
	/**
	 * Created while the service is being constructed on the main thread, so it binds to the main
	 * looper and callbacks are dispatched there rather than on the worker thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String barcodeText = (String)msg.obj;
			dispatchProcessingCompletedCallback(barcodeText);
		}
	}; 
	
	// Waits until the received data stops growing, then hands the scanned code to the handler
	class ThreadGetData extends Thread {
		/**
		 * Polls every 10 ms. pos counts unchanged polls across the whole run and is never reset,
		 * so it stops after the 12th unchanged poll. If one chunk has already arrived, the first
		 * poll sees a change and the loop then sleeps about 12 times, roughly 120 ms; n caps the
		 * wait at 10000 polls, about 100 s.
		 */
		public void run() {
			super.run();
			int totalsizetemp = 0;
			int n = 0, pos = 0;
			while (n++ < 10000) {
				if (totalsizetemp == totalsize) {
					if (pos++ > 10) {
						break;
					}
				} else {
					totalsizetemp = totalsize;
				}
				SystemClock.sleep(10);
			}
			String codeStr = "";
			synchronized (PDA3501AIDLService.this) {
				try {
					// Decoding and resetting share one locked block so no chunk can land between
					// them; trim removes leading and trailing characters up to space, including CR
					// and LF.
					codeStr = new String(btScan, 0, totalsize, "UTF-8");
					codeStr = codeStr.trim();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				btScan = new byte[500];
				totalsize = 0;
			}
			// totalsize has already been reset here, so the log shows 0.
			Log.e(TAG, "ThreadGetData:" + codeStr + ",totalsize:" + totalsize);
			// Blank results are dropped. receverCode is consumed by one delivery, so a later
			// result arriving before another scan() or key broadcast is discarded, and its bytes
			// are already cleared.
			if(!codeStr.equals("")){
				Message msg = mHandler.obtainMessage();
				msg.what=0;
				msg.obj = codeStr;
				if(receverCode){
					mHandler.sendMessage(msg);
					receverCode=false;
				}
			}
		}
	}
	ScreenOnOffReceiver mReceiver = null;
	/**
	 * Battery state shared between the receiver and the low-power dialog: the last level below 5,
	 * whether the first warning has been shown, and its tip text.
	 */
	private boolean lowPower = false;
	private int currentPower = 0;
	private boolean first = true;
	String tip = "";
	/**
	 * Toggles on each key broadcast, so only every second one reaches the scan check.
	 */
	private int count = 0;
	private boolean receverCode = false;

	public class ScreenOnOffReceiver extends BroadcastReceiver {
		private final static String TAG = "ScreenOnOffReceiver";

		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			if (strAction.equals("com.zkc.keycode")) {
				// Trace: count 0 fails the test and becomes 1; the next broadcast sees 1, resets
				// it to 0 and checks the key, so scans can fire on the 2nd, 4th and later
				// broadcasts.
				if(count++ > 0){
					count =0;
					int keyValue = intent.getIntExtra("keyvalue", 0);
					// Only key values 131, 135 and 136 start a scan, yet every key broadcast still
					// raises receverCode below.
					if(keyValue == 136 || keyValue == 135 ||  keyValue == 131){
						mPDA3501Manager.scan();
					}
				}
                receverCode=true;
			} else if (strAction.equals(Intent.ACTION_SCREEN_ON)) {
				mPDA3501Manager.openScan(true);
			} else if (strAction.equals(Intent.ACTION_SCREEN_OFF)) {
				mPDA3501Manager.openScan(false);
			} else if (strAction.equals(Intent.ACTION_BATTERY_CHANGED)) {
				// 电量变化时，根据剩余电量设置标志lowPower，电量过低时首次弹出警示对话框
				int level = intent.getIntExtra("level", 0);
				// The raw "level" extra is compared without the "scale" extra, so it is treated as
				// a percentage; first limits the automatic dialog to one showing per service
				// instance.
				if (level < 5) {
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
			} else if (strAction.equals("com.torvirel.aidl.lowpower")) {
				// Re-shows the dialog with the level and tip saved by the last low reading.
				showDeviceInfoHint(currentPower, tip);
			} else if (strAction.equals(Intent.ACTION_SHUTDOWN)) {
				// Switches the scanner off on shutdown, as the screen-off branch does.
				mPDA3501Manager.openScan(false);
			}
		}
	}

	ConfirmDialog deviceInfoHintDialog = null;

	/**
	 * Creates a single dialog lazily and reuses it afterwards. A service has no activity window,
	 * so the dialog is given the system dialog window type to appear above other apps. The
	 * isShowing check stops a second show call while it is already on screen, and the currentPower
	 * argument is not read.
	 */
	public void showDeviceInfoHint(int currentPower, String tip) {
		if (deviceInfoHintDialog == null) {
			deviceInfoHintDialog = new ConfirmDialog(this,
					new ConfirmDialog.DialogCallBack() {
						@Override
						public void submit() {

						}

						@Override
						public void cancel() {

						}
					}, false
			);
			// 显示在最上
			deviceInfoHintDialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);

		}
		if (!deviceInfoHintDialog.isShowing()) {
			deviceInfoHintDialog.setTip(tip);
			deviceInfoHintDialog.show();
		}

	}


}
