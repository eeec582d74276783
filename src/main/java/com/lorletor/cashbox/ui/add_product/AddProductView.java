/*
 * Lets the cashier set a count and unit or pack for one product, toggle its favorite flag and add
 * it to the bill, all in a bottom sheet. show() stores the product, its starting unit and pack and
 * the callback, builds the dialog once through initViews(), fills it with setProductValues() and
 * opens it. The plus and minus buttons change the count only when the cart manager confirms enough
 * balance, and totals are recomputed from count, countInUnit and price. After
 * onProductPackClick(), the caller switches unit or pack through updatePack(). The add button
 * writes the result back into the product before calling onAddToBill().
 */
package com.lorletor.cashbox.ui.add_product;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lorletor.cashbox.JowiShopApp;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.data.cart.CartManager;
import com.lorletor.cashbox.data.response_model.ProductPack;
import com.lorletor.cashbox.data.response_model.Unit;
import com.lorletor.cashbox.model.UIProduct;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.model.UIUnit;
import com.lorletor.cashbox.ui.product_basket.UserLockBottomSheetBehavior;
import com.lorletor.cashbox.utils.InputFilterDecimal;
import com.lorletor.cashbox.utils.LogManager;
import com.lorletor.cashbox.utils.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Class for showing bottom sheet dialog with
 * information about chosen product.
 */
public class AddProductView {
    private static final String TAG = "AddProductView";

    /**
     * Receives the sheet's actions; every call goes through mCallback and is skipped when it is
     * null, for example after release().
     */
    public interface Callback {
        /**
         * Click on the unit type / pack selector in UI
         * @param uiProduct
         */
        void onProductPackClick(UIProduct uiProduct);
        /**
         * The second argument is the product's unit from before the add button replaced it. The
         * third is the count from the field, or 0 when the balance check failed.
         */
        void onAddToBill(UIProduct uiProduct, UIUnit previousUsedUnitType, double previousCountInBasket);
        /**
         * Reports the new favorite state, after it has already been flipped on the product.
         */
        void onChangeFavoriteStatus(boolean favorite, UIProduct uiProduct);
    }

    private TextView mAddToFavoritesTitleView;
    private TextView mAddToBillView;
    private EditText mCountInBasketView;
    private TextView mProductTitleView;
    private TextView mProductPriceView;
    private TextView mProductCountView;
    private TextView mProductTotalPriceView;
    private TextView mBalanceView;
    private TextView mProductUnitTypeView;
    private View mCountInBasketOverlayView;
    private BottomSheetBehavior<View> mBehaviour;
    private BottomSheetDialog mDialog;
    private Context mContext;
    private Drawable mDropDown, mFavoriteEmpty, mFavoriteFull, mAdd;
    private Callback mCallback;

    private final DecimalFormat mDecimalFormat, mAmountFormat;

    private UIProduct mUiProduct;
    /**
     * Unit or pack currently shown; its countInUnit multiplies the count in every total.
     */
    private UIUnit mSelectedUnitType;
    /**
     * Pack chosen in the sheet; it is written into the product only when the add button is
     * pressed.
     */
    private ProductPack mSelectedProductPack;

    /**
     * Passed to every balance check, and switches the add button to the save label without the
     * plus icon.
     */
    private boolean mIsSetMode;
    /**
     * May be null, in which case prices and totals are shown without a currency symbol.
     */
    private UIShopCurrencyDetail mDefaultCurrency;

    public AddProductView(Context context) {
        LogManager.printLog(TAG, "init");
        mContext            = context;
        mFavoriteEmpty      = mContext.getResources().getDrawable(R.drawable.vector_fav_empty_black);
        mFavoriteFull       = mContext.getResources().getDrawable(R.drawable.vector_fav_full);
        mDropDown           = mContext.getResources().getDrawable(R.drawable.vector_drop_down);
        mAdd                = mContext.getResources().getDrawable(R.drawable.vector_plus_black);

        // Fixed symbols keep a dot as the decimal separator whatever the device locale, which
        // matters because counts shown in the field are read back with Double.parseDouble.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(' ');
        // Money format with two decimals and space grouping: 1234.5 prints as "1 234.50".
        mDecimalFormat = new DecimalFormat("#,##0.00", symbols);
        // Count format with up to three decimals and no trailing zeros: 3.0 prints as "3" and 2.25
        // as "2.25".
        mAmountFormat = new DecimalFormat("#.###", symbols);
    }

