package com.ixrorex.printer;

public interface PrinterCommand {
    // 打印机命令部分
    // Check if the printer is online and return to the status
    static final byte[] CMD_CHECK_TYPE = {0x1b, 0x2b};
    // Horizontal Tabulation
    static final byte[] CMD_HORIZONTAL_TAB = {0x09};
    // print and line feed(print the current content in the print buffer and
    // page down and line to the starting point of the line
    static final byte[] CMD_NEWLINE = {0x0A};
    // print the current content
    static final byte[] CMD_PRINT_CURRENT_CONTEXT = {0x0D};
    // initialize printer
    static final byte[] CMD_INIT_PRINTER = {0x1b, 0x40};
    // underline
    static final byte[] CMD_UNDERLINE_ON = {};
    static final byte[] CMD_UNDERLINE_OFF = {};
    // bold
    static final byte[] CMD_BLOD_ON = {};
    static final byte[] CMD_BLOD_OFF = {};
    // 24*24 Font
    static final byte[] CMD_SET_FONT_24x24 = {};
    // 16*16 Font
    static final byte[] CMD_SET_FONT_16x16 = {};
    // normal
    static final byte[] CMD_FONTSIZE_NORMAL = {};
    // Double height
    static final byte[] CMD_FONTSIZE_DOUBLE_HIGH = {};
    // Double width
    static final byte[] CMD_FONTSIZE_DOUBLE_WIDTH = {};
    // Double width and height
    static final byte[] CMD_FONTSIZE_DOUBLE = {};
    // Align Left
    static final byte[] CMD_ALIGN_LEFT = {};
    // Align Middle
    static final byte[] CMD_ALIGN_MIDDLE = {};
    // Align Right
    static final byte[] CMD_ALIGN_RIGHT = {};
    // Find the black label
    static final byte[] CMD_BLACK_LOCATION = {0x0C};
    // Get Printer Status
    static final byte[] CMD_PRINTER_STATU = {0x1B, 0x76};

    // message types
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;

    public static final int LOSE_CONNECT = 4;
    public static final int FAILED_CONNECT = 5;
    public static final int SUCCESS_CONNECT = 6;
    public static final int STATE_LISTEN = 1;     // now listening for incoming connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device
    public static final int STATE_NONE = 0;       // we're doing nothing

    public static final int STATE_SCANING = 7; // scaning remote device
    public static final int STATE_SCAN_STOP = 8; // scan completed

    // 串口相关状态
    public static final int PERMIT_PRINTER = 4;
    public static final int TIMEOUT_PRINTER = 5;
    public static final int FORBID_PRINTER = 6;
}
