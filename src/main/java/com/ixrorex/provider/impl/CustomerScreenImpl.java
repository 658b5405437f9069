/*
 * Drives a customer-facing display through static ScreenControl calls. Construction reads port and
 * baud settings from ClientConfig and initialises the screen, and each display method then
 * forwards to ScreenControl, sometimes with fixed flag and timing values. The grayscale variants
 * convert the bitmap with ImageUtils first. Both updateLogo overloads return false without
 * touching the device.
 */
package com.ixrorex.provider.impl;

import android.graphics.Bitmap;

import com.ixrorex.provider.i.ICustomerScreen;
import com.torvirel.aidl.ClientConfig;
import com.ixrorex.utils.ImageUtils;

public class CustomerScreenImpl implements ICustomerScreen {
    public final static String TAG = "CustomerScreenImpl";

    public CustomerScreenImpl() {
        init();
    }

    /**
     * 客显屏初始化
     */
    private boolean init(){
        // The setting is read as "path|baudrate". Any other field count keeps an empty path and
        // 921600 baud, and a non-numeric baud field makes parseInt throw out of the constructor.
        String params = ClientConfig.getString("device_cs_params","");
        String[] param = params.split("\\|");
        String path = "";
        int baudrate = 921600;
        if(param.length==2){
            path= param[0];
            baudrate = Integer.parseInt(param[1]);
        }
        return   ScreenControl.init(path,baudrate);
    }

    @Override
    public void openBackLight(byte value) {
        // Only a value of exactly 1 turns the backlight on, and the level is fixed at 100.
        ScreenControl.switchScreen(value==1,100);
    }

    @Override
    public boolean openBackLight(boolean isOpen, int lightValue) {
        return ScreenControl.switchScreen(isOpen,lightValue);
    }

    @Override
    public boolean showRGB565Image(Bitmap bitmap) {
        // The area is sized from the bitmap itself at origin 0,0 with flag 0 and 30 ms, so a null
        // bitmap throws here before ScreenControl is reached.
        return ScreenControl.showImage(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),0,30);
    }

    @Override
    public boolean showRGB565ImageLocation(Bitmap bitmap, int x, int y, int w, int h) {
        // This ends in the same call as the five-argument showRGB565Image: flag 0 and 30 ms.
        return showRGB565Image(bitmap,x,y,w,h,0,30);
    }

    @Override
    public boolean showRGB565Image(Bitmap bitmap, int x, int y, int w, int h) {
        return ScreenControl.showImage(bitmap,x,y,w,h,0,30);
    }

    @Override
    public boolean showRGB565Image(Bitmap bitmap, int x, int y, int width, int height, int flag, int msSec) {
        return ScreenControl.showImage(bitmap,x,y,width,height,flag,msSec);
    }

    @Override
    public boolean showDotImage(int x, int y, Bitmap mainBitmap) {
        // The grayscale copy is what gets drawn, but width and height come from the original
        // bitmap, and the time is 100 ms rather than 30.
        return ScreenControl.showImage(ImageUtils.getGrayscale(mainBitmap),x,y,mainBitmap.getWidth(),mainBitmap.getHeight(),0,100);
    }

    @Override
    public boolean showString(String str, int x, int y, int fontSize, int alignment, int color, String fontName, String code) {
        return ScreenControl.showText(x,y,fontSize,alignment,color,fontName,code,str);
    }

    @Override
    public boolean showQrCode(String strBuffer, int xMove, int yMove, int size) {
        // The first ScreenControl argument is always 1 here.
        return ScreenControl.showQrCode(1,xMove,yMove,size,strBuffer);
    }

    @Override
    public boolean showImage(Bitmap bitmap, int x, int y, int width, int height, int flag, int msSec) {
        return ScreenControl.showImage(bitmap,x,y,width,height,flag,msSec);
    }

    @Override
    public boolean showGrayImage(Bitmap bitmap, int area_width, int start_y, int end_y, int area_height, int percent, int timeoutMs) {
        Bitmap image = ImageUtils.getGrayscale(bitmap);

        // Only area_width and start_y are used, as the x and y position. end_y, area_height,
        // percent and timeoutMs do not reach ScreenControl, and a fixed 10 ms is passed.
        return ScreenControl.showImage(image,
                area_width,start_y,image.getWidth(),image.getHeight(),0,10);
    }

    @Override
    public boolean showCleanScreen(int xMove, int yMove, int width, int height) {
        return ScreenControl.cleanScreen(xMove,yMove,width,height);
    }

    @Override
    public boolean showCleanAllScreen() {
        return ScreenControl.cleanScreen();
    }

    @Override
    public boolean showFillColor(int xMove, int yMove, int width, int height, String color) {
        // Filling reuses ScreenControl.cleanScreen with a colour argument. The overloads without a
        // colour clear instead of filling.
        return ScreenControl.cleanScreen(xMove,yMove,width,height,color);
    }

    @Override
    public boolean showFillScreen(String color) {
        return ScreenControl.cleanScreen(color);
    }



    @Override
    public boolean updateLogo(Bitmap bitmap) {
        // Logo updates are not carried out here and always report failure.
        return false;
    }

    @Override
    public boolean updateLogo(String filepath) {
        return false;
    }
}
