/*
 * Drives a smart-card reader through Android's IccManager to run fiscal commands on a card applet.
 * Every public operation first calls selectApplet, which opens, detects and activates the reader
 * and selects the applet. It then sends one APDU that OfdCommandBuildUtils builds as a hex string,
 * and turns the two status bytes into ApduResult.samCardResultCode. Receipt registration adds a
 * second round through the Ytfd encoder: it encodes the receipt, sends the hash to the card,
 * encodes again with the key material the card returns, and wraps the result in a server message.
 * The one IccManager instance is shared across calls and is dropped only by release.
 */
package com.lorletor.cashbox.ofd_data.urovo;

import android.device.IccManager;
import android.os.Build;

import com.google.gson.Gson;
import com.lorletor.cashbox.ofd_data.ofd.OfdCommandBuildUtils;
import com.lorletor.cashbox.ofd_data.ofd.OfdResultParseUtils;
import com.lorletor.cashbox.ofd_data.ofd.OfdResultParser;
import com.lorletor.cashbox.ofd_data.ofd.ServerMessageBuildUtils;
import com.lorletor.cashbox.ofd_data.ofd.model.EncodeMessage;
import com.lorletor.cashbox.ofd_data.ofd.model.EncodedFile;
import com.lorletor.cashbox.ofd_data.ofd.model.EncodedReceiptFile;
import com.lorletor.cashbox.ofd_data.ofd.model.ReceiptEncodeResult;
import com.lorletor.cashbox.ofd_data.sam_card.ApduResult;
import com.lorletor.cashbox.ofd_data.sam_card.ByteUtils;
import com.lorletor.cashbox.ofd_data.sam_card.ISamCard;
import com.lorletor.cashbox.utils.LogManager;

import java.util.ArrayList;

import ytfd.Ytfd;

public class UrovoSamCard implements ISamCard {
    private static final String TAG = "UrovoSamCard";

    /**
     * Both markers are matched as substrings of the trimmed Build.MANUFACTURER, so a manufacturer
     * string that merely contains either one also counts as supported; the match is
     * case-sensitive.
     */
    private static final String VENDOR      = "CKT";
    private static final String VENDOR_OLD  = "UBX";
    private static final float  VOLTAGE_3   = 3.0f;

    /**
     * Created lazily by init on the first selectApplet and set back to null by release, so a call
     * after release builds a fresh manager; every APDU method uses it only after selectApplet has
     * succeeded.
     */
    private IccManager mIccManager;

    public UrovoSamCard() {
        LogManager.printLog(TAG, "init");
    }

    /**
     * Reuses an existing manager, so repeated selectApplet calls keep the same instance and only
     * open/detect/activate it again.
     */
    private void init(){
        if (mIccManager == null) {
            mIccManager = new IccManager();
        }
    }

    @Override
    public boolean isSupportableDevice() {
        // The log shows manufacturer and model together, but only the manufacturer decides the
        // result.
        LogManager.printLog(TAG, "isSupportableDevice -> " + (Build.MANUFACTURER.trim() + Build.MODEL.trim()));
        return Build.MANUFACTURER.trim().contains(VENDOR) || Build.MANUFACTURER.trim().contains(VENDOR_OLD);
    }

    @Override
    public void release() {
        LogManager.printLog(TAG, "release");
        // The null check makes a second release, or a release before any command, do nothing;
        // nulling the field afterwards forces init to build a new manager next time.
        if (mIccManager != null) {
            mIccManager.close();
            mIccManager.deactivate();
            mIccManager = null;
        }
    }

