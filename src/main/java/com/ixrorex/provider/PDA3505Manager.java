/*
 * Drives a handheld terminal's serial-attached peripherals. It picks which module the inherited
 * serial port serves and controls the scanner's power and trigger through ScanGpio. setModuleFlag
 * maps an integer to a module and then always calls openSerialPort, which runs module-specific
 * start-up writes. Scanner configuration runs on background threads that clear alowReciveData
 * while commands are written with fixed sleeps, and set it again when they finish. write and
 * writeBackData each send a preliminary write before the payload, and write also reopens the port
 * if it is closed.
 */
package com.ixrorex.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.ixrorex.printer.PrintService;
import com.ixrorex.provider.i.IScanner;
import com.ixrorex.provider.i.ISerialPort;
import com.ixrorex.scanner.ScanGpio;

import java.io.UnsupportedEncodingException;

public class PDA3505Manager extends BaseManager01 implements IScanner {

	static byte[] defaultSetting1D = new byte[] {  };
	static byte[] dataTypeFor1D = new byte[] {  };
	static byte[] ack_nak_protocol1D = new byte[] {  };
	static byte[] defaultSetting2D = new byte[] {  };
	static byte[] dataTypeFor2D = new byte[] {  };
	static String defaultSetting2D_NLSEM3096 = "";
	static String opensettingStr_NLSEM3096 = "";
	static String closesettingStr_NLSEM3096 = "";
	static String dataTypeFor2D_NLSEM3096= "";

	ScanGpio scanGpio = new ScanGpio();
	/**
	 * Cleared by the continueScan and recoveryFactorySet threads while they write commands, and
	 * set again once their final sleep is over.
	 */
	boolean alowReciveData = false;

	public PDA3505Manager(Context mContext, String productModel,
			int moduleFlag) {
		super(mContext, productModel, moduleFlag);
	}

	@Override
	public void setModuleFlag(int flag) {
		// Flags 5, 6 and any unlisted value leave moduleFlag unchanged. Flags 8 and 9 also keep
		// it, but power-cycle the scanner, pausing 200 ms after closeScan before changing power.
		switch (flag) {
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
		case 7:
			moduleFlag = ISerialPort.ModuleFlag.SERIALPORT;
			break;
		case 8:
			scanGpio.closeScan();
			SystemClock.sleep(200);
			scanGpio.openPower();
			break;
		case 9:
			scanGpio.closeScan();
			SystemClock.sleep(200);
			scanGpio.closePower();
			break;
		}
		// Reached for every flag, so even the power-only cases 8 and 9 reopen the port for the
		// current module.
		openSerialPort();
	}

	@Override
	public boolean printBitmap(Bitmap bitmap) {
		// Returns false without sending anything when checkPrinterAvailable reports no printer.
		if (checkPrinterAvailable()) {
			// imageWidth is a static field of PrintService, so it is set just before getImage
			// converts the bitmap.
			PrintService.imageWidth = 48;
			return super.sendRAWData(printservice.getImage(bitmap));
		}
		return false;
	}

	@Override
	public boolean openSerialPort() {
		// Start-up writes happen only after a successful open; modules other than scanner and
		// printer open with no extra step.
		if (mSerialPort.open(device, baudrate)) {
			switch (moduleFlag) {
			case SCANNER:
				// For the scanner, the closeSerialBefore query runs first and a further write
				// follows it.
				this.closeSerialBefore();
				mSerialPort.WriteByteArray(new byte[] { });
				break;
			case PRINTER:
				permitPrint();
				break;
			}

			return true;
		} else
			return false;
	}

	@Override
	public boolean closeSerialPort() {
		// Only the printer case does extra work, sending the closeSerialBefore query while the
		// port is still open; every case then closes through the base class.
		switch (moduleFlag) {
		case PRINTER:
			this.closeSerialBefore();

			break;
		case MAGNETIC_STRIPE_CARD:

			break;
		case SCANNER:

			break;
		}
		return super.closeSerialPort();
	}

