/*
 * Decodes the card data of an ID-card reader answer into text fields and a photo. unPacket and
 * unPacketExt differ only in how many length bytes come before the text (4 or 6), and both hand
 * off to unPack. unPack checks the lengths against len, decodes the text as UTF-16LE and cuts it
 * into fixed-width fields. The getters return what the last successful unpack stored, and a failed
 * unpack leaves earlier values in place.
 */
package com.ixrorex.idcard.id3502;

import java.nio.charset.Charset;

/**
 * The fields of a card read with 30 01 (text and photo) or 30 10 (text, photo and fingerprint).
 * The data starts with the lengths (2 bytes each, big-endian), then the text in UCS-2 LE, then the
 * photo.
 */
public class IDCardInfo {
    private static final Charset UCS2 = Charset.forName("UTF-16LE");

    private String name = "";
    private String sex = "";
    private String nation = "";
    private String birth = "";
    private String address = "";
    private String id = "";
    private String depart = "";
    private String validFrom = "";
    private String validTo = "";
    private byte[] photo = new byte[0];

    public boolean unPacket(byte[] data, int len) {
        return unPack(data, len, 4);
    }

    public boolean unPacketExt(byte[] data, int len) {
        return unPack(data, len, 6);
    }

    /**
     * Both lengths are big-endian byte counts; with headLen 6, bytes 4 and 5 are skipped and never
     * read. The bound check returns before any field is written. Example: lengths 01 00 and 04 00
     * give 256 text bytes (128 chars) and a 1024-byte photo, so len must be at least 6 + 256 +
     * 1024 = 1286.
     */
    private boolean unPack(byte[] data, int len, int headLen) {
        if (len < headLen) {
            return false;
        }
        int textLen = (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
        int photoLen = (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
        if (headLen + textLen + photoLen > len) {
            return false;
        }
        // The offsets and widths below count characters of two bytes each, and field trims the
        // padding around each value.
        String text = new String(data, headLen, textLen, UCS2);
        name = field(text, 0, 15);
        sex = field(text, 15, 1);
        nation = field(text, 16, 2);
        birth = field(text, 18, 8);
        address = field(text, 26, 35);
        id = field(text, 61, 18);
        depart = field(text, 79, 15);
        validFrom = field(text, 94, 8);
        validTo = field(text, 102, 8);
        photo = new byte[photoLen];
        System.arraycopy(data, headLen + textLen, photo, 0, photoLen);
        return true;
    }

    /**
     * Returns "" when the text ends before start, and cuts short a field that runs past the end,
     * so a short text still fills the leading fields.
     */
    private static String field(String text, int start, int count) {
        if (start >= text.length()) {
            return "";
        }
        return text.substring(start, Math.min(text.length(), start + count)).trim();
    }

    public String getName() {
        return name;
    }

    public String getSex() {
        return sex;
    }

    public String getNation() {
        return nation;
    }

    public String getBirth() {
        return birth;
    }

    public String getAddress() {
        return address;
    }

    public String getId() {
        return id;
    }

    public String getDepart() {
        return depart;
    }

    public String getValidityTime() {
        return validFrom + "-" + validTo;
    }

    public int getPhotolength() {
        return photo.length;
    }

    /**
     * Returns the stored array itself, so a caller's changes show in later calls.
     */
    public byte[] getPhoto() {
        return photo;
    }
}
