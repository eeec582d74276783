/*
 * Shows bill summary rows in a RecyclerView. updateContent swaps the BillInfo and redraws, and
 * each position formats one figure into a resource placeholder by replacing "@". Row 0 shows the
 * line count; rows 1 to 3 show the preliminary amount, tax and total, each followed by the
 * currency symbol. The row count comes from BillInfo.getItemTypes.
 */
package com.lorletor.cashbox.ui.product_basket;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.cashbox.R;
import com.lorletor.cashbox.ui.product_basket.model.BillInfo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class InfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private DecimalFormat mDecimalFormat;
    /**
     * Starts non-null, so getItemCount can be called before the first update.
     */
    private BillInfo mBillInfo = new BillInfo();
    private String mPositionPlaceholder;
    private String mPreliminaryPlaceholder;
    private String mTaxPlaceholder;
    private String mTotalPlaceholder;

    public InfoAdapter(Context context) {
        mPositionPlaceholder = context.getString(R.string.placeholder_position);
        mPreliminaryPlaceholder = context.getString(R.string.placeholder_preliminary_amount);
        mTaxPlaceholder = context.getString(R.string.placeholder_taz);
        mTotalPlaceholder = context.getString(R.string.placeholder_total);

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        symbols.setDecimalSeparator('.');
        // Same pattern as BasketAdapter: 1234.5 shows as "1 234.50", whatever the device locale's
        // separators are.
        mDecimalFormat = new DecimalFormat("#,##0.00", symbols);
    }

    /**
     * Keeps the passed object itself rather than a copy, so later changes to it appear on the next
     * rebind.
     */
    public void updateContent(BillInfo item) {
        mBillInfo = item;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_payment_item, parent, false);
        return new ItemVH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindValues((ItemVH) holder, position);
    }

    @Override
    public int getItemCount() {
        return mBillInfo.getItemTypes();
    }

    private void bindValues(ItemVH itemVH, int position) {
        if (position == 0) {
            // replace substitutes every "@" in the placeholder; with 3 positions, each "@" becomes
            // "3".
            itemVH.title.setText(mPositionPlaceholder.replace("@", String.valueOf(mBillInfo.numberOfPositions)));
        } else if (position == 1) {
            itemVH.title.setText(mPreliminaryPlaceholder.replace("@", mDecimalFormat.format(mBillInfo.subTotal) + " " + mBillInfo.currencySymbol));
        } else if (position == 2) {
            itemVH.title.setText(mTaxPlaceholder.replace("@", mDecimalFormat.format(mBillInfo.tax) + " " + mBillInfo.currencySymbol));
        } else if (position == 3) {
            itemVH.title.setText(mTotalPlaceholder.replace("@", mDecimalFormat.format(mBillInfo.total) + " " + mBillInfo.currencySymbol));
        }
    }

    private static final class ItemVH extends RecyclerView.ViewHolder {

        private TextView title;

        ItemVH(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.text);
        }
    }
}
