/*
 * Gson request body passed to DebtBillsRepo.payDebtBill, wrapping one Pay under "pay" that names
 * the order, the trade point and a list of Payment entries.
 */
package com.lorletor.cashbox.ui.debt_bill_pay.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PayDebtOrder {

    @SerializedName("pay")
    public Pay pay;

    public static final class Pay {

        @SerializedName("order_id")
        public String orderId;

        @SerializedName("trade_point_id")
        public String tradePointId;

        @SerializedName("payments")
        public List<Payment> payments;
    }

    public static final class Payment {

        @SerializedName("pay_type_id")
        public String payTypeId;

        @SerializedName("currency_id")
        public String currencyId;

        /**
         * Unlike the snake_case keys above, this key and the ones after it are serialized in
         * camelCase exactly as written.
         */
        @SerializedName("currencyRate")
        public double currencyRate;

        @SerializedName("amount")
        public double amount;

        @SerializedName("currencySymbol")
        public String currencySymbol;

        @SerializedName("inputAmount")
        public String inputAmount;
    }
}
