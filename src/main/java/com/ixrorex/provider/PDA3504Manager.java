/*
 * Drives a handheld's scanner, printer link and ID-card reader over two serial ports and ScanGpio
 * lines, on top of BaseManager01. setModuleFlag chooses port settings per module and normally
 * powers up and opens the main port through openSerialPort; the PSAM and scanner flags instead
 * open the second port, mSerialPortScan, and return early. Scanner control toggles ScanGpio power
 * and trigger and sends configuration bytes through write, which reopens the main port when
 * needed. ID-card reads need turnOn first, since it binds the streams used by sendBuffer and
 * readBuffer; readIDcard then runs findCard, selectCard and readCard in that order, each holding
 * deviceLock, and getHeader returns the photo from the last read.
 */
package com.ixrorex.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.serialport.api.SerialPort;
import android.util.Log;

import com.ixrorex.idcard.id3502.IDCardInfo;
import com.ixrorex.idcard.id3502.IDCardReaderRetData;
import com.ixrorex.idcard.id3502.IDCardReaderSendData;
import com.ixrorex.printer.PrintService;
import com.ixrorex.provider.i.IIdCard;
import com.ixrorex.provider.i.IScanner;
import com.ixrorex.provider.i.ISerialPort;
import com.ixrorex.scanner.ScanGpio;
import com.ixrorex.utils.StringUtility;
import com.zkc.i2ctools.i2c;
import com.zkteco.android.IDReader.IDPhotoHelper;
import com.zkteco.android.IDReader.WLTService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class PDA3504Manager extends BaseManager01 implements IScanner, IIdCard {

	protected final static String TAG = "PDA3504Manager";

	static byte[] defaultSetting1D = new byte[] {};
	static byte[] dataTypeFor1D = new byte[] {};
	static byte[] ack_nak_protocol1D = new byte[] {};
	static byte[] defaultSetting2D = new byte[] {};
	static byte[] dataTypeFor2D = new byte[] {};

	static String defaultSetting2D_NLSEM3096 = "";
	static String opensettingStr_NLSEM3096 = "";
	static String closesettingStr_NLSEM3096 = "";
	static String dataTypeFor2D_NLSEM3096 = "";

	ScanGpio scanGpio = new ScanGpio();

	/**
	 * Cleared at the start of the continueScan and recoveryFactorySet threads, and set again only
	 * after their writes and delays have finished.
	 */
	boolean alowReciveData = false;

	/**
	 * Flag 0 sets printer settings at 115200; flags 1 and 4 open mSerialPortScan at 9600 and
	 * return without powering up or opening the main port. Flags 2, 3, 5 and 7 keep the current
	 * device and baudrate. Flag 6 and unknown values change nothing but still power up and open
	 * the port.
	 */
	@Override
	public void setModuleFlag(int flag) {
		switch (flag) {
			case 0:
				moduleFlag=ISerialPort.ModuleFlag.PRINTER;
				device= "";
				baudrate = 115200;
				break;
			case 1:
				moduleFlag= ISerialPort.ModuleFlag.PSAM;
				device= "";
				baudrate = 9600;

				mSerialPortScan.open(device, baudrate);
				return;
			case 2:
				moduleFlag= ISerialPort.ModuleFlag.MAGNETIC_STRIPE_CARD;
				break;
			case 3:
				moduleFlag= ISerialPort.ModuleFlag.CUSTOMERSCREEN;
				break;
			case 4:
				moduleFlag= ISerialPort.ModuleFlag.SCANNER;
				device= "";
				baudrate = 9600;
				mSerialPortScan.open(device, baudrate);

				return;
			case 5:
				moduleFlag= ISerialPort.ModuleFlag.IDCARD;
				break;
			case 7:
				moduleFlag= ISerialPort.ModuleFlag.SERIALPORT;
				break;

			default:
				break;
		}
		// openPower(boolean) builds its own ScanGpio rather than using the scanGpio field.
		openPower(true);
		openSerialPort();
	}

	/**
	 * Polls up to five times, 100 ms apart, for a reply containing "Enable". Once one arrives it
	 * waits 100 ms and polls up to five more times, returning at the first non-null reply without
	 * "second". If those five fail, the outer loop goes on. The caller is never told whether
	 * either condition was met.
	 */
	@Override
	public void permitPrint() {
		for (int i = 0; i < 5; i++) {
			byte[] inbuf = mSerialPort.WriteGetData((new byte[] {}));

			if (inbuf != null) {
				try {
					String result = new String(inbuf, "utf-8");
					if (result.contains("Enable")) {
						SystemClock.sleep(100);
						for (int j = 0; j < 5; j++) {
							inbuf = mSerialPort.WriteGetData((new byte[] {}));
							if (inbuf != null) {
								result = new String(inbuf, "utf-8");

								if (!result.contains("second")) {
									return;
								}
							}

						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			SystemClock.sleep(100);
		}
	}

	@Override
	public boolean printBitmap(Bitmap mbitmap) {
		return super.sendRAWData(printservice.getImage(mbitmap));
	}

	/**
	 * Returns false without sending anything when checkPrinterAvailable fails. imageWidth is a
	 * static on PrintService, so printBitmap calls made afterwards also use width 48.
	 */
	@Override
	public boolean printBitmapAlgin(Bitmap mbitmap, int width, int height,
									int algin) {

		if (checkPrinterAvailable()) {
			PrintService.imageWidth = 48;

			Bitmap bitmap = PrintService.adjustPicturePosion(mbitmap, width,
					height, algin);
			return super.sendRAWData(printservice.getImage(bitmap));
		}

		return false;
	}

	public SerialPort mSerialPortScan =null;

	/**
	 * The second port is created here but not opened; turnOn and setModuleFlag open it, and
	 * closeSerialPort and turnOn close it.
	 */
	public PDA3504Manager(Context context, String device, int baudrate) {
		super(context, device, baudrate);
		mSerialPortScan=new SerialPort();
	}

	/**
	 * The switch has no effect, so the result only reports whether the main port opened.
	 */
	@Override
	public boolean openSerialPort() {
		// Open serial port
		if (!mSerialPort.open(device, baudrate)) {
			return false;
		}

		switch (moduleFlag) {
			case PRINTER:
				break;
			case PSAM:
				break;
			case MAGNETIC_STRIPE_CARD:
				break;
			case CUSTOMERSCREEN:
				break;
			case SCANNER:
				break;
			case IDCARD:
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	public boolean closeSerialPort() {
		switch (moduleFlag) {
			case PRINTER:
				break;
			case PSAM:
				break;
			case MAGNETIC_STRIPE_CARD:
				break;
			case CUSTOMERSCREEN:

				break;
			case SCANNER:
				break;
			case IDCARD:
				break;
			default:
				break;
		}

		mSerialPortScan.closePort();
		return super.closeSerialPort();
	}

	@Override
	public void openScan(boolean isRestart) {

		if (isRestart) {
			scanGpio.closeScan();
			scanGpio.openPower();
		} else {
			scanGpio.closeScan();
			scanGpio.closePower();
		}
	}

	@Override
	public void continueScan(boolean bLedOn) {
		new Thread(new Runnable() {
			public void run() {
				alowReciveData = false;
				if (bLedOn) {
					scanGpio.closeScan();
					scanGpio.closePower();
					scanGpio.openPower();
					SystemClock.sleep(100);
					write(new byte[] {});
					SystemClock.sleep(100);
					write(new byte[] {});
				} else {
					scanGpio.closeScan();
					scanGpio.closePower();
					scanGpio.openPower();

					write(new byte[] {});

				}
				SystemClock.sleep(1000);
				alowReciveData = true;
			}
		}).start();

	}

	@Override
	public void scanRepeatHint(boolean bEn) {

	}

	@Override
	public void recoveryFactorySet(boolean bEn) {
		new Thread(new Runnable() {
			public void run() {
				alowReciveData = false;

				try {
                    write(defaultSetting2D_NLSEM3096.getBytes("US-ASCII"));
                    SystemClock.sleep(2000);
                    String cmd = opensettingStr_NLSEM3096 + dataTypeFor2D_NLSEM3096
                            + closesettingStr_NLSEM3096;
                    write(cmd.getBytes("US-ASCII"));
				} catch (Exception e) {
				}

				SystemClock.sleep(1000);
				write(defaultSetting1D);
				SystemClock.sleep(2000);
				write(new byte[] {});
				write(new byte[] {});
				write(ack_nak_protocol1D);
				SystemClock.sleep(1000);
				write(defaultSetting2D);
				write(new byte[] {});

				SystemClock.sleep(2000);

				sendCommand(dataTypeFor2D);

				alowReciveData = true;
			}
		}).start();
	}

	@Override
	public void appendRingTone(boolean bEn) {
	}

	@Override
	public void dataAppendEnter(boolean bEn) {
	}

	@Override
	public byte[] sendCommand(byte[] command) {
		write(new byte[] { 0, 0, 0 });
		SystemClock.sleep(20);
		return writeBackData(command);
	}

	long resetTime = 0;

	@Override
	public void scan() {
		if (isFastClick(300)) {
			Log.e("reset", "fast");
			long currentClickTime = System.currentTimeMillis();
			// repeated fast triggers restart the scanner at most once a minute
			if (currentClickTime - resetTime > 1 * 60 * 1000) {
				resetTime = currentClickTime;
				openScan(false);
				SystemClock.sleep(500);
				openScan(true);

				Log.e("reset", "");
			}

		} else {
			scanGpio.openScan();
		}
	}

	private long last = 0;
	private long lastClick = 0;

	/**
	 * lastClick moves only when a call is not fast, so the interval is measured from the last
	 * accepted trigger. Example: presses at 0, 200 and 400 ms give false, true (200 < 300) and
	 * false (400 ≥ 300), and 400 becomes the new reference.
	 */
	private boolean isFastClick(long intervalMs) {
		long currentClickTime = System.currentTimeMillis();
		long timeInterval = currentClickTime - lastClick;
		if (timeInterval >= intervalMs) {
			lastClick = currentClickTime;
			Log.e("reset", "isFastClick one");
			return false;
		}
		Log.e("reset", "isFastClick");
		return true;
	}

	@Override
	public void openPower() {
		scanGpio.openPower();
	}

	@Override
	public void closePower() {
		scanGpio.closePower();
	}

	@Override
	public void closeScan() {
		scanGpio.closeScan();
		closeSerialPort();
	}

	/**
	 * If the main port is closed it is reopened with the current device and baudrate, and the
	 * write goes ahead whether or not that open succeeded.
	 */
	public void write(byte[] bytes) {

		if (!mSerialPort.isOpen) {
			mSerialPort.open(device, baudrate);
		}

		mSerialPort.WriteByteArray(bytes);
	}

	public byte[] writeBackData(byte[] bytes) {
		return mSerialPort.WriteGetData(bytes);
	}

	@Override
	public int OpenCard(int nCardType) {
		return super.OpenCard(nCardType);
	}

	private boolean openPower(boolean bEn) {
		// This local ScanGpio hides the scanGpio field.
		ScanGpio scanGpio = new ScanGpio();

		if (bEn) {
			scanGpio.openPower();
		} else {
			scanGpio.closePower();
		}

		return true;
	}

	private static i2c i2c = new i2c();

	/**
	 * Succeeds only when status byte sw3 is 0x9F. selectCard and readCard instead require 0x90.
	 */
	public boolean findCard() {
		synchronized (deviceLock) {
			IDCardReaderSendData stCommSendData = new IDCardReaderSendData();
			IDCardReaderRetData stCommRetData = new IDCardReaderRetData();

			stCommSendData.setCmd((byte) 0x20);
			stCommSendData.setPara((byte) 0x01);

			boolean bRet = controlDevice(stCommSendData, stCommRetData, 2000);
			if (!bRet || stCommRetData.getSw3() != (byte) 0x9F) {
				Log.e("controlDevice", "findCard fail, ret=" + bRet);
				return false;
			}
			return true;
		}
	}

	protected Object deviceLock = new Object();
	private OutputStream outputStream = null;
	private InputStream inputStream = null;

	/**
	 * Packs and sends the request, then polls readBuffer until dwMilliSecond has passed. The
	 * target length starts at 11 bytes. Once more than 11 bytes have arrived, preGetDataLen gives
	 * the full frame length, which becomes the new target. Example: if it returns 1295, reading
	 * continues until 1295 bytes have arrived or the time runs out. Frames longer than 4096 bytes
	 * are rejected.
	 */
	private boolean controlDevice(IDCardReaderSendData stCommSendData,
								  IDCardReaderRetData stCommRetData, int dwMilliSecond) {
		byte[] pSendPacket = new byte[stCommSendData.getPacketLen()];
		byte[] buffer = new byte[4096];
		int nHead = 11;
		int headLengthEnd = 0;
		if (!stCommSendData.packet(pSendPacket)) {
			return false;
		}

		if (!sendBuffer(pSendPacket)) {
			return false;
		}

		int is = 0;
		long startTime = System.currentTimeMillis();
		while (System.currentTimeMillis() - startTime < dwMilliSecond) {
			// Sizing each read to the space left keeps the copy inside the 4096-byte buffer.
			byte[] buff = new byte[buffer.length - is];
			int len = readBuffer(buff);
			if (len > 0) {
				System.arraycopy(buff, 0, buffer, is, len);
				is += len;
			}
			// once the header is in, the full frame length is known
			if (headLengthEnd == 0 && is > nHead) {
				headLengthEnd = stCommRetData.preGetDataLen(buffer);
				nHead = headLengthEnd;
				if (nHead > buffer.length) {
					return false;
				}
			}
			if (is >= nHead) {
				break;
			}
		}
		if (is < nHead) {
			return false;
		}

		if (!stCommRetData.unPacket(buffer)) {
			return false;
		}
		return true;
	}

	/**
	 * After the leading write it checks up to 100 single bytes about 1 ms apart for 0x03 and sends
	 * the packet as soon as one arrives. After roughly 100 ms without it, the packet is sent
	 * anyway. Only an IOException gives false.
	 */
	private boolean sendBuffer(byte[] buffer) {
		boolean ret = true;
		try {
			outputStream.write(new byte[] {});
			// wait briefly for the reader to answer 0x03 before sending the packet
			for (int i = 0; i < 100; i++) {
				byte[] data = new byte[1];
				int len = readBuffer(data);
				if (len > 0 && data[0] == 3) {
					Log.e(TAG, "sendBuffer: " + buffer.length);
					outputStream.write(buffer);
					return ret;
				}
				SystemClock.sleep(1);
			}
			Log.e(TAG, "sendBuffer2: " + buffer.length);
			outputStream.write(buffer);
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}

		return ret;
	}

	/**
	 * Reads only when bytes are already available, and returns 0 otherwise. An IOException also
	 * returns 0, so callers cannot tell an error from no data.
	 */
	private int readBuffer(byte[] buffer) {
		int len = 0;
		try {
			if (inputStream.available() > 0) {
				len = inputStream.read(buffer);
				Log.e("readBuffer", "readBuffer: "
						+ StringUtility.ByteArrayToString(buffer, len));
				Log.e("readBuffer", "readBuffer size: " + len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("readBuffer", "readBuffer fail, err = " + e.getMessage());
		}
		return len;
	}

	/**
	 * Type 0 sends para 0x01 and decodes with unPacket; type 1 sends 0x10 and decodes with
	 * unPacketExt. Any other type returns false without contacting the reader.
	 */
	public boolean readCard(int nCardType, IDCardInfo info) {
		synchronized (deviceLock) {
			byte[] pData;
			IDCardReaderSendData comSendData = new IDCardReaderSendData();
			IDCardReaderRetData comRetData = new IDCardReaderRetData();

			comSendData.setCmd((byte) 0x30);

			if (nCardType == 0) {
				comSendData.setPara((byte) 0x01);
			} else if (nCardType == 1) {
				comSendData.setPara((byte) 0x10);
			} else {
				return false;
			}

			boolean bRet = controlDevice(comSendData, comRetData, 2000);
			if (!bRet || comRetData.getSw3() != (byte) 0x90) {
				return false;
			}

			pData = new byte[comRetData.getDataLen()];
			comRetData.getData(pData);

			if (nCardType == 0) {
				info.unPacket(pData, pData.length);
			} else if (nCardType == 1) {
				info.unPacketExt(pData, pData.length);
			}
			return true;
		}
	}

	public boolean selectCard() {
		synchronized (deviceLock) {
			IDCardReaderSendData stCommSendData = new IDCardReaderSendData();
			IDCardReaderRetData stCommRetData = new IDCardReaderRetData();

			stCommSendData.setCmd((byte) 0x20);
			stCommSendData.setPara((byte) 0x02);

			boolean bRet = controlDevice(stCommSendData, stCommRetData, 2000);
			if (!bRet || stCommRetData.getSw3() != (byte) 0x90) {
				return false;
			}
			return true;
		}
	}

	Bitmap mBitmap=null;
	/**
	 * Clearing mBitmap first means getHeader returns null after a failed read. A readCard failure
	 * also yields the initial empty strResult. The photo is decoded and saved only when its length
	 * is positive and wlt2Bmp returns 1.
	 */
	public String readIDcard() {
		mBitmap = null;

		boolean bRet = false;

		String strResult = "";

		long currentTime = System.currentTimeMillis();
		bRet = findCard();
		if (!bRet) {
			return "";
		}
		long currentTime1 = System.currentTimeMillis();
		// timing details are collected but not part of the returned result
		String timeInfo = "findcard use " + (currentTime1 - currentTime);

		long currentTime2 = System.currentTimeMillis();
		bRet = selectCard();
		if (!bRet) {
			return "";
		}
		long currentTime3 = System.currentTimeMillis();
		timeInfo = timeInfo + ",select card use "
				+ (currentTime3 - currentTime2);
		long currentTime4 = System.currentTimeMillis();
		IDCardInfo idCardInfo = new IDCardInfo();
		bRet = readCard(1, idCardInfo);
		if (bRet) {
			long currentTime5 = System.currentTimeMillis();
			timeInfo = timeInfo + ",read card use "
					+ (currentTime5 - currentTime4);
			strResult = idCardInfo.getName() + "" + idCardInfo.getSex() + ""
					+ idCardInfo.getNation() + "" + idCardInfo.getBirth() + ""
					+ idCardInfo.getAddress() + "" + idCardInfo.getId() + ""
					+ idCardInfo.getDepart() + "" + idCardInfo.getValidityTime()
					+ "\n";

			if (idCardInfo.getPhotolength() > 0) {
				byte[] buf = new byte[WLTService.imgLength];
				if (1 == WLTService.wlt2Bmp(idCardInfo.getPhoto(), buf)) {
					mBitmap = IDPhotoHelper.Bgr2Bitmap(buf);


					saveImage(mBitmap, "idImg");
				}
			}

		}

		return strResult;
	}

	/**
	 * Writes <imageName>.jpg into the app's internal files directory, deleting any old copy first,
	 * at JPEG quality 100. Failures are only printed. The mBitmap parameter hides the field.
	 */
	private void saveImage(Bitmap mBitmap, String imageName) {
		File sdCardDir = mContext.getFilesDir();
		File imgFile = new File(sdCardDir.getAbsolutePath() + "/" + imageName + ".jpg");
		if (imgFile.exists()) {
			imgFile.delete();
		}
		try (FileOutputStream out = new FileOutputStream(imgFile)) {
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Each call runs a full find, select and read cycle. That can block for several seconds, since
	 * each reader exchange may wait up to 2000 ms.
	 */
	@Override
	public String getIdentifyInfo() {
		return readIDcard();
	}

	@Override
	public Bitmap getHeader() {
		return mBitmap;
	}

	@Override
	public boolean turnOn() {
		if (null == mSerialPortScan) {
			mSerialPortScan = new SerialPort();
		}
		mSerialPortScan.closePort();
		device= "";
		if (!mSerialPortScan.open(device, baudrate)) {
			return false;
		}
		mSerialPortScan.isReving = false;
		outputStream = mSerialPortScan.getOutputStream();
		inputStream = mSerialPortScan.getInputStream();
		try {
			if (outputStream != null) {
				mSerialPortScan.WriteByteArray(new byte[]{});

				SystemClock.sleep(50);

				byte[] inbuf = new byte[200];
				readBuffer(inbuf);
				Log.e("turn on", "turn on success");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean turnOff() {
		if (null == mSerialPortScan) {
			return false;
		}
		mSerialPortScan.closePort();
		openPower(false);

		return true;
	}
}
