/*
 * Decodes fixed-layout binary records (message frames, card status, receipt headers, Z-report
 * headers and Z-report status tables). Each field is copied out with System.arraycopy, rendered as
 * hex through ByteUtils and logged under TAG. Frames are read front to back with a running cursor,
 * and the length of their data comes from a preceding size field. The other records are read at
 * absolute offsets, taken from the highest field down to offset 0. Many multi-byte counters and
 * totals go through convertToLCD to reverse their byte order before hex rendering. All methods are
 * static and none check array length, so a record that is too short makes arraycopy throw an index
 * exception.
 */
package com.lorletor.cashbox.ofd_data.ofd;

import com.lorletor.cashbox.ofd_data.ofd.model.ZReportInfo;
import com.lorletor.cashbox.ofd_data.sam_card.ByteUtils;
import com.lorletor.cashbox.utils.LogManager;

import java.util.ArrayList;
import java.util.List;

public class OfdResultParser {

    /**
     * Log tag passed to every LogManager.printLog call in this class.
     */
    private static final String TAG = "OfdResultParser";

    /**
     * Decodes a hex-encoded frame with curPos as the read cursor. It reads a 23-byte header
     * (1+2+8+8+1+1+2), then a data block whose length comes from the size field, then a 4-byte
     * trailer. A frame with empty data still needs 27 bytes; a shorter frame throws from
     * arraycopy.
     */
    public static void parseAndPrintReceivedData(String receivedData) {
        final byte[] mData = ByteUtils.hexStringToByteArray(receivedData);
        int curPos = 0;

        byte[] version = new byte[1];
        // Offset 0 is used directly because curPos is still 0 here; every later field is read at
        // curPos, and curPos then advances by the field's length.
        System.arraycopy(mData, 0, version, 0, version.length);
        curPos += version.length;
        LogManager.printLog(TAG, "Version       :  " + ByteUtils.bytesToHexString(version));

        byte[] senderId = new byte[2];
        System.arraycopy(mData, curPos, senderId, 0, senderId.length);
        curPos += senderId.length;
        LogManager.printLog(TAG, "SenderId      :  " + ByteUtils.bytesToHexString(senderId));

        byte[] terminalId = new byte[8];
        System.arraycopy(mData, curPos, terminalId, 0, terminalId.length);
        curPos += terminalId.length;
        LogManager.printLog(TAG, "TerminalId    :  " + ByteUtils.bytesToHexString(terminalId));

        byte[] localDate = new byte[8];
        System.arraycopy(mData, curPos, localDate, 0, localDate.length);
        curPos += localDate.length;
        LogManager.printLog(TAG, "LocalDate     :  " + ByteUtils.bytesToHexString(localDate));

        byte[] count = new byte[1];
        System.arraycopy(mData, curPos, count, 0, count.length);
        curPos += count.length;
        LogManager.printLog(TAG, "Count         :  " + ByteUtils.bytesToHexString(count));

        byte[] typeOf0 = new byte[1];
        System.arraycopy(mData, curPos, typeOf0, 0, typeOf0.length);
        curPos += typeOf0.length;
        LogManager.printLog(TAG, "Type of 0     :  " + ByteUtils.bytesToHexString(typeOf0));

        byte[] sizeOfData = new byte[2];
        System.arraycopy(mData, curPos, sizeOfData, 0, sizeOfData.length);
        // The size field is stored low byte first. Reversing it puts the high byte first, so its
        // hex text parses as a normal number: stored 34 12 becomes 12 34, which reads as "1234"
        // and gives 4660.
        byte[] sizeOfDataLCD = convertToLCD(sizeOfData);
        curPos += sizeOfData.length;
        LogManager.printLog(TAG, "Size of data  :  " + ByteUtils.bytesToHexString(sizeOfDataLCD));
        LogManager.printLog(TAG, "Size of decim :  " + Integer.parseInt(ByteUtils.bytesToHexString(sizeOfDataLCD), 16));

        // The data length comes from the reversed size. A stored size of 00 00 gives an empty
        // array, so the CRC is then read right after the header at offset 23.
        byte[] data = new byte[Integer.parseInt(ByteUtils.bytesToHexString(sizeOfDataLCD), 16)];
        System.arraycopy(mData, curPos, data, 0, data.length);
        curPos += data.length;
        LogManager.printLog(TAG, "Data          :  " + ByteUtils.bytesToHexString(data));

        // The CRC is copied at curPos without advancing it and is only logged. Any bytes after it
        // are ignored.
        byte[] crc32 = new byte[4];
        System.arraycopy(mData, curPos, crc32, 0, crc32.length);
        LogManager.printLog(TAG, "Crc32         :  " + ByteUtils.bytesToHexString(crc32));
    }

