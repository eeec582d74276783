/*
 * Gson model pairing a sender id with the encoded files sent under it.
 */
package com.lorletor.cashbox.ofd_data.ofd.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EncodeMessage
{
	@SerializedName("SenderID")
	public String senderId;

	@SerializedName("Files")
	public List<EncodedFile> files;
}
