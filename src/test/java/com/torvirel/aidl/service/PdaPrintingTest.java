/*
 * Drives the printing calls of the PDA services against a scripted printer device on each model's
 * serial port. printsThrough binds a service and checks the firmware and status answers. It then
 * sends text, raw bytes, font settings, columns and images, and waits for the expected bytes or
 * raster among what the device received. Between jobs the test pauses and clears the received
 * bytes, so each check starts from that job's own output. Separate cases cover a client that binds
 * again and a bitmap wider than the paper.
 */
package com.torvirel.aidl.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;

import com.ixrorex.printer.PrintService;
import com.torvirel.aidl.Clients;
import com.torvirel.aidl.IZKCService;
import com.torvirel.aidl.Printers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SerialDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PdaPrintingTest {

    /** Binds the service with a stand-in printer on its port and runs the printing calls. */
    private static void printsThrough(Class<? extends Service> serviceClass, String port, boolean rasterJobs)
            throws Exception {
        // the charset a client leaves through CommonAIDLService.setPrinterLanguage
        PrintService.print_Language = "GBK";
        // Declared in this order, the service is unbound and destroyed before the printer device
        // is closed.
        try (SerialDevice printer = Printers.standIn(port, 0x00);
             Clients bound = new Clients(serviceClass)) {
            IZKCService client = bound.client;
            // The device answers both version queries with text holding "Printer", and that text
            // must reach the client.
            assertTrue(client.getFirmwareVersion1().contains("Printer"));
            assertTrue(client.checkPrinterAvailable());
            assertEquals("Normal", client.getPrinterStatus());
            // Switching the scripted status answer to the paper-out bit must change what
            // getPrinterStatus reports; the next answer switches it back to normal.
            printer.answer(Printers.STATUS_QUERY, new byte[]{Printers.PAPER_OUT});
            Thread.sleep(50);
            assertTrue(client.getPrinterStatus().startsWith("Out of paper"));
            printer.answer(Printers.STATUS_QUERY, new byte[]{0x00});
            Thread.sleep(50);

            client.printGBKText("小计 ¥8.00\n");
            assertTrue(Printers.got(printer, "小计 ¥8.00\n".getBytes("GBK")));
            client.printUnicodeText("找零 2.00");
            // Unicode text reaches the printer as UTF-16LE bytes, not in the GBK charset.
            assertTrue(Printers.got(printer, "找零 2.00".getBytes("UTF-16LE")));
            client.sendRAWData("printer", new byte[]{0x1b, 0x40, 0x0d});
            assertTrue(Printers.got(printer, new byte[]{0x1b, 0x40, 0x0d}));
            client.setTypeface(1);
            assertTrue(Printers.got(printer, new byte[]{0x1b, 0x4d, 0x01}));
            client.setFontSize(1);
            assertTrue(Printers.got(printer, new byte[]{0x1d, 0x21, 0x01}));

            client.printTextWithFont("会员 VIP\n", 0, 1);
            assertTrue(Printers.got(printer, "会员 VIP\n".getBytes("GBK")));
            client.printTextAlgin("谢谢惠顾\n", 0, 1, 1);
            assertTrue(Printers.got(printer, "谢谢惠顾\n".getBytes("GBK")));
            client.printColumnsText(new String[]{"茶", "3"}, new int[]{6, 4}, new int[]{0, 2});
            // Widths count GBK bytes. The 2-byte character is left-aligned in 6 with 4 spaces, and
            // "3" is right-aligned in 4 with 3 spaces, which gives the character, 7 spaces and 3.
            assertTrue(Printers.got(printer, "茶       3\n".getBytes("GBK")));
            Thread.sleep(100);
            // A pause and then a clear keep the bytes of earlier jobs out of the next check.
            printer.clear();
            client.generateSpace();
            assertTrue(Printers.got(printer, new byte[]{0x0c}));

            Thread.sleep(100);
            printer.clear();
            client.printBitmap(Printers.square());
            // A 96-row image at 384 dots is 4 bands of 24 rows, each led by 8 command bytes, plus
            // 48 bytes a row: 32 + 4608 = 4640 bytes.
            assertTrue(Printers.printedSquare(printer, 4 * 8 + 96 * 48, 5000));

            Thread.sleep(100);
            printer.clear();
            client.printBitmapAlgin(Printers.square(), 200, 96, 1);
            byte[] centred = printer.awaitReceived(4 * 8 + 96 * 48, 5000);
            int start = Printers.rasterStart(printer);
            // With width 200 and alignment 1, dots at x 80 and 120 on row 48 must be set, and
            // those at 40 and 140 clear.
            assertTrue(Printers.dot(centred, start, 80, 48) && Printers.dot(centred, start, 120, 48));
            assertTrue(!Printers.dot(centred, start, 40, 48) && !Printers.dot(centred, start, 140, 48));

            if (rasterJobs) {
                Thread.sleep(100);
                printer.clear();
                assertTrue(client.printRasterImage(Printers.square()));
                // These two jobs are awaited at 120 rows of 48 bytes rather than 96 before the
                // square is checked.
                assertTrue(Printers.printedSquare(printer, 4 * 8 + 120 * 48, 5000));
                Thread.sleep(100);
                printer.clear();
                assertTrue(client.printImageGray(Printers.square()));
                assertTrue(Printers.printedSquare(printer, 4 * 8 + 120 * 48, 5000));
            }
        }
    }

    @Test
    public void pda3502PrintsOnTtyMT0() throws Exception {
        printsThrough(PDA3502AIDLService.class, "/dev/ttyMT0", false);
    }

    @Test
    public void pda3502PrintsTheFirstJobOfAClientThatBindsAgain() throws Exception {
        PrintService.print_Language = "GBK";
        try (SerialDevice printer = Printers.standIn("/dev/ttyMT0", 0x00);
             Clients bound = new Clients(PDA3502AIDLService.class)) {
            Intent intent = new Intent(bound.service, PDA3502AIDLService.class);
            bound.service.onUnbind(intent);
            // Unbinding and then rebinding must leave the service able to print the first job of
            // the new binding.
            bound.service.onRebind(intent);
            bound.client.printGBKText("再来一单\n");
            assertTrue(Printers.got(printer, "再来一单\n".getBytes("GBK")));
        }
    }

    @Test
    public void pda3502ScalesAnImageWiderThanThePaperInProportion() throws Exception {
        try (SerialDevice printer = Printers.standIn("/dev/ttyMT0", 0x00);
             Clients bound = new Clients(PDA3502AIDLService.class)) {
            // 768 is twice the 384-dot width, so the 768x192 image comes out at 384x96, the same
            // 4640 bytes. The square spans 192 to 576 by 48 to 144 and lands at 96 to 288 by 24 to
            // 72, so at x 150 row 30 is set and row 80 is clear.
            bound.client.printBitmap(Bitmap.createScaledBitmap(Printers.square(), 768, 192, false));
            byte[] raster = printer.awaitReceived(4 * 8 + 96 * 48, 5000);
            int start = Printers.rasterStart(printer);
            assertTrue(Printers.dot(raster, start, 150, 30) && !Printers.dot(raster, start, 150, 80));
        }
    }

    @Test
    public void pda3504PrintsOnTtyMT1() throws Exception {
        printsThrough(PDA3504AIDLService.class, "/dev/ttyMT1", false);
    }

    @Test
    public void pda3505PrintsOnTtyMT0() throws Exception {
        printsThrough(PDA3505AIDLService.class, "/dev/ttyMT0", false);
    }

    @Test
    public void pda3506PrintsOnTtyMT1WithRasterJobs() throws Exception {
        // Only this model also runs printRasterImage and printImageGray.
        printsThrough(PDA3506AIDLService.class, "/dev/ttyMT1", true);
    }
}
