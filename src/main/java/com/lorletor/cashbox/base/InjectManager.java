/*
 * Creates the screen repositories for payment, basket, search, favorites, returns, debt bills,
 * bill history and clients, each wrapped around the one DataManager passed in at construction.
 * Each getter returns a new repository object on every call, so callers keep the instance they
 * need; only the DataManager is shared between them.
 */
package com.lorletor.cashbox.base;

import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.ui.bill_history.BillHistoryRepo;
import com.lorletor.cashbox.ui.bill_history.IBillHistoryRepo;
import com.lorletor.cashbox.ui.clients.ClientRepo;
import com.lorletor.cashbox.ui.clients.IClientRepo;
import com.lorletor.cashbox.ui.debt_bills.DebtBillsRepo;
import com.lorletor.cashbox.ui.debt_bills.IDebtBillsRepo;
import com.lorletor.cashbox.ui.favorites.FavoritesRepo;
import com.lorletor.cashbox.ui.favorites.IFavoritesRepo;
import com.lorletor.cashbox.ui.payment.IPaymentRepo;
import com.lorletor.cashbox.ui.payment.PaymentRepo;
import com.lorletor.cashbox.ui.product_basket.BasketRepo;
import com.lorletor.cashbox.ui.product_basket.IBasketRepo;
import com.lorletor.cashbox.ui.returns.IReturnsRepo;
import com.lorletor.cashbox.ui.returns.ReturnsRepo;
import com.lorletor.cashbox.ui.search.ISearchRepo;
import com.lorletor.cashbox.ui.search.SearchRepo;
import com.lorletor.cashbox.utils.LogManager;

public class InjectManager {
    private static final String TAG = InjectManager.class.getSimpleName();
    /**
     * Passed to every repository created here.
     */
    private DataManager mDataManager;

    public InjectManager(DataManager dataManager) {
        LogManager.printLog(TAG, "init");

        mDataManager = dataManager;
    }

    /**
     * A fresh PaymentRepo per call, like every getter here; two calls give two separate objects
     * over the same DataManager.
     */
    public IPaymentRepo getPaymentRepo() {
        return new PaymentRepo(mDataManager);
    }

    public IBasketRepo getBasketRepo() {
        return new BasketRepo(mDataManager);
    }

    public ISearchRepo getSearchRepo() {
        return new SearchRepo(mDataManager);
    }

    public IFavoritesRepo getFavoritesRepo() {
        return new FavoritesRepo(mDataManager);
    }

    public IReturnsRepo getReturnsRepo() {
        return new ReturnsRepo(mDataManager);
    }

    public IDebtBillsRepo getDebtBillsRepo() { return new DebtBillsRepo(mDataManager); }

    public IBillHistoryRepo getBillHistoryRepo() {
        return new BillHistoryRepo(mDataManager);
    }

    public IClientRepo getClientRepo() { return new ClientRepo(mDataManager); }
}