    /**
     * Same layout and cursor logic as parseAndPrintReceivedData, but the input is raw bytes
     * instead of a hex string, and the same 27-byte minimum applies.
     */
    public static void parseAndPrintSendData(byte[] mData1) {
        final byte[] mData = mData1;
        int curPos = 0;

        byte[] version = new byte[1];
        System.arraycopy(mData, 0, version, 0, version.length);
        curPos += version.length;
        LogManager.printLog(TAG, "Version       :  " + ByteUtils.bytesToHexString(version));

        byte[] senderId = new byte[2];
        System.arraycopy(mData, curPos, senderId, 0, senderId.length);
        curPos += senderId.length;
        LogManager.printLog(TAG, "SenderId      :  " + ByteUtils.bytesToHexString(senderId));

        byte[] terminalId = new byte[8];
        System.arraycopy(mData, curPos, terminalId, 0, terminalId.length);
        curPos += terminalId.length;
        LogManager.printLog(TAG, "TerminalId    :  " + ByteUtils.bytesToHexString(terminalId));

        byte[] localDate = new byte[8];
        System.arraycopy(mData, curPos, localDate, 0, localDate.length);
        curPos += localDate.length;
        LogManager.printLog(TAG, "LocalDate     :  " + ByteUtils.bytesToHexString(localDate));

        byte[] count = new byte[1];
        System.arraycopy(mData, curPos, count, 0, count.length);
        curPos += count.length;
        LogManager.printLog(TAG, "Count         :  " + ByteUtils.bytesToHexString(count));

        byte[] typeOf0 = new byte[1];
        System.arraycopy(mData, curPos, typeOf0, 0, typeOf0.length);
        curPos += typeOf0.length;
        LogManager.printLog(TAG, "Type of 0     :  " + ByteUtils.bytesToHexString(typeOf0));

        byte[] sizeOfData = new byte[2];
        System.arraycopy(mData, curPos, sizeOfData, 0, sizeOfData.length);
        byte[] sizeOfDataLCD = convertToLCD(sizeOfData);
        curPos += sizeOfData.length;
        // This line logs the size bytes in stored order. The decimal line below and the data
        // length use the reversed order, so stored 34 12 logs "3412" here but 4660 below.
        LogManager.printLog(TAG, "Size of data  :  " + ByteUtils.bytesToHexString(sizeOfData));
        LogManager.printLog(TAG, "Size of decim :  " + Integer.parseInt(ByteUtils.bytesToHexString(sizeOfDataLCD), 16));

        byte[] data = new byte[Integer.parseInt(ByteUtils.bytesToHexString(sizeOfDataLCD), 16)];
        System.arraycopy(mData, curPos, data, 0, data.length);
        curPos += data.length;
        LogManager.printLog(TAG, "Data          :  " + ByteUtils.bytesToHexString(data));

        byte[] crc32 = new byte[4];
        System.arraycopy(mData, curPos, crc32, 0, crc32.length);
        LogManager.printLog(TAG, "Crc32         :  " + ByteUtils.bytesToHexString(crc32));
    }

    /**
     * Reads a card status record at fixed offsets. The highest field, the terminal id, ends at
     * byte 51, so the array needs at least 52 bytes. Terminal id, version, type and the three
     * 8-byte fields are logged in stored order; the counters and memory sizes are reversed first.
     */
    public static void parseAndPrintCardInfo(byte[] cardInfoByteData) {
        final byte[] mCardInfoByteData = cardInfoByteData;

        // Fields are stored from the end of the record towards its start

        //region terminalId ---------------------------
        byte[] mTerminalId = new byte[8];
        System.arraycopy(mCardInfoByteData, 44, mTerminalId, 0, mTerminalId.length);
        LogManager.printLog(TAG, "TerminalId    :  " + ByteUtils.bytesToHexString(mTerminalId));
        //endregion ------------------------------------------
        //region version Of Service ---------------------------
        byte[] mServiceVersionData = new byte[2];
        System.arraycopy(mCardInfoByteData, 42, mServiceVersionData, 0, mServiceVersionData.length);
        LogManager.printLog(TAG, "Version       :  " + ByteUtils.bytesToHexString(mServiceVersionData));
        //endregion ------------------------------------------
        //region Type Of Service ---------------------------
        byte[] mServiceTypeData = new byte[1];
        System.arraycopy(mCardInfoByteData, 41, mServiceTypeData, 0, mServiceTypeData.length);
        LogManager.printLog(TAG, "Type          :  " + ByteUtils.bytesToHexString(mServiceTypeData));
        //endregion ------------------------------------------
        //region fRecSeq
        byte[] fCurrentRecSeqData = new byte[8];
        // The three 8-byte fields at 33, 25 and 17 lie back to back (bytes 17..40) and are logged
        // without reversal.
        System.arraycopy(mCardInfoByteData, 33, fCurrentRecSeqData, 0, fCurrentRecSeqData.length);
        LogManager.printLog(TAG, "CurrentRecSeq :  " + ByteUtils.bytesToHexString(fCurrentRecSeqData));

        byte[] currentTimeData = new byte[8];
        System.arraycopy(mCardInfoByteData, 25, currentTimeData, 0, currentTimeData.length);
        LogManager.printLog(TAG, "CurrentTime   :  " + ByteUtils.bytesToHexString(currentTimeData));

        byte[] fFirstRecTimeData = new byte[8];
        System.arraycopy(mCardInfoByteData, 17, fFirstRecTimeData, 0, fFirstRecTimeData.length);
        LogManager.printLog(TAG, "FirstRecTime  :  " + ByteUtils.bytesToHexString(fFirstRecTimeData));
        //endregion ---------------------------

        //region ZReports info
        byte[] fZReportMaxCntData = new byte[2];
        // The four 2-byte counters fill bytes 9..16, and each is reversed before logging, so
        // stored 0A 00 prints "000A".
        System.arraycopy(mCardInfoByteData, 15, fZReportMaxCntData, 0, fZReportMaxCntData.length);
        LogManager.printLog(TAG, "ZReportMaxCnt :  " + ByteUtils.bytesToHexString(convertToLCD(fZReportMaxCntData)));

        byte[] fZReportCntData = new byte[2];
        System.arraycopy(mCardInfoByteData, 13, fZReportCntData, 0, fZReportCntData.length);
        LogManager.printLog(TAG, "ZReportCnt    :  " + ByteUtils.bytesToHexString(convertToLCD(fZReportCntData)));

        byte[] zRecMaxCntData = new byte[2];
        System.arraycopy(mCardInfoByteData, 11, zRecMaxCntData, 0, zRecMaxCntData.length);
        LogManager.printLog(TAG, "ZRecMaxCnt    :  " + ByteUtils.bytesToHexString(convertToLCD(zRecMaxCntData)));

        byte[] zRecCntData = new byte[2];
        System.arraycopy(mCardInfoByteData, 9, zRecCntData, 0, zRecCntData.length);
        LogManager.printLog(TAG, "ZRecCnt       :  " + ByteUtils.bytesToHexString(convertToLCD(zRecCntData)));
        //endregion

        //region memory
        byte[] avlDeselectMemData = new byte[3];
        // The three memory fields are 3 bytes each at offsets 6, 3 and 0, filling bytes 0..8. Each
        // is reversed, so stored 00 10 02 prints "021000".
        System.arraycopy(mCardInfoByteData, 6, avlDeselectMemData, 0, avlDeselectMemData.length);
        LogManager.printLog(TAG, "AvlDeselectMem:  " + ByteUtils.bytesToHexString(convertToLCD(avlDeselectMemData)));

        byte[] avlResetMemData = new byte[3];
        System.arraycopy(mCardInfoByteData, 3, avlResetMemData, 0, avlResetMemData.length);
        LogManager.printLog(TAG, "AvlResetMem   :  " + ByteUtils.bytesToHexString(convertToLCD(avlResetMemData)));

        byte[] avlPersistMemData = new byte[3];
        System.arraycopy(mCardInfoByteData, 0, avlPersistMemData, 0, avlPersistMemData.length);
        LogManager.printLog(TAG, "AvlPersistMem :  " + ByteUtils.bytesToHexString(convertToLCD(avlPersistMemData)));
        //endregion
    }

