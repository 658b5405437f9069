/*
 * Implements IScanner with empty bodies: every power, scan and setting call returns immediately
 * without effect. sendCommand ignores its input and returns an empty array.
 */
package com.ixrorex.provider.impl;

import com.ixrorex.provider.i.IScanner;

public class ScannerImpl implements IScanner {

    @Override
    public void openPower() {

    }

    @Override
    public void closePower() {

    }

    @Override
    public void scan() {

    }

    @Override
    public void closeScan() {

    }

    @Override
    public void appendRingTone(boolean success) {

    }

    @Override
    public void dataAppendEnter(boolean success) {

    }

    @Override
    public void scanRepeatHint(boolean success) {

    }

    @Override
    public void recoveryFactorySet(boolean success) {

    }

    @Override
    public void openScan(boolean success) {

    }

    @Override
    public void continueScan(boolean success) {

    }

    /**
     * A caller always gets a zero-length array here, never null.
     */
    @Override
    public byte[] sendCommand(byte[] send) {
        return new byte[0];
    }
}
