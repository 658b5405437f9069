/*
 * Checks ID card reading against the IdCards reader through CommonAIDLService and
 * PDA3502AIDLService, and that PDA3504AIDLService turns on no reader at /dev/ttyMT1. readsCards
 * inserts two cards in turn, then answers with no card. It checks the info string, the photo
 * bitmap and where the photo file is kept. The common-service tests put the reader on its own port
 * or on the printer's port, and wait for the firmware version before reading.
 */
package com.torvirel.aidl.service;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.torvirel.aidl.ClientConfig;
import com.torvirel.aidl.Clients;
import com.torvirel.aidl.IZKCService;
import com.torvirel.aidl.IdCards;
import com.torvirel.aidl.Printers;
import com.torvirel.aidl.Waits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.SerialDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IdCardTest {
    private static final String[] ZHANG = {"张三", "1", "01", "19900101", "北京市东城区景山前街4号",
            "110101199001011234", "北京市公安局东城分局", "20150101", "20350101"};
    private static final String[] LI = {"李四娟", "2", "03", "19851230", "广东省广州市天河区体育西路100号",
            "44010619851230262X", "广州市公安局天河分局", "20200615", "20400615"};

    /**
     * Reads both cards in turn, then no card; checks the fields and the photo, which stays whole for
     * the caller and is kept in the app's own folder.
     */
    private static void readsCards(IZKCService client, SerialDevice reader) throws Exception {
        IdCards.insert(reader, ZHANG, IdCards.photo(3));
        assertEquals(IdCards.info(ZHANG), client.getIdentifyInfo());
        Bitmap header = client.getHeader();
        assertEquals(102, header.getWidth());
        assertEquals(126, header.getHeight());
        byte[] photo = IdCards.photo(3);
        // Photo bytes 2, 1 and 0 give the red, green and blue of the first pixel; & 0xFF keeps
        // them unsigned.
        assertEquals(Color.rgb(photo[2] & 0xFF, photo[1] & 0xFF, photo[0] & 0xFF), header.getPixel(0, 0));

        IdCards.insert(reader, LI, IdCards.photo(5));
        assertEquals(IdCards.info(LI), client.getIdentifyInfo());
        // The first card's bitmap must stay usable after the second read.
        assertFalse(header.isRecycled());
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "idImg.jpg").exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "idImg.jpg").exists());

        // The request is now answered with 0x80 and no data, and the info call then gives an empty
        // string.
        reader.answer(IdCards.request(0x20, 0x01), IdCards.answer(0x80, new byte[0]));
        assertEquals("", client.getIdentifyInfo());
    }

    /**
     * Sets both ports, binds and waits up to 5 s for the firmware version. A device answering the
     * version query must therefore be on printerPort.
     */
    private static Clients commonWithPrinter(String printerPort) throws Exception {
        ClientConfig.setValue("device_printer_params", printerPort + "|115200");
        ClientConfig.setValue("device_cs_params", "/dev/ttyCS9|921600");
        Clients bound = new Clients(CommonAIDLService.class);
        assertTrue(Waits.until(5000, () -> bound.client.getFirmwareVersion1() != null));
        return bound;
    }

    @Test
    public void commonServiceReadsOnItsOwnIdPort() throws Exception {
        try (SerialDevice printer = Printers.standIn("/dev/ttyMT0", 0);
             SerialDevice reader = IdCards.reader("/dev/ttyMT1")) {
            // Set before commonWithPrinter binds the service.
            ClientConfig.setValue("device_id_params", "/dev/ttyMT1|115200");
            try (Clients bound = commonWithPrinter("/dev/ttyMT0")) {
                assertTrue(bound.client.turnOn());
                readsCards(bound.client, reader);
                assertTrue(bound.client.turnOff());
            }
        }
    }

    @Test
    public void commonServiceReadsOnThePortItSharesWithThePrinter() throws Exception {
        try (SerialDevice printerAndReader = IdCards.reader("/dev/ttyMT0")) {
            // Only the version query is added, which is enough for the start-up wait in
            // commonWithPrinter.
            printerAndReader.answer(new byte[]{0x1e, 0x20}, "Printer V3.2".getBytes());
            ClientConfig.setValue("device_id_params", "/dev/ttyMT0|115200");
            try (Clients bound = commonWithPrinter("/dev/ttyMT0")) {
                assertTrue(bound.client.turnOn());
                readsCards(bound.client, printerAndReader);
                assertTrue(bound.client.turnOff());
            }
        }
    }

    @Test
    public void pda3502ReadsOnItsPort() throws Exception {
        try (SerialDevice reader = IdCards.reader("/dev/ttyMT0");
             Clients bound = new Clients(PDA3502AIDLService.class)) {
            assertTrue(bound.client.turnOn());
            readsCards(bound.client, reader);
            assertTrue(bound.client.turnOff());
        }
    }

    @Test
    public void pda3504TurnsOnNoReaderOnItsHiddenPath() throws Exception {
        try (SerialDevice reader = IdCards.reader("/dev/ttyMT1");
             Clients bound = new Clients(PDA3504AIDLService.class)) {
            // A reader sits at /dev/ttyMT1, yet turnOn must report false.
            assertFalse(bound.client.turnOn());
        }
    }
}
