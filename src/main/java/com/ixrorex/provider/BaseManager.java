/*
 * Drives one serial port that is shared by a printer and a serial PSAM card reader, and passes
 * handle-based PSAM calls through to PSAMhelper and PSAMhelperV2. The constructor fills
 * SerialPortParam, opens the port and registers a listener that tracks the printer's 0x11/0x13
 * flow bytes in PrintService.isFUll and captures a status byte on request. Print data passes
 * through checkPrinterAvailable, which reopens the port and wakes the printer, and then
 * WritePackage, which writes in 1024-byte chunks. Instance methods lock on this, but isSending,
 * lastWakeUpTime and the status cache are static, so all instances share them.
 */
package com.ixrorex.provider;

import android.content.Context;
import android.os.SystemClock;
import android.serialport.api.SerialPort;
import android.serialport.api.SerialPortDataReceived;
import android.serialport.api.SerialPortParam;
import android.util.Log;

import com.ixrorex.io.EmGpio;
import com.ixrorex.printer.PrintService;
import com.ixrorex.printer.PrinterCommand;
import com.ixrorex.printer.PrinterInfo;
import com.ixrorex.provider.i.IPsam;
import com.ixrorex.provider.i.ISerialPort;
import com.ixrorex.psam.PSAMhelper;
import com.ixrorex.psam.PSAMhelperV2;
import com.ixrorex.scanner.ScanGpio;
import com.ixrorex.utils.StringUtility;

public class BaseManager implements IPsam {
	private static final String TAG = BaseManager.class.getSimpleName();
	private static final String ACTION_NO_PAPER = "com.ixrorex.sdk.nopaper";
	public static final Object writeLock = new Object();

	public String device = "";
	public int baudrate = 115200;
	public SerialPort mSerialPort = null;

	public PrintService printservice = new PrintService();
	public int cardLocation = 0;
	ScanGpio scanGpio = new ScanGpio();
	public ISerialPort.ModuleFlag moduleFlag = ISerialPort.ModuleFlag.DEFAULT;
	boolean first = true;
	Context mContext;

	public ISerialPort.ModuleFlag getModuleFlag() {
		return moduleFlag;
	}

	/**
	 * Codes 0–5 and 7 select a module, and any other code leaves moduleFlag unchanged. Either way,
	 * the port is then reopened.
	 */
	public synchronized void setModuleFlag(int flg) {
		Log.d(TAG, "setModuleFlag,flg:" + flg);
		switch (flg) {
			case 0:
				moduleFlag = ISerialPort.ModuleFlag.PRINTER;
				break;
			case 1:
				moduleFlag = ISerialPort.ModuleFlag.PSAM;
				break;
			case 2:
				moduleFlag = ISerialPort.ModuleFlag.MAGNETIC_STRIPE_CARD;
				break;
			case 3:
				moduleFlag = ISerialPort.ModuleFlag.CUSTOMERSCREEN;
				break;
			case 4:
				moduleFlag = ISerialPort.ModuleFlag.SCANNER;
				break;
			case 5:
				moduleFlag = ISerialPort.ModuleFlag.IDCARD;
				break;
			case 7:
				moduleFlag = ISerialPort.ModuleFlag.SERIALPORT;
				break;
			default:
				break;
		}
		openSerialPort();
	}

	@Override
	public synchronized void setSerialPort(SerialPort serialPort) {

	}

	public BaseManager(Context context, String devicename, int baudrate) {
		mContext = context;
		device = devicename;
		this.baudrate = baudrate;
		SerialPortParam.Path = device;
		SerialPortParam.Baudrate = baudrate;
		PrintService.isFUll = false;
		mSerialPort = new SerialPort();
		openSerialPort();
		Log.i(TAG, "BaseManager");
		mSerialPort.setOnserialportDataReceived(new SerialPortDataReceived() {
			@Override
			public void onDataReceivedListener(final byte[] buffer, int size) {
				// 0x13 marks the printer full and 0x11 clears that mark. When
				// PrintService.getState has been set, the first byte of the next packet is also
				// stored as printState, and the flag is cleared so that only one packet is
				// captured.
				if (size > 0) {
					if (buffer[0] == 0x11) {
						PrintService.isFUll = false;
						Log.d(TAG, "PrintService.isFUll=0x11");
						Log.i(TAG, "send true");
					} else if (buffer[0] == 0x13) {
						PrintService.isFUll = true;
						Log.d(TAG, "PrintService.isFUll=0x13");
						Log.i(TAG, "send false");
					}
					if (PrintService.getState) {
						PrintService.getState = false;
						PrintService.printState = buffer[0];
					}
				}
			}
		});
	}

