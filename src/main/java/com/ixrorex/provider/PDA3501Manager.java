/*
 * Drives a barcode scanner module through a serial port and GPIO lines, on top of the serial port,
 * device path and baud rate held by the base manager. ScanGpio handles power and the trigger, and
 * configuration commands go out through write, which reopens the port if it is closed. Setup and
 * re-scan sequences run on background threads and keep alowReciveData false until their timed
 * writes finish. A trigger first checks how long it has been since the last accepted press, and
 * rapid repeats power-cycle the module instead of firing the trigger.
 */
package com.ixrorex.provider;

import android.content.Context;
import android.os.SystemClock;
import android.serialport.api.SerialPort;
import android.util.Log;

import com.ixrorex.provider.i.IScanner;
import com.ixrorex.scanner.ScanGpio;
import com.zkc.i2ctools.i2c;

public class PDA3501Manager extends BaseManager implements IScanner {
	protected final static String TAG = "PDA3501Manager";
	static byte[] defaultSetting1D = { };
	static byte[] dataTypeFor1D = { };
	static byte[] ack_nak_protocol1D = { };
	static byte[] defaultSetting2D = { };
	static byte[] dataTypeFor2D = { };

	static String defaultSetting2D_NLSEM3096 = "";
	static String opensettingStr_NLSEM3096 = "";
	static String closesettingStr_NLSEM3096 = "";
	static String dataTypeFor2D_NLSEM3096 = "";

	private static i2c i2c = new i2c();

	ScanGpio scanGpio = new ScanGpio();
	/**
	 * Cleared at the start of each background command sequence and set again when that sequence
	 * ends.
	 */
	boolean alowReciveData = false;
	private long last = 0;
	private long lastClick = 0;
	/**
	 * Epoch milliseconds of the last power-cycle reset; zero means none has happened yet.
	 */
	long resetTime = 0;

	public PDA3501Manager(Context context, String serialPortPath, int baudrate) {
		super(context, serialPortPath, baudrate);
	}

	@Override
	public boolean openSerialPort() {
		if (!mSerialPort.open(device, baudrate)) {
			return false;
		}
		switch (moduleFlag) {
		default:
			break;
		}
		return true;
	}

	@Override
	public void openScan(boolean status) {
		if (status) {
			scanGpio.closeScan();
			scanGpio.openPower();
		} else {
			scanGpio.closeScan();
			scanGpio.closePower();
		}
	}

	@Override
	public void continueScan(boolean ack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				alowReciveData = false;
				if (ack) {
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
				// This extra second keeps alowReciveData false after the last write, while the
				// module settles.
				SystemClock.sleep(1000);
				alowReciveData = true;
			}
		}).start();
	}

	@Override
	public void recoveryFactorySet(boolean hide) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				alowReciveData = false;
				try {
					write(defaultSetting2D_NLSEM3096.getBytes("US-ASCII"));
					SystemClock.sleep(2000);
					String command = opensettingStr_NLSEM3096 + dataTypeFor2D_NLSEM3096
							+ closesettingStr_NLSEM3096;
					write(command.getBytes("US-ASCII"));
				} catch (Exception exception) {
				}
				// The text commands are sent first, then the byte-array settings; each fixed pause
				// gives the module time to apply one step before the next write.
				SystemClock.sleep(1000);
				write(defaultSetting1D);
				SystemClock.sleep(2000);
				write(new byte[] { });
				write(new byte[] { });
				write(ack_nak_protocol1D);
				SystemClock.sleep(1000);
				write(defaultSetting2D);
				write(new byte[] { });
				SystemClock.sleep(2000);
				sendCommand(dataTypeFor2D);
				alowReciveData = true;
			}
		}).start();
	}

	@Override
	public byte[] sendCommand(byte[] command) {
		// Three zero bytes and a 20 ms pause come before the command, whose reply is then read
		// back through WriteGetData.
		write(new byte[] { 0x00, 0x00, 0x00 });
		SystemClock.sleep(20);
		return writeBackData(command);
	}

	public void write(byte[] data) {
		// Reopens with the stored device and baud rate, so callers need not open the port first.
		if(!mSerialPort.isOpen)
			mSerialPort.open(device, baudrate);
		mSerialPort.WriteByteArray(data);
	}

	public byte[] writeBackData(byte[] data) {
		return mSerialPort.WriteGetData(data);
	}

	@Override
	public void scan() {
		// Example: presses at 0 ms and 200 ms make the second one fast (200 < 300), so no scan
		// fires; if the last reset was over 60000 ms ago, the module is power-cycled with a 300 ms
		// gap.
		if(isFastClick(300)){
			Log.e("reset", "fast");
			long currentTime = System.currentTimeMillis();
			// repeated fast triggers power-cycle the scanner, at most once a minute
			if(currentTime - resetTime > 60000){
				resetTime = currentTime;
				closeScan();
				closePower();
				SystemClock.sleep(300);
				openPower();
				Log.e("reset", "");
			}
		}else{
			scanGpio.openScan();
		}
	}
	private boolean isFastClick(long time) {  
        boolean flag = false;  
        long curClick = System.currentTimeMillis();  
        // lastClick moves only on an accepted press, so taps 100 ms apart stay fast until 300 ms
        // have passed since the accepted one.
        if ((curClick - lastClick) >= time) {  
            flag = false;  
            lastClick = curClick;  
            Log.e("reset", "isFastClick one");
        } else{
        	flag = true;
        	Log.e("reset", "isFastClick");
        }
        return flag;  
    }  
	@Override
	public void openPower() {
		// Replaces the port object with a new one at the stored baud rate, powers the module, then
		// sends defaultSetting2D.
		mSerialPort.closePort();
		mSerialPort = new SerialPort(device, baudrate);
		mSerialPort.open(device, baudrate);
		
		scanGpio.openPower();
		mSerialPort.WriteByteArray(defaultSetting2D);
	}
	@Override
	public void closePower() {
		mSerialPort.closePort();
		// A fresh port at a fixed 115200 baud is opened and closed before the GPIO power line
		// drops.
		mSerialPort = new SerialPort(device, 115200);
		mSerialPort.open();
		mSerialPort.closePort();
		scanGpio.closePower();
	}

	@Override
	public void closeScan() {
		scanGpio.closeScan();
	}

	@Override
	public void appendRingTone(boolean append) {
	}

	@Override
	public void scanRepeatHint(boolean hide) {
	}

	@Override
	public void dataAppendEnter(boolean append) {
	}

}