    /**
     * Each call replaces the product, currency, mode and callback, so one instance can be reused
     * for different products.
     */
    public void show(UIProduct uiProduct, UIShopCurrencyDetail defaultCurrency, boolean isSetMode, Callback callback) {
        LogManager.printLog(TAG, "show");
        mIsSetMode   = isSetMode;
        mCallback    = callback;
        mUiProduct   = uiProduct;
        mDefaultCurrency = defaultCurrency;
        mSelectedUnitType  = new UIUnit(mUiProduct.getSelectedUnitType());
        mSelectedProductPack = mUiProduct.findSelectedPack();
        initViews();
        // A product not yet in the basket starts at a count of 1; otherwise the sheet shows its
        // current count from getCalculatedCountInBasket().
        setProductValues(uiProduct, uiProduct.addedToBasket == 0 ? 1 : uiProduct.getCalculatedCountInBasket());
        mAddToBillView.setText(isSetMode ? R.string.save : R.string.add_to_bill);
        mAddToBillView.setCompoundDrawablesRelativeWithIntrinsicBounds(isSetMode ? null : mAdd,
                null, null, null);
        // On each show the overlay covers the count field and the field is disabled. Typing is
        // possible only after tapping the overlay, which opens only for fractionary products.
        mCountInBasketOverlayView.setVisibility(View.VISIBLE);
        mCountInBasketView.setEnabled(false);
        // The peek height is 610 dp converted to pixels.
        mBehaviour.setPeekHeight(Utils.dpToPx(610));
        mDialog.show();
    }

    /**
     * Switches between the product's base unit and a pack. A non-null unitType selects the base
     * unit, with countInUnit 1 and type "Unit". Otherwise productPack must be non-null and becomes
     * the unit, with type "ProductPack". Either way the count resets to 1.
     */
    public void updatePack(Unit unitType, ProductPack productPack) {
        LogManager.printLog(TAG, "updatePack");
        // This is stored on both paths, so on the base-unit path the pack passed in, possibly
        // null, is what the add button later hands to setUnitType().
        mSelectedProductPack	= productPack;
        if (unitType != null) {
            mSelectedUnitType = new UIUnit();
            mSelectedUnitType.id = mUiProduct.productUnit.id;
            mSelectedUnitType.countInUnit = 1;
            mSelectedUnitType.unitName = mUiProduct.productUnit.symbol;
            mSelectedUnitType.type = "Unit";
            mSelectedUnitType.packageName = null;
            setProductValues(mUiProduct, 1);
        } else {
            mSelectedUnitType = new UIUnit();
            mSelectedUnitType.id = mSelectedProductPack.id;
            // countInUnits is a string parsed as a double and truncated, so "6.0" gives 6 and
            // "2.5" gives 2; a non-numeric string throws NumberFormatException.
            mSelectedUnitType.countInUnit = (int)Double.parseDouble(mSelectedProductPack.countInUnits);
            mSelectedUnitType.unitName = mUiProduct.productUnit.symbol;
            mSelectedUnitType.type = "ProductPack";
            mSelectedUnitType.packageName = mSelectedProductPack.name;
            setProductValues(mUiProduct, 1);
        }
    }

    /**
     * mContext is cast to Activity here and in the click handlers, so this view must be built with
     * an Activity context.
     */
    public void dismiss() {
        LogManager.printLog(TAG, "dismiss");
        if (mDialog != null) {
            mDialog.dismiss();
        }
        Utils.hideKeyboard((Activity) mContext);
    }

    /**
     * Clears the callback, context, dialog and drawable references. Later sheet events skip the
     * callback because each call first checks mCallback for null.
     */
    public void release() {
        mCallback = null;
        mContext = null;
        mBehaviour = null;
        mDialog = null;
        mDropDown = null;
        mFavoriteEmpty = null;
        mFavoriteFull = null;
        mAdd = null;
    }