    /**
     * Runs the reader bring-up in a fixed order (open, detect, activate, select) and stops at the
     * first failing step, returning that step's raw return value as samCardResultCode. Each other
     * public method calls this first and relies on it to leave mIccManager non-null and the applet
     * selected.
     */
    @Override
    public ApduResult selectApplet() {
        LogManager.printLog(TAG, "selectApplet");
        init();

        // A nonzero result from open or detect is passed back unchanged in samCardResultCode, so
        // callers see the reader's own code rather than a card status word.
        int deviceResult = mIccManager.open((byte) 1, (byte) 1, (byte) 3);
        LogManager.printLog(TAG, "-------open-------------> " + deviceResult);
        if (deviceResult != 0) {
            ApduResult apduResult = new ApduResult();
            apduResult.samCardResultCode = deviceResult;
            return apduResult;
        }

        deviceResult = mIccManager.detect();
        LogManager.printLog(TAG, "-------detect-------------> " + deviceResult);
        if (deviceResult != 0) {
            ApduResult apduResult = new ApduResult();
            apduResult.samCardResultCode = deviceResult;
            return apduResult;
        }

        // activate fills this buffer with the card's answer-to-reset; the bytes are not read
        // anywhere else in this class.
        byte[] atr = new byte[64];
        deviceResult = mIccManager.activate(atr);
        LogManager.printLog(TAG, "-------activate-------------> " + deviceResult);
        // Unlike open and detect, only -1 counts as an activation failure here; any other return
        // value lets the select command go ahead.
        if (deviceResult == -1) {
            ApduResult apduResult = new ApduResult();
            apduResult.samCardResultCode = deviceResult;
            return apduResult;
        }

        byte[] command = ByteUtils.hexStringToByteArray(
                OfdCommandBuildUtils.createSelectAppletCommand());
        byte[] response = new byte[256];
        byte[] sw = new byte[2];

        LogManager.printLog(TAG, "APDU to send -> " + OfdCommandBuildUtils.createSelectAppletCommand());

        // The length is cast to char, a 16-bit unsigned type, so command lengths up to 65535 pass
        // through unchanged.
        int resultLength = mIccManager.apduTransmit(command, (char)command.length, response, sw);
        LogManager.printLog(TAG, "-------command result -------------> " + resultLength);
        LogManager.printLog(TAG, "APDU RESPONSE -> " + ByteUtils.bytesToHexString(response));
        LogManager.printLog(TAG, "APDU SRP -> " + ByteUtils.bytesToHexString(sw));

        // A transmit failure is reported through deviceResultCode = 1, and samCardResultCode keeps
        // its default, which keeps it apart from card status words.
        if (resultLength == -1) {
            ApduResult apduResult = new ApduResult();
            apduResult.deviceResultCode = 1;
            return apduResult;
        }

        ApduResult apduResult = new ApduResult();
        // The two status bytes are read as one big-endian number: bytes 0x90 0x00 give the hex
        // string "9000", which parses to 36864; 0x6A 0x82 gives 27266.
        apduResult.samCardResultCode = Integer.parseInt(ByteUtils.bytesToHexString(sw), 16);

        return apduResult;
    }

    @Override
    public ApduResult openZReport(String cashierName) {
        // Selecting first means a reader or select failure comes back as selectApplet's own result
        // and the open-shift command is never sent.
        ApduResult selectResult = selectApplet();
        LogManager.printLog(TAG, "openZReport -> " + cashierName);
        if (!selectResult.isSuccess()) return selectResult;
        
        byte[] command = ByteUtils.hexStringToByteArray(
                OfdCommandBuildUtils.createOpenZReportCommand(cashierName));
        byte[] response = new byte[256];
        byte[] sw = new byte[2];

        LogManager.printLog(TAG, "APDU to send -> " + OfdCommandBuildUtils.createOpenZReportCommand(cashierName));

        int resultLength = mIccManager.apduTransmit(command, (char)command.length, response, sw);
        LogManager.printLog(TAG, "-------command result -------------> " + resultLength);
        LogManager.printLog(TAG, "APDU RESPONSE -> " + ByteUtils.bytesToHexString(response));
        LogManager.printLog(TAG, "APDU SRP -> " + ByteUtils.bytesToHexString(sw));

        if (resultLength == -1) {
            ApduResult apduResult = new ApduResult();
            apduResult.deviceResultCode = 1;
            return apduResult;
        }

        ApduResult apduResult = new ApduResult();
        apduResult.samCardResultCode = Integer.parseInt(ByteUtils.bytesToHexString(sw), 16);

        return apduResult;
    }

    @Override
    public ApduResult closeZReport(String cashierName) {
        // Same sequence as openZReport: select, then one APDU built from the cashier name, with
        // only the status word returned.
        ApduResult selectResult = selectApplet();
        LogManager.printLog(TAG, "closeZReport -> " + cashierName);
        if (!selectResult.isSuccess()) return selectResult;

        byte[] command = ByteUtils.hexStringToByteArray(
                OfdCommandBuildUtils.createCloseZReportCommand(cashierName));
        byte[] response = new byte[256];
        byte[] sw = new byte[2];

        LogManager.printLog(TAG, "APDU to send -> " + OfdCommandBuildUtils.createCloseZReportCommand(cashierName));

        int resultLength = mIccManager.apduTransmit(command, (char)command.length, response, sw);
        LogManager.printLog(TAG, "-------command result -------------> " + resultLength);
        LogManager.printLog(TAG, "APDU RESPONSE -> " + ByteUtils.bytesToHexString(response));
        LogManager.printLog(TAG, "APDU SRP -> " + ByteUtils.bytesToHexString(sw));

        if (resultLength == -1) {
            ApduResult apduResult = new ApduResult();
            apduResult.deviceResultCode = 1;
            return apduResult;
        }

        ApduResult apduResult = new ApduResult();
        apduResult.samCardResultCode = Integer.parseInt(ByteUtils.bytesToHexString(sw), 16);

        return apduResult;
    }

