/*
 * Adapts the IPsam interface to PSAMhelperV2 and EmGpio. Methods that take a handle, plus Open,
 * Close and setGPIO, forward their arguments and return the helper's result unchanged. The
 * remaining methods return fixed values (false, 0 or an empty array) without touching hardware.
 */
package com.ixrorex.provider.impl;

import android.serialport.api.SerialPort;

import com.ixrorex.io.EmGpio;
import com.ixrorex.provider.i.IPsam;
import com.ixrorex.psam.PSAMhelperV2;

public class PsamImpl implements IPsam {
    public static final String TAG = PsamImpl.class.getSimpleName();
    SerialPort serialPort;

    @Override
    public void setSerialPort(SerialPort serialPort) {
        this.serialPort = serialPort;
    }

    @Override
    public boolean openSerialPort() {
        return false;
    }

    @Override
    public boolean closeSerialPort() {
        return false;
    }

    @Override
    public boolean sendRAWData(byte[] data) {
        return false;
    }

    @Override
    public byte[] sendRAWDataBack(byte[] send) {
        return new byte[0];
    }

    @Override
    public int Open() {
        // The value from PSAMhelperV2.Open is returned as is; this class keeps no handle of its
        // own.
        return PSAMhelperV2.Open();
    }

    @Override
    public int Close(long handle) {
        return PSAMhelperV2.Close(handle);
    }

    @Override
    public boolean setGPIO(int gpio_Num, int gpio_value) {
        return EmGpio.setGPIO(gpio_Num, gpio_value);
    }

    /**
     * Fixed 0 regardless of voltage; OpenCard3 with a handle reaches the hardware instead.
     */
    @Override
    public int OpenCard(int voltage) {
        return 0;
    }

    /**
     * Handle and card number go straight to PSAMhelperV2.OpenCard.
     */
    @Override
    public int OpenCard3(long handle, int card_no) {

        return PSAMhelperV2.OpenCard(handle, card_no);
    }

    @Override
    public int OpenCard2(int[] retv, int voltage) {
        return 0;
    }


    @Override
    public int CloseCard(long handle, boolean reset) {
        return PSAMhelperV2.CloseCard(handle);
    }

    @Override
    public int CloseCard() {
        return 0;
    }

    @Override
    public byte[] ResetCard(int voltage) {
        return new byte[0];
    }

    /**
     * Voltage and timeout pass through; the returned bytes are PSAMhelperV2's unchanged.
     */
    @Override
    public byte[] ResetCard3(long handle, int voltage, int timeout) {
        return PSAMhelperV2.ResetCard(handle, voltage, timeout);
    }

    @Override
    public int ResetCard2(long handle, byte[] retatr, int[] retlength) {
        return 0;
    }

    @Override
    public byte[] CardApdu(byte[] send) {
        return new byte[0];
    }

    /**
     * The APDU bytes and timeout pass through, and the reply array is returned as PSAMhelperV2
     * gives it.
     */
    @Override
    public byte[] CardApdu(long handlem, byte[] apdu_commond, int timeout) {
        return PSAMhelperV2.CardApdu(handlem, apdu_commond, timeout);
    }

    @Override
    public int CardApdu(long handle, byte[] apdu_commond, int timeout, byte[] ret_commond, int[] ret_length) {
        return 0;
    }

}
