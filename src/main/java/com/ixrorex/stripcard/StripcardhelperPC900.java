/*
 * Opens a serial port, sends a three-byte command and, only if the reply starts with 0x02,
 * registers a listener that collects incoming bytes in btTemp until the collected data ends with
 * CR LF (0x0D 0x0A). Each complete record goes as a message to handlerDataHandler, which passes
 * the array and its length to the StripcardDataReceived callback. Open takes its baud rate from
 * SerialPortParam.Baudrate, so that value must be set before Open is called. The callback should
 * be set before data arrives, or completed records are dropped.
 */
package com.ixrorex.stripcard;

import android.os.Handler;
import android.os.Message;
import android.serialport.api.SerialPort;
import android.serialport.api.SerialPortDataReceived;
import android.serialport.api.SerialPortParam;
import android.util.Log;

import com.ixrorex.utils.StringUtility;

public class StripcardhelperPC900 {

    private final static String TAG = "StripcardhelperPC900";

    StripcardDataReceived stripcardDataReceived = null;
    public SerialPort mSerialPort = null;
    public String device = "/dev/ttyMT0";
    public int baudrate = 115200;
    /**
     * Holds bytes across listener calls, with tempSize counting the valid ones; after each posted
     * record a new array is allocated, so the array handed to the handler is not written again.
     */
    byte[] btTemp=new byte[4096];
    int tempSize=0;
    private boolean changeState = true;

    public StripcardhelperPC900() {
        mSerialPort = new SerialPort();
    }

    public StripcardhelperPC900(String device, int baudrate) {
        this.device = device;
        this.baudrate = baudrate;
        // Sets the shared SerialPortParam.Path before the SerialPort is created, not only this
        // object's field.
        SerialPortParam.Path = device;
        mSerialPort = new SerialPort();
    }

    public void setOnstripcardDataReceived(StripcardDataReceived stripcardDataReceived) {
        this.stripcardDataReceived = stripcardDataReceived;
    }

    // 打开串口并切换到磁条卡模式
    public boolean Open() {
        // Replaces any baud rate passed to the constructor with the shared SerialPortParam value.
        this.baudrate = SerialPortParam.Baudrate;
        boolean ret = mSerialPort.open(device, this.baudrate);
        if (ret) {
            // Sends the command and waits for the reply; a null or empty reply, or one whose first
            // byte is not 0x02, counts as failure.
            byte[] response= mSerialPort.WriteGetData(new byte[]{0x1b,0x26,0x02});
            if(response!=null&&response.length>0&&response[0]==0x02) {
                //接收串口数据
                mSerialPort.setOnserialportDataReceived(new SerialPortDataReceived() {
                    @Override
                    public void onDataReceivedListener(byte[] btData, int iSize) {
                        //刷卡数据传递及返回界面
                        if (iSize>0) {
                            // Handles a chunk that carries its own CR LF ending, e.g. tempSize 10
                            // plus a 5-byte chunk ending 0x0D 0x0A gives tempSize 15 and one
                            // posted record; iSize>2 means chunks of 1 or 2 bytes always go to the
                            // else branch.
                            if (iSize>2 && btData[iSize- 2] == 0x0D && btData[iSize - 1] == 0x0A) {
                                //Receipt of full data, data transfer, ante-state
                                System.arraycopy(btData, 0, btTemp, tempSize, iSize);
                                tempSize += iSize;
                                Log.e(TAG,"setOnserialportDataReceived:"+ StringUtility.ByteArrayToString(btTemp,tempSize));
                                Log.e(TAG,"tempSize:"+tempSize);
                                // With no callback set the record is not posted, but the buffer
                                // below is still reset, so those bytes are lost.
                                if (stripcardDataReceived != null) {
                                    Message msg = handlerDataHandler.obtainMessage();
                                    msg.what = 1;
                                    msg.obj = btTemp;
                                    msg.arg1 = tempSize;
                                    handlerDataHandler.sendMessage(msg);
                                }
                                btTemp = new byte[4096];
                                tempSize = 0;
                            } else {
                                //No end data
                                System.arraycopy(btData, 0, btTemp, tempSize, iSize);
                                tempSize += iSize;
                                Log.e(TAG,"btTemp:"+ StringUtility.ByteArrayToString(btTemp,tempSize));
                                // Catches an ending split across chunks: if one chunk ends with
                                // 0x0D and the next is just 0x0A (iSize 1), the collected bytes
                                // now end with CR LF and are posted.
                                if(tempSize>2&&btTemp[tempSize- 2] == 0x0D && btTemp[tempSize- 1] == 0x0A){
                                    if (stripcardDataReceived != null) {
                                        Message msg = handlerDataHandler.obtainMessage();
                                        msg.what = 1;
                                        msg.obj = btTemp;
                                        msg.arg1 = tempSize;
                                        handlerDataHandler.sendMessage(msg);
                                    }
                                    btTemp = new byte[4096];
                                    tempSize = 0;
                                }
                                Log.e(TAG,"tempSize:"+tempSize);
                            }
                        }
                    }
                });
            }else {
                changeState=false;
                Log.e(TAG, device + "Unable to switch to the serial port magnetic stripe card");
                // A failed mode switch closes the port again before Open returns false.
                mSerialPort.closePort();
                return false;
            }
            return true;
        } else {
            Log.e(TAG, device + " open error");
            return false;
        }
    }

    public boolean Close() {
        if (mSerialPort != null) {
            // False is returned both when the port is null or not open and when closePort fails.
            if (mSerialPort.isOpen) {
                return mSerialPort.closePort();
            }
        }
        return false;
    }
    //To change the main thread UI operation

    Handler handlerDataHandler = new Handler() {
        // A Handler built with the no-argument constructor uses the Looper of the thread that
        // constructs this object, so the callback runs on that thread; arg1 carries the valid
        // length because the array is always 4096 bytes long.
        public void dispatchMessage(android.os.Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == 1) {
                byte[] btData = (byte[]) msg.obj;
                int iSize=msg.arg1;
                stripcardDataReceived.onDataReceivedListener(btData,iSize);
            }
        }
    };
}
