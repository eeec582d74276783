package com.lorletor.cashbox.ofd_data.ofd;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lorletor.cashbox.AuthController;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.ofd.model.ReceiptCache;
import com.lorletor.cashbox.ofd_data.ofd.model.DecodedServerMessage;
import com.lorletor.cashbox.ofd_data.ofd.model.EncodedFile;
import com.lorletor.cashbox.ofd_data.ofd.model.MessageToSend;
import com.lorletor.cashbox.ofd_data.ofd.model.OfdProductItem;
import com.lorletor.cashbox.ofd_data.ofd.model.OfdReceipt;
import com.lorletor.cashbox.ofd_data.ofd.model.OfdReceiptWrapper;
import com.lorletor.cashbox.ofd_data.ofd.model.SocketResponseResult;
import com.lorletor.cashbox.ofd_data.ofd.model.ZReportInfo;
import com.lorletor.cashbox.ofd_data.sam_card.ApduResult;
import com.lorletor.cashbox.ofd_data.sam_card.ByteUtils;
import com.lorletor.cashbox.ofd_data.sam_card.ISamCard;
import com.lorletor.cashbox.ofd_data.urovo.UrovoSamCard;
import com.lorletor.cashbox.printer.model.ProductItem;
import com.lorletor.cashbox.utils.CalculationUtils;
import com.lorletor.cashbox.utils.LogManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ytfd.Ytfd;

/**
 * Operates with OFD SAM card works via ISamCard
 * Also manages the TCPClient, which is used
 * to exchange the data with the OFD server
 */
public class SamCardController {
    /**
     * Every callback goes out on the thread that called the controller method, because all SAM
     * card and socket work here runs synchronously.
     */
    private static final String TAG = "SamCardController";

    private DataManager mDataManager;
    private Callback mCallback;
    private ISamCard mSamCard;

    /**
     * This is replaced on each sendToServer call, so release() stops only the most recent client.
     */
    private TCPClient mTcpClient = null;

    /**
     * Init the SAM card
     * @param dataManager To manage the unsent receipts
     * @param callback To callback the UI
     */
    public SamCardController(DataManager dataManager,
                             Callback callback) {
        LogManager.printLog(TAG, "init");
        mCallback = callback;
        mDataManager = dataManager;
        // The card implementation is fixed to UrovoSamCard. Other ISamCard implementations are not
        // selectable here.
        mSamCard = new UrovoSamCard();
    }

    public boolean isSamCardAvailable() {
        return mSamCard.isAvailable();
    }

    public boolean isSupportableDevice() {
        return mSamCard.isSupportableDevice();
    }

    /**
     * Create a new receipt in OFD lib format
     * @param products List of products
     * @param cardAmount Card amount
     * @param cashAmount Cash amount
     * @param dateTime Receipt time
     * @return Receipt in OFD lib format as string
     */
    public String convertBillToString(List<ProductItem> products, double cardAmount, double cashAmount,
                                      String dateTime) {
        OfdReceiptWrapper ofdReceiptWrapper = new OfdReceiptWrapper();
        ofdReceiptWrapper.receipt = new OfdReceipt();
        ofdReceiptWrapper.receipt.items = new ArrayList<>();

        for (ProductItem product : products) {
            OfdProductItem ofdProductItem = new OfdProductItem();
            ofdProductItem.name = product.name;
            // Quantity is stored in thousandths, rounded to the nearest. For example, a count of
            // 1.5 gives 1500.
            ofdProductItem.amount = Math.round(product.count * 1000.0);
            ofdProductItem.barcode = (product.barcode == null) ? "" : product.barcode;
            // This is the line total in cents, and it depends on amount being set first. For
            // example, 12.34 becomes 1234, and 1234 * 1500 / 1000 = 1851; the integer division
            // drops any remainder.
            ofdProductItem.price = Math.round(product.price * 100.0)
                    * ofdProductItem.amount / 1000;

            // VAT and discount are computed from the line total in cents, not from the unit price,
            // so the total counts once.
            ofdProductItem.vat = (long)CalculationUtils.calculateVAT(ofdProductItem.price,
                    1, product.vat);
            ofdProductItem.discount = (long)CalculationUtils.calculateDiscount(ofdProductItem.price,
                    1, product.discount);
            ofdProductItem.other = 0;
            ofdReceiptWrapper.receipt.items.add(ofdProductItem);
        }
        // Payments are in cents, rounded to the nearest cent. For example, 25.5 gives 2550.
        ofdReceiptWrapper.receipt.receivedCard = Math.round(cardAmount * 100);
        ofdReceiptWrapper.receipt.receivedCash = Math.round(cashAmount * 100);
        ofdReceiptWrapper.receipt.time = dateTime;

        Gson gson = new Gson();
        String json = gson.toJson(ofdReceiptWrapper);
        LogManager.printLog(TAG, "receipt in json => " + json);
        return json;
    }

