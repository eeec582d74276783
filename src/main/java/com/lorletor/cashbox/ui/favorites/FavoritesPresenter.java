/*
 * Picks one page's share of the favorite products, shows it, and collects basket additions made
 * from that page until they are written out. loadProducts fills mFavoriteItems from the favorites
 * repository and passes it to the view. Taps go back to the view through handleItemClick, and each
 * add from the dialog goes through addProduct into the pending mBasketItems list. commit, called
 * when the activity handles back, sends a copy of every pending product with a positive count to
 * the basket repository.
 */
package com.lorletor.cashbox.ui.favorites;

import com.lorletor.cashbox.base.BasePresenter;
import com.lorletor.cashbox.base.RxSchedulers;
import com.lorletor.cashbox.model.UIProduct;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.ui.product_basket.IBasketRepo;
import com.lorletor.cashbox.utils.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FavoritesPresenter extends BasePresenter {

    private static final String TAG = FavoritesPresenter.class.getSimpleName();
    private static final int MIN_NUMBER = 8;

    private ViewContract mViewContract;
    private IFavoritesRepo mFavoritesRepo;
    private IBasketRepo mBasketRepo;

    /**
     * Page index of the last load, reused when a removal reloads the page.
     */
    private int mPosition;
    /**
     * Current page's slice; the same list object is cleared, refilled and handed to the view on
     * each load.
     */
    private List<UIProduct> mFavoriteItems;
    /**
     * Pending basket additions, kept until commit sends them to the basket repository.
     */
    private List<UIProduct> mBasketItems;
    private UIShopCurrencyDetail mDefaultCurrency;


    public FavoritesPresenter(RxSchedulers schedulers, IFavoritesRepo favoritesRepo, IBasketRepo basketRepo, ViewContract viewContract) {
        super(schedulers);
        LogManager.printLog(TAG, "init");

        this.mFavoritesRepo = favoritesRepo;
        this.mBasketRepo = basketRepo;
        this.mViewContract = viewContract;

        this.mBasketItems = new ArrayList<>();
        this.mFavoriteItems = new ArrayList<>();
    }

    @Override
    public void onAttach() {
        LogManager.printLog(TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        LogManager.printLog(TAG, "onDetach");
    }

    /**
     * Page split for n favorites. If n ≤ 8, all go on page 0. For 8 < n < 24, page 0 gets items
     * 0–7, page 1 gets items 8–15 (or up to n), and page 2 gets items from 16 on. With n = 20 the
     * pages hold 0–7, 8–15 and 16–19. With n = 12, page 2 is empty. From n = 24 on, each page
     * holds a third, so n = 30 gives 0–9, 10–19 and 20–29.
     */
    public void loadProducts(int position) {
        this.mPosition = position;
        this.mFavoriteItems.clear();

        List<UIProduct> list = mFavoritesRepo.getFavoriteProducts();

        // With no favorites, every page shows the empty list, whatever its index.
        if (list.isEmpty()) {
            mViewContract.showFavoriteProducts(mFavoriteItems);
            return;
        }

        if (list.size() <= MIN_NUMBER) {
            // Eight or fewer favorites all fit on page 0, so pages 1 and 2 show an empty list.
            if (mPosition == 0) {
                mFavoriteItems.addAll(list);
            }
        } else {
            if (mPosition == 0) {
                // Integer division, e.g. n = 25: 25 / 3 = 8 and 50 / 3 = 16, giving 0–7, 8–15 and
                // 16–24. Each page starts where the previous one stopped, so no item is skipped or
                // repeated.
                int max = list.size() < 24 ? 8 : (list.size() / 3);
                for (int i = 0; i < max; i++) {
                    mFavoriteItems.add(list.get(i));
                }
            } else if (mPosition == 1) {
                int min = list.size() < 24 ? MIN_NUMBER : (list.size() / 3);
                // For n under 16 the first branch reduces to n, so n = 12 gives items 8–11.
                int max = list.size() < 16 ? (8 + list.size() - MIN_NUMBER) : list.size() < 24 ? 16 : (list.size() * 2 / 3);
                for (int i = min; i < max; i++) {
                    mFavoriteItems.add(list.get(i));
                }
            } else if (mPosition == 2) {
                int min = list.size() < 24 ? 16 : (list.size() * 2 / 3);
                int max = list.size();

                for (int i = min; i < max; i++) {
                    mFavoriteItems.add(list.get(i));
                }
            }
        }

        mViewContract.showFavoriteProducts(mFavoriteItems);
    }

    public void handleItemClick(int position) {
        // Positions outside the current slice, including stale ones after a reload, are ignored.
        if ((position < 0) || (position >= mFavoriteItems.size())) {
            return;
        }

        mViewContract.showProductInfo(mFavoriteItems.get(position));
    }

    /**
     * Copies the basket count onto the matching favorite, then updates the pending list. If the
     * count is positive, a copy with a new random id is added, in place of the pending entry of
     * the product if there is one. A count of 0 or less only drops that pending entry.
     */
    public void addProduct(UIProduct product) {
        // Ids are compared with equals, so every favorite needs a non-null id.
        for (UIProduct item : mFavoriteItems) {
            if (item.getId().equals(product.getId())) {
                item.addedToBasket = product.addedToBasket;
                break;
            }
        }

        UIProduct find = null;
        for (UIProduct item : mBasketItems) {
            if (item.getId().equals(product.getId())) {
                find = item;
                break;
            }
        }

        if (find == null) {
            if (product.addedToBasket > 0) {
                mBasketItems.add(new UIProduct(
                        UUID.randomUUID().toString(),
                        product
                ));
            }
        } else {
            mBasketItems.remove(find);
            if (product.addedToBasket > 0) {
                mBasketItems.add(new UIProduct(UUID.randomUUID().toString(), product));
            }
        }

        // Re-sends the same slice to the view, which rebinds the grid.
        if (mViewContract != null) {
            mViewContract.showFavoriteProducts(mFavoriteItems);
        }
    }

    public void commit() {
        // Each product sent is a fresh copy with a new random id; entries whose count is 0 or less
        // are skipped.
        for (UIProduct product : mBasketItems) {
            if (product.addedToBasket > 0) {
                mBasketRepo.addProduct(new UIProduct(
                        UUID.randomUUID().toString(),
                        product
                ));
            }
        }
    }

    public void removeFromFavorite(UIProduct product) {
        // Deletes by variant id, then reloads the current page, which fetches the whole list
        // again, so items can move between pages.
        mFavoritesRepo.deleteFromFavorite(product.variantId);
        loadProducts(mPosition);
    }

    public UIShopCurrencyDetail getDefaultCurrency() {
        // Fetched from the basket repository on first use and cached; a null result is fetched
        // again on the next call.
        if (mDefaultCurrency == null) {
            mDefaultCurrency = mBasketRepo.getDefaultCurrency();
        }

        return mDefaultCurrency;
    }

    public interface ViewContract {

        void showFavoriteProducts(List<UIProduct> items);

        void showProductInfo(UIProduct product);

    }
}
