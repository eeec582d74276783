/*
 * Presenter for the basket screen. It keeps the displayed product list, reloads it from
 * IBasketRepo after every add, delete or change, marks favorites, and pushes the list plus a
 * computed BillInfo to the ViewContract. Search results are filtered by availability; a single
 * match is added directly, while several are offered for choice. Navigation clicks are forwarded
 * to the view, and onDetach calls cancelTasks.
 */
package com.lorletor.cashbox.ui.product_basket;

import com.lorletor.cashbox.base.BasePresenter;
import com.lorletor.cashbox.base.RxSchedulers;
import com.lorletor.cashbox.data.response_model.ShopTax;
import com.lorletor.cashbox.model.UIProduct;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.model.UIUnit;
import com.lorletor.cashbox.ui.favorites.IFavoritesRepo;
import com.lorletor.cashbox.ui.product_basket.model.BillInfo;
import com.lorletor.cashbox.ui.search.ISearchRepo;
import com.lorletor.cashbox.utils.CalculationUtils;
import com.lorletor.cashbox.utils.LogManager;
import com.lorletor.cashbox.websocket.marketing.model.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BasketPresenter extends BasePresenter {
    private static final String TAG = BasketPresenter.class.getName();
    private IBasketRepo mRepo;
    private ISearchRepo mSearchRepo;
    private IFavoritesRepo mFavoritesRepo;
    /**
     * Rebuilt on each load; it is both the list passed to the view and the source of the bill
     * totals.
     */
    private List<UIProduct> mProducts;
    private ViewContract mViewContract;
    private UIShopCurrencyDetail mDefaultCurrency;
    private Data mRecalculateOrderResult;

    public BasketPresenter(RxSchedulers rxSchedulers,
                           IBasketRepo repo,
                           ISearchRepo searchRepo,
                           IFavoritesRepo favoritesRepo,
                           ViewContract viewContract) {
        super(rxSchedulers);
        LogManager.printLog(TAG, "init");

        mRepo = repo;
        mSearchRepo = searchRepo;
        mViewContract = viewContract;
        mFavoritesRepo = favoritesRepo;

        mProducts = new ArrayList<>();
        // Read once here; getDefaultCurrency asks the repository again only while this stays null.
        mDefaultCurrency = repo.getDefaultCurrency();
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

    public void onSearchClick() {
        mViewContract.showSearch();
    }

    public void onShowProductInfo(UIProduct product) {
        mViewContract.showProductInfo(product);
    }

    public void onFilterClick() {
        mViewContract.showFilters();
    }

    public void onFavoritesClick() {
        mViewContract.showFavorites();
    }

    /**
     * Ignored on an empty basket, so payment cannot be opened with no lines.
     */
    public void onShowPaymentClick() {
        if (mProducts.isEmpty()) {
            return;
        }

        mViewContract.showPayment();
    }

    public void onShowScanClick() {
        mViewContract.showScan();
    }

    /**
     * Every mutation ends here, so the view always receives a freshly read list and a recomputed
     * bill.
     */
    public void loadProductsInBasket() {
        mProducts.clear();
        mProducts.addAll(mRepo.getProducts());

        // Reversed relative to repository order; BasketAdapter numbers rows from the bottom, so
        // repository item 0 still shows as number 1.
        Collections.reverse(mProducts);

        List<UIProduct> favorites = mFavoritesRepo.getFavoriteProducts();
        // Flags are recomputed on every load by matching ids with the favorites list; a product
        // missing from that list keeps whatever flag it arrived with.
        for (UIProduct item : mProducts) {
            for (UIProduct favorite : favorites) {
                if (favorite.getId().equals(item.getId())) {
                    item.isFavorite = true;
                    break;
                }
            }
        }

        mViewContract.showResult(mProducts, getBillInfo());
    }

    public void delete(UIProduct product) {
        mRepo.deleteProduct(product);
        loadProductsInBasket();
    }

    public void setProduct(UIProduct product, UIUnit unit) {
        mRepo.setProduct(product, unit);
        loadProductsInBasket();
    }

    public void search(String barcode, String searchQuery) {
        List<UIProduct> result = mSearchRepo.scan(barcode, searchQuery);
        handleResult(result);
    }

    private void handleResult(List<UIProduct> products) {
        // An empty search result leaves the basket and the view untouched.
        if (products.isEmpty()) {
            return;
        }

        List<UIProduct> filteredResults = new ArrayList<>();
        for (UIProduct product : products) {
            double count = product.addedToBasket;
            // The candidate's own addedToBasket is passed as the count to check.
            if (mSearchRepo.isAvailable(product, count, false)) {
                filteredResults.add(product);
            }
        }

        if (filteredResults.size() > 1) {
            // With several available candidates, the view is asked to present the search results
            // for a choice; nothing is added yet.
            mViewContract.showProductVariants(products);
        } else if (filteredResults.size() == 1) {
            UIProduct result = filteredResults.get(0);

            // A single available match is added at once under a new random UUID.
            mRepo.addProduct(new UIProduct(UUID.randomUUID().toString(), result));
            loadProductsInBasket();
        }
    }

    public void addProduct(UIProduct uiProduct) {
        // Overwrites the quantity on the caller's object to one before wrapping it with a new
        // UUID.
        uiProduct.addedToBasket = 1.00;
        mRepo.addProduct(new UIProduct(UUID.randomUUID().toString(), uiProduct));
        loadProductsInBasket();
    }

    /**
     * Sums quantity times price per line, plus per-line VAT from CalculationUtils, using rate 0
     * when the line's tax is not found. Example: 2 x 3.50 plus 1 x 10.00 gives a total of 17.00.
     * Subtotal and total receive the same value, and the symbol falls back to "$" when there is no
     * default currency.
     */
    private BillInfo getBillInfo() {
        double total = 0.00;
        double tax = 0.00;
        List<ShopTax> taxes = mRepo.getAllShopTaxes();
        for (UIProduct item : mProducts) {
            ShopTax shopTax = findShopTax(item.shopTaxId, taxes);
            total = total + (item.addedToBasket * item.price);
            tax = tax + CalculationUtils.calculateVAT(item.price, item.addedToBasket, shopTax != null ? shopTax.value : 0.00);
        }

        BillInfo billInfo = new BillInfo();
        billInfo.numberOfPositions = mProducts.size();
        billInfo.tax = tax;
        billInfo.subTotal = total;
        billInfo.total = total;
        billInfo.currencySymbol = mDefaultCurrency != null ? mDefaultCurrency.symbol : "$";

        return billInfo;
    }

    private ShopTax findShopTax(String shopTaxId, List<ShopTax> shopTaxes) {
        for (ShopTax shopTax : shopTaxes) {
            // A null shopTaxId matches nothing, so such a line is taxed at 0.
            if (shopTax.id.equals(shopTaxId)) {
                return shopTax;
            }
        }

        return null;
    }

    /**
     * Updates the matching displayed line and stores the variantId, then redraws without reloading
     * from the repository.
     */
    public void addToFavorite(UIProduct uiProduct) {
        uiProduct.isFavorite = true;

        for (UIProduct item : mProducts) {
            if (item.getId().equals(uiProduct.getId())) {
                item.isFavorite = uiProduct.isFavorite;
                break;
            }
        }

        mFavoritesRepo.addToFavorite(uiProduct.variantId);
        mViewContract.showResult(mProducts, getBillInfo());
    }

    public void removeFromFavorite(UIProduct uiProduct) {
        uiProduct.isFavorite = false;

        for (UIProduct item : mProducts) {
            if (item.getId().equals(uiProduct.getId())) {
                item.isFavorite = uiProduct.isFavorite;
                break;
            }
        }

        mFavoritesRepo.deleteFromFavorite(uiProduct.variantId);
        mViewContract.showResult(mProducts, getBillInfo());
    }

    public UIShopCurrencyDetail getDefaultCurrency() {
        if (mDefaultCurrency == null) {
            mDefaultCurrency = mRepo.getDefaultCurrency();
        }

        return mDefaultCurrency;
    }

    public void setCalculations(Data result) {
        mRecalculateOrderResult = result;
    }

    public interface ViewContract {
        void showSearch();

        void showFilters();

        void showProductVariants(List<UIProduct> products);

        void showFavorites();

        void showPayment();

        void showResult(List<UIProduct> result, BillInfo billInfo);

        void showProductInfo(UIProduct product);

        void showScan();
    }
}
