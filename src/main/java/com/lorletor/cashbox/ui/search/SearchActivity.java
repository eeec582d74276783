/*
 * Lets the user search products by text, view a product's details and collect chosen products
 * before returning to the caller. Each edit of the search field sends the trimmed text to
 * SearchPresenter, which answers through showResult, and the results are drawn by SearchAdapter. A
 * tapped row goes back to the presenter, which calls showProductDetail. A stock-balance check then
 * opens either the AddProductView dialog or an error. Dialog callbacks pass favourite changes and
 * added products to the presenter, and the pack picker writes its choice back into the open
 * dialog. Pressing back with no dialog open commits the presenter's basket to the cart and
 * finishes with RESULT_OK.
 */
package com.lorletor.cashbox.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorletor.cashbox.ItemClickListener;
import com.lorletor.cashbox.JowiShopApp;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BaseActivity;
import com.lorletor.cashbox.data.cart.CartManager;
import com.lorletor.cashbox.data.response_model.ProductPack;
import com.lorletor.cashbox.data.response_model.TradePoint;
import com.lorletor.cashbox.data.response_model.Unit;
import com.lorletor.cashbox.model.UIProduct;
import com.lorletor.cashbox.model.UIUnit;
import com.lorletor.cashbox.ui.add_product.AddProductView;
import com.lorletor.cashbox.ui.select_package.SelectPackageView;
import com.lorletor.cashbox.utils.LogManager;

import java.util.List;

public class SearchActivity extends BaseActivity implements ItemClickListener<UIProduct>, SearchPresenter.ViewContract {
    private static final String TAG = SearchActivity.class.getSimpleName();

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private EditText mSearchView;
    private View mClearBtn;

    private SearchAdapter mAdapter;

    private AddProductView mAddToBasketView;
    private SelectPackageView mSelectPackageView;

