/*
 * Checks the printer calls of CommonAIDLService against a SerialDevice printer on /dev/ttyMT1 that
 * answers the version and status queries. Setup resets the static print language, configures the
 * printer and screen ports, binds, and waits for the firmware version. Each test then starts from
 * a cleared record of received bytes, and teardown unbinds before closing the printer. The tests
 * look for expected byte runs in GBK or UTF-16LE, check image rasters dot by dot through Printers,
 * and decode barcode and QR bitmaps back with ZXing.
 */
package com.torvirel.aidl.service;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.ixrorex.printer.PrintService;
import com.torvirel.aidl.ClientConfig;
import com.torvirel.aidl.Clients;
import com.torvirel.aidl.IZKCService;
import com.torvirel.aidl.Printers;
import com.torvirel.aidl.Waits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SerialDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommonPrintingTest {
    private SerialDevice printer;
    private Clients bound;
    private IZKCService client;

    @Before
    public void bindWithPrinterOnItsPort() throws Exception {
        // This field is static, so it is reset here; otherwise a language set in an earlier test
        // could make GBK text print before a client sets it.
        PrintService.print_Language = "";
        printer = Printers.standIn("/dev/ttyMT1", 0x00);
        ClientConfig.setValue("device_printer_params", "/dev/ttyMT1|115200");
        ClientConfig.setValue("device_cs_params", "/dev/ttyCS9|921600");
        bound = new Clients(CommonAIDLService.class);
        client = bound.client;
        // the start-up loop finds the printer by its answer to the version query
        assertTrue(Waits.until(5000, () -> client.getFirmwareVersion1() != null));
        // Drops the start-up queries, so rasterStart and the byte searches see only what the test
        // sends.
        printer.clear();
    }

    @After
    public void unbind() {
        bound.close();
        printer.close();
    }

    @Test
    public void versionStatusAndSelfCheck() throws Exception {
        assertEquals("Printer V3.2", client.getFirmwareVersion1());
        assertEquals("Printer V3.2", client.getFirmwareVersion2());
        assertTrue(client.checkPrinterAvailable());
        assertEquals("Normal", client.getPrinterStatus());
        // The status query now gets PAPER_OUT as its reply, for the next status read.
        printer.answer(Printers.STATUS_QUERY, new byte[]{Printers.PAPER_OUT});
        Thread.sleep(50);
        assertEquals("Out of paper", client.getPrinterStatus());
        client.printerSelfChecking();
    }

    @Test
    public void gbkTextPrintsOnlyAfterAClientSetsTheCharset() throws Exception {
        byte[] total = "合计 ¥12.50\n".getBytes("GBK");
        client.printGBKText("合计 ¥12.50\n");
        // Gives the text time to arrive, if it were going to, before asserting that it did not.
        Thread.sleep(300);
        assertFalse(SerialDevice.indexOf(printer.received(), total) >= 0);

        client.printerInit();
        assertTrue(Printers.got(printer, new byte[]{0, 0, 0x0f}));
        assertTrue(client.setPrinterLanguage("GBK", 0x0f));
        client.printGBKText("合计 ¥12.50\n");
        assertTrue(Printers.got(printer, total));
        client.printTextWithFont("欢迎 Welcome\n", 0, 1);
        assertTrue(Printers.got(printer, "欢迎 Welcome\n".getBytes("GBK")));
        client.printTextAlgin("谢谢 Thanks\n", 1, 1, 1);
        assertTrue(Printers.got(printer, "谢谢 Thanks\n".getBytes("GBK")));
        // Only the texts are checked: joined by tabs, with a tab after the last one and then a
        // newline.
        client.printColumnsText(new String[]{"苹果", "2", "5.00"}, new int[]{8, 4, 6}, new int[]{0, 1, 2});
        assertTrue(Printers.got(printer, "苹果\t2\t5.00\t\n".getBytes("GBK")));
        client.printQrCode("https://example.com/订单");
        assertTrue(Printers.got(printer, "https://example.com/订单".getBytes("GBK")));
        client.printBarCode("6901234");
        // The 7 before the digits is the length of the seven-character code.
        assertTrue(Printers.got(printer, new byte[]{0, 0, 0, 7, '6', '9', '0', '1', '2', '3', '4'}));
    }

    @Test
    public void unicodeTextAndCommands() throws Exception {
        client.printUnicodeText("价格 9.9");
        assertTrue(Printers.got(printer, "价格 9.9".getBytes("UTF-16LE")));
        client.printUnicode_1F30("数量 3");
        assertTrue(Printers.got(printer, "数量 3".getBytes("UTF-16LE")));
        client.sendRAWData("printer", new byte[]{0x1b, 0x40, 0x0a});
        assertTrue(Printers.got(printer, new byte[]{0x1b, 0x40, 0x0a}));
        client.setTypeface(1);
        assertTrue(Printers.got(printer, new byte[]{0x1b, 0x4d, 0x01}));
        client.setFontSize(1);
        assertTrue(Printers.got(printer, new byte[]{0x1d, 0x21, 0x01}));
        // These two calls only have to return without throwing.
        client.setAlignment(2);
        client.generateSpace();
    }

    @Test
    public void imagesPrintAsRasterDots() throws Exception {
        // 96 rows of 48 bytes, 4 bands of 24 rows each led by 8 bytes, and 24 more rows of 48: 32
        // + 4608 + 1152 = 5792 bytes.
        int length = 4 * 8 + 96 * 48 + 24 * 48;
        client.printBitmap(Printers.square());
        assertTrue(Printers.printedSquare(printer, length, 3000));

        // Cleared between images so rasterStart finds the new raster at the front.
        printer.clear();
        assertTrue(client.printRasterImage(Printers.square()));
        assertTrue(Printers.printedSquare(printer, length, 3000));

        printer.clear();
        assertTrue(client.printImageGray(Printers.square()));
        assertTrue(Printers.printedSquare(printer, length, 3000));

        printer.clear();
        client.printBitmapAlgin(Printers.square(), 120, 96, 1);
        printer.awaitReceived(length, 3000);
        byte[] got = printer.received();
        int start = Printers.rasterStart(printer);
        // centred in 120 dots: the square lands 12 dots further right
        assertTrue(Printers.dot(got, start, 60, 48) && Printers.dot(got, start, 80, 48));
        assertFalse(Printers.dot(got, start, 30, 48) || Printers.dot(got, start, 90, 48));
    }

    /**
     * Copies the ARGB pixels into a luminance source and lets ZXing try every format it knows;
     * decode throws if nothing is found.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        LuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void barcodeAndQrBitmapsReadBack() throws Exception {
        Bitmap barcode = client.createBarCode("6901234567892", 4, 400, 120, true);
        // With the last argument true, the bitmap comes back taller than the 120 asked for.
        assertTrue(barcode.getHeight() > 120);
        assertEquals("6901234567892", decode(barcode));
        assertEquals("ORDER-42", decode(client.createBarCode("ORDER-42", 2, 400, 100, false)));
        Bitmap qr = client.createQRCode("收据 #20240517-3", 200, 200);
        assertEquals(200, qr.getWidth());
        assertEquals("收据 #20240517-3", decode(qr));

        client.printBitmap(barcode);
        // Only the amount is checked: at least 2000 bytes within 3 s.
        assertTrue(printer.awaitReceived(2000, 3000).length >= 2000);
    }
}
