/*
 * Shows currency symbols as selectable rows and tracks one selection. When nothing has been picked
 * yet, the first item flagged isDefault counts as selected. Tapping a row makes it the selection,
 * reports it to the listener and redraws every row, so only the row with the matching currencyId
 * is highlighted.
 */
package com.lorletor.cashbox.ui.payment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.cashbox.ItemClickListener;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;

import java.util.ArrayList;
import java.util.List;

public class CurrencyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ItemClickListener<UIShopCurrencyDetail> mListener;
    private List<UIShopCurrencyDetail> mItems;
    /**
     * Currently highlighted currency. It stays null until a list with a default item is loaded or
     * a row is tapped.
     */
    private UIShopCurrencyDetail mSelected;

    public CurrencyAdapter(ItemClickListener<UIShopCurrencyDetail> listener) {
        mListener = listener;
        mItems = new ArrayList<>();
        mSelected = null;
    }

    public void updateContent(List<UIShopCurrencyDetail> items) {
        mItems.clear();
        mItems.addAll(items);

        // An earlier choice is kept across reloads, and only when there is none is the first
        // isDefault item taken. If the new list has no default and nothing was chosen, this stays
        // null and no row is highlighted.
        mSelected = getSelectedCurrency();

        notifyDataSetChanged();
    }

    /**
     * Falls back to the first default item without storing it, so callers get the default even
     * when no selection has been recorded.
     */
    public UIShopCurrencyDetail getSelectedCurrency() {
        if (mSelected == null) {
            for (UIShopCurrencyDetail item : mItems) {
                if (item.isDefault) {
                    return item;
                }
            }
        }
        return mSelected;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_currency, parent, false);

        final ItemVH item = new ItemVH(view);

        item.itemView.setOnClickListener(v -> {
            int position = item.getAdapterPosition();
            // Drops taps that arrive while the row is being removed or rebound.
            if (position == RecyclerView.NO_POSITION) return;
            mSelected = mItems.get(position);

            if (mListener != null) {
                mListener.onItemClick(0, position, mItems.get(position));
            }
            // A full refresh is used because both the previously selected row and the new one must
            // change their look.
            notifyDataSetChanged();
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
        final UIShopCurrencyDetail temp = mItems.get(position);

        item.title.setText(temp.symbol);

        if (mSelected != null) {
            // Matching is by currencyId, not by object identity, so a reloaded list holding new
            // objects still highlights the earlier choice.
            if (mSelected.currencyId.equals(temp.currencyId)) {
                item.title.setTextColor(0xffffffff);
                item.divider.setVisibility(View.INVISIBLE);
                item.root.setBackgroundResource(R.drawable.bg_blue);
            } else {
                item.title.setTextColor(0xff000000);
                item.divider.setVisibility(View.VISIBLE);
                item.root.setBackgroundColor(0xffffffff);
            }
        } else {
            // With no selection at all, every row gets the plain unselected look.
            item.title.setTextColor(0xff000000);
            item.divider.setVisibility(View.VISIBLE);
            item.root.setBackgroundColor(0xffffffff);
        }
    }

    private static final class ItemVH extends RecyclerView.ViewHolder {

        private TextView title;
        private View divider,
                root;

        ItemVH(View v) {
            super(v);
            title = v.findViewById(R.id.title);
            divider = v.findViewById(R.id.divider);
            root = v.findViewById(R.id.root);
        }
    }
}
