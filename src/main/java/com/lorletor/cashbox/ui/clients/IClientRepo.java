/*
 * Declares the client operations that ClientRepo implements: searching clients, adding a client,
 * and adding or replacing a loyalty card. Each one returns a Single of BaseResponse, so callers
 * choose the threads and the subscription.
 */
package com.lorletor.cashbox.ui.clients;

import com.lorletor.cashbox.base.BaseRepo;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.ui.clients.client_list.model.ClientWithCards;
import com.lorletor.cashbox.ui.clients.client_new.model.ClientAdd;
import com.lorletor.cashbox.ui.clients.client_new.model.ClientAddResult;
import com.lorletor.cashbox.ui.clients.client_new_card.model.LoyaltyCardAdd;
import com.lorletor.cashbox.ui.clients.client_new_card.model.LoyaltyCardAddResult;

import io.reactivex.Single;

public interface IClientRepo extends BaseRepo {

    Single<BaseResponse<ClientWithCards>> searchClient(String search);

    Single<BaseResponse<ClientAddResult>> addNewClient(ClientAdd clientAdd, String addToOrder);

    Single<BaseResponse<LoyaltyCardAddResult>> addNewCard(LoyaltyCardAdd addCard);

    /**
     * Unlike addNewCard, this takes a cardId alongside the same LoyaltyCardAdd payload type.
     */
    Single<BaseResponse<LoyaltyCardAddResult>> replaceCard(String cardId, LoyaltyCardAdd replaceCard);

}
