/*
 * Presents a bottom sheet for choosing how much of one bill product to return. show stores the
 * product, unit and callback, builds the dialog on first use, and fills the title, unit label and
 * counter from the product's countLeft. It also locks the counter behind an overlay. Plus and
 * minus step the counter by whole units, with plus stopping at the bill quantity and minus at
 * zero, and fractional products can also be typed after tapping the overlay. The confirm button
 * parses the counter and passes the value to Callback.onRefund before dismissing.
 */
package com.lorletor.cashbox.ui.returns;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.data.response_model.Unit;
import com.lorletor.cashbox.ui.payment.NumberTextWatcher;
import com.lorletor.cashbox.ui.product_basket.UserLockBottomSheetBehavior;
import com.lorletor.cashbox.ui.returns.model.OrderProduct;
import com.lorletor.cashbox.utils.InputFilterDecimal;
import com.lorletor.cashbox.utils.LogManager;
import com.lorletor.cashbox.utils.UnitLocaleUtils;
import com.lorletor.cashbox.utils.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class ReturnProductView {

    private static final String TAG = "ReturnProductView";

    private BottomSheetDialog mDialog;
    /**
     * Cover laid over the counter field; while it is visible the field stays disabled and taps
     * land on the cover instead.
     */
    private View mCountInBasketOverlayView;
    private EditText mCountInBasketView;
    private TextView mProductTitleView;
    private TextView mProductUnitTypeView;
    private Context mContext;
    private NumberTextWatcher mNumberTextWatcher;
    private BottomSheetBehavior<View> mBehaviour;
    private final DecimalFormat mAmountFormat;
    private OrderProduct mUiProduct;
    private Callback mCallback;
    private Unit mUnit;

    public ReturnProductView(Context context) {
        LogManager.printLog(TAG, "init");
        mContext = context;
        DecimalFormatSymbols amountFormatSymbols = new DecimalFormatSymbols();
        amountFormatSymbols.setDecimalSeparator('.');
        amountFormatSymbols.setGroupingSeparator(' ');
        // Pattern #.### drops trailing zeros and keeps up to three decimals, so 2.0 shows as 2 and
        // 1.25 as 1.25.
        mAmountFormat = new DecimalFormat("#.###", amountFormatSymbols);
    }

    public void show(OrderProduct uiProduct, Unit unit, Callback callback) {
        LogManager.printLog(TAG, "show");
        mCallback = callback;
        mUiProduct = uiProduct;
        mUnit = unit;
        // Views are built only once; later calls reuse them, and only the values set below change.
        initViews();
        setProductValues(uiProduct, mUnit);
        // Every show starts with the counter locked, even if a previous fractional edit unlocked
        // it.
        mCountInBasketOverlayView.setVisibility(View.VISIBLE);
        mCountInBasketView.setEnabled(false);

        mBehaviour.setPeekHeight(Utils.dpToPx(610));
        mDialog.show();
    }

    public void dismiss() {
        LogManager.printLog(TAG, "dismiss");
        if (mDialog != null) {
            mDialog.dismiss();
        }
        // The context is cast to Activity, so this view must be created with an Activity.
        Utils.hideKeyboard((Activity) mContext);
    }

    /**
     * Drops the callback, context, behaviour and dialog so this object no longer holds the
     * Activity or its window.
     */
    public void release() {
        mCallback = null;
        mContext = null;
        mBehaviour = null;
        mDialog = null;
    }

    public boolean isDialogShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    /**
     * Click handlers read mUiProduct when tapped, not when they are set, so after a later show
     * they act on the newly shown product.
     */
    private void initViews() {
        if (mDialog == null) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_return_info, null);
            mDialog = new BottomSheetDialog(mContext, R.style.BottomSheetDialogTheme);
            mDialog.setContentView(view);
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);

            mProductTitleView = view.findViewById(R.id.title);
            mProductUnitTypeView = view.findViewById(R.id.label);
            mCountInBasketOverlayView = view.findViewById(R.id.fakeView);
            mCountInBasketView = view.findViewById(R.id.counter);

            view.findViewById(R.id.fakeArrowView).setOnClickListener(v -> {
                mDialog.dismiss();
            });

            view.findViewById(R.id.closeBtn).setOnClickListener(v -> {
                mDialog.dismiss();
            });

            view.findViewById(R.id.addToBill).setOnClickListener(v -> {
                handleAddDeleteBtnClick(mUiProduct);
            });

            view.findViewById(R.id.plusBtn).setOnClickListener(v -> {
                handlePlusBtnClick(mUiProduct);
            });

            view.findViewById(R.id.minusBtn).setOnClickListener(v -> {
                handleMinusBtnClick(mUiProduct);
            });

            // Only fractional products unlock typing; for whole-unit products the counter changes
            // only through plus and minus.
            mCountInBasketOverlayView.setOnClickListener(v -> {
                if (mUiProduct.isFractionary) {
                    mCountInBasketOverlayView.setVisibility(View.GONE);
                    mCountInBasketView.setEnabled(true);
                    mCountInBasketView.setSelection(mCountInBasketView.getText().length());
                    Utils.showKeyBoard(mContext, mCountInBasketView);
                }
            });
            mNumberTextWatcher = new NumberTextWatcher(mCountInBasketView, "#.##");
            mCountInBasketView.addTextChangedListener(mNumberTextWatcher);

            // BottomSheetDialog places the content inside its sheet container, so the content's
            // parent is the view the behaviour is attached to.
            mBehaviour = BottomSheetBehavior.from((View) view.getParent());
            mBehaviour.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View view, int i) {
                    // Once the sheet is fully expanded, a UserLockBottomSheetBehavior is locked
                    // there.
                    if (i == BottomSheetBehavior.STATE_EXPANDED && mBehaviour instanceof UserLockBottomSheetBehavior) {
                        ((UserLockBottomSheetBehavior) mBehaviour).setLocked(true);
                    }
                }

                @Override
                public void onSlide(View view, float v) {

                }
            });
            view.findViewById(R.id.closeBtn).setOnClickListener(v -> {
                dismiss();
                Utils.hideKeyboard((Activity) mContext);
            });
            // Typed values pass through the decimal filter and are capped at 999.999.
            InputFilterDecimal inputFilterDecimal = new InputFilterDecimal(3, 3);
            inputFilterDecimal.setMaxValue(999.999);
            mCountInBasketView.setFilters(new InputFilter[]{inputFilterDecimal});
        }
    }

    /**
     * The field starts at the product's current countLeft. The watcher caps it at the quantity on
     * the bill, which is set first so that the cap of the product shown before does not apply. A
     * missing unit leaves the label blank.
     */
    private void setProductValues(OrderProduct uiProduct, Unit unit) {
        mProductTitleView.setText(uiProduct.name);
        mNumberTextWatcher.setMaxValue(uiProduct.getCount(), true);
        mCountInBasketView.setText(mAmountFormat.format(uiProduct.countLeft));

        if (unit != null) {
            mProductUnitTypeView.setText(UnitLocaleUtils.getLocalizationForUnit(unit.symbol));
        } else {
            mProductUnitTypeView.setText("");
        }
    }

    private void handleMinusBtnClick(OrderProduct uiProduct) {
        LogManager.printLog(TAG, "handleMinusBtnClick");
        // An empty counter is ignored rather than parsed.
        String input = mCountInBasketView.getText().toString().trim();
        if (input.isEmpty()) {
            return;
        }
        double count = Double.parseDouble(mCountInBasketView.getText().toString().trim());
        if(count == 0) {
            return;
        }
        // Values under one are raised to one first, so the step below lands on exactly zero: 0.4
        // becomes 1, then 0.
        if(count < 1) {
            count = 1;
        }
        // Subtracts one from the whole part and keeps the fraction: 3.25 gives 2 + 0.25 = 2.25.
        double result = (int) (count - 1) + (count - (int) count);
        LogManager.printLog(TAG, "result => " + result);
        mCountInBasketView.setText(mAmountFormat.format(result));
        mCountInBasketView.setSelection(mCountInBasketView.getText().length());
    }

    private void handlePlusBtnClick(OrderProduct uiProduct) {
        LogManager.printLog(TAG, "handlePlusBtnClick");
        String input = mCountInBasketView.getText().toString().trim();
        if (input.isEmpty()) {
            return;
        }
        // Adds one and clamps to the bill quantity: with 5 on the bill, 4.5 becomes 5.5, which is
        // over the limit, so 5 is shown.
        double value = Double.parseDouble(mCountInBasketView.getText().toString().trim()) + 1;
        if ((uiProduct.getCount() - value) >= 0) {
            mCountInBasketView.setText(mAmountFormat.format(value));
            mCountInBasketView.setSelection(mCountInBasketView.getText().length());
        } else {
            mCountInBasketView.setText(mAmountFormat.format(uiProduct.getCount()));
            mCountInBasketView.setSelection(mCountInBasketView.getText().length());
        }
    }

    /**
     * Sends the counter value as it is, zero included, to the callback, then closes the sheet.
     */
    private void handleAddDeleteBtnClick(OrderProduct uiProduct) {
        LogManager.printLog(TAG, "handleAddDeleteBtnClick");
        String inputText = mCountInBasketView.getText().toString().trim();
        if (inputText.isEmpty()) {
            return;
        }
        double count = Double.parseDouble(mCountInBasketView.getText().toString().trim());
        if (mCallback != null) {
            mCallback.onRefund(uiProduct, count);
        }
        dismiss();
    }

    /**
     * Receives the shown product and the chosen return quantity.
     */
    public interface Callback {
        void onRefund(OrderProduct product, double count);
    }
}
