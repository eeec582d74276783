package android.device;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import taxserver.FiscalData;

import static taxserver.FiscalData.*;

/**
 * Plain stand-in for the Urovo terminal's smart-card reader (device SDK, not available here) with
 * the fiscal SAM card in its slot. The card answers the APDUs that the app's OfdCommandBuildUtils
 * builds, in the forms OfdResultParser and OfdResultParseUtils read (see taxserver.FiscalData),
 * with ISO 7816 status words (0x9000 success, 0x90xx as in OfdSamCardStatusTypes). It keeps its
 * state while the program runs: the Z reports (open or closed, totals, receipt range), the
 * registered receipts, and which of them the tax server has acknowledged; it refuses a receipt
 * while its memory for unacknowledged ones is full (0x9016). The unsent records that the app
 * reads by index keep their places until the next rescan, which drops the acknowledged ones, so a
 * pass that reads the count and then each index finds every record. It signs each record with a
 * key of its own.
 */
public class IccManager {

    /** The most unacknowledged receipts a card's count of them can tell. */
    private static final int MEMORY = 9999;

    private static Card sCard = new Card(MEMORY);

    /**
     * Puts a new, empty SAM card in the terminal.
     */
    public static synchronized void insertNewCard() {
        insertNewCard(MEMORY);
    }

    /**
     * Puts a new, empty SAM card in the terminal with room for this many receipts the tax server
     * has not acknowledged (at most MEMORY).
     */
    public static synchronized void insertNewCard(int unsentReceipts) {
        sCard = new Card(unsentReceipts);
    }

    /**
     * Takes the SAM card out of the terminal: the reader detects no card until one is inserted.
     */
    public static synchronized void removeCard() {
        sCard = null;
    }

    public int open(byte slot, byte cardType, byte voltage) {
        return 0;
    }

    public int detect() {
        synchronized (IccManager.class) {
            return sCard == null ? -1 : 0;
        }
    }

    /**
     * Writes the card's answer to reset and returns its length.
     */
    public int activate(byte[] atr) {
        byte[] answer = {0x3B, 0x00};
        System.arraycopy(answer, 0, atr, 0, answer.length);
        return answer.length;
    }

    /**
     * Returns the length of the answer's data plus the two status bytes, written to sw.
     */
    public int apduTransmit(byte[] command, char length, byte[] response, byte[] sw) {
        synchronized (IccManager.class) {
            if (sCard == null) return -1;
            int status = sCard.execute(Arrays.copyOf(command, length));
            byte[] out = sCard.mOut;
            System.arraycopy(out, 0, response, 0, out.length);
            sw[0] = (byte) (status >> 8);
            sw[1] = (byte) status;
            return out.length + 2;
        }
    }

    public int close() {
        return 0;
    }

    public int deactivate() {
        return 0;
    }

    /** A record the card has signed (null while it is open) and the server may acknowledge. */
    private static class Signed {
        byte[] signed;
        boolean acknowledged;
        /** Acknowledged at the last rescan: gone from the index of unsent records. */
        boolean dropped;

        /** Not acknowledged; in the index, not dropped. */
        boolean unsent(boolean indexed) {
            return indexed ? !dropped : !acknowledged;
        }
    }

    private static final class ZReport extends Signed {
        int number;
        byte[] openTime;
        byte[] closeTime = new byte[8];
        long firstSeq, lastSeq, saleCount, saleCash, saleCard, saleVat;
        long refundCount, refundCash, refundCard, refundVat;

        boolean isOpen() {
            return signed == null;
        }
    }

    private static final class Card {
        private static final long MAX_TOTAL = 999_999_999_999L;
        private static final byte[] APPLET = "fiscaldriveS01".getBytes();

        private final byte[] mKey = new byte[32];
        private final byte[] mTerminal = {'S', 'T', 0, 0, 0, 0, 0, 1};
        private final List<ZReport> mReports = new ArrayList<>();
        private final List<Signed> mReceipts = new ArrayList<>();
        private final int mMemory;
        private long mLastSeq;
        byte[] mOut;

        Card(int memory) {
            mMemory = memory;
            new SecureRandom().nextBytes(mKey);
        }

