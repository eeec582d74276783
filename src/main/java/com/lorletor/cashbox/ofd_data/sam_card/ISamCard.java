/*
 * Operations on a SAM card applet, each answering with an ApduResult. They cover selecting the
 * applet, opening, closing, reading and acknowledging Z-reports, registering, reading and
 * acknowledging receipts, rescanning, and running commands sent from the server. Two boolean
 * checks report availability and device support, and release takes no result.
 */
package com.lorletor.cashbox.ofd_data.sam_card;

public interface ISamCard
{
	ApduResult selectApplet();
	ApduResult openZReport(String recordJson);
	ApduResult closeZReport(String recordJson);
	ApduResult getZReport(int number);
	ApduResult getZReportInfo(int number);
	ApduResult getZReportStats();
	ApduResult getUnAckZReportCount();
	ApduResult acknowledgeZReport(String ack);
	ApduResult registerReceipt(String signedReceipt, boolean isRefund, String receiptTime);
	ApduResult getReceipt(int receiptSeqNum);
	ApduResult getUnAckReceiptCount();
	ApduResult acknowledgeReceipt(String receiptAck);
	ApduResult rescan();
	ApduResult executeRemoteCommandFromServer(String message);

	boolean isAvailable();
	boolean isSupportableDevice();

	void release();
}
