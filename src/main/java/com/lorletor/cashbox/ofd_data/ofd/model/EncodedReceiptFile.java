/*
 * Gson model tying a terminal id and a receipt sequence string to a receipt file held as hex.
 */
package com.lorletor.cashbox.ofd_data.ofd.model;

import com.google.gson.annotations.SerializedName;

public class EncodedReceiptFile
{
	@SerializedName("TerminalID")
	public String terminalId;

	@SerializedName("ReceiptSeq")
	public String receiptSeq;

	@SerializedName("FileHex")
	public String fileHex;
}
