/*
 * Plain holder for the printer status bytes; each has a getter and a setter with no checking, so
 * any byte value is stored as given.
 */
package com.ixrorex.printer;

/**
 * The printer's status bits: state (busy), voltage, temperature and paper (1 = out of paper).
 */
public class PrinterInfo {
    private byte state;
    private byte voltage;
    private byte temperature;
    private byte paper;

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    public byte getVoltage() {
        return voltage;
    }

    public void setVoltage(byte voltage) {
        this.voltage = voltage;
    }

    public byte getTemperature() {
        return temperature;
    }

    public void setTemperature(byte temperature) {
        this.temperature = temperature;
    }

    /**
     * Only the class comment gives a meaning (1 = out of paper); nothing here interprets the
     * value.
     */
    public byte getPaper() {
        return paper;
    }

    public void setPaper(byte paper) {
        this.paper = paper;
    }
}
