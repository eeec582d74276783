/*
 * Keeps an in-memory list of cart lines, each a UIProduct tagged with a basket id, and checks
 * whether stock balances can hold a requested number of packs. add and set insert or replace
 * lines, while delete and clear remove them. getAvailableBalancesExcludeCurrent copies the
 * product's invoice balances, sorts them ascending and subtracts the packs held by other lines of
 * the same product. isEnoughBalance then tries to fit the requested packs into what remains.
 * getProducts returns the list object itself, so callers see later changes.
 */
package com.lorletor.cashbox.data.cart;

import com.lorletor.cashbox.model.UIProduct;
import com.lorletor.cashbox.model.UIUnit;
import com.lorletor.cashbox.utils.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class CartManager {

    private static final String TAG = "CartManager";

    private static final String NAME     = "cache";
    private static final String PRODUCTS = "products";

    /**
     * One product id may appear on several lines that differ only by basketId.
     */
    private List<UIProduct> mProductList;

    //--------------------- MANAGEMENT ---------------------

    public CartManager() {
        LogManager.printLog(TAG, "init");
        mProductList = new ArrayList<>();
    }

    /**
     * Only a positive count is stored; the passed object itself gets the basket id and goes into
     * the list, so later changes to it by the caller show up in the cart.
     */
    public void add(String basketId, UIProduct product) {
        LogManager.printLog(TAG, "add");
        LogManager.printLog(TAG, "productId " + product.variantId);
        LogManager.printLog(TAG, "product count " + product.addedToBasket);

        if(product.addedToBasket > 0) {
            product.basketId = basketId;
            mProductList.add(product);
        }
    }

    public void set(UIProduct product, UIUnit unit){
        LogManager.printLog(TAG, "set");
        LogManager.printLog(TAG, "productId " + product.variantId);
        LogManager.printLog(TAG, "product count " + product.addedToBasket);

        UIProduct toDelete = null;
        int index = 0;

        // index tracks the position of the match so the same slot can be replaced or removed after
        // the loop; stored lines need a non-null basketId because equals is called on it.
        for (UIProduct p : mProductList) {
            if(p.getId().equals(product.getId()) && p.basketId.equals(product.basketId)){
                toDelete = p;
                break;
            }
            index++;
        }

        // A new line gets a random basket id, while a replaced line keeps its own. A count of zero
        // or less adds no new line and removes an existing one.
        if(toDelete==null) {
            if(product.addedToBasket > 0){
                mProductList.add(new UIProduct(UUID.randomUUID().toString(), product));
            }
        } else {
            if(product.addedToBasket > 0){
                mProductList.set(index, new UIProduct(product.basketId, product));
            } else {
                mProductList.remove(index);
            }
        }
    }

    public List<UIProduct> getProducts() {
        return mProductList;
    }

    /**
     * Matches on product id alone, so the first line of that product is removed whatever its
     * basket id.
     */
    public void delete(UIProduct product) {
        LogManager.printLog(TAG, "delete");
        LogManager.printLog(TAG, "productId " + product.getId());
        LogManager.printLog(TAG, "product count " + product.addedToBasket);

        int index = 0;
        for (UIProduct p : mProductList) {
            if(p.getId().equals(product.getId())){
                // Removing inside the for-each works only because the loop breaks at once
                // afterwards.
                mProductList.remove(index);
                break;
            }
            index++;
        }
    }

    public void clear() {
        mProductList.clear();
    }

    //---------------- BALANCE (WITHOUT CURRENT) ---------

    public List<Double> getAvailableBalancesExcludeCurrent(UIProduct currentProduct) {
        // Working on a copy keeps sorting and subtraction from changing
        // currentProduct.invoiceBalances.
        List<Double> availableBalances = new ArrayList<>(currentProduct.invoiceBalances);

        // Ascending order makes the smallest balances fill first, in both this method and
        // isEnoughBalance.
        Collections.sort(availableBalances, (d1, d2) -> d1.compareTo(d2));

        List<UIProduct> excludeProducts = new ArrayList<>();

        // The current line is left out, so its own count never reduces the balances it is checked
        // against.
        for (UIProduct product : mProductList) {
            if(product.getId().equals(currentProduct.getId())
                    && !product.basketId.equals(currentProduct.basketId)){
                excludeProducts.add(product);
            }
        }

        for (UIProduct product : excludeProducts) {
            // countInCart is a number of packs, while balances are in pack-size units.
            double countInCart = product.getCalculatedCountInBasket();
            double packSize = product.getSelectedUnitType().countInUnit;
            LogManager.printLog(TAG, "product            -> " + product.getName());
            LogManager.printLog(TAG, "product pack count -> " + product.getCalculatedCountInBasket());
            LogManager.printLog(TAG, "product pack size  -> " + product.getSelectedUnitType().countInUnit);
            LogManager.printLog(TAG, "product added      -> " + product.addedToBasket);

            for (int j = 0; j < availableBalances.size(); j++) {

                if(countInCart == 0) {
                    break;
                }

                // A pack never spans two balances, so a balance smaller than one pack holds none.
                if(packSize > availableBalances.get(j)) {
                    continue;
                }

                int availablePacksInBalanceUnit =
                        (int) (availableBalances.get(j) / packSize); //5.4 / 1.5 = 3

                if(availablePacksInBalanceUnit == 0) {
                    continue;
                }

                // Есть 3 рибки весом по 1.5кг.
                // position -->    #balanceSum
                // 0			-  5.4 -[1.5 — 0  рибки]
                // 1			-  3.9 -[1.5 — 1  рибка]
                // 2			-  2.4 -[1.5 — 2  рибка]
                // 3			-  0.9 -[none — нет рибки]

                if((double) availablePacksInBalanceUnit < countInCart) {
                    countInCart = countInCart - (double) availablePacksInBalanceUnit;
                    double subtractBalance = (double) availablePacksInBalanceUnit * packSize;
                    availableBalances.set(j, availableBalances.get(j) - subtractBalance);
                } else {
                    double subtractBalance = countInCart * packSize;
                    availableBalances.set(j, availableBalances.get(j) - subtractBalance);
                    break; //enough!
                }
            }
        }

        // Positions keep their sorted order even though the values have shrunk.
        return availableBalances;
    }

    /**
     * Returns true when the requested whole packs fit into the balances left after other lines of
     * the product.
     */
    public boolean isEnoughBalance(UIProduct currentProduct,
                                   double packCount, double packSize,
                                   boolean ignoreCurrent){

        double countToAdd = packCount * packSize;

        List<Double> totalAvailable = getAvailableBalancesExcludeCurrent(currentProduct);

        LogManager.printLog(TAG, "total available = " + totalAvailable);
        LogManager.printLog(TAG, "packCount       = " + packCount);
        LogManager.printLog(TAG, "packSize        = " + packSize);
        LogManager.printLog(TAG, "countToAdd      = " + countToAdd);

        for (int j = 0; j < totalAvailable.size() ; j++) {

            // A request for zero packs skips the loop and reports enough.
            if(packCount == 0)
                break;

            if(packSize > totalAvailable.get(j)) {
                continue;
            }

            int availablePacksInBalanceUnit =
                    (int) (totalAvailable.get(j) / packSize); //5.4 / 1.5 = 3

            if(availablePacksInBalanceUnit == 0) {
                continue;
            }

            // Есть 3 рибки весом по 1.5кг.
            // position -->    #balanceSum
            // 0			-  5.4 -[1.5 — 0  рибки]
            // 1			-  3.9 -[1.5 — 1  рибка]
            // 2			-  2.4 -[1.5 — 2  рибка]
            // 3			-  0.9 -[none — нет рибки]

            if((double) availablePacksInBalanceUnit < packCount) {
                packCount -= (double) availablePacksInBalanceUnit;
                double subtractBalance = (double) availablePacksInBalanceUnit * packSize;
                totalAvailable.set(j, totalAvailable.get(j) - subtractBalance);
            } else if((double) availablePacksInBalanceUnit == packCount) {
                totalAvailable.set(j, 0.0);
                packCount = 0;
                break;
            } else if((double) availablePacksInBalanceUnit > packCount) {
                double subtractBalance =
                        packCount * packSize;
                totalAvailable.set(j, totalAvailable.get(j) - subtractBalance);
                packCount = 0;
                break; // enough!
            }
        }

        // Enough when every requested pack has been placed
        return packCount == 0;
    }
}
