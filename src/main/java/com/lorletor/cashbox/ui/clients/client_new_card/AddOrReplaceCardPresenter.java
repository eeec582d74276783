/*
 * Builds the loyalty card request, runs it on the IO scheduler and delivers the outcome to the
 * view contract on the main thread. init must run before addCard, because it stores the client and
 * card ids that go into the request. A non-null card id selects replaceCard and a null one selects
 * addNewCard. Every call turns loading on first, and both the success and error paths turn it off
 * before showing the result or the error. Subscriptions are registered with addTask, and onDetach
 * calls cancelTasks.
 */
package com.lorletor.cashbox.ui.clients.client_new_card;

import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BasePresenter;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.base.RxSchedulers;
import com.lorletor.cashbox.ui.clients.IClientRepo;
import com.lorletor.cashbox.ui.clients.client_new_card.model.LoyaltyCardAdd;
import com.lorletor.cashbox.ui.clients.client_new_card.model.LoyaltyCardAddResult;
import com.lorletor.cashbox.utils.ErrorUtils;
import com.lorletor.cashbox.utils.LogManager;

import io.reactivex.observers.DisposableSingleObserver;

public class AddOrReplaceCardPresenter extends BasePresenter
{
    private static final String TAG = AddOrReplaceCardPresenter.class.getSimpleName();

    private ViewContract mViewContract;

    private IClientRepo mRepo;

    private String mClientId;

    /**
     * A null value means add mode. It is set only by init.
     */
    private String mCardId;

    public AddOrReplaceCardPresenter(RxSchedulers rxSchedulers, IClientRepo repo, ViewContract viewContract)
    {
        super(rxSchedulers);
        LogManager.printLog(TAG, "init");
        this.mRepo = repo;
        this.mViewContract = viewContract;
    }

    @Override
    public void onAttach()
    {
        LogManager.printLog(TAG, "onAttach");
    }

    @Override
    public void onDetach()
    {
        LogManager.printLog(TAG, "onDetach");
        cancelTasks();
    }

    public void init(String clientId, String cardId)
    {
        this.mCardId = cardId;
        this.mClientId = clientId;
    }

    /**
     * Each call starts its own request. The presenter keeps no in-flight flag.
     */
    public void addCard(String tradePointId, String cardNumber)
    {
        LoyaltyCardAdd model = new LoyaltyCardAdd();
        model.data = new LoyaltyCardAdd.Data();
        model.data.tradePointId = tradePointId;
        model.data.clientId = mClientId;
        model.data.cardNumber = cardNumber;
        mViewContract.showLoading(true);
        // Example: opened with card_id set, the same model goes to replaceCard together with that
        // id. With card_id absent, addNewCard receives only the model.
        if(mCardId != null)
        {
            // subscribeOn runs the repository call on IO. observeOn brings the callbacks back to
            // the main thread, where the view methods are called.
            addTask(mRepo
                    .replaceCard(mCardId, model)
                    .subscribeOn(getSchedulers().getIOScheduler())
                    .observeOn(getSchedulers().getMainThreadScheduler())
                    .subscribeWith(new DisposableSingleObserver<BaseResponse<LoyaltyCardAddResult>>()
                    {
                        @Override
                        public void onSuccess(BaseResponse<LoyaltyCardAddResult> loyaltyCardAddBaseResponse)
                        {
                            LogManager.printLog(TAG, "onSuccess");
                            // The response body, including its success flag, is not read. Any
                            // emitted response counts as success.
                            handleResult();
                        }

                        @Override
                        public void onError(Throwable e)
                        {
                            LogManager.printLog(TAG, "onError -> " + e.getMessage());
                            // ErrorUtils turns the throwable into the ApiError shown by the view.
                            handleError(ErrorUtils.createErrorFromException(e));
                        }
                    }));
        }
        else
        {
            addTask(mRepo
                    .addNewCard(model)
                    .subscribeOn(getSchedulers().getIOScheduler())
                    .observeOn(getSchedulers().getMainThreadScheduler())
                    .subscribeWith(new DisposableSingleObserver<BaseResponse<LoyaltyCardAddResult>>()
                    {
                        @Override
                        public void onSuccess(BaseResponse<LoyaltyCardAddResult> loyaltyCardAddBaseResponse)
                        {
                            LogManager.printLog(TAG, "onSuccess");
                            handleResult();
                        }

                        @Override
                        public void onError(Throwable e)
                        {
                            LogManager.printLog(TAG, "onError -> " + e.getMessage());
                            handleError(ErrorUtils.createErrorFromException(e));
                        }
                    }));
        }
    }

    /**
     * Both request branches share this order: hide progress, then show the outcome.
     */
    private void handleResult()
    {
        mViewContract.showLoading(false);
        mViewContract.showResult();
    }

    private void handleError(ApiError error)
    {
        mViewContract.showLoading(false);
        mViewContract.showError(error);
    }

    public interface ViewContract
    {
        void showLoading(boolean isLoading);

        void showError(ApiError apiError);

        void showResult();
    }
}