	@Override
	public synchronized boolean openSerialPort() {
		return mSerialPort.open(device, baudrate);
	}

	@Override
	public synchronized boolean closeSerialPort() {
		return mSerialPort.closePort();
	}

	/**
	 * A static busy flag: while it is true, WritePackage on any instance refuses new data.
	 */
	static boolean isSending = false;

	@Override
	public synchronized boolean sendRAWData(byte[] buffer) {
		if (checkPrinterAvailable()) {
			Log.d(TAG, "sendRAWData: size=" + buffer.length);
			return WritePackage(buffer, 25);
		} else {
			return false;
		}
	}

	public synchronized boolean sendRAWDataText(byte[] buffer) {
		if (buffer == null) {
			return false;
		}
		Log.d(TAG, "sendRAWDataText,buffer size" + buffer.length);
		if (checkPrinterAvailable()) {
			return WritePackage(buffer, 25);
		}
		return false;
	}

	public synchronized boolean checkPrinterAvailable() {
		// If the port is closed, setModuleFlag(8) falls to its default case and only makes an open
		// attempt; the explicit openSerialPort call then decides canPrint.
		boolean canPrint = mSerialPort.isOpen;
		Log.e(TAG, "" + canPrint);
		if (!canPrint) {
			Log.d(TAG, "checkPrinterAvailable: canPrint=" + canPrint);
			setModuleFlag(8);
			canPrint = openSerialPort();
		}
		if (canPrint) {
			permitPrint();
			return true;
		} else {
			return false;
		}
	}

	synchronized public void permitPrint() {
		isSending = true;
		// Sends the four wake-up writes, 100 ms apart, only when more than one second has passed
		// since the last wake-up or chunk write, so back-to-back jobs skip the 400 ms delay.
		if (System.currentTimeMillis() - lastWakeUpTime > 1000) {
			Log.d(TAG, "sendRAWDataText,printer wake up");
			mSerialPort.WriteByteArray(new byte[]{});
			SystemClock.sleep(100);
			mSerialPort.WriteByteArray(new byte[]{});
			SystemClock.sleep(100);
			mSerialPort.WriteByteArray(new byte[]{});
			SystemClock.sleep(100);
			mSerialPort.WriteByteArray(new byte[]{});
			SystemClock.sleep(100);
		}
		isSending = false;
		lastWakeUpTime = System.currentTimeMillis();
	}

	@Override
	public synchronized int OpenCard(int location) {
		int value = 0;
		if (mSerialPort.isOpen == true) {
			cardLocation = location;
			byte[] bt = new byte[] {};
			// An empty payload means SendData sends only its three-byte prefix; the first reply
			// byte becomes the result, and 0 means the port was closed or no reply came.
			bt = SendData(bt);
			if (bt != null && bt.length > 0) {
				Log.e(TAG, "OpenCard:" + StringUtility.ByteArrayToString(bt, bt.length));
				value = bt[0];
			}

		}
		return value;
	}

	@Override
	public synchronized int CloseCard() {
		// Closes the whole shared serial port, so the printer loses the port too until something
		// reopens it.
		if (mSerialPort != null && mSerialPort.isOpen == true) {
			mSerialPort.closePort();
			return 1;
		}
		return 0;
	}

	@Override
	public synchronized byte[] ResetCard(int crd) {
		// crd is not used; the same empty command as OpenCard is sent.
		byte[] bt = new byte[] {};
		return SendData(bt);
	}

