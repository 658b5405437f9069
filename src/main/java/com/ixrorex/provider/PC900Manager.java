/*
 * Manages a PC900 terminal with a 480x272 customer screen over a serial port, selecting the module
 * role from a numeric code. setModuleFlag maps the code to a role, powers the model on or off
 * through the static devInfo shared by all instances, and then always calls openSerialPort.
 * Opening in printer role writes three frames, and closing in printer role goes through the
 * closePrinter poll. The card methods exchange frames through the inherited SendData, while screen
 * drawing methods return false.
 */
package com.ixrorex.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.serialport.api.SerialPortParam;
import android.util.Log;

import com.ixrorex.device.DeviceInfo;
import com.ixrorex.device.PC900;
import com.ixrorex.provider.i.ICustomerScreen;
import com.ixrorex.provider.i.ISerialPort;
import com.ixrorex.utils.StringUtility;
import com.ixrorex.utils.ThumbnailUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class PC900Manager extends BaseManager01 implements ICustomerScreen {

	private static final String TAG = PC900Manager.class.getSimpleName();

	/**
	 * Static, so every PC900Manager shares this one device instance and its model power state.
	 */
	public static DeviceInfo devInfo = new PC900();

	// PC900_ZK模块的屏幕宽高
	int screenWidth = 480;
	int screenHeight = 272;

	public PC900Manager(Context context, String path, int baudrate) {
		super(context, path, baudrate);
		// These static fields are process-wide, so the most recently constructed manager's path
		// and baud rate are the ones kept.
		SerialPortParam.Path = path;
		SerialPortParam.Baudrate = baudrate;
	}

	@Override
	public void setModuleFlag(int moduleFlag) {
		// Codes 0, 3 and 8 power the model on, and 9 powers it off. Codes 8 and 9 leave moduleFlag
		// unchanged, and unknown codes change nothing. Code 0 checks printer availability before
		// the port is opened.
		switch (moduleFlag) {
		case 0:
			devInfo.openModel();
			this.moduleFlag = ISerialPort.ModuleFlag.PRINTER;
			checkPrinterAvailable();
			break;
		case 3:
			devInfo.openModel();
			this.moduleFlag = ISerialPort.ModuleFlag.CUSTOMERSCREEN;
			break;
		case 7:
			this.moduleFlag = ISerialPort.ModuleFlag.SERIALPORT;
			break;
		case 2:
			this.moduleFlag = ISerialPort.ModuleFlag.MAGNETIC_STRIPE_CARD;
			break;
		case 1:
			this.moduleFlag = ISerialPort.ModuleFlag.PSAM;
			break;
		case 8:
			devInfo.openModel();
			break;
		case 9:
			devInfo.closeModel();
			break;
		case 4:
			this.moduleFlag = ISerialPort.ModuleFlag.SCANNER;
			break;
		default:
			break;
		}
		// Runs for every code, including 9 right after closeModel.
		openSerialPort();
	}

	@Override
	public boolean sendRAWDataText(byte[] sendText) {
		// Sends the data straight through, with no framing writes or pause.
		return super.sendRAWData(sendText);
	}

	@Override
	public boolean openSerialPort() {
		if (!mSerialPort.open(device, baudrate))
			return false;
		switch (moduleFlag) {
		case PRINTER:
			// Printer opening writes three frames back to back, with no handshake reply read.
			mSerialPort.WriteByteArray(new byte[]{});
			mSerialPort.WriteByteArray(new byte[]{});
			mSerialPort.WriteByteArray(new byte[]{});
			Log.e(TAG,device+baudrate);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean closeSerialPort() {
		switch (moduleFlag) {
		case PRINTER:
			// In printer role, the port stays open and false is returned when no "Disable" reply
			// arrives within 5 tries.
			return closePrinter();
		default:
			break;
		}
		return mSerialPort.closePort();
	}

	// 打开卡
	@Override
	public int OpenCard(int cardLocation) {

		// Saved for ResetCard's frame. The reply's first byte is returned sign-extended, or 0 when
		// there is no reply.
		this.cardLocation = cardLocation;
		byte[] result = SendData(new byte[]{});
		if (result != null && result.length > 0) {
			Log.e(TAG, "OpenCard:" + StringUtility.ByteArrayToString(result, result.length));
			return result[0];
		}
		return 0;
	}

	// 关闭卡
	@Override
	public int CloseCard() {
		int result = 0;
		// The port is closed and 1 returned even if the close request got no reply.
		if (mSerialPort != null) {
			byte[] result_data = SendData(new byte[]{});
			if (result_data != null && result_data.length > 0) {
				Log.e(TAG, "CloseCard:" + StringUtility.ByteArrayToString(result_data, result_data.length));
			}
			mSerialPort.closePort();
			result = 1;
		}
		return result;
	}

	@Override
	public byte[] ResetCard(int cardLocation) {
		// Combines the location stored by OpenCard with this call's argument, so OpenCard should
		// run first.
		byte[] temp_data = { (byte) 0xAA, (byte) 0x00, (byte) 0x03, (byte) 0x02, (byte) this.cardLocation,
				(byte) cardLocation, (byte) 0x55 };
		return SendData(temp_data);
	}

	@Override
	public void openBackLight(byte data) {

		// Silently does nothing unless the port is open. The command's last byte is data.
		if (mSerialPort == null || !mSerialPort.isOpen) {
			Log.e(TAG, "device is null or closed");
			return;
		}
		byte[] ps = { 27, 112, data };
		mSerialPort.WriteNoSleep(ps);
	}

	/**
	 * 
	 * 关闭打印机
	 */
	public boolean closePrinter() {

		// 如果串口已打开则关闭打印机
		if (mSerialPort.isOpen) {
			// 尝试关闭打印机 5次
			for (int i = 0; i < 5; i++) {

				// Up to 5 immediate queries. Only a reply containing "Disable" closes the port.
				byte[] result = mSerialPort.WriteGetData(new byte[]{});

				if (result != null) {
					try {
						String data = new String(result, "utf-8");
						// 得到符合要求的打印机状态，返回打印机关闭成功
						if (data.contains("Disable")) {

							return mSerialPort.closePort();
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

			}

		}
		return false;
	}

	/**
	 * @param bm
	 *            将Bitmap 转换成字节数组
	 */
	private static byte[] Bitmap2Bytes(Bitmap bm) {
		// The buffer is sized height times rowBytes so that the copy fits, row padding included.
		ByteBuffer buffer = ByteBuffer.allocate(bm.getHeight() * bm.getRowBytes());
		bm.copyPixelsToBuffer(buffer);
		return buffer.array();
	}

	private Bitmap adjustBitmap(Bitmap bitmap) {
		// Any dimension larger than the screen sends the image to ThumbnailUtils for a 480x272
		// result.
		if (bitmap.getWidth() > screenWidth || bitmap.getHeight() > screenHeight) {
			return ThumbnailUtils.extractThumbnail(bitmap, screenWidth, screenHeight);
		}

		// Smaller images are centered on a black 480x272 canvas. For example, 320x200 is drawn at
		// (80,36).
		if (bitmap.getWidth() < screenWidth || bitmap.getHeight() < screenHeight) {
			Bitmap b = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(b);
			Paint paint = new Paint();
			// 把整个区全部填充成黑色
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(bitmap, (screenWidth - bitmap.getWidth()) / 2, (screenHeight - bitmap.getHeight()) / 2,
					paint);
			return b;
		}
		// An image that is exactly 480x272 is returned unchanged.
		return bitmap;
	}

	@Override
	public boolean showRGB565Image(Bitmap bmp, int dstX, int dstY, int dstWidth, int height, int x, int y) {
		return false;
	}

	@Override
	public boolean showRGB565Image(Bitmap bmp, int x, int y, int width, int height) {

		return false;
	}

	@Override
	public boolean showRGB565Image(Bitmap bmp) {
		return false;
	}

	@Override
	public boolean showCleanAllScreen() {
		return false;
	}

	@Override
	public boolean showCleanScreen(int x1, int y1, int x2, int y2) {
		return false;
	}

	@Override
	public boolean showString(String str, int x, int y, int height, int screenWidth, int length, String crc,
			String string) {
		return false;
	}

	@Override
	public boolean showQrCode(String str, int x, int y, int length) {
		return false;
	}

	@Override
	public boolean showDotImage(int x, int y, Bitmap bm) {
		return false;
	}

	@Override
	public boolean showGrayImage(Bitmap bmp, int dstX, int dstY, int dstWidth, int height, int w, int h) {
		return false;
	}

	@Override
	public boolean showRGB565ImageLocation(Bitmap bmp, int dstX, int dstY, int dstWidth, int height) {
		return false;
	}

	@Override
	public boolean openBackLight(boolean isOpen, int backlight) {
		return false;
	}

	@Override
	public boolean updateLogo(Bitmap bm) {
		return false;
	}

	@Override
	public boolean updateLogo(String imgPath) {
		return false;
	}

	@Override
	public boolean showImage(Bitmap bmp, int x, int y, int width, int height, int SrcX, int SrcY) {
		return false;
	}

	@Override
	public boolean showFillColor(int x, int y, int width, int height, String clrStr) {
		return false;
	}

	@Override
	public boolean showFillScreen(String clrStr) {
		return false;
	}
}