    /**
     * Open the z report
     * @return SAM card result code (OfdSamCardStatusTypes.SUCCESS on success)
     */
    public int openZReport() {
        final ApduResult apduResult =
                mSamCard.openZReport(getDateTimeInSamFormat());

        LogManager.printLog(TAG, OfdSamCardStatusTypes.getResultCodeInStr(
                apduResult.samCardResultCode));

        // A device error takes precedence over any SAM card code.
        if (!apduResult.isSuccess()) {
            if (apduResult.deviceResultCode != 0) {
                if (mCallback != null) {
                    mCallback.showDeviceError(apduResult.deviceResultCode);
                }
            } else if (apduResult.samCardResultCode == OfdSamCardStatusTypes.ERROR_RECEIPT_STORE_DAYS_LIMIT_EXCEEDED) {
                // try to send the unsent receipts and reports to clear the error
                boolean success = handleUnsentReceiptAndReports();
                // After the backlog is delivered this returns SUCCESS without retrying the open, so
                // callers that get SUCCESS retry their own operation.
                if (success) {
                    return OfdSamCardStatusTypes.SUCCESS;
                }
                return OfdSamCardStatusTypes.ERROR_RECEIPT_STORE_DAYS_LIMIT_EXCEEDED;
            }
        }

        return apduResult.samCardResultCode;
    }

    /**
     * Registers a sale receipt on the SAM card and sends it to the OFD server.
     * The fiscal sign is passed to the callback for the QR code
     */
    public void registerReceipt(String receiptJson, String items) {
        final ApduResult apduResult =
                mSamCard.registerReceipt(receiptJson, false, items);

        // The fiscal sign reaches the UI before the server send, so the QR code is produced even
        // if delivery fails. On delivery failure the message is cached under receiptId.
        if (apduResult.isSuccess()) {
            if (mCallback != null) {
                mCallback.onQrCodeDataReady(apduResult.fiscalSign);
            }
        }

        if (apduResult.isSuccess()) {
            Gson jsonDecoder = new Gson();
            // The card result bytes are decoded with the platform default charset and must be JSON
            // matching MessageToSend.
            String convertedJson = new String(apduResult.result);
            LogManager.printLog(TAG, "convertedJson -> " + convertedJson);
            MessageToSend messageToSend = jsonDecoder.fromJson(convertedJson, MessageToSend.class);
            LogManager.printLog(TAG, "messageToSend -> " + messageToSend.messageHex);
            String receiptId = apduResult.receiptId;
            sendToServer(messageToSend.messageHex, receiptId);
        } else if (apduResult.deviceResultCode != 0) {
            if (mCallback != null) {
                mCallback.showDeviceError(apduResult.deviceResultCode);
            }
        } else if (apduResult.samCardResultCode == OfdSamCardStatusTypes.ERROR_RECEIPT_STORE_DAYS_LIMIT_EXCEEDED) {

            // The receipt is retried after the backlog is sent. An error is shown only if
            // sending the backlog fails.
            boolean success = handleUnsentReceiptAndReports();
            if (success) {
                registerReceipt(receiptJson, items);
            } else {
                if (mCallback != null) {
                    mCallback.showSamCardError(apduResult.samCardResultCode);
                }
            }
        } else if (apduResult.samCardResultCode == OfdSamCardStatusTypes.ERROR_ZREPORT_IS_NOT_OPEN) {
            // the z report has to be opened first, then retry
            int errorCode = openZReport();

            if (OfdSamCardStatusTypes.SUCCESS == errorCode) {
                // This retries only when opening succeeds. If registration keeps returning
                // ERROR_ZREPORT_IS_NOT_OPEN after each successful open, the recursion continues.
                registerReceipt(receiptJson, items);
            }

        } else {
            if (mCallback != null) {
                mCallback.showSamCardError(apduResult.samCardResultCode);
            }
        }
    }

