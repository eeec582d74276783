/*
 * Runs the client search for the clients screen and keeps the last client and cards found, so
 * later menu choices can be resolved by card id. search starts a repository call on the IO
 * scheduler and delivers its result on the main thread to handleResult or handleError; both hide
 * the loading state and clear mIsQueryRunning. While that flag is set, further searches are
 * ignored. An empty query clears the stored state and shows an empty, unsearched result without
 * calling the repository, and onDetach cancels pending tasks.
 */
package com.lorletor.cashbox.ui.clients.client_list;

import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BasePresenter;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.base.RxSchedulers;
import com.lorletor.cashbox.ui.clients.IClientRepo;
import com.lorletor.cashbox.ui.clients.client_list.model.Client;
import com.lorletor.cashbox.ui.clients.client_list.model.ClientWithCards;
import com.lorletor.cashbox.ui.clients.client_list.model.LoyaltyCard;
import com.lorletor.cashbox.utils.ErrorUtils;
import com.lorletor.cashbox.utils.LogManager;

import io.reactivex.observers.DisposableSingleObserver;

import java.util.ArrayList;
import java.util.List;

public class ClientListPresenter extends BasePresenter {

    private static final String TAG = "ClientListPresenter";

    private IClientRepo mRepo;
    private ViewContract mViewContract;

    /**
     * Client from the last successful search; it is null before the first search and after an
     * empty query, and is passed as-is to the view's navigation calls.
     */
    private Client mClient;
    private List<LoyaltyCard> mCards;

    private String mQuery;
    /**
     * Prevents overlapping searches; it is set when a request starts and cleared on success, on
     * error, on an empty query and on detach.
     */
    private boolean mIsQueryRunning;

    public ClientListPresenter(RxSchedulers schedulers,
                               IClientRepo repo,
                               ViewContract view) {
        super(schedulers);
        LogManager.printLog(TAG, "init");

        mRepo = repo;

        mViewContract = view;

        mClient = null;
        mCards = new ArrayList<>();

        mQuery = "";

        mIsQueryRunning = false;
    }

    @Override
    public void onAttach() {
        LogManager.printLog(TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        LogManager.printLog(TAG, "onDetach");
        // Cancelling the registered tasks stops a late result from reaching a destroyed view;
        // resetting the flag lets a later search start.
        cancelTasks();
        mIsQueryRunning = false;
    }

    public void search(String query) {
        // While a request is pending every call is dropped, even one with an empty query.
        if (mIsQueryRunning) {
            return;
        }

        if (query.isEmpty()) {
            mQuery = "";
            mClient = null;
            mCards.clear();

            mIsQueryRunning = false;

            // searched=false tells the view to just show this blank Client and empty list, not a
            // "not found" message.
            mViewContract.showSearchResult(new Client(), new ArrayList<>(), false);

        } else {
            mIsQueryRunning = true;
            mViewContract.showSearchLoading(true);

            // addTask registers the subscription so cancelTasks in onDetach can dispose of it.
            addTask(
                    mRepo.searchClient(query)
                    .subscribeOn(getSchedulers().getIOScheduler())
                    .observeOn(getSchedulers().getMainThreadScheduler())
                    .subscribeWith(new DisposableSingleObserver<BaseResponse<ClientWithCards>>() {
                        @Override
                        public void onSuccess(BaseResponse<ClientWithCards> clientWithCardsBaseResponse) {
                            LogManager.printLog(TAG, "onSuccess");
                            handleResult(clientWithCardsBaseResponse.data);
                        }

                        @Override
                        public void onError(Throwable e) {
                            LogManager.printLog(TAG, "onError -> " + e.getMessage());
                            handleError(ErrorUtils.createErrorFromException(e));
                        }
                    })
            );
        }
    }

    private void handleResult(ClientWithCards clientWithCards) {
        // The client and a copy of the cards are stored so the card-option handlers below can find
        // a card by id later.
        mClient = clientWithCards.client;

        mCards.clear();
        mCards.addAll(clientWithCards.list);

        mViewContract.showSearchLoading(false);
        mViewContract.showSearchResult(clientWithCards.client, clientWithCards.list, true);

        mIsQueryRunning = false;
    }

    private void handleError(ApiError error) {
        mViewContract.showSearchLoading(false);
        mViewContract.showSearchError(error);

        mIsQueryRunning = false;
    }

    public void onNewClientClicked() {
        mViewContract.showClientAddPage();
    }

    /**
     * position is not used; only the tapped card and the stored client go to the view.
     */
    public void onCardSelected(int position, LoyaltyCard card) {
        mViewContract.showCardOptions(mClient, card);
    }

    public void onNewCardSelected() {
        mViewContract.showCardAddPage(mClient);
    }

    /**
     * Linear search by id in the last result; an id that is not found does nothing.
     */
    public void onReplaceCardSelected(String cardId) {
        LoyaltyCard card = null;
        for (LoyaltyCard element : mCards) {
            if (element.id.equals(cardId)) {
                card = element;
                break;
            }
        }

        if (card == null) {
            return;
        }

        mViewContract.showReplaceCardPage(card);
    }

    /**
     * Same lookup as above; a match returns the stored client together with the chosen card.
     */
    public void onUseCurrentCardSelected(String cardId) {
        LoyaltyCard card = null;
        for (LoyaltyCard element : mCards) {
            if (element.id.equals(cardId)) {
                card = element;
                break;
            }
        }

        if (card == null) {
            return;
        }

        mViewContract.showSelectCardAndReturnResult(mClient, card);
    }



    public interface ViewContract {
        void showSearchLoading(boolean show);
        void showSearchError(ApiError error);
        void showSearchResult(Client client, List<LoyaltyCard> result, boolean searched);

        void showClientAddPage();
        void showCardOptions(Client client, LoyaltyCard card);

        void showCardAddPage(Client client);
        void showReplaceCardPage(LoyaltyCard card);

        void showSelectCardAndReturnResult(Client client, LoyaltyCard card);
    }

}
