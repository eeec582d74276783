/*
 * One page of the favorites pager: it shows the page's slice of favorite products in a two-column
 * grid and opens an add-product dialog when a tapped product has enough stock. Dialog actions are
 * forwarded to a FavoritesPresenter. The page index comes from the "arg" argument set by
 * newInstance. The presenter is built in onCreate from the application's schedulers and
 * repositories, loads the slice in onViewCreated and calls back through ViewContract. The hosting
 * activity calls onActivityBackPressed so the presenter can write pending additions to the basket.
 */
package com.lorletor.cashbox.ui.favorites;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorletor.cashbox.ItemClickListener;
import com.lorletor.cashbox.JowiShopApp;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BaseFragment;
import com.lorletor.cashbox.model.UIProduct;
import com.lorletor.cashbox.model.UIUnit;
import com.lorletor.cashbox.ui.add_product.AddProductView;
import com.lorletor.cashbox.utils.LogManager;

import java.util.List;

public class FavoritesFragment extends BaseFragment implements ItemClickListener<UIProduct>, FavoritesPresenter.ViewContract {

    private static final String TAG = FavoritesFragment.class.getSimpleName();

    private int mPosition;
    private FavoritesPresenter mPresenter;
    private FavoritesAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private AddProductView mAddProductView;

    /**
     * The index, 0 to 2 in the pager, decides which part of the favorites list this page shows.
     */
    public static FavoritesFragment newInstance(int position) {
        FavoritesFragment fragment = new FavoritesFragment();
        Bundle args = new Bundle();
        args.putInt("arg", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to page 0 when no arguments were set.
        mPosition = 0;
        if (getArguments() != null) {
            mPosition = getArguments().getInt("arg");
        }

        final JowiShopApp app = (JowiShopApp) getActivity().getApplication();
        mPresenter = new FavoritesPresenter(
                app.getRxSchedulers(),
                app.getInjectManager().getFavoritesRepo(),
                app.getInjectManager().getBasketRepo(),
                this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorites, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        // Pull-to-refresh is turned off; the list loads once here and reloads only after a product
        // is removed from favorites.
        swipeRefreshLayout.setEnabled(false);

        mPresenter.onAttach();
        mPresenter.loadProducts(mPosition);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (mPresenter != null) {
            mPresenter.onDetach();
        }

        // Releases the dialog view and drops it, so the next showProductDialog builds a new one.
        if (mAddProductView != null) {
            mAddProductView.release();
            mAddProductView = null;
        }
    }

    @Override
    public boolean onBackPressed() {
        LogManager.printLog(TAG, "onBackPressed");

        return false;
    }

    @Override
    public void onItemClick(int id, int position, UIProduct item) {
        LogManager.printLog(TAG, "init");

        // Passes the adapter position, which the presenter bounds-checks against its current
        // slice.
        mPresenter.handleItemClick(position);
    }

    public void onActivityBackPressed() {
        mPresenter.commit();
    }

    //region ViewContract
    @Override
    public void showFavoriteProducts(List<UIProduct> items) {
        LogManager.printLog(TAG, "showFavoriteProducts");

        setAdapter(items);
    }

    @Override
    public void showProductInfo(UIProduct product) {
        LogManager.printLog(TAG, "showProductInfo");

        JowiShopApp application = (JowiShopApp) getActivity().getApplication();

        // Stock check: a product not yet in the basket needs 1; otherwise its calculated basket
        // count is checked, together with the selected unit's countInUnit. Too little stock shows
        // an error instead of the dialog.
        double needValue = product.addedToBasket == 0 ? 1 : product.getCalculatedCountInBasket();
        boolean isEnough = application.getDataManager().getCartManager()
                .isEnoughBalance(product, needValue, product.getSelectedUnitType().countInUnit, false);
        if (isEnough) {
            showProductDialog(product);
        } else {
            showNoMoreProductAlert(product);
        }
    }
    //endregion

    private void setAdapter(List<UIProduct> items) {
        // The adapter, grid and divider are set up on the first call only; later calls just swap
        // the items.
        if (mAdapter == null) {
            mAdapter = new FavoritesAdapter(this);

            mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
            mRecyclerView.addItemDecoration(new GridDivider(10, 2));
            mRecyclerView.setAdapter(mAdapter);
        }

        mAdapter.updateContent(items);
    }

    private void showProductDialog(UIProduct product) {
        if (mAddProductView == null) {
            mAddProductView = new AddProductView(getContext());
        }

        // Product packs are not offered in this dialog.
        boolean showPacks = false;

        mAddProductView.show(product, mPresenter.getDefaultCurrency(), showPacks, new AddProductView.Callback() {
            @Override
            public void onChangeFavoriteStatus(boolean isFavorite, UIProduct product) {
                LogManager.printLog(TAG, "onChangeFavoriteStatus -> " + product.getName() + ", isFavorite -> " + isFavorite);

                // Only unfavoriting has an effect: the presenter deletes the favorite and reloads
                // this page's slice.
                if (!isFavorite) {
                    mPresenter.removeFromFavorite(product);
                }
            }

            @Override
            public void onAddToBill(UIProduct product, UIUnit unit, double count) {
                LogManager.printLog(TAG, "onAddToBill -> " + product.getName() + ", " + count);

                // The presenter takes the basket count from product.addedToBasket and keeps the
                // product pending until the activity's back press.
                mPresenter.addProduct(product);
            }

            @Override
            public void onProductPackClick(UIProduct product) {
                LogManager.printLog(TAG, "onProductPackClick -> " + product.getName());
            }
        });
    }

    private void showNoMoreProductAlert(UIProduct product) {
        String msg = getString(R.string.error_product_finished);

        // The error carries code 0 and the product-finished message.
        showError(true, new ApiError(0, msg), null);
    }
}
