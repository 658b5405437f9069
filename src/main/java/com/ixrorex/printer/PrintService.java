/*
 * Converts text and bitmaps into byte arrays for the printer and holds static state shared with
 * the serial-port classes. Text is encoded with the charset named in print_Language, or as
 * byte-swapped pairs via string2Unicode. Images in getImage are scaled down to at most
 * imageWidth*8 pixels wide, drawn on white, and converted by PrinterLib. isFUll, getState and
 * printState are static and written by the receive callback in BasePrinterClassSerialPort, so
 * every instance sees the same values. resizeImage, scaleBitmap and adjustPicturePosion recycle
 * their input bitmap, so callers must not reuse it.
 */
package com.ixrorex.printer;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class PrintService {

    private static final String TAG = "PrintService";
    /**
     * The default of 48 bytes gives images 384 pixels wide.
     */
    public static int imageWidth = 48; // 图片宽度（字节），像素宽度为其8倍
    public static int PIC_LEFT = 0;
    public static int PIC_CENTER = 1;
    public static int PIC_RIGHT = 2;
    public static boolean isFUll = false;
    public static boolean getState = false;
    public static byte printState;

    public static String print_Language = "";

    // 把字符串转换成字节数组
    public byte[] getText(String text) {
        byte[] data = null;
        try {
            Log.d(TAG, "getText: print_Language=" + print_Language);
            // If encoding with print_Language throws UnsupportedEncodingException, a second
            // getBytes is tried; null is returned if that also throws.
            data = text.getBytes(print_Language);
        } catch (UnsupportedEncodingException e) {
            try {
                data = text.getBytes("");

            } catch (UnsupportedEncodingException e1) {
                Log.e(TAG, "getText: " + e1.getMessage());
            }


        }
        return data;
    }

    // 把图片转换成字节数组
    public byte[] getImage(Bitmap bitmap) {
        byte[] data = null;
        int h = bitmap.getHeight();
        // resizeImage recycles the caller's bitmap, so it cannot be used after getImage. The width
        // is forced to imageWidth*8 whatever the source width.
        Bitmap resizedBitmap = PrintService.resizeImage(bitmap, imageWidth * 8, h);
        // Redraws onto a fresh RGB_565 bitmap of the same size over white before PrinterLib
        // conversion; both intermediate bitmaps are recycled afterwards.
        Bitmap tmpBitmap = Bitmap.createBitmap(imageWidth * 8, resizedBitmap.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(tmpBitmap);
        Paint paint = new Paint();
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(resizedBitmap, 0, 0, paint);
        resizedBitmap.recycle();
        data = PrinterLib.getBitmapData(tmpBitmap);
        tmpBitmap.recycle();
        return data;
    }

    public byte[] getImageGray(Bitmap bitmap) {
        return PrinterLib.getGrayImageData(bitmap);
    }

    public byte[] getImageRaster(Bitmap bitmap) {
        return PrinterLib.getBitmapData1(bitmap);
    }

    /**
     * Returns the File, or null on any exception. Closing the buffered stream flushes it and
     * closes fstream.
     */
    public static File getFileFromBytes(byte[] b, String outputFile) {
        File ret = null;
        BufferedOutputStream stream = null;
        FileOutputStream fstream = null;
        try {
            ret = new File(outputFile);
            fstream = new FileOutputStream(ret);
            stream = new BufferedOutputStream(fstream);
            stream.write(b);
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    public byte[] getTextUnicode(String text) {
        return string2Unicode(text);
    }

    public static Bitmap resizeImage(Bitmap bitmap, int w, int h) {
        // Works on a mutable RGB_565 copy and recycles the original immediately.
        Bitmap BitmapOrg = bitmap.copy(Bitmap.Config.RGB_565, true);
        bitmap.recycle();
        System.gc();

        int width = BitmapOrg.getWidth();
        int height = BitmapOrg.getHeight();
        // 高度向上取整为8的倍数
        int newHeight = height / 8;
        if (height % 8 > 0)
            newHeight += 1;
        newHeight *= 8;

        if (width > w) {
            Log.d(TAG, "resizeImage: width>w");
            // Scales to width w using the rounded height: a 768×100 image with w=384 gives
            // newHeight 104, so the result is 384×52.
            BitmapOrg = scaleBitmap(BitmapOrg, w, newHeight * w / width);
            Log.d(TAG, "resizeImage: BitmapOrg,w=" + BitmapOrg.getWidth() + "" + BitmapOrg.getHeight());
        }

        // Narrower images keep their height and sit at the left of a white canvas w wide.
        Bitmap resizedBitmap = Bitmap.createBitmap(w, BitmapOrg.getHeight(), Bitmap.Config.RGB_565);

        Log.d(TAG, "resizeImage: resizedBitmap，w=" + resizedBitmap.getWidth() + "" + resizedBitmap.getHeight());

        Canvas canvas = new Canvas(resizedBitmap);
        Paint paint = new Paint();
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(BitmapOrg, 0, 0, paint);

        // 释放BitmapOrg的内存
        BitmapOrg.recycle();

        System.gc();
        return resizedBitmap;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        if (bitmap == null) {
            return null;
        }

        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // The two axes scale independently, so the aspect ratio is kept only if the caller passes
        // proportional sizes; the source is recycled after the scaled copy is made.
        float scaleWidth = (float) newWidth / srcWidth;
        float scaleHeight = (float) newHeight / srcHeight;
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resized = Bitmap.createBitmap(bitmap, 0, 0, srcWidth, srcHeight,
                matrix, true);
        if (null != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return resized;
    }

    private static byte[] string2Unicode(String inStr) {
        StringBuffer buffer = new StringBuffer("");
        try {
            // The loop skips the first two bytes and swaps each following pair, so an encoding of
            // FE FF 00 41 yields 41 00.
            byte[] data = inStr.getBytes("unicode");
            byte[] reData = new byte[data.length - 2];
            for (int i = 2, j = 0; i < data.length - 1; ) {
                reData[j] = (byte) (data[i + 1] & 0x00ff);
                reData[j + 1] = (byte) (data[i] & 0x00ff);
                i = i + 2;
                j = j + 2;
            }
            return reData;
        } catch (Exception ex) {
            try {
                return inStr.getBytes("");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @SuppressLint("ResourceAsColor")
    public static Bitmap adjustPicturePosion(Bitmap src, int newWidth, int newHeight, int posion) {
        int picWidth = src.getWidth();
        int picHeight = src.getHeight();
        // 创建一个指定宽高的空白位图
        Bitmap newbmp = Bitmap.createBitmap(newWidth, newHeight,
                Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(newbmp);
        cv.drawColor(Color.WHITE);
        // draw src into
        if (posion == PIC_LEFT) {
            cv.drawBitmap(src, 5, (newHeight - picHeight) / 2, null);// 靠左，垂直居中
        } else if (posion == PIC_CENTER) {
            cv.drawBitmap(src, (newWidth - picWidth) / 2, (newHeight - picHeight) / 2, null);
        } else if (posion == PIC_RIGHT) {
            cv.drawBitmap(src, newWidth - picWidth - 5, (newHeight - picHeight) / 2, null);
        }
        // save all clip
        cv.save(Canvas.ALL_SAVE_FLAG);// 保存
        cv.restore();// 恢复
        src.recycle();
        return newbmp;
    }

    /**
     * try-with-resources closes the stream even if write throws; unlike getFileFromBytes, the
     * IOException propagates to the caller.
     */
    public void createFile(String strFileName, byte[] b) throws IOException {
        try (FileOutputStream fout = new FileOutputStream(strFileName)) {
            fout.write(b);
        }
    }

}
