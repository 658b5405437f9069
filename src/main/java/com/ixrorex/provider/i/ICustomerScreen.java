package com.ixrorex.provider.i;

import android.graphics.Bitmap;

/**
 * 客显屏设备方法定义
 */
public interface ICustomerScreen{

    void openBackLight(byte value);


    boolean openBackLight(boolean isOpen,int lightValue);

    /**
     * 显示一张图片，要求大小与屏幕分辨率一致
     * @param bitmap
     * @return
     */
    boolean showRGB565Image(Bitmap bitmap);

    /**
     * 显示图片
     * @param bitmap
     * @param x 横坐标
     * @param y 纵坐标
     * @param w 宽度大小
     * @param h 高度大小
     * @return
     */
    boolean showRGB565Image(Bitmap bitmap,int x,int y,int w,int h);
    /**
     * 显示图片
     * @param bitmap
     * @param x 横坐标
     * @param y 纵坐标
     * @param w 宽度大小
     * @param h 高度大小
     * @return
     */
    boolean showRGB565ImageLocation(Bitmap bitmap,int x,int y,int w,int h);
    /*
     * 显示点阵图
     *
     * @param x 横坐标
     * @param y 纵坐标
     * @param mainBitmap
     * @return
     */
    boolean showDotImage(int x,int y,Bitmap mainBitmap);
    /**
     * 显示图片
     * @param bitmap
     * @param x 横坐标
     * @param y 纵坐标
     * @param width 宽度大小
     * @param height 高度大小
     * @param flag 显示方式
     * @param msSec 显示时间 单位:ms
     * @return
     */
    boolean showRGB565Image(Bitmap bitmap,int x,int y,int width,int height,int flag,int msSec);
    /**
     * 显示文本
     * @param str 字符对象
     * @param x 横坐标
     * @param y 纵坐标
     * @param fontSize 字体大小
     * @param alignment 字体对齐方式 取值是TextStyle中的String值
     * public static String GUI_ALIGN_LEFT = "0000";
     * public static String GUI_ALIGN_RIGHT = "0001";
     * public static String GUI_ALIGN_CENTER = "0002";
     * @param color 字体颜色 取值是TextStyle中的String值
     * public static String GUI_COLOR_BLACK = "0000";
     * public static String GUI_COLOR_WHITE = "0001";
     * public static String GUI_COLOR_RED = "0002";
     * public static String GUI_COLOR_GREEN = "0003";
     * public static String GUI_COLOR_BLUE = "0004";
     * public static String GUI_COLOR_YELLOW = "0005";
     * public static String GUI_COLOR_CYAN = "0006";
     * public static String GUI_COLOR_LIGHTRED = "0007";
     * public static String GUI_COLOR_LIGHTGREEN = "0008";
     * public static String GUI_COLOR_LIGHTBLUE = "0009";
     * public static String GUI_COLOR_LIGHTCYAN = "0010";
     * public static String GUI_COLOR_LIGHTMAGENTA = "0011";
     * public static String GUI_COLOR_BROWN = "0012";
     * @param fontName 如rtuc.bin
     * @param code  编码 如gb2312
     * @return
     */
    boolean showString(String str,int x,int y,int fontSize,int alignment,int color,String fontName,String code);

    /**
     * 显示二维码
     * @param strBuffer  二维码内容
     * @param xMove  横坐标
     * @param yMove  纵坐标
     * @param size  尺寸
     * @return
     */
    boolean showQrCode(String strBuffer,int xMove,int yMove,int size);
    /**
     * 显示图片
     * @param bitmap
     * @return
     */
    boolean showImage(Bitmap bitmap,int x,int y,int width,int height,int flag,int msSec);
    /**
     * 显示灰度图片
     * @param bitmap
     * @param area_width
     * @param start_y
     * @param percent
     */
    boolean showGrayImage(Bitmap bitmap,int area_width,int start_y, int end_y,int area_height, int percent,int timeoutMs )  ;
    /**
     * 清除指定区域
     * @param xMove 横坐标
     * @param yMove  纵坐标
     * @param width  宽度
     * @param height  高度
     * @return
     */
    boolean showCleanScreen(int xMove,int yMove,int width,int height);


