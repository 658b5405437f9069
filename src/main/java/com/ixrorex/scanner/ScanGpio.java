/*
 * Switches scanner power and scan signals by setting numbered GPIO lines, some through the i2c
 * helper's gpioset and some through EmGpio. openPower holds three lines low for 10 ms each and
 * then sets them high. openScan holds three lines high for 100 ms each and then sets them low.
 * closePower sets all four power lines low, and closeScan sets the three scan lines high. Every
 * exception is swallowed, so a failed line change goes unnoticed.
 */
package com.ixrorex.scanner;

import android.os.SystemClock;

import com.ixrorex.io.EmGpio;
import com.zkc.i2ctools.i2c;

public class ScanGpio {
	/**
	 * Static, so every ScanGpio instance shares one i2c object.
	 */
	private static i2c i2c=new i2c();
	public void openPower() {
		try {
			i2c.gpioset(0, 69, 1);
			i2c.gpioset(0, 98, 0);
			SystemClock.sleep(10);
			i2c.gpioset(0, 98, 1);
			EmGpio.setGPIO(111, 0);
			SystemClock.sleep(10);
			EmGpio.setGPIO(111, 1);
			EmGpio.setGPIO(11, 0);
			SystemClock.sleep(10);
			EmGpio.setGPIO(11, 1);
		} catch (Exception e) {
		}
	}
	public void closePower() {
		try {
			i2c.gpioset(0, 69, 0);
			i2c.gpioset(0, 98, 0);
			EmGpio.setGPIO(111, 0);
			EmGpio.setGPIO(11, 0);
		} catch (Exception e) {
		}
	}
	public void openScan()
	{
		try {
			i2c.gpioset(0, 68, 1);
			SystemClock.sleep(100);
			i2c.gpioset(0, 68, 0);
			
			EmGpio.setGPIO(110, 1);
			Thread.sleep(100);
			EmGpio.setGPIO(110, 0);
			
			EmGpio.setGPIO(66, 1);
			Thread.sleep(100);
			EmGpio.setGPIO(66, 0);
		} catch (Exception e) {
		}
	}
	public void closeScan()
	{
		try {
			i2c.gpioset(0, 68, 1);
			EmGpio.setGPIO(110, 1);
			EmGpio.setGPIO(66, 1);
		} catch (Exception e) {
		}
	}
}
