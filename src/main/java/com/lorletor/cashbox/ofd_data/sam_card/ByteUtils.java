/*
 * Converts between hex strings and byte arrays, two characters per byte.
 */
package com.lorletor.cashbox.ofd_data.sam_card;

import android.util.Log;

public class ByteUtils
{
	private static final String TAG = "ByteUtils";

	/**
	 * Each character pair supplies the high and low nibble. With an odd length, reading the
	 * missing last character throws; the exception is caught and logged, and the array is returned
	 * partly filled. A null string throws before the try.
	 */
	public static byte[] hexStringToByteArray(String s)
	{
		int len = s.length();
		byte[] data = new byte[len / 2];
		try
		{
			for (int i = 0; i < len; i += 2)
			{
				data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
						+ Character.digit(s.charAt(i + 1), 16));
			}
		} catch (Exception e)
		{
			Log.d(TAG, "Argument(s) for hexStringToByteArray(String s)"
					+ "was not a hex string");
		}
		return data;
	}

	public static String bytesToHexString(byte[] bArray)
	{
		StringBuilder sb = new StringBuilder();
		if (bArray != null && bArray.length > 0)
		{
			for (byte b : bArray)
			{
				// Masking with 0xFF stops sign extension, and a single digit gets a leading 0, so
				// byte 0x0A becomes "0a".
				String sTemp = Integer.toHexString(0xFF & b);
				if (sTemp.length() < 2)
					sb.append(0);
				sb.append(sTemp);
			}
		} else
		{
			// Null or empty input gives null, not an empty string.
			return null;
		}

		return sb.toString();
	}
}
