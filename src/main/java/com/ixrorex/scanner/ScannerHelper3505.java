/*
 * Scanner variant that keeps the base GPIO scan flow but sends an extra write after construction
 * and before every write and writeBackData. sendCommand matches the base version except that it
 * logs the reply both as text and as a byte dump.
 */
package com.ixrorex.scanner;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.ixrorex.utils.StringUtility;

public class ScannerHelper3505 extends BaseScannerHelper {
	public ScannerHelper3505(String device, int baudrate, Handler handler) {
		super(device, baudrate, handler);
		// Runs after the base constructor has opened the port and powered the scanner.
		serialport.WriteByteArray(new byte[]{});
	}
	@Override
	public byte[] sendCommand(byte[] data) {
		write(new byte[]{0x00,0x00,0x00});
		SystemClock.sleep(20);
		byte[] tdata=writeBackData(data);
		String a=new String(tdata)+"\r\n";
		a+=StringUtility.ByteArrayToString(tdata, tdata.length);
		Log.e(TAG, "sendCommand:"+a);
		return tdata;
	}
	@Override
	public void write(byte[] buff) {
		serialport.WriteByteArray(new byte[]{});
		super.write(buff);
	}
	@Override
	public byte[] writeBackData(byte[] buff)
	{
		serialport.WriteByteArray(new byte[]{});
		return super.writeBackData(buff);
	}
}
