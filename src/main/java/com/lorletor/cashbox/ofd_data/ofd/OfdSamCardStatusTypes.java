/*
 * Maps SAM card status codes to names and to user-facing messages, and sorts a few of them into
 * groups for follow-up handling. The codes are plain int constants in the 0x9000–0x9036 block, not
 * an enum, so either lookup method can receive any int and has a fallback for values it does not
 * know. getResultCodeInStr gives the constant's name for logs, and getResultCodeDescription gives
 * operator text. shouldCloseReport and shouldSyncData pick out the overflow codes and the storage
 * codes that carry the close-shift messages. No method keeps state, so they can be called in any
 * order.
 */
package com.lorletor.cashbox.ofd_data.ofd;

import android.content.Context;

/**
 * All members are static, so callers use the class name directly.
 */
public class OfdSamCardStatusTypes {

    /**
     * Success status, 0x9000 = 36864. Every error code below is in the same 0x90xx block, so it
     * equals SUCCESS plus a small offset, for example ERROR_RECEIPT_COUNT_ZERO = 36864 + 6.
     */
    public static final int SUCCESS = 0x9000;

    /**
     * Error values are unique and run from 0x9006 to 0x9036. No constant exists for 0x9001–0x9005,
     * 0x9017 or 0x9025, so those values reach the fallbacks of both lookup methods.
     */
    public static final int ERROR_RECEIPT_COUNT_ZERO = 0x9006;
    public static final int ERROR_RECEIPT_INDEX_OUT_OF_BOUNDS = 0x9007;
    public static final int ERROR_RECEIPT_NOT_FOUND = 0x9008;
    public static final int ERROR_DATA_SIZE_NOT_SUPPORTED = 0x9009;
    public static final int ERROR_RECEIPT_ALREADY_CLOSED = 0x900A;
    public static final int ERROR_RECEIPT_IS_NOT_CLOSED = 0x900B;
    public static final int ERROR_EXTRA_DATA_PASSED = 0x900C;
    public static final int ERROR_RECEIPT_FORMAT_INVALID = 0x900D;
    public static final int ERROR_RECEIPT_TOTAL_PRICE_OVERFLOW = 0x900E;
    public static final int ERROR_RECEIPT_TOTAL_PRICE_MISMATCH = 0x900F;
    /**
     * Price, VAT, cash and card overflow are the four codes matched by shouldCloseReport.
     */
    public static final int ERROR_RECEIPT_PRICE_OVERFLOW = 0x9010;
    public static final int ERROR_RECEIPT_VAT_OVERFLOW = 0x9011;
    /**
     * Sequence overflow is not matched by shouldCloseReport, although its name looks like the
     * other overflow codes. Its description is the message it shares with
     * ERROR_ZREPORT_SPACE_IS_FULL and ERROR_LOCKED_FOREVER.
     */
    public static final int ERROR_RECEIPT_SEQ_OVERFLOW = 0x9012;
    public static final int ERROR_RECEIPT_CASH_OVERFLOW = 0x9013;
    public static final int ERROR_RECEIPT_CARD_OVERFLOW = 0x9014;
    public static final int ERROR_RECEIPT_PARTITION_INVALID = 0x9015;
    /**
     * Memory full, together with ERROR_RECEIPT_STORE_DAYS_LIMIT_EXCEEDED, forms the pair that
     * shouldSyncData returns true for.
     */
    public static final int ERROR_RECEIPT_MEMORY_FULL = 0x9016;
    public static final int ERROR_RECEIPT_TIME_PAST = 0x9018;
    public static final int ERROR_RECEIPT_STORE_DAYS_LIMIT_EXCEEDED = 0x9019;
    public static final int ERROR_LAST_TRANS_TIME_FORMAT_INVALID = 0x901A;
    public static final int ERROR_FIRST_RECEIPT_TRANS_TIME_FORMAT_INVALID = 0x901B;
    public static final int ERROR_ACKNOWLEDGE_WRONG_LENGTH = 0x901C;
    public static final int ERROR_ACKNOWLEDGE_SIGNATURE_INVALID = 0x901D;
    public static final int ERROR_ACKNOWLEDGE_TERMINAL_ID_MISMATCH = 0x901E;
    public static final int ERROR_ZREPORT_PARTITION_INVALID = 0x901F;
    public static final int ERROR_OPEN_CLOSE_ZREPORT_WRONG_LENGTH = 0x9020;
    public static final int ERROR_CLOSE_ZREPORT_TIME_PAST = 0x9021;
    public static final int ERROR_ZREPORT_SPACE_IS_FULL = 0x9022;
    public static final int ERROR_CURRENT_TIME_FORMAT_INVALID = 0x9023;
    public static final int ERROR_RECEIPT_TRANSACTION_TIME_FORMAT_INVALID = 0x9024;
    public static final int ERROR_ZREPORT_INDEX_OUT_OF_BOUNDS = 0x9026;
    public static final int ERROR_LOCK_CHALLENGE_INVALID = 0x9027;
    public static final int ERROR_LOCKED_FOREVER = 0x9028;
    public static final int ERROR_CONFIGURE_WRONG_LENGTH = 0x9029;
    public static final int ERROR_CONFIGURE_SIGNATURE_INVALID = 0x902A;
    public static final int ERROR_CURRENT_ZREPORT_IS_EMPTY = 0x902B;
    public static final int ERROR_RECEIPT_TOTAL_PRICE_ZERO = 0x902C;
    public static final int ERROR_ZREPORT_IS_NOT_OPEN = 0x902D;
    public static final int ERROR_ZREPORT_OPEN_TIME_FORMAT_INVALID = 0x902E;
    public static final int ERROR_SALE_REFUND_COUNT_OVERFLOW = 0x902F;
    public static final int ERROR_ZREPORT_IS_ALREADY_OPEN = 0x9030;
    public static final int ERROR_NOT_ENOUGH_CASH_FOR_REFUND = 0x9031;
    public static final int ERROR_NOT_ENOUGH_CARD_FOR_REFUND = 0x9032;
    public static final int ERROR_NOT_ENOUGH_VAT_FOR_REFUND = 0x9033;
    public static final int ERROR_OPEN_ZREPORT_TIME_PAST = 0x9034;
    public static final int ERROR_MAINTENANCE_REQUIRED = 0x9035;
    public static final int ERROR_CONFIGURE_UNLOCK_KEY_INVALID = 0x9036;

