/*
 * Gson target for a JSON reply carrying two hex-encoded strings, TotalBlockHex and HashHex.
 */
package com.lorletor.cashbox.ui.payment.model;

import com.google.gson.annotations.SerializedName;

public class ReceiptEncodeResult {
    @SerializedName("TotalBlockHex")
    public String totalBlockHex;
    @SerializedName("HashHex")
    public String hashHex;
}
