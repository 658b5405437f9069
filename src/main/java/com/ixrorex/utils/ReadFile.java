/*
 * Reads a whole file into a byte array, either from an Android raw resource or from a filesystem
 * path, and readFileFromPath just wraps the path in a File for readFileFromFile. Bad input and
 * read errors give null instead of an exception.
 */
package com.ixrorex.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReadFile {
    private static final String TAG="ReadFile";
    public static byte[] readFileFromRaw(Context context ,int resouseId){
        // A null context or a negative resource id returns null before any resource is opened.
        if(context ==null||resouseId<0){
            return null;
        }
        try (InputStream is = context.getResources().openRawResource(resouseId)) {
            // The buffer is sized from available() and filled by a single read call.
            byte[] buff = new byte[is.available()];
            is.read(buff);// 把数据读入到buff这个缓冲区中,大小还是buff.length
            return buff;

        } catch (Exception e) {
            e.printStackTrace();//打印异常信息
        }
        return null;
    }

    public static byte[] readFileFromPath(String path) {
        File file = new File(path);
        return readFileFromFile(file);
    }

    public static byte[] readFileFromFile(File file){
        // A missing path returns null here; a directory exists but fails isFile and also ends in
        // null.
        if (!file.exists()) {
            return null;
        }
        if (file.isFile()) {
            // 打开文件输入流
            try (FileInputStream fis = new FileInputStream(file)) {
                int length = 1024;
                byte[] buff = new byte[length];// 读取的是二进制文件
                int len = 0;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();// 输出流（内存中）在内存中开辟一个字节数组---最后所有读取的字节都放在这个数组中
                // 读取文件（先将字节读到buff中，在由输出流将buff中的字节写到输出流中）
                while ((len = fis.read(buff)) != -1) {
                    bos.write(buff, 0, len);// 从buff的0位置读写len个字节到输出流
                }
                return bos.toByteArray();
            } catch (IOException e) {
                Log.e(TAG, "readFileFromPath: "+e.getMessage());
            }
        } else {
            System.out.println("文件不存在！");
        }
        return null;
    }
}
