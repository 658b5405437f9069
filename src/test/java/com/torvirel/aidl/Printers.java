package com.torvirel.aidl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.IOException;

import stubs.SerialDevice;

/** The stand-in printer and the images the printing tests send. */
public final class Printers {
    public static final byte[] STATUS_QUERY = {0x1b, 0x76};
    public static final int PAPER_OUT = 0x08;

    private Printers() {
    }

    /** A printer at path answering the version queries and the status query with status. */
    public static SerialDevice standIn(String path, int status) throws IOException {
        return new SerialDevice(path)
                .answer(new byte[]{0x1e, 0x20}, "Printer V3.2".getBytes())
                .answer(new byte[]{0x1b, 0x2c}, "Printer V3.2".getBytes())
                .answer(STATUS_QUERY, new byte[]{(byte) status});
    }

    /** A 96x96 white image with a black square from 24 to 72. */
    public static Bitmap square() {
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawRect(24, 24, 72, 72, paint);
        return bitmap;
    }

    /** Whether what the printer got holds the text, waiting for it up to 3 s. */
    public static boolean got(SerialDevice printer, byte[] part) throws Exception {
        return Waits.until(3000, () -> SerialDevice.indexOf(printer.received(), part) >= 0);
    }

    /**
     * The dot at x, y of a 384-dot raster (48 bytes a row, bands of 24 rows each led by 8 command
     * bytes) that starts at offset.
     */
    public static boolean dot(byte[] raster, int offset, int x, int y) {
        return (raster[offset + (y / 24 + 1) * 8 + y * 48 + x / 8] & (0x80 >> (x % 8))) != 0;
    }

    /** Where the raster starts in what the printer got: after the status queries before it. */
    public static int rasterStart(SerialDevice printer) {
        byte[] got = printer.received();
        int start = 0;
        while (start + 1 < got.length && got[start] == 0x1b && got[start + 1] == 0x76) {
            start += 2;
        }
        return start;
    }

    /** Waits up to timeoutMs for a raster of length bytes and checks that it shows the square. */
    public static boolean printedSquare(SerialDevice printer, int length, long timeoutMs) {
        printer.awaitReceived(length, timeoutMs);
        return showsSquare(printer.received(), rasterStart(printer));
    }

    /** Checks the square's dots: set inside it, clear around it. */
    public static boolean showsSquare(byte[] raster, int offset) {
        for (int y = 0; y < 96; y += 3) {
            for (int x = 0; x < 120; x += 3) {
                boolean inside = x >= 26 && x < 70 && y >= 26 && y < 70;
                boolean outside = x < 22 || x >= 74 || y < 22 || y >= 74;
                boolean dot = dot(raster, offset, x, y);
                if ((inside && !dot) || (outside && dot)) {
                    return false;
                }
            }
        }
        return true;
    }
}
