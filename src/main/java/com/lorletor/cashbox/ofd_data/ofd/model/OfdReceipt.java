/*
 * Gson model of a receipt: its product items, the cash and card amounts received as longs, and a
 * time string.
 */
package com.lorletor.cashbox.ofd_data.ofd.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OfdReceipt
{
	@SerializedName("Items")
	public List<OfdProductItem> items;

	@SerializedName("ReceivedCash")
	public long receivedCash;

	@SerializedName("ReceivedCard")
	public long receivedCard;

	@SerializedName("Time")
	public String time;
}
