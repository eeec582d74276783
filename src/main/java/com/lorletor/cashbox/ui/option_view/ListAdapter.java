/*
 * Shows a list of strings in a RecyclerView, one row per string, and reports a tap through the
 * callback with the row's position and text. The adapter keeps its own copy of the items, which
 * updateContent replaces in full. Each click handler reads that copy when the tap happens, so it
 * sees the current list.
 */
package com.lorletor.cashbox.ui.option_view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.cashbox.R;

import java.util.ArrayList;
import java.util.List;

public class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Callback mCallback;
	private List<String> mItems;

	public ListAdapter(@NonNull Callback callback) {
		mCallback = callback;
		mItems = new ArrayList<>();
	}

	/**
	 * The caller's list is copied rather than kept, so later changes to it don't reach the
	 * adapter. notifyDataSetChanged redraws every row because no diff is computed.
	 */
	public void updateContent(@NonNull List<String> items) {
		mItems.clear();
		mItems.addAll(items);
		notifyDataSetChanged();
	}

	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.row_option_list, parent, false);
		ItemVH holder = new ItemVH(view);
		// The listener is set once per created holder, not on each bind. getAdapterPosition gives
		// the holder's current position, so a recycled row reports the right item, and NO_POSITION
		// taps are ignored.
		view.setOnClickListener(v -> {
			int position = holder.getAdapterPosition();
			if (mCallback != null && position != RecyclerView.NO_POSITION) {
				mCallback.onItemSelected(position, mItems.get(position));
			}
		});
		return holder;
	}

	@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindToView((ItemVH) holder, position);
	}

	@Override public int getItemCount() {
		return mItems.size();
	}

	private void bindToView(ItemVH holder, int position) {
		holder.title.setText(mItems.get(position));
	}

	private static final class ItemVH extends RecyclerView.ViewHolder {

		private TextView title;

	    ItemVH(View itemView) {
		    super(itemView);
		    title = itemView.findViewById(R.id.title);
	    }
    }

	public interface Callback {

		void onItemSelected(int position, String selectedItem);

    }
}
