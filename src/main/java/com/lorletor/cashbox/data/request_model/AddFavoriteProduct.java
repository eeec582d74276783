/*
 * Request body that nests one favorite entry under the JSON key favorite_product, with variant id,
 * id and an integer position inside.
 */
package com.lorletor.cashbox.data.request_model;

import com.google.gson.annotations.SerializedName;

public class AddFavoriteProduct {

    @SerializedName("favorite_product")
    public Data data;

    public final static class Data {
        @SerializedName("variant_id")
        public String variantId;
        @SerializedName("id")
        public String id;
        @SerializedName("position")
        public int position;
    }

}
