/*
 * Serial peripheral manager that keeps a second SerialPort, mSerialPortScan, for the PSAM and
 * scanner modules, while the printer and other modules use the inherited mSerialPort.
 * setModuleFlag sets the device and baud rate for the chosen module. It then either opens the scan
 * port and returns, or falls through to openSerialPort. Scanner power and trigger go through
 * ScanGpio, and scan() throttles rapid triggers and can power-cycle the scanner. Configuration
 * sequences run on background threads that clear alowReciveData, and their commands are written to
 * mSerialPort, not the scan port.
 */
package com.ixrorex.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.serialport.api.SerialPort;
import android.util.Log;

import com.ixrorex.provider.i.IScanner;
import com.ixrorex.provider.i.ISerialPort;
import com.ixrorex.scanner.ScanGpio;
import com.zkc.i2ctools.i2c;

public class PDA3506Manager extends BaseManager01 implements IScanner {
	protected static final String TAG = "PDA3501Manager";
	static byte[] defaultSetting1D = new byte[] {};
	static byte[] dataTypeFor1D = new byte[] {};
	static byte[] ack_nak_protocol1D = new byte[] {};
	static byte[] defaultSetting2D = new byte[] {};
	static byte[] dataTypeFor2D = new byte[] {};
	static String defaultSetting2D_NLSEM3096 = "";
	static String opensettingStr_NLSEM3096 = "";
	static String closesettingStr_NLSEM3096 = "";
	static String dataTypeFor2D_NLSEM3096 = "";
	private static i2c i2c = new i2c();
	ScanGpio scanGpio = new ScanGpio();
	boolean alowReciveData = false;

	/**
	 * Opened by setModuleFlag for PSAM and scanner and closed by closeSerialPort; write and
	 * writeBackData never use it.
	 */
	public SerialPort mSerialPortScan = null;

	public PDA3506Manager(Context mContext, String productModel, int moduleFlag) {
		super(mContext, productModel, moduleFlag);

		mSerialPortScan = new SerialPort();
	}

	@Override
	public void setModuleFlag(int flag) {

		// The printer gets 230400 baud, and PSAM and scanner get 9600 on mSerialPortScan. Cases 2,
		// 3 and 7 and unlisted values keep the current device and baud rate, and unlisted values
		// also keep moduleFlag.
		switch (flag) {
		case 0:
			moduleFlag = ISerialPort.ModuleFlag.PRINTER;
			this.device = "";
			baudrate = 230400;

			break;
		case 1:
			// PSAM and scanner use their own port and skip openSerialPort()
			moduleFlag = ISerialPort.ModuleFlag.PSAM;
			this.device = "";
			baudrate = 9600;
			// The open result is ignored, and mSerialPort is left in whatever state it had.
			mSerialPortScan.open(device, baudrate);

			return;
		case 2:
			moduleFlag = ISerialPort.ModuleFlag.MAGNETIC_STRIPE_CARD;
			break;

		case 3:
			moduleFlag = ISerialPort.ModuleFlag.CUSTOMERSCREEN;
			break;

		case 4:
			moduleFlag = ISerialPort.ModuleFlag.SCANNER;
			this.device = "";
			baudrate = 9600;
			mSerialPortScan.open(device, baudrate);
			return;

		case 7:
			moduleFlag = ISerialPort.ModuleFlag.SERIALPORT;
			break;

		default:
			break;
		}

		// Reached by every flag except 1 and 4, and opens mSerialPort with the device and baud
		// rate chosen above.
		this.openSerialPort();

	}

	@Override
	public boolean sendRAWDataText(byte[] data) {
		// The text is bracketed by two writes sent without the usual sleep, with a 50 ms pause
		// after the first; the result of the middle send is returned.
		mSerialPort.WriteNoSleep(new byte[] {   });
		SystemClock.sleep(50);
		boolean sent = super.sendRAWData(data);
		mSerialPort.WriteNoSleep(new byte[] { });
		
		return sent;
	}

