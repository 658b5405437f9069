package com.ixrorex.idcard.id3502;

/**
 * An answer frame of the ID-card reader: AA AA AA 96 69, length (2 bytes, big-endian, counting
 * SW1 SW2 SW3, data and checksum), SW1, SW2, SW3, data, XOR checksum of the bytes from the length
 * on.
 */
public class IDCardReaderRetData {
    private static final int HEAD_LEN = IDCardReaderSendData.HEADER.length + 2;

    private byte sw1;
    private byte sw2;
    private byte sw3;
    private byte[] data = new byte[0];

    /**
     * The whole frame's length, read from its header.
     */
    public int preGetDataLen(byte[] frame) {
        return HEAD_LEN + ((frame[5] & 0xFF) << 8 | (frame[6] & 0xFF));
    }

    /**
     * Reads the status bytes and data of the frame at the start of buffer; false when the header,
     * the length or the checksum is wrong.
     */
    public boolean unPacket(byte[] buffer) {
        for (int i = 0; i < IDCardReaderSendData.HEADER.length; i++) {
            if (buffer.length <= i || buffer[i] != IDCardReaderSendData.HEADER[i]) {
                return false;
            }
        }
        int total = preGetDataLen(buffer);
        if (total < HEAD_LEN + 4 || total > buffer.length) {
            return false;
        }
        if (IDCardReaderSendData.checksum(buffer, IDCardReaderSendData.HEADER.length, total - 1) != buffer[total - 1]) {
            return false;
        }
        sw1 = buffer[HEAD_LEN];
        sw2 = buffer[HEAD_LEN + 1];
        sw3 = buffer[HEAD_LEN + 2];
        data = new byte[total - HEAD_LEN - 4];
        System.arraycopy(buffer, HEAD_LEN + 3, data, 0, data.length);
        return true;
    }

    public byte getSw3() {
        return sw3;
    }

    public int getDataLen() {
        return data.length;
    }

    public void getData(byte[] out) {
        System.arraycopy(data, 0, out, 0, Math.min(out.length, data.length));
    }
}