    @Override
    public ApduResult registerReceipt(String receiptInfo, boolean isRefund, String qrcodeData) {
        // Registers a sale or refund. The receipt is encoded once to get its hash and total block,
        // and these are sent to the card. On status 9000 the card's reply supplies a total block,
        // an open key, a fiscal sign and a receipt header. The receipt is then encoded again with
        // that key and total block, wrapped as a single file in an EncodeMessage, and encoded for
        // the server. The result also carries the receipt id and a filled-in check link.
        ApduResult selectResult = selectApplet();
        LogManager.printLog(TAG, "registerReceipt -> " + receiptInfo);
        if (!selectResult.isSuccess()) return selectResult;

        // The empty second and third arguments make this first pass produce only the hash and
        // total block; the keyed pass further down passes the card's values in those positions.
        String receiptEncodeResultString = Ytfd.encodeReceipt(receiptInfo,"","");
        LogManager.printLog(TAG, "receipt encode result -> " + receiptEncodeResultString);

        Gson gson = new Gson();
        ReceiptEncodeResult receiptEncodeResult = gson.fromJson(receiptEncodeResultString, ReceiptEncodeResult.class);
        LogManager.printLog(TAG, "receiptHash -> " + receiptEncodeResult.hashHex);
        LogManager.printLog(TAG, "totalBlock -> " + receiptEncodeResult.totalBlockHex);

        byte[] command;
        // isRefund changes only which command builder is used; both take the same hash and total
        // block from the first encoding pass.
        if (isRefund) {
            command = ByteUtils.hexStringToByteArray(
                    OfdCommandBuildUtils.createRefundReceiptCommand(
                            receiptEncodeResult.hashHex, receiptEncodeResult.totalBlockHex));
        } else {
            command = ByteUtils.hexStringToByteArray(
                    OfdCommandBuildUtils.createRegisterReceiptCommand(
                            receiptEncodeResult.hashHex, receiptEncodeResult.totalBlockHex));
        }

        // This larger buffer leaves room for the card's reply, which carries the total block, key,
        // sign and header parsed below.
        byte[] response = new byte[1024];
        byte[] sw = new byte[2];
        // Stays empty unless the card returns more than the two trailing status bytes, so the
        // parsers below always get an array rather than null.
        byte[] out = {};

        LogManager.printLog(TAG, "APDU TO SEND -> " + OfdCommandBuildUtils.createRegisterReceiptCommand(receiptEncodeResult.hashHex, receiptEncodeResult.totalBlockHex));

        int resultLength = mIccManager.apduTransmit(command, (char)command.length, response, sw);
        LogManager.printLog(TAG, "-------command result -------------> " + resultLength);
        LogManager.printLog(TAG, "APDU RESPONSE -> " + ByteUtils.bytesToHexString(response));
        LogManager.printLog(TAG, "APDU SRP -> " + ByteUtils.bytesToHexString(sw));

        if (resultLength == -1) {
            ApduResult apduResult = new ApduResult();
            apduResult.deviceResultCode = 1;
            return apduResult;
        }

        // The copy takes the first resultLength - 2 bytes of response; for example, a resultLength
        // of 130 copies 128 bytes, dropping the two bytes counted for the status word.
        if ((resultLength >= 2) && (resultLength > 2)) {
            out = new byte[resultLength - 2];
            System.arraycopy(response, 0, out, 0, out.length);
        }

        LogManager.printLog(TAG, "RESPONSE DATA -> " + ByteUtils.bytesToHexString(out));

        ApduResult apduResult = new ApduResult();
        // Only status 9000 leads to the second encoding and the server message; any other status
        // returns just the code and leaves result, receiptId and fiscalSign unset.
        if ("9000".equals(ByteUtils.bytesToHexString(sw))) {
            // All three values are sliced out of the same reply array by OfdResultParseUtils and
            // carried on as hex strings, which is the form Ytfd.encodeReceipt and the link
            // template take.
            String totalBlock = ByteUtils.bytesToHexString(OfdResultParseUtils.getTotalBlock(out));
            String openKey = ByteUtils.bytesToHexString(OfdResultParseUtils.getOpenKey(out));
            String fiscalSign = ByteUtils.bytesToHexString(OfdResultParseUtils.getFiscalSign(out));
            LogManager.printLog(TAG, "EncryptedTotalBlock -> " + totalBlock);
            LogManager.printLog(TAG, "openKey -> " + openKey);
            LogManager.printLog(TAG, "FiscalSign -> " + fiscalSign);

            // Encode the receipt again, this time with the open key and total block returned by the card
            String encryptedReceiptFileString = Ytfd.encodeReceipt(receiptInfo, openKey, totalBlock);
            LogManager.printLog(TAG, "encryptedReceiptFile -> " + encryptedReceiptFileString);

            EncodedReceiptFile encodedReceiptFile = gson.fromJson(encryptedReceiptFileString, EncodedReceiptFile.class);
            LogManager.printLog(TAG, "FileHex -> " + encodedReceiptFile.fileHex);
            LogManager.printLog(TAG, "TerminalId -> " + encodedReceiptFile.terminalId);
            LogManager.printLog(TAG, "ReceiptSeq -> " + encodedReceiptFile.receiptSeq);

            // The id comes from the header inside the card's reply, not from the encoder output,
            // so it matches what acknowledgeReceipt later sends back to the card.
            String receiptId = OfdResultParser.getReceiptId(OfdResultParseUtils.getReceiptInfoHeader(out));

            EncodeMessage encodeMessage = new EncodeMessage();
            // The sender id and the file type are fixed values; the message always holds exactly
            // one file, the keyed receipt encoding.
            encodeMessage.senderId = "0100";
            encodeMessage.files = new ArrayList<>();
            EncodedFile encodedFile = new EncodedFile();
            encodedFile.type = 1;
            encodedFile.contentHex = encodedReceiptFile.fileHex;
            encodeMessage.files.add(encodedFile);
            String encodeMessageJson = gson.toJson(encodeMessage);
            LogManager.printLog(TAG, "messageJson -> " + encodeMessageJson);
            // Ytfd takes the JSON form of the message and returns the encoded server message as a
            // string.
            String encodedMessage = Ytfd.encodeMessage(encodeMessageJson);
            LogManager.printLog(TAG, "encodedMessage -> " + encodedMessage);

            apduResult.receiptId = receiptId;
            // getBytes() with no argument uses the platform default charset to turn the encoded
            // string into the bytes stored in result.
            apduResult.result = encodedMessage.getBytes();
            apduResult.samCardResultCode = Integer.parseInt(ByteUtils.bytesToHexString(sw), 16);
            // Placeholders are filled in sequence. A null fiscal sign becomes an empty string, and
            // the code is the QR data with hyphens, colons and spaces removed, so "AB-CD:EF 12"
            // becomes "ABCDEF12".
            apduResult.fiscalSign = "https://ofd.soliq.uz/check?t={terminalID}&r={receiptSeq}&c={code}&s={fiscalSign}"
                    .replace("{terminalID}", encodedReceiptFile.terminalId)
                    .replace("{receiptSeq}", encodedReceiptFile.receiptSeq)
                    .replace("{fiscalSign}", fiscalSign == null ? "" : fiscalSign)
                    .replace("{code}", qrcodeData.replace("-","").replace(":","").replace(" ","")
                    );

            return apduResult;
        }

        // Non-9000 path: the card status is returned on its own, for example 27266 for bytes 6A
        // 82.
        apduResult.samCardResultCode = Integer.parseInt(ByteUtils.bytesToHexString(sw), 16);

        return apduResult;
    }

