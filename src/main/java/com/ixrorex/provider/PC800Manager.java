/*
 * Drives a serial-attached terminal module whose role (printer, customer screen, card slot) comes
 * from the inherited moduleFlag, plus an ID-card reader reached through IDCardHelper.
 * openSerialPort runs a role-specific handshake after opening the port, and closeSerialPort runs
 * the printer shutdown poll. Print calls bracket the base class's raw send between two writes,
 * with a 50 ms pause after the first. The ID-card path needs turnOn before getIdentifyInfo: turnOn
 * releases the serial port, creates the helper and sets the photo file paths, getIdentifyInfo
 * fills mBitmap, and getHeader returns it. Most customer-screen drawing methods return false
 * without sending anything.
 */
package com.ixrorex.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.ixrorex.idcard.IDCard;
import com.ixrorex.idcard.IDCardHelper;
import com.ixrorex.printer.BarcodeCreater;
import com.ixrorex.printer.PrintService;
import com.ixrorex.printer.PrinterInfo;
import com.ixrorex.provider.i.ICustomerScreen;
import com.ixrorex.provider.i.IIdCard;
import com.ixrorex.utils.StringUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class PC800Manager extends BaseManager01 implements ICustomerScreen,IIdCard {

	private static final String TAG = "PC800Manager";

	// pc模块的屏幕宽高
	int screenWidth = 240;
	/**
	 * Target canvas size used by adjustBitmap, which pads or scales images to exactly 240x320.
	 */
	int screenHeight = 320;

	public PC800Manager(Context context, String path, int baudrate) {
		super(context, path, baudrate);

	}

    @Override
    public boolean openSerialPort() {
        // A failed open returns false before any handshake is written.
        if (!mSerialPort.open(device, baudrate))
            return false;
        switch (moduleFlag) {
            case PRINTER:
                // permitPrint blocks while it polls for an enable reply, so opening in printer
                // role can take several hundred milliseconds.
                permitPrint();
                Log.e(TAG,device+baudrate);
                break;
            case CUSTOMERSCREEN:
                mSerialPort.WriteByteArray(new byte[]{});
                mSerialPort.WriteByteArray(new byte[]{});
                mSerialPort.WriteByteArray(new byte[]{});
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean closeSerialPort() {
        switch (moduleFlag) {
            case PRINTER:
                closePrinter();
                break;
            default:
                break;
        }
        return false;
    }

	public byte getPrinterStatus() {
		new PrinterInfo();
		// Returns the first byte of the reply as the status, or 0 when the reply is null or empty.
		byte[] info = mSerialPort.WriteGetData(new byte[]{});
		if (info == null || info.length < 0) {
			getPrinterInfo();
		}
		if (info != null && info.length > 0)
			return info[0];
		return (byte)0;
	}

	@Override
	public boolean sendRAWDataText(byte[] data) {
		// The raw send is framed by a leading write, a 50 ms pause and a trailing write. The
		// result is true whatever the base send reports.
		mSerialPort.WriteNoSleep(new byte[]{});
		SystemClock.sleep(50);
		super.sendRAWData(data);
		mSerialPort.WriteNoSleep(new byte[]{});
		return true;
	}
	// 打开卡
	@Override
	public int OpenCard(int cardLocation) {
	
		// Stored so that ResetCard can put it in its frame. The reply's first byte is returned
		// sign-extended, so a reply byte 0xFF yields -1. No reply yields 0.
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
		// Returns 1 and closes the port whenever mSerialPort exists, even if the close request got
		// no reply. It returns 0 only when there is no port object.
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
		// The frame carries two location bytes: the one stored by the last OpenCard and this
		// call's argument. OpenCard should therefore run first.
		byte[] temp_data = { (byte) 0xAA, (byte) 0x00, (byte) 0x03, (byte) 0x02, (byte) this.cardLocation,
				(byte) cardLocation, (byte) 0x55 };
		return SendData(temp_data);
	}

	@Override
	public void openBackLight(byte data) {
		
		// Returns silently when there is no open port. Otherwise it sends a three-byte command
		// whose last byte is data, without the post-write sleep.
		if(mSerialPort == null || !mSerialPort.isOpen){
    		Log.e(TAG,"device is null or closed");
    		return;
    	}
    		byte[] ps = {27,112,data};
    		mSerialPort.WriteNoSleep(ps);
	}

	@Override
	public boolean updateLogo(Bitmap bm) {
		return false;
	}

	@Override
	public boolean updateLogo(String path) {
		return false;
	}

	@Override
	public boolean showRGB565Image(Bitmap bmp, int dstX, int dstY, int dstWidth, int height, int x, int y) {
		return false;
	}

	public boolean ShowRGB565ImageCenter(Bitmap bm) {
		return true;
	}

	@Override
	public boolean showRGB565Image(Bitmap bmp, int dstX, int dstY, int dstWidth, int height) {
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
	public boolean showString(String str, int x, int y, int height, int screenWidth, int length, String crc, String string) {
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

    @Override
    public void permitPrint() {

		// 尝试激活打印机 5次
		for (int i = 0; i < 5; i++) {
			// Up to 5 attempts, each reading the reply as UTF-8 and looking for "Enable". Null or
			// non-matching replies fall through to the 100 ms sleep before the next attempt.
			byte[] result = mSerialPort.WriteGetData(new byte[]{});
			if (result != null) {
				try {
					String data = new String(result, "utf-8");
					if (data.contains("Enable")) {

						// 打印机激活后等待100毫秒
						SystemClock.sleep(100);
						// 尝试读取打印机的状态 5次
						for (int j = 0; j < 5; j++) {
							// After enabling, this polls up to 5 more times and returns as soon as
							// a reply lacks "second". If all 5 contain it, the outer loop starts a
							// fresh enable attempt. The method is void, so callers cannot tell
							// whether the printer was enabled.
							result = mSerialPort.WriteGetData(new byte[]{});
							if (result != null) {
								data = new String(result, "utf-8");
								if (!data.contains("second")) {
									return;
								}
							}
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			SystemClock.sleep(100);
		}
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
				
				// Up to 5 queries with no delay between them. The port is closed, and its close
				// result returned, only when a reply contains "Disable". Otherwise the method
				// returns false and the port stays open.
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
	 * @param bm 将Bitmap 转换成字节数组
	 */
	private static byte[] Bitmap2Bytes(Bitmap bm) {
		// The buffer is sized height times rowBytes so that copyPixelsToBuffer fits, row padding
		// included. For example, 320 rows of 480 bytes give 153600 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(bm.getHeight() * bm.getRowBytes());
		bm.copyPixelsToBuffer(buffer);
		return buffer.array();
	}


	private Bitmap adjustBitmap(Bitmap bitmap) {
		Bitmap bitmapCe = null;
		// Rotating 90 degrees swaps the dimensions, so the rotated bitmap's width is the original
		// height. The size checks below still read the unrotated dimensions.
		bitmapCe = rotateBitmap(bitmap, 90);
		if (bitmap.getWidth() > screenWidth || bitmap.getHeight() > screenHeight) {
			// When the image is too large in either dimension, the rotated copy is stretched to
			// exactly 240x320 without keeping its aspect ratio, so the centering offsets work out
			// to 0. For example, 400x300 rotates to 300x400 and then scales by 0.8 on both axes.
			bitmap = zoomImg(bitmapCe, screenWidth, screenHeight);
			Bitmap b = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
			saveImage(bitmap, "bitmap");
			Canvas canvas = new Canvas(b);
			Paint paint = new Paint();
			// 把整个区全部填充成黑色
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(bitmap, (screenWidth - bitmap.getWidth()) / 2, (screenHeight - bitmap.getHeight()) / 2,
					paint);
			return b;
		}

		if (bitmap.getWidth() < screenWidth || bitmap.getHeight() < screenHeight) {
			Bitmap b = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(b);
			Paint paint = new Paint();
			// 把整个区全部填充成黑色
			canvas.drawColor(Color.BLACK);
			// The offsets use the original height for x and the original width for y, which are
			// the rotated image's width and height. For example, 200x100 rotates to 100x200 and is
			// drawn at (70,60).
			canvas.drawBitmap(bitmapCe, (screenWidth - bitmap.getHeight()) / 2,
					(screenHeight - bitmap.getWidth()) / 2, paint);
			saveImage(b, "bitmap");
			return b;
		}
		// An image that is already exactly 240x320 yields null, not a rotated copy.
		return null;
	}

	public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
		// 获得图片的宽高
		int width = bm.getWidth();
		int height = bm.getHeight();
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		// Independent x and y factors make the output exactly newWidth x newHeight, so aspect
		// ratio can change. For example, 480x320 to 240x320 gives factors of 0.5 and 1.0.
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		bm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		
		return bm;
	}


	@Override
	public boolean printBitmap(Bitmap bmp) {		
		// Nothing is sent when checkPrinterAvailable reports false.
		if (checkPrinterAvailable()) {
			// This is a static field, so setting it here changes the image width for every
			// PrintService user, not just this manager.
			PrintService.imageWidth = 72;
			mSerialPort.WriteNoSleep(new byte[]{});
			SystemClock.sleep(50);	
			boolean sent = super.sendRAWData(printservice.getImage(bmp));
			mSerialPort.WriteNoSleep(new byte[]{});
			return sent;
		}
		return false;
	}

	@Override
	public boolean printBitmapAlgin(Bitmap bmp, int width, int topSpace, int bottomSpace) {		
		if (checkPrinterAvailable()) {
			PrintService.imageWidth = 72;
			// The bitmap is repositioned inside a 576-wide area with the requested top and bottom
			// spacing before it is converted to printer data.
			bmp = PrintService.adjustPicturePosion(bmp, 576, topSpace, bottomSpace);
			mSerialPort.WriteNoSleep(new byte[]{});
			SystemClock.sleep(50);
			boolean sent = super.sendRAWData(printservice.getImage(bmp));
			mSerialPort.WriteNoSleep(new byte[]{});
			return sent;
		}
		return false;		
	}
	private void saveImage(Bitmap bmp, String fileName) {

		// Writes a JPEG at quality 100 to the external storage root as fileName.jpg and overwrites
		// any earlier file. Failures are printed and swallowed.
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileName + ".jpg");
		try {
			FileOutputStream fos = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private Bitmap rotateBitmap(Bitmap origin, float alpha) {
		if (origin == null) {
			return null;
		}
		int width = origin.getWidth();
		int height = origin.getHeight();
		Matrix matrix = new Matrix();
		matrix.setRotate(alpha);
		// 围绕原地进行旋转
		Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false);
		// createBitmap can hand back the original when no new bitmap is needed. The origin is
		// recycled only when a distinct copy was made, so callers must not use origin after a
		// rotation that produced a new bitmap.
		if (newBM.equals(origin)) {
			return newBM;
		}
		origin.recycle();
		return newBM;
	}


	/**
	 * Created by turnOn and released and nulled by turnOff. getIdentifyInfo returns null while it
	 * is absent.
	 */
	IDCardHelper mIdCardHelper;
	String wltPath;
	String bmpPath;
	
	private IDCard idcard = null;
	/**
	 * Photo decoded by the last successful getIdentifyInfo. It keeps the previous photo when a
	 * later read has no photo or decoding fails.
	 */
	Bitmap mBitmap = null;
	
	@Override
	public String getIdentifyInfo() {
		if(mIdCardHelper==null)
			return null;
		
		idcard = mIdCardHelper.getIDCard();
		// An empty string means no card was read, as distinct from null, which means the reader is
		// off.
		if (idcard == null) {
			return "";
		}
			
			// The fields are joined with no separators except "-" between the validity dates and a
			// trailing newline. A null field appears as the text "null".
			String info = "";
			info += idcard.getName() + "";
			info += idcard.getSex() + "";
			info += idcard.getNation() + "";
			info += idcard.getBirthday() + "";
			info += idcard.getAddress() + "";
			info += idcard.getIDCardNo() + "";
			info += idcard.getGrantDept() + "";
			info += idcard.getUserLifeBegin() + "-";
			info += idcard.getUserLifeEnd() + "\n";
	
			if(idcard.getWlt()==null)return info;
			
			try {
					//创建指定的照片存放路径
					File file = new File(wltPath);
					final FileOutputStream os = new FileOutputStream(file);
					os.write(idcard.getWlt());
					os.close();
					int res = mIdCardHelper.decodeImage(wltPath, bmpPath);
					if(res==1){
						File bmpFile = new File(bmpPath);
						if(bmpFile.exists()){
							mBitmap = BitmapFactory.decodeFile(bmpPath);
						}
					}
			} catch (IOException e) {
					e.printStackTrace();
			}
			return info;
	}
	
	@Override
	public boolean turnOn(){
		// The serial port is released before the helper is set up. The helper is created only
		// once, with an empty path and 115200, and later calls reuse it.
		mSerialPort.closePort();
		if(mIdCardHelper==null)
		mIdCardHelper = new IDCardHelper("",115200);
		
		// Both photo files live in the app's private files directory, which is created if missing.
		// The method always returns true.
		String root = mContext.getFilesDir().getPath()+"";
		File dir = new File(root);
		if(!dir.exists()){
			dir.mkdirs();
		}
		wltPath = new File(dir, "kk.jpg").getPath();
        bmpPath = new File(dir, "kk1.jpg").getPath();
        return true;
	}
	@Override
	public boolean turnOff(){
		// Returns false whether or not a helper existed. mBitmap is not cleared.
		if(mIdCardHelper!=null){
			mIdCardHelper.close();
			mIdCardHelper = null;
		}
		return false;
	}
	@Override
	public Bitmap getHeader(){
		return mBitmap;
	}

	@Override
	public Bitmap createBarCode(Context context, String msg, int format, int desiredWidth, int desiredHeight, boolean displayCode) {
		PrintService.imageWidth = 72;
		// format is passed last, after displayCode, to match the creatBarcode2 parameter order.
		return BarcodeCreater.creatBarcode2(context, 
				msg, 
				desiredWidth, 
				desiredHeight, 
				displayCode, 
				format);
	}

	@Override
	public Bitmap createQRCode(String str, int widthAndHeight, int margin) {
		PrintService.imageWidth = 72;
		// Sets the shared static image width as createBarCode does, then delegates encoding.
		return BarcodeCreater.encode2dAsBitmap(str, widthAndHeight, margin);
	}
}
