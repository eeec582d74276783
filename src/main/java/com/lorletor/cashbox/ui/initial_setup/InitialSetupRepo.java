package com.lorletor.cashbox.ui.initial_setup;

import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.Company;
import com.lorletor.cashbox.data.response_model.CompanyList;
import com.lorletor.cashbox.data.response_model.Shop;
import com.lorletor.cashbox.data.response_model.ShopList;
import com.lorletor.cashbox.data.response_model.TradePoint;
import com.lorletor.cashbox.utils.LogManager;

import io.reactivex.Single;

import java.util.List;

/**
 * Thin layer over DataManager for the initial setup flow. It fetches companies, shops and trade
 * points, and stores the chosen ids through the auth controller.
 */
public class InitialSetupRepo {

    private static final String TAG = InitialSetupRepo.class.getSimpleName();

    private DataManager mDataManager;

    public InitialSetupRepo(DataManager dataManager) {
        LogManager.printLog(TAG, "init");
        mDataManager = dataManager;
    }

    /**
     * Get list of the companies
     *
     * @return Single
     */
    public Single<BaseResponse<CompanyList>> getCompanies() {
        return mDataManager.getCloudStore().getApi().getCompanies(null,
                null, null);
    }

    /**
     * Get list of the shops
     *
     * @return Single
     */
    public Single<BaseResponse<ShopList>> getShops(String companyId) {
        return mDataManager.getCloudStore().getApi().getShops(companyId);
    }

    /**
     * Get list of the trade_points
     *
     * @return Single
     */
    public Single<BaseResponse<List<TradePoint>>> getTradePoints(String companyId, String shopId) {
        // Only the company and shop narrow this request. The other three arguments are left null.
        return mDataManager.getCloudStore().getApi().getTradePoints(companyId,
                shopId, null, null, null);
    }

    /**
     * Save selected company
     *
     * @param company Company entity
     */
    public void saveCompany(Company company) {
        // Only the id is stored. A null company throws NullPointerException here, and the same
        // holds for the other save methods.
        mDataManager.getAuthController().saveCompanyId(company.id);
    }

    /**
     * Save selected shop
     *
     * @param shop Shop entity
     */
    public void saveShop(Shop shop) {
        mDataManager.getAuthController().saveShopId(shop.id);
    }

    /**
     * Save selected trade point
     *
     * @param tradePoint TradePoint entity
     */
    public void saveTradePoint(TradePoint tradePoint) {
        mDataManager.getAuthController().saveTradePointId(tradePoint.id);
    }
}