	/**
	 * 打印图片
	 */
	@Override
	public boolean printBitmap(Bitmap bitmap) {
		// Sends the converted image at once, with no availability check and no image width
		// setting.
		return super.sendRAWData(printservice.getImage(bitmap));
	}

	/**
	 * 打开串口
	 */
	@Override
	public boolean openSerialPort() {
		// Only opens the port; no module-specific start-up writes are sent here.
		if (!mSerialPort.open(device, baudrate)) {
			return false;
		}

		return true;
	}

	/**
	 * 关闭串口
	 */
	@Override
	public boolean closeSerialPort() {
		// Closes the scan port first whatever the module, then the main port through the base
		// class.
		mSerialPortScan.closePort();
		return super.closeSerialPort();
	}

	@Override
	public void openScan(boolean falg) {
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
		// Same power-cycle and write sequence as the 3505 manager, taking 1.2 s or 1 s on its own
		// thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				alowReciveData = false;
				if (status) {
					scanGpio.closeScan();
					scanGpio.closePower();
					scanGpio.openPower();

					SystemClock.sleep(100);

					write(new byte[] { });
					SystemClock.sleep(100);
					write(new byte[] { });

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
		// Same command sequence and about 8 s of sleeps, with every write going to mSerialPort.
		new Thread(new Runnable() {
			@Override
			public void run() {
				alowReciveData = false;

				try {

					write(defaultSetting2D_NLSEM3096.getBytes("US-ASCII"));
					SystemClock.sleep(2000);
					String temp = opensettingStr_NLSEM3096 + dataTypeFor2D_NLSEM3096
							+ closesettingStr_NLSEM3096;
					write(temp.getBytes("US-ASCII"));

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
	public byte[] sendCommand(byte[] b) {
		// Same preamble-then-reply exchange, but writeBackData here sends no extra write before
		// the payload.
		write(new byte[] { 0, 0, 0 });
		SystemClock.sleep(20);
		return writeBackData(b);
	}

	private long last = 0;

	/**
	 * 触发扫码
	 */
	@Override
	public void scan() {
		
		// A call within 300 ms of the last accepted call does not trigger. Instead it may reset
		// the scanner, which blocks the caller for 500 ms. For example, with calls at 0 and 100
		// ms, the first triggers; the second is fast and power-cycles the scanner only if
		// resetTime is more than 60 s old, otherwise it does nothing.
		if (isFastClick(300)) {
			Log.e( "reset", "fast");
			long currentTime =System.currentTimeMillis();
			// repeated fast triggers power-cycle the scanner, at most once a minute
			if ((currentTime - resetTime) > 60 * 1000) {
				resetTime = currentTime;
				openScan(false);
				SystemClock.sleep(500);
				openScan(true);
				Log.e( "reset", "");
			}
		}else{
		
		scanGpio.openScan();
		}
	}
	private long lastClick = 0;
	
	/**
	 * lastClick moves only on accepted calls, and the boundary is inclusive. With calls at 1000,
	 * 1200 and 1400 ms, the first and third are accepted (400 ≥ 300) and the second is fast.
	 */
	private boolean isFastClick(long intercalTime) {
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastClick) >= intercalTime) {
            lastClick = currentTime;
            Log.e( "reset", "isFastClick one");
            return false;
        }else{
        	Log.e( "reset", "isFastClick");
        	return true;
        }
		
    }
	/**
	 * Time of the last power-cycle reset; starting at 0 lets the first fast trigger reset at once.
	 */
	long resetTime =0;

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
		// Closes both the scan port and the main port.
		closeSerialPort();
	}

	public void write(byte[] data) {
		// Only mSerialPort is reopened here, never the scan port.
		if (!mSerialPort.isOpen) {
			mSerialPort.open(device, baudrate);

		}
		
		mSerialPort.WriteByteArray(data);
	}
	
	public byte[] writeBackData(byte[] data) {
		return mSerialPort.WriteGetData(data);
	}

	@Override
	public int OpenCard(int slot) {
		return super.OpenCard(slot);
	}

	@Override
	public void appendRingTone(boolean falg) {

	}
	@Override
	public void dataAppendEnter(boolean falg) {

	}
}
