/*
 * Defines one-byte info type codes: 0x00 for success, 0x20 and 0x21 for receipt and Z-report
 * acknowledgements, 0xC0 for a remote command, and errors counting down from the generic 0xFF to
 * 0xF9, so each value from 0xF9 up is a named error.
 */
package com.lorletor.cashbox.ofd_data.ofd;

public class OfdServerRequestTypes {
    public static final int INFO_TYPE_SUCCESS = 0x00;
    public static final int INFO_TYPE_RECEIPT_ACK = 0x20;
    public static final int INFO_TYPE_ZREPORT_ACK = 0x21;
    public static final int INFO_TYPE_REMOTE_CMD = 0xC0;
    public static final int INFO_TYPE_ERROR = 0xFF;
    public static final int INFO_TYPE_ERROR_TRY_LATER = 0xFE;
    public static final int INFO_TYPE_ERROR_UNKNOWN_SENDER = 0xFD;
    public static final int INFO_TYPE_ERROR_CRC32 = 0xFC;
    public static final int INFO_TYPE_ERROR_BAD_TIME = 0xFB;
    public static final int INFO_TYPE_ERROR_BAD_CIPHER = 0xFA;
    public static final int INFO_TYPE_ERROR_BAD_DATA = 0xF9;
}
