package taxserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32C;

/**
 * Stand-in data formats shared by the SAM card stand-in (android.device.IccManager), the stand-in
 * fiscal library (go.ytfd.YtfdStandIn) and the replacement tax server (TaxServer), written from
 * what the app reads (OfdResultParser, OfdResultParseUtils, ServerMessageBuildUtils, TCPClient):
 * <ul>
 * <li>numbers: decimal digits filling the field, two a byte, low byte first (the app reverses the
 * bytes back); times: the card's 16 digits yyyyMMdd54HHmmss, one digit a nibble;</li>
 * <li>a card record is 159 bytes: a receipt has 45 leading bytes, its 50-byte header and a 64-byte
 * signature; a Z report has 8 leading bytes, its 87-byte record and the signature;</li>
 * <li>a frame: version 1, sender id 2, terminal id 8, local time 8, file count 1, per file its type 1,
 * length 2 (low byte first) and content, then the CRC-32C of all before it (4 bytes, high first).</li>
 * </ul>
 */
public final class FiscalData {

    public static final int RECORD_SIZE = 159;
    public static final int RECEIPT_HEADER_AT = 45;
    public static final int ZREPORT_AT = 8;
    public static final int SIGNATURE_AT = 95;
    /** Where a record's terminal id lies, in both kinds of record. */
    public static final int TERMINAL_AT = 87;
    /** Receipt header fields. */
    public static final int R_CASH = 1, R_CARD = 7, R_VAT = 13, R_TIME = 19, R_SEQ = 27, R_COUNT = 35,
            R_NUMBER = 37, R_TYPE = 39;
    /** Z report record fields. */
    public static final int Z_SALE_COUNT = 0, Z_SALE_CASH = 2, Z_SALE_CARD = 8, Z_SALE_VAT = 14,
            Z_REFUND_COUNT = 20, Z_REFUND_CASH = 22, Z_REFUND_CARD = 28, Z_REFUND_VAT = 34, Z_OPEN = 40,
            Z_FIRST = 48, Z_LAST = 56, Z_CLOSE = 64, Z_COUNT = 72, Z_NUMBER = 74, Z_TYPE = 76, Z_SIZE = 87;
    /** The acknowledgement of a record: its id (24 bytes) and the start of its signature (24). */
    public static final int ACK_SIZE = 48;

    private FiscalData() {
    }

    public static byte[] number(long value, int size) {
        return reversed(hex(String.format(Locale.ROOT, "%0" + (size * 2) + "d", value)));
    }

    public static long number(byte[] data, int from, int size) {
        return Long.parseLong(hex(reversed(slice(data, from, size))));
    }

    private static byte[] reversed(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) result[i] = bytes[bytes.length - 1 - i];
        return result;
    }

    /** "yyyy-MM-dd HH:mm:ss" in the card's time form. */
    public static byte[] time(String dateTime) {
        return hex(dateTime.replace(" ", "54").replace("-", "").replace(":", ""));
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    /** A terminal id as the app shows it: two letters, then the rest in hex. */
    public static String terminalName(byte[] record) {
        return new String(slice(record, TERMINAL_AT, 2), StandardCharsets.US_ASCII)
                + hex(slice(record, TERMINAL_AT + 2, 6));
    }

    /** What a server acknowledgement of this record starts with. */
    public static byte[] ackOf(byte[] record, boolean zReport) {
        ByteArrayOutputStream ack = new ByteArrayOutputStream();
        ack.write(record, TERMINAL_AT, 8);
        if (zReport) {
            ack.write(record, ZREPORT_AT + Z_OPEN, 8);
            ack.write(record, ZREPORT_AT + Z_CLOSE, 8);
        } else {
            ack.write(record, RECEIPT_HEADER_AT + R_SEQ, 8);
            ack.write(record, RECEIPT_HEADER_AT + R_TIME, 8);
        }
        ack.write(record, SIGNATURE_AT, ACK_SIZE - 24);
        return ack.toByteArray();
    }

    public static byte[] digest(String algorithm, byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            for (byte[] part : parts) digest.update(part);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] slice(byte[] data, int from, int size) {
        return Arrays.copyOfRange(data, from, from + size);
    }

    public static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x", b & 0xFF));
        return text.toString();
    }

    /** A message between the terminal and the tax server. */
    public static final class Frame {
        public int version = 3;
        public byte[] sender = new byte[2];
        public byte[] terminal = new byte[8];
        public byte[] time = time(now());
        /** False when the CRC-32C read with the frame does not match its bytes. */
        public boolean intact = true;
        public final List<Integer> types = new ArrayList<>();
        public final List<byte[]> contents = new ArrayList<>();

        public Frame add(int type, byte[] content) {
            types.add(type);
            contents.add(content);
            return this;
        }

        public byte[] encode() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(version);
            out.write(sender, 0, 2);
            out.write(terminal, 0, 8);
            out.write(time, 0, 8);
            out.write(types.size());
            for (int i = 0; i < types.size(); i++) {
                byte[] content = contents.get(i);
                out.write(types.get(i));
                out.write(content.length & 0xFF);
                out.write(content.length >> 8);
                out.write(content, 0, content.length);
            }
            CRC32C crc = new CRC32C();
            crc.update(out.toByteArray());
            long value = crc.getValue();
            for (int shift = 24; shift >= 0; shift -= 8) out.write((int) (value >> shift));
            return out.toByteArray();
        }

        public static Frame decode(byte[] bytes) throws IOException {
            Frame frame = read(new java.io.ByteArrayInputStream(bytes));
            if (!frame.intact) throw new IOException("CRC-32C mismatch");
            return frame;
        }

        /** Reads one frame; an IOException tells a short one. */
        public static Frame read(InputStream input) throws IOException {
            DataInputStream in = new DataInputStream(input);
            ByteArrayOutputStream seen = new ByteArrayOutputStream();
            Frame frame = new Frame();
            byte[] head = new byte[20];
            in.readFully(head);
            seen.write(head, 0, head.length);
            frame.version = head[0] & 0xFF;
            frame.sender = slice(head, 1, 2);
            frame.terminal = slice(head, 3, 8);
            frame.time = slice(head, 11, 8);
            for (int i = 0, count = head[19] & 0xFF; i < count; i++) {
                byte[] fileHead = new byte[3];
                in.readFully(fileHead);
                byte[] content = new byte[(fileHead[1] & 0xFF) | (fileHead[2] & 0xFF) << 8];
                in.readFully(content);
                seen.write(fileHead, 0, 3);
                seen.write(content, 0, content.length);
                frame.add(fileHead[0] & 0xFF, content);
            }
            CRC32C crc = new CRC32C();
            crc.update(seen.toByteArray());
            frame.intact = in.readInt() == (int) crc.getValue();
            return frame;
        }
    }
}
