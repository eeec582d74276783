/*
 * Gson model holding the two hex strings a receipt encoding yields: total block and hash.
 */
package com.lorletor.cashbox.ofd_data.ofd.model;

import com.google.gson.annotations.SerializedName;

public class ReceiptEncodeResult
{
	@SerializedName("TotalBlockHex")
	public String totalBlockHex;

	@SerializedName("HashHex")
	public String hashHex;
}
