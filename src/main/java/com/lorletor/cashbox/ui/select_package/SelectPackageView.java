/*
 * Shows a bottom sheet dialog that lists a unit and its product packs, passes the user's choice to
 * a Callback and then closes itself. show builds the dialog, list and adapter on its first call
 * and reuses them later, swapping in only the new content and callback. Before showing, it sets
 * the sheet's peek height to the screen height. If the sheet's behavior is a
 * UserLockBottomSheetBehavior, the sheet is locked once it is fully expanded. release dismisses
 * the dialog and drops the dialog, behavior, callback and context references.
 */
package com.lorletor.cashbox.ui.select_package;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.data.response_model.ProductPack;
import com.lorletor.cashbox.data.response_model.Unit;
import com.lorletor.cashbox.ui.product_basket.UserLockBottomSheetBehavior;
import com.lorletor.cashbox.utils.LogManager;
import com.lorletor.cashbox.utils.Utils;

import java.util.List;

public class SelectPackageView {

    private static final String TAG = SelectPackageView.class.getSimpleName();
    private BottomSheetDialog mDialog;
    private BottomSheetBehavior<View> mBehaviour;
    private Context mContext;
    private RecyclerView mProductPacksList;
    private ProductPackAdapter mProductPackAdapter;
    private Callback mCallback;

    public SelectPackageView(Context context) {
        LogManager.printLog(TAG, "init");
        mContext = context;
    }

    /**
     * The order matters: initViews creates mDialog, mBehaviour and mProductPacksList, and
     * setAdapter and the next two lines depend on them.
     */
    public void show(Unit unit, List<ProductPack> packs, Callback callback) {
        LogManager.printLog(TAG, "show");
        mCallback = callback;
        initViews();
        setAdapter(unit, packs);
        // Sets the collapsed height to the full screen height, which affects how tall the sheet is
        // when it first opens.
        mBehaviour.setPeekHeight(Utils.getScreenHeight(mContext));
        mDialog.show();
    }

    public void dismiss() {
        LogManager.printLog(TAG, "dismiss");
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Clears the references held for the dialog; the adapter and list view fields keep their
     * values.
     */
    public void release() {
        LogManager.printLog(TAG, "release");
        dismiss();
        mDialog = null;
        mBehaviour = null;
        mCallback = null;
        mContext = null;
    }

    private void initViews() {
        // Views are built once per instance, or again after release has cleared mDialog; later
        // show calls reuse them.
        if (mDialog == null) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_product_packs, null);
            mDialog = new BottomSheetDialog(mContext, R.style.BottomSheetDialogTheme);
            mDialog.setContentView(view);
            mDialog.setCancelable(true);
            // The bottom sheet behavior belongs to the container that the dialog wraps around the
            // content view, which is why it is looked up on the parent.
            mBehaviour = BottomSheetBehavior.from((View) view.getParent());
            mBehaviour.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Locks only a UserLockBottomSheetBehavior and only when the sheet reaches the
                    // expanded state; any other behavior is left alone.
                    if (newState == BottomSheetBehavior.STATE_EXPANDED && mBehaviour instanceof UserLockBottomSheetBehavior) {
                        ((UserLockBottomSheetBehavior) mBehaviour).setLocked(true);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });

            mProductPacksList = view.findViewById(R.id.packList);
            mProductPacksList.setLayoutManager(new LinearLayoutManager(mContext));

            View closeBtn = view.findViewById(R.id.closeBtn);
            // Closes the sheet without reporting any choice to the callback.
            closeBtn.setOnClickListener(v -> {
                dismiss();
            });

            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(true);
            // A cancel, such as a touch outside the sheet, is logged and then closes the sheet the
            // same way the close button does.
            mDialog.setOnCancelListener(dialog -> {
                LogManager.printLog(TAG, "onCancel");
                dismiss();
            });
        }
    }

    private void setAdapter(Unit unit, List<ProductPack> productPacks) {
        // Created only once; its callbacks read mCallback at tap time, so a later show with a new
        // callback takes effect without rebuilding the adapter.
        if (mProductPackAdapter == null) {
            mProductPackAdapter = new ProductPackAdapter(new ProductPackAdapter.Callback() {
                @Override
                public void onProductPackSelected(ProductPack productPack) {
                    LogManager.printLog(TAG, "onProductPackSelected -> " + productPack.getNameAndCount());
                    if (mCallback != null) {
                        mCallback.onPackageSelected(productPack);
                    }
                    // Closes the sheet after passing on the choice, whether or not a callback is
                    // set.
                    dismiss();
                }

                @Override
                public void onProductUnitSelected(Unit unit) {
                    LogManager.printLog(TAG, "onProductUnitSelected -> " + unit.symbol);
                    if (mCallback != null) {
                        mCallback.onUnitSelected(unit);
                    }
                    // A unit choice closes the sheet the same way a pack choice does.
                    dismiss();
                }

            });
            mProductPacksList.setAdapter(mProductPackAdapter);
        }

        // Runs on every show and replaces the unit and packs in the existing adapter.
        mProductPackAdapter.updateContent(unit, productPacks);
    }

    public interface Callback {
        void onPackageSelected(ProductPack productPack);

        void onUnitSelected(Unit unit);
    }

}
