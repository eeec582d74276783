/*
 * Builds commands as hex text by putting a fixed header in front of caller-supplied hex data or a
 * four-character number field. Titles, bodies and data are appended exactly as given, with no
 * checks on length or characters. Number fields come in two forms: decimal digits left-padded with
 * zeros, or a hexadecimal value padded to four characters and cut to its lowest four hex digits.
 * The builders that take no argument return a fixed string.
 */
package com.lorletor.cashbox.ofd_data.ofd;

public class OfdCommandBuildUtils {

    /**
     * Headers are hex text; where the builders below use a two-byte header, they complete it with
     * a four-character field.
     */
    private static final String INS_SELECT_APPLET          = "00A404000E66697363616C6472697665533031";
    private static final String INS_REGISTER_SALE_RECEIPT  = "001300003A";
    private static final String INS_REGISTER_REFUND_RECEIPT= "001400003A";
    private static final String INS_OPEN_Z_REPORT          = "0009000008";
    private static final String INS_CLOSE_Z_REPORT         = "000F000008";
    private static final String INS_REMOTE_CMD 			= "0081020030";
    private static final String INS_ACCEPT_RECEIPT 	 	= "001F000030";
    private static final String INS_ACCEPT_ZREPORT  		= "000A000030";
    private static final String INS_RESCAN_RECEIPTS  		= "001A0000";
    private static final String INS_GET_RECEIPT_INFO_BY_NUMBER = "0012";
    private static final String INS_GET_RECEIPT_INFO_SEQ_NUMBER = "0011";
    private static final String INS_GET_INFO 				= "00820000";
    private static final String ING_GET_ZREPORT_COUNT_INFO	= "0001";
    private static final String INS_GET_UNCOMMITTED_RECEIPT_CNT 	= "00100000";
    private static final String INS_GET_ZREPORT_INFO 		= "0002";
    private static final String INS_GET_ZREPORT_STATS 		= "0004";
    private static final String INS_GET_ENCRYPT_ZREPORT_BY_NUM 		= "0003";
    private static final String INS_GET_ZREPORT_BY_NUMBER 	= "0005";
    private static final String INS_SEND_ZREPORT_BY_NUMBER 	= "0006";

    /**
     * Header, title and body are joined with no separator or encoding, so callers must already
     * supply title and body as hex text.
     */
    public static String createRegisterReceiptCommand(String title, String body) {
        return INS_REGISTER_SALE_RECEIPT + title + body;
    }

    /**
     * Same layout as the sale receipt command; only the header differs.
     */
    public static String createRefundReceiptCommand(String title, String body) {
        return INS_REGISTER_REFUND_RECEIPT + title + body;
    }

    public static String createOpenZReportCommand(String title) {
        return INS_OPEN_Z_REPORT + title;
    }

    public static String createCloseZReportCommand(String title) {
        return INS_CLOSE_Z_REPORT + title;
    }

    public static String createExecuteRemoteCmdCommand(String data) {
        return INS_REMOTE_CMD + data;
    }

    public static String createAcceptReceiptCommand(String data) {
        return INS_ACCEPT_RECEIPT + data;
    }

    public static final String createAcceptZReportCommand(String data) {
        return INS_ACCEPT_ZREPORT + data;
    }

    /**
     * Pads the decimal number to four digits, e.g. 7 gives "0007" and 123 gives "0123". Values
     * from 1000 to 9999 pass unchanged, and larger ones produce more than four digits.
     */
    public static String createGetReceiptBySequenceNumberCommand(int number) {
        String paddingNum = "" + number;
        if (number < 10) {
            paddingNum = "000" + number;
        } else if (number < 100) {
            paddingNum = "00" + number;
        } else if (number < 1000) {
            paddingNum = "0" + number;
        } 
        return INS_GET_RECEIPT_INFO_SEQ_NUMBER + paddingNum;
    }