    @Override
    public ApduResult executeRemoteCommandFromServer(String encryptedRemoteCmd) {
        // Forwards an already encrypted command from the server to the card. Only the status word
        // is returned; the reply bytes are logged and not copied into the result.
        ApduResult selectResult = selectApplet();
        LogManager.printLog(TAG, "executeRemoteCommandFromServer -> " + encryptedRemoteCmd);
        if (!selectResult.isSuccess()) return selectResult;

        byte[] command = ByteUtils.hexStringToByteArray(
                OfdCommandBuildUtils.createExecuteRemoteCmdCommand(encryptedRemoteCmd));
        byte[] response = new byte[1024];
        byte[] sw = new byte[2];
        LogManager.printLog(TAG, "APDU TO SEND -> " + OfdCommandBuildUtils.createExecuteRemoteCmdCommand(encryptedRemoteCmd));

        int resultLength = mIccManager.apduTransmit(command, (char)command.length, response, sw);
        LogManager.printLog(TAG, "-------command result -------------> " + resultLength);
        LogManager.printLog(TAG, "APDU RESPONSE -> " + ByteUtils.bytesToHexString(response));
        LogManager.printLog(TAG, "APDU SRP -> " + ByteUtils.bytesToHexString(sw));

        // The transmit return value is not checked on this path, so the result always carries the
        // parsed status bytes.
        ApduResult apduResult = new ApduResult();
        apduResult.samCardResultCode = Integer.parseInt(ByteUtils.bytesToHexString(sw), 16);

        return apduResult;
    }

