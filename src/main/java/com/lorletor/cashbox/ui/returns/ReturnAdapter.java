/*
 * Shows the products of a found bill in a RecyclerView, one row per OrderProduct with its name,
 * its quantity on the bill and the quantity chosen for return. The adapter keeps its own list,
 * which updateContent fills and updateItem patches. A row tap looks the item up by its current
 * adapter position and passes it to the ItemClickListener.
 */
package com.lorletor.cashbox.ui.returns;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.cashbox.ItemClickListener;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.ui.returns.model.OrderProduct;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class ReturnAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<OrderProduct> mItems;
    /**
     * Pattern 0.000 always prints three decimals with a dot, so 2 shows as 2.000 and 1.5 as 1.500.
     */
    private final DecimalFormat mAmountFormat;
    private ItemClickListener<OrderProduct> mListener;

    public ReturnAdapter(ItemClickListener<OrderProduct> listener) {
        mItems = new ArrayList<>();
        mListener = listener;
        DecimalFormatSymbols amountFormatSymbols = new DecimalFormatSymbols();
        amountFormatSymbols.setGroupingSeparator(' ');
        amountFormatSymbols.setDecimalSeparator('.');
        mAmountFormat = new DecimalFormat("0.000", amountFormatSymbols);
    }

    /**
     * Copies the items into the adapter's own list and redraws every row.
     */
    public void updateContent(List<OrderProduct> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * The position must already exist in the list, since List.set replaces an element and does not
     * append one.
     */
    public void updateItem(OrderProduct item, int position) {
        mItems.set(position, item);
        notifyItemChanged(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_return_order, parent, false);
        final ItemVH vh = new ItemVH(v);
        vh.itemView.setOnClickListener(v1 -> {
            // The position is read when the tap happens, not when the row is bound, so it stays
            // right after inserts or moves, and NO_POSITION is skipped while the row is being
            // removed.
            int pos = vh.getAdapterPosition();
            if (mListener != null && pos != RecyclerView.NO_POSITION) {
                mListener.onItemClick(0, pos, mItems.get(pos));
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindValues((ItemVH) holder, position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private void bindValues(ItemVH holder, int position) {
        OrderProduct item = mItems.get(position);
        holder.countToReturn.setText(mAmountFormat.format(item.countLeft));
        holder.name.setText(item.name);
        holder.count.setText(mAmountFormat.format(item.getCount()));
    }

    private final static class ItemVH extends RecyclerView.ViewHolder {
        private TextView countToReturn;
        private TextView name;
        private TextView count;

        ItemVH(View itemView) {
            super(itemView);
            countToReturn = itemView.findViewById(R.id.refundCount);
            name = itemView.findViewById(R.id.name);
            count = itemView.findViewById(R.id.count);
        }
    }

}
