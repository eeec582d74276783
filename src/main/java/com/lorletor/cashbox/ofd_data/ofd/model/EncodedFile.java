/*
 * Gson model of one typed file carried as hex text, whose getter cuts certain 64-byte contents
 * down to 48 bytes.
 */
package com.lorletor.cashbox.ofd_data.ofd.model;

import com.google.gson.annotations.SerializedName;
import com.lorletor.cashbox.ofd_data.sam_card.ByteUtils;

public class EncodedFile
{
	@SerializedName("Type")
	public int type;

	@SerializedName("ContentHex")
	public String contentHex;

	/**
	 * Decodes the hex only to count bytes. Types 0x20 and 0x21 with exactly 64 bytes are
	 * re-encoded as lowercase hex, so 128 hex chars become 96. Every other case, including null,
	 * returns contentHex as stored.
	 */
	public String getContentHex()
	{
		if (contentHex != null)
		{
			byte[] bytes = ByteUtils.hexStringToByteArray(contentHex);

			// 64-byte contents of these types are cut down to their first 48 bytes
			if (type == 0x20 && bytes.length == 64)
			{
				byte[] correctBytes = new byte[48];
				System.arraycopy(bytes, 0, correctBytes, 0, 48);
				return ByteUtils.bytesToHexString(correctBytes);
			}
			else if (type == 0x21 && bytes.length == 64)
			{
				byte[] correctBytes = new byte[48];
				System.arraycopy(bytes, 0, correctBytes, 0, 48);
				return ByteUtils.bytesToHexString(correctBytes);
			}
			else if (type == 0xC0 && bytes.length == 48)
			{
				return contentHex;
			}
		}

		return contentHex;
	}
}
