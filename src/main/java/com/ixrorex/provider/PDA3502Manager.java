/*
 * Drives a handheld terminal's printer, barcode scanner, IC card and ID card reader over one
 * serial port inherited from the base manager. setModuleFlag picks a module, and for some codes
 * the port settings or power, then reopens the port. The printing methods switch to printer mode
 * first. Scanner control toggles GPIO power and writes setting bytes on background threads, with
 * alowReciveData cleared while they run. Reading an ID card runs findCard, selectCard and readCard
 * in that order, each sending a framed packet through controlDevice over streams that turnOn must
 * fetch first.
 */
package com.ixrorex.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.serialport.api.SerialPort;
import android.serialport.api.SerialPortParam;
import android.util.Log;

import com.ixrorex.device.DeviceInfo;
import com.ixrorex.device.PDA3502;
import com.ixrorex.idcard.id3502.IDCardInfo;
import com.ixrorex.idcard.id3502.IDCardReaderRetData;
import com.ixrorex.idcard.id3502.IDCardReaderSendData;
import com.ixrorex.printer.PrintService;
import com.ixrorex.provider.i.IIdCard;
import com.ixrorex.provider.i.IScanner;
import com.ixrorex.provider.i.ISerialPort;
import com.ixrorex.scanner.ScanGpio;
import com.ixrorex.utils.StringUtility;
import com.zkteco.android.IDReader.IDPhotoHelper;
import com.zkteco.android.IDReader.WLTService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PDA3502Manager extends BaseManager01 implements IScanner,IIdCard {

	protected static final String TAG = "PDA3502Manager";
	static byte[] defaultSetting1D = {};
	/** 数据的类型 */
	static byte[] dataTypeFor1D = { };

	static byte[] ack_nak_protocol1D = {};
	/** 二维码配置 */
	static byte[] defaultSetting2D = { };
	/** 数据的类型 */
	static byte[] dataTypeFor2D = {  };

	/** NL2D */
	static String defaultSetting2D_NLSEM3096 = "";
	static String opensettingStr_NLSEM3096 = "";
	static String closesettingStr_NLSEM3096 = "";
	static String dataTypeFor2D_NLSEM3096 = "";

	/**
	 * Shared by all instances; setModuleFlag codes 8 and 9 call openModel and closeModel on it
	 * without changing moduleFlag.
	 */
	public static DeviceInfo devInfo = new PDA3502();

	private static final char[] HexCode = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public PDA3502Manager(Context mContext, String port, int baudrate) {
		super(mContext, port, baudrate);
	}

	/**
	 * Maps the code to a module: 0 printer, 1 PSAM, 2 magnetic stripe, 3 customer screen, 4
	 * scanner, 5 and 6 ID card, 7 plain serial port. Any code outside 0 to 9 leaves moduleFlag
	 * unchanged. The port is reopened in every case with the current device and baudrate.
	 */
	@Override
	public void setModuleFlag(int moduleFlag) {
		switch (moduleFlag) {
		case 0:
			this.moduleFlag = ISerialPort.ModuleFlag.PRINTER;
			break;
		case 1:
			this.moduleFlag = ISerialPort.ModuleFlag.PSAM;
			break;
		case 2:
			this.moduleFlag = ISerialPort.ModuleFlag.MAGNETIC_STRIPE_CARD;
			break;
		case 3:
			this.moduleFlag = ISerialPort.ModuleFlag.CUSTOMERSCREEN;
			break;
		case 4:
			this.moduleFlag = ISerialPort.ModuleFlag.SCANNER;

			break;

		case 5:
			this.moduleFlag = ISerialPort.ModuleFlag.IDCARD;
			device = "";
			// Code 5 also resets the port path, sets the rate to 115200 and powers the module, all
			// before openSerialPort below reads these values.
			baudrate = 115200;
			openPower(true);
			break;
		case 6:
			this.moduleFlag = ISerialPort.ModuleFlag.IDCARD;
			break;
		case 7:
			this.moduleFlag = ISerialPort.ModuleFlag.SERIALPORT;
			break;
		case 8:
			devInfo.openModel();
			break;
		case 9:
			devInfo.closeModel();
			break;
		}
		openSerialPort();
	}

	/**
	 * 打印图片
	 * 
	 * @param mBitmap
	 */
	@Override
	public boolean printBitmap(Bitmap mBitmap) {
		// setPrintMode runs before the check, so moduleFlag is PRINTER even when the check fails
		// and false is returned.
		setPrintMode();
		if (checkPrinterAvailable()) {
			// imageWidth is static, so setting it to 48 here also applies to any other
			// PrintService use.
			PrintService.imageWidth = 48;
			return super.sendRAWData(printservice.getImage(mBitmap));
		}
		return false;
	}
	@Override
	public boolean printImageGray(Bitmap mBitmap) {
		setPrintMode();
		if (checkPrinterAvailable()) {
			PrintService.imageWidth = 48;
			return super.sendRAWData(printservice.getImageGray(mBitmap));
		}
		return false;
	}

	/**
	 * 打印点阵图
	 * @param mBitmap
	 */
	@Override
	public boolean printRasterImage(Bitmap mBitmap) {
		setPrintMode();
		if (checkPrinterAvailable()) {
			PrintService.imageWidth = 48;
			return super.sendRAWData(printservice.getImageRaster(mBitmap));
		}
		return false;
	}

	/**
	 * 打印图片
	 * 
	 * @param mBitmap
	 * @param width
	 * @param height
	 * @param algin
	 */
	@Override
	public boolean printBitmapAlgin(Bitmap mBitmap, int width, int height,
			int algin) {
		setPrintMode();

		if (checkPrinterAvailable()) {
			PrintService.imageWidth = 48;

			// The bitmap is resized to width by height with the given alignment before it is
			// encoded like printBitmap.
			Bitmap newBitmap = PrintService.adjustPicturePosion(mBitmap, width,
					height, algin);
			return super.sendRAWData(printservice.getImage(newBitmap));
		}
		return false;
	}

	@Override
	public boolean sendRAWDataText(byte[] data) {
		setPrintMode();
		return super.sendRAWDataText(data);
	}

	/**
	 * Acts only on a mode change: it sets PRINTER and writes the switch sequence twice, 100 ms
	 * apart. A second call while already in printer mode writes nothing.
	 */
	private void setPrintMode() {
		if (moduleFlag != ISerialPort.ModuleFlag.PRINTER) {
			moduleFlag = ISerialPort.ModuleFlag.PRINTER;
			for (int i = 0; i < 2; i++) {
				mSerialPort.WriteByteArray(new byte[] {});
				SystemClock.sleep(100);
			}
		}
	}

	@Override
	public boolean openSerialPort() {
		// Returns false without writing when the port will not open. In printer mode it repeats
		// the two-write sequence from setPrintMode.
		boolean result = mSerialPort.open(device, baudrate);
		if (result) {
			switch (moduleFlag) {
			case PRINTER:
				for (int i = 0; i < 2; i++) {
					mSerialPort.WriteByteArray(new byte[] {});
					SystemClock.sleep(100);
				}
				break;
			default:
				break;
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean closeSerialPort() {
		// In printer mode one last sequence is written before the base class closes the port.
		switch (moduleFlag) {
		case PRINTER:
			mSerialPort.WriteByteArray(new byte[] {});
			break;
		default:
			break;
		}
		return super.closeSerialPort();
	}

	// 打开或者关闭扫描
	@Override
	public void openScan(boolean isOpen) {
		// Both branches stop scanning first. Opening then restores power and closing cuts it.
		if (isOpen) {

			scanGpio.closeScan();
			scanGpio.openPower();

		} else {

			scanGpio.closeScan();
			scanGpio.closePower();
		}
	}

	/**
	 * Debounce: returns false and records the time only when at least time ms have passed since
	 * lastClick. With time 600 and lastClick 500, a call at 1000 returns true and lastClick stays
	 * 500, so calls are accepted again from 1100.
	 */
	private boolean isFastClick(long time) {
		long mCurrentClick = System.currentTimeMillis();
		if ((mCurrentClick - lastClick) >= time) {
			lastClick = mCurrentClick;
			Log.e("reset", "isFastClick one");
			return false;
		}
		Log.e("reset", "isFastClick");
		return true;
	}

	@Override
	public void continueScan(final boolean isContinue) {

		// Runs on a new thread so the sleeps don't block the caller. alowReciveData stays false
		// until one second after the last write. Continuous mode power-cycles and then sends two
		// commands 100 ms apart; single mode sends one right after power-up.
		new Thread(new Runnable() {

			@Override
			public void run() {
				alowReciveData = false;
				if (isContinue) {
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
	public void recoveryFactorySet(final boolean is2D) {

		// Writes the 2D settings, then the 1D settings, with pauses that add up to about 8 s.
		// alowReciveData stays false for the whole sequence.
		new Thread(new Runnable() {

			@Override
			public void run() {

				alowReciveData = false;
				// 先写入二维配置，再写入一维配置
				try {
					write(defaultSetting2D_NLSEM3096.getBytes("US-ASCII"));
					SystemClock.sleep(2000);
					String setting = opensettingStr_NLSEM3096 + dataTypeFor2D_NLSEM3096
							+ closesettingStr_NLSEM3096;
					write(setting.getBytes("US-ASCII"));
				} catch (Exception e) {

				}
				// Any exception from the ASCII block above is swallowed, and the byte-array writes
				// below still run.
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
				// The data-type setting goes through sendCommand, which waits for and returns a
				// reply, unlike the plain writes above.
				sendCommand(dataTypeFor2D);
				alowReciveData = true;
			}
		}).start();
	}

	/**
	 * Starts false and becomes true only when a continueScan or recoveryFactorySet thread
	 * finishes.
	 */
	boolean alowReciveData = false;
	private long last = 0;

	@Override
	public byte[] sendCommand(byte[] buffer) {
		write(new byte[] {});
		SystemClock.sleep(20);
		return writeBackData(buffer);
	}

	private long lastClick = 0;

	@Override
	public void scan() {
		// Ignored when called within 600 ms of the last accepted call. Otherwise it sends four
		// writes 20 ms apart.
		boolean isFast = this.isFastClick(600);
		if (!isFast) {
			write(new byte[] {});
			SystemClock.sleep(20);
			write(new byte[] {});
			SystemClock.sleep(20);
			write(new byte[] {});
			SystemClock.sleep(20);
			write(new byte[] {});
		}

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
		// Closing the port here affects every module that shares it.
		write(new byte[] {});
		closeSerialPort();
	}

	// ------------------------------------begin IC卡
	@Override
	public int OpenCard(int cardLocation) {
		// Reopens the port on the current path, which is also stored in the static
		// SerialPortParam. It then sends the open request and returns the first reply byte. 0 also
		// covers a port that would not open or an empty or null reply.
		SerialPortParam.Path = device;
		mSerialPort.closePort();
		mSerialPort.open(device, baudrate);

		if (mSerialPort.isOpen) {
			this.cardLocation = cardLocation;
			byte[] data = SendData(new byte[] {});
			if ((data != null) && (data.length > 0)) {
				Log.e("PDA3502Manger",
						"OpenCard:"
								+ StringUtility.ByteArrayToString(data,
										data.length));
				return data[0];
			}
		}
		return 0;
	}

	@Override
	public int CloseCard() {
		// Returns 1 only if it closed an open port, otherwise 0.
		if (mSerialPort != null && mSerialPort.isOpen) {
			mSerialPort.closePort();
			return 1;
		}
		return 0;
	}

	@Override
	public byte[] ResetCard(int CardLocation) {
		byte[] sendData = new byte[] {};
		return SendData(sendData);
	}

	@Override
	public byte[] CardApdu(byte[] order) {
		// Frame layout: 0xAA, a big-endian two-byte length, 0x03, the order bytes, then 0x55. The
		// length counts the order plus the 0x03 byte. A 4-byte order gives length 5, encoded 0x00
		// 0x05, in a 9-byte frame: header at 0-3, order at 4-7, trailer at 8.
		byte[] sendData = new byte[5 + order.length];
		int dataPackageLen = order.length + 1;
		sendData[0] = (byte) 0xAA;
		sendData[1] = (byte) (dataPackageLen >>> 8);
		sendData[2] = (byte) (dataPackageLen & 0xFF);
		sendData[3] = (byte) 0x03;
		System.arraycopy(order, 0, sendData, 4, order.length);
		sendData[sendData.length - 1] = (byte) 0x55;
		return SendData(sendData);
	}

	/**
	 * 发送数据
	 * 
	 * @param sendData
	 * @return
	 */
	@Override
	public byte[] SendData(byte[] sendData) {
		// Adds the prefix 0x1B 0x26 0x01 and exchanges the data synchronously. A reply shorter
		// than two bytes is returned as a copy, even when empty. A longer reply must start with
		// status 0x01, which is stripped, so 01 90 00 becomes 90 00; any other first byte, or a
		// closed port, gives null.
		if (mSerialPort != null && mSerialPort.isOpen) {
			byte[] data = new byte[3 + sendData.length];
			data[0] = (byte) 0x1B;
			data[1] = (byte) 0x26;
			data[2] = (byte) 0x01;
			System.arraycopy(sendData, 0, data, 3, sendData.length);
			byte[] res = mSerialPort.WriteGetData(data);
			if (res.length < 2) {
				byte[] buf = new byte[res.length];
				System.arraycopy(res, 0, buf, 0, buf.length);
				return buf;
			} else {
				if (res[0] == 0x01) {
					byte[] buf = new byte[res.length - 1];
					System.arraycopy(res, 1, buf, 0, buf.length);
					return buf;
				}
			}
		}
		return null;
	}

	/**
	 * Every payload is preceded by one fixed write on the same port.
	 */
	public void write(byte[] mData) {
		mSerialPort.WriteByteArray(new byte[] {});
		mSerialPort.WriteByteArray(mData);
	}

	/**
	 * Sends the same fixed write first, then returns the bytes read back for mData.
	 */
	public byte[] writeBackData(byte[] mData) {
		mSerialPort.WriteByteArray(new byte[] {});
		return mSerialPort.WriteGetData(mData);
	}

	/**
	 * 电源开关
	 */
	private boolean openPower(boolean enable) {
		// Uses a new local ScanGpio instance and always returns true.
		ScanGpio scanGpio = new ScanGpio();
		if (enable) {
			scanGpio.openPower();
		} else {
			scanGpio.closePower();
		}
		return true;
	}
	/**
	 * Held by findCard, selectCard and readCard, so only one ID-card exchange uses the streams at
	 * a time. controlDevice is only called from inside it.
	 */
	protected Object deviceLock = new Object();
	/**
	 * Both streams stay null until turnOn fetches them from the port. sendBuffer and readBuffer
	 * use them directly.
	 */
	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	String logStr="";
	Bitmap mBitmap = null;

	/**
	 * Sends command 0x20 with parameter 0x01 and a 2 s timeout. Success needs a complete packet
	 * and sw3 equal to 0x9f, not the 0x90 that selectCard and readCard expect.
	 */
	public boolean findCard() {
		synchronized (deviceLock) {

			IDCardReaderSendData cardReaderSendData = new IDCardReaderSendData();
			IDCardReaderRetData cardReaderRetData = new IDCardReaderRetData();
			cardReaderSendData.setCmd((byte) 0x20);
			cardReaderSendData.setPara((byte) 0x01);

			boolean ret = controlDevice(cardReaderSendData, cardReaderRetData,
					2000);

			if (ret && cardReaderRetData.getSw3() == (byte) 0x9f) {
				return true;
			} else {
				Log.e("controlDevice", "findCard fail, ret=" + ret);
				return false;
			}
		}
	}

	/**
	 * Packs the request, sends it, then polls readBuffer without sleeping until timeOutMs passes
	 * or the expected length arrives. totalLen starts at 11; once more than 11 bytes are in,
	 * preGetDataLen reads the full packet length from the header. A non-zero sendLen stops that
	 * step from running again. The packet is unpacked only if all of it arrived in time.
	 */
	private boolean controlDevice(IDCardReaderSendData sendData,
			IDCardReaderRetData retData, int timeOutMs) {
		byte[] sendBuf = null;
		byte[] tmpBuf = new byte[4096];
		byte[] recvBuf = new byte[4096];
		sendBuf = new byte[sendData.getPacketLen()];
		if (!sendData.packet(sendBuf))
			return false;

		int sendLen = 0;
		boolean ret = sendBuffer(sendBuf);
		if (ret) {
			int recvLen = 0;
			int totalLen = 11;
			int count = 0;
			long before = System.currentTimeMillis();

			while (System.currentTimeMillis() - before < timeOutMs) {
				tmpBuf = new byte[4096];
				count = readBuffer(tmpBuf);
				if (count > 0) {
					System.arraycopy(tmpBuf, 0, recvBuf, recvLen, count);
					recvLen += count;
				}

				// 收到包头后取出整包长度
				if (sendLen == 0 && recvLen > totalLen) {
					sendLen = retData.preGetDataLen(recvBuf);
					totalLen = sendLen;
				}
				if (recvLen >= totalLen) {
					break;
				}
			}
			if (recvLen >= totalLen) {
				ret = retData.unPacket(recvBuf);
				return ret;

			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Any failed step returns an empty string. mBitmap is cleared first, so a failed read leaves
	 * it null. On success the fields are joined with nothing between them and end with a newline.
	 */
	public String readIDcard() {

		boolean ret = false;

		mBitmap = null;
		String result = "";
		long before = System.currentTimeMillis();
		ret = findCard();
		String logStr="";
		if (ret == false) {
			return "";
		}
		logStr="findcard use " + (System.currentTimeMillis()-before);

		before = System.currentTimeMillis();
		ret = selectCard();
		if (ret == false) {
			return "";
		}
		logStr+=",select card use " + (System.currentTimeMillis()-before);

		before = System.currentTimeMillis();
		IDCardInfo idCardInfo = new IDCardInfo();
		ret = readCard(1, idCardInfo);
		if (ret == false) {
			return result;
		}
		logStr+=",read card use " + (System.currentTimeMillis()-before);
		result = "" + idCardInfo.getName() + "" + idCardInfo.getSex() + ""
				+ idCardInfo.getNation() + "" + idCardInfo.getBirth() + ""
				+ idCardInfo.getAddress() + "" + idCardInfo.getId() + ""
				+ idCardInfo.getDepart() + "" + idCardInfo.getValidityTime()
				+ "\n";

		if (idCardInfo.getPhotolength() > 0) {
			byte[] buf = new byte[WLTService.imgLength];
			// Only a result of 1 from wlt2Bmp counts as decoded. The BGR buffer then becomes the
			// Bitmap that getHeader returns and is saved as idImg.jpg.
			if (1 == WLTService.wlt2Bmp(idCardInfo.getPhoto(), buf)) {
				mBitmap = IDPhotoHelper.Bgr2Bitmap(buf);

				saveImage(mBitmap, "idImg");
			}
		}

		return result;
	}

	/**
	 * Replaces name.jpg in the app's private files directory at JPEG quality 100. Write errors are
	 * printed and otherwise ignored.
	 */
	private void saveImage(Bitmap bit, String name) {

		File myFile = new File(mContext.getFilesDir()
				.getAbsolutePath() + "/" + name + ".jpg");
		if (myFile.exists()) {
			myFile.delete();
		}
		try (FileOutputStream out = new FileOutputStream(myFile)) {
			bit.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public String getIdentifyInfo() {

		return readIDcard();
	}

	@Override
	public void setSerialPort(SerialPort s) {
		
	}

	/**
	 * Reopens the port, clears isReving and takes the streams that controlDevice relies on. It
	 * then waits 3 s, drains pending input, writes two start sequences, waits 2 s and drains up to
	 * 200 reply bytes. Returns true whenever the port opened, even if there was no output stream.
	 */
	@Override
	public boolean turnOn() {
		mSerialPort.closePort();
		if (!mSerialPort.open(device, baudrate))
			return false;
		mSerialPort.isReving=false;

		outputStream = mSerialPort.getOutputStream();
		inputStream = mSerialPort.getInputStream();
		try {
			if (outputStream != null) {
				SystemClock.sleep(3000);
				byte[] buf = new byte[1024];
				readBuffer(buf);
				mSerialPort.WriteByteArray(new byte[] {});
				mSerialPort.WriteByteArray(new byte[] {  });
				SystemClock.sleep(2000);
				buf = new byte[200];
				readBuffer(buf);
				Log.e("turn on",
						"turn on success");
			}
			return true;
		} catch (Exception e) {

			e.printStackTrace();
			return false;
		}

	}

	@Override
	public boolean turnOff() {
		// Closes the port and cuts module power through a new ScanGpio. Returns false only when
		// there is no port object.
		if (mSerialPort == null)
			return false;
		mSerialPort.closePort();
		openPower(false);
		return true;
	}

	/**
	 * Writes a wake-up command, then polls up to 100 times, about 1 ms apart, for a 0x03 byte
	 * before sending buf. If that byte never comes, buf is still written after the polls, so only
	 * an IOException makes the result false.
	 */
	private boolean sendBuffer(byte[] buf) {

		boolean ret = false;

		byte[] tmpBuf = new byte[1];
		try {
			byte[] cmd = new byte[] {};
			outputStream.write(cmd);
			int count = 100;
			// 等待设备回应 ETX 后再发送数据
			while (count-- > 0) {
				if (readBuffer(tmpBuf) > 0 && tmpBuf[0] == 0x03) {
					Log.e("PDA3502Manager", "sendBuffer: " + buf.length);
					outputStream.write(buf);
					return true;
				}
				SystemClock.sleep(1);
			}
			Log.e("PDA3502Manager", "sendBuffer2: " + buf.length);
			outputStream.write(buf);
			ret = true;
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * Non-blocking: it reads only when available() reports bytes, so 0 means nothing was waiting.
	 * IO errors also give 0. One read may fill only part of buffer.
	 */
	private int readBuffer(byte[] buffer) {
		int count = 0;
		try {
			if (inputStream.available() > 0) {
				count = inputStream.read(buffer);
				Log.e("readBuffer","readBuffer: "+StringUtility.ByteArrayToString(buffer, count));
				Log.e("readBuffer","readBuffer size: "+count);
			}

		} catch (IOException e) {
			e.printStackTrace();
			Log.e("readBuffer","readBuffer fail, err = "+e.getMessage());

		}

		return count;

	}


	/**
	 * Type 0 sends parameter 0x01 and parses with unPacket. Type 1, which readIDcard uses, sends
	 * 0x10 and parses with unPacketExt. Any other type returns false without contacting the
	 * device. A reply counts only with sw3 0x90.
	 */
	public boolean readCard(int type, IDCardInfo idCardInfo) {

		synchronized (deviceLock) {
			IDCardReaderSendData cardReaderSendData = new IDCardReaderSendData();
			IDCardReaderRetData cardReaderRetData = new IDCardReaderRetData();
			cardReaderSendData.setCmd((byte) 0x30);

			if (type == 0) {
				cardReaderSendData.setPara((byte) 0x01);
			} else if (type == 1) {
				cardReaderSendData.setPara((byte) 0x10);
			} else {
				return false;
			}

			if (controlDevice(cardReaderSendData, cardReaderRetData, 2000)) {
				if (cardReaderRetData.getSw3() == (byte) 0x90) {
					int dataLen = cardReaderRetData.getDataLen();
					byte[] data = new byte[dataLen];
					cardReaderRetData.getData(data);

					if (type == 0) {

						idCardInfo.unPacket(data, dataLen);
					} else if (type == 1) {

						idCardInfo.unPacketExt(data, dataLen);
					}

					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Sends command 0x20 with parameter 0x02 and needs sw3 0x90. readIDcard calls it between
	 * findCard and readCard.
	 */
	public boolean selectCard() {

		synchronized (deviceLock) {
			IDCardReaderSendData cardReaderSendData = new IDCardReaderSendData();
			IDCardReaderRetData cardReaderRetData = new IDCardReaderRetData();
			cardReaderSendData.setCmd((byte) 0x20);
			cardReaderSendData.setPara((byte) 0x02);

			if (controlDevice(cardReaderSendData, cardReaderRetData, 2000)) {
				if (cardReaderRetData.getSw3() == (byte) 0x90) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * The ring-tone, repeat-hint and append-enter options below do nothing on this device.
	 */
	@Override
	public void appendRingTone(boolean flag) {

	}

	@Override
	public void scanRepeatHint(boolean flag) {

	}

	@Override
	public void dataAppendEnter(boolean flag) {

	}

	/**
	 * Returns the photo from the latest readIDcard. It is null before any read, and null when the
	 * read failed or had no photo.
	 */
	@Override
	public Bitmap getHeader() {
		return mBitmap;
	}

}
