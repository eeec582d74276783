/*
 * Turns a failed call's Throwable into an ApiError with a numeric code and a message. HTTP errors
 * start from the status line and are then refined from a JSON error body, which carries either a
 * single "error" string or an "errors" list. BaseDataLoader.BaseApiError carries the same JSON in
 * its message. Read or parse failures reduce the result to code 1 with no message. Malformed HTTP
 * bodies are the exception and keep the status line. isTokenError then classifies the resulting
 * code.
 */
package com.lorletor.cashbox.utils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BaseDataLoader;

import java.io.IOException;
import java.util.List;

import retrofit2.HttpException;
import retrofit2.Response;

public class ErrorUtils {

    /**
     * Other Throwable types return the ApiError with whatever values its constructor sets.
     */
    public static ApiError createErrorFromException(Throwable exception) {
        ApiError apiError = new ApiError();

        if (exception instanceof HttpException) {
            HttpException httpException = (HttpException) exception;
            // Status code and reason phrase are the fallback values, and a parsed body below may
            // replace them.
            apiError.errorCode = httpException.code();
            apiError.errorMessage = httpException.message();

            if (httpException.response() != null) {
                String responseBody;

                Response response = httpException.response();
                if (response != null && response.errorBody() != null) {
                    try {
                        // An OkHttp error body can be read only once, so its text is kept in
                        // responseBody for parsing.
                        responseBody = response.errorBody().string();
                    } catch (IOException e) {
                        LogManager.printLog("TAG", e.getMessage());
                        // Code 1 with a null message marks a body that could not be read.
                        apiError.errorCode = 1;
                        apiError.errorMessage = null;
                        return apiError;
                    }

                    Gson gson = new Gson();

                    try {
                        // Gson yields null for an empty body, which leads to the branch that keeps
                        // the status line.
                        Error error = gson.fromJson(responseBody, Error.class);
                        if (error != null) {
                            if (error.error != null) {
                                apiError.errorMessage = error.error;
                            } else if (error.errors != null && !error.errors.isEmpty()) {
                                apiError.errorMessage = "";
                                for (Errors errors : error.errors) {
                                    apiError.errorMessage = apiError.errorMessage + errors.title + "\n";
                                    apiError.errorCode = errors.code;
                                }
                            } else
                                return apiError;
                        } else return apiError;
                    } catch (JsonSyntaxException e) {
                        LogManager.printLog("TAG", e.getMessage());
                        // Malformed JSON falls back to the status line rather than to code 1.
                        apiError.errorCode = httpException.code();
                        apiError.errorMessage = httpException.message();
                        return apiError;
                    }
                }
            }
        } else if (exception instanceof BaseDataLoader.NoDataError) {
            BaseDataLoader.NoDataError ex = (BaseDataLoader.NoDataError) exception;
            // Copied as is; this type carries no JSON to parse.
            apiError.errorCode = ex.code;
            apiError.errorMessage = ex.message;
        } else if (exception instanceof BaseDataLoader.BaseApiError) {
            BaseDataLoader.BaseApiError ex = (BaseDataLoader.BaseApiError) exception;
            // The message is parsed as the same JSON shape as an HTTP error body.
            String message = ex.message;
            if (message != null && !message.isEmpty()) {
                Gson gson = new Gson();
                try {
                    Error error = gson.fromJson(message, Error.class);
                    // Valid JSON with neither field leaves the ApiError defaults untouched.
                    if (error != null) {
                        if (error.error != null) {
                            apiError.errorMessage = error.error;
                        } else if (error.errors != null && !error.errors.isEmpty()) {
                            apiError.errorMessage = "";
                            for (Errors errors : error.errors) {
                                apiError.errorMessage = apiError.errorMessage + errors.title + "\n";
                                apiError.errorCode = errors.code;
                            }
                        }
                    }
                } catch (JsonSyntaxException e) {
                    LogManager.printLog("TAG", e.getMessage());
                    apiError.errorCode = 1;
                    apiError.errorMessage = null;
                    return apiError;
                }
            } else {
                // A null or empty message is handled like an unreadable body.
                apiError.errorCode = 1;
                apiError.errorMessage = null;
            }

        }
        return apiError;
    }

    public static boolean isTokenError(ApiError apiError) {
        // Code 20 can come from an "errors" entry, while 401 and 403 can come from the HTTP
        // status.
        return apiError.errorCode == 20 || apiError.errorCode == 401 || apiError.errorCode == 403;
    }

    /**
     * Gson model of an error body: a single "error" string or an "errors" list.
     */
    private static final class Error {
        @SerializedName("error")
        public String error;

        @SerializedName("errors")
        public List<Errors> errors;
    }

    /**
     * One entry of the "errors" list, with the code that ends up in ApiError and the title that
     * forms the message.
     */
    private static final class Errors {
        @SerializedName("code")
        public int code;

        @SerializedName("title")
        public String title;

    }

}
