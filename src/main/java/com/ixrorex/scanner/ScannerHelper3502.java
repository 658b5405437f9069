/*
 * Scanner variant driven by serial writes instead of the base class's GPIO calls. scan() clears a
 * 500-byte buffer and writes four commands 20 ms apart. close() writes once and closes the port
 * without powering down. write and writeBackData each send an extra write before the one
 * requested.
 */
package com.ixrorex.scanner;

import android.os.Handler;
import android.os.SystemClock;

public class ScannerHelper3502 extends BaseScannerHelper {
	public ScannerHelper3502(String device, int baudrate, Handler handler) {
		super(device, baudrate, handler);
	}
	@Override
	public void close() {
		write(new byte[]{});
		closeSerialPort();
	}
	@Override
	public void scan() {
		// Resetting totalsize lets the reply start a new ThreadGetData in the base listener; there
		// is no 3 s timer or fast-repeat check here.
		totalsize=0;
		btScan = new byte[500];
		write(new byte[]{});
		SystemClock.sleep(20);
		write(new byte[]{});
		SystemClock.sleep(20);
		write(new byte[]{});
		SystemClock.sleep(20);
		write(new byte[]{});
	}

	@Override
	public byte[] sendCommand(byte[] data) {
		// The overridden write adds its own extra write, so two writes go out before the 20 ms
		// pause.
		write(new byte[]{});
		SystemClock.sleep(20);
		return writeBackData(data);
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