    @Override
    public ApduResult acknowledgeReceipt(String receiptId) {
        // Confirms to the card that the server accepted the receipt with this id (the id that
        // registerReceipt and getReceipt put in ApduResult.receiptId); only the status word comes
        // back.
        ApduResult selectResult = selectApplet();
        LogManager.printLog(TAG, "acknowledgeReceipt -> " + receiptId);
        if (!selectResult.isSuccess()) return selectResult;

        byte[] command = ByteUtils.hexStringToByteArray(
                OfdCommandBuildUtils.createAcceptReceiptCommand(receiptId));
        byte[] response = new byte[1024];
        byte[] sw = new byte[2];
        LogManager.printLog(TAG, "APDU TO SEND -> " + OfdCommandBuildUtils.createAcceptReceiptCommand(receiptId));

        int resultLength = mIccManager.apduTransmit(command, (char)command.length, response, sw);
        LogManager.printLog(TAG, "-------command result -------------> " + resultLength);
        LogManager.printLog(TAG, "APDU RESPONSE -> " + ByteUtils.bytesToHexString(response));
        LogManager.printLog(TAG, "APDU SRP -> " + ByteUtils.bytesToHexString(sw));

        ApduResult apduResult = new ApduResult();
        apduResult.samCardResultCode = Integer.parseInt(ByteUtils.bytesToHexString(sw), 16);

        return apduResult;
    }

    @Override
    public ApduResult getZReport(int number) {
        // Fetches the Z-report with the given number from the card and returns it already wrapped
        // as a server message, not as raw card data.
        ApduResult selectResult = selectApplet();
        LogManager.printLog(TAG, "getZReport -> " + number);
        if (!selectResult.isSuccess()) return selectResult;

        byte[] command = ByteUtils.hexStringToByteArray(
                OfdCommandBuildUtils.createGetEncryptedZReportByNumber(number));
        byte[] response = new byte[1024];
        byte[] sw = new byte[2];
        LogManager.printLog(TAG, "APDU TO SEND -> " + OfdCommandBuildUtils.createGetEncryptedZReportByNumber(number));

        int resultLength = mIccManager.apduTransmit(command, (char)command.length, response, sw);
        LogManager.printLog(TAG, "-------command result -------------> " + resultLength);
        LogManager.printLog(TAG, "APDU RESPONSE -> " + ByteUtils.bytesToHexString(response));
        LogManager.printLog(TAG, "APDU SRP -> " + ByteUtils.bytesToHexString(sw));


        ApduResult apduResult = new ApduResult();
        if ("9000".equals(ByteUtils.bytesToHexString(sw))) {
            // On 9000 the reply is taken as resultLength bytes, the last two counted as status, so
            // data holds resultLength - 2 bytes from the start of response.
            byte[] data = new byte[resultLength - 2];
            System.arraycopy(response, 0, data, 0, data.length);
            LogManager.printLog(TAG, "data size -> " + data.length);
            LogManager.printLog(TAG, "data -> " + ByteUtils.bytesToHexString(data));

            // This call only parses and logs; the header and signature read just after are
            // likewise only logged, and the server message is built from the whole data array.
            OfdResultParser.parseAndPrintEncryptedZReport(data);
            String encryptedZReportInfoHeader = ByteUtils.bytesToHexString(OfdResultParseUtils.getZReportInfoHeader(data));
            String encryptedZReportSignature = ByteUtils.bytesToHexString(OfdResultParseUtils.getZReportSignature(data));
            LogManager.printLog(TAG, "ZReportInfoHeader -> " + encryptedZReportInfoHeader);
            LogManager.printLog(TAG, "ZReportSignature -> " + encryptedZReportSignature);

            // The message builder returns hex text, which is converted back to bytes for result;
            // the size log shows the byte length after that conversion.
            String encryptedZReportFile = ServerMessageBuildUtils.createZReportServerMessage(data);
            LogManager.printLog(TAG, "encryptedZReportFile -> " + encryptedZReportFile);
            LogManager.printLog(TAG, "encryptedZReportFile size -> " + ByteUtils.hexStringToByteArray(encryptedZReportFile).length);

            apduResult.result = ByteUtils.hexStringToByteArray(encryptedZReportFile);
            apduResult.samCardResultCode = Integer.parseInt(ByteUtils.bytesToHexString(sw), 16);

            return apduResult;
        }

        apduResult.samCardResultCode = Integer.parseInt(ByteUtils.bytesToHexString(sw), 16);

        return apduResult;
    }