    /**
     * Reads a 50-byte receipt record whose terminal id sits at 42..49. getReceiptId uses the same
     * offsets, and so does the 50-byte inner block in parseAndPrintEncryptedReceiptInfo.
     */
    public static void parseAndPrintReceiptInfo(byte[] receiptInfoByteData) {
        final byte[] mReceiptInfoByteData = receiptInfoByteData;

        //region terminalId ---------------------------
        byte[] mTerminalId = new byte[8];
        System.arraycopy(mReceiptInfoByteData, 42, mTerminalId, 0, mTerminalId.length);
        LogManager.printLog(TAG, "TerminalId    :  " + ByteUtils.bytesToHexString(mTerminalId));
        //endregion ---------------------------
        //region serviceVersion ---------------------------
        byte[] mServiceVersionData = new byte[2];
        System.arraycopy(mReceiptInfoByteData, 40, mServiceVersionData, 0, mServiceVersionData.length);
        LogManager.printLog(TAG, "Version       :  " + ByteUtils.bytesToHexString(mServiceVersionData));
        //endregion ---------------------------
        //region termType ---------------------------
        byte[] mServiceTypeData = new byte[1];
        System.arraycopy(mReceiptInfoByteData, 39, mServiceTypeData, 0, mServiceTypeData.length);
        LogManager.printLog(TAG, "Type          :  " + ByteUtils.bytesToHexString(mServiceTypeData));
        //endregion ---------------------------
        //region Type of Receipt ---------------------------
        byte[] fTypeOfReceiptData = new byte[2];
        // The two 2-byte fields at 37 and 35 are logged in stored order without convertToLCD,
        // unlike the totals further down.
        System.arraycopy(mReceiptInfoByteData, 37, fTypeOfReceiptData, 0, fTypeOfReceiptData.length);
        LogManager.printLog(TAG, "Number         :  " + ByteUtils.bytesToHexString(fTypeOfReceiptData));

        // The array variable is reassigned only after the first 2-byte field has been logged. Each
        // log line therefore shows its own offset's bytes.
        fTypeOfReceiptData = new byte[2];
        System.arraycopy(mReceiptInfoByteData, 35, fTypeOfReceiptData, 0, fTypeOfReceiptData.length);
        LogManager.printLog(TAG, "Count          :  " + ByteUtils.bytesToHexString(fTypeOfReceiptData));
        //endregion ----------------------------------------------
        //region fReceiptNumber ---------------------------
        byte[] fCurrentReceiptSeqData = new byte[8];
        System.arraycopy(mReceiptInfoByteData, 27, fCurrentReceiptSeqData, 0, fCurrentReceiptSeqData.length);
        LogManager.printLog(TAG, "CurrentRecSeq :  " + ByteUtils.bytesToHexString(fCurrentReceiptSeqData));
        //endregion ----------------------------------
        //region ReceiptTime ------------------
        byte[] fCurrentReceiptTimeData = new byte[8];
        System.arraycopy(mReceiptInfoByteData, 19, fCurrentReceiptTimeData, 0, fCurrentReceiptTimeData.length);
        LogManager.printLog(TAG, "Trans. time   :  " + ByteUtils.bytesToHexString(fCurrentReceiptTimeData));
        //endregion ---------------------
        //region fTotals ---------------------------
        byte[] fTotalSaleVATData = new byte[6];
        // The three 6-byte totals at 13, 7 and 1 cover bytes 1..18, and each is reversed before
        // logging: stored 50 00 00 00 00 00 prints "000000000050".
        System.arraycopy(mReceiptInfoByteData, 13, fTotalSaleVATData, 0, fTotalSaleVATData.length);
        LogManager.printLog(TAG, "TotalVAT      :  " + ByteUtils.bytesToHexString(convertToLCD(fTotalSaleVATData)));

        byte[] fTotalSaleCardData = new byte[6];
        System.arraycopy(mReceiptInfoByteData, 7, fTotalSaleCardData, 0, fTotalSaleCardData.length);
        LogManager.printLog(TAG, "TotalCard     :  " + ByteUtils.bytesToHexString(convertToLCD(fTotalSaleCardData)));

        byte[] fTotalSaleCashData = new byte[6];
        System.arraycopy(mReceiptInfoByteData, 1, fTotalSaleCashData, 0, fTotalSaleCashData.length);
        LogManager.printLog(TAG, "TotalCash     :  " + ByteUtils.bytesToHexString(convertToLCD(fTotalSaleCashData)));

        byte[] fSaleFlagData = new byte[1];
        System.arraycopy(mReceiptInfoByteData, 0, fSaleFlagData, 0, fSaleFlagData.length);
        // Logs a boolean rather than hex. It is true only when the flag byte at offset 0 renders
        // as "00"; any other value logs false.
        LogManager.printLog(TAG, "SALE          :  " + ByteUtils.bytesToHexString(fSaleFlagData).equals("00"));
        //endregion
    }