    private SearchPresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // initViews installs the text watcher that calls mPresenter, and init creates mPresenter.
        // Both run here before any user input, so the presenter exists by the first text change.
        initViews();
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the presenter's pending tasks so nothing reaches this activity after it is
        // destroyed.
        mPresenter.onDetach();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open product dialog. Only when none is showing does the presenter
        // commit the basket, and it calls exitView to finish.
        if (mAddToBasketView != null && mAddToBasketView.isDialogShowing()) {
            mAddToBasketView.dismiss();
        } else {
            mPresenter.commit();
        }
    }

    @Override
    public void onItemClick(int section, int position, UIProduct item) {
        LogManager.printLog(TAG, "onItemClick -> " + position);
        // The adapter position is used as an index into the presenter's own result list. The
        // presenter bounds-checks it and ignores positions outside that list.
        mPresenter.handleItemClick(position);
    }

    @Override
    public void showResult(List<UIProduct> items) {
        LogManager.printLog(TAG, "showResult");
        setAdapter(items);
    }

    @Override
    public void showProductDetail(UIProduct item) {
        LogManager.printLog(TAG, "showProductDetail");
        // show product info only if there is enough balance, otherwise warn that the product is finished
        CartManager cartManager = ((JowiShopApp) getApplication()).getDataManager().getCartManager();
        // A product not yet in the basket (addedToBasket 0) is checked for a count of 1. Otherwise
        // the check uses its calculated basket count, scaled by the selected unit's countInUnit.
        double countInBasket = item.addedToBasket == 0 ? 1 : item.getCalculatedCountInBasket();
        if (cartManager.isEnoughBalance(item, countInBasket, item.getSelectedUnitType().countInUnit, false)) {
            showProductInfo(item);
        } else {
            showNoMoreProductAlert(item);
        }
    }

    @Override
    public void exitView() {
        LogManager.printLog(TAG, "exitView");
        // This is reached only from the presenter's commit, so the basket has already been pushed
        // to the cart when the result is set.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void initViews() {
        mRecyclerView = findViewById(R.id.recyclerView);
        mSwipeRefreshLayout = findViewById(R.id.swipeLayout);
        mSearchView = findViewById(R.id.searchView);
        mClearBtn = findViewById(R.id.clearBtn);
        // Clearing the text fires the watcher below, which hides this button and runs an empty
        // search that empties the result list.
        mClearBtn.setOnClickListener(v -> mSearchView.setText(""));
        mSwipeRefreshLayout.setEnabled(false);
        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only input counts as empty: the clear button is hidden and the
                // presenter clears the results without querying. Each edit runs the repository
                // search directly on the UI thread, because searchProduct calls the repository
                // without scheduling.
                mClearBtn.setVisibility(s.toString().trim().isEmpty() ? View.INVISIBLE : View.VISIBLE);
                search(s.toString().trim());
            }
        });
    }

    private void init() {
        JowiShopApp app = ((JowiShopApp) getApplication());
        mPresenter = new SearchPresenter(
                app.getRxSchedulers(),
                app.getInjectManager().getSearchRepo(),
                app.getInjectManager().getFavoritesRepo(),
                this);
        // The stockId of the logged-in trade point limits every search, so it must be handed to
        // the presenter before any query runs.
        TradePoint tp = app.getDataManager().getLocalStore().getTradePoint(app.getAuthController().getTradePointId());
        mPresenter.init(tp.stockId);
        mPresenter.onAttach();
    }

    private void search(String query) {
        mPresenter.searchProduct(query);
    }

    private void setAdapter(List<UIProduct> items) {
        // The adapter and layout manager are created on the first result. Later results only
        // replace the adapter's content.
        if (mAdapter == null) {
            mAdapter = new SearchAdapter(this);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            mRecyclerView.setAdapter(mAdapter);
        }
        mAdapter.updateContent(items);
    }

    private void showProductInfo(UIProduct item) {
        // One dialog instance is reused for every product tapped during this activity's life.
        if (mAddToBasketView == null) {
            mAddToBasketView = new AddProductView(this);
        }
        // The presenter loads the default currency once and caches it for later dialogs.
        mAddToBasketView.show(item, mPresenter.getDefaultCurrency(),
                false, new AddProductView.Callback() {
                    @Override
                    public void onChangeFavoriteStatus(boolean isFavorite, UIProduct item) {
                        LogManager.printLog(TAG, "onChangeFavoriteStatus -> " + isFavorite);
                        if (isFavorite) {
                            mPresenter.addToFavorite(item);
                        } else {
                            mPresenter.removeFromFavorite(item);
                        }

                    }

                    @Override
                    public void onAddToBill(UIProduct product, UIUnit unit, double count) {
                        LogManager.printLog(TAG, "onAddToBill -> " + product.getName());
                        // The presenter reads the count from product.addedToBasket; unit and count
                        // are not passed on. The entry replaces any basket entry with the same id.
                        // Clearing the search text then empties the result list.
                        mPresenter.addProduct(product);
                        mSearchView.setText("");
                    }

                    @Override
                    public void onProductPackClick(UIProduct product) {
                        LogManager.printLog(TAG, "onProductPackClick -> " + product.getName());
                        showProductPacks(product);
                    }
                });
    }

    // ----- Select package methods ------------------------------

    private void showProductPacks(UIProduct product) {
        LogManager.printLog(TAG, "showProductPacks");
        // The pack picker is created once and reused.
        if (mSelectPackageView == null) {
            mSelectPackageView = new SelectPackageView(this);
        }
        CartManager cm = ((JowiShopApp) getApplication()).getDataManager().getCartManager();
        // The packs offered come from the product's getAvailableProductPacks, given the balances
        // the cart manager returns from getAvailableBalancesExcludeCurrent for this product.
        mSelectPackageView.show(product.productUnit,
                product.getAvailableProductPacks(cm.getAvailableBalancesExcludeCurrent(product)),
                new SelectPackageView.Callback() {

                    @Override
                    public void onPackageSelected(ProductPack pack) {
                        LogManager.printLog(TAG, "onPackageSelected -> " + pack.getNameAndCount());
                        // A pack choice is sent with a null unit, and a unit choice with a null
                        // pack, so each update sets one of the two. The null check covers a picker
                        // opened before any dialog exists.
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

    private void showNoMoreProductAlert(UIProduct item) {
        // The finished-product message is shown through the base activity's error display, wrapped
        // in an ApiError with code 0.
        String message = getString(R.string.error_product_finished);
        showError(true, new ApiError(0, message), null);
    }
}
