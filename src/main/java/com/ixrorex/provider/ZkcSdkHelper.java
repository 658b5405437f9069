/*
 * Routes printer, PSAM, customer-screen and ID-card calls to their implementation objects, mostly
 * by plain delegation. Construction stores the permit_cmd setting in PrinterImpl, creates the
 * ID-card reader with the context and starts printer power-on on a background thread.
 * openPrinterSerialPort opens the printer port and probes it with up to two queries, keeping the
 * port only when a reply passes the content check. turnOn can then share that port with the
 * ID-card reader. Some printer methods check iPrinter for null and return false or null; the rest
 * call it directly.
 */
package com.ixrorex.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.serialport.api.SerialPort;
import android.serialport.api.SerialPortParam;
import android.util.Log;

import com.ixrorex.printer.PrinterInfo;
import com.ixrorex.provider.i.ICustomerScreen;
import com.ixrorex.provider.i.IIdCard;
import com.ixrorex.provider.i.IPrinter;
import com.ixrorex.provider.i.IPsam;
import com.ixrorex.provider.impl.CustomerScreenImpl;
import com.ixrorex.provider.impl.IDCardImpl;
import com.ixrorex.provider.impl.PrinterImpl;
import com.ixrorex.provider.impl.PsamImpl;
import com.ixrorex.utils.StringUtility;
import com.torvirel.aidl.ClientConfig;

/**
 * 
 * a helper class for zkcsdk which we can directly call the printer.psam.iccard
 * methods
 * 
 */
public class ZkcSdkHelper {

	private static final String TAG = "ZkcSdkHelper";

	IPrinter iPrinter = new PrinterImpl();
	/**
	 * Null until openPrinterSerialPort runs; turnOn with flag true depends on it.
	 */
	SerialPort mPrinterSerialPort;

	public SerialPort getPrinterSerialPort() {
		return mPrinterSerialPort;
	}

	IPsam iPsam = new PsamImpl();
	IIdCard iIdCard;
	public ICustomerScreen iCustomerScreen = new CustomerScreenImpl();
	
	public ZkcSdkHelper(Context context) {
		iIdCard = new IDCardImpl(context);
		// isSendPermitCmd is a static field of PrinterImpl, so the setting applies to every
		// printer instance.
		PrinterImpl.isSendPermitCmd = ClientConfig.getBoolean("permit_cmd", true);
		openPrinterPower();
	}

	public void openPrinterPower() {
		// Power-on runs asynchronously, so the constructor returns before the printer is powered.
		new Thread(new Runnable() {

			@Override
			public void run() {
				iPrinter.printerPowerOn();
			}
		}).start();

	}

	public void closePrinterPower() {
		iPrinter.printerPowerOff();
	}

	public String openPrinterSerialPort(String device, int baudrate) {
		// Also records the path and baud rate in the static SerialPortParam fields before opening.
		SerialPortParam.Path = device;
		SerialPortParam.Baudrate = baudrate;
		// Any earlier port is closed and replaced, and the new port is handed to the printer
		// before it is opened.
		if (mPrinterSerialPort != null) {
			mPrinterSerialPort.closePort();
		}
		mPrinterSerialPort = new SerialPort();
		iPrinter.setSerialPort(mPrinterSerialPort);
		mPrinterSerialPort.open(device, baudrate);
		// On a failed open, a non-matching reply, or two empty replies, the port is closed and
		// null is returned.
		if (mPrinterSerialPort.isOpen) {
			byte[] resultByte = mPrinterSerialPort
					.WriteGetData(new byte[] { 0x1e, 0x20 });
			// A non-empty first reply that fails the check skips the second query and goes
			// straight to closing.
			if (resultByte != null && resultByte.length > 0) {
				String resultByteStr = StringUtility.ByteArrayToString(
						resultByte, resultByte.length);
				Log.e("resultByteStr:", resultByteStr);
				if (resultByteStr.contains("") || resultByteStr.contains("")
						|| resultByteStr.contains("")) {
					// Returns the raw reply bytes decoded with the platform default charset, not
					// the converted form logged above.
					String printerPortName = new String(resultByte, 0,
							resultByte.length);
					return printerPortName;
				}
			} else {
				// no answer to the first query, try a second one
				byte[] secondResultByte = mPrinterSerialPort.WriteGetData(new byte[] { 0x1b,
						0x2c });
				if (secondResultByte != null && secondResultByte.length > 0) {
					String resultByteStr = StringUtility.ByteArrayToString(
							secondResultByte, secondResultByte.length);
					Log.e("resultByteStr:", resultByteStr);
					if (resultByteStr.contains("")) {
						return new String(secondResultByte, 0,
								secondResultByte.length);
					}
				}
			}
		}
		mPrinterSerialPort.closePort();
		return null;
	}

	/**
	 * Returns false rather than throwing when iPrinter is null.
	 */
	public boolean checkPrinterAvailable() {
		if (iPrinter != null) {
			return iPrinter.checkPrinterAvailable();
		}
		return false;
	}

