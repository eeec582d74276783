/*
 * Computes table-driven CRCs from one AlgoParams set. The constructor derives a width mask and
 * fills a 256-entry lookup table once. Calc then feeds each byte through that table, one lookup
 * per byte, and finishes by applying XorOut.
 */
package com.lorletor.cashbox.ofd_data.ofd.crc32c;

/**
 * Table-driven CRC over the parameters of one algorithm (AlgoParams), for widths up to 32 bits.
 */
public class CrcCalculator {

    private final AlgoParams mParams;
    private final long mMask;
    private final long[] mTable = new long[256];

    public CrcCalculator(AlgoParams params) {
        mParams = params;
        // Keeps results to HashSize bits, so 0xFFFFFFFF for 32. Width 64 is handled apart because
        // 1L << 64 shifts by 0 in Java, which would make the mask zero.
        mMask = params.HashSize == 64 ? -1L : (1L << params.HashSize) - 1;
        for (int i = 0; i < 256; i++) {
            mTable[i] = createTableEntry(i);
        }
    }

    /**
     * Calculates the CRC of length bytes of data, starting at offset.
     */
    public long Calc(byte[] data, int offset, int length) {
        // The reflected register holds its bits reversed, so Init is reversed to match. An
        // all-ones Init, as in CRC-32C, reverses to itself.
        long init = mParams.RefOut ? CrcHelper.ReverseBits(mParams.Init, mParams.HashSize) : mParams.Init;
        long crc = init;
        for (int i = offset; i < offset + length; i++) {
            int b = data[i] & 0xFF;
            if (mParams.RefOut) {
                // Reflected step: the low byte meets the input and the register moves right. The
                // mask then drops bits above the width.
                crc = (mTable[(int) ((crc ^ b) & 0xFF)] ^ (crc >>> 8)) & mMask;
            } else {
                crc = (mTable[(int) (((crc >>> (mParams.HashSize - 8)) ^ b) & 0xFF)] ^ (crc << 8)) & mMask;
            }
        }
        return (crc ^ mParams.XorOut) & mMask;
    }

    private long createTableEntry(int index) {
        long r = index;
        if (mParams.RefIn) {
            r = CrcHelper.ReverseBits(r, 8);
        }
        // Puts the byte at the top of the register so that the eight shift steps below divide it
        // by Poly.
        r <<= (mParams.HashSize - 8);
        long lastBit = 1L << (mParams.HashSize - 1);
        for (int i = 0; i < 8; i++) {
            if ((r & lastBit) != 0) {
                r = (r << 1) ^ mParams.Poly;
            } else {
                r <<= 1;
            }
        }
        if (mParams.RefOut) {
            r = CrcHelper.ReverseBits(r, mParams.HashSize);
        }
        return r & mMask;
    }
}
