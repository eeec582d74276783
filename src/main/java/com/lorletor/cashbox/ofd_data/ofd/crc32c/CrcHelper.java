/*
 * Mirrors the low hashSize bits of a value and drops higher bits, for example turning 0b0011 with
 * width 4 into 0b1100.
 */
package com.lorletor.cashbox.ofd_data.ofd.crc32c;

public class CrcHelper {

    static long ReverseBits(long value, int hashSize) {
        long result = 0;
        for (int i = hashSize - 1; i >= 0; i--) {
            result |= (value & 1) << i;
            value = value >> 1;
        }
        return result;
    }

}