    /**
     * Builds an identifier from three fields of the same 50-byte receipt record, in stored order:
     * terminal id (42..49), then receipt sequence (27..34), then time (19..26). At two hex
     * characters per byte, the result is always 48 characters for a record of at least 50 bytes.
     */
    public static String getReceiptId(byte[] receiptInfoByteData) {
        final byte[] mReceiptInfoByteData = receiptInfoByteData;

        String receiptID = "";

        //region terminalId ---------------------------
        byte[] mTerminalId = new byte[8];
        System.arraycopy(mReceiptInfoByteData, 42, mTerminalId, 0, mTerminalId.length);
        LogManager.printLog(TAG, "TerminalId    :  " + ByteUtils.bytesToHexString(mTerminalId));
        // The order of the three appends defines the identifier's layout. Moving one of them
        // changes every identifier this method produces.
        receiptID += ByteUtils.bytesToHexString(mTerminalId);
        //endregion ---------------------------

        //region fRecSeq ------------------
        byte[] fCurrentReceiptSeqData = new byte[8];
        System.arraycopy(mReceiptInfoByteData, 27, fCurrentReceiptSeqData, 0, fCurrentReceiptSeqData.length);
        LogManager.printLog(TAG, "CurrentRecSeq :  " + ByteUtils.bytesToHexString(fCurrentReceiptSeqData));
        receiptID += ByteUtils.bytesToHexString(fCurrentReceiptSeqData);
        //endregion -----------------

        //region ReceiptTime ------------------
        byte[] fCurrentReceiptTimeData = new byte[8];
        System.arraycopy(mReceiptInfoByteData, 19, fCurrentReceiptTimeData, 0, fCurrentReceiptTimeData.length);
        LogManager.printLog(TAG, "Trans. time   :  " + ByteUtils.bytesToHexString(fCurrentReceiptTimeData));
        receiptID += ByteUtils.bytesToHexString(fCurrentReceiptTimeData);
        //endregion ---------------------

        LogManager.printLog(TAG, "receiptID -> " + receiptID);

        return receiptID;
    }

