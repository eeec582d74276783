/*
 * Printer contract: init() takes a callback for print results, status comes back as an int code,
 * receipts and Z-reports are printed, and release() ends use.
 */
package com.lorletor.cashbox.printer;

import com.lorletor.cashbox.data.response_model.CompanyRequisite;
import com.lorletor.cashbox.ofd_data.ofd.model.ZReportInfo;
import com.lorletor.cashbox.printer.model.PrintData;

public interface IPrinter {
    void init(IPrinterCallback callback);
    int checkPrinterStatus();
    void printReceipt(PrintData printData, String encryptedOfdString);
    void printZReport(CompanyRequisite requisite, ZReportInfo info);
    void release();
}
