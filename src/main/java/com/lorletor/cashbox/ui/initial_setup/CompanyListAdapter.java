/*
 * Shows companies as rows, each with the first letter of the trimmed name as an icon, and reports
 * row clicks to an ItemClickListener along with the clicked company.
 */
package com.lorletor.cashbox.ui.initial_setup;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.cashbox.ItemClickListener;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.data.response_model.Company;

import java.util.ArrayList;
import java.util.List;

public class CompanyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The adapter's own list. updateContent copies items into it, so later changes to the caller's
     * list do not show until the next call.
     */
    private List<Company> mItems;
    private ItemClickListener<Company> mListener;

    public CompanyListAdapter(ItemClickListener<Company> listener){
        mListener = listener;
        mItems = new ArrayList<>();
    }

    /**
     * Replaces the whole list and redraws every row; an empty list clears the view.
     */
    public void updateContent(List<Company> items){
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_company, parent, false);
        final ItemVH vh = new ItemVH(view);
        // Set once per holder. The position is read at click time, so a recycled holder reports
        // the item it currently shows.
        vh.itemView.setOnClickListener(view1 -> {
            int position = vh.getAdapterPosition();
            // Clicks that land while the holder has no adapter position, for example during
            // removal, are ignored.
            if(position == RecyclerView.NO_POSITION) return;
            // The first argument is always 0.
            if(mListener != null) mListener.onItemClick(0, position, mItems.get(position));
        });

        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindValues((ItemVH)holder, position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private static final class ItemVH extends RecyclerView.ViewHolder {
        private TextView icon;
        private TextView name;
        ItemVH(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.title);
        }
    }

    private void bindValues(ItemVH holder, int position){
        Company company = mItems.get(position);
        String icon = "";

        // A name that is empty or only whitespace leaves the icon blank; " acme " gives "A".
        if(!TextUtils.isEmpty(company.name.trim())) icon = company.name.trim().toUpperCase().substring(0, 1);

        holder.icon.setText(icon);
        holder.name.setText(company.name);
    }

}