    /**
     * The Z-report record is 87 bytes, with the terminal id at 79..86. This matches the 87-byte
     * header inside an encrypted Z report. Numbers and sequences are byte-reversed. Open and
     * close times keep stored order and pass through convertToAppDateFormat, so they can be null.
     */
    public static ZReportInfo parseAndPrintZReportInfo(byte[] ZReportInfoByteData) {
        // Each field is stored on this object before it is logged. Most log lines therefore show
        // the value as it is kept, except the close time, which is logged as raw hex.
        ZReportInfo zReportInfo = new ZReportInfo();

        final byte[] mZReportInfoByteData = ZReportInfoByteData;

        //region terminalId ---------------------------
        byte[] mTerminalId = new byte[8];
        System.arraycopy(mZReportInfoByteData, 79, mTerminalId, 0, mTerminalId.length);
        zReportInfo.terminalId = ByteUtils.bytesToHexString(mTerminalId);
        LogManager.printLog(TAG, "TerminalId      :  " + zReportInfo.terminalId);
        //endregion ---------------------------
        //region serviceVersion ---------------------------
        byte[] mServiceVersionData = new byte[2];
        System.arraycopy(mZReportInfoByteData, 77, mServiceVersionData, 0, mServiceVersionData.length);
        zReportInfo.version = ByteUtils.bytesToHexString(mServiceVersionData);
        LogManager.printLog(TAG, "Version         :  " + zReportInfo.version);
        //endregion ---------------------------
        //region termType ---------------------------
        byte[] mServiceTypeData = new byte[1];
        System.arraycopy(mZReportInfoByteData, 76, mServiceTypeData, 0, mServiceTypeData.length);
        zReportInfo.type = ByteUtils.bytesToHexString(mServiceTypeData);
        LogManager.printLog(TAG, "Type            :  " + zReportInfo.type);
        //endregion ---------------------------
        //region fReportNumber ----------------------
        byte[] fReportNumData = new byte[2];
        System.arraycopy(mZReportInfoByteData, 74, fReportNumData, 0, fReportNumData.length);
        // convertToLCD reverses the byte order but keeps the nibbles inside each byte, so bytes
        // 01 02 give "0201". Every reversed field below behaves the same way.
        zReportInfo.number = ByteUtils.bytesToHexString(convertToLCD(fReportNumData));
        LogManager.printLog(TAG, "Number          :  " + zReportInfo.number);

        byte[] fReportCntData = new byte[2];
        System.arraycopy(mZReportInfoByteData, 72, fReportCntData, 0, fReportCntData.length);
        // The count at 72..73 is reversed like the number above and kept as a hex string, not
        // parsed.
        zReportInfo.count = ByteUtils.bytesToHexString(convertToLCD(fReportCntData));
        LogManager.printLog(TAG, "Count           :  " + zReportInfo.count);
        //endregion ----------------------------------------------
        //region CloseTime ------------------
        byte[] fCloseReportTimeData = new byte[8];
        System.arraycopy(mZReportInfoByteData, 64, fCloseReportTimeData, 0, fCloseReportTimeData.length);
        // The close time is converted from its stored-order hex, so an unset time can leave
        // closeDate null. The log below prints the raw bytes, while the open-time log further down
        // prints the converted, possibly null, value.
        zReportInfo.closeDate = convertToAppDateFormat(ByteUtils.bytesToHexString(fCloseReportTimeData));
        LogManager.printLog(TAG, "CloseTime       :  " + ByteUtils.bytesToHexString(fCloseReportTimeData));
        //endregion ---------------------
        //region fRecSeq ------------------
        byte[] fCurrentReceiptSeqData = new byte[8];
        System.arraycopy(mZReportInfoByteData, 56, fCurrentReceiptSeqData, 0, fCurrentReceiptSeqData.length);
        // Both sequences (56..63 and 48..55) are 8 bytes, reversed and kept as hex strings rather
        // than numbers.
        zReportInfo.lastReceiptSeq = ByteUtils.bytesToHexString(convertToLCD(fCurrentReceiptSeqData));
        LogManager.printLog(TAG, "Last rec. Seq   :  " + zReportInfo.lastReceiptSeq);

        byte[] fFirstReceiptSeqData = new byte[8];
        System.arraycopy(mZReportInfoByteData, 48, fFirstReceiptSeqData, 0, fFirstReceiptSeqData.length);
        zReportInfo.firstReceiptSeq = ByteUtils.bytesToHexString(convertToLCD(fFirstReceiptSeqData));
        LogManager.printLog(TAG, "First rec. Seq  :  " + zReportInfo.firstReceiptSeq);
        //endregion -----------------
        //region OpenTime ------------------
        byte[] fOpenReportTimeData = new byte[8];
        System.arraycopy(mZReportInfoByteData, 40, fOpenReportTimeData, 0, fOpenReportTimeData.length);
        zReportInfo.openDate = convertToAppDateFormat(ByteUtils.bytesToHexString(fOpenReportTimeData));
        LogManager.printLog(TAG, "OpenTime        :  " + zReportInfo.openDate);
        //endregion ---------------------

        //region REFUND

        //region fTotalVATData
        byte[] fTotalRefundVATData = new byte[6];
        System.arraycopy(mZReportInfoByteData, 34, fTotalRefundVATData, 0, fTotalRefundVATData.length);
        // Double.parseDouble reads the reversed hex text as a decimal number, so each nibble
        // counts as one decimal digit: stored 34 12 00 00 00 00 reverses to "000000001234", which
        // gives 1234.0. The value is only meaningful when every nibble is 0 to 9.
        zReportInfo.totalRefundVAT = Double.parseDouble(ByteUtils.bytesToHexString(convertToLCD(fTotalRefundVATData)));
        LogManager.printLog(TAG, "TotalRefundVAT  :  " + zReportInfo.totalRefundVAT);
        //endregion

        //region fTotalCardData
        byte[] fTotalRefundCardData = new byte[6];
        System.arraycopy(mZReportInfoByteData, 28, fTotalRefundCardData, 0, fTotalRefundCardData.length);
        // Refund card total at 28..33, decoded the same way as the VAT total above.
        zReportInfo.totalRefundCard = Double.parseDouble(ByteUtils.bytesToHexString(convertToLCD(fTotalRefundCardData)));
        LogManager.printLog(TAG, "TotalRefundCard :  " + zReportInfo.totalRefundCard);
        //endregion

        //region fTotalCashData
        byte[] fTotalRefundCashData = new byte[6];
        System.arraycopy(mZReportInfoByteData, 22, fTotalRefundCashData, 0, fTotalRefundCashData.length);
        // Refund cash total at 22..27, decoded the same way.
        zReportInfo.totalRefundCash = Double.parseDouble(ByteUtils.bytesToHexString(convertToLCD(fTotalRefundCashData)));
        LogManager.printLog(TAG, "TotalRefundCash :  " + zReportInfo.totalRefundCash);
        //endregion

        //region fTotalCountData
        byte[] fTotalRefundCountData = new byte[2];
        System.arraycopy(mZReportInfoByteData, 20, fTotalRefundCountData, 0, fTotalRefundCountData.length);
        // Integer.parseInt without a radix reads the reversed hex text as decimal, unlike the
        // radix-16 parses in the stats methods: stored 12 00 gives "0012" and then 12, not 18.
        zReportInfo.totalRefundCount = Integer.parseInt(ByteUtils.bytesToHexString(convertToLCD(fTotalRefundCountData)));
        LogManager.printLog(TAG, "TotalRefundCnt  :  " + zReportInfo.totalRefundCount);
        //endregion

        //endregion

        //region SALE

        //region fTotalVATData
        byte[] fTotalSaleVATData = new byte[6];
        // The sale block repeats the refund block's layout 20 bytes lower: VAT at 14, card at 8,
        // cash at 2 and count at 0. It is decoded the same way.
        System.arraycopy(mZReportInfoByteData, 14, fTotalSaleVATData, 0, fTotalSaleVATData.length);
        zReportInfo.totalSaleVAT = Double.parseDouble(ByteUtils.bytesToHexString(convertToLCD(fTotalSaleVATData)));
        LogManager.printLog(TAG, "TotalSaleVAT    :  " + zReportInfo.totalSaleVAT);
        //endregion

        //region fTotalCardData
        byte[] fTotalCardData = new byte[6];
        System.arraycopy(mZReportInfoByteData, 8, fTotalCardData, 0, fTotalCardData.length);
        zReportInfo.totalSaleCard = Double.parseDouble(ByteUtils.bytesToHexString(convertToLCD(fTotalCardData)));
        LogManager.printLog(TAG, "TotalSaleCard   :  " + zReportInfo.totalSaleCard);
        //endregion

        //region fTotalSaleCashData
        byte[] fTotalSaleCashData = new byte[6];
        System.arraycopy(mZReportInfoByteData, 2, fTotalSaleCashData, 0, fTotalSaleCashData.length);
        zReportInfo.totalSaleCash = Double.parseDouble(ByteUtils.bytesToHexString(convertToLCD(fTotalSaleCashData)));
        LogManager.printLog(TAG, "TotalSaleCash   :  " + zReportInfo.totalSaleCash);
        //endregion

        //region fTotalSaleCountData
        byte[] fTotalSaleCountData = new byte[2];
        // The sale count at bytes 0..1 is the lowest field. The record therefore spans bytes 0..86
        // with no gaps between the fields read.
        System.arraycopy(mZReportInfoByteData, 0, fTotalSaleCountData, 0, fTotalSaleCountData.length);
        zReportInfo.totalSaleCount = Integer.parseInt(ByteUtils.bytesToHexString(convertToLCD(fTotalSaleCountData)));
        LogManager.printLog(TAG, "TotalSaleCount  :  " + zReportInfo.totalSaleCount);
        //endregion

        //endregion

        return zReportInfo;
    }

