/*
 * Shows the current sale basket as a vertical product list and a horizontal bill summary. Both are
 * filled by BasketPresenter, which this fragment drives with button clicks and answers as its
 * ViewContract. Tapping a product opens an AddProductView whose callbacks send quantity, unit,
 * favorite and pack changes back to the presenter, with pack choice going through a
 * SelectPackageView. Cart contents are sent to the app's marketing manager for recalculation, and
 * each result is posted to the UI thread and handed to the presenter. The presenter is built in
 * onCreate before onViewCreated attaches it, and the marketing subscription is held only between
 * onResume and onPause.
 */
package com.lorletor.cashbox.ui.product_basket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lorletor.cashbox.AuthController;
import com.lorletor.cashbox.JowiShopApp;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.base.BaseFragment;
import com.lorletor.cashbox.data.cart.CartManager;
import com.lorletor.cashbox.data.response_model.ProductPack;
import com.lorletor.cashbox.data.response_model.TradePoint;
import com.lorletor.cashbox.data.response_model.Unit;
import com.lorletor.cashbox.model.UIProduct;
import com.lorletor.cashbox.model.UIUnit;
import com.lorletor.cashbox.ui.add_product.AddProductView;
import com.lorletor.cashbox.ui.favorites.FavoritesActivity;
import com.lorletor.cashbox.ui.payment.PaymentActivity;
import com.lorletor.cashbox.ui.product_basket.model.BillInfo;
import com.lorletor.cashbox.ui.scan.BarCodeScannerActivity;
import com.lorletor.cashbox.ui.search.SearchActivity;
import com.lorletor.cashbox.ui.search.SearchAdapter;
import com.lorletor.cashbox.ui.select_package.SelectPackageView;
import com.lorletor.cashbox.utils.LogManager;
import com.lorletor.cashbox.utils.Utils;
import com.lorletor.cashbox.websocket.marketing.MarketingWebSocketManager;
import com.lorletor.cashbox.websocket.marketing.model.RecalculateOrderResult;

import java.util.ArrayList;
import java.util.List;

