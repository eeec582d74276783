/*
 * Front for the receipt printer. The constructor always creates a UrovoPrinterManager, and every
 * init, status, print and release call is forwarded to it unchanged. init() hands over the
 * callback that later receives print results. isDeviceSupported() only inspects the device
 * manufacturer and never touches the printer.
 */
package com.lorletor.cashbox.printer;

import android.content.Context;
import android.os.Build;

import com.lorletor.cashbox.data.response_model.CompanyRequisite;
import com.lorletor.cashbox.ofd_data.ofd.model.ZReportInfo;
import com.lorletor.cashbox.printer.model.PrintData;
import com.lorletor.cashbox.printer.urovo.UrovoPrinterManager;
import com.lorletor.cashbox.utils.LogManager;

public class PrinterController {
    private static final String TAG = "PrinterController";

    private static final String VENDOR                = "CKT";
    private static final String VENDOR_OLD            = "UBX";

    private IPrinter mPrinter;

    public PrinterController(Context context) {
        LogManager.printLog(TAG, "init");
        // The printer is created here and is used by all the other methods.
        mPrinter = new UrovoPrinterManager(context);
    }

    public void init(IPrinterCallback callback) {
        mPrinter.init(callback);
    }

    public boolean isDeviceSupported() {
        LogManager.printLog(TAG, "isSupportableDevice -> " + Build.MANUFACTURER.trim() + Build.MODEL.trim());
        // Supported when the trimmed Build.MANUFACTURER contains either vendor constant, matched
        // case-sensitively; the model is only logged.
        return Build.MANUFACTURER.trim().contains(VENDOR) || Build.MANUFACTURER.trim().contains(VENDOR_OLD);
    }

    public int getPrinterStatus() {
        return mPrinter.checkPrinterStatus();
    }

    public void printReceipt(PrintData printData, String encryptedOfdString) {
        mPrinter.printReceipt(printData, encryptedOfdString);
    }

    public void printZReport(CompanyRequisite companyRequisite, ZReportInfo info) {
        mPrinter.printZReport(companyRequisite, info);
    }

    public void release() {
        mPrinter.release();
    }
}