    /**
     * 清除全屏
     * @return
     */
    boolean showCleanAllScreen();

    /**
     * 填充指定区域
     * @param xMove 横坐标
     * @param yMove  纵坐标
     * @param width  宽度
     * @param height  高度
     * @param color 颜色 取值是TextStyle中的String值
     * public static String GUI_COLOR_BLACK = "0000";
     * public static String GUI_COLOR_WHITE = "0001";
     * public static String GUI_COLOR_RED = "0002";
     * public static String GUI_COLOR_GREEN = "0003";
     * public static String GUI_COLOR_BLUE = "0004";
     * public static String GUI_COLOR_YELLOW = "0005";
     * public static String GUI_COLOR_CYAN = "0006";
     * public static String GUI_COLOR_LIGHTRED = "0007";
     * public static String GUI_COLOR_LIGHTGREEN = "0008";
     * public static String GUI_COLOR_LIGHTBLUE = "0009";
     * public static String GUI_COLOR_LIGHTCYAN = "0010";
     * public static String GUI_COLOR_LIGHTMAGENTA = "0011";
     * public static String GUI_COLOR_BROWN = "0012";
     * @return
     */
    boolean showFillColor(int xMove,int yMove,int width,int height,String color);

    /**
     * 全屏填充
     * @param color 颜色 取值是TextStyle中的String值
     * public static String GUI_COLOR_BLACK = "0000";
     * public static String GUI_COLOR_WHITE = "0001";
     * public static String GUI_COLOR_RED = "0002";
     * public static String GUI_COLOR_GREEN = "0003";
     * public static String GUI_COLOR_BLUE = "0004";
     * public static String GUI_COLOR_YELLOW = "0005";
     * public static String GUI_COLOR_CYAN = "0006";
     * public static String GUI_COLOR_LIGHTRED = "0007";
     * public static String GUI_COLOR_LIGHTGREEN = "0008";
     * public static String GUI_COLOR_LIGHTBLUE = "0009";
     * public static String GUI_COLOR_LIGHTCYAN = "0010";
     * public static String GUI_COLOR_LIGHTMAGENTA = "0011";
     * public static String GUI_COLOR_BROWN = "0012";
     * @return
     */
    boolean showFillScreen(String color);

    /**
     * 设置预加载背景图片
     * @param bitmap 图片大小与屏幕大小一致
     * @return
     */
    boolean updateLogo(Bitmap bitmap);

    /**
     * 设置预加载背景图片
     * @param filepath 图片路径
     * @return
     */
    boolean updateLogo(String filepath);

    class TextStyle{
        public static String GUI_ALIGN_LEFT = "0000";
        public static String GUI_ALIGN_RIGHT = "0001";
        public static String GUI_ALIGN_CENTER = "0002";

        public static String GUI_COLOR_BLACK = "0000";
        public static String GUI_COLOR_WHITE = "0001";
        public static String GUI_COLOR_RED = "0002";
        public static String GUI_COLOR_GREEN = "0003";
        public static String GUI_COLOR_BLUE = "0004";
        public static String GUI_COLOR_YELLOW = "0005";
        public static String GUI_COLOR_CYAN = "0006";
        public static String GUI_COLOR_LIGHTRED = "0007";
        public static String GUI_COLOR_LIGHTGREEN = "0008";
        public static String GUI_COLOR_LIGHTBLUE = "0009";
        public static String GUI_COLOR_LIGHTCYAN = "0010";
        public static String GUI_COLOR_LIGHTMAGENTA = "0011";
        public static String GUI_COLOR_BROWN = "0012";
    }
}
