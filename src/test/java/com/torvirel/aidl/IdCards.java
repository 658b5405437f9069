/*
 * Test helper that builds ID-card reader frames byte by byte with its own header, apart from the
 * main code's classes, so the tests check that code against a second construction.
 * withLengthAndChecksum frames any body. request and answer give commands and replies, card builds
 * 30 10 card data, and insert and reader set up a SerialDevice stub with request and reply pairs.
 */
package com.torvirel.aidl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import stubs.SerialDevice;

/** Frames of the ID-card reader protocol, made here from the protocol itself, and a card. */
public final class IdCards {
    private static final byte[] HEADER = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};

    private IdCards() {
    }

    private static byte[] withLengthAndChecksum(byte[] body) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(HEADER, 0, HEADER.length);
        // The length counts the body plus the checksum byte.
        int length = body.length + 1;
        // write(int) keeps only the low 8 bits, so these two calls give the high and the low
        // length byte.
        frame.write(length >> 8);
        frame.write(length);
        frame.write(body, 0, body.length);
        // The checksum XORs both length bytes and then the body, the same as summing from the
        // length on; only the low byte of length >> 8 ^ length survives the cast.
        byte sum = (byte) (length >> 8 ^ length);
        for (byte b : body) {
            sum ^= b;
        }
        frame.write(sum);
        return frame.toByteArray();
    }

    public static byte[] request(int cmd, int para) {
        return withLengthAndChecksum(new byte[]{(byte) cmd, (byte) para});
    }

    public static byte[] answer(int sw3, byte[] data) {
        // SW1 and SW2 stay 0; only SW3 is set.
        byte[] body = new byte[3 + data.length];
        body[2] = (byte) sw3;
        System.arraycopy(data, 0, body, 3, data.length);
        return withLengthAndChecksum(body);
    }

    private static void field(ByteArrayOutputStream text, String value, int chars) {
        StringBuilder padded = new StringBuilder(value);
        // Pads with spaces up to the field width; a value longer than chars is written whole.
        while (padded.length() < chars) {
            padded.append(' ');
        }
        byte[] bytes = padded.toString().getBytes(StandardCharsets.UTF_16LE);
        text.write(bytes, 0, bytes.length);
    }

    /** The data of a 30 10 answer: lengths, 256 bytes of text, the photo, no fingerprint. */
    public static byte[] card(String[] fields, byte[] photo) {
        // The widths add up to 128 characters, or 256 bytes; the last width, 18, fills the rest
        // after the nine fields IDCardInfo reads.
        int[] widths = {15, 1, 2, 8, 35, 18, 15, 8, 8, 18};
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int i = 0; i < widths.length; i++) {
            field(text, i < fields.length ? fields[i] : "", widths[i]);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Text length 01 00 means 256 bytes and the photo length comes from photo.length, followed
        // by two zero bytes where the fingerprint length goes.
        data.write(new byte[]{0x01, 0x00, (byte) (photo.length >> 8), (byte) photo.length, 0, 0}, 0, 6);
        // Exactly 256 text bytes are written, matching the 01 00 length.
        data.write(text.toByteArray(), 0, 256);
        data.write(photo, 0, photo.length);
        return data.toByteArray();
    }

    public static byte[] photo(int seed) {
        byte[] photo = new byte[1024];
        for (int i = 0; i < photo.length; i++) {
            // A pattern that changes with seed: seed 9 gives 7, 16, 25. With 1024 bytes, the photo
            // length is always 04 00.
            photo[i] = (byte) (i * seed + 7);
        }
        return photo;
    }

    /** What getIdentifyInfo gives for the fields: joined as they come, validity from-to. */
    public static String info(String[] fields) {
        StringBuilder info = new StringBuilder();
        // The first seven fields are joined with nothing between them, then the two validity dates
        // are joined by '-' and a newline ends the string.
        for (int i = 0; i < 7; i++) {
            info.append(fields[i]);
        }
        return info.append(fields[7]).append('-').append(fields[8]).append('\n').toString();
    }

    /** A reader at device answering find, select and read with the card. */
    public static SerialDevice insert(SerialDevice reader, String[] fields, byte[] photo) {
        // Each call pairs a request frame with its reply: 20 01 gets SW3 0x9F, 20 02 gets 0x90
        // with 8 data bytes, and 30 10 gets the card.
        return reader.answer(request(0x20, 0x01), answer(0x9F, new byte[4]))
                .answer(request(0x20, 0x02), answer(0x90, new byte[8]))
                .answer(request(0x30, 0x10), answer(0x90, card(fields, photo)));
    }

    public static SerialDevice reader(String path) throws IOException {
        // A reader with no card: 20 01 is answered with SW3 0x80 and no data.
        return new SerialDevice(path).answer(request(0x20, 0x01), answer(0x80, new byte[0]));
    }
}
