/*
 * Turns text into black-and-white bitmaps with zxing: either a 1-D barcode, optionally with its
 * text drawn beneath, or a QR code encoded as UTF-8. Both public methods go through encode, which
 * asks MultiFormatWriter for a bit matrix and copies it pixel by pixel into an ARGB bitmap. encode
 * returns null when zxing rejects the content.
 */
package com.ixrorex.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Collections;
import java.util.Map;

public class BarcodeCreater {

    /**
     * A 1-D barcode of content; format indexes zxing's BarcodeFormat (4 = CODE_128), showText
     * puts the text under the bars. Null when the content doesn't fit the symbology.
     */
    public static Bitmap creatBarcode2(Context context, String content, int width, int height,
                                       boolean showText, int format) {
        // values()[format] throws ArrayIndexOutOfBoundsException for an index outside the enum,
        // before encode's catch is reached.
        Bitmap bars = encode(content, BarcodeFormat.values()[format], width, height, null);
        if (bars == null || !showText) {
            return bars;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        // The text size is a fifth of the height, at least 12: a 100-pixel-high barcode gets
        // 20-pixel text.
        paint.setTextSize(Math.max(12, height / 5));
        paint.setTextAlign(Paint.Align.CENTER);
        int textHeight = (int) Math.ceil(paint.descent() - paint.ascent());
        // The result keeps the bars' width and adds one text line of height descent minus ascent.
        // It is filled white first because a new ARGB_8888 bitmap starts transparent.
        Bitmap bitmap = Bitmap.createBitmap(bars.getWidth(), bars.getHeight() + textHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bars, 0, 0, null);
        // Ascent is negative, so subtracting it puts the glyph tops at the bars' bottom edge; with
        // CENTER alignment, x at half the width centres the text.
        canvas.drawText(content, bitmap.getWidth() / 2f, bars.getHeight() - paint.ascent(), paint);
        return bitmap;
    }

    /**
     * A QR code of content, width by height pixels, its text encoded as UTF-8.
     */
    public static Bitmap encode2dAsBitmap(String content, int width, int height) {
        return encode(content, BarcodeFormat.QR_CODE, width, height,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
    }

    private static Bitmap encode(String content, BarcodeFormat format, int width, int height,
                                 Map<EncodeHintType, ?> hints) {
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(content, format, width, height, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        // The matrix can be larger than the requested size, so the bitmap takes the matrix's own
        // width and height.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        // Pixels are stored row by row at y * w + x, the layout createBitmap expects for a stride
        // of w.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
