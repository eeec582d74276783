package go.ytfd;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import taxserver.FiscalData;

import static taxserver.FiscalData.RECEIPT_HEADER_AT;
import static taxserver.FiscalData.R_SEQ;

/**
 * Java side of the stand-in native library behind ytfd.Ytfd (see stubs/native/gojni.c): it
 * prepares receipts for the SAM card stand-in and packs and unpacks the messages of the
 * replacement tax server, in the JSON forms the app's models read (ReceiptEncodeResult,
 * EncodedReceiptFile, MessageToSend, DecodedServerMessage) and the formats of taxserver.FiscalData.
 */
public final class YtfdStandIn {

    private YtfdStandIn() {
    }

    /**
     * A server reply (hex) as {TerminalID, ServerTime, Files: [{Type, ContentHex}]}.
     */
    public static String decodeMessage(String message) {
        FiscalData.Frame frame;
        try {
            frame = FiscalData.Frame.decode(FiscalData.hex(message));
        } catch (IOException e) {
            throw new IllegalArgumentException("not a tax server message: " + e.getMessage());
        }
        JsonObject json = new JsonObject();
        json.addProperty("TerminalID", FiscalData.hex(frame.terminal));
        json.addProperty("ServerTime", FiscalData.hex(frame.time));
        json.add("Files", files(frame));
        return json.toString();
    }

    /**
     * {SenderID, Files: [{Type, ContentHex}]} as {TerminalId, ReceiptSeqs, MessageHex, LocalTime}.
     */
    public static String encodeMessage(String message) {
        JsonObject request = new JsonParser().parse(message).getAsJsonObject();
        FiscalData.Frame frame = new FiscalData.Frame();
        frame.sender = FiscalData.hex(request.get("SenderID").getAsString());
        JsonArray seqs = new JsonArray();
        String terminal = "";
        for (JsonElement element : request.getAsJsonArray("Files")) {
            JsonObject file = element.getAsJsonObject();
            byte[] content = FiscalData.hex(file.get("ContentHex").getAsString());
            frame.terminal = FiscalData.slice(content, FiscalData.TERMINAL_AT, 8);
            terminal = FiscalData.terminalName(content);
            seqs.add(String.valueOf(FiscalData.number(content, RECEIPT_HEADER_AT + R_SEQ, 8)));
            frame.add(file.get("Type").getAsInt(), content);
        }
        JsonObject json = new JsonObject();
        json.addProperty("TerminalId", terminal);
        json.add("ReceiptSeqs", seqs);
        json.addProperty("MessageHex", FiscalData.hex(frame.encode()));
        json.addProperty("LocalTime", FiscalData.now());
        return json.toString();
    }

    /**
     * Without the card's open key and total block: the receipt's hash and the total block the card
     * registers ({HashHex, TotalBlockHex}). With them: the receipt file for the server
     * ({TerminalID, ReceiptSeq, FileHex}), the card's total block followed by the receipt.
     */
    public static String encodeReceipt(String receipt, String openKey, String totalBlock) {
        JsonObject json = new JsonObject();
        if (openKey.isEmpty() || totalBlock.isEmpty()) {
            JsonObject body = new JsonParser().parse(receipt).getAsJsonObject().getAsJsonObject("Receipt");
            long vat = 0;
            for (JsonElement item : body.getAsJsonArray("Items")) {
                vat += item.getAsJsonObject().get("VAT").getAsLong();
            }
            String block = FiscalData.hex(FiscalData.time(body.get("Time").getAsString()))
                    + FiscalData.hex(FiscalData.number(body.get("ReceivedCash").getAsLong(), 6))
                    + FiscalData.hex(FiscalData.number(body.get("ReceivedCard").getAsLong(), 6))
                    + FiscalData.hex(FiscalData.number(vat, 6));
            json.addProperty("HashHex", FiscalData.hex(
                    FiscalData.digest("SHA-256", receipt.getBytes(StandardCharsets.UTF_8))));
            json.addProperty("TotalBlockHex", block);
        } else {
            byte[] block = FiscalData.hex(totalBlock);
            json.addProperty("TerminalID", FiscalData.terminalName(block));
            json.addProperty("ReceiptSeq",
                    String.valueOf(FiscalData.number(block, RECEIPT_HEADER_AT + R_SEQ, 8)));
            json.addProperty("FileHex", totalBlock + FiscalData.hex(receipt.getBytes(StandardCharsets.UTF_8)));
        }
        return json.toString();
    }

    private static JsonArray files(FiscalData.Frame frame) {
        JsonArray files = new JsonArray();
        for (int i = 0; i < frame.types.size(); i++) {
            JsonObject file = new JsonObject();
            file.addProperty("Type", frame.types.get(i));
            file.addProperty("ContentHex", FiscalData.hex(frame.contents.get(i)));
            files.add(file);
        }
        return files;
    }
}
