/*
 * Drives a PSAM card module over a serial port that the constructor opens. Every command goes
 * through SendData, which puts three fixed bytes in front, writes and reads back in one call, and
 * strips a leading 0x01 from replies of two or more bytes. OpenCard records the card location that
 * ResetCard later places in its frame, so OpenCard must run before ResetCard. CardApdu wraps an
 * APDU in a frame with a length prefix, between 0xAA and 0x55. CloseCard closes the port, and the
 * next SendData reopens it.
 */
package com.ixrorex.psam;

import android.serialport.api.SerialPort;
import android.serialport.api.SerialPortParam;
import android.util.Log;

import com.ixrorex.utils.StringUtility;

public class PSAMhelperPC900 {
	protected static final String TAG="";
	public  SerialPort mSerialPort=null;
	public String device="";
	public int baudrate=115200;
	/**
	 * Set by OpenCard and written into byte 4 of the ResetCard frame; it stays 0 until OpenCard
	 * runs.
	 */
	private int cardLocation=0;
	public PSAMhelperPC900(String device,int baudrate) {
		super();
		this.device=device;
		this.baudrate=baudrate;
		SerialPortParam.Path = device;
		mSerialPort = new SerialPort();
		mSerialPort.open(device,baudrate);
	}
	/**
	 * Returns the first reply byte as a sign-extended int, so bytes of 0x80 and above come back
	 * negative. Returns 0 when the reply is null or empty.
	 */
	public int OpenCard(int location)
	{
		cardLocation=location;
		byte[] ret1=SendData(new byte[]{});
		if(ret1!=null&&ret1.length>0)
		{
			Log.e(TAG, ""+StringUtility.ByteArrayToString(ret1, ret1.length));
			return ret1[0];	
		}
		return 0;
	}
	public int CloseCard()
	{
		if(mSerialPort!=null)
		{
			byte[] ret=SendData(new byte[]{});
			if(ret!=null&&ret.length>0)
			{
				Log.e(TAG, ""+StringUtility.ByteArrayToString(ret, ret.length));
			}
			mSerialPort.closePort();
			return 1;
		}
		else
			return 0;
	}
	public byte[] ResetCard(int cardType)
	{
		// The frame is 0xAA, a big-endian length of 3 covering the 0x02, location and type bytes,
		// then 0x55.
		byte[] command=new byte[]{(byte) 0xAA,0x00,0x03,0x02,(byte) cardLocation,(byte) cardType,(byte) 0x55};
		return SendData(command);
	}
	public byte[] CardApdu(byte[] apdu)
	{
		// The length counts the 0x03 byte plus the APDU. For a 5-byte APDU, len is 6, stored as
		// 0x00 0x06, and the frame is 10 bytes long.
		int len=apdu.length+1;
		byte[] pbuff=new byte[apdu.length+5];
		pbuff[0]=(byte) 0xAA;
		pbuff[1]=(byte) (len>>>8);
		pbuff[2]=(byte) (len&0xff);
		pbuff[3]=(byte) 0x03;
		System.arraycopy(apdu, 0, pbuff, 4, apdu.length);
		pbuff[pbuff.length-1]=(byte) 0x55;
		return SendData(pbuff);
	}
	public byte[] SendData(byte[] data)
	{
		// Recreates and reopens the port when needed, so sending still works after CloseCard.
		if(mSerialPort==null)
			mSerialPort = new SerialPort();
		if(mSerialPort.isOpen!=true)
		{
			mSerialPort.open(device,baudrate);
		}
		byte[] snddata=new byte[data.length+3];
		snddata[0]=0x1b;
		snddata[1]=0x26;
		snddata[2]=0x01;
		System.arraycopy(data, 0, snddata, 3, data.length);
		// A reply shorter than two bytes, including an empty one, is returned whole. Otherwise the
		// bytes after a leading 0x01 are returned, and any other first byte gives null.
		byte[] recvdata=mSerialPort.WriteGetData(snddata);
		if(recvdata.length<2)
		{
			byte[] ret=new byte[recvdata.length];
			System.arraycopy(recvdata, 0, ret, 0, ret.length);
			return ret;
		}	
		if(recvdata[0]==0x01)
		{
			byte[] ret=new byte[recvdata.length-1];
			System.arraycopy(recvdata, 1, ret, 0, ret.length);
			return ret;
		}
		else
			return null;
	}
	/**
	 * Always returns -1 without using the port.
	 */
	public int CheckCard(long dwHandle)
	{
		return -1;
	}
}