        int execute(byte[] apdu) {
            mOut = new byte[0];
            byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, apdu.length) : new byte[0];
            int index = apdu.length >= 4 ? (apdu[2] & 0xFF) << 8 | apdu[3] & 0xFF : 0;
            switch (apdu[1] & 0xFF) {
                case 0xA4:
                    return Arrays.equals(data, APPLET) ? 0x9000 : 0x6A82;
                case 0x09:
                    return openReport(data);
                case 0x0F:
                    return closeReport(data);
                case 0x13:
                    return register(data, false);
                case 0x14:
                    return register(data, true);
                case 0x02:
                    if (index >= mReports.size()) return 0x9026;
                    mOut = zRecord(mReports.get(mReports.size() - 1 - index));
                    return 0x9000;
                case 0x03:
                    return unsent(unsentReports(true), index, 0x9026);
                case 0x04:
                    mOut = reportStats();
                    return 0x9000;
                case 0x01:
                    mOut = new byte[]{0, (byte) unsentReports(false).size()};
                    return 0x9000;
                case 0x10:
                    mOut = number(unsentReceipts(false).size(), 2);
                    return 0x9000;
                case 0x12:
                    return unsent(unsentReceipts(true), index, 0x9007);
                case 0x1F:
                    return acknowledge(data, false);
                case 0x0A:
                    return acknowledge(data, true);
                case 0x1A:
                    for (Signed record : mReports) record.dropped = record.acknowledged;
                    for (Signed record : mReceipts) record.dropped = record.acknowledged;
                    return 0x9000;
                default:
                    return 0x6D00;
            }
        }

        /** The signed record at the index (from 1) of the list, or the error. */
        private int unsent(List<? extends Signed> records, int index, int error) {
            if (index < 1 || index > records.size()) return error;
            mOut = records.get(index - 1).signed;
            return 0x9000;
        }

        private ZReport openReportOrNull() {
            ZReport last = mReports.isEmpty() ? null : mReports.get(mReports.size() - 1);
            return last != null && last.isOpen() ? last : null;
        }

        private int openReport(byte[] time) {
            if (time.length != 8) return 0x9020;
            if (openReportOrNull() != null) return 0x9030;
            if (unsentReports(false).size() >= 16) return 0x9022;
            ZReport report = new ZReport();
            report.number = mReports.size() + 1;
            report.openTime = time;
            mReports.add(report);
            return 0x9000;
        }

        private int closeReport(byte[] time) {
            if (time.length != 8) return 0x9020;
            ZReport report = openReportOrNull();
            if (report == null) return 0x902D;
            report.closeTime = time;
            report.signed = sign(concat(new byte[ZREPORT_AT], zRecord(report)));
            return 0x9000;
        }

        /**
         * The data is the receipt's hash (32 bytes) and its total block: time (8), cash, card and
         * VAT (6 each), as the fiscal library builds them.
         */
        private int register(byte[] data, boolean refund) {
            if (data.length != 58) return 0x9009;
            ZReport report = openReportOrNull();
            if (report == null) return 0x902D;
            if (unsentReceipts(false).size() >= mMemory) return 0x9016;
            long cash = FiscalData.number(data, 40, 6);
            long card = FiscalData.number(data, 46, 6);
            long vat = FiscalData.number(data, 52, 6);
            if (cash + card == 0) return 0x902C;
            if (refund) {
                if (cash > report.saleCash - report.refundCash) return 0x9031;
                if (card > report.saleCard - report.refundCard) return 0x9032;
                if (vat > report.saleVat - report.refundVat) return 0x9033;
            }
            if ((refund ? report.refundCash : report.saleCash) + cash > MAX_TOTAL) return 0x9013;
            if ((refund ? report.refundCard : report.saleCard) + card > MAX_TOTAL) return 0x9014;
            if ((refund ? report.refundVat : report.saleVat) + vat > MAX_TOTAL) return 0x9011;
            if (refund) {
                report.refundCount++;
                report.refundCash += cash;
                report.refundCard += card;
                report.refundVat += vat;
            } else {
                report.saleCount++;
                report.saleCash += cash;
                report.saleCard += card;
                report.saleVat += vat;
            }
            report.lastSeq = ++mLastSeq;
            if (report.firstSeq == 0) report.firstSeq = mLastSeq;

            ByteArrayOutputStream header = new ByteArrayOutputStream();
            header.write(refund ? 1 : 0);
            header.write(number(cash, 6), 0, 6);
            header.write(number(card, 6), 0, 6);
            header.write(number(vat, 6), 0, 6);
            header.write(data, 32, 8);
            header.write(number(mLastSeq, 8), 0, 8);
            header.write(number(report.saleCount + report.refundCount, 2), 0, 2);
            header.write(number(report.number, 2), 0, 2);
            header.write(refund ? 2 : 1);
            header.write(new byte[]{1, 0}, 0, 2);
            header.write(mTerminal, 0, 8);
            Signed receipt = new Signed();
            byte[] lead = Arrays.copyOf(data, RECEIPT_HEADER_AT);
            receipt.signed = sign(concat(lead, header.toByteArray()));
            mReceipts.add(receipt);

            // the total block (the signed record and the receipt's totals), the open key that
            // encrypts the receipt for the server, and the fiscal sign
            byte[] totalBlock = concat(receipt.signed, Arrays.copyOfRange(data, 32, 58), new byte[6]);
            byte[] openKey = digest("SHA-256", mKey, receipt.signed);
            mOut = concat(totalBlock, openKey, Arrays.copyOfRange(receipt.signed, RECORD_SIZE - 6, RECORD_SIZE));
            return 0x9000;
        }

