/*
 * Renders one order's detail in a RecyclerView as one row per product followed by a single summary
 * row with totals, discount, change and payments. updateContent replaces the adapter's own copies
 * of the products, payments, change payments, order and currency, then redraws, and the bind
 * methods read only those copies. The summary row sits at the index equal to the product count and
 * exists only when the payment list is non-empty. Amounts use formats with a space for grouping
 * and a dot for decimals, and localized templates get their '@' or '#' markers replaced by
 * formatted values.
 */
package com.lorletor.cashbox.ui.bill_history_detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.cashbox.R;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.ui.bill_history_detail.model.OrderDetail;
import com.lorletor.cashbox.ui.bill_history_detail.model.OrderPayment;
import com.lorletor.cashbox.ui.bill_history_detail.model.OrderProduct;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class BillHistoryDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Only TYPE_PAYMENT is checked when creating and binding, so any other view type is treated as
     * a product row.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_PAYMENT = 2;

    /**
     * These lists belong to the adapter; updateContent clears and refills them instead of
     * replacing them.
     */
    private List<OrderProduct> mProducts = new ArrayList<>();
    private List<OrderPayment> mPayments = new ArrayList<>();
    private List<OrderPayment> mChangePayments = new ArrayList<>();
    /**
     * Read by the summary row, so it must be set through updateContent before that row binds.
     */
    private OrderDetail mOrderDetail;
    /**
     * May be null, in which case both bind methods leave out the currency symbol.
     */
    private UIShopCurrencyDetail mShopCurrencyDetail;
    private final DecimalFormat mDecimalFormat;
    private final DecimalFormat mAmountFormat;
    private final DecimalFormat mDiscountFormat;

    private String mTotalStr;
    private String mAmountPayableStr;
    private String mDiscountStr;
    private String mChangeStr;
    private String mOrderDiscountPlaceholder;

    public BillHistoryDetailAdapter(Context context) {
        // Grouping and decimal separators are set explicitly, so 1234.5 is shown as "1 234.50" by
        // mDecimalFormat whatever the device separators are.
        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
        formatSymbols.setGroupingSeparator(' ');
        formatSymbols.setDecimalSeparator('.');
        mDecimalFormat = new DecimalFormat("#,##0.00", formatSymbols);
        // Quantities keep three decimals (2 becomes "2.000"), while discount percents drop
        // trailing zeros (10 becomes "10", 5.5 becomes "5.5").
        mAmountFormat = new DecimalFormat("0.000", formatSymbols);
        mDiscountFormat = new DecimalFormat("0.##", formatSymbols);

        // Summary templates take the amount at '@'; the product discount template takes the
        // percent at '@' and the amount at '#'.
        mTotalStr = context.getString(R.string.placeholder_total_sum);
        mAmountPayableStr = context.getString(R.string.placeholder_total);
        mDiscountStr = context.getString(R.string.placeholder_loyalty_discount);
        mChangeStr = context.getString(R.string.placeholder_change);
        mOrderDiscountPlaceholder = context.getString(R.string.placeholder_order_item_discount);
    }

    /**
     * Later changes to the caller's lists don't affect what is shown until the next call, and none
     * of the lists may be null because addAll would throw. A full redraw is needed because the
     * summary row depends on the order and currency as well as the lists.
     */
    public void updateContent(OrderDetail orderDetail,
                              List<OrderProduct> products,
                              List<OrderPayment> payments,
                              List<OrderPayment> changePayments,
                              UIShopCurrencyDetail shopCurrencyDetail) {
        this.mOrderDetail = orderDetail;
        this.mShopCurrencyDetail = shopCurrencyDetail;
        mProducts.clear();
        mPayments.clear();
        mChangePayments.clear();
        mProducts.addAll(products);
        mPayments.addAll(payments);
        mChangePayments.addAll(changePayments);
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_PAYMENT) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_bill_history_payment, parent, false);
            return new PaymentVH(view);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_bill_history_order, parent, false);
            return new ItemVH(itemView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_PAYMENT) {
            bindPayment((PaymentVH) holder);
        } else {
            bindOrder((ItemVH) holder, position);
        }
    }

    @Override
    public int getItemCount() {
        // With 3 products and 2 payments this gives 4 rows, the summary at index 3; with no
        // payments no index reaches the summary, so totals aren't shown at all.
        return mProducts.size() + (mPayments.isEmpty() ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        // The first index after the products is the summary row.
        if (position == mProducts.size()) {
            return TYPE_PAYMENT;
        } else {
            return TYPE_ITEM;
        }
    }

    private void bindOrder(ItemVH holder, int position) {
        // Only indexes below the product count reach this method, because the summary index is
        // routed to bindPayment.
        OrderProduct data = mProducts.get(position);
        // Rows are numbered from 1.
        holder.number.setText(String.valueOf(position + 1));
        holder.name.setText(data.name);

        // The total comes from the data and isn't computed here; count 2, price 1234.5 and total
        // 2469 give "2.000 x 1 234.50 = 2 469.00".
        String counts = mAmountFormat.format(data.count) +
                " x " + mDecimalFormat.format(data.price) +
                " = " + mDecimalFormat.format(data.total);

        holder.count.setText(counts);

        // Here the symbol follows the amount with a leading space, unlike the summary row, where
        // it comes first.
        String currencySymbol = mShopCurrencyDetail == null ? "" : " " + mShopCurrencyDetail.symbol;

        // Both branches set visibility, because a recycled holder may still show a discount line
        // from a previous product.
        if (data.loyaltyDiscount > 0) {
            String rowText = this.mOrderDiscountPlaceholder
                    .replace("@", mDiscountFormat.format(data.loyaltyDiscountPercent))
                    .replace("#", mDecimalFormat.format(data.loyaltyDiscount) + currencySymbol);
            holder.discount.setVisibility(View.VISIBLE);
            holder.discount.setText(rowText);
        } else {
            holder.discount.setVisibility(View.GONE);
        }
    }

    private void bindPayment(PaymentVH holder) {

        // Here the symbol comes before the amount, followed by a space.
        String currencySymbol;
        if (mShopCurrencyDetail == null) {
            currencySymbol = "";
        } else {
            currencySymbol = mShopCurrencyDetail.symbol + " ";
        }
        // Lines are built in a fixed order: total, an optional loyalty discount, amount payable,
        // optional change, then the payments.
        StringBuilder builder = new StringBuilder(
                mTotalStr.replace("@", currencySymbol + mDecimalFormat.format(mOrderDetail.total)));
        builder.append("\n");
        if (mOrderDetail.loyaltyDiscount > 0) {
            builder.append(mDiscountStr.replace("@", currencySymbol + mDecimalFormat.format(mOrderDetail.loyaltyDiscount)));
            builder.append("\n");
        }
        builder.append(mAmountPayableStr.replace("@", currencySymbol + mDecimalFormat.format(mOrderDetail.amountPayable)));
        builder.append("\n");

        // Change is the sum of convertedAmount over the change entries, shown in the shop
        // currency; entries of 3.5 and 1.5 give "5.00", and a sum of zero or less is left out.
        double changeSum = 0;
        for (OrderPayment payment : mChangePayments) {
            changeSum += payment.convertedAmount;
        }
        if (changeSum > 0) {
            builder.append(mChangeStr.replace("@", currencySymbol + mDecimalFormat.format(changeSum)));
            builder.append("\n");
        }

        // index counts every payment, skipped ones included, so a newline follows each printed
        // payment unless it is the last entry of mPayments. Payments show their own symbol and raw
        // amount, not the converted one.
        int index = 0;
        for (OrderPayment payment : mPayments) {
            if (payment.amount == 0) {
                index++;
                continue;
            }
            builder.append(payment.altName);
            builder.append(": ");
            builder.append(payment.symbol);
            builder.append(" ");
            builder.append(mDecimalFormat.format(payment.amount));
            index++;
            if (index < mPayments.size()) {
                builder.append("\n");
            }
        }

        holder.paymentView.setText(builder.toString());
    }

    /**
     * The whole summary is one multi-line string in a single TextView.
     */
    private static final class PaymentVH extends RecyclerView.ViewHolder {

        private TextView paymentView;

        PaymentVH(View itemView) {
            super(itemView);
            paymentView = itemView.findViewById(R.id.payment);
        }
    }

    /**
     * Holds the number, name, quantity line and optional discount line of one product row.
     */
    private static final class ItemVH extends RecyclerView.ViewHolder {

        private TextView number;
        private TextView name;
        private TextView count;
        private TextView discount;

        ItemVH(View itemView) {
            super(itemView);
            number = itemView.findViewById(R.id.number);
            name = itemView.findViewById(R.id.name);
            count = itemView.findViewById(R.id.count);
            discount = itemView.findViewById(R.id.discount);
        }
    }
}