    @Override
    public ApduResult getReceipt(int number) {
        // Same shape as getZReport, but for a stored receipt. The receipt id is read from the
        // card's header, so the caller can acknowledge it after sending the message.
        ApduResult selectResult = selectApplet();
        LogManager.printLog(TAG, "getReceipt -> " + number);
        if (!selectResult.isSuccess()) return selectResult;

        byte[] command = ByteUtils.hexStringToByteArray(
                OfdCommandBuildUtils.createGetReceiptByNumberCommand(number));
        byte[] response = new byte[1024];
        byte[] sw = new byte[2];
        LogManager.printLog(TAG, "APDU TO SEND -> " + OfdCommandBuildUtils.createGetReceiptByNumberCommand(number));

        int resultLength = mIccManager.apduTransmit(command, (char)command.length, response, sw);
        LogManager.printLog(TAG, "-------command result -------------> " + resultLength);
        LogManager.printLog(TAG, "APDU RESPONSE -> " + ByteUtils.bytesToHexString(response));
        LogManager.printLog(TAG, "APDU SRP -> " + ByteUtils.bytesToHexString(sw));

        ApduResult apduResult = new ApduResult();
        if ("9000".equals(ByteUtils.bytesToHexString(sw))) {
            byte[] data = new byte[resultLength - 2];
            System.arraycopy(response, 0, data, 0, data.length);

            OfdResultParser.parseAndPrintEncryptedReceiptInfo(data);
            String encryptedReceiptInfoHeader = ByteUtils.bytesToHexString(OfdResultParseUtils.getReceiptInfoHeader(data));
            String encryptedReceiptSignature = ByteUtils.bytesToHexString(OfdResultParseUtils.getReceiptSignature(data));
            LogManager.printLog(TAG, "ReceiptInfoHeader -> " + encryptedReceiptInfoHeader);
            LogManager.printLog(TAG, "ReceiptSignature -> " + encryptedReceiptSignature);

            String encryptedReceiptFile = ServerMessageBuildUtils.createReceiptServerMessage(data);
            LogManager.printLog(TAG, "encryptedReceiptFile -> " + encryptedReceiptFile);

            // The header is sliced from the same data array that was used to build the server
            // message, so the id and the message describe the same receipt.
            apduResult.receiptId = OfdResultParser.getReceiptId(OfdResultParseUtils.getReceiptInfoHeader(data));
            apduResult.result = ByteUtils.hexStringToByteArray(encryptedReceiptFile);
            apduResult.samCardResultCode = Integer.parseInt(ByteUtils.bytesToHexString(sw), 16);
            return apduResult;
        }

        apduResult.samCardResultCode = Integer.parseInt(ByteUtils.bytesToHexString(sw), 16);

        return apduResult;
    }

    @Override
    public ApduResult getZReportStats() {
        // Returns the raw reply bytes for the Z-report statistics command; the parse call only
        // logs the fields it finds.
        ApduResult selectResult = selectApplet();
        LogManager.printLog(TAG, "getZReportStats");
        if (!selectResult.isSuccess()) return selectResult;

        byte[] command = ByteUtils.hexStringToByteArray(
                OfdCommandBuildUtils.createGetZReportStatsCommand());
        byte[] response = new byte[1024];
        byte[] sw = new byte[2];
        LogManager.printLog(TAG, "APDU TO SEND -> " + OfdCommandBuildUtils.createGetZReportStatsCommand());

        int resultLength = mIccManager.apduTransmit(command, (char)command.length, response, sw);
        LogManager.printLog(TAG, "-------command result -------------> " + resultLength);
        LogManager.printLog(TAG, "APDU RESPONSE -> " + ByteUtils.bytesToHexString(response));
        LogManager.printLog(TAG, "APDU SRP -> " + ByteUtils.bytesToHexString(sw));

        // On any non-9000 status result is this empty array, not null, so callers can check its
        // length without a null test.
        byte[] data = {};
        ApduResult apduResult = new ApduResult();
        if ("9000".equals(ByteUtils.bytesToHexString(sw))) {
            data = new byte[resultLength - 2];
            System.arraycopy(response, 0, data, 0, data.length);

            OfdResultParser.parseAndPrintZReportStats(data);
            LogManager.printLog(TAG, "APDU TO SEND -> " + OfdCommandBuildUtils.createGetZReportStatsCommand());
            LogManager.printLog(TAG, "out data -> " + ByteUtils.bytesToHexString(data));
            LogManager.printLog(TAG, "result code -> " + ByteUtils.bytesToHexString(sw));
        }
        apduResult.result = data;
        apduResult.samCardResultCode = Integer.parseInt(ByteUtils.bytesToHexString(sw), 16);

        return apduResult;
    }

