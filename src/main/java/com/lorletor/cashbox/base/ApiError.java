/*
 * Holds an error code and message; it can be built empty, from a code and message, or from a
 * payment result's error, whose code and title are copied.
 */
package com.lorletor.cashbox.base;

import com.lorletor.cashbox.ui.payment.model.PayOrderResult;

public class ApiError {
    public int errorCode;
    public String errorMessage;

    public ApiError() {
    }

    public ApiError(PayOrderResult.Error error) {
        errorCode = error.code;
        errorMessage = error.title;
    }

    public ApiError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
