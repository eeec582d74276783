/*
 * Holds the search screen's state in two lists: mItems, the current results shown by the view, and
 * mBasket, copies of the products chosen during this session. searchProduct refills mItems from
 * the repository, then copies basket counts and favourite flags onto the results by variantId.
 * addProduct records a choice in the basket. commit pushes each basket entry with a positive count
 * into the cart and then asks the view to exit. Favourite changes are applied to both lists and
 * saved through the favourites repository. init must supply the stock id before searches run.
 */
package com.lorletor.cashbox.ui.search;

import com.lorletor.cashbox.base.BasePresenter;
import com.lorletor.cashbox.base.RxSchedulers;
import com.lorletor.cashbox.model.UIProduct;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.ui.favorites.IFavoritesRepo;
import com.lorletor.cashbox.utils.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SearchPresenter extends BasePresenter {
    private static final String TAG = SearchPresenter.class.getSimpleName();

    private ISearchRepo mSearchRepo;
    private IFavoritesRepo mFavoritesRepo;
    private ViewContract mViewContract;

    /**
     * mItems is the same list instance handed to the view on every showResult; it is cleared and
     * refilled, never replaced.
     */
    private List<UIProduct> mItems;
    private List<UIProduct> mBasket;

    private UIShopCurrencyDetail mDefaultCurrency;

    /**
     * Stays null until init is called, and is passed unchanged to every repository search.
     */
    private String mStockId;

    public SearchPresenter(RxSchedulers rxSchedulers,
                           ISearchRepo searchRepo,
                           IFavoritesRepo favoritesRepo,
                           ViewContract viewContract) {
        super(rxSchedulers);

        LogManager.printLog(TAG, "init");

        mSearchRepo = searchRepo;
        mFavoritesRepo = favoritesRepo;
        mViewContract = viewContract;
        mItems = new ArrayList<>();
        mBasket = new ArrayList<>();
    }

    @Override
    public void onAttach() {
        LogManager.printLog(TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        LogManager.printLog(TAG, "onDetach");
        cancelTasks();
    }

    public void init(String stockId) {
        mStockId = stockId;
    }

    public void searchProduct(String query) {
        // An empty query clears the results without touching the repository. The caller trims
        // input, so blank text ends up here too.
        if (query.isEmpty()) {
            mItems.clear();
            mViewContract.showResult(mItems);
        } else {
            List<UIProduct> items = mSearchRepo.search(query, mStockId);
            List<UIProduct> favs = mFavoritesRepo.getFavoriteProducts();
            mItems.clear();
            mItems.addAll(items);
            // Counts already chosen are put back onto fresh results, matched by variantId, so a
            // product added earlier keeps its count after the user searches again.
            for (UIProduct i : mItems) {
                for (UIProduct b : mBasket) {
                    if (b.variantId.equals(i.variantId)) {
                        i.addedToBasket = b.addedToBasket;
                        break;
                    }
                }
            }
            // Favourite flags are only set to true here. A result not found in the favourites
            // keeps whatever flag the repository gave it.
            for (UIProduct i : mItems) {
                for (UIProduct f : favs) {
                    if (f.variantId.equals(i.variantId)) {
                        i.isFavorite = true;
                    }
                }
            }
            if (mViewContract != null) {
                mViewContract.showResult(mItems);
            }
        }
    }

    public void addProduct(UIProduct item) {
        // The matching result row, found by id, takes the new count so the list shows it the next
        // time it is drawn.
        for (UIProduct i : mItems) {
            if (i.getId().equals(item.getId())) {
                i.addedToBasket = item.addedToBasket;
                break;
            }
        }
        UIProduct myProduct = null;
        for (UIProduct i : mBasket) {
            if (i.getId().equals(item.getId())) {
                myProduct = i;
                break;
            }
        }
        // The basket stores a copy under a new random UUID. An existing entry with the same id is
        // replaced, not summed. A count of zero or less only removes an existing entry.
        if (myProduct == null) {
            if (item.addedToBasket > 0) {
                mBasket.add(new UIProduct(UUID.randomUUID().toString(), item));
            }
        } else {
            mBasket.remove(myProduct);
            if (item.addedToBasket > 0) {
                mBasket.add(new UIProduct(UUID.randomUUID().toString(), item));
            }
        }
    }

    public void handleItemClick(int position) {
        // Positions outside the current results are dropped, e.g. a click that arrives after the
        // list was cleared.
        if (position >= 0 && position < mItems.size()) {
            mViewContract.showProductDetail(mItems.get(position));
        }
    }

    public void commit() {
        // Each positive-count entry is sent as a further copy with its own new UUID. exitView is
        // called even when the basket is empty.
        for (UIProduct i : mBasket) {
            if (i.addedToBasket > 0) {
                mSearchRepo.addProduct(new UIProduct(UUID.randomUUID().toString(), i));
            }
        }
        if (mViewContract != null) {
            mViewContract.exitView();
        }
    }

    public void addToFavorite(UIProduct item) {
        // The item from the dialog may be a different object from the list entries, so the flag is
        // set on it and on the first match by variantId in each list.
        item.isFavorite = true;
        for (UIProduct i : mItems) {
            if (i.variantId.equals(item.variantId)) {
                i.isFavorite = true;
                break;
            }
        }
        for (UIProduct i : mBasket) {
            if (i.variantId.equals(item.variantId)) {
                i.isFavorite = true;
                break;
            }
        }
        mFavoritesRepo.addToFavorite(item.variantId);
        // Redraws the list so the row shows the new favourite state.
        mViewContract.showResult(mItems);
    }

    public void removeFromFavorite(UIProduct item) {
        item.isFavorite = false;
        for (UIProduct i : mItems) {
            if (i.variantId.equals(item.variantId)) {
                i.isFavorite = false;
                break;
            }
        }
        for (UIProduct i : mBasket) {
            if (i.variantId.equals(item.variantId)) {
                i.isFavorite = item.isFavorite;
                break;
            }
        }
        mFavoritesRepo.deleteFromFavorite(item.variantId);
        mViewContract.showResult(mItems);
    }

    public UIShopCurrencyDetail getDefaultCurrency() {
        // The currency is cached after the first non-null answer. A null result is requested again
        // on the next call.
        if (mDefaultCurrency == null) {
            mDefaultCurrency = mSearchRepo.getDefaultCurrency();
        }
        return mDefaultCurrency;
    }

    /**
     * Implemented by SearchActivity, which receives results, product details to open and the
     * request to close.
     */
    public interface ViewContract {
        void showResult(List<UIProduct> items);
        void showProductDetail(UIProduct item);
        void exitView();
    }
}