    /**
     * Finds a status code's constant name by testing each constant in declaration order. Because
     * the values are unique, at most one branch can match. It never returns null: known codes give
     * a literal, for example 0x9000 gives "SUCCESS", and anything else goes through
     * String.valueOf.
     */
    public static String getResultCodeInStr(int result_code) {
        if (result_code == SUCCESS) {
            return "SUCCESS";
        } else if (result_code == ERROR_RECEIPT_COUNT_ZERO) {
            return "ERROR_RECEIPT_COUNT_ZERO";
        } else if (result_code == ERROR_RECEIPT_INDEX_OUT_OF_BOUNDS) {
            return "ERROR_RECEIPT_INDEX_OUT_OF_BOUNDS";
        } else if (result_code == ERROR_RECEIPT_NOT_FOUND) {
            return "ERROR_RECEIPT_NOT_FOUND";
        } else if (result_code == ERROR_DATA_SIZE_NOT_SUPPORTED) {
            return "ERROR_DATA_SIZE_NOT_SUPPORTED";
        } else if (result_code == ERROR_RECEIPT_ALREADY_CLOSED) {
            return "ERROR_RECEIPT_ALREADY_CLOSED";
        } else if (result_code == ERROR_RECEIPT_IS_NOT_CLOSED) {
            return "ERROR_RECEIPT_IS_NOT_CLOSED";
        } else if (result_code == ERROR_EXTRA_DATA_PASSED) {
            return "ERROR_EXTRA_DATA_PASSED";
        } else if (result_code == ERROR_RECEIPT_FORMAT_INVALID) {
            return "ERROR_RECEIPT_FORMAT_INVALID";
        } else if (result_code == ERROR_RECEIPT_TOTAL_PRICE_OVERFLOW) {
            return "ERROR_RECEIPT_TOTAL_PRICE_OVERFLOW";
        } else if (result_code == ERROR_RECEIPT_TOTAL_PRICE_MISMATCH) {
            return "ERROR_RECEIPT_TOTAL_PRICE_MISMATCH";
        } else if (result_code == ERROR_RECEIPT_PRICE_OVERFLOW) {
            return "ERROR_RECEIPT_PRICE_OVERFLOW";
        } else if (result_code == ERROR_RECEIPT_VAT_OVERFLOW) {
            return "ERROR_RECEIPT_VAT_OVERFLOW";
        } else if (result_code == ERROR_RECEIPT_SEQ_OVERFLOW) {
            return "ERROR_RECEIPT_SEQ_OVERFLOW";
        } else if (result_code == ERROR_RECEIPT_CASH_OVERFLOW) {
            return "ERROR_RECEIPT_CASH_OVERFLOW";
        } else if (result_code == ERROR_RECEIPT_CARD_OVERFLOW) {
            return "ERROR_RECEIPT_CARD_OVERFLOW";
        } else if (result_code == ERROR_RECEIPT_PARTITION_INVALID) {
            return "ERROR_RECEIPT_PARTITION_INVALID";
        } else if (result_code == ERROR_RECEIPT_MEMORY_FULL) {
            return "ERROR_RECEIPT_MEMORY_FULL";
        } else if (result_code == ERROR_RECEIPT_TIME_PAST) {
            return "ERROR_RECEIPT_TIME_PAST";
        } else if (result_code == ERROR_RECEIPT_STORE_DAYS_LIMIT_EXCEEDED) {
            return "ERROR_RECEIPT_STORE_DAYS_LIMIT_EXCEEDED";
        } else if (result_code == ERROR_LAST_TRANS_TIME_FORMAT_INVALID) {
            return "ERROR_LAST_TRANS_TIME_FORMAT_INVALID";
        } else if (result_code == ERROR_FIRST_RECEIPT_TRANS_TIME_FORMAT_INVALID) {
            return "ERROR_FIRST_RECEIPT_TRANS_TIME_FORMAT_INVALID";
        } else if (result_code == ERROR_ACKNOWLEDGE_WRONG_LENGTH) {
            return "ERROR_ACKNOWLEDGE_WRONG_LENGTH";
        } else if (result_code == ERROR_ACKNOWLEDGE_SIGNATURE_INVALID) {
            return "ERROR_ACKNOWLEDGE_SIGNATURE_INVALID";
        } else if (result_code == ERROR_ACKNOWLEDGE_TERMINAL_ID_MISMATCH) {
            return "ERROR_ACKNOWLEDGE_TERMINAL_ID_MISMATCH";
        } else if (result_code == ERROR_ZREPORT_PARTITION_INVALID) {
            return "ERROR_ZREPORT_PARTITION_INVALID";
        } else if (result_code == ERROR_OPEN_CLOSE_ZREPORT_WRONG_LENGTH) {
            return "ERROR_OPEN_CLOSE_ZREPORT_WRONG_LENGTH";
        } else if (result_code == ERROR_CLOSE_ZREPORT_TIME_PAST) {
            return "ERROR_CLOSE_ZREPORT_TIME_PAST";
        } else if (result_code == ERROR_ZREPORT_SPACE_IS_FULL) {
            return "ERROR_ZREPORT_SPACE_IS_FULL";
        } else if (result_code == ERROR_CURRENT_TIME_FORMAT_INVALID) {
            return "ERROR_CURRENT_TIME_FORMAT_INVALID";
        } else if (result_code == ERROR_RECEIPT_TRANSACTION_TIME_FORMAT_INVALID) {
            return "ERROR_RECEIPT_TRANSACTION_TIME_FORMAT_INVALID";
        } else if (result_code == ERROR_ZREPORT_INDEX_OUT_OF_BOUNDS) {
            return "ERROR_ZREPORT_INDEX_OUT_OF_BOUNDS";
        } else if (result_code == ERROR_LOCK_CHALLENGE_INVALID) {
            return "ERROR_LOCK_CHALLENGE_INVALID";
        } else if (result_code == ERROR_LOCKED_FOREVER) {
            return "ERROR_LOCKED_FOREVER";
        } else if (result_code == ERROR_CONFIGURE_WRONG_LENGTH) {
            return "ERROR_CONFIGURE_WRONG_LENGTH";
        } else if (result_code == ERROR_CONFIGURE_SIGNATURE_INVALID) {
            return "ERROR_CONFIGURE_SIGNATURE_INVALID";
        } else if (result_code == ERROR_CURRENT_ZREPORT_IS_EMPTY) {
            return "ERROR_CURRENT_ZREPORT_IS_EMPTY";
        } else if (result_code == ERROR_RECEIPT_TOTAL_PRICE_ZERO) {
            return "ERROR_RECEIPT_TOTAL_PRICE_ZERO";
        } else if (result_code == ERROR_ZREPORT_IS_NOT_OPEN) {
            return "ERROR_ZREPORT_IS_NOT_OPEN";
        } else if (result_code == ERROR_ZREPORT_OPEN_TIME_FORMAT_INVALID) {
            return "ERROR_ZREPORT_OPEN_TIME_FORMAT_INVALID";
        } else if (result_code == ERROR_SALE_REFUND_COUNT_OVERFLOW) {
            return "ERROR_SALE_REFUND_COUNT_OVERFLOW";
        } else if (result_code == ERROR_ZREPORT_IS_ALREADY_OPEN) {
            return "ERROR_ZREPORT_IS_ALREADY_OPEN";
        } else if (result_code == ERROR_NOT_ENOUGH_CASH_FOR_REFUND) {
            return "ERROR_NOT_ENOUGH_CASH_FOR_REFUND";
        } else if (result_code == ERROR_NOT_ENOUGH_CARD_FOR_REFUND) {
            return "ERROR_NOT_ENOUGH_CARD_FOR_REFUND";
        } else if (result_code == ERROR_NOT_ENOUGH_VAT_FOR_REFUND) {
            return "ERROR_NOT_ENOUGH_VAT_FOR_REFUND";
        } else if (result_code == ERROR_OPEN_ZREPORT_TIME_PAST) {
            return "ERROR_OPEN_ZREPORT_TIME_PAST";
        } else if (result_code == ERROR_MAINTENANCE_REQUIRED) {
            return "ERROR_MAINTENANCE_REQUIRED";
        } else if (result_code == ERROR_CONFIGURE_UNLOCK_KEY_INVALID) {
            return "ERROR_CONFIGURE_UNLOCK_KEY_INVALID";
        }
        // The fallback prints decimal, not hex. For example, 0x9017 comes back as "36887", so to
        // compare a logged number with the constants, subtract 36864 and read the rest as the
        // offset from 0x9000.
        return String.valueOf(result_code);
    }

