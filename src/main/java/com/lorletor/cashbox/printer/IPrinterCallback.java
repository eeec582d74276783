/*
 * Receives the outcome of a print job: an error code or success.
 */
package com.lorletor.cashbox.printer;

public interface IPrinterCallback {
    void onPrintError(int errorCode);
    void onSuccessfulPrint();
}