    @Override
    public ApduResult getUnAckReceiptCount() {
        // Returns the raw reply bytes of the unacknowledged-receipts command without parsing them;
        // on a non-9000 status result is empty and only the code matters.
        ApduResult selectResult = selectApplet();
        LogManager.printLog(TAG, "getUnAckReceiptCount");
        if (!selectResult.isSuccess()) return selectResult;

        byte[] command = ByteUtils.hexStringToByteArray(
                OfdCommandBuildUtils.createGetUncommittedReceiptsCommand());
        byte[] response = new byte[1024];
        byte[] sw = new byte[2];
        LogManager.printLog(TAG, "APDU TO SEND -> " + OfdCommandBuildUtils.createGetUncommittedReceiptsCommand());

        int resultLength = mIccManager.apduTransmit(command, (char)command.length, response, sw);
        LogManager.printLog(TAG, "-------command result -------------> " + resultLength);
        LogManager.printLog(TAG, "APDU RESPONSE -> " + ByteUtils.bytesToHexString(response));
        LogManager.printLog(TAG, "APDU SRP -> " + ByteUtils.bytesToHexString(sw));

        byte[] data = {};
        ApduResult apduResult = new ApduResult();
        if ("9000".equals(ByteUtils.bytesToHexString(sw))) {
            data = new byte[resultLength - 2];
            System.arraycopy(response, 0, data, 0, data.length);

            LogManager.printLog(TAG, "APDU TO SEND -> " + OfdCommandBuildUtils.createGetZReportStatsCommand());
            LogManager.printLog(TAG, "out data -> " + ByteUtils.bytesToHexString(data));
            LogManager.printLog(TAG, "result code -> " + ByteUtils.bytesToHexString(sw));
        }
        apduResult.result = data;
        apduResult.samCardResultCode = Integer.parseInt(ByteUtils.bytesToHexString(sw), 16);

        return apduResult;
    }

    @Override
    public ApduResult acknowledgeZReport(String zReportId) {
        // Counterpart of acknowledgeReceipt for Z-reports: sends the given id to the card and
        // returns only the status word.
        ApduResult selectResult = selectApplet();
        LogManager.printLog(TAG, "acknowledgeZReport -> " + zReportId);
        if (!selectResult.isSuccess()) return selectResult;

        byte[] command = ByteUtils.hexStringToByteArray(
                OfdCommandBuildUtils.createAcceptZReportCommand(zReportId));
        byte[] response = new byte[1024];
        byte[] sw = new byte[2];
        LogManager.printLog(TAG, "APDU TO SEND -> " + OfdCommandBuildUtils.createAcceptZReportCommand(zReportId));

        int resultLength = mIccManager.apduTransmit(command, (char)command.length, response, sw);
        LogManager.printLog(TAG, "-------command result -------------> " + resultLength);
        LogManager.printLog(TAG, "APDU RESPONSE -> " + ByteUtils.bytesToHexString(response));
        LogManager.printLog(TAG, "APDU SRP -> " + ByteUtils.bytesToHexString(sw));

        ApduResult apduResult = new ApduResult();
        apduResult.samCardResultCode = Integer.parseInt(ByteUtils.bytesToHexString(sw), 16);

        return apduResult;
    }

    @Override
    public ApduResult rescan() {
        // Sends the rescan command and hands back whatever data bytes the card returns on 9000,
        // unparsed; on any other status result is empty.
        ApduResult selectResult = selectApplet();
        LogManager.printLog(TAG, "rescan");
        if (!selectResult.isSuccess()) return selectResult;

        byte[] command = ByteUtils.hexStringToByteArray(
                OfdCommandBuildUtils.createRescanReceiptCommand());
        byte[] response = new byte[1024];
        byte[] sw = new byte[2];
        LogManager.printLog(TAG, "APDU TO SEND -> " + OfdCommandBuildUtils.createRescanReceiptCommand());

        int resultLength = mIccManager.apduTransmit(command, (char)command.length, response, sw);
        LogManager.printLog(TAG, "-------command result -------------> " + resultLength);
        LogManager.printLog(TAG, "APDU RESPONSE -> " + ByteUtils.bytesToHexString(response));
        LogManager.printLog(TAG, "APDU SRP -> " + ByteUtils.bytesToHexString(sw));

        byte[] data = {};
        ApduResult apduResult = new ApduResult();
        if ("9000".equals(ByteUtils.bytesToHexString(sw))) {
            data = new byte[resultLength - 2];
            System.arraycopy(response, 0, data, 0, data.length);

            LogManager.printLog(TAG, "APDU TO SEND -> " + OfdCommandBuildUtils.createGetZReportStatsCommand());
            LogManager.printLog(TAG, "out data -> " + ByteUtils.bytesToHexString(data));
            LogManager.printLog(TAG, "result code -> " + ByteUtils.bytesToHexString(sw));
        }
        apduResult.result = data;
        apduResult.samCardResultCode = Integer.parseInt(ByteUtils.bytesToHexString(sw), 16);

        return apduResult;
    }

