/*
 * Result of one SAM card APDU exchange: the device and card status codes, a fiscal sign, a receipt
 * id and the response bytes.
 */
package com.lorletor.cashbox.ofd_data.sam_card;

import com.lorletor.cashbox.ofd_data.ofd.OfdSamCardStatusTypes;
import com.lorletor.cashbox.utils.LogManager;

public class ApduResult
{
	public int deviceResultCode;
	public int samCardResultCode;
	public String fiscalSign;
	public String receiptId;
	public byte[] result;

	public boolean isSuccess()
	{
		// Needs both a zero device code and the card's SUCCESS status.
		return deviceResultCode == 0 && samCardResultCode == OfdSamCardStatusTypes.SUCCESS;
	}

	public void printResult(String text)
	{
		LogManager.printLog(text, OfdSamCardStatusTypes.getResultCodeInStr(samCardResultCode));
	}
}