	public PrinterInfo getPrinterInfo() {
		if (iPrinter != null) {
			return iPrinter.getPrinterInfo();
		}
		return null;
	}

	public void printerSelfChecking() {
		if (iPrinter != null) {
			iPrinter.printerSelfChecking();
		}
	}

	public void sendRAWData(byte[] bytedata) {
		if (iPrinter != null) {
			iPrinter.sendRAWData(bytedata);
		}
	}

	public void printGBKText(String text) {
		if (iPrinter != null) {
			iPrinter.printGBKText(text);
		}
	}

	public void printUnicodeText(String text) {
		if (iPrinter != null) {
			iPrinter.printUnicodeText(text);
		}
	}

	public void printTextWithFont(String text, int alignment, int size) {
		if (iPrinter != null) {
			iPrinter.printTextWithFont(text, alignment, size);
		}
	}

	public void printColumnsText(String[] colsTextArr, int[] colsWidthArr,
			int[] colsAlign) {
		if (iPrinter != null) {
			iPrinter.printColumnsText(colsTextArr, colsWidthArr, colsAlign);
		}
	}

	public Bitmap createBarCode(Context context, String data, int format,
			int dstWidth, int dstHeight, boolean fill) {
		// From here on the printer methods call iPrinter without a null check.
		return iPrinter.createBarCode(context, data, format, dstWidth,
				dstHeight, fill);
	}

	public Bitmap createQRCode(String content, int format, int size) {
		return iPrinter.createQRCode(content, format, size);
	}

	public void printTextAlgin(String text, int algin, int mode, int size) {
		iPrinter.printTextAlign(text, algin, mode, size);
	}

	public void printBitmap(Bitmap bitmap) {
		iPrinter.printBitmap(bitmap);
	}

	public void printBitmapAlgin(Bitmap mBitmap, int align, int width, int high)
			throws RemoteException {
		iPrinter.printBitmapAlgin(mBitmap, align, width, high);
	}

	/**
	 * function set Printer Language
	 * */
	public boolean setPrinterLanguage(String port, int multiple) {
		return iPrinter.setPrinterLang(port, multiple);
	}

	/**
	 * function print gray image
	 * */
	public boolean printImageGray(Bitmap bitmap) {
		return iPrinter.printImageGray(bitmap);
	}

	/**
	 * function print raster image
	 * */
	public boolean printRasterImage(Bitmap bitmap) {
		return iPrinter.printRasterImage(bitmap);
	}

	/**
	 * 1f30 code print unicode
	 * */
	public boolean printUnicode_1F30(String text) {
		return iPrinter.printUnicode_1F30(text);
	}

	/**
	 * print barcode
	 * */
	public boolean printBarCode(String code) {
		return iPrinter.printBarCode(code);
	}

	/***
	 * print qrcode
	 * */
	public boolean printQrCode(String qrCode) {
		return iPrinter.printQrCode(qrCode);
	}

	// ----------------------Psam Card Methods----------------------------------
	public boolean setGPIO(int gpio, int mode) {
		return iPsam.setGPIO(gpio, mode);

	}

	public int Open() {
		return iPsam.Open();
		
	}

	public int Close(long handle) {
		return iPsam.Close(handle);

	}

	public int OpenCard(long handle, int size) {
		// Delegates to OpenCard3, and ResetCard below delegates to ResetCard3.
		return iPsam.OpenCard3(handle, size);

	}

	public int CloseCard(long handle, boolean flag) {
		return iPsam.CloseCard(handle, flag);

	}

	public byte[] ResetCard(long handle, int servant, int voltage) {
		return iPsam.ResetCard3(handle, servant, voltage);

	}

	public byte[] CardApdu(long handle, byte[] in, int lengh) {
		// lengh is passed through unchanged, and the reply array comes straight from the PSAM
		// implementation.
		return iPsam.CardApdu(handle, in, lengh);

	}

	// -----------------------ID Card driver Method----------------------
	public boolean turnOn(String path, int baudrate, boolean flag) {

		// flag true shares the printer's port with the ID-card reader and opens it if closed, so
		// openPrinterSerialPort must have been called first.
		if (flag) {
			if (!mPrinterSerialPort.isOpen) {
				mPrinterSerialPort.open();
			}
			iIdCard.setSerialPort(mPrinterSerialPort);
		} else {
			// flag false opens a new port on path and baudrate on every call; the result comes
			// from iIdCard.turnOn.
			SerialPort mSerialPort = new SerialPort(path, baudrate);
			mSerialPort.open();
			iIdCard.setSerialPort(mSerialPort);
		}
		return iIdCard.turnOn();
	}

	public boolean turnOff() {

		// Only asks the reader to turn off; no port is closed here.
		return iIdCard.turnOff();
	}

	public String getIdentifyInfo() {
		return iIdCard.getIdentifyInfo();
	}

	public Bitmap getHeader() {
		return iIdCard.getHeader();
	}

}
