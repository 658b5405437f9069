/*
 * Reads barcode data from a serial scanner whose power and scan lines are set through ScanGpio.
 * The port listener appends incoming chunks to the shared btScan buffer. The first chunk after
 * totalsize is reset to zero starts a ThreadGetData, which waits until the size stops changing,
 * decodes the bytes with a detected charset and posts the text to the Handler as SCANNER_DATA_MSG.
 * scan() clears the buffer, calls openScan and schedules closeScan after 3 s. Calls closer than
 * 300 ms apart instead power-cycle the scanner, at most once a minute.
 */
package com.ixrorex.scanner;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.serialport.api.SerialPort;
import android.serialport.api.SerialPortDataReceived;
import android.util.Log;

import com.ixrorex.utils.FileEncodingDetect;
import com.ixrorex.utils.HandlerMessage;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

public class BaseScannerHelper {
	protected static final String TAG = "BaseScannerHelper";
	public static boolean beginScanning=false;
	SerialPort serialport=null;
	ScanGpio scanGpio=new ScanGpio();
	/**
	 * Static, so it is shared by all instances: the listener and scan() write it, and
	 * ThreadGetData polls it. volatile makes each update visible to the polling thread.
	 */
	static volatile int totalsize = 0;
	/**
	 * scan() and scanGT() replace this buffer; the listener drops bytes beyond its length.
	 */
	byte [] btScan = new byte[1024];
	private String encoder = "UTF-8";
	boolean  received = true;
	private long lastClick=0l;
	int fastFlag=1;
	long resetTime=0;
	/**
	 * Static, so a scan on any instance cancels the previously scheduled closeScan task.
	 */
	static Timer timer;
	private String device;
	private int baudrate;
	Handler handler;
	/**
	 * Kept so that openPower can attach the same listener to each new SerialPort.
	 */
	SerialPortDataReceived dataReceived;
	public BaseScannerHelper(String device,int baudrate,Handler ha) {
		super();
		Log.d(TAG, "BaseScannerHelper: BaseScannerHelper");
		this.handler=ha;
		this.device=device;
		this.baudrate=baudrate;
		serialport = new SerialPort(device,baudrate);
		serialport.open();
		serialport.setOnserialportDataReceived(dataReceived = new SerialPortDataReceived() {
			@Override
			public void onDataReceivedListener(byte[] data, int size) {
				Log.d(TAG, "onDataReceivedListener: size="+size);
				byte[] dest=btScan;
				// Copies no more than the space left in btScan. For example, with 1000 bytes
				// stored, a 100-byte chunk copies only 24. Once the buffer is full, the negative
				// count is clamped to 0.
				int count=Math.min(Math.min(size, data.length), dest.length-totalsize);
				if(count<0)
					count=0;
				if(count>0)
				{
					System.arraycopy(data, 0, dest, totalsize, count);
				}
				// Because totalsize grows only after this check, a collector thread starts for the
				// first chunk of a read, and later chunks extend the buffer it is polling.
				if(totalsize==0)
				{
					ThreadGetData gd=new ThreadGetData();
					gd.start();
				}
				totalsize+=count;
			}
		});
		openPower();
	}
	public String getEncoder() {
		return encoder;
	}
	public void setEncoder(String encoder) {
		this.encoder = encoder;
	}
	public void openScan(boolean isGTScan) {
		if(isGTScan)
		{
			openPower();
		}
		else
		{
			closeScan();
			closePower();
		}
	}
	public void openPower() {
		if(serialport!=null)
			serialport.closePort();
		serialport=new SerialPort(device,baudrate);
		serialport.setOnserialportDataReceived(dataReceived);
		serialport.open(device,baudrate);
		scanGpio.openPower();
	}
	/**
	 * Opens and then closes a new port at 115200, whatever baudrate is configured, so serialport
	 * is left closed before the power lines drop.
	 */
	public void closePower() {
		if(serialport!=null)
			serialport.closePort();
		serialport=new SerialPort(device,115200);
		serialport.open();
		serialport.closePort();
		scanGpio.closePower();
	}
	public void closeScan()
	{
		scanGpio.closeScan();
	}
	/**
	 * After this, serialport is null, so write and writeBackData need openPower or a new instance
	 * first.
	 */
	public void close() {
		if (timer != null) {
			timer.cancel();
		}
		closeScan();
		closePower();
		closeSerialPort();
	}
	public void closeSerialPort() {
		serialport.closePort();
		serialport.setOnserialportDataReceived(null);
		serialport = null;
		beginScanning=false;
	}
	public void scan() {
		// A call within 300 ms of the last accepted call counts as a fast repeat and never scans.
		if (isFastClick(300)) {
			Log.e("reset", "fast");
			long currentTimeMillis = System.currentTimeMillis();
			// repeated fast triggers reset the scanner at most once a minute
			if (currentTimeMillis - resetTime > 1000 * 60) {
				resetTime = currentTimeMillis;
				closePower();
				closeScan();
				// Waits 800 ms between power-down and power-up.
				SystemClock.sleep(800);
				openPower();
				Log.e("reset", "");
			}
		} else {
			// Setting totalsize to 0 lets the next received chunk start a new ThreadGetData.
			totalsize = 0;
			btScan = new byte[1024];
			scanGpio.openScan();

			if (null != timer) {
				timer.cancel();
			}
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					scanGpio.closeScan();
				}
			}, 3000);
		}
	}
	/**
	 * lastClick moves only on accepted calls, so calls at t, t+200 and t+350 ms return false,
	 * true, false.
	 */
	private boolean isFastClick(long duration){  
		long time=System.currentTimeMillis();  
		if(time-this.lastClick>=duration){  
			lastClick=time;  
			Log.e("reset", "isFastClick one");
			return false;  
		}else {
			Log.e("reset", "isFastClick");  
			return true;
		} 
	}
	/**
	 * Uses a 500-byte buffer and calls openScan without the 3 s closeScan timer or the fast-repeat
	 * check.
	 */
	public void scanGT()
	{
		totalsize=0;
		btScan = new byte[500];
		scanGpio.openScan();
	}
	class ThreadGetData extends Thread
	{
		@Override
		public void run() {
			super.run();
			Log.d(TAG, "run: onDataReceivedListener ThreadGetData in");
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
			beginScanning=false;
			int i=0;
			int lastSize=0;
			int tCount=0;
			// wait until the received size stops growing
			while (i++<5000) 
			{
				Log.d(TAG, "run: onDataReceivedListener ThreadGetData wait data");
				if(lastSize==totalsize)
				{
					// The wait ends after seven polls in a row with no change (about 35 ms) or
					// after 5000 polls, roughly 25 s.
					if(tCount++>5)
					{
						Log.d(TAG, "run: onDataReceivedListener ThreadGetData data over");
						break;
					}
				}
				else
				{
					lastSize=totalsize;
					tCount=0;
				}
				SystemClock.sleep(5);
			}
			String codeStr="";
			try {
				byte[] src=btScan;
				// Clamped to the current buffer length, which is 500 after scanGT.
				int count=Math.max(0, Math.min(totalsize, src.length));
				byte[] buff=new byte[count];
				System.arraycopy(src, 0, buff, 0,count);
				String strEncodeType = FileEncodingDetect.getInstance().detectEncoding(buff);
				Log.i(TAG, "strEncodeType=" + strEncodeType);
				// The detected charset replaces encoder for this decode and later ones, overriding
				// setEncoder.
				encoder=strEncodeType;
				codeStr = new String(buff,0,count,encoder);
				Log.d(TAG, "run: onDataReceivedListener ThreadGetData codeStr="+codeStr);
				if(codeStr.contains("")||codeStr.contains("sys pwr autosleep: OFF!"))
					return;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Log.e(TAG, "ThreadGetData,totalsize:" + totalsize + "," + codeStr);
			// If an UnsupportedEncodingException occurs, codeStr stays empty and nothing is
			// posted.
			if (!codeStr.equals("")) {
				Log.e(TAG, "");
				received = true;
				Message message = handler.obtainMessage();
				message.what = HandlerMessage.SCANNER_DATA_MSG;
				message.obj = codeStr;
				handler.sendMessage(message);
			}
		}
	}
	/**
	 * Writes three zero bytes, waits 20 ms, then writes data and returns the port's reply.
	 */
	public byte[] sendCommand(byte[] data)
	{
		write(new byte[]{0x00,0x00,0x00});
		SystemClock.sleep(20);
		return writeBackData(data);
	}
	public byte[] sendCommandNoSleep(byte[] data)
	{
		return writeBackData(data);
	}
	public void write(byte[] buff)
	{
		serialport.WriteByteArray(buff);
	}
	public byte[] writeBackData(byte[] buff)
	{
		return serialport.WriteGetData(buff);
	}
}
