/*
 * Gson model that nests an OfdReceipt under the JSON key "Receipt".
 */
package com.lorletor.cashbox.ofd_data.ofd.model;

import com.google.gson.annotations.SerializedName;

public class OfdReceiptWrapper
{
	@SerializedName("Receipt")
	public OfdReceipt receipt;
}