    private int acknowledge(byte[] ack, boolean zReport) {
            if (ack.length != ACK_SIZE) return 0x901C;
            if (!Arrays.equals(Arrays.copyOf(ack, 8), mTerminal)) return 0x901E;
            for (Signed record : zReport ? mReports : mReceipts) {
                if (record.signed == null) continue;
                byte[] expected = ackOf(record.signed, zReport);
                if (!Arrays.equals(Arrays.copyOf(expected, 24), Arrays.copyOf(ack, 24))) continue;
                if (!Arrays.equals(expected, ack)) return 0x901D;
                record.acknowledged = true;
                return 0x9000;
            }
            return zReport ? 0x9026 : 0x9008;
        }

        /** Closed reports not acknowledged yet (or, indexed, not dropped), the latest first. */
        private List<ZReport> unsentReports(boolean indexed) {
            List<ZReport> reports = new ArrayList<>();
            for (ZReport report : mReports) {
                if (!report.isOpen() && report.unsent(indexed)) reports.add(0, report);
            }
            return reports;
        }

        /** Receipts not acknowledged yet (or, indexed, not dropped), the oldest first. */
        private List<Signed> unsentReceipts(boolean indexed) {
            List<Signed> receipts = new ArrayList<>();
            for (Signed receipt : mReceipts) if (receipt.unsent(indexed)) receipts.add(receipt);
            return receipts;
        }

        /** Closed reports and unacknowledged ones (two bytes each), then their numbers. */
        private byte[] reportStats() {
            List<ZReport> unsent = unsentReports(false);
            byte[] stats = new byte[36];
            int closed = mReports.size() - (openReportOrNull() == null ? 0 : 1);
            stats[1] = (byte) closed;
            stats[0] = (byte) (closed >> 8);
            stats[3] = (byte) unsent.size();
            for (int i = 0; i < unsent.size(); i++) {
                stats[4 + i * 2] = (byte) (unsent.get(i).number >> 8);
                stats[5 + i * 2] = (byte) unsent.get(i).number;
            }
            return stats;
        }

        private byte[] zRecord(ZReport report) {
            byte[] record = new byte[Z_SIZE];
            put(record, Z_SALE_COUNT, number(report.saleCount, 2));
            put(record, Z_SALE_CASH, number(report.saleCash, 6));
            put(record, Z_SALE_CARD, number(report.saleCard, 6));
            put(record, Z_SALE_VAT, number(report.saleVat, 6));
            put(record, Z_REFUND_COUNT, number(report.refundCount, 2));
            put(record, Z_REFUND_CASH, number(report.refundCash, 6));
            put(record, Z_REFUND_CARD, number(report.refundCard, 6));
            put(record, Z_REFUND_VAT, number(report.refundVat, 6));
            put(record, Z_OPEN, report.openTime);
            put(record, Z_FIRST, number(report.firstSeq, 8));
            put(record, Z_LAST, number(report.lastSeq, 8));
            put(record, Z_CLOSE, report.closeTime);
            put(record, Z_COUNT, number(report.saleCount + report.refundCount, 2));
            put(record, Z_NUMBER, number(report.number, 2));
            record[Z_TYPE] = 1;
            record[Z_TYPE + 1] = 1;
            put(record, Z_TYPE + 3, mTerminal);
            return record;
        }

        /** The record with its leading bytes, then the card's 64-byte signature of them. */
        private byte[] sign(byte[] body) {
            return concat(body, digest("SHA-512", mKey, body));
        }

        private static void put(byte[] target, int at, byte[] value) {
            System.arraycopy(value, 0, target, at, value.length);
        }

        private static byte[] concat(byte[]... parts) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (byte[] part : parts) out.write(part, 0, part.length);
            return out.toByteArray();
        }
    }
}
