package com.lorletor.cashbox.ofd_data.ofd.crc32c;

/**
 * Parameter sets of the 32-bit CRC algorithms in use.
 */
public class Crc32 {

    /**
     * CRC-32C (Castagnoli): reflected polynomial 0x1EDC6F41, check value 0xE3069283.
     */
    public static final AlgoParams Crc32C = new AlgoParams("CRC-32C", 32, 0x1EDC6F41L,
            0xFFFFFFFFL, true, true, 0xFFFFFFFFL, 0xE3069283L);

    private Crc32() {
    }
}
