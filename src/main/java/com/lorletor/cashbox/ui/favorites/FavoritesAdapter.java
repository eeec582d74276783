/*
 * Grid adapter for one page of favorite products. It shows each product's name and formatted price
 * and reports taps to the ItemClickListener given at construction, which is the hosting fragment.
 * Data arrives through updateContent, which replaces the whole list.
 */
package com.lorletor.cashbox.ui.favorites;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.cashbox.ItemClickListener;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.model.UIProduct;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class FavoritesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private DecimalFormat mDecimalFormat;
    private List<UIProduct> mItems;
    private ItemClickListener<UIProduct> mListener;

    public FavoritesAdapter(ItemClickListener<UIProduct> listener) {
        this.mItems = new ArrayList<>();
        this.mListener = listener;

        // With these symbols the pattern prints 1234.5 as "1 234.50": a space groups the thousands
        // and two decimals are always shown.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        symbols.setDecimalSeparator('.');
        mDecimalFormat = new DecimalFormat("#,##0.00", symbols);
    }

    public void updateContent(List<UIProduct> items) {
        // The items go into the adapter's own list, so later changes to the caller's list do not
        // show until the next call.
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(parent.getContext());
        final View root = li.inflate(R.layout.row_favorite, parent, false);
        final ItemVH vh = new ItemVH(root);
        // The position is read at click time, not bind time, so it stays correct after the list
        // changes. NO_POSITION means the row is being removed or rebound, and the tap is dropped.
        // The id argument is always 0.
        vh.itemView.setOnClickListener(v -> {
            if (mListener != null) {
                int position = vh.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                mListener.onItemClick(0, position, mItems.get(position));
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemVH item = (ItemVH) holder;
        final UIProduct uiProduct = mItems.get(position);
        item.name.setText(uiProduct.getName());
        item.price.setText(mDecimalFormat.format(uiProduct.price));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private static final class ItemVH extends RecyclerView.ViewHolder {
        private TextView name;
        private TextView price;

        ItemVH(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.name);
            price = (TextView) view.findViewById(R.id.price);
        }
    }
}
