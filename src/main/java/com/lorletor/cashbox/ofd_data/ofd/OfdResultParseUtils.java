/*
 * Slices fields at fixed offsets out of raw device response bytes, copying each into a new array.
 * Each method assumes the response covers its range, and System.arraycopy throws
 * IndexOutOfBoundsException otherwise, since no length is checked first.
 */
package com.lorletor.cashbox.ofd_data.ofd;

public class OfdResultParseUtils {

    /**
     * Copies the first 0xBF (191) bytes. getOpenKey reads the 0x20 bytes right after them, so a
     * response needs at least 0xDF (223) bytes for both calls.
     */
    public static byte[] getTotalBlock(byte[] data) {
        byte[] total = new byte[0xBF];
        System.arraycopy(data, 0, total, 0, 0xBF);
        return total;
    }

    public static byte[] getOpenKey(byte[] data) {
        byte[] openKey = new byte[0x20];
        System.arraycopy(data, 0xBF, openKey, 0, 0x20);
        return openKey;
    }

    /**
     * Takes the last six bytes, so it works for any response of six or more bytes; a 10-byte
     * response yields bytes 4 to 9.
     */
    public static byte[] getFiscalSign(byte[] data) {
        int len = data.length;
        len -= 6;
        byte[] fiscalSign = new byte[0x06];
        System.arraycopy(data, len, fiscalSign, 0, 0x06);
        return fiscalSign;
    }

    /**
     * The signature spans bytes 0x5F to 0x9E (95 to 158), the same range getZReportSignature
     * reads.
     */
    public static byte[] getReceiptSignature(byte[] data) {
        byte[] sign = new byte[0x40];
        System.arraycopy(data, 0x5F, sign, 0, 0x40);
        return sign;
    }

    /**
     * The header spans bytes 0x2D to 0x5E (45 to 94) and ends just before the signature range.
     */
    public static byte[] getReceiptInfoHeader(byte[] data) {
        byte[] receiptInfo = new byte[0x32];
        System.arraycopy(data, 0x2D, receiptInfo, 0, 0x32);
        return receiptInfo;
    }

    public static byte[] getZReportSignature(byte[] data) {
        byte[] sign = new byte[0x40];
        System.arraycopy(data, 0x5F, sign, 0, 0x40);
        return sign;
    }

    public static byte[] getZReportInfoHeader(byte[] data) {
        byte[] receiptInfo = new byte[0x32];
        System.arraycopy(data, 0x2D, receiptInfo, 0, 0x32);
        return receiptInfo;
    }
}