    /**
     * Reads a status table: a 2-byte total at offset 0, a 2-byte unacknowledged count at 2, then
     * 16 two-byte slots at 4..35, so the table needs 36 bytes. Values are parsed in stored order
     * with radix 16 and no reversal, so stored 00 05 reads as 5.
     */
    public static void parseAndPrintZReportStats(byte[] encryptedZReportStats) {
        final byte[] mZReportStats = encryptedZReportStats;

        byte[] closedZReportTotalCount = new byte[2];
        System.arraycopy(mZReportStats, 0, closedZReportTotalCount, 0, closedZReportTotalCount.length);
        LogManager.printLog(TAG, "ClosedZReportTotalCount       :  " + Integer.parseInt(ByteUtils.bytesToHexString(closedZReportTotalCount), 16));

        byte[] closedUnAckZReportTotalCount = new byte[2];
        System.arraycopy(mZReportStats, 2, closedUnAckZReportTotalCount, 0, closedUnAckZReportTotalCount.length);
        LogManager.printLog(TAG, "ClosedUnAckZReportTotalCount  :  " + Integer.parseInt(ByteUtils.bytesToHexString(closedUnAckZReportTotalCount), 16));

        // Always reads all 16 slots, whatever the count at offset 2 says. Slot i starts at 4 + 2i,
        // so the last slot covers bytes 34..35.
        for (int i = 0; i < 16; i++) {
            byte[] closedUnAckZReportNumber = new byte[2];
            System.arraycopy(mZReportStats, 4 + i * 2, closedUnAckZReportNumber, 0, closedUnAckZReportNumber.length);
            LogManager.printLog(TAG, "ClosedUnAckZReportNumber " + (i + 1) + "    :  " + Integer.parseInt(ByteUtils.bytesToHexString(closedUnAckZReportNumber), 16));
        }
    }

