/*
 * Shows debt bills in a RecyclerView. updateContent copies a new list in and redraws every row,
 * bind formats the number, date and both sums, and a row click reports its current position and
 * item to the listener. The adapter keeps its own copy of the items, so the caller's list can
 * change without affecting what is shown until the next updateContent.
 */
package com.lorletor.cashbox.ui.debt_bills;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.cashbox.ItemClickListener;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.ui.debt_bills.model.UIDebtBill;
import com.lorletor.cashbox.utils.DateUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class DebtBillAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ItemClickListener<UIDebtBill> mListener;

    private DecimalFormat mDecimalFormat;

    private List<UIDebtBill> mItems;

    public DebtBillAdapter(ItemClickListener<UIDebtBill> listener) {
        mListener = listener;
        mItems = new ArrayList<>();

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(' ');
        // Fixed symbols keep the output independent of the device locale; for example 1234567.5 is
        // shown as "1 234 567.50" and 0 as "0.00".
        mDecimalFormat = new DecimalFormat("#,##0.00", symbols);
    }

    public void updateContent(List<UIDebtBill> items) {
        mItems.clear();
        mItems.addAll(items);
        // A full rebind is used because the new list may have appended bills or dropped bills from
        // the middle compared with the old one.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = R.layout.row_debt_bill;
        View contentView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        final ItemVH holder = new ItemVH(contentView);
        // The listener is attached once per holder and reads the position at click time, so a
        // recycled holder reports the item it shows now. NO_POSITION is skipped because it means
        // the row is being removed or rebound.
        holder.itemView.setOnClickListener(view -> {
            int position = holder.getAdapterPosition();
            if (mListener != null && position != RecyclerView.NO_POSITION) {
                // This adapter always passes request code 0.
                mListener.onItemClick(0, position, mItems.get(position));
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bind((ItemVH) holder, position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void addLoadingMore(boolean isLoadingMore) {
    }

    private void bind(ItemVH holder, int position) {
        UIDebtBill uiDebtBill = mItems.get(position);

        holder.number.setText("№ " + uiDebtBill.billNumber);
        holder.date.setText(DateUtils.formatDateShort(uiDebtBill.getDate()));

        holder.totalSum.setText(mDecimalFormat.format(uiDebtBill.totalSum) + " " + uiDebtBill.currencySymbol);
        holder.debtSum.setText(mDecimalFormat.format(uiDebtBill.debtSum) + " " + uiDebtBill.currencySymbol);
    }

    private static final class ItemVH extends RecyclerView.ViewHolder {

        private TextView number;
        private TextView date;
        private TextView totalSum;
        private TextView debtSum;

        ItemVH(View view) {
            super(view);

            number = view.findViewById(R.id.number);
            date = view.findViewById(R.id.date);
            totalSum = view.findViewById(R.id.totalSum);
            debtSum = view.findViewById(R.id.debtSum);
        }
    }
}
