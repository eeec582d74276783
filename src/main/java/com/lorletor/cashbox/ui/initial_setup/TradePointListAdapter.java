/*
 * Shows trade points as single-line rows in a RecyclerView and passes a tapped row's position and
 * trade point to the listener given at construction. updateContent fills the adapter's own list,
 * onCreateViewHolder attaches one click handler to each row view, and bindValues writes only the
 * name into the recycled row at each position.
 */
package com.lorletor.cashbox.ui.initial_setup;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.cashbox.ItemClickListener;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.data.response_model.TradePoint;

import java.util.ArrayList;
import java.util.List;

public class TradePointListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<TradePoint> mItems = new ArrayList<>();
    private ItemClickListener<TradePoint> mListener;

    public TradePointListAdapter(ItemClickListener<TradePoint> listener) {
        mListener = listener;
    }

    /**
     * Clears and refills the adapter's own list, then redraws all rows, so later changes to the
     * caller's list do not change what is shown.
     */
    public void updateContent(List<TradePoint> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item, parent, false);

        final ItemVH vh = new ItemVH(view);
        vh.itemView.setOnClickListener((v) -> {
            // Reading the position at click time, not at creation, keeps the item right after the
            // holder is recycled; clicks with NO_POSITION are dropped.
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
        final TradePoint tradePoint = mItems.get(position);

        vh.name.setText(tradePoint.name);
    }

    private static final class ItemVH extends RecyclerView.ViewHolder {

        private TextView name;

        ItemVH(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.title);
        }
    }
}
