/*
 * Declares PSAM card operations on top of the serial-port contract: opening a reader, resetting a
 * card, exchanging APDUs and closing. Overloads either take no handle or take a long device handle
 * and fill caller-supplied arrays.
 */
package com.ixrorex.provider.i;

/**
 * PSAM方法定义
 */
public interface IPsam extends ISerialPort  {
    int Open();
    int OpenCard(int ComID);
    int OpenCard2(int[] icdev, int ComID);
    int OpenCard3(long dev_context, int ComID);
    byte[] ResetCard(int timeout);
    int ResetCard2(long  icdev, byte[] atr, int[] size);
    byte[] ResetCard3(long  icdev, int mode, int voltage);
    byte[] CardApdu(byte[] byaSendApdu);
    byte[] CardApdu(long dev_context, byte[] byaSendApdu, int len);
    int CardApdu(long  icdev, byte[] InData, int InLen, byte[] OutData, int[] OutLen);
    int CloseCard();
    int CloseCard(long icdev,boolean mode);
    int Close(final long icdev);
    boolean setGPIO(int index, int value);
}
