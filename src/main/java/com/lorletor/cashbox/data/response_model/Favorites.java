/*
 * Response model for one favorite with variant id, id and position; isActive carries no explicit
 * JSON key annotation.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class Favorites {

    @SerializedName("variant_id")
    public String variantId;
    @SerializedName("id")
    public String id;
    @SerializedName("position")
    public int position;
    public boolean isActive;

}
