/*
 * Renders basket lines in a RecyclerView. updateContent replaces the adapter's own list and
 * redraws; each row shows a descending position number, the name and "quantity x price"; and
 * tapping a row reports the current item to the listener. Number formats are fixed at construction
 * with a space for grouping and a dot for decimals, so the output doesn't follow the device
 * locale's separators.
 */
package com.lorletor.cashbox.ui.product_basket;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.cashbox.ItemClickListener;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.model.UIProduct;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class BasketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<UIProduct> mItems;
    private ItemClickListener<UIProduct> mListener;
    private final DecimalFormat mDecimalFormat;
    private final DecimalFormat mAmountFormat;

    public BasketAdapter(ItemClickListener<UIProduct> listener) {
        mItems = new ArrayList<>();
        mListener = listener;

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        symbols.setDecimalSeparator('.');
        // Example: 1234.5 becomes "1 234.50".
        mDecimalFormat = new DecimalFormat("#,##0.00", symbols);
        // Three decimals and no grouping, so 1.5 becomes "1.500".
        mAmountFormat = new DecimalFormat("0.000", symbols);
    }

    /**
     * Copies into the adapter's list, so later changes to the caller's list do not alter rows
     * until the next call.
     */
    public void updateContent(List<UIProduct> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_product_item, parent, false);
        final ItemVH itemVH = new ItemVH(view);

        itemVH.itemView.setOnClickListener(v -> {
            // The position is read at click time because rows are recycled; NO_POSITION appears
            // while a row is being removed or the data is being refreshed, and such clicks are
            // ignored.
            int position = itemVH.getAdapterPosition();
            if (mListener != null && position != RecyclerView.NO_POSITION) {
                mListener.onItemClick(0, position, mItems.get(position));
            }
        });
        return itemVH;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindValues((ItemVH) holder, position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private void bindValues(ItemVH itemVH, int position) {
        UIProduct item = mItems.get(position);
        itemVH.number.setText(String.valueOf(getPosition(position)));
        itemVH.name.setText(item.getName());
        itemVH.count.setText(mAmountFormat.format(item.addedToBasket) + " x " + mDecimalFormat.format(item.price));
    }

    /**
     * Numbers rows from the bottom: with three items, positions 0, 1 and 2 show 3, 2 and 1.
     */
    private int getPosition(int position) {
        return mItems.size() - position;
    }

    private static final class ItemVH extends RecyclerView.ViewHolder {

        private TextView number;
        private TextView name;
        private TextView count;

        ItemVH(View itemView) {
            super(itemView);

            number = itemView.findViewById(R.id.number);
            name = itemView.findViewById(R.id.name);
            count = itemView.findViewById(R.id.count);
        }
    }
}