    /**
     * Registers a refund on the SAM card and sends it to the OFD server.
     * The fiscal sign is passed to the callback for the QR code
     */
    public void registerRefund(String receiptJson, String items) {
        final ApduResult apduResult =
                mSamCard.registerReceipt(receiptJson, true, items);

        // This mirrors registerReceipt, with the refund flag set to true.
        if (apduResult.isSuccess()) {
            if (mCallback != null) {
                mCallback.onQrCodeDataReady(apduResult.fiscalSign);
            }
        }

        if (apduResult.isSuccess()) {
            Gson jsonDecoder = new Gson();
            String convertedJson = new String(apduResult.result);
            LogManager.printLog(TAG, "convertedJson -> " + convertedJson);
            MessageToSend messageToSend = jsonDecoder.fromJson(convertedJson, MessageToSend.class);
            LogManager.printLog(TAG, "messageToSend -> " + messageToSend.messageHex);
            String receiptId = apduResult.receiptId;
            sendToServer(messageToSend.messageHex, receiptId);
        } else if (apduResult.deviceResultCode != 0) {
            if (mCallback != null) {
                mCallback.showDeviceError(apduResult.deviceResultCode);
            }
        } else if (apduResult.samCardResultCode == OfdSamCardStatusTypes.ERROR_RECEIPT_STORE_DAYS_LIMIT_EXCEEDED) {
            // As in registerReceipt, the refund is retried after the backlog is sent, and an
            // error is shown if sending the backlog fails.
            boolean success = handleUnsentReceiptAndReports();
            if (success) {
                registerRefund(receiptJson, items);
            } else if (mCallback != null) {
                mCallback.showSamCardError(apduResult.samCardResultCode);
            }
        } else if (apduResult.samCardResultCode == OfdSamCardStatusTypes.ERROR_ZREPORT_IS_NOT_OPEN) {
            // the z report has to be opened first, then retry
            int errorCode = openZReport();

            if (OfdSamCardStatusTypes.SUCCESS == errorCode) {
                registerRefund(receiptJson, items);
            }

        } else {
            if (mCallback != null) {
                mCallback.showSamCardError(apduResult.samCardResultCode);
            }
        }
    }

    /**
     * Send unsent receipts
     * @return Whether all unsent receipts are sent
     */
    public boolean sendUnsentReceipts() {
        return handleUnsentReceiptAndReports();
    }

    /**
     * Close the z report and handle all unsent receipts and reports
     */
    public int closeZReport() {
        final ApduResult apduResult =
                mSamCard.closeZReport(getDateTimeInSamFormat());

        if (apduResult.isSuccess()) {
            // The Z report at index 1 is sent without a receipt id, so it is never cached if
            // delivery fails.
            final ApduResult zReportResult = mSamCard.getZReport(1);
            if (zReportResult != null) {
                String messageToSend = ByteUtils.bytesToHexString(zReportResult.result);
                LogManager.printLog(TAG, "messageToSend -> " + messageToSend);
                sendToServer(messageToSend, null);
            }
        }

        if (!apduResult.isSuccess()) {
            if (apduResult.deviceResultCode != 0) {
                if (mCallback != null) {
                    mCallback.showDeviceError(apduResult.deviceResultCode);
                }
            } else if (apduResult.samCardResultCode == OfdSamCardStatusTypes.ERROR_RECEIPT_STORE_DAYS_LIMIT_EXCEEDED) {
                boolean success = handleUnsentReceiptAndReports();
                if (success) {
                    return OfdSamCardStatusTypes.SUCCESS;
                }
                return OfdSamCardStatusTypes.ERROR_RECEIPT_STORE_DAYS_LIMIT_EXCEEDED;
            }
        } else {
            // The backlog outcome does not change the returned code, which stays the close result.
            handleUnsentReceiptAndReports();
        }
        return apduResult.samCardResultCode;
    }

    /**
     * For the offline mode. Currently always false
     * @return Is OFD allowed to bill/refund offline
     */
    public boolean isOfflineFor24Hours() {
        return false;
    }

    /**
     * Reads the info about the current z report
     */
    public ZReportInfo getCurrentReportInfo() {
        // This returns null when the info cannot be read. If the unsent count read fails,
        // unsentReceiptsCount keeps the value the parser gave it.
        final ApduResult openZReportStats = mSamCard.getZReportInfo(0);
        if (!openZReportStats.isSuccess()) {
            return null;
        }
        final ZReportInfo currentReportStats =
                OfdResultParser.parseAndPrintZReportInfo(openZReportStats.result);

        final ApduResult apduResultUnsentReceipts = mSamCard.getUnAckReceiptCount();
        if (apduResultUnsentReceipts.isSuccess()) {
            // The count's decimal digits come two a byte, low byte first, as in the Z report.
            // For example, bytes 05 00 give 5 and bytes 12 00 give 12.
            currentReportStats.unsentReceiptsCount = parseLittleEndianCount(apduResultUnsentReceipts.result);
        }

        return currentReportStats;
    }

