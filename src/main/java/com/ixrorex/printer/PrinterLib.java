/*
 * Turns Android bitmaps into packed one-bit-per-pixel byte arrays for a printer. getGrayImageData
 * first dithers an image into pure black and white by error diffusion. getBitmapData1 then scales
 * it to the printer width, maps each pixel to 0 or 1 through encodeYUV420SP, packs eight pixels
 * per byte and splits the rows into 24-row bands, each preceded by eight zero bytes.
 * getBitmapData(Bitmap) and the other native methods instead pass raw pixel ints to the native
 * library that the static block loads.
 */
package com.ixrorex.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class PrinterLib {
    static {
        // Loads the native "printer" library when the class is initialized, before any native
        // method here can run; if the library is missing, class initialization fails.
        System.loadLibrary("printer");
    }

    private static native byte[] getBitmapData(int[] data, int w, int h);

    public static byte[] getBitmapData(Bitmap bmp) {
        // Working on a mutable RGB_565 copy leaves the caller's bitmap untouched, and getPixels
        // still yields one packed ARGB int per pixel for the native overload.
        Bitmap rgb565Image = bmp.copy(Bitmap.Config.RGB_565, true);

        int width = rgb565Image.getWidth();
        int height = rgb565Image.getHeight();
        int[] data = new int[width * height];

        rgb565Image.getPixels(data, 0, width, 0, 0, width, height);
        rgb565Image.recycle();

        return getBitmapData(data, width, height);
    }

    /**
     * Computes a luma value for each pixel and maps it to 1 or 0.
     *
     * @param argb
     *            inputed array
     * @param w
     *            inputed width
     * @param h
     *            inputed height
     */

    public static byte[] encodeYUV420SP(int[] argb, int w, int h) {

        int yuv420sp_size = w * h;
        byte[] yuv420sp = new byte[w * h];
        int[] U = new int[yuv420sp_size];
        int[] V = new int[yuv420sp_size];
        int Y1;

        int width = (w / 2);

        int ali = 0;
        for (int idY = 0; idY < h; idY++) {

            for (int idX = 0; idX < w; idX++) {
                // Weights the top, second and third bytes of the pixel int by 66, 129 and 25, adds
                // 128 for rounding, shifts right by 8 and adds 16; the result is then clamped to
                // 0..255.
                Y1 = (((argb[ali] & 0xff000000) >> 24) * 66 + ((argb[ali] & 0x00ff0000) >> 16) * 129 + ((argb[ali] & 0x0000ff00) >> 8) * 25 + 128 >> 8) + 16;

                if (Y1 < 0) {
                    Y1 = 0;
                } else if (Y1 > 255) {
                    Y1 = 255;
                }

                // The clamped value is cast to a signed byte before the comparison, so 1..127 give
                // 1, while 0 and 128..255 give 0.
                yuv420sp[ali] = (byte) Y1 > 0 ? (byte) 1 : (byte) 0;
                ali++;
            }

        }

        return yuv420sp;
    }

    static byte[] getBitmapData1(Bitmap bitmap) {
        int buffersize = bitmap.getHeight();
        // The image is scaled to PrintService.imageWidth * 8 pixels wide at its original height,
        // then drawn onto a white RGB_565 canvas so that transparent areas come out white.
        bitmap = PrintService.resizeImage(bitmap, PrintService.imageWidth
                * 8, buffersize);
        Bitmap newB = Bitmap.createBitmap(PrintService.imageWidth * 8,
                bitmap.getHeight(), Bitmap.Config.RGB_565);
        Canvas cv = new Canvas(newB);
        Paint paint = new Paint();
        cv.drawColor(Color.WHITE);
        cv.drawBitmap(bitmap, 0, 0, paint);
        bitmap.recycle();
        System.gc();
        if (newB != null) {
            int width = newB.getWidth();
            int height = newB.getHeight();

            int[] data = new int[width * height];

            newB.getPixels(data, 0, width, 0, 0, width, height);
            newB.recycle();

            System.gc();

            byte[] yuv = encodeYUV420SP(data, width, height);
            // 分配所需内存空间大小，即bitmap数据需要的空间
            byte[] bytes = new byte[width * height / 8];

            byte z = 0;
            int j = 7;
            int k = 0;
            // Packs most significant bit first: pixel i goes to bit j, which counts down from 7 to
            // 0, and a byte is stored after every eighth pixel; for example, pixels
            // 1,0,1,1,0,0,0,0 give 0xB0.
            for (int i = 0; i < width * height; i++) {

                int e = yuv[i] << j;
                z += (byte) e;

                if (--j < 0)
                    j = 7;

                if (i % 8 == 7) {
                    bytes[k++] = z;
                    z &= 0;

                }

            }

            // Stores the last partial byte when the pixel count is not a multiple of 8.
            if (j != 7) {
                bytes[k++] = z;
            }
            int srclen = width / 8;
            // Pads with zero rows up to a multiple of 24: height 50 gives tmp 22 and 72 rows,
            // while a height of 48 still gets 24 extra rows because tmp is then 24.
            int tmp = 24 - height % 24;
            byte[] tmpbyte = new byte[srclen * tmp];
            byte[] result = new byte[srclen * height + tmp * srclen];
            System.arraycopy(bytes, 0, result, 0, bytes.length);
            System.arraycopy(tmpbyte, 0, result, bytes.length, tmpbyte.length);
            bytes = result;

            int flg = height / 24;

            // Reserves 8 header bytes per band: height 50 needs three headers (flg 2 plus 1), but
            // height 48 needs only flg, that is 2.
            byte[] bo = new byte[tmp == 24 ? flg * 8 + bytes.length : 8 * (flg + 1) + bytes.length];

            byte[] b = new byte[8];
            for (int h = 0; h < height; h += 24) {
                int source = h * width / 8;
                // Each band keeps its row offset h * width / 8 and is shifted by 8 bytes for every
                // earlier header; the header copied from b is all zeros.
                int pos = source + h / 24 * 8;
                System.arraycopy(b, 0, bo, pos, 8);
                System.arraycopy(bytes, source, bo, pos + 8, 24 * width / 8);
            }

            return bo;
        }else{
            return null;
        }
    }

    /* 抖动法 */

    private static Bitmap convertGreyImgByFloyd(Bitmap img) {

        // Dithers the red channel into black and white. The input bitmap is recycled here, so
        // callers must not use it afterwards.
        int width = img.getWidth(); // 获取位图的宽

        int height = img.getHeight(); // 获取位图的高

        int[] pixels = new int[width * height]; // 通过位图的大小创建像素点数组

        img.getPixels(pixels, 0, width, 0, 0, width, height);

        img.recycle();

        int[] img0 = new int[width * height];
        for (int y = 0; y < height; y++)

            for (int x = 0; x < width; x++) {

                int g = (pixels[width * y + x] & 0x00FF0000) >> 16; // 获取像素值

                // img0 holds working grey values, which can go below 0 or above 255 once diffused
                // error is added.
                img0[width * y + x] = g; // 获取像素红色分量

            }

        int e;

        for (int y = 0; y < height; y++)

            for (int x = 0; x < width; x++) {

                int g = img0[width * y + x];

                if (g >= 128) { // 若像素大于等于128，设像素I(x,y)=255

                    pixels[width * y + x] = 0xffffffff;

                    e = g - 255;

                } else { // 若像素小于128，设像素I(x,y)=0

                    pixels[width * y + x] = 0xff000000;

                    e = g - 0;

                }

                // Example: g 100 becomes black with e 100, so the right and lower pixels gain 37
                // and the diagonal gains 25. g 200 becomes white with e -55, so they change by -20
                // and -13, since integer division truncates toward zero. The bottom-right pixel
                // passes on no error.
                if (x < width - 1 && y < height - 1) { // 按照3/8,3/8,1/4分散误差e

                    img0[width * y + x + 1] += 3 * e / 8; // 右侧像素值

                    img0[width * (y + 1) + x] += 3 * e / 8; // 底部像素值

                    img0[width * (y + 1) + x + 1] += e / 4; // 右下角像素值

                } else if (x == width - 1 && y < height - 1) { // 右侧边界

                    img0[width * (y + 1) + x] += 3 * e / 8;

                } else if (x < width - 1 && y == height - 1) { // 底部边界

                    img0[width * y + x + 1] += e / 4;

                }

            }

        Bitmap mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        mBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return mBitmap;

    }

    public static byte[] getGrayImageData(Bitmap bitmap) {
        // convertGreyImgByFloyd already recycles its input, and the dithered copy it returns is
        // what gets packed for printing.
        Bitmap convertBitmap = convertGreyImgByFloyd(bitmap);
        bitmap.recycle();
        return getBitmapData1(convertBitmap);
    }


    private native static int[] imgToGray(int[] data,int w,int h);

    public native static byte[] getBitmapDataGray(int[] data,int w,int h);

    public native static byte[] getRasterBitmapData(int[] data,int w,int h);
}