	@Override
	public synchronized byte[] CardApdu(byte[] apdu) {
		// Frame: 0xAA, a two-byte big-endian length equal to the APDU length plus one, command
		// byte 3, the APDU, then 0x55 as the last byte. A 5-byte APDU gives len 6 and a 10-byte
		// frame with 0x55 at index 9.
		int len = 1 + apdu.length;
		byte[] buf = new byte[len + 4];
		buf[0] = (byte) 0xaa;
		buf[1] = (byte) (len >>> 8);
		buf[2] = (byte) len;
		buf[3] = 3;
		System.arraycopy(apdu, 0, buf, 4, apdu.length);
		buf[buf.length - 1] = (byte) 0x55;
		return SendData(buf);
	}

	public synchronized byte[] SendData(byte[] buffer) {
		if (mSerialPort == null) {
			mSerialPort = new SerialPort();
		}

		// Tries to reopen a closed port before sending; if that fails, the method returns null.
		if (mSerialPort.isOpen != true) {
			mSerialPort.open(device, baudrate);
		}
		if (mSerialPort != null && mSerialPort.isOpen == true) {
			byte[] send = new byte[buffer.length + 3];
			send[0] = 0x1B;
			send[1] = 0x26;
			send[2] = 0x01;
			System.arraycopy(buffer, 0, send, 3, buffer.length);
			byte[] bt = mSerialPort.WriteGetData(send);
			// Replies shorter than 2 bytes are returned as a copy. Longer ones must start with
			// 0x01, which is stripped; any other longer reply yields null.
			if (bt.length < 2) {
				byte[] bo = new byte[bt.length];
				System.arraycopy(bt, 0, bo, 0, bo.length);
				return bo;
			} else if (bt[0] == 0x01) {
				byte[] bo = new byte[bt.length - 1];
				System.arraycopy(bt, 1, bo, 0, bo.length);
				return bo;
			}
		}
		return null;

	}

	public synchronized boolean WritePackage(byte[] buffer,
											 final int delayTimeMs) {
		if (isSending) {
			return false;
		}
		if (buffer == null) {
			return false;
		}
		if (mSerialPort.isOpen == false) {
			return false;
		}
		isSending = true;
		// Buffers up to 1024 bytes go out in one write and skip the printer-free check.
		if (buffer.length <= 1024) {
			Log.d("WritePackage", "buffer.length:" + buffer.length);
			mSerialPort.WriteByteArray(buffer);
			SystemClock.sleep(delayTimeMs);
			isSending = false;
			return true;
		}
		final int packageSize = 1024;
		// Polls the status up to 15 times at 100 ms intervals, about 1.5 s, and sends anyway even
		// if the printer never reports free.
		for (int i = 0; i < 15; i++) {
			if (getPrintFree()) {
				Log.d(TAG, "WritePackage: getPrintFree=true");
				break;
			}
			SystemClock.sleep(100);
		}
		Log.d(TAG, "WritePackage before");
		int pos = 0;
		// Example: 2500 bytes go out as 1024, 1024 and 452, with a delayTimeMs pause after each
		// chunk. Updating lastWakeUpTime per chunk spares the next job the wake-up writes.
		while (pos < buffer.length) {
			byte[] bt = new byte[packageSize];
			if (buffer.length - pos < packageSize)
				bt = new byte[buffer.length - pos];
			System.arraycopy(buffer, pos, bt, 0, bt.length);
			mSerialPort.WriteByteArray(bt);
			SystemClock.sleep(delayTimeMs);
			pos = pos + bt.length;
			lastWakeUpTime = System.currentTimeMillis();
		}
		isSending = false;
		Log.d(TAG, "WritePackage,end");
		return true;
	}

	static PrinterInfo piInfo = new PrinterInfo();
	static long lastWakeUpTime = 0;
	static long sendTime = 0;
	static byte[] printerStatusBytes = null;

