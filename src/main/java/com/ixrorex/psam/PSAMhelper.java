/*
 * Loads the native psamdev library when the class first initializes, so the four static native
 * methods run that library's code; each returns an int.
 */
package com.ixrorex.psam;

public class PSAMhelper {
	//jni函数库
	static
	{
		System.loadLibrary("psamdev");
	}
	public static native int OpenCard(int[] handle, int voltage);
	public static native int CloseCard(long dwHandle);
	public static native int ResetCard(long dwHandle, byte[] atr, int[] atrLength);
	public static native int CardApdu(long dwHandle, byte[] apdu, int apduLength, byte[] response, int[] responseLength);
}