    /**
     * Releases the SAM card session and stops the TCP client
     */
    public void release() {
        LogManager.printLog(TAG, "release");
        if (mSamCard != null) {
            mSamCard.release();
        }

        if (mCallback != null) {
            // Clearing the callback stops any later error or QR callbacks from reaching the UI.
            mCallback = null;
        }

        if (mTcpClient != null) {
            mTcpClient.stopClient();
        }
    }

    /**
     * The method sends unsent receipts and Z reports
     * and then acknowledges the received and processed server messages
     * @return If true then the operation succeeded
     */
    private boolean handleUnsentReceiptAndReports() {
        // The rescan runs before the counts are read.
        ApduResult apduResult = mSamCard.rescan();
        LogManager.printLog(TAG, OfdSamCardStatusTypes.getResultCodeInStr(
                apduResult.samCardResultCode));

        final ApduResult apduResultUnsentReceipts = mSamCard.getUnAckReceiptCount();
        LogManager.printLog(TAG, OfdSamCardStatusTypes.getResultCodeInStr(
                apduResultUnsentReceipts.samCardResultCode));

        if (apduResultUnsentReceipts.isSuccess()) {
            // NUMBER OF UNSENT RECEIPT
            int unsentReceiptCount = parseLittleEndianCount(apduResultUnsentReceipts.result);
            LogManager.printLog(TAG, "unsentReceiptCount -> " + unsentReceiptCount);

            // Only receipts found in the local cache are collected here. Receipts sent from raw
            // card data have no cache entry to update.
            List<String> receiptIdsToAck = new ArrayList<>(); // these ids will be marked as processed
            List<ReceiptCache> unsentReceiptsFromCache = mDataManager.getOfdCacheManager().getUnsentReceipts();
            // Card receipt indices start at 1. A receipt whose read fails is skipped without
            // stopping the loop.
            for (int i = 0; i < unsentReceiptCount; i++) {
                final ApduResult apduResultUnsentReceipt = mSamCard.getReceipt(i + 1);
                LogManager.printLog(TAG, OfdSamCardStatusTypes.getResultCodeInStr(
                        apduResultUnsentReceipt.samCardResultCode));
                if (apduResultUnsentReceipt.isSuccess()) {
                    // found receipt id for unsent receipt result
                    String receiptId = apduResultUnsentReceipt.receiptId;
                    LogManager.printLog(TAG, "receiptId -> " + receiptId);

                    // find unsent receipt in cache
                    ReceiptCache foundUnsentReceipt = null;
                    for (ReceiptCache unsentReceipt : unsentReceiptsFromCache) {
                        LogManager.printLog(TAG, "receiptId from cache -> " + unsentReceipt.receiptId);
                        if (unsentReceipt.receiptId.equals(receiptId)) {
                            foundUnsentReceipt = unsentReceipt;
                            break;
                        }
                    }
                    if (foundUnsentReceipt != null) {
                        // A cached receipt is resent from the stored message rather than from the
                        // card's bytes.
                        String messageToSend = foundUnsentReceipt.receiptHash;
                        LogManager.printLog(TAG, "message found in cache -> " + foundUnsentReceipt.receiptId);
                        LogManager.printLog(TAG, "messageToSend -> " + messageToSend);
                        boolean received = sendToServer(messageToSend, null);
                        if (received) {
                            receiptIdsToAck.add(receiptId);
                        } else {
                            // Returning here skips updateCacheState, so receipts already delivered
                            // in this pass stay marked unsent in the cache.
                            return false;
                        }
                    } else {
                        // just parse info
                        OfdResultParser.parseAndPrintEncryptedReceiptInfo(apduResultUnsentReceipt.result);

                        String messageToSend =
                                ByteUtils.bytesToHexString(apduResultUnsentReceipt.result);
                        LogManager.printLog(TAG, "messageToSend -> " + messageToSend);
                        boolean received = sendToServer(messageToSend, null);
                        if (!received) return false;
                    }
                }
            }
            // mark as processed
            mDataManager.getOfdCacheManager().updateCacheState(receiptIdsToAck);
        }

        // NUMBER OF UNSENT Z REPORT
        final ApduResult apduResultUnsentZReports = mSamCard.getUnAckZReportCount();
        LogManager.printLog(TAG, OfdSamCardStatusTypes.getResultCodeInStr(
                apduResultUnsentZReports.samCardResultCode));

        final ApduResult apduResultUnsentZReportStats = mSamCard.getZReportStats();
        LogManager.printLog(TAG, OfdSamCardStatusTypes.getResultCodeInStr(
                apduResultUnsentZReportStats.samCardResultCode));
        int unsentZReportCount =
                OfdResultParser.parseAndReturnZReportStats(apduResultUnsentZReportStats.result).size();

        if (apduResultUnsentZReportStats.isSuccess()) {
            LogManager.printLog(TAG, "unsentZReportCount -> " + unsentZReportCount);
            // Z report indices start at 1. The first failed send stops the whole pass.
            for (int i = 0; i < unsentZReportCount; i++) {
                final ApduResult apduResultUnsentZReport = mSamCard.getZReport(i + 1);
                LogManager.printLog(TAG, OfdSamCardStatusTypes.getResultCodeInStr(
                        apduResultUnsentZReport.samCardResultCode));

                if (apduResultUnsentZReport.isSuccess()) {
                    OfdResultParser.parseAndPrintEncryptedZReport(apduResultUnsentZReport.result);

                    String messageToSend =
                            ByteUtils.bytesToHexString(apduResultUnsentZReport.result);
                    LogManager.printLog(TAG, "messageToSend -> " + messageToSend);

                    boolean received = sendToServer(messageToSend, null);
                    if (!received) return false;
                }
            }
        }

        // A true result requires a successful Z report stats read. A failed receipt-count read
        // alone does not make it false.
        return apduResultUnsentZReportStats.isSuccess();
    }