	public synchronized PrinterInfo getPrinterInfo() {
		// Status is queried at most once every 30 ms; within that window the cached bytes, which
		// getPrintFree may also have refreshed, are decoded again.
		if (System.currentTimeMillis() - sendTime > 30) {

			if (checkPrinterAvailable()) {
				byte[] cmd = PrinterCommand.CMD_PRINTER_STATU;
				printerStatusBytes = mSerialPort.WriteGetData(cmd);
				if (printerStatusBytes == null || printerStatusBytes.length != 1) {
					// A reply counts as valid only if it is exactly one byte; up to three more
					// queries follow, 50 ms apart.
					for (int i = 0; i < 3; i++) {
						Log.d(TAG, "getPrinterInfo: send times " + (i + 1));
						printerStatusBytes = mSerialPort.WriteGetData(cmd);
						if (printerStatusBytes != null && printerStatusBytes.length == 1)
							break;
						SystemClock.sleep(50);
					}
				}
				sendTime = System.currentTimeMillis();
			} else {
				printerStatusBytes = null;
			}
		}
		if (printerStatusBytes != null && printerStatusBytes.length == 1) {
			Log.d(TAG, "getPrinterInfo: bt[0]=" + String.format("", printerStatusBytes[0] & 0xff));
			// Bits 0 to 3 of the status byte become state, voltage, temperature and paper; for
			// example, 0x09 gives state 1, voltage 0, temperature 0, paper 1.
			piInfo.setState((byte) ((printerStatusBytes[0] >> 0) & 0x0001));
			piInfo.setVoltage((byte) ((printerStatusBytes[0] >> 1) & 0x0001));
			piInfo.setTemperature((byte) ((printerStatusBytes[0] >> 2) & 0x0001));
			piInfo.setPaper((byte) ((printerStatusBytes[0] >> 3) & 0x0001));
			return piInfo;
		} else {
			return null;
		}
	}

	public synchronized boolean getPrintFree() {
		byte[] cmd = PrinterCommand.CMD_PRINTER_STATU;
		// Overwrites the shared status cache; a clear bit 0 means free, and an empty or missing
		// reply counts as busy.
		printerStatusBytes = mSerialPort.WriteGetData(cmd);
		if (printerStatusBytes != null && printerStatusBytes.length > 0) {
			byte temp = (byte) ((printerStatusBytes[0] >> 0) & 0x0001);
			if (temp == 0) {
				Log.d(TAG, "getPrintFree: true");
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}

	}

	@Override
	public synchronized byte[] sendRAWDataBack(byte[] buffer) {
		return mSerialPort.WriteGetData(buffer);
	}

	@Override
	public int OpenCard2(int handle[], int voltage) {
		return PSAMhelper.OpenCard(handle, voltage);
	}

	@Override
	public int CloseCard(long moudleHandle, boolean isV2) {
		if (isV2) {
			return PSAMhelperV2.CloseCard(moudleHandle);
		} else {
			return PSAMhelper.CloseCard(moudleHandle);
		}
	}

	@Override
	public int ResetCard2(long moudleHandle, byte atr[], int[] arrayInt) {
		return PSAMhelper.ResetCard(moudleHandle, atr, arrayInt);
	}

	@Override
	public int CardApdu(long moudleHandle, byte cmd[], int dataLen, byte[] rsp, int[] rspLen) {
		return PSAMhelper.CardApdu(moudleHandle, cmd, dataLen, rsp, rspLen);
	}

	@Override
	public int OpenCard3(long moudleHandle, int location) {
		return PSAMhelperV2.OpenCard(moudleHandle, location);
	}

	@Override
	public byte[] ResetCard3(long moudleHandle, int location, int cardType) {
		return PSAMhelperV2.ResetCard(moudleHandle, location, cardType);
	}

	@Override
	public byte[] CardApdu(long moudleHandle, byte[] apdu, int len) {
		return PSAMhelperV2.CardApdu(moudleHandle, apdu, len);
	}

	@Override
	public boolean setGPIO(int gpio, int value) {
		return EmGpio.setGPIO(gpio, value);
	}

	@Override
	public int Open() {
		return PSAMhelperV2.Open();
	}

	@Override
	public int Close(long moudleHandle) {
		return PSAMhelperV2.Close(moudleHandle);
	}

}
