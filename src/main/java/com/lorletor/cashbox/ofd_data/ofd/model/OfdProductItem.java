/*
 * Gson model of one receipt line: a barcode and a name, plus long values for price, discount,
 * other, VAT and amount.
 */
package com.lorletor.cashbox.ofd_data.ofd.model;

import com.google.gson.annotations.SerializedName;

public class OfdProductItem
{
	@SerializedName("Barcode")
	public String barcode;

	@SerializedName("Name")
	public String name;

	@SerializedName("Price")
	public long price;

	@SerializedName("Discount")
	public long discount;

	@SerializedName("Other")
	public long other;

	@SerializedName("VAT")
	public long vat;

	@SerializedName("Amount")
	public long amount;
}
