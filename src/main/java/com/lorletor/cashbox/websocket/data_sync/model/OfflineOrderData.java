/*
 * Gson model for an offline sales upload: the company, shop and trade point ids sit at the top
 * level, and the orders sit one level down inside OfflineSales. Each Order carries its own lists
 * of Payment and Product entries. The nested classes are plain field holders, mapped to snake_case
 * JSON keys by SerializedName, with no logic of their own.
 */
package com.lorletor.cashbox.websocket.data_sync.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OfflineOrderData
{

    /**
     * Serialized as the offline_sales object, whose orders array holds the Order entries.
     */
    @SerializedName("offline_sales")
    public OfflineSales offlineSales;

    @SerializedName("company_id")
    public String companyId;

    @SerializedName("shop_id")
    public String shopId;

    @SerializedName("trade_point_id")
    public String tradePointId;

    /**
     * Being transient, this list is skipped by Gson in both directions, so the bill ids stay in
     * memory next to the payload and never reach the JSON.
     */
    @Expose(serialize = false, deserialize = false)
    public transient List< String > billIds;

    public static final class Order
    {

        @SerializedName("date")
        public String date;

        @SerializedName("number")
        public String number;

        @SerializedName("description")
        public String description;

        @SerializedName("shop_assistant_id")
        public String shopAssistantId;

        @SerializedName("loyalty_card_id")
        public String loyaltyCardId;

        /**
         * Payments and products of one order are nested inside it, so each order travels as one
         * self-contained JSON object.
         */
        @SerializedName("payments")
        public List< Payment > payments;

        @SerializedName("products")
        public List< Product > products;
    }

    public static final class Payment
    {

        @SerializedName("pay_type_id")
        public String payTypeId;

        @SerializedName("amount")
        public double amount;

        @SerializedName("currency_id")
        public String currencyId;

        @SerializedName("converted_amount")
        public double convertedAmount;

        @SerializedName("date")
        public String date;

        /**
         * The JSON key is shop_currency_rate_id, while the Java field drops the shop prefix.
         */
        @SerializedName("shop_currency_rate_id")
        public String currencyRateId;
    }

    public static final class Product
    {

        /**
         * A double, so the count may be fractional.
         */
        @SerializedName("count")
        public double count;

        @SerializedName("unit_id")
        public String unitId;

        @SerializedName("unit_type")
        public String unitType;

        @SerializedName("variant_id")
        public String variantId;

        @SerializedName("price")
        public double price;

        @SerializedName("cost_price")
        public double costPrice;

        @SerializedName("shop_tax_id")
        public String shopTaxId;

        @SerializedName("price_list_id")
        public String priceListId;
    }
}
