/*
 * Reads second-generation ID cards over a serial port that is supplied through setSerialPort.
 * turnOn must run first: it takes the port's streams and drains start-up bytes. readIDcard then
 * sends the find, select and read commands in that order through controlDevice. For each command,
 * controlDevice frames the request, lets sendBuffer wait briefly for a 0x03 byte before writing,
 * and collects the reply until its declared length arrives. A successful read joins the text
 * fields, decodes the photo into mBitmap and saves it as a JPEG in the app's files directory. The
 * raw serial methods of the base contract return empty or false.
 */
package com.ixrorex.provider.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.serialport.api.SerialPort;
import android.util.Log;

import com.ixrorex.idcard.id3502.IDCardInfo;
import com.ixrorex.idcard.id3502.IDCardReaderRetData;
import com.ixrorex.idcard.id3502.IDCardReaderSendData;
import com.ixrorex.provider.i.IIdCard;
import com.ixrorex.scanner.ScanGpio;
import com.ixrorex.utils.StringUtility;
import com.zkteco.android.IDReader.IDPhotoHelper;
import com.zkteco.android.IDReader.WLTService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IDCardImpl implements IIdCard {
    public final static String TAG = "IDCardImpl";
    /**
     * Both streams stay null until turnOn takes them from serialPort. readBuffer and sendBuffer
     * use them directly.
     */
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    /**
     * Holds the photo from the last successful readIDcard. It is cleared at the start of every
     * read, so it is null after a failed read or a card without a photo.
     */
    Bitmap mBitmap = null;
    SerialPort serialPort;
    /**
     * findCard, selectCard and readCard each hold this lock for their own exchange. readIDcard
     * does not hold it, so the three steps are not atomic as a group.
     */
    protected Object deviceLock = new Object();
    Context mContext;

    public IDCardImpl(Context context) {
        mContext = context;
    }

    @Override
    public void setSerialPort(SerialPort serialPort) {
        this.serialPort=serialPort;
    }

    /**
     * Raw exchange is not implemented for this module and yields an empty array.
     */
    @Override
    public byte[] sendRAWDataBack(byte[] instructions) {
        return new byte[0];
    }

    /**
     * Opening or closing through this interface only reports false. turnOff is what actually
     * closes the port.
     */
    @Override
    public boolean closeSerialPort() {
        return false;
    }

    @Override
    public boolean openSerialPort() {
        return false;
    }

    @Override
    public boolean sendRAWData(byte[] instructions) {
        return false;
    }

    @Override
    public String getIdentifyInfo() {
        return readIDcard();
    }

    @Override
    public boolean turnOn() {
        serialPort.isReving = false;
        outputStream = serialPort.getOutputStream();
        inputStream = serialPort.getInputStream();
        try {
            if (outputStream != null) {
                // Waits 3 s and reads up to 1024 bytes already waiting. It then writes two empty
                // arrays, waits 2 s and reads again, so module start-up output is consumed before
                // any command.
                SystemClock.sleep(3000);
                byte[] tmp = new byte[1024];
                readBuffer(tmp);
                serialPort.WriteByteArray(new byte[]{});
                serialPort.WriteByteArray(new byte[]{});
                SystemClock.sleep(2000);
                byte[] tmp2 = new byte[200];
                readBuffer(tmp2);
                Log.e("turn on", "turn on success");
            }
            // Success only means an output stream was obtained; no reply from the module is
            // checked.
            return outputStream != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean turnOff() {
        if (serialPort == null) {
            return false;
        }
        // Closes the port, then cuts module power through ScanGpio, returning true without
        // checking either step.
        serialPort.closePort();
        openPower(false);
        return true;
    }

    @Override
    public Bitmap getHeader() {
        return mBitmap;
    }
    /**
     * Reads only when available() is positive, so it returns 0 at once when nothing is waiting. An
     * IOException is logged and also yields 0. The buffer's length caps how many bytes one call
     * takes.
     */
    private int readBuffer(byte[] buffer) {
        int size = 0;
        try {
            if (inputStream.available() > 0) {
                size = inputStream.read(buffer);
                Log.e("readBuffer", "readBuffer: " + StringUtility.ByteArrayToString(buffer, size));
                Log.e("readBuffer", "readBuffer size: " + size);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("readBuffer", "readBuffer fail, err = " + e.getMessage());
        }
        return size;
    }

    private boolean openPower(boolean enable) {
        // A new ScanGpio is created on each call, and the result is always true.
        ScanGpio scanGpio = new ScanGpio();
        if (enable)
            scanGpio.openPower();
        else
            scanGpio.closePower();
        return true;
    }

    /**
     * Returns the joined card fields plus a newline, or an empty string as soon as any step fails.
     */
    public String readIDcard() {
        mBitmap = null;
        String ret = "";
        long time = System.currentTimeMillis();

        if (!findCard()) {
            return "";
        }
        ret = "findcard use " + (System.currentTimeMillis() - time);
        time = System.currentTimeMillis();
        if (!selectCard()) {
            return "";
        }

        ret += ",select card use " + (System.currentTimeMillis() - time);
        time = System.currentTimeMillis();
        IDCardInfo idCardInfo = new IDCardInfo();
        if (readCard(1, idCardInfo)) {
            ret += ",read card use " + (System.currentTimeMillis() - time);
            // The timing notes gathered above are thrown away here, so a successful result holds
            // only card data.
            ret = "";
            // Fields are joined with no separator, and a null field appears as the text "null".
            ret += idCardInfo.getName() + "";
            ret += idCardInfo.getSex() + "";
            ret += idCardInfo.getNation() + "";
            ret += idCardInfo.getBirth() + "";
            ret += idCardInfo.getAddress() + "";
            ret += idCardInfo.getId() + "";
            ret += idCardInfo.getDepart() + "";
            ret += idCardInfo.getValidityTime() + "\n";
            // The photo is decoded only when photo bytes came back and wlt2Bmp returns 1. The BGR
            // buffer then becomes the bitmap, which overwrites idImg.jpg.
            if (idCardInfo.getPhotolength() > 0) {
                byte[] buf = new byte[WLTService.imgLength];
                if (1 == WLTService.wlt2Bmp(idCardInfo.getPhoto(), buf)) {
                    mBitmap = IDPhotoHelper.Bgr2Bitmap(buf);
                    saveImage(mBitmap, "idImg");
                }
            }
        } else {
            ret = "";
        }

        return ret;
    }

    /**
     * Sends command 0x20 with parameter 0x01 and waits up to 2000 ms. Success needs status sw3
     * equal to 0x9f, unlike select and read, which expect 0x90.
     */
    public boolean findCard() {
        synchronized (deviceLock) {
            IDCardReaderSendData sendData = new IDCardReaderSendData();
            IDCardReaderRetData retData = new IDCardReaderRetData();
            boolean boRet = false;
            sendData.setCmd((byte) 0x20);
            sendData.setPara((byte) 0x01);
            boRet = controlDevice(sendData, retData, 2000);
            // Masking with 0xff compares the status as unsigned. For example, the byte 0x9f is -97
            // as a Java byte but 159 after the mask, matching 0x9f.
            if (!boRet || (boRet && ((retData.getSw3() & 0xff) != 0x9f))) {
                Log.e("controlDevice", "findCard fail, ret=" + boRet);
                return false;
            }
            return true;
        }
    }
    /**
     * Frames sendData into an array of its packet length, sends it, then polls into a 4096-byte
     * buffer until the expected length arrives or timeOut ms pass. It is true only if enough bytes
     * came and retData.unPacket accepts them.
     */
    private boolean controlDevice(IDCardReaderSendData sendData, IDCardReaderRetData retData, int timeOut) {
        byte[] sndPacket = new byte[sendData.getPacketLen()];
        byte[] rcvBuf = new byte[4096];

        if (!sendData.packet(sndPacket)) {
            return false;
        }

        if (!sendBuffer(sndPacket))
            return false;

        long time = System.currentTimeMillis();
        int rcvLen = 0;
        int dataLen = 0;
        // preLen starts at 11: once more than 11 bytes are in, the header's declared length
        // replaces it. For example, if 1300 is declared, reading continues until rcvLen reaches
        // 1300.
        int preLen = 11;
        // The loop spins without sleeping, since readBuffer returns at once when nothing is
        // waiting.
        while (System.currentTimeMillis() - time < timeOut) {
            if (rcvLen >= rcvBuf.length) {
                break;
            }
            // The temp array is never larger than the space left, so the copy into rcvBuf cannot
            // overrun it.
            byte[] temp = new byte[rcvBuf.length - rcvLen];
            int count = readBuffer(temp);
            if (count > 0) {
                System.arraycopy(temp, 0, rcvBuf, rcvLen, count);
                rcvLen += count;
            }
            // once the header is in, take the full packet length from it
            if (dataLen == 0 && rcvLen > preLen) {
                dataLen = retData.preGetDataLen(rcvBuf);
                // A declared length above 4096 could never fit in rcvBuf, so the exchange fails at
                // once.
                if (dataLen > rcvBuf.length) {
                    return false;
                }
                preLen = dataLen;
            }
            if (rcvLen >= preLen) {
                break;
            }
        }
        return rcvLen >= preLen && retData.unPacket(rcvBuf);
    }
    /**
     * Command 0x30: mode 0 sends parameter 0x01 and decodes with unPacket, and mode 1 sends 0x10
     * and decodes with unPacketExt. Any other mode returns false before the port is used. Status
     * 0x90 is required, then getDataLen bytes of payload are copied out.
     */
    public boolean readCard(int mode, IDCardInfo idCardInfo) {
        synchronized (deviceLock) {
            IDCardReaderSendData sendData = new IDCardReaderSendData();
            IDCardReaderRetData retData = new IDCardReaderRetData();
            boolean boRet = false;
            sendData.setCmd((byte) 0x30);
            if (mode == 0) {
                sendData.setPara((byte) 0x01);
            } else if (mode == 1) {
                sendData.setPara((byte) 0x10);
            } else {
                return false;
            }
            boRet = controlDevice(sendData, retData, 2000);
            if (!boRet || (boRet && ((retData.getSw3() & 0xff) != 0x90))) {
                return false;
            }
            int dataLen = retData.getDataLen();
            byte[] data = new byte[dataLen];
            retData.getData(data);
            if (mode == 0) {
                idCardInfo.unPacket(data, dataLen);
            } else if (mode == 1) {
                idCardInfo.unPacketExt(data, dataLen);
            }
            return true;
        }
    }
    /**
     * Command 0x20 with parameter 0x02. Status 0x90 is required within 2000 ms.
     */
    public boolean selectCard() {
        synchronized (deviceLock) {
            IDCardReaderSendData sendData = new IDCardReaderSendData();
            IDCardReaderRetData retData = new IDCardReaderRetData();
            boolean boRet = false;
            sendData.setCmd((byte) 0x20);
            sendData.setPara((byte) 0x02);
            boRet = controlDevice(sendData, retData, 2000);
            if (!boRet || (boRet && ((retData.getSw3() & 0xff) != 0x90))) {
                return false;
            }
            return true;
        }
    }
    /**
     * Writes an empty array, then polls up to 100 times with 1 ms sleeps for a single 0x03 byte.
     * Any other byte read meanwhile is consumed. The packet is written whether or not 0x03
     * arrives, and the two log messages show which path ran. Only an IOException gives false.
     */
    private boolean sendBuffer(byte[] buffer) {
        try {
            outputStream.write(new byte[]{});
            for (int i = 0; i < 100; i++) {
                byte[] temp = new byte[1];
                if (readBuffer(temp) > 0 && temp[0] == 0x03) {
                    Log.e(TAG, "sendBuffer: " + buffer.length);
                    outputStream.write(buffer);
                    return true;
                }
                SystemClock.sleep(1);
            }
            Log.e(TAG, "sendBuffer2: " + buffer.length);
            outputStream.write(buffer);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Saves bmp as a quality-100 JPEG named name.jpg in the app's internal files directory,
     * deleting any old file first. Failures are only logged.
     */
    private void saveImage(Bitmap bmp, String name) {
        String filePath = mContext.getFilesDir().getAbsolutePath() + "/" + name + ".jpg";
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
