/*
 * Shows shops as rows in a RecyclerView and passes a tapped row's position and shop to the
 * ItemClickListener given at construction. The adapter keeps its own list: updateContent replaces
 * its contents, onCreateViewHolder attaches one click handler to each row view, and bindValues
 * fills each recycled row from that list by position. The rows match the data only after
 * updateContent has been called with it.
 */
package com.lorletor.cashbox.ui.initial_setup;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.cashbox.ItemClickListener;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.data.response_model.Shop;

import java.util.ArrayList;
import java.util.List;

public class ShopListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Shop> mItems = new ArrayList<>();
    private ItemClickListener<Shop> mListener;

    public ShopListAdapter(ItemClickListener<Shop> listener) {
        mListener = listener;
    }

    /**
     * Copies the given shops into the adapter's own list instead of keeping the caller's list,
     * then redraws every row; items must not be null.
     */
    public void updateContent(List<Shop> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_company, parent, false);

        final ItemVH vh = new ItemVH(view);
        vh.itemView.setOnClickListener((v) -> {
            // The position is read when the click happens because a recycled holder may show a
            // different shop than when it was created; NO_POSITION means the row is leaving the
            // layout, so that click is ignored.
            int pos = vh.getAdapterPosition();
            if (mListener != null && pos != RecyclerView.NO_POSITION)
                mListener.onItemClick(0, pos, mItems.get(pos));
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

    private void bindValues(ItemVH vh, int position) {
        final Shop shop = mItems.get(position);

        String iconValue = "";
        // The badge letter is the first character of the trimmed, upper-cased name, so " cafe "
        // gives "C"; a blank name leaves the badge empty, while the title below shows the name
        // untrimmed.
        if (!TextUtils.isEmpty(shop.name.trim())) {
            iconValue = shop.name.trim().toUpperCase().substring(0, 1);
        }

        vh.icon.setText(iconValue);
        vh.name.setText(shop.name);
    }

    private static final class ItemVH extends RecyclerView.ViewHolder {

        private TextView icon;
        private TextView name, description;

        ItemVH(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
        }
    }
}
