/*
 * Shows the payment breakdown as one list of three row kinds, chosen by each item's type field.
 * Type 1 is the total header, type 3 is the footer showing what is left to pay or to return, and
 * any other value is an added payment row. Amounts use a two-decimal format grouped with spaces.
 * Only payment rows react to taps: a tap on the row reports EDIT, and a tap on its delete button
 * reports DELETE, each with the position and the item.
 */
package com.lorletor.cashbox.ui.payment;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.cashbox.ItemClickListener;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.model.UIPaymentVariant;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class PaymentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Action codes passed as the first argument of onItemClick.
     */
    public final static int DELETE = 1;
    public final static int EDIT = 2;

    private ItemClickListener<UIPaymentVariant> mListener;
    private List<UIPaymentVariant> mItems;

    /**
     * "#,##0.00" with a space for grouping and '.' for decimals shows 1234.5 as "1 234.50" and 0
     * as "0.00".
     */
    private DecimalFormat mDecimalFormat;

    public PaymentAdapter(ItemClickListener<UIPaymentVariant> listener) {
        mListener = listener;
        mItems = new ArrayList<>();

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setGroupingSeparator(' ');
        otherSymbols.setDecimalSeparator('.');

        mDecimalFormat = new DecimalFormat("#,##0.00", otherSymbols);
    }

    public void updateContent(List<UIPaymentVariant> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // 1: total header
        if (type == 1) {
            View viewHeader = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_to_pay, parent, false);
            return new HeaderVH(viewHeader);
        }
        // 3: left to pay / to return footer
        if (type == 3) {
            View viewFooter = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_left_to_pay, parent, false);
            return new FooterVH(viewFooter);
        }


        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_payment_added, parent, false);

        final PaymentVH paymentVH = new PaymentVH(view);

        // Listeners are set once per created holder and read the current position on click, so
        // they stay correct after items move.
        paymentVH.itemView.findViewById(R.id.deleteBtn).setOnClickListener(v -> {
            int pos = paymentVH.getAdapterPosition();
            if (mListener != null && pos != RecyclerView.NO_POSITION)
                mListener.onItemClick(DELETE, pos, mItems.get(pos));
        });
        paymentVH.itemView.setOnClickListener(v -> {
            int pos = paymentVH.getAdapterPosition();
            if (mListener != null && pos != RecyclerView.NO_POSITION)
                mListener.onItemClick(EDIT, pos, mItems.get(pos));
        });
        return paymentVH;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Uses the same dispatch as onCreateViewHolder. A mismatch between the two would make the
        // cast fail.
        int type = getItemViewType(position);
        if (type == 1) {
            bindHeader((HeaderVH) holder, position);
        } else if (type == 3) {
            bindFooter((FooterVH) holder, position);
        } else {
            bindItem((PaymentVH) holder, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The row kind comes straight from the data, so the caller decides where the header and
        // footer appear.
        return mItems.get(position).type;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private void bindHeader(final HeaderVH item, int position) {
        UIPaymentVariant pv = mItems.get(position);
        // Adds the symbol after a space only when there is one: 250 with "EUR" shows "250.00 EUR",
        // and with an empty symbol just "250.00".
        item.amount.setText(new StringBuilder(mDecimalFormat.format(pv.amount))
                .append(TextUtils.isEmpty(pv.currencySymbol) ? "" : " " + pv.currencySymbol).toString());
    }

    private void bindItem(final PaymentVH item, int position) {
        UIPaymentVariant pv = mItems.get(position);
        item.type.setText(pv.paymentAltName);
        item.currency.setText(pv.currencySymbol);
        item.amount.setText(mDecimalFormat.format(pv.amount));
        // GONE removes the button from the layout, but a tap on the row still reports EDIT
        // whatever isEditable is.
        item.deleteBtn.setVisibility(pv.isEditable ? View.VISIBLE : View.GONE);
    }

    private void bindFooter(final FooterVH item, int position) {
        UIPaymentVariant pv = mItems.get(position);

        // A leftToPay of zero or less shows the return caption with leftToReturn, so an exact
        // payment shows under left to return.
        if (pv.leftToPay > 0) {
            item.type.setText(R.string.left_to_pay);
            item.amount.setText(mDecimalFormat.format(pv.leftToPay));
        } else {
            item.type.setText(R.string.left_to_return);
            item.amount.setText(mDecimalFormat.format(pv.leftToReturn));
        }
    }

    public static final class HeaderVH extends RecyclerView.ViewHolder {

        private TextView amount;

        HeaderVH(View v) {
            super(v);
            amount = v.findViewById(R.id.amount);
        }
    }

    public static final class FooterVH extends RecyclerView.ViewHolder {

        private TextView type,
                amount;

        FooterVH(View v) {
            super(v);
            // The footer caption comes from the label view, while the amount uses the same id as
            // in the other rows.
            type = v.findViewById(R.id.label);
            amount = v.findViewById(R.id.amount);
        }
    }

    public static final class PaymentVH extends RecyclerView.ViewHolder {

        private TextView type,
                currency,
                amount;
        private View deleteBtn;

        PaymentVH(View v) {
            super(v);
            type = v.findViewById(R.id.paymentType);
            currency = v.findViewById(R.id.currency);
            amount = v.findViewById(R.id.amount);
            deleteBtn = v.findViewById(R.id.deleteBtn);
        }

    }
}
