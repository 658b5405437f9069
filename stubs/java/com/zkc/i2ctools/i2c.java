/*
 * Stand-in (stubs/): the GPIO expander driver, a device that isn't on this machine; every call
 * succeeds.
 */
package com.zkc.i2ctools;

public class i2c {
    public boolean gpioset(int bus, int gpio, int value) {
        return true;
    }
}
