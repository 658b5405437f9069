/*
 * Unit tests of the ID-card reader framing and card-data parsing. They build command frames with
 * IDCardReaderSendData, give IDCardReaderRetData answers that IdCards builds separately, and split
 * IdCards card data with IDCardInfo in both read modes. Each good case is paired with damaged
 * copies that must be refused.
 */
package com.ixrorex.idcard.id3502;

import com.torvirel.aidl.IdCards;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ReaderProtocolTest {

    @Test
    public void commandFramesCarryLengthAndChecksum() {
        IDCardReaderSendData read = new IDCardReaderSendData();
        read.setCmd((byte) 0x30);
        read.setPara((byte) 0x10);
        byte[] frame = new byte[read.getPacketLen()];
        assertTrue(read.packet(frame));
        // Length 00 03 counts CMD, PARA and the checksum; the checksum 0x23 is 00 ^ 03 ^ 30 ^ 10.
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x30, 0x10, 0x23},
                frame);
        // A buffer one byte shorter than getPacketLen is refused.
        assertFalse(read.packet(new byte[frame.length - 1]));
    }

    @Test
    public void answersAreCheckedBeforeTheirStatusAndDataAreTaken() {
        byte[] answer = IdCards.answer(0x9F, new byte[]{1, 2, 3, 4});
        IDCardReaderRetData ret = new IDCardReaderRetData();
        assertEquals(answer.length, ret.preGetDataLen(answer));
        // Padding to 4096 bytes, as a receive buffer would be, shows that unPacket reads only the
        // frame's own length.
        byte[] buffer = Arrays.copyOf(answer, 4096);
        assertTrue(ret.unPacket(buffer));
        assertEquals((byte) 0x9F, ret.getSw3());
        byte[] data = new byte[ret.getDataLen()];
        ret.getData(data);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, data);

        byte[] badSum = answer.clone();
        badSum[badSum.length - 1] ^= 0x01;
        assertFalse(new IDCardReaderRetData().unPacket(badSum));
        byte[] badHeader = answer.clone();
        badHeader[3] = 0x00;
        assertFalse(new IDCardReaderRetData().unPacket(badHeader));
        // Without its last two bytes, the frame's stated length is larger than the buffer.
        assertFalse(new IDCardReaderRetData().unPacket(Arrays.copyOf(answer, answer.length - 2)));
    }

    @Test
    public void cardDataSplitsIntoFieldsAndPhotoForBothReadModes() {
        String[] fields = {"王五", "1", "02", "20000229", "上海市黄浦区南京东路1号", "310101200002291111",
                "上海市公安局黄浦分局", "20180301", "长期"};
        byte[] ext = IdCards.card(fields, IdCards.photo(9));
        IDCardInfo withFingerprint = new IDCardInfo();
        assertTrue(withFingerprint.unPacketExt(ext, ext.length));
        assertEquals("王五", withFingerprint.getName());
        assertEquals("310101200002291111", withFingerprint.getId());
        assertEquals("20180301-长期", withFingerprint.getValidityTime());
        assertArrayEquals(IdCards.photo(9), withFingerprint.getPhoto());

        // 30 01 carries no fingerprint length: the text follows the two lengths
        byte[] plain = new byte[ext.length - 2];
        // Keeps the two lengths and skips bytes 4 and 5, so plain is two bytes shorter than ext.
        System.arraycopy(ext, 0, plain, 0, 4);
        System.arraycopy(ext, 6, plain, 4, ext.length - 6);
        IDCardInfo textAndPhoto = new IDCardInfo();
        assertTrue(textAndPhoto.unPacket(plain, plain.length));
        assertEquals("上海市黄浦区南京东路1号", textAndPhoto.getAddress());
        assertEquals(1024, textAndPhoto.getPhotolength());
        // 300 is less than 4 + 256 + 1024, so the length check refuses the data.
        assertFalse(new IDCardInfo().unPacket(plain, 300));
    }
}
