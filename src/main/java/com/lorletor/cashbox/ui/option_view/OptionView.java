/*
 * Presents a list of strings in a bottom sheet that back presses and outside taps cannot close,
 * and returns the chosen index to a callback. After a selection the sheet dismisses itself. The
 * first show builds the dialog, its views and the adapter, and later calls reuse them. Each show
 * replaces only the title, the callback and the items. release clears the references to the
 * context, callback, dialog and behaviour.
 */
package com.lorletor.cashbox.ui.option_view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.ui.product_basket.UserLockBottomSheetBehavior;
import com.lorletor.cashbox.utils.LogManager;
import com.lorletor.cashbox.utils.Utils;

import java.util.List;

public class OptionView {

	private final static String TAG = "OptionView";
	private Context mContext;
	private @Nullable BottomSheetDialog mDialog;
	private @Nullable BottomSheetBehavior<View> mBehaviour;
	private @Nullable Callback mCallback;
	private RecyclerView mRecyclerView;
	private TextView mTitleView;
	private ListAdapter mAdapter;

	public OptionView(@NonNull Context context) {
		LogManager.printLog(TAG, "init");
		this.mContext = context;
	}

	public void show(@NonNull String title, @NonNull List<String> options, @NonNull Callback callback) {
		LogManager.printLog(TAG, "show");
		mCallback = callback;
		initViews(title);
		setAdapter(options);
		// The peek height is set on every show. It is converted from 610 dp to pixels so the sheet
		// opens at the same physical height on any screen density.
		mBehaviour.setPeekHeight(Utils.dpToPx(610));
		mDialog.show();
	}

	public void dismiss() {
		LogManager.printLog(TAG, "dismiss");
		if (mDialog != null) {
			mDialog.dismiss();
		}
		// The constructor's context is cast to Activity here to hide the keyboard, so it must be
		// an Activity or this cast throws.
		Utils.hideKeyboard((Activity) mContext);
	}

	public void release() {
		this.mCallback = null;
		this.mContext = null;
		this.mBehaviour = null;
		this.mDialog = null;
	}

	public boolean isDialogShowing() {
		return mDialog != null && mDialog.isShowing();
	}

	private void initViews(@NonNull String title) {
		// Built only on the first call. Later calls reuse the same dialog and change only the
		// title.
		if (mDialog == null) {
			View sheetView = LayoutInflater.from(mContext).inflate(R.layout.dialog_select_from_list, null);
			mDialog = new BottomSheetDialog(mContext, R.style.BottomSheetDialogTheme);
			mDialog.setContentView(sheetView);
			// With both cancel flags off, the sheet closes only through the close button, the
			// arrow view or an item selection.
			mDialog.setCancelable(false);
			mDialog.setCanceledOnTouchOutside(false);
			mTitleView = sheetView.findViewById(R.id.title);
			mRecyclerView = sheetView.findViewById(R.id.recyclerView);
			sheetView.findViewById(R.id.closeBtn).setOnClickListener(v -> mDialog.dismiss());
			sheetView.findViewById(R.id.fakeArrowView).setOnClickListener(v -> mDialog.dismiss());
			//noinspection ConstantConditions
			mBehaviour = BottomSheetBehavior.from((View) sheetView.getParent());
			mBehaviour.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
				@Override public void onStateChanged(@NonNull View bottomSheet, int newState) {
					// Once the sheet is fully expanded, a UserLockBottomSheetBehavior is locked. A
					// plain BottomSheetBehavior is left as it is.
					if (newState == BottomSheetBehavior.STATE_EXPANDED) {
						if (mBehaviour instanceof UserLockBottomSheetBehavior) {
							((UserLockBottomSheetBehavior) mBehaviour).setLocked(true);
						}
					}
				}

				@Override public void onSlide(@NonNull View bottomSheet, float slideOffset) {
				}
			});
			// This replaces the close-button listener set earlier, so the button now goes through
			// dismiss() and also hides the keyboard. The arrow view still closes the dialog
			// directly.
			sheetView.findViewById(R.id.closeBtn).setOnClickListener(v -> dismiss());
		}
		mTitleView.setText(title);
	}

	private void setAdapter(@NonNull List<String> options) {
		if (mAdapter == null) {
			// The caller receives only the index. The sheet is dismissed after every selection,
			// even when no callback is set.
			mAdapter = new ListAdapter((p, item) -> {
				LogManager.printLog(TAG, "onItemSelected -> " + item);
				if (mCallback != null) {
					mCallback.onItemSelected(p);
				}
				dismiss();
			});
			// The layout manager and adapter are attached once, together with the adapter's
			// creation. Later shows only replace its items.
			mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
			mRecyclerView.setAdapter(mAdapter);
		}
		mAdapter.updateContent(options);
	}

	public interface Callback {

		void onItemSelected(int position);

	}
}