    /**
     * Send messageToSend to the OFD server. If succeeded - send ack
     * @param messageToSend Message in hex
     * @param receiptId Receipt id to cache the message under if the delivery fails, or null
     * @return Is the message is delivered to the server
     */
    private boolean sendToServer(String messageToSend, String receiptId) {
        // A new client is made for every message and stays in mTcpClient.
        mTcpClient = new TCPClient(messageToSend, null);
        SocketResponseResult socketResponseResult = mTcpClient.sendMessage();

        boolean isDelivered = false;

        if (socketResponseResult.success) {
            LogManager.printLog(TAG, "serverMessage -> " + socketResponseResult.result);
            // using ytfd lib to decode a server message
            final String decodedServerMessage = Ytfd.decodeMessage(socketResponseResult.result);
            LogManager.printLog(TAG, "decodedServerMessage -> " + decodedServerMessage);

            try {
                Gson jsonDecoder = new Gson();
                DecodedServerMessage converted = jsonDecoder.fromJson(decodedServerMessage, DecodedServerMessage.class);
                // File types other than 32, 192 and 33 are ignored. The results of the card calls
                // are not checked, so delivery counts as successful once the response parses.
                for (EncodedFile encodedFile : converted.files) {
                    // 32 - receipt ack, 192 - remote command, 33 - z report ack
                    if (encodedFile.type == 32) {
                        mSamCard.acknowledgeReceipt(encodedFile.getContentHex());
                    } else if (encodedFile.type == 192) {
                        mSamCard.executeRemoteCommandFromServer(encodedFile.getContentHex());
                    } else if (encodedFile.type == 33) {
                        mSamCard.acknowledgeZReport(encodedFile.getContentHex());
                    }
                }

                isDelivered = true;
            } catch (JsonSyntaxException ex) {
                LogManager.printLog(TAG, ex.getLocalizedMessage());
                if (mCallback != null) {
                    // A server response that is not valid JSON is reported to the UI as SAM card
                    // error 1.
                    mCallback.showSamCardError(1);
                }
            }

        } else {
            // delivery failed - save the receipt to the cache
            if (receiptId != null && socketResponseResult.errorCode == 1) {
                AuthController authController = mDataManager.getAuthController();
                mDataManager.getOfdCacheManager().cache(
                        receiptId, authController.getCompanyId(), authController.getShopId(),
                        authController.getTradePointId(), messageToSend);
            }
        }

        return isDelivered;
    }

    private static int parseLittleEndianCount(byte[] bytes) {
        return Integer.parseInt(ByteUtils.bytesToHexString(OfdResultParser.convertToLCD(bytes)).trim());
    }

    private String getDateTime() {
        SimpleDateFormat sdf =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return sdf.format(new Date());
    }

    private String getDateTimeInSamFormat() {
        // This produces 16 characters in the form yyyyMMdd54HHmmss: the literal "54" sits between
        // the date and the time, and all separators are removed.
        return getDateTime().replace(" ", "54")
                .replaceAll("-", "")
                .replaceAll(":", "");
    }

    /**
     * All three methods are optional in effect, since every call checks mCallback for null first.
     */
    public interface Callback {
        void showSamCardError(int samCardResultCode);
        void showDeviceError(int deviceResultCode);
        void onQrCodeDataReady(String qrString);
    }

}
