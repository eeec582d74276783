/*
 * Response model for receipt settings read by Gson, holding logo file metadata, two logo strings,
 * shop name, top and bottom text and requisites, all as strings, with getters for the three text
 * fields.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class CashReceiptSettings {

    @SerializedName("id")
    public String id;
    @SerializedName("logo_file_name")
    public String logoFileName;
    @SerializedName("logo_content_type")
    public String logoContentType;
    /**
     * The file size is held as a string, so any arithmetic on it needs parsing first.
     */
    @SerializedName("logo_file_size")
    public String logoFileSize;
    @SerializedName("logo_updated_at")
    public String logoUpdatedAt;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("updated_at")
    public String updatedAt;
    @SerializedName("shop_id")
    public String shopId;
    @SerializedName("logo_56")
    public String logo56;
    @SerializedName("logo_80")
    public String logo80;
    @SerializedName("shop_name")
    public String shopName;
    @SerializedName("top_text")
    public String topText;
    /**
     * Matched against the camel-case JSON key bottomText, unlike the snake_case keys of the other
     * fields.
     */
    @SerializedName("bottomText")
    public String bottomText;
    @SerializedName("requisites")
    public String requisites;

    /**
     * Usable only when both id and shopId arrived; empty strings still pass because only null is
     * checked.
     */
    public boolean isValid() {
        return id != null && shopId != null;
    }

    public String getTopText() {
        return topText;
    }

    public String getBottomText() {
        return bottomText;
    }

    public String getRequisites() {
        return requisites;
    }
}