    /**
     * Encodes the number as hex, not decimal: 300 becomes "12c" and is padded to "012c". Longer
     * results keep only their last four characters, so 70000 ("11170") gives "1170", and a
     * negative value, whose hex has eight digits, keeps its low 16 bits.
     */
    public static String createGetReceiptByNumberCommand(int number) {
        String hexString = Integer.toHexString(number);
        String paddingNum = "" + hexString;
        if (hexString.length() == 1) {
        	paddingNum = "000" + hexString;
        } else if (hexString.length() == 2) {
        	paddingNum = "00" + hexString;
        } else if (hexString.length() == 3) {
        	paddingNum = "0" + hexString;
        } else if (hexString.length() > 4) {
        	paddingNum = "" + hexString.substring((hexString.length() - 4));
        } 
        return INS_GET_RECEIPT_INFO_BY_NUMBER + paddingNum;
    }

    /**
     * Uses the same decimal padding as the receipt-by-sequence builder, e.g. 42 gives "0042", and
     * the same header as createGetZReportByNumberCommand, so both return identical strings for the
     * same number.
     */
    public static String createGetZReportBySequenceNumberCommand(int number) {
        String paddingNum = "" + number;
        if (number < 10) {
            paddingNum =  "000" + number;
        } else if (number < 100) {
            paddingNum =  "00" + number;
        } else if (number < 1000) {
            paddingNum =  "0" + number;
        } 
        return INS_GET_ZREPORT_BY_NUMBER + paddingNum;
    }

    /**
     * Decimal padding, e.g. 5 gives "0005". The digits are not converted to hex, unlike the
     * encrypted and info builders below.
     */
    public static String createGetZReportByNumberCommand(int number) {
        String paddingNum = "" + number;
        if (number < 10) {
            paddingNum =  "000" + number;
        } else if (number < 100) {
            paddingNum =  "00" + number;
        } else if (number < 1000) {
            paddingNum =  "0" + number;
        } 
        return INS_GET_ZREPORT_BY_NUMBER + paddingNum;
    }
    
    /**
     * Hex padding as in createGetReceiptByNumberCommand, e.g. 255 gives "00ff". The letters are
     * lowercase because they come from Integer.toHexString.
     */
    public static String createGetEncryptedZReportByNumber(int number) {
        String hexString = Integer.toHexString(number);
        String paddingNum = "" + hexString;
        if (hexString.length() == 1) {
        	paddingNum = "000" + hexString;
        } else if (hexString.length() == 2) {
        	paddingNum = "00" + hexString;
        } else if (hexString.length() == 3) {
        	paddingNum = "0" + hexString;
        } else if (hexString.length() > 4) {
        	paddingNum = "" + hexString.substring((hexString.length() - 4));
        } 
        return INS_GET_ENCRYPT_ZREPORT_BY_NUM + paddingNum;
    }

    /**
     * Same hex padding with the Z report info header, e.g. 16 gives "0010".
     */
    public static String createGetZReportInfoByNumber(int number) {
        String hexString = Integer.toHexString(number);
        String paddingNum = "" + hexString;
        if (hexString.length() == 1) {
        	paddingNum = "000" + hexString;
        } else if (hexString.length() == 2) {
        	paddingNum = "00" + hexString;
        } else if (hexString.length() == 3) {
        	paddingNum = "0" + hexString;
        } else if (hexString.length() > 4) {
        	paddingNum = "" + hexString.substring((hexString.length() - 4));
        } 
        return INS_GET_ZREPORT_INFO + paddingNum;
    }


    public static String createGetInfoCommand() {
        return INS_GET_INFO;
    }

    public static String createGetUncommittedReceiptsCommand() {
        return INS_GET_UNCOMMITTED_RECEIPT_CNT;
    }

    /**
     * Built from literals; the result equals ING_GET_ZREPORT_COUNT_INFO followed by four zeros.
     */
    public static String createGetZReportCountCommand() {
        return "0001" + "0000";
    }

    /**
     * The stats request carries a fixed zero field instead of a number.
     */
    public static String createGetZReportStatsCommand() {
        return INS_GET_ZREPORT_STATS + "0000";
    }

    public static String createRescanReceiptCommand() {
        return INS_RESCAN_RECEIPTS;
    }

    /**
     * The select header already contains its data, so this builder needs no arguments.
     */
    public static String createSelectAppletCommand() {
        return INS_SELECT_APPLET;
    }
}
