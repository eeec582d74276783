/*
 * Gson model for the body of an order-creation request: a wrapper whose single "order" key holds
 * the order header and its product lines. Each field is bound to a snake_case JSON key through
 * @SerializedName, so renaming a Java field keeps the wire format, but changing an annotation
 * string changes it. The public no-arg constructors let Gson create the classes when reading.
 */
package com.lorletor.cashbox.ui.payment.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CreateOrder {
    @SerializedName("order")
    public Order order;

    public static final class Order {
        @SerializedName("trade_point_id")
        public String tradePointId;
        @SerializedName("description")
        public String description;
        @SerializedName("loyalty_card_id")
        public String loyaltyCardId;
        /**
         * Primitive, so it is always written, defaulting to false.
         */
        @SerializedName("is_draft")
        public boolean isDraft;
        @SerializedName("shop_assistant_id")
        public String shopAssistantId;
        @SerializedName("order_products")
        public List<OrderProduct> orderProducts;

        public Order() {
        }

        /**
         * Leaves loyaltyCardId and shopAssistantId null; with Gson's default settings null fields
         * are left out of the output, so those keys are sent only when assigned afterwards.
         */
        public Order(String tradePointId, String description, boolean isDraft, List<OrderProduct> orderProducts) {
            this.tradePointId = tradePointId;
            this.description = description;
            this.isDraft = isDraft;
            this.orderProducts = orderProducts;
        }
    }

    public static final class OrderProduct {
        @SerializedName("variant_id")
        public String variantId;
        @SerializedName("price")
        public double price;
        /**
         * A double, so fractional quantities such as 0.5 can be sent.
         */
        @SerializedName("count")
        public double count;
        @SerializedName("batch_object_id")
        public String batchObjectId;
        @SerializedName("price_list_id")
        public String priceListId;
        @SerializedName("expiration_date")
        public String expirationDate;
        @SerializedName("unit_id")
        public String unitId;
        @SerializedName("unit_type")
        public String unitType;
        @SerializedName("shop_tax_id")
        public String shopTaxId;

        public OrderProduct() {}

        public OrderProduct(String variantId, double price, double count, String batchObjectId, String priceListId, String expirationDate, String unitId, String unitType, String shopTaxId) {
            this.variantId = variantId;
            this.price = price;
            this.count = count;
            this.batchObjectId = batchObjectId;
            this.priceListId = priceListId;
            this.expirationDate = expirationDate;
            this.unitId = unitId;
            this.unitType = unitType;
            this.shopTaxId = shopTaxId;
        }
    }
}
