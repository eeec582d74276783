/*
 * Keeps the list of products scanned in one session, filters search results by availability and
 * reports totals to the view. The activity calls search for each code; a single available match is
 * added at once, and several are sent to the view to pick from, coming back through addProduct.
 * Adding a product merges it into a list entry with the same id or appends a new entry, then
 * pushes the entry count and total price. commit writes the list to the repository.
 */
package com.lorletor.cashbox.ui.scan;

import com.lorletor.cashbox.base.BasePresenter;
import com.lorletor.cashbox.base.RxSchedulers;
import com.lorletor.cashbox.model.UIProduct;
import com.lorletor.cashbox.ui.search.ISearchRepo;
import com.lorletor.cashbox.utils.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ScanPresenter extends BasePresenter {
    private static final String TAG = "ScanPresenter";
    private ISearchRepo mSearchRepo;
    private ViewContract mViewContract;
    /**
     * Products collected in this session; it is not written to the repository until commit is
     * called.
     */
    private List<UIProduct> mItems;

    public interface ViewContract {
        void showProductVariants(List<UIProduct> items);

        void showValues(double itemsCount, double totalPrice);
    }

    public ScanPresenter(RxSchedulers rxSchedulers, ISearchRepo searchRepo, ViewContract viewContract) {
        super(rxSchedulers);
        LogManager.printLog(TAG, "init");
        mSearchRepo = searchRepo;
        mViewContract = viewContract;
        mItems = new ArrayList<>();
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

    public void search(String text, String stockId) {
        // The repository lookup runs synchronously on the calling thread.
        List<UIProduct> searchResult = mSearchRepo.scan(text, stockId);
        handleResult(searchResult);
    }

    private void handleResult(List<UIProduct> items) {
        // A null or empty result, or one where no product is available, changes nothing and tells
        // the view nothing.
        if (items != null && !items.isEmpty()) {
            List<UIProduct> list = new ArrayList<>();
            for (UIProduct p : items) {
                double balance = getBalance(p);
                // Availability is checked for the quantity already collected for this id plus the
                // quantity the product would add.
                if (mSearchRepo.isAvailable(p, balance + p.addedToBasket, false)) {
                    list.add(p);
                }
            }
            if (list.size() == 1) {
                addProduct(list.get(0));
            } else if (list.size() > 0) {
                mViewContract.showProductVariants(list);
            }
        }
    }

    /**
     * Returns the collected quantity of the first entry with the same id, or 0 when the id has not
     * been added yet.
     */
    private double getBalance(UIProduct p) {
        for (UIProduct item : mItems) {
            if (item.getId().equals(p.getId())) {
                return item.addedToBasket;
            }
        }
        return 0D;
    }

    public void commit() {
        for (UIProduct product : mItems) {
            mSearchRepo.addProduct(product);
        }
    }

    public void addProduct(UIProduct product) {
        if (!mItems.isEmpty()) {
            boolean hasId = false;
            for (UIProduct item : mItems) {
                if (item.getId().equals(product.getId())) {
                    hasId = true;
                    // An existing entry only grows its quantity; no new entry is added.
                    item.addedToBasket = item.addedToBasket + product.addedToBasket;
                    break;
                }
            }
            if (!hasId) {
                // New entries are built from a fresh random UUID string and the product.
                mItems.add(new UIProduct(UUID.randomUUID().toString(), product));
            }
        } else {
            mItems.add(new UIProduct(UUID.randomUUID().toString(), product));
        }
        // The count is the number of entries, not the summed quantity: adding a product merged
        // into an existing entry leaves it unchanged while the total price still grows.
        double itemsCount = mItems.size();
        double totalPrice = calculateTotalPrice();
        mViewContract.showValues(itemsCount, totalPrice);
    }

    private double calculateTotalPrice() {
        double result = 0D;
        for (UIProduct item : mItems) {
            // For example, entries priced 10 with quantity 2 and 5 with quantity 1 give 10 * 2 + 5
            // * 1 = 25.
            result += item.price * item.addedToBasket;
        }
        return result;
    }
}
