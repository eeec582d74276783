/*
 * Implements IClientRepo by forwarding each client and loyalty-card operation to the cloud API
 * obtained from DataManager. Every method reads the company and shop identifiers from the
 * AuthController at call time and passes them along with the operation's own arguments. As a
 * result, the identifiers reflect the AuthController's state when the method runs, not when the
 * repo was built. searchClient also passes the trade point identifier, and each method returns the
 * API's Single without subscribing.
 */
package com.lorletor.cashbox.ui.clients;

import com.lorletor.cashbox.AuthController;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.ui.clients.client_list.model.ClientWithCards;
import com.lorletor.cashbox.ui.clients.client_new.model.ClientAdd;
import com.lorletor.cashbox.ui.clients.client_new.model.ClientAddResult;
import com.lorletor.cashbox.ui.clients.client_new_card.model.LoyaltyCardAdd;
import com.lorletor.cashbox.ui.clients.client_new_card.model.LoyaltyCardAddResult;
import com.lorletor.cashbox.utils.LogManager;

import io.reactivex.Single;

public class ClientRepo implements IClientRepo {

    /**
     * *
     * *************************************************************************************************************
     * Constants
     * *************************************************************************************************************
     * */
    private static final String TAG = ClientRepo.class.getSimpleName();

    /**
     * *
     * *************************************************************************************************************
     * Params
     * *************************************************************************************************************
     */
    private DataManager mDataManager;

    /**
     * *
     * *************************************************************************************************************
     * Custom Repo constructor
     * *************************************************************************************************************
     */
    public ClientRepo(DataManager dataManager) {
        LogManager.printLog(TAG, "init");
        mDataManager = dataManager;
    }

    /**
     * *
     * *************************************************************************************************************
     * Business logic methods
     * *************************************************************************************************************
     */
    @Override
    public Single<BaseResponse<ClientWithCards>> searchClient(String search) {
        // The AuthController is fetched from DataManager on every call instead of being kept in a
        // field, so later changes to its company, shop or trade point values are picked up.
        AuthController authController = mDataManager.getAuthController();

        // Arguments go to the API in the order company, shop, trade point, then the search text.
        return mDataManager.getCloudStore().getApi()
                .searchClient(authController.getCompanyId(), authController.getShopId(), authController.getTradePointId(), search);
    }

    @Override
    public Single<BaseResponse<ClientAddResult>> addNewClient(ClientAdd clientAdd, String addToOrder) {
        AuthController authController = mDataManager.getAuthController();

        // Only the company and shop identifiers accompany the new client data; no trade point is
        // sent.
        return mDataManager.getCloudStore().getApi()
                .addNewClient(authController.getCompanyId(), authController.getShopId(), clientAdd);
    }

    @Override
    public Single<BaseResponse<LoyaltyCardAddResult>> addNewCard(LoyaltyCardAdd addCard) {
        AuthController authController = mDataManager.getAuthController();

        return mDataManager.getCloudStore().getApi()
                .addNewCard(authController.getCompanyId(), authController.getShopId(), addCard);
    }

    @Override
    public Single<BaseResponse<LoyaltyCardAddResult>> replaceCard(String cardId, LoyaltyCardAdd replaceCard) {
        AuthController authController = mDataManager.getAuthController();

        // cardId is passed between the shop identifier and the LoyaltyCardAdd payload; it is the
        // only method here that takes an extra identifier besides the payload.
        return mDataManager.getCloudStore().getApi()
                .replaceCard(authController.getCompanyId(), authController.getShopId(), cardId, replaceCard);
    }

}
