/*
 * Binds to the native psamdev2 library for PSAM access by handle. Two Java wrappers call the
 * native ResetCard and CardApdu with a 1024-byte buffer and cut the result to the returned length.
 * When a reply starts with 0xAA and ends with 0x55, the wrappers drop the frame header and
 * trailer; otherwise they return the raw bytes. A length of zero or less gives null.
 */
package com.ixrorex.psam;

import android.util.Log;

import com.ixrorex.utils.StringUtility;

public class PSAMhelperV2 {
	//jni函数库
	static
	{
		System.loadLibrary("psamdev2");
	}
	public static native int Open();
	public static native int Close(long dwHandle);
	public static native int OpenCard(long dwHandle,int usCardLocation);
	public static native int CloseCard(long dwHandle);
	public static native int ResetCard(long dwHandle,int usCardLocation,byte[] pbOutData,int ulOutDataLen,int ucCardType);
	public static native int CardApdu(long dwHandle,byte[] pbApduData,int ulRSLen,byte[] pbRPLen,int ulRPMAXLen);
	public static native int CheckCard(long dwHandle);
	public static byte[] ResetCard(long dwHandle,int usCardLocation,int ucCardType)
	{
		byte[] ret=new byte[1024];
		int len=ResetCard(dwHandle,usCardLocation,ret,ret.length,ucCardType);
		if(len>0)
		{
			byte[] retdata;
			Log.e("size",""+len);
			if(ret[0]==(byte)0xAA&&ret[len-1]==(byte)0x55)
			{
				// The payload length is the big-endian field in bytes 1 and 2, minus one for the
				// byte at index 3. For example, the header AA 00 05 xx copies 4 bytes starting at
				// index 4.
				int plen=((ret[1]&0xFF)<<8|(ret[2]&0xFF))-1;
				retdata=new byte[plen];
				System.arraycopy(ret, 4, retdata, 0, retdata.length);
			}
			else
			{
				retdata=new byte[len];
				System.arraycopy(ret, 0, retdata, 0, retdata.length);
			}
			Log.e("resetCard", StringUtility.ByteArrayToString(retdata, retdata.length));
			return retdata;
		}
		else
			return null;
	}
	public static byte[] CardApdu(long dwHandle,byte[] pbApduData,int ulRSLen) {
		byte[] RecDate=new byte[1024];
		int len=CardApdu(dwHandle,pbApduData,ulRSLen, RecDate, RecDate.length);
		if(len>0)
		{
			byte[] retdata;
			if(RecDate[0]==(byte)0xAA&&RecDate[len-1]==(byte)0x55)
			{
				// Here the size comes from the received length minus the 4-byte header and 1-byte
				// trailer, so a 12-byte frame yields 7 bytes.
				retdata=new byte[len-5];
				System.arraycopy(RecDate, 4, retdata, 0, retdata.length);
			}
			else
			{
				retdata=new byte[len];
				System.arraycopy(RecDate, 0, retdata, 0, retdata.length);
			}
			return retdata;
		}
		else
			return null;
	}
}
