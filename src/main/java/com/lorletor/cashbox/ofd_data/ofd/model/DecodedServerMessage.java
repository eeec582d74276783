/*
 * Gson model of a decoded server reply: the terminal id, the server time and a list of encoded
 * files.
 */
package com.lorletor.cashbox.ofd_data.ofd.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DecodedServerMessage
{
	@SerializedName("TerminalID")
	public String terminalId;

	@SerializedName("ServerTime")
	public String serverTime;

	@SerializedName("Files")
	public List<EncodedFile> files;
}
