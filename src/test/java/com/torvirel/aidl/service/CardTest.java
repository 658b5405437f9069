/*
 * Checks the IC card and PSAM calls of several services. In the serial-reader tests, a
 * SerialDevice on the reader's path answers two framed APDUs and the bare reset command. Those
 * tests run reset, open, two APDUs and close through the local client, then repeat against a
 * device with no answers and expect empty or zero results. The PSAM tests open no SerialDevice and
 * go through the remote binder, passing arrays that must come back filled.
 */
package com.torvirel.aidl.service;

import android.app.Service;

import com.torvirel.aidl.ClientConfig;
import com.torvirel.aidl.Clients;
import com.torvirel.aidl.IZKCService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.SerialDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class CardTest {
    /**
     * Also the first three bytes of every frame apduFrame builds.
     */
    private static final byte[] RESET = {0x1b, 0x26, 0x01};
    private static final byte[] CHALLENGE = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
    private static final byte[] SELECT_MF = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00};
    private static final byte[] ATR = {0x3B, 0x6E, 0x00, 0x00, (byte) 0x80, 0x31};
    private static final byte[] STATUS_OK = {(byte) 0x90, 0x00};
    private static final byte[] PSAM_ATR = {0x3B, 0x02, 0x14, 0x50};

    /** The reader's frame of an APDU: 1B 26 01, then AA, length (APDU + 1), 03, the APDU, 55. */
    private static byte[] apduFrame(byte[] apdu) {
        // The frame puts eight bytes around the APDU: three of RESET, 0xAA, a byte left at zero,
        // the length, 0x03 and the closing 0x55. For the 5-byte CHALLENGE the frame is 13 bytes
        // long, byte 5 is 6, and the APDU sits at bytes 7 to 11.
        byte[] frame = new byte[apdu.length + 8];
        System.arraycopy(RESET, 0, frame, 0, 3);
        frame[3] = (byte) 0xAA;
        frame[5] = (byte) (apdu.length + 1);
        frame[6] = 0x03;
        System.arraycopy(apdu, 0, frame, 7, apdu.length);
        frame[frame.length - 1] = 0x55;
        return frame;
    }

    /**
     * Starts every reply with 0x01 and appends the parts in order, so answer(ATR) is 7 bytes.
     */
    private static byte[] answer(byte[]... parts) {
        byte[] all = {0x01};
        for (byte[] part : parts) {
            int at = all.length;
            all = Arrays.copyOf(all, at + part.length);
            System.arraycopy(part, 0, all, at, part.length);
        }
        return all;
    }

    /** A card reader: the APDU frames first, as each also starts with the reset command. */
    private static SerialDevice reader(String path) throws Exception {
        return new SerialDevice(path)
                .answer(apduFrame(CHALLENGE), answer(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, STATUS_OK))
                .answer(apduFrame(SELECT_MF), answer(new byte[]{0x6F, 0x00}, STATUS_OK))
                .answer(RESET, answer(ATR));
    }

    private static void icCardOverTheSerialPort(Class<? extends Service> serviceClass, String path) throws Exception {
        try (SerialDevice reader = reader(path);
             Clients bound = new Clients(serviceClass)) {
            IZKCService client = bound.client;
            // The reader's reply starts with 0x01, but the ATR is expected back without it.
            assertArrayEquals(ATR, client.ResetCard(0));
            // 0x3B is the first byte of ATR.
            assertEquals(0x3B, client.openCard(0));
            assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, (byte) 0x90, 0x00}, client.CardApdu(CHALLENGE));
            assertArrayEquals(new byte[]{0x6F, 0x00, (byte) 0x90, 0x00}, client.CardApdu(SELECT_MF));
            assertEquals(1, client.CloseCard());
        }
        // Against a device that answers nothing, the APDU call must come back empty rather than
        // null, and openCard must give 0.
        try (SerialDevice silent = new SerialDevice(path);
             Clients bound = new Clients(serviceClass)) {
            assertArrayEquals(new byte[0], bound.client.CardApdu(CHALLENGE));
            assertEquals(0, bound.client.openCard(0));
        }
    }

    @Test
    public void pda3501IcCardThroughItsManager() throws Exception {
        icCardOverTheSerialPort(PDA3501AIDLService.class, "/dev/ttyMT0");
    }

    @Test
    public void pda3502IcCardThroughItsManager() throws Exception {
        icCardOverTheSerialPort(PDA3502AIDLService.class, "/dev/ttyMT0");
    }

    @Test
    public void pda3504PsamArraysComeBackFilledToARemoteCaller() throws Exception {
        try (Clients bound = new Clients(PDA3504AIDLService.class)) {
            // These calls go through the binder, so the int and byte arrays are out parameters
            // that must be filled on return.
            IZKCService remote = bound.remote;
            long handle = remote.Open();
            assertEquals(1, handle);
            // A one-element array carries a single int back.
            int[] cardHandle = new int[1];
            assertEquals(0, remote.openCard2(cardHandle, 0));
            assertEquals(1, cardHandle[0]);
            byte[] atr = new byte[32];
            int[] atrLength = new int[1];
            assertEquals(0, remote.ResetCard2(handle, atr, atrLength));
            // Only the first atrLength[0] bytes of the 32-byte buffer are compared.
            assertArrayEquals(PSAM_ATR, Arrays.copyOf(atr, atrLength[0]));
            byte[] response = new byte[64];
            int[] responseLength = new int[1];
            assertEquals(0, remote.CardApdu2(handle, CHALLENGE, CHALLENGE.length, response, responseLength));
            assertArrayEquals(STATUS_OK, Arrays.copyOf(response, responseLength[0]));

            assertEquals(0, remote.openCard3(handle, 0));
            assertArrayEquals(PSAM_ATR, remote.ResetCard3(handle, 0, 0));
            assertArrayEquals(STATUS_OK, remote.CardApdu3(handle, SELECT_MF, SELECT_MF.length));
            // Closing with either flag is expected to report 0.
            assertEquals(0, remote.CloseCard2(handle, true));
            assertEquals(0, remote.CloseCard2(handle, false));
            assertEquals(0, remote.Close(handle));
        }
    }

    @Test
    public void commonServicePsamThroughPsamImpl() throws Exception {
        // Nothing in this test opens a SerialDevice at this path.
        ClientConfig.setValue("device_printer_params", "/dev/ttyNONE|115200");
        try (Clients bound = new Clients(CommonAIDLService.class)) {
            IZKCService remote = bound.remote;
            long handle = remote.Open();
            assertEquals(0, remote.openCard3(handle, 0));
            assertArrayEquals(PSAM_ATR, remote.ResetCard3(handle, 0, 0));
            // Checked for null first, so a missing reply fails at its own assertion.
            byte[] response = remote.CardApdu3(handle, CHALLENGE, CHALLENGE.length);
            assertNotNull(response);
            assertArrayEquals(STATUS_OK, response);
            assertEquals(0, remote.CloseCard2(handle, true));
            assertEquals(0, remote.Close(handle));
        }
    }
}