    /**
     * Returns the operator-facing text for a status code, using the same branch order as
     * getResultCodeInStr. Many known codes return an empty string, and so does any unknown value,
     * so an empty result cannot tell "no message defined" from "unrecognized code". Use
     * getResultCodeInStr to tell them apart in a log.
     */
    public static String getResultCodeDescription(Context context, int result_code) {
        if (result_code == SUCCESS) {
            // SUCCESS is the only code whose description is in English and equals its name from
            // getResultCodeInStr. Every other non-empty description is in Russian.
            return "SUCCESS";
        } else if (result_code == ERROR_RECEIPT_COUNT_ZERO) {
            // Codes that return empty text here still get a distinct name from getResultCodeInStr.
            return "";
        } else if (result_code == ERROR_RECEIPT_INDEX_OUT_OF_BOUNDS) {
            return "";
        } else if (result_code == ERROR_RECEIPT_NOT_FOUND) {
            return "";
        } else if (result_code == ERROR_DATA_SIZE_NOT_SUPPORTED) {
            return "";
        } else if (result_code == ERROR_RECEIPT_ALREADY_CLOSED) {
            return "";
        } else if (result_code == ERROR_RECEIPT_IS_NOT_CLOSED) {
            return "";
        } else if (result_code == ERROR_EXTRA_DATA_PASSED) {
            return "";
        } else if (result_code == ERROR_RECEIPT_FORMAT_INVALID) {
            return "";
        } else if (result_code == ERROR_RECEIPT_TOTAL_PRICE_OVERFLOW) {
            return "";
        } else if (result_code == ERROR_RECEIPT_TOTAL_PRICE_MISMATCH) {
            return "";
        } else if (result_code == ERROR_RECEIPT_PRICE_OVERFLOW) {
            // This message is shared by the price, VAT, cash and card overflow branches.
            // shouldCloseReport tests those same four codes by value, not by message, so when a
            // code is added to or removed from this group, both places must change together.
            return "Переполнение данных. Пожалуйста, закройте текущую смену";
        } else if (result_code == ERROR_RECEIPT_VAT_OVERFLOW) {
            return "Переполнение данных. Пожалуйста, закройте текущую смену";
        } else if (result_code == ERROR_RECEIPT_SEQ_OVERFLOW) {
            // Sequence overflow, ZREPORT_SPACE_IS_FULL and LOCKED_FOREVER all return this same
            // text. None of the three is matched by shouldCloseReport or shouldSyncData.
            return "Сдайте текущую Sam карту и получите новую";
        } else if (result_code == ERROR_RECEIPT_CASH_OVERFLOW) {
            return "Переполнение данных. Пожалуйста, закройте текущую смену";
        } else if (result_code == ERROR_RECEIPT_CARD_OVERFLOW) {
            return "Переполнение данных. Пожалуйста, закройте текущую смену";
        } else if (result_code == ERROR_RECEIPT_PARTITION_INVALID) {
            // The same text is returned for ERROR_ZREPORT_PARTITION_INVALID,
            // ERROR_MAINTENANCE_REQUIRED and ERROR_CONFIGURE_UNLOCK_KEY_INVALID, so four different
            // codes show the operator one message.
            return "Sam карта повреждена. Требуется замена";
        } else if (result_code == ERROR_RECEIPT_MEMORY_FULL) {
            // Memory full and store-days-limit-exceeded share this text. They are the two codes
            // that shouldSyncData accepts, so a new code given this message is not picked up there
            // unless it is added to that method too.
            return "Имеет много неотправленных счетов. Пожалуйста, закройте текущую смену и начните новую";
        } else if (result_code == ERROR_RECEIPT_TIME_PAST) {
            return "";
        } else if (result_code == ERROR_RECEIPT_STORE_DAYS_LIMIT_EXCEEDED) {
            return "Имеет много неотправленных счетов. Пожалуйста, закройте текущую смену и начните новую";
        } else if (result_code == ERROR_LAST_TRANS_TIME_FORMAT_INVALID) {
            return "";
        } else if (result_code == ERROR_FIRST_RECEIPT_TRANS_TIME_FORMAT_INVALID) {
            return "";
        } else if (result_code == ERROR_ACKNOWLEDGE_WRONG_LENGTH) {
            return "";
        } else if (result_code == ERROR_ACKNOWLEDGE_SIGNATURE_INVALID) {
            return "";
        } else if (result_code == ERROR_ACKNOWLEDGE_TERMINAL_ID_MISMATCH) {
            return "";
        } else if (result_code == ERROR_ZREPORT_PARTITION_INVALID) {
            return "Sam карта повреждена. Требуется замена";
        } else if (result_code == ERROR_OPEN_CLOSE_ZREPORT_WRONG_LENGTH) {
            return "";
        } else if (result_code == ERROR_CLOSE_ZREPORT_TIME_PAST) {
            return "";
        } else if (result_code == ERROR_ZREPORT_SPACE_IS_FULL) {
            return "Сдайте текущую Sam карту и получите новую";
        } else if (result_code == ERROR_CURRENT_TIME_FORMAT_INVALID) {
            return "";
        } else if (result_code == ERROR_RECEIPT_TRANSACTION_TIME_FORMAT_INVALID) {
            return "";
        } else if (result_code == ERROR_ZREPORT_INDEX_OUT_OF_BOUNDS) {
            return "";
        } else if (result_code == ERROR_LOCK_CHALLENGE_INVALID) {
            return "";
        } else if (result_code == ERROR_LOCKED_FOREVER) {
            return "Сдайте текущую Sam карту и получите новую";
        } else if (result_code == ERROR_CONFIGURE_WRONG_LENGTH) {
            return "";
        } else if (result_code == ERROR_CONFIGURE_SIGNATURE_INVALID) {
            return "";
        } else if (result_code == ERROR_CURRENT_ZREPORT_IS_EMPTY) {
            // This is the only code with this text. It is returned when the current report holds
            // no receipts.
            return "В текущей смене нет ни одного счета";
        } else if (result_code == ERROR_RECEIPT_TOTAL_PRICE_ZERO) {
            return "";
        } else if (result_code == ERROR_ZREPORT_IS_NOT_OPEN) {
            // ERROR_ZREPORT_IS_NOT_OPEN and ERROR_ZREPORT_IS_ALREADY_OPEN each have their own
            // text, and these are the only two messages about the open state of the report.
            return "Смена не открыта. Пожалуйста, откройте смену";
        } else if (result_code == ERROR_ZREPORT_OPEN_TIME_FORMAT_INVALID) {
            return "";
        } else if (result_code == ERROR_SALE_REFUND_COUNT_OVERFLOW) {
            return "";
        } else if (result_code == ERROR_ZREPORT_IS_ALREADY_OPEN) {
            return "Смена уже открыта";
        } else if (result_code == ERROR_NOT_ENOUGH_CASH_FOR_REFUND) {
            return "";
        } else if (result_code == ERROR_NOT_ENOUGH_CARD_FOR_REFUND) {
            return "";
        } else if (result_code == ERROR_NOT_ENOUGH_VAT_FOR_REFUND) {
            return "";
        } else if (result_code == ERROR_OPEN_ZREPORT_TIME_PAST) {
            return "";
        } else if (result_code == ERROR_MAINTENANCE_REQUIRED) {
            return "Sam карта повреждена. Требуется замена";
        } else if (result_code == ERROR_CONFIGURE_UNLOCK_KEY_INVALID) {
            return "Sam карта повреждена. Требуется замена";
        } else {
            return "";
        }
    }

