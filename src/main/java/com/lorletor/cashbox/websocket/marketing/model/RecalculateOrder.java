/*
 * Gson model of a recalculation request: loyalty card id, order lines, payments, description and
 * draft flag. Its nested Product and Payment carry only the input keys; responses come back as
 * OrderProduct and the top-level Payment.
 */
package com.lorletor.cashbox.websocket.marketing.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RecalculateOrder {

    @SerializedName("loyalty_card_id")
    public String loyaltyCardId;

    @SerializedName("order_products")
    public List<Product> products;

    @SerializedName("payments")
    public List<Payment> payments;

    @SerializedName("description")
    public String description;

    @SerializedName("is_draft")
    public boolean isDraft;

    /**
     * Request order line with variant, count, price, price list, batch, expiry and unit keys, the
     * input subset of OrderProduct.
     */
    static public final class Product {

        @SerializedName("variant_id")
        public String variantId;

        @SerializedName("count")
        public double count;

        @SerializedName("price_list_id")
        public String priceListId;

        @SerializedName("batch_object_id")
        public String batchObjectId;

        @SerializedName("price")
        public double price;

        @SerializedName("expiration_date")
        public String expirationDate;

        @SerializedName("unit_type")
        public String unitType;

        @SerializedName("unit_id")
        public String unitId;

    }

    /**
     * Request payment with only pay type id, amount and currency id. Inside this class it shadows
     * the top-level Payment.
     */
    static public final class Payment {

        @SerializedName("pay_type_id")
        public String payTypeId;

        @SerializedName("amount")
        public double amount;

        @SerializedName("currency_id")
        public String currencyId;

    }

}