	private void closeSerialBefore() {
		// Does nothing when the port is already closed; the reply is only decoded as UTF-8 and the
		// method returns nothing.
		if (mSerialPort.isOpen) {
			byte[] b = mSerialPort.WriteGetData(new byte[] { });
			try {
				String str = new String(b, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void openScan(boolean falg) {
		// true stops any scan and powers the scanner on; false stops the scan and powers it off.
		if (falg) {
			scanGpio.closeScan();
			scanGpio.openPower();
		} else {
			scanGpio.closeScan();
			scanGpio.closePower();
		}
	}

	@Override
	public void scanRepeatHint(boolean falg) {
	}
	
	@Override
	public void continueScan(final boolean status) {
		// Runs on its own thread because of the sleeps, which total 1.2 s when status is true and
		// 1 s otherwise; both branches first power-cycle the scanner.
		new Thread(new Runnable() {

			@Override
			public void run() {
				alowReciveData = false;
				// true sends two writes 100 ms apart after a 100 ms settle; false sends a single
				// write with no wait.
				if (status) {
					scanGpio.closeScan();
					scanGpio.closePower();
					scanGpio.openPower();

					SystemClock.sleep(100);

					write(new byte[] {   });
					SystemClock.sleep(100);
					write(new byte[] {   });

				} else {
					scanGpio.closeScan();
					scanGpio.closePower();
					scanGpio.openPower();

					write(new byte[] { });
				}
				SystemClock.sleep(1000);

				alowReciveData = true;
			}
		}).start();
	}

	@Override
	public void recoveryFactorySet(final boolean is1D) {
		// The sleeps add up to about 8 s, so the sequence runs on a new thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				alowReciveData = false;

				// An exception from the string encoding or writes is swallowed, and the byte-array
				// writes below still run.
				try {

					write(defaultSetting2D_NLSEM3096.getBytes("US-ASCII"));
					SystemClock.sleep(2000);
					String temp= opensettingStr_NLSEM3096+dataTypeFor2D_NLSEM3096+closesettingStr_NLSEM3096;
					write(temp.getBytes("US-ASCII"));

				} catch (Exception e) {
				}
				
				SystemClock.sleep(1000);
				
				write(defaultSetting1D);
				SystemClock.sleep(2000);
				write(new byte[] {  });
				write(new byte[] {  });
				write(ack_nak_protocol1D);
				SystemClock.sleep(1000);
				write(defaultSetting2D);

				write(new byte[] { });
				SystemClock.sleep(2000);
				// The last step goes through sendCommand, so it gets the three-byte preamble and
				// waits for a reply, which is discarded.
				sendCommand(dataTypeFor2D);

				alowReciveData = true;
			}
		}).start();
	}

	@Override
	public byte[] sendCommand(byte[] b) {
		// Writes three zero bytes, waits 20 ms, then sends b through writeBackData and returns
		// whatever reply WriteGetData gives.
		write(new byte[] { 0, 0, 0 });
		SystemClock.sleep(20);
		return writeBackData(b);
	}

	private long last = 0;

	@Override
	public void scan() {
		// Triggers only when more than 300 ms have passed since the previous call, and last is
		// updated even for ignored calls. For example, with calls at 0, 200 and 600 ms, the first
		// triggers, the second is ignored (200 ≤ 300) and the third triggers (400 > 300).
		if ((System.currentTimeMillis() - last) > 300) {
			scanGpio.openScan();
		}
		last = System.currentTimeMillis();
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
		// Stopping a scan also closes the serial port, so the next write has to reopen it.
		scanGpio.closeScan();
		closeSerialPort();
	}

	@Override
	public void appendRingTone(boolean falg) {
	}

	public void write(byte[] data) {
		// Reopens the port lazily with the current device and baud rate.
		if (!mSerialPort.isOpen) {
			mSerialPort.open(device, baudrate);
		}
		mSerialPort.WriteByteArray(new byte[] { });
		mSerialPort.WriteByteArray(data);
	}

	public byte[] writeBackData(byte[] data) {
		// Unlike write, this does not reopen a closed port.
		mSerialPort.WriteByteArray(new byte[] { });
		return mSerialPort.WriteGetData(data);
	}

	@Override
	public int OpenCard(int slot) {
		return super.OpenCard(slot);
	}

	@Override
	public void dataAppendEnter(boolean flag) {
	}
}
