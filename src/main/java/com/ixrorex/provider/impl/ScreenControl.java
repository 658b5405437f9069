/*
 * Drives a small external display over a serial port with text commands: sendString wraps each
 * pipe-separated command in a fixed header and a trailing newline, encodes it as UTF-8 and writes
 * it to the shared static SerialPort. All state is static and every method is synchronized on the
 * class, so commands from different threads are written one after another. Image and firmware
 * transfers send a header command carrying the byte count, pause 200 ms, then stream the payload
 * as Base64 chunks of at most 3000 raw bytes, each tagged with the MD5 of its Base64 text. The
 * listener set up in init gathers incoming text and calls reset when the display echoes "> echo";
 * queries read their reply directly through WriteGetData.
 */
package com.ixrorex.provider.impl;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.serialport.api.SerialPort;
import android.serialport.api.SerialPortDataReceived;
import android.util.Log;

import com.ixrorex.provider.i.ICustomerScreen;
import com.ixrorex.utils.Base64Utils;
import com.ixrorex.utils.EncryptManager;
import com.ixrorex.utils.ThumbnailUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ScreenControl {
	private static final String TAG = "ScreenControl";
	/**
	 * Replaced by init only while it is not open, and sendString calls init before every write, so
	 * a closed port is reopened with the last stored path and baud.
	 */
	public static SerialPort mSerialport = new SerialPort();

	public static String serialPort_path = "/dev/ttyMT0";
	public static int serialPort_buad = 921600;

	/**
	 * Pause in milliseconds after each image chunk; firmware chunks wait twice this, 120 ms.
	 */
	private static int sleepTime = 60;

	// 小屏宽度
	public static int screenWidth = 480;

	// 小屏高度
	public static int screenHeight = 272;

	/**
	 * An already open port returns true at once, which keeps the init call inside every sendString
	 * cheap. Otherwise the path and baud are stored for later reopens, a new port is opened and
	 * the listener attached, and false means the open did not succeed.
	 */
	public static synchronized boolean init(String path,int buad){
		if(mSerialport!=null&&mSerialport.isOpen){
			return true;
		}
		serialPort_path = path;
		serialPort_buad = buad;
		mSerialport = new SerialPort();
		mSerialport.open(serialPort_path, serialPort_buad);
		mSerialport.setOnserialportDataReceived(new SerialPortDataReceived() {

			@Override
			public void onDataReceivedListener(byte[] dataBytes, int size) {
				// countRev totals received bytes; text keeps growing until the echo marker shows
				// up, and is emptied only after reset has been sent.
				countRev += size;
				String str = new String(dataBytes, 0, size);
				Log.d(TAG, "onDataReceivedListener: "+str);
				text += str;
				// 屏端回显提示符时复位
				if(text.contains("> echo")){
					reset();
					text = "";
				}
			}

		});

		return mSerialport.isOpen;
	}

	public static synchronized void destory(){
		// The off command goes through sendString, which opens the port first if needed, so this
		// runs before the port is closed.
		switchScreen(false,100);
		mSerialport.closePort();
	}

	public static synchronized boolean getStatus(){
		return mSerialport.isOpen;
	}



	/**
	 * 发送字符串
	 * @param str
	 * @return
	 */
	private static synchronized boolean sendString(String str){
		// Always returns true; the outcome of the write is not reported, and on an encoding
		// failure an empty array is written.
		init(serialPort_path,serialPort_buad);
		// Example: switchScreen(true, 50) produces the header, then "|0004|1|50" and a newline.
		str = "229r2_ls229a" + "|" + str + "\n";
		Log.d(TAG, "sendString: \r\n"+str);
		byte[] cmd = new byte[0];
		try {
			cmd = str.getBytes("UTF-8");
		}catch (UnsupportedEncodingException e){
			e.printStackTrace();
		}
		sendByteArray(cmd);
		return true;
	}

	/**
	 * Unlike sendString this does not call init. The reply is trimmed, and a null reply gives an
	 * empty string.
	 */
	private static synchronized String sendStringRec(String str){
		str = "229r2_ls229a" + "|" + str + "\n";
		Log.d(TAG, "sendStringRec: \r\n"+str);
		byte[] cmd = new byte[0];
		try {
			cmd = str.getBytes("UTF-8");
		}catch (UnsupportedEncodingException e){
			e.printStackTrace();
		}
		byte[] bytes = mSerialport.WriteGetData(cmd);
		if(bytes!=null){
			String s = new String(bytes,0,bytes.length).trim();
			Log.d(TAG, "sendStringRec: "+s);
			return s;
		}

		return "";
	}

	private static synchronized void sendByteArray(byte[] cmd){
		mSerialport.WriteByteArray(cmd);
	}

	static int countRev = 0;
	static int countSend = 0;
	static String text = "";

	private static synchronized void reset(){
		// Written raw, without the command header or newline framing that sendString adds.
		sendByteArray(new byte[]{3,'\n','\r',4,'\n','\r',24,'\n','\r'});
	}

	/**
	 * 开屏/关屏
	 * @param isEnable 是否开屏
	 * @param light 亮度
	 * @return 是否成功
	 */
	public static synchronized boolean switchScreen(boolean isEnable,int light){

		String isEnableStr = isEnable?"1":"0";
		// Brightness outside 10..100 becomes 100, e.g. 5 is sent as 100; the value is not
		// zero-padded.
		if(light<10||light>100){
			light = 100;
		}
		return sendString("0004" + "|" + isEnableStr + "|" + light);
	}

	/**
	 * 清屏
	 * @return 是否成功
	 */
	public static synchronized boolean cleanScreen(int x, int y, int width,
			int hight){
		// int2String pads each number to four digits, e.g. x = 12 becomes "0012".
		String x_str = int2String(x);
		String y_str = int2String(y);
		String width_str = int2String(width);
		String hight_str = int2String(hight);
		
		return sendString("0003" + "|" + x_str + "|" + y_str + "|"
				+ width_str + "|" + hight_str);
	}
	
	public static synchronized boolean cleanScreen(){
		// Uses a fixed 480 by 272 area rather than screenWidth and screenHeight, so changing those
		// fields does not affect this overload.
		return cleanScreen(0,0,480,272);
	}
	
	public static synchronized boolean cleanScreen(String color){
		return cleanScreen(0,0,screenWidth,screenHeight,color);
	}
	
	/**
	 * 清屏
	 * @return 是否成功
	 */
	public static synchronized boolean cleanScreen(int x, int y, int width,
			int hight, String color){

		String x_str = int2String(x);
		String y_str = int2String(y);
		String width_str = int2String(width);
		String hight_str = int2String(hight);
		// The colour must be a string Color.parseColor accepts, or it throws
		// IllegalArgumentException; it is sent as a signed decimal ARGB int, e.g. "#FF0000"
		// becomes -65536.
		int color1 = Color.parseColor(color);
		
		return sendString("0011" + "|" + x_str + "|" + y_str + "|"
				+ width_str + "|" + hight_str + "|" + color1);
	}
	
	/**
	 * @param x
	 *            字符左上角横坐标
	 * @param y
	 *            字符左上角纵坐标
	 * @param width
	 *            区域宽度
	 * @param height
	 *            区域高度
	 * @param text
	 *            要显示的字符
	 * @return 是否成功
	 */
	public static synchronized boolean showText(int x, int y, int width,
			int height, int size, String color, String align, String text) {

		String x_str = int2String(x);
		String y_str = int2String(y);
		String width_str = int2String(width);
		String height_str = int2String(height);
		String size_str = int2String(size);
		// Only the text is Base64-encoded; color and align go as given, and size is padded like
		// the coordinates.
		text = Base64Utils.encodeToString(text);
		String str = "0002" + "|" + x_str + "|" + y_str + "|" + width_str
				+ "|" + height_str + "|" + size_str + "|" + color + "|" + align + "|" + text;
		return sendString(str + "");
	}

	/**
	 * 显示二维码
	 * @param type 类型
	 * @param x x坐标
	 * @param y y坐标
	 * @param cellWidth 二维码宽度
	 * @param url 二维码内容
	 * @return 是否成功
	 */
	public static synchronized boolean showQrCode(int type,int x, int y, int cellWidth, String url) {

		String x_str = int2String(x);
		String y_str = int2String(y);
		String width_str = int2String(cellWidth);
		// type goes unpadded, the coordinates padded, and the content Base64-encoded.
		url = Base64Utils.encodeToString(url);
		return sendString("0000" + "|" +type + "|" + x_str + "|" + y_str + "|" + width_str + "|" + url);
	}

	public static synchronized boolean showImage(Bitmap bitmap, int x, int y, int width,
							  int height, int heightType, int maxSize){
        // Only when a requested size exceeds the screen is the bitmap thumbnailed and width and
        // height replaced by the thumbnail's; otherwise the passed values are sent even if they
        // differ from the bitmap.
        if(width>screenWidth||height>screenHeight){
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, screenWidth, screenHeight);
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}
        // Bitmap2Bytes recycles the bitmap it receives, which is the caller's own bitmap when no
        // thumbnail was made.
        byte[] bytes = Bitmap2Bytes(bitmap,maxSize);
        // Numbers in this header are not zero-padded.
        String str = "0007" + "|" + bytes.length + "|" + x + "|" + y + "|" + width + "|" +
				height + "|" + heightType;
		sendString(str);
		SystemClock.sleep(200);
		if(bytes.length<=3000){
			String imgStr = Base64Utils.encodeToString(bytes);
			if(!sendString("0008" + "|" + EncryptManager.MD5Encode(imgStr) + "|" + imgStr)){
				return false;
			}
		}else {
			// Example: 7000 bytes gives chunks at offsets 0, 3000 and 6000 of 3000, 3000 and 1000
			// bytes; the last one is sized to the remainder.
			for(int i=0;i<bytes.length;i+=3000){
				byte[] bytes1 = new byte[3000];
				if(bytes.length-i<3000){
					bytes1 = new byte[bytes.length-i];
				}
				System.arraycopy(bytes,i,bytes1,0,bytes1.length);
				String imgStr = Base64Utils.encodeToString(bytes1);
				if(!sendString("0008" + "|" + EncryptManager.MD5Encode(imgStr) + "|" + imgStr)){
					return false;
				}
				// The pause also follows the final chunk.
				SystemClock.sleep(sleepTime);
			}
		}
		return true;
	}

	/**
	 * 发送图片到屏端
     * @param bitmap 最大480*272，超过的自动缩小
	 * @param maxSize xxkb
	 * @param isSave 是否保存
     * @return 是否成功
     */
	public static synchronized boolean sendImage(Bitmap bitmap, int maxSize, final boolean isSave) {
		// Unlike showImage, the bitmap is always passed through extractThumbnail at screen size.
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, screenWidth, screenHeight);
		// A random UUID name means each call creates a new file on the display.
		String filename = UUID.randomUUID().toString() + ".jpg";
		String path ;
		if(isSave){
			// Only this directory is listed by getImageList and cleared by deleteFiles.
			path = "/var/lib/pic/" + filename;
		}else {
			path = "/tmp/pic/" + filename;
		}
		final byte[] bytes = Bitmap2Bytes(bitmap,maxSize);
		sendString("0005" + "|" + path + "|" + bytes.length);
		SystemClock.sleep(200);
		if(bytes.length<=3000){
			String imgStr = Base64Utils.encodeToString(bytes);
			if(!sendString("0006" + "|" + EncryptManager.MD5Encode(imgStr) +  "|" + imgStr)){
				return false;
			}
		}else {
			for(int i=0;i<bytes.length;i+=3000){
				byte[] bytes1 = new byte[3000];
				if(bytes.length-i<3000){
					bytes1 = new byte[bytes.length-i];
				}
				System.arraycopy(bytes,i,bytes1,0,bytes1.length);
				String imgStr = Base64Utils.encodeToString(bytes1);
				if(!sendString("0006" + "|" + EncryptManager.MD5Encode(imgStr) +  "|" + imgStr)){
					return false;
				}
				SystemClock.sleep(sleepTime);
			}
		}
		return true;
	}

	/**
	 * 获取文件
	 * @return
	 */
	public static synchronized List<String> getImageList(){
		// The reply is split on pipes and, when it starts with ACK and 0009 and the third field is
		// not NULL, fields from index 2 up to the second-to-last are collected; e.g.
		// "ACK|0009|a.jpg|b.jpg|x" yields a.jpg and b.jpg. Any other reply gives an empty list.
		String files = sendStringRec("0009" + "|/var/lib/pic");
		if(files!="") {
			String str[] = files.split("\\|");
			if(str.length>2&&str[0].equals("ACK") && str[1].equals("0009") && !str[2].equals("NULL")){
				List<String> list = new ArrayList<>();
				for (int i = 0; i < str.length - 3; i++) {
					list.add(str[i + 2]);
				}
				return list;
			}
		}
		return new ArrayList<>();
	}

	/**
	 * 删除文件
	 * @param files
	 * @return
	 */
	public static synchronized boolean deleteFiles(List<String> files){
		StringBuilder s = new StringBuilder();

		for(int i=0;i<files.size();i++){
			// Each name gets the storage directory prefix and a trailing pipe, so an empty list
			// sends just "0010|".
			s.append("/var/lib/pic/" + files.get(i) + "|");
		}
		sendString("0010" + "|" + s.toString());
		return true;
	}

	public static synchronized boolean deleteAll(){
		// Both steps hold the class lock, which is reentrant, so no other command can come between
		// the listing and the delete.
		return deleteFiles(getImageList());
	}

	/**
	 * 获取版本
	 * @return
	 */
	public static synchronized String getVersion(){
		return sendStringRec("0012");
	}

	/**
	 * 获取内置文件情况
	 * @return
	 */
	public static synchronized String getMemory(){
		// The reply is returned raw, without parsing.
		return sendStringRec("0013|/var/lib/pic/|used_size|all_size");
	}

	/**
	 * 在线更新
	 * @param path 固件完整路径
	 * @return
	 */
	public static synchronized boolean updateOnline(String path){
		File f = new File(path);
		// A missing file or a null from file2Byte returns false before anything is sent.
		if(!f.exists()){
			Log.d(TAG, "updateOnline: 文件不存在");
			return false;
		}
		final byte[] bytes = file2Byte(path);
		if(bytes==null){
			return false;
		}
		sendString("0021" + "|" + bytes.length);
		SystemClock.sleep(200);
		if(bytes.length<=3000){
			String imgStr = Base64Utils.encodeToString(bytes);
			if(!sendString("0022" + "|" + EncryptManager.MD5Encode(imgStr) + "|" + imgStr)){
				return false;
			}
		}else {
			for(int i=0;i<bytes.length;i+=3000){
				byte[] bytes1 = new byte[3000];
				if(bytes.length-i<3000){
					bytes1 = new byte[bytes.length-i];
				}
				System.arraycopy(bytes,i,bytes1,0,bytes1.length);
				String imgStr = Base64Utils.encodeToString(bytes1);
				if(!sendString("0022" + "|" + EncryptManager.MD5Encode(imgStr) + "|" + imgStr)){
					return false;
				}
				// Firmware chunks wait twice sleepTime, 120 ms each.
				SystemClock.sleep(sleepTime*2);
			}
		}
		return true;
	}

	public static synchronized void testShow(String qrStr, String moneyStr){
		Log.d(TAG, "testShow: qrStr="+qrStr+",moneyStr="+moneyStr);
		// Draws a sample payment screen: clear, QR code, an amount heading, the amount and a
		// prompt, then turns the screen on at full brightness once drawing is done.
		init(serialPort_path,serialPort_buad);
		cleanScreen();
		showQrCode(1,200,100,30,qrStr);
		showText(300,80,180,50,40, ICustomerScreen.TextStyle.GUI_COLOR_WHITE, ICustomerScreen.TextStyle.GUI_ALIGN_CENTER,
				"总金额");
		showText(300,130,180,50,40, ICustomerScreen.TextStyle.GUI_COLOR_WHITE, ICustomerScreen.TextStyle.GUI_ALIGN_CENTER,
				moneyStr+"元");
		showText(0,200,480,50,30, ICustomerScreen.TextStyle.GUI_COLOR_WHITE, ICustomerScreen.TextStyle.GUI_ALIGN_CENTER,
				"微信扫一扫付款");
		switchScreen(true,100);
	}

	/**
	 * 读取文件
	 * @param file
	 * @return 字节数组
	 */
	private static synchronized byte[] readFile(File file) {

		// 如果文件存在
		if (file.isFile()) {
			// Returns the whole content read in 1 KB blocks, or null when the path is not a
			// regular file or a read fails.
			FileInputStream fileInputStream;
			try {
				int temp = 0;// 本次读取的字节数
				fileInputStream = new FileInputStream(file);
				byte[] data = new byte[1024];// 这个byte数组的长度可以根据实际情况修改
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

				while ((temp = fileInputStream.read(data)) != -1) {
					// 读取
					byteArrayOutputStream.write(data, 0, temp);
				}
				// 根据需要转换类型
				return byteArrayOutputStream.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			System.out.println("文件不存在！");
		}
		return null;
	}
	
	/**
	 * Reads the whole file into memory in 1 KB blocks; any FileNotFoundException or IOException
	 * leaves the result null.
	 */
	private static synchronized byte[] file2Byte(String filePath) {
		byte[] buffer = null;
		try {
			File file = new File(filePath);
			FileInputStream fis = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int n;
			while ((n = fis.read(b)) != -1) {
				bos.write(b, 0, n);
			}
			fis.close();
			bos.close();
			buffer = bos.toByteArray();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer;
	}

	private static synchronized String int2String(int number)
	{
		// "%4d" pads with spaces, which become zeros: 7 gives "0007", -5 gives "00-5", and 12345
		// stays five digits.
		return String.format("%4d", number).replace(" ","0");
	}
	
	private static synchronized byte[] Bitmap2Bytes(Bitmap bm, int size) {
		// size is a limit in KB with a floor of 10; integer division means 10.9 KB still counts as
		// 10.
		if(size<10){
			size = 10;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int options = 100;
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		// The first pass of the loop compresses at quality 100 again, then at 90, 80 and so on,
		// until the result fits; e.g. 25 KB at quality 100 with size 10 retries at 100, then 90,
		// and so on.
		while (baos.toByteArray().length / 1024 > size) {    //循环判断压缩后图片是否大于size kb,大于继续压缩
			baos.reset();//重置baos即清空baos
			bm.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
			options -= 10;//每次都减少10
		}
		// The bitmap is recycled here, so the caller must not use it after this returns.
		bm.recycle();
		return baos.toByteArray();
	}
}
