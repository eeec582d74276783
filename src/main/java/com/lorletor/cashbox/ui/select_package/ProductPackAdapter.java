/*
 * Shows a RecyclerView list whose first row is a unit and whose remaining rows are product packs,
 * both drawn with the same row layout. updateContent replaces the unit and the pack list and
 * redraws every row. Adapter position 0 is the header, and position n is pack n-1. A tap on the
 * header sends the stored unit to the Callback, and a tap on a pack row sends the pack at the
 * shifted index.
 */
package com.lorletor.cashbox.ui.select_package;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.cashbox.R;
import com.lorletor.cashbox.data.response_model.ProductPack;
import com.lorletor.cashbox.data.response_model.Unit;
import com.lorletor.cashbox.utils.UnitLocaleUtils;

import java.util.ArrayList;
import java.util.List;

public class ProductPackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private Callback mCallback;
    /**
     * The adapter's own list; updateContent copies the caller's items into it rather than keeping
     * the caller's list.
     */
    private List<ProductPack> mProductPackList;
    /**
     * Set by updateContent; both header binding and header taps read it.
     */
    private Unit mUnit;

    public ProductPackAdapter(Callback callback) {
        mCallback = callback;
        mProductPackList = new ArrayList<>();
    }

    public void updateContent(Unit unit, List<ProductPack> list) {
        mUnit = unit;

        mProductPackList.clear();
        mProductPackList.addAll(list);
        // A full refresh, so the item count, every pack row and the header's unit all change
        // together.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_product_pack, parent, false);
            final HeaderVH vh = new HeaderVH(view);
            vh.itemView.setOnClickListener(v -> {
                if (mCallback != null) {
                    mCallback.onProductUnitSelected(mUnit);
                }
            });
            return vh;
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_product_pack, parent, false);
            final ItemVH vh = new ItemVH(view);
            vh.itemView.setOnClickListener(v -> {
                // The position is read when the tap happens, so a recycled row still maps to the
                // current list after an update.
                int position = vh.getAdapterPosition();
                if (mCallback != null && position != RecyclerView.NO_POSITION) {
                    // Shifts by one because row 0 is the header; for example, tapping position 3
                    // selects mProductPackList.get(2).
                    mCallback.onProductPackSelected(mProductPackList.get(position - 1));
                }
            });

            return vh;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_HEADER) {
            setHeaderView((HeaderVH) holder, mUnit);
        } else {
            setItemView((ItemVH) holder, position - 1);
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty pack list still shows a single row.
        return mProductPackList.size() + 1;
    }

    private void setHeaderView(@NonNull HeaderVH headerVH, Unit unit) {
        // UnitLocaleUtils maps the unit symbol to a string, and that string is parsed as HTML
        // before it is shown.
        headerVH.name.setText(Html.fromHtml(UnitLocaleUtils.getLocalizationForUnit(unit.symbol)));
    }

    private void setItemView(@NonNull ItemVH itemVH, int position) {
        ProductPack item = mProductPackList.get(position);
        itemVH.name.setText(item.getNameAndCount());
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first row is the header; every later position is a pack row.
        return position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    public interface Callback {
        void onProductPackSelected(ProductPack productPack);
        void onProductUnitSelected(Unit unit);
    }

    private final static class HeaderVH extends RecyclerView.ViewHolder {
        private TextView name;

        HeaderVH(@NonNull View itemView) {
            super(itemView);
            this.name = itemView.findViewById(R.id.name);
        }
    }

    private final static class ItemVH extends RecyclerView.ViewHolder {
        private TextView name;

        ItemVH(@NonNull View itemView) {
            super(itemView);
            this.name = itemView.findViewById(R.id.name);
        }
    }
}