    /**
     * Same layout and logging as parseAndPrintZReportStats. It also returns which slots hold a
     * value.
     */
    public static List<Integer> parseAndReturnZReportStats(byte[] encryptedZReportStats) {
        List<Integer> idList = new ArrayList<>();

        final byte[] mZReportStats = encryptedZReportStats;

        byte[] closedZReportTotalCount = new byte[2];
        System.arraycopy(mZReportStats, 0, closedZReportTotalCount, 0, closedZReportTotalCount.length);
        LogManager.printLog(TAG, "ClosedZReportTotalCount       :  " + Integer.parseInt(ByteUtils.bytesToHexString(closedZReportTotalCount), 16));

        byte[] closedUnAckZReportTotalCount = new byte[2];
        System.arraycopy(mZReportStats, 2, closedUnAckZReportTotalCount, 0, closedUnAckZReportTotalCount.length);
        LogManager.printLog(TAG, "ClosedUnAckZReportTotalCount  :  " + Integer.parseInt(ByteUtils.bytesToHexString(closedUnAckZReportTotalCount), 16));

        for (int i = 0; i < 16; i++) {
            byte[] closedUnAckZReportNumber = new byte[2];
            System.arraycopy(mZReportStats, 4 + i * 2, closedUnAckZReportNumber, 0, closedUnAckZReportNumber.length);
            LogManager.printLog(TAG, "ClosedUnAckZReportNumber " + (i + 1) + "    :  " + Integer.parseInt(ByteUtils.bytesToHexString(closedUnAckZReportNumber), 16));

            // Four hex digits parse to 0..65535 and are never negative, so this test keeps the
            // nonzero slots. The list records the slot index i, counted from 0, not the number
            // read: nonzero slots 0 and 3 give [0, 3], and a table with all slots zero gives an
            // empty list.
            if (Integer.parseInt(ByteUtils.bytesToHexString(closedUnAckZReportNumber), 16) > 0) {
                idList.add(i);
            }
        }
        return idList;
    }

    /**
     * Reads a container with a 64-byte signature at 95..158 and a 50-byte block at 45..94, so it
     * needs at least 159 bytes. Bytes 0..44 are not read. Inside the block, fields use the offsets
     * from parseAndPrintReceiptInfo.
     */
    public static void parseAndPrintEncryptedReceiptInfo(byte[] encryptedReceiptContents) {
        final byte[] mEncryptedReceiptInfoByteData = encryptedReceiptContents;

        byte[] signatureData = new byte[64];
        System.arraycopy(mEncryptedReceiptInfoByteData, 95, signatureData, 0, signatureData.length);
        LogManager.printLog(TAG, "Signature         :  " + ByteUtils.bytesToHexString(signatureData));

        byte[] cipherData = new byte[50];
        System.arraycopy(mEncryptedReceiptInfoByteData, 45, cipherData, 0, cipherData.length);
        LogManager.printLog(TAG, "ReceiptInfoHeader :  " + ByteUtils.bytesToHexString(cipherData));

        //region terminalId
        byte[] terminalIdData = new byte[8];
        // Offsets from here on are relative to the copied 50-byte block, not to the container: 42
        // here is container byte 87.
        System.arraycopy(cipherData, 42, terminalIdData, 0, terminalIdData.length);
        LogManager.printLog(TAG, "TerminalId        :  " + ByteUtils.bytesToHexString(terminalIdData));
        //endregion terminalId

        //region version
        byte[] versionData = new byte[2];
        System.arraycopy(cipherData, 40, versionData, 0, versionData.length);
        LogManager.printLog(TAG, "Version           :  " + ByteUtils.bytesToHexString(versionData));
        //endregion

        //region type
        byte[] typeOfZReportData = new byte[1];
        System.arraycopy(cipherData, 39, typeOfZReportData, 0, typeOfZReportData.length);
        LogManager.printLog(TAG, "Type              :  " + ByteUtils.bytesToHexString(typeOfZReportData));
        //endregion

        //region number and count
        byte[] countData = new byte[2];
        // Both 2-byte fields are logged in stored order, matching parseAndPrintReceiptInfo.
        System.arraycopy(cipherData, 37, countData, 0, countData.length);
        LogManager.printLog(TAG, "Number            :  " + ByteUtils.bytesToHexString(countData));

        byte[] counData = new byte[2];
        System.arraycopy(cipherData, 35, counData, 0, counData.length);
        LogManager.printLog(TAG, "Count             :  " + ByteUtils.bytesToHexString(counData));
        //endregion

        //region Current receipt sequence
        byte[] currentRecSeqData = new byte[8];
        // The sequence at block bytes 27..34 is logged without reversal, as in getReceiptId.
        System.arraycopy(cipherData, 27, currentRecSeqData, 0, currentRecSeqData.length);
        LogManager.printLog(TAG, "ReceiptSq         :  " + ByteUtils.bytesToHexString(currentRecSeqData));
        //endregion

        //region Current Time
        byte[] currentTimeData = new byte[8];
        System.arraycopy(cipherData, 19, currentTimeData, 0, currentTimeData.length);
        LogManager.printLog(TAG, "Trans. time       :  " + ByteUtils.bytesToHexString(currentTimeData));
        //endregion
    }

