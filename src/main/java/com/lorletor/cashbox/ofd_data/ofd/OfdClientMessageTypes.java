/*
 * Integer codes, one through four, that tell apart full receipt, receipt, Z report and info
 * payloads.
 */
package com.lorletor.cashbox.ofd_data.ofd;

public class OfdClientMessageTypes {
    
    public static final int INFO_TYPE_FULL_RECEIPT = 0x01;
    public static final int INFO_TYPE_RECEIPT = 0x02;
    public static final int INFO_TYPE_ZREPORT = 0x03;
    public static final int INFO_TYPE_INFO = 0x04;

}