    public boolean isDialogShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    /**
     * Builds the dialog only once, so later show() calls reuse the same views and only refill
     * them. Back presses and taps outside cannot cancel the sheet, so it closes only through its
     * buttons.
     */
    private void initViews() {
        if (mDialog != null) {
            return;
        }

        View bottomSheetDialog = LayoutInflater.from(mContext).inflate(R.layout.dialog_product_info, null);
        mDialog = new BottomSheetDialog(mContext, R.style.BottomSheetDialogTheme);
        mDialog.setContentView(bottomSheetDialog);
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);

        mProductTitleView                      = bottomSheetDialog.findViewById(R.id.title);
        mProductPriceView                      = bottomSheetDialog.findViewById(R.id.price);
        mProductCountView                      = bottomSheetDialog.findViewById(R.id.amount);
        mProductTotalPriceView                 = bottomSheetDialog.findViewById(R.id.total);
        mProductUnitTypeView                   = bottomSheetDialog.findViewById(R.id.label);
        mBalanceView                           = bottomSheetDialog.findViewById(R.id.balance);
        mCountInBasketOverlayView              = bottomSheetDialog.findViewById(R.id.fakeView);
        mCountInBasketView                     = bottomSheetDialog.findViewById(R.id.counter);
        mAddToFavoritesTitleView                    = bottomSheetDialog.findViewById(R.id.deleteFromFavsTitle);
        mAddToBillView                              = bottomSheetDialog.findViewById(R.id.addToBillTitle);

        bottomSheetDialog.findViewById(R.id.closeBtn).setOnClickListener(view -> mDialog.dismiss());
        bottomSheetDialog.findViewById(R.id.addToBill).setOnClickListener(view -> handleAddDeleteBtnClick(mUiProduct));
        bottomSheetDialog.findViewById(R.id.deleteFromFavs).setOnClickListener(view -> handleAddDeleteFavoriteBtnClick(mUiProduct));
        bottomSheetDialog.findViewById(R.id.plusBtn).setOnClickListener(view -> handlePlusBtnClick(mUiProduct));
        bottomSheetDialog.findViewById(R.id.minusBtn).setOnClickListener(view -> handleMinusBtnClick(mUiProduct));
        bottomSheetDialog.findViewById(R.id.fakeClickView).setOnClickListener(view -> handleUnitTypeClick(mUiProduct));
        // The arrow closes the dialog directly, without hiding the keyboard.
        bottomSheetDialog.findViewById(R.id.fakeArrowView).setOnClickListener(view -> mDialog.dismiss());
        // Keyboard editing of the count is allowed only for fractionary products. For the others
        // the overlay stays in place, and the count changes only through plus and minus.
        mCountInBasketOverlayView.setOnClickListener(view -> {
            if (!mUiProduct.isFractionary) {
                return;
            }

            mCountInBasketOverlayView.setVisibility(View.GONE);
            mCountInBasketView.setEnabled(true);
            // Moves the cursor to the end of the current text before the keyboard opens.
            mCountInBasketView.setSelection(mCountInBasketView.getText().length());
            Utils.showKeyBoard(mContext, mCountInBasketView);
        });