    /**
     * Uses the same container positions for the signature (95..158), but the block here is 87
     * bytes at 8..94, with field offsets matching parseAndPrintZReportInfo. Bytes 0..7 are not
     * read.
     */
    public static void parseAndPrintEncryptedZReport(byte[] encryptedZReport) {
        final byte[] encryptedZReportData = encryptedZReport;

        byte[] signatureData = new byte[64];
        System.arraycopy(encryptedZReportData, 95, signatureData, 0, signatureData.length);
        LogManager.printLog(TAG, "Signature         :  " + ByteUtils.bytesToHexString(signatureData));

        byte[] cipherData = new byte[87];
        System.arraycopy(encryptedZReportData, 8, cipherData, 0, cipherData.length);
        LogManager.printLog(TAG, "ReceiptInfoHeader :  " + ByteUtils.bytesToHexString(cipherData));

        //region terminalId
        byte[] terminalIdData = new byte[8];
        System.arraycopy(cipherData, 79, terminalIdData, 0, terminalIdData.length);
        LogManager.printLog(TAG, "TerminalId        :  " + ByteUtils.bytesToHexString(terminalIdData));
        //endregion terminalId

        //region version
        byte[] versionData = new byte[2];
        System.arraycopy(cipherData, 77, versionData, 0, versionData.length);
        LogManager.printLog(TAG, "Version           :  " + ByteUtils.bytesToHexString(versionData));
        //endregion

        //region type of Z Report
        byte[] typeOfZReportData = new byte[1];
        System.arraycopy(cipherData, 76, typeOfZReportData, 0, typeOfZReportData.length);
        LogManager.printLog(TAG, "Type              :  " + ByteUtils.bytesToHexString(typeOfZReportData));
        //endregion

        //region number of Z Report
        byte[] countData = new byte[2];
        // Number and count are logged in stored order here, whereas parseAndPrintZReportInfo
        // reverses them. The same bytes therefore print differently in the two methods.
        System.arraycopy(cipherData, 74, countData, 0, countData.length);
        LogManager.printLog(TAG, "Number            :  " + ByteUtils.bytesToHexString(countData));

        byte[] counData = new byte[2];
        System.arraycopy(cipherData, 72, counData, 0, counData.length);
        LogManager.printLog(TAG, "Count             :  " + ByteUtils.bytesToHexString(counData));
        //endregion

        //region Close time
        byte[] closeTimeData = new byte[8];
        System.arraycopy(cipherData, 64, closeTimeData, 0, closeTimeData.length);
        LogManager.printLog(TAG, "CloseTime         :  " + ByteUtils.bytesToHexString(closeTimeData));
        //endregion

        //region Last and first receipt seq
        byte[] lastReceiptSeqData = new byte[8];
        // In this method only the two sequences are reversed. The close and open times are logged
        // as raw hex and are not passed through convertToAppDateFormat.
        System.arraycopy(cipherData, 56, lastReceiptSeqData, 0, lastReceiptSeqData.length);
        LogManager.printLog(TAG, "Last rec. Seq     :  " + ByteUtils.bytesToHexString(convertToLCD(lastReceiptSeqData)));

        byte[] firstReceiptSeqData = new byte[8];
        System.arraycopy(cipherData, 48, firstReceiptSeqData, 0, firstReceiptSeqData.length);
        LogManager.printLog(TAG, "First rec. Seq    :  " + ByteUtils.bytesToHexString(convertToLCD(firstReceiptSeqData)));
        //endregion

        //region Open time
        byte[] currentTimeData = new byte[8];
        System.arraycopy(cipherData, 40, currentTimeData, 0, currentTimeData.length);
        LogManager.printLog(TAG, "OpenTime          :  " + ByteUtils.bytesToHexString(currentTimeData));
        //endregion
    }


    /**
     * Returns a new array with the byte order reversed and leaves the input unchanged. An empty
     * input gives an empty array; with an odd length the middle byte stays in place, so 01 02 03
     * becomes 03 02 01.
     */
    static byte[] convertToLCD(byte[] data) {
        int size = data.length;
        byte[] result = new byte[size];

        for (int i = 0; i < size; i++) {
            int pos = size - i - 1;
            result[pos] = data[i];
        }
        return result;
    }

    /**
     * Turns a hex time string into "year-month-day hour:minute:second" by slicing characters: 0–3
     * are the year, 4–5 the month, 6–7 the day, 8–9 are dropped, 10–11 are the hour, 12–13 the
     * minute, and the rest the seconds. A string shorter than 14 characters throws from substring.
     */
    private static String convertToAppDateFormat(String dateStr) {
        if (dateStr == null) {
            return null;
        }
        // A leading "0" is treated as an unset time and returns null. This covers a field of all
        // zero bytes as well as any value whose first nibble is 0.
        if (dateStr.startsWith("0")) return null;

        String day = dateStr.substring(6, 8);
        String month = dateStr.substring(4, 6);
        String year = dateStr.substring(0, 4);

        String h = dateStr.substring(10, 12);
        String m = dateStr.substring(12, 14);
        // substring(14) keeps everything from index 14 on. An input longer than 16 characters
        // therefore puts the extra characters into the seconds part.
        String s = dateStr.substring(14);

        return year + "-" + month + "-" + day + " " + h + ":" + m + ":" + s;
    }

}
