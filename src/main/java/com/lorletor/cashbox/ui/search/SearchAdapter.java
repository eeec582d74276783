/*
 * Renders the search results as rows showing name, price, remaining balance and expiry date.
 * updateContent copies the given items into the adapter's own list and redraws everything. A
 * tapped row reports section 0, its current adapter position and the item to the listener.
 */
package com.lorletor.cashbox.ui.search;

import android.text.TextUtils;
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

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<UIProduct> mItems = new ArrayList<>();
    private ItemClickListener<UIProduct> mListener;
    private DecimalFormat mDecimalFormat;
    private DecimalFormat mDecimalFormatAmount;

    public SearchAdapter(ItemClickListener<UIProduct> listener) {
        mListener = listener;
        // Prices use a space as the grouping separator and a dot as the decimal point, always with
        // two decimals, e.g. 1234567.5 becomes "1 234 567.50".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        symbols.setDecimalSeparator('.');
        mDecimalFormat = new DecimalFormat("#,##0.00", symbols);
        // Balances use the default locale's symbols and drop trailing zeros up to three decimals:
        // 2.5 shows "2.5", 3.0 shows "3" and 1.23456 shows "1.235".
        mDecimalFormatAmount = new DecimalFormat("0.###");
    }

    public void updateContent(List<UIProduct> items) {
        // The list is copied, but the item objects are shared. The presenter changes flags on the
        // same objects and then calls showResult again to redraw.
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_search_item, parent, false);
        ItemVH vh = new ItemVH(view);
        vh.itemView.setOnClickListener(v -> {
            // The position is read at click time. NO_POSITION, which RecyclerView returns for a
            // row no longer bound to data, is ignored.
            int position = vh.getAdapterPosition();
            if (mListener != null && position != RecyclerView.NO_POSITION) {
                mListener.onItemClick(0, position, mItems.get(position));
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

    private void bindValues(ItemVH vh, int position) {
        UIProduct item = mItems.get(position);
        vh.name.setText(item.getName());
        vh.price.setText(mDecimalFormat.format(item.price));
        String left = vh.itemView.getContext().getString(R.string.placeholder_left);
        String expDate = vh.itemView.getContext().getString(R.string.placeholder_exp_date);
        // Both placeholder strings mark the value with "@", which is replaced by the formatted
        // balance and date.
        vh.balance.setText(left.replace("@", mDecimalFormatAmount.format(item.balance)));
        vh.expDate.setText(expDate.replace("@", formatDate(item.expirationDate)));
    }

    /**
     * Expects a string beginning "YYYY-MM-DD" and returns "DD.MM.YYYY". Null or empty gives an
     * empty string, and a non-empty value shorter than ten characters makes substring throw.
     */
    private String formatDate(String val) {
        if (TextUtils.isEmpty(val)) {
            return "";
        }
        String year = val.substring(0, 4);
        String month = val.substring(5, 7);
        String day = val.substring(8, 10);
        return day + "." + month + "." + year;
    }

    /**
     * Looks up the row's four text views once, when the holder is created, so binding only sets
     * their text.
     */
    private static final class ItemVH extends RecyclerView.ViewHolder {

        private TextView name;
        private TextView price;
        private TextView balance;
        private TextView expDate;

        ItemVH(View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.name);
            price = itemView.findViewById(R.id.price);
            balance = itemView.findViewById(R.id.countLeft);
            expDate = itemView.findViewById(R.id.expirationDate);
        }
    }
}