        // The behavior is attached to the parent container that BottomSheetDialog wraps around the
        // inflated layout, not to the layout itself.
        mBehaviour = BottomSheetBehavior.from((View)bottomSheetDialog.getParent());
        mBehaviour.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View view, int state) {
                 // Once the sheet is fully expanded, a UserLockBottomSheetBehavior is locked; any
                 // other behavior type is left as it is.
                 if (state == BottomSheetBehavior.STATE_EXPANDED && mBehaviour instanceof UserLockBottomSheetBehavior) {
                    ((UserLockBottomSheetBehavior) mBehaviour).setLocked(true);
                }
            }

            @Override public void onSlide(View view, float slideOffset) { }
        });

        // This replaces the close listener set above, so the close button goes through dismiss(),
        // which also hides the keyboard.
        bottomSheetDialog.findViewById(R.id.closeBtn).setOnClickListener(view -> {
            dismiss();
            Utils.hideKeyboard((Activity) mContext);
        });

        // Limits what can be typed into the count field, with 999.999 as the highest value.
        InputFilterDecimal inputFilterDecimal = new InputFilterDecimal(3, 3);
        inputFilterDecimal.setMaxValue(999.999d);
        mCountInBasketView.setFilters(new InputFilter[]{ inputFilterDecimal });
    }

    /**
     * Fills every label from the product, the selected unit and a count. The total is count times
     * countInUnit times price, so 2 packs of 6 at 1.50 show 18.00. The pack drop-down icon appears
     * only when the product has at least one pack.
     */
    private void setProductValues(UIProduct uiProduct, double countInBasket) {
        mProductTitleView.setText(uiProduct.getName());
        mProductPriceView.setText(mDecimalFormat.format(uiProduct.price) + (mDefaultCurrency != null ? " " + mDefaultCurrency.symbol : ""));
        mProductCountView.setText(mAmountFormat.format(countInBasket) + " " + mSelectedUnitType.getNameWithoutBrackets());
        double totalAmount = countInBasket * mSelectedUnitType.countInUnit * uiProduct.price;
        mProductTotalPriceView.setText(mDecimalFormat.format(totalAmount) + (mDefaultCurrency != null ? " " + mDefaultCurrency.symbol : ""));
        mCountInBasketView.setText(mAmountFormat.format(countInBasket));
        mBalanceView.setText(mAmountFormat.format(uiProduct.balance) + " " + uiProduct.getUnitName());
        // The unit name is rendered as HTML, so any markup in it is displayed formatted.
        mProductUnitTypeView.setText(Html.fromHtml(mSelectedUnitType.getName()));
        mProductUnitTypeView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                uiProduct.productPackList != null && !uiProduct.productPackList.isEmpty() ? mDropDown : null, null);

        // The favorite row offers the action opposite to the current state.
        if (uiProduct.isFavorite) {
            mAddToFavoritesTitleView.setText(R.string.delete_from_favs);
            mAddToFavoritesTitleView.setCompoundDrawablesRelativeWithIntrinsicBounds(mFavoriteFull, null, null, null);
        } else {
            mAddToFavoritesTitleView.setText(R.string.add_to_favs);
            mAddToFavoritesTitleView.setCompoundDrawablesRelativeWithIntrinsicBounds(mFavoriteEmpty, null, null, null);
        }
    }

    /**
     * Lowers the count by 1, never below 0, but only if the cart manager reports enough balance
     * for the new count.
     */
    private void handleMinusBtnClick(UIProduct uiProduct) {
        LogManager.printLog(TAG, "handleMinusBtnClick");

        String countInBasket = mCountInBasketView.getText().toString().trim();
        // An empty field or a count of 0 leaves everything unchanged.
        if (countInBasket.isEmpty()) {
            return;
        }

        double countInBasketDouble = Double.parseDouble(countInBasket);
        if (countInBasketDouble == 0d) {
            return;
        }

        CartManager cartManager = ((JowiShopApp) ((Activity) mContext).getApplication())
                .getDataManager().getCartManager();

        // A count below 1 is first raised to 1, so 0.4 ends at 0 rather than a negative value.
        if (countInBasketDouble < 1) {
            countInBasketDouble = 1;
        }

        double result = countInBasketDouble - 1.d;
        // If the check fails nothing is updated, and the count on screen stays as it was.
        if (cartManager.isEnoughBalance(uiProduct, result, mSelectedUnitType.countInUnit, mIsSetMode)) {
            // The result is rebuilt from its integer part and the original fraction: 2.5 gives 1.5
            // as intPart 1 plus fractionalPart 0.5.
            int intPart = (int) result;
            double fractionalPart = countInBasketDouble - (int)(countInBasketDouble);
            result = intPart + fractionalPart;
            LogManager.printLog(TAG, "result => " + result);

            mCountInBasketView.setText(mAmountFormat.format(result));
            mProductCountView.setText(mAmountFormat.format(result) + " " + mSelectedUnitType.getNameWithoutBrackets());
            double totalAmount = result * mSelectedUnitType.countInUnit * uiProduct.price;
            mProductTotalPriceView.setText(mDecimalFormat.format(totalAmount) + (mDefaultCurrency != null ? " " + mDefaultCurrency.symbol : ""));
            mCountInBasketView.setSelection(mCountInBasketView.getText().length());
        }
    }

    /**
     * Raises the count by 1, so 2.5 becomes 3.5. The new count is shown only when the cart manager
     * confirms enough balance for it in the selected unit; otherwise it stays 2.5.
     */
    private void handlePlusBtnClick(UIProduct uiProduct) {
        LogManager.printLog(TAG, "handlePlusBtnClick");

        String countInBasket = mCountInBasketView.getText().toString().trim();
        // An empty field leaves the count unchanged.
        if (countInBasket.isEmpty()) {
            return;
        }
        double countInBasketDouble = Double.parseDouble(countInBasket);

        CartManager cartManager = ((JowiShopApp) ((Activity) mContext).getApplication())
                .getDataManager().getCartManager();

        countInBasketDouble += 1.d;
        if (cartManager.isEnoughBalance(uiProduct, countInBasketDouble, mSelectedUnitType.countInUnit, mIsSetMode)) {
            mCountInBasketView.setText(mAmountFormat.format(countInBasketDouble));
            mCountInBasketView.setSelection(mCountInBasketView.getText().length());
            mProductCountView.setText(mAmountFormat.format(countInBasketDouble) + " " + mSelectedUnitType.getNameWithoutBrackets());
            double totalAmount = countInBasketDouble * mSelectedUnitType.countInUnit * uiProduct.price;
            mProductTotalPriceView.setText(mDecimalFormat.format(totalAmount) + (mDefaultCurrency != null ? " " + mDefaultCurrency.symbol : ""));
        }
    }

    /**
     * Flips isFavorite on the product first, then updates the row to show the action now available
     * and reports the new state.
     */
    private void handleAddDeleteFavoriteBtnClick(UIProduct uiProduct) {
        LogManager.printLog(TAG, "handleAddDeleteFavoriteBtnClick -> " + uiProduct.isFavorite);

        boolean isFavorite = uiProduct.isFavorite;
        uiProduct.isFavorite = !isFavorite;
        if (isFavorite) {
            mAddToFavoritesTitleView.setText(R.string.add_to_favs);
            mAddToFavoritesTitleView.setCompoundDrawablesRelativeWithIntrinsicBounds(mFavoriteEmpty, null, null, null);
            if (mCallback != null) {
                mCallback.onChangeFavoriteStatus(false, mUiProduct);
            }
        } else {
            mAddToFavoritesTitleView.setText(R.string.delete_from_favs);
            mAddToFavoritesTitleView.setCompoundDrawablesRelativeWithIntrinsicBounds(mFavoriteFull, null, null, null);
            if (mCallback != null) {
                mCallback.onChangeFavoriteStatus(true, mUiProduct);
            }
        }
    }

    /**
     * Confirms the sheet. It reads the typed count, falls back to 0 when the balance check fails,
     * writes the chosen pack and count into the product, informs the callback and closes the
     * sheet.
     */
    private void handleAddDeleteBtnClick(UIProduct uiProduct) {
        LogManager.printLog(TAG, "handleAddDeleteBtnClick");
        String countInBasket = mCountInBasketView.getText().toString().trim();
        if (countInBasket.isEmpty()) {
            return;
        }
        double countInBasketDouble = Double.parseDouble(countInBasket);

        CartManager cartManager = ((JowiShopApp) ((Activity) mContext).getApplication()).getDataManager().getCartManager();
        if (!cartManager.isEnoughBalance(uiProduct, countInBasketDouble, mSelectedUnitType.countInUnit, mIsSetMode)) {
            countInBasketDouble = 0;
        }

        // remember the unit type before it is replaced
        UIUnit selectedUnitTypeBeforeUpdate = uiProduct.getSelectedUnitType();

        // This runs after the old unit is captured because it replaces the product's selected
        // unit, which addedToBasket reads on the next line.
        uiProduct.setUnitType(mSelectedProductPack);
        // addedToBasket is the count times the countInUnit of the product's selected unit after
        // setUnitType(), so a unit of 6 and a count of 2 give 12.
        uiProduct.addedToBasket = (uiProduct.getSelectedUnitType().countInUnit * countInBasketDouble);

        if (mCallback != null) {
            // mUiProduct is the same object as uiProduct, since the click lambda passes the field.
            mCallback.onAddToBill(mUiProduct, selectedUnitTypeBeforeUpdate, countInBasketDouble);
        }

        // dismiss() also hides any keyboard opened for fractional input.
        dismiss();
    }

    /**
     * Only forwards the click; the pack the user chooses comes back through updatePack().
     */
    private void handleUnitTypeClick(UIProduct uiProduct) {
        if (mCallback != null) {
            mCallback.onProductPackClick(uiProduct);
        }
    }
}
