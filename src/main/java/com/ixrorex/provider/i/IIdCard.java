package com.ixrorex.provider.i;

import android.graphics.Bitmap;

/**
 * 二代证方法定义
 */
public interface IIdCard extends ISerialPort {
    /**
     * 读取身份证信息
     * @return 身份证信息
     */
    String getIdentifyInfo();

    /**
     * 打开模块电源
     * @return true-操作成功 false-操作不成功
     */
    boolean turnOn();

    /**
     * 关闭模块电源
     * @return true-操作成功 false-操作不成功
     */
    boolean turnOff();

    /**
     * 获取二代证头像图片
     * @return
     */
    Bitmap getHeader();

}
