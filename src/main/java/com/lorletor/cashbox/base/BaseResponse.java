/*
 * Gson fills meta and the typed data payload from the JSON keys of the same names.
 */
package com.lorletor.cashbox.base;

import com.google.gson.annotations.SerializedName;
import com.lorletor.cashbox.data.response_model.Meta;

public class BaseResponse<T> {
    @SerializedName("meta")
    public Meta meta;

    @SerializedName("data")
    public T data;
}
