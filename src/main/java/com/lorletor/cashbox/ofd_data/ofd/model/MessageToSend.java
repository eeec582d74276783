/*
 * Gson model of an outgoing message: the terminal id, the receipt sequence strings it covers, the
 * message as hex, and the local time.
 */
package com.lorletor.cashbox.ofd_data.ofd.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MessageToSend
{
	@SerializedName("TerminalId")
	public String terminalId;

	@SerializedName("ReceiptSeqs")
	public List<String> receiptSeqs;

	@SerializedName("MessageHex")
	public String messageHex;

	@SerializedName("LocalTime")
	public String localTime;
}