    /**
     * Returns true only for price, VAT, cash and card overflow, the codes that share the
     * close-shift message. Every other code returns false, SUCCESS
     * included.
     */
    public static boolean shouldCloseReport(int resultCode) {
        // The comparison is by value only. For example, shouldCloseReport(0x9010) is true, while
        // shouldCloseReport(0x9012), sequence overflow, is false.
        return OfdSamCardStatusTypes.ERROR_RECEIPT_PRICE_OVERFLOW == resultCode ||
                OfdSamCardStatusTypes.ERROR_RECEIPT_VAT_OVERFLOW == resultCode ||
                OfdSamCardStatusTypes.ERROR_RECEIPT_CASH_OVERFLOW == resultCode ||
                OfdSamCardStatusTypes.ERROR_RECEIPT_CARD_OVERFLOW == resultCode;
    }

    /**
     * Returns true only for ERROR_RECEIPT_MEMORY_FULL and ERROR_RECEIPT_STORE_DAYS_LIMIT_EXCEEDED.
     * This set shares no code with shouldCloseReport's, so no status makes both methods true, and
     * a caller may test them in either order.
     */
    public static boolean shouldSyncData(int resultCode) {
        return OfdSamCardStatusTypes.ERROR_RECEIPT_MEMORY_FULL == resultCode ||
                OfdSamCardStatusTypes.ERROR_RECEIPT_STORE_DAYS_LIMIT_EXCEEDED == resultCode;
    }
}
