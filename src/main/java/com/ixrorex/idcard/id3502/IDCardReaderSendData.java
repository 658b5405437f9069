package com.ixrorex.idcard.id3502;

/**
 * A command frame of the ID-card reader: AA AA AA 96 69, length (2 bytes, big-endian, counting
 * CMD PARA, data and checksum), CMD, PARA, data, XOR checksum of the bytes from the length on.
 */
public class IDCardReaderSendData {
    static final byte[] HEADER = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};

    private byte cmd;
    private byte para;
    private byte[] data = new byte[0];

    public void setCmd(byte cmd) {
        this.cmd = cmd;
    }

    public void setPara(byte para) {
        this.para = para;
    }

    public int getPacketLen() {
        return HEADER.length + 2 + 3 + data.length;
    }

    /**
     * Writes the frame into packet; false when packet is too short for it.
     */
    public boolean packet(byte[] packet) {
        if (packet.length < getPacketLen()) {
            return false;
        }
        int len = 3 + data.length;
        System.arraycopy(HEADER, 0, packet, 0, HEADER.length);
        int i = HEADER.length;
        packet[i++] = (byte) (len >> 8);
        packet[i++] = (byte) len;
        packet[i++] = cmd;
        packet[i++] = para;
        System.arraycopy(data, 0, packet, i, data.length);
        i += data.length;
        packet[i] = checksum(packet, HEADER.length, i);
        return true;
    }

    static byte checksum(byte[] frame, int from, int to) {
        byte sum = 0;
        for (int i = from; i < to; i++) {
            sum ^= frame[i];
        }
        return sum;
    }
}