    @Override
    public ApduResult getUnAckZReportCount() {
        // Returns the raw bytes of the Z-report count command; how the count is laid out in them
        // is left to the caller.
        ApduResult selectResult = selectApplet();
        LogManager.printLog(TAG, "getUnAckZReportCount");

        if (!selectResult.isSuccess()) return selectResult;

        byte[] command = ByteUtils.hexStringToByteArray(OfdCommandBuildUtils.createGetZReportCountCommand());
        byte[] response = new byte[1024];
        byte[] sw = new byte[2];
        LogManager.printLog(TAG, "APDU TO SEND -> " + OfdCommandBuildUtils.createGetZReportCountCommand());

        int resultLength = mIccManager.apduTransmit(command, (char)command.length, response, sw);
        LogManager.printLog(TAG, "-------command result -------------> " + resultLength);
        LogManager.printLog(TAG, "APDU RESPONSE -> " + ByteUtils.bytesToHexString(response));
        LogManager.printLog(TAG, "APDU SRP -> " + ByteUtils.bytesToHexString(sw));

        byte[] data = {};
        ApduResult apduResult = new ApduResult();
        if ("9000".equals(ByteUtils.bytesToHexString(sw))) {
            data = new byte[resultLength - 2];
            System.arraycopy(response, 0, data, 0, data.length);

            LogManager.printLog(TAG, "APDU TO SEND -> " + OfdCommandBuildUtils.createGetZReportCountCommand());
            LogManager.printLog(TAG, "out data -> " + ByteUtils.bytesToHexString(data));
            LogManager.printLog(TAG, "result code -> " + ByteUtils.bytesToHexString(sw));
        }
        apduResult.result = data;
        apduResult.samCardResultCode = Integer.parseInt(ByteUtils.bytesToHexString(sw), 16);

        return apduResult;
    }

    @Override
    public ApduResult getZReportInfo(int number) {
        // Unlike getZReport, the reply bytes are returned as they are, with no server-message
        // wrapping and no parsing.
        ApduResult selectResult = selectApplet();
        LogManager.printLog(TAG, "getZReport -> " + number);
        if (!selectResult.isSuccess()) return selectResult;

        byte[] command = ByteUtils.hexStringToByteArray(
                OfdCommandBuildUtils.createGetZReportInfoByNumber(number));
        byte[] response = new byte[1024];
        byte[] sw = new byte[2];
        LogManager.printLog(TAG, "APDU TO SEND -> " + OfdCommandBuildUtils.createGetZReportInfoByNumber(number));

        int resultLength = mIccManager.apduTransmit(command, (char)command.length, response, sw);
        LogManager.printLog(TAG, "-------command result -------------> " + resultLength);
        LogManager.printLog(TAG, "APDU RESPONSE -> " + ByteUtils.bytesToHexString(response));
        LogManager.printLog(TAG, "APDU SRP -> " + ByteUtils.bytesToHexString(sw));

        ApduResult apduResult = new ApduResult();
        if ("9000".equals(ByteUtils.bytesToHexString(sw))) {
            byte[] data = new byte[resultLength - 2];
            System.arraycopy(response, 0, data, 0, data.length);
            LogManager.printLog(TAG, "data size -> " + data.length);
            LogManager.printLog(TAG, "data -> " + ByteUtils.bytesToHexString(data));

            apduResult.result = data;
            apduResult.samCardResultCode = Integer.parseInt(ByteUtils.bytesToHexString(sw), 16);

            return apduResult;
        }

        apduResult.samCardResultCode = Integer.parseInt(ByteUtils.bytesToHexString(sw), 16);

        return apduResult;
    }

    @Override
    public boolean isAvailable() {
        // Availability means the full bring-up and applet select succeeded. The reader is left
        // open afterwards, because nothing here calls release.
        ApduResult apduResult = selectApplet();

        return apduResult.isSuccess();
    }
}
