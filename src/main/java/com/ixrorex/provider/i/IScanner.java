/*
 * Declares the scanner contract with no logic: power on and off, scan and closeScan, six calls
 * that each take one boolean, and sendCommand, which maps sent bytes to returned bytes.
 */
package com.ixrorex.provider.i;

/**
 * 扫描头方法定义
 */
public interface IScanner {
    void openPower();

    void closePower();

    void scan();

    void closeScan();

    void appendRingTone(boolean success);

    void dataAppendEnter(boolean success);

    void scanRepeatHint(boolean success);

    void recoveryFactorySet(boolean success);

    void openScan(boolean success);

    void continueScan(boolean success);

    byte[] sendCommand(byte[] send);
}
