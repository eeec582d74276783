package com.lorletor.cashbox.ofd_data.ofd;

import com.lorletor.cashbox.ofd_data.ofd.crc32c.Crc32;
import com.lorletor.cashbox.ofd_data.ofd.crc32c.CrcCalculator;
import com.lorletor.cashbox.ofd_data.sam_card.ByteUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ServerMessageBuildUtils {


    // Builds the receipt server message in hex:
    // header, register id, date time, message length, message, CRC32C
    public static String createReceiptServerMessage(byte[] message) {
        // we can get register id if we will cut 50 bytes
        byte[] serialNumBytes = new byte[50];
        // The message must be at least 95 bytes, or arraycopy throws IndexOutOfBoundsException.
        // Bytes 45 to 94 are taken, and the register id is bytes 42 to 49 of that slice, which are
        // message bytes 87 to 94.
        System.arraycopy(message, 45, serialNumBytes, 0, 50);

        byte[] registerIdHex = new byte[8];
        System.arraycopy(serialNumBytes, 42, registerIdHex, 0, 8);

        // This differs from the Z report header only in the "0100" field and the final "02".
        String key = "03" + "0100" + ByteUtils.bytesToHexString(registerIdHex) + getDateTimeInSamFormat() + "01" + "02";

        // The two length bytes are written low byte first. For example, length 300 reverses to
        // 2c010000, and the first four characters give "2c01".
        String messageLength = String.format("%08x", Integer.reverseBytes(message.length)).substring(0, 4);
        key += messageLength + ByteUtils.bytesToHexString(message);
        // The CRC32C covers every byte before it, header included, and is appended as hex.
        String crc = calculateCrc32(key);
        key += crc;
        return key;
    }

    // Builds the z report server message in hex:
    // header, register id, date time, message length, message, CRC32C
    public static String createZReportServerMessage(byte[] message) {
        // we can get register id if we will cut 50 bytes
        byte[] serialNumBytes = new byte[50];
        System.arraycopy(message, 45, serialNumBytes, 0, 50);

        byte[] registerIdHex = new byte[8];
        System.arraycopy(serialNumBytes, 42, registerIdHex, 0, 8);

        // This differs from the receipt header only in the "1000" field and the final "03".
        String key = "03" + "1000" + ByteUtils.bytesToHexString(registerIdHex) + getDateTimeInSamFormat() + "01" + "03";

        String messageLength = String.format("%08x", Integer.reverseBytes(message.length)).substring(0, 4);
        key += messageLength + ByteUtils.bytesToHexString(message);
        String crc = calculateCrc32(key);
        key += crc;
        return key;
    }

    private static String calculateCrc32(String messageInHex) {
        byte[] messageByte = ByteUtils.hexStringToByteArray(messageInHex);
        CrcCalculator crcCalculator = new CrcCalculator(Crc32.Crc32C);
        long crcValue = crcCalculator.Calc(messageByte, 0, messageByte.length);
        // Zero-padded to the 4 bytes of the CRC field.
        String crcStr = String.format("%08x", crcValue);
        return crcStr;
    }

    private static String getDateTime() {
        SimpleDateFormat sdf =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return sdf.format(new Date());
    }

    private static String getDateTimeInSamFormat() {
        // This produces the same yyyyMMdd54HHmmss form as SamCardController, read from the device
        // clock at build time.
        return getDateTime().replace(" ", "54")
                .replaceAll("-", "")
                .replaceAll(":", "");
    }

}
