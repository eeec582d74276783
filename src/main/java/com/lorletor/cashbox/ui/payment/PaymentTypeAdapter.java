/*
 * Lists the shop's payment types by altName. A tap on a row is reported to the listener with
 * action 0, the position and the item. updateContent replaces the whole list and redraws every
 * row.
 */
package com.lorletor.cashbox.ui.payment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.cashbox.ItemClickListener;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.model.UIShopPayType;

import java.util.ArrayList;
import java.util.List;

public class PaymentTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ItemClickListener<UIShopPayType> mListener;
    private List<UIShopPayType> mItems;

    public PaymentTypeAdapter(ItemClickListener<UIShopPayType> listener) {
        mListener = listener;
        mItems = new ArrayList<>();
    }

    public void updateContent(List<UIShopPayType> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_payment_type, parent, false);

        final ItemVH item = new ItemVH(view);

        item.itemView.setOnClickListener(v -> {
            // The position is read at tap time. NO_POSITION means the row is being removed, and
            // such taps are dropped.
            int position = item.getAdapterPosition();
            if (mListener != null && position != RecyclerView.NO_POSITION)
                mListener.onItemClick(0, position, mItems.get(position));
        });
        return item;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bind((ItemVH) holder, position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private void bind(final ItemVH item, int position) {
        final UIShopPayType temp = mItems.get(position);
        // Only altName is shown, and the full item goes to the listener on tap.
        item.name.setText(temp.altName);
    }

    private static final class ItemVH extends RecyclerView.ViewHolder {

        private TextView name;

        ItemVH(View v) {
            super(v);
            name = v.findViewById(R.id.name);
        }
    }
}