public class ProductBasketFragment extends BaseFragment implements
        BasketPresenter.ViewContract,
        MarketingWebSocketManager.Callback {
    /**
     * Used as the log tag for every LogManager call in this fragment.
     */
    public static final String TAG = "ProductBasketFragment";

    private RecyclerView mProductRecyclerView;
    private BasketAdapter mBasketAdapter;

    /**
     * Built lazily on the first product tap and then reused; onBackPressed and handleBarcodeScan
     * close it, and onDestroy releases it.
     */
    private AddProductView mAddToBasketView;

    private InfoAdapter mBillInfoAdapter;
    private RecyclerView mBillInfoRecyclerView;

    private BasketPresenter mPresenter;

    /**
     * The variants sheet and the three fields after it are created together in
     * showProductVariantsDialog, reused for later results, and cleared together in onDestroy.
     */
    private BottomSheetDialog mProductVariantsDialog;
    private BottomSheetBehavior<View> mProductVariantsBehaviour;
    private RecyclerView mProductVariantsListView;
    private SearchAdapter mProductVariantsAdapter;
    private SelectPackageView mSelectPackageView;

    public static ProductBasketFragment newInstance() {
        return new ProductBasketFragment();
    }

    public ProductBasketFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casts the application to JowiShopApp. The presenter lives from onCreate to onDestroy, so
        // it outlasts any single view of this fragment.
        JowiShopApp application = (JowiShopApp) getActivity().getApplication();
        mPresenter = new BasketPresenter(
                application.getRxSchedulers(),
                application.getInjectManager().getBasketRepo(),
                application.getInjectManager().getSearchRepo(),
                application.getInjectManager().getFavoritesRepo(),
                this
        );
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_basket, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View fragmentView, @Nullable Bundle savedInstanceState) {
        mBillInfoRecyclerView = fragmentView.findViewById(R.id.paymentInfo);
        mProductRecyclerView = fragmentView.findViewById(R.id.recyclerView);

        SwipeRefreshLayout swipeLayout = fragmentView.findViewById(R.id.swipeLayout);
        // The layout's pull-to-refresh is disabled; the basket is reloaded through
        // loadProductsInBasket instead.
        swipeLayout.setEnabled(false);

        fragmentView.findViewById(R.id.payBtn).setOnClickListener(view -> mPresenter.onShowPaymentClick());
        fragmentView.findViewById(R.id.favoritesBtn).setOnClickListener(view -> mPresenter.onFavoritesClick());
        fragmentView.findViewById(R.id.filterBtn).setOnClickListener(view -> mPresenter.onFilterClick());
        fragmentView.findViewById(R.id.searchBtn).setOnClickListener(view -> mPresenter.onSearchClick());
        fragmentView.findViewById(R.id.scanBtn).setOnClickListener(view -> mPresenter.onShowScanClick());

        // Attaching comes before the first load. The load's answer arrives through showResult,
        // which builds the adapters on first use.
        mPresenter.onAttach();
        mPresenter.loadProductsInBasket();
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Called when the Fragment gets back option button event
     *
     * @return true if the add-product dialog was showing and has been dismissed
     */
    @Override
    public boolean onBackPressed() {
        LogManager.printLog(TAG, "onBackPressed");
        // Only the add-product dialog consumes back; an open variants sheet does not stop the back
        // press.
        boolean dialogShowing = mAddToBasketView != null && mAddToBasketView.isDialogShowing();
        if (dialogShowing) {
            mAddToBasketView.dismiss();
        }
        return dialogShowing;
    }


    @Override
    public void onResume() {
        super.onResume();
        LogManager.printLog(TAG, "onResume");
        // With no activity there is no application to reach the marketing manager, so subscribing
        // is skipped; while subscribed, this fragment receives the recalculate callbacks below.
        if (getActivity() == null) {
            return;
        }
        ((JowiShopApp) getActivity().getApplication()).getMarketingManager().subscribe(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        LogManager.printLog(TAG, "onPause");
        // Unsubscribing in onPause pairs with onResume, so recalculation results stop arriving
        // while the fragment is not visible.
        if (getActivity() == null) {
            return;
        }
        ((JowiShopApp) getActivity().getApplication()).getMarketingManager().unsubscribe();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is detached only here, matching its creation in onCreate rather than the
        // view lifecycle.
        mPresenter.onDetach();
        // The helper views were built with the activity, so they are released and nulled here; the
        // next use rebuilds them lazily.
        if (mSelectPackageView != null) {
            mSelectPackageView.release();
            mSelectPackageView = null;
        }
        if (mAddToBasketView != null) {
            mAddToBasketView.release();
            mAddToBasketView = null;
        }
        if (mProductVariantsDialog != null) {
            mProductVariantsDialog.dismiss();
            mProductVariantsDialog = null;
            mProductVariantsBehaviour = null;
            mProductVariantsListView = null;
            mProductVariantsAdapter = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // These adapters belong to the destroyed RecyclerViews. Nulling them makes setBasketList
        // and setBillInfoView set up the new views from scratch.
        mBasketAdapter = null;
        mBillInfoAdapter = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogManager.printLog(TAG, "onActivityResult -> " + requestCode);
        // Any returning activity (search 5, favorites 6, payment 7, scan 9) may have changed the
        // cart, so the basket is reloaded and recalculated whatever the code or result.
        mPresenter.loadProductsInBasket();
        updateCalculations();
        // Only a successful payment (request 7) whose result Intent carries close_app=true
        // finishes the host activity.
        if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
            if (data != null &&
                    data.getBooleanExtra("close_app", false) &&
                    getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * Searches the barcode in the stock of the current trade point; with no activity or no stored
     * trade point the scan is dropped. An open add-product dialog or variants sheet is closed
     * first, so whatever the search shows starts from a closed state.
     */
    public void handleBarcodeScan(String barcode) {
        if (getActivity() == null) {
            return;
        }
        JowiShopApp application = ((JowiShopApp) getActivity().getApplication());
        AuthController authController = application.getAuthController();
        TradePoint tradePoint = application.getDataManager()
                .getLocalStore()
                .getTradePoint(authController.getTradePointId());
        if (tradePoint == null) {
            return;
        }
        String stockId = tradePoint.stockId;
        if (mAddToBasketView != null) {
            mAddToBasketView.dismiss();
        }
        if (mProductVariantsDialog != null) {
            mProductVariantsDialog.cancel();
        }
        mPresenter.search(barcode, stockId);
    }

    @Override
    public void onRecalculateResultStart() {
        LogManager.printLog(TAG, "onRecalculateResultStart");
    }

    @Override
    public void onRecalculateResultFinish(RecalculateOrderResult result) {
        LogManager.printLog(TAG, "onRecalculateResult");
        if (result != null) {
            LogManager.printLog(TAG, "amount to pay -> " + result.message.data.order.amountPayable);
            // If the fragment has lost its activity, the recalculation is dropped, since there is
            // no activity to run the update on.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                mPresenter.setCalculations(result.message.data);
            });
        }
    }

    @Override
    public void showPayment() {
        LogManager.printLog(TAG, "showPayment");
        openPaymentView();
    }

    @Override
    public void showScan() {
        LogManager.printLog(TAG, "showScan");
        openScanView();
    }

    @Override
    public void showProductVariants(List<UIProduct> variants) {
        LogManager.printLog(TAG, "showProductVariants");
        showProductVariantsDialog(variants);
    }

    @Override
    public void showFilters() {
        LogManager.printLog(TAG, "showFilters");
        openFilters();
    }

    @Override
    public void showFavorites() {
        LogManager.printLog(TAG, "showFavorites");
        openFavorites();
    }

    @Override
    public void showSearch() {
        LogManager.printLog(TAG, "showSearch");
        openSearch();
    }

    @Override
    public void showResult(List<UIProduct> data, BillInfo info) {
        LogManager.printLog(TAG, "showResult");
        setBasketList(data);
        setBillInfoView(info);
        updateCalculations();
    }

    @Override
    public void showProductInfo(UIProduct product) {
        LogManager.printLog(TAG, "showProductInfo");
        openProductInfo(product);
    }

    /**
     * The adapter, layout manager and decoration are set once per view. Without the null check,
     * each call would stack another TopAndBottomSpaceDecorator; with (0, 16) the last row gets
     * 16dp below it and the first row gets no top gap.
     */
    private void setBasketList(List<UIProduct> list) {
        if (mBasketAdapter == null) {
            mBasketAdapter = new BasketAdapter((view, position, product) -> {
                LogManager.printLog(TAG, "onItemClick -> " + position);
                mPresenter.onShowProductInfo(product);
            });
            mProductRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            mProductRecyclerView.addItemDecoration(new TopAndBottomSpaceDecorator(0, 16));
            mProductRecyclerView.setAdapter(mBasketAdapter);
        }
        mBasketAdapter.updateContent(list);
    }

    /**
     * Same one-time setup as the basket list, but horizontal, with HorizontalSpaceDecorator
     * spacing; later calls only replace the BillInfo content.
     */
    private void setBillInfoView(BillInfo info) {
        if (mBillInfoAdapter == null) {
            mBillInfoAdapter = new InfoAdapter(getContext());
            mBillInfoRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            mBillInfoRecyclerView.addItemDecoration(new HorizontalSpaceDecorator(20, 20, 10));
            mBillInfoRecyclerView.setAdapter(mBillInfoAdapter);
        }
        mBillInfoAdapter.updateContent(info);
    }

    /**
     * Sends the cart manager's current products, with an empty list and a null third argument, to
     * the marketing manager. The answer comes back asynchronously in onRecalculateResultFinish
     * while this fragment is subscribed.
     */
    private void updateCalculations() {
        JowiShopApp application = (JowiShopApp) getActivity().getApplication();
        application.getMarketingManager().recalculateOrder(
                application.getDataManager().getCartManager().getProducts(), new ArrayList<>(), null);
    }

    /**
     * The sheet is built once and reused. Making it non-cancelable means back presses and outside
     * taps leave it open, so it closes only through the close button, a variant pick, a new scan
     * or being shown again.
     */
    private void showProductVariantsDialog(List<UIProduct> variants) {

        if (mProductVariantsDialog == null) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_product_variants, null);

            mProductVariantsDialog = new BottomSheetDialog(getContext(), R.style.BottomSheetDialogTheme);
            mProductVariantsDialog.setContentView(view);
            mProductVariantsDialog.setCancelable(false);
            mProductVariantsDialog.setCanceledOnTouchOutside(false);
            view.findViewById(R.id.closeBtn).setOnClickListener(v -> mProductVariantsDialog.dismiss());
            mProductVariantsListView = view.findViewById(R.id.recyclerView);
            // The behaviour is taken from the container that wraps the inflated view once
            // setContentView has run. It is a UserLockBottomSheetBehavior only if that container
            // was set up with one.
            mProductVariantsBehaviour = BottomSheetBehavior.from((View) view.getParent());
            mProductVariantsBehaviour.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View view, int newState) {
                    // When the sheet reaches fully expanded, a lockable behaviour is locked so
                    // that user drags no longer move the sheet.
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        if (mProductVariantsBehaviour instanceof UserLockBottomSheetBehavior) {
                            UserLockBottomSheetBehavior behaviour = (UserLockBottomSheetBehavior) mProductVariantsBehaviour;
                            behaviour.setLocked(true);
                        }
                    }
                }

                @Override
                public void onSlide(@NonNull View view, float slideOffset) {
                }
            });
            view.findViewById(R.id.closeBtn).setOnClickListener(v -> mProductVariantsDialog.dismiss());
        }

        // A sheet that is already showing is closed before its list is replaced; it is then
        // reopened with a 450dp peek height.
        if (mProductVariantsDialog.isShowing()) {
            mProductVariantsDialog.cancel();
        }
        setProductVariants(variants);
        mProductVariantsBehaviour.setPeekHeight(Utils.dpToPx(450));
        mProductVariantsDialog.show();
    }

    private void setProductVariants(List<UIProduct> variants) {
        if (mProductVariantsAdapter == null) {
            // Picking a variant adds that product to the basket through the presenter and closes
            // the sheet.
            mProductVariantsAdapter = new SearchAdapter((view, position, product) -> {
                LogManager.printLog(TAG, "onProductVariantSelected");
                mPresenter.addProduct(product);
                mProductVariantsDialog.dismiss();
            });
            mProductVariantsListView.setLayoutManager(new LinearLayoutManager(getContext()));
            mProductVariantsListView.setAdapter(mProductVariantsAdapter);
        }
        mProductVariantsAdapter.updateContent(variants);
    }

    /**
     * Request code 5 only labels this call; onActivityResult reloads the basket for every code.
     */
    private void openSearch() {
        LogManager.printLog(TAG, "showSearch");
        if (getActivity() == null) {
            return;
        }
        startActivityForResult(new Intent(getActivity(), SearchActivity.class),
                5);
    }

    private void openFilters() {
        LogManager.printLog(TAG, "showFilters");
    }

    public void openFavorites() {
        LogManager.printLog(TAG, "showFavorites");
        if (getActivity() == null) {
            return;
        }
        startActivityForResult(new Intent(getActivity(), FavoritesActivity.class),
                6);
    }

    private void openProductInfo(UIProduct product) {
        if (mAddToBasketView == null) {
            mAddToBasketView = new AddProductView(getActivity());
        }

        // The dialog is reused, but each show passes a new callback bound to the tapped product
        // and the presenter's default currency.
        mAddToBasketView.show(product, mPresenter.getDefaultCurrency(), true, new AddProductView.Callback() {
            @Override
            public void onChangeFavoriteStatus(boolean isChecked, UIProduct product) {
                LogManager.printLog(TAG, "onChangeFavoriteStatus -> " + product.getName() + ", isFavorite -> " + isChecked);
                if (isChecked) {
                    mPresenter.addToFavorite(product);
                } else {
                    mPresenter.removeFromFavorite(product);
                }
            }

            @Override
            public void onAddToBill(UIProduct product, UIUnit unit, double readyQuantity) {
                LogManager.printLog(TAG, "onAddToBill -> " + product.getName() + ", " + readyQuantity);
                // A ready quantity of 0 removes the product from the basket; any other amount
                // stores it with the chosen unit.
                if (readyQuantity == 0) {
                    mPresenter.delete(product);
                } else {
                    mPresenter.setProduct(product, unit);
                }
            }

            @Override
            public void onProductPackClick(UIProduct product) {
                LogManager.printLog(TAG, "onProductPackClick -> " + product.getName());
                openProductPackList(product);
            }
        });
    }

    /**
     * Offers the product's packs as filtered by the cart manager's available balances for it. A
     * pick updates the open add-product dialog with either a pack or a unit, passing null for the
     * other.
     */
    private void openProductPackList(UIProduct product) {
        if (mSelectPackageView == null) {
            mSelectPackageView = new SelectPackageView(getActivity());
        }
        JowiShopApp application = ((JowiShopApp) getActivity().getApplication());
        CartManager cartManager = application.getDataManager().getCartManager();

        mSelectPackageView.show(product.productUnit,
                product.getAvailableProductPacks(cartManager.getAvailableBalancesExcludeCurrent(product)),
                new SelectPackageView.Callback() {
            @Override
            public void onPackageSelected(ProductPack pack) {
                LogManager.printLog(TAG, "onPackageSelected -> " + pack.getNameAndCount());
                if (mAddToBasketView != null) {
                    mAddToBasketView.updatePack(null, pack);
                }
            }

            @Override
            public void onUnitSelected(Unit unit) {
                LogManager.printLog(TAG, "onUnitSelected -> " + unit.symbol);
                if (mAddToBasketView != null) {
                    mAddToBasketView.updatePack(unit, null);
                }
            }
        });
    }

    /**
     * Request code 7 is the one onActivityResult checks for the close_app flag.
     */
    private void openPaymentView() {
        LogManager.printLog(TAG, "showPaymentView");
        if (getActivity() == null) {
            return;
        }
        startActivityForResult(new Intent(getActivity(), PaymentActivity.class),
                7);
    }

    /**
     * The returned Intent is not read here; onActivityResult only reloads and recalculates the
     * basket after the scanner closes.
     */
    private void openScanView() {
        LogManager.printLog(TAG, "showPaymentView");
        if (getActivity() == null) {
            return;
        }
        startActivityForResult(new Intent(getActivity(), BarCodeScannerActivity.class),
                9);
    }
}
