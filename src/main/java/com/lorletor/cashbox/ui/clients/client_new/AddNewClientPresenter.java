/*
 * Creates a client and then a loyalty card for that client in two chained server calls, reporting
 * to the view through ViewContract. The created client's id and the submitted details are cached.
 * A later call with the same personal details skips the client step and only retries the card,
 * which covers a failed card call. Loading is shown at the start and hidden after the card outcome
 * or a client error. Requests run on the IO scheduler and deliver on the main thread, each is
 * registered with addTask, and onDetach calls cancelTasks.
 */
package com.lorletor.cashbox.ui.clients.client_new;

import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BasePresenter;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.base.RxSchedulers;
import com.lorletor.cashbox.ui.clients.IClientRepo;
import com.lorletor.cashbox.ui.clients.client_new.model.ClientAdd;
import com.lorletor.cashbox.ui.clients.client_new.model.ClientAddResult;
import com.lorletor.cashbox.ui.clients.client_new_card.model.LoyaltyCardAdd;
import com.lorletor.cashbox.ui.clients.client_new_card.model.LoyaltyCardAddResult;
import com.lorletor.cashbox.utils.ErrorUtils;
import com.lorletor.cashbox.utils.LogManager;

import io.reactivex.observers.DisposableSingleObserver;

public class AddNewClientPresenter extends BasePresenter {

    private static final String TAG = "AddNewClientPresenter";

    private ViewContract mViewContract;
    private IClientRepo mRepo;
    /**
     * Details of the last client sent; new input is compared against them to decide whether the
     * cached client can be reused.
     */
    private ClientAdd mClientAdd;
    /**
     * Server id of the client created by the last successful client call; null until then, or
     * after the details change.
     */
    private String mClientId;

    public interface ViewContract {
        void showLoading(boolean show);

        void showError(ApiError error);

        void showResult();
    }

    public AddNewClientPresenter(RxSchedulers rxSchedulers, IClientRepo repo, ViewContract viewContract) {
        super(rxSchedulers);
        LogManager.printLog(TAG, "init");
        mRepo = repo;
        mViewContract = viewContract;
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

    /**
     * Example: the client call succeeds but the card call fails. A retry with the same details
     * goes straight to createNewCard, possibly with a different card number, since the card number
     * is not compared.
     */
    public void addNewClient(String tradePointId, String firstName, String lastName, String patronymic, String email, String cardNumber, String phone, String sex, String birthDay) {
        if (mClientId != null) {
            if (isDataChanged(firstName, lastName, patronymic, email, phone, sex, birthDay)) {
                // The details differ, so the cached client is dropped and a new one is created
                // below.
                mClientAdd = null;
                mClientId = null;
            } else {
                // The card error already hid the loading indicator, so this path shows it again.
                createNewCard(true, tradePointId, cardNumber);
                return;
            }
        }

        mClientAdd = new ClientAdd();
        mClientAdd.tradePointId = tradePointId;
        mClientAdd.firstName = firstName;
        mClientAdd.lastName = lastName;
        mClientAdd.patronymic = patronymic;
        mClientAdd.email = email;
        mClientAdd.phone = phone;
        mClientAdd.sex = sex;
        mClientAdd.birthday = birthDay;

        mViewContract.showLoading(true);
        // The card number goes out with the client request as well as with the later card request.
        addTask(mRepo.addNewClient(mClientAdd, cardNumber)
            .subscribeOn(getSchedulers().getIOScheduler())
            .observeOn(getSchedulers().getMainThreadScheduler())
            .subscribeWith(new DisposableSingleObserver<BaseResponse<ClientAddResult>>() {
                @Override
                public void onSuccess(BaseResponse<ClientAddResult> result) {
                    LogManager.printLog(TAG, "onSuccess");
                    handleResult(result.data, tradePointId, cardNumber);
                }

                @Override
                public void onError(Throwable e) {
                    LogManager.printLog(TAG, "onError -> " + e.getMessage());
                    handleError(ErrorUtils.createErrorFromException(e));
                }
            }));
    }

    /**
     * Caches the new id before the card call, which reads mClientId. Loading stays visible from
     * addNewClient, so showProgress is false.
     */
    private void handleResult(ClientAddResult result, String tradePointId, String cardNumber) {
        mClientId = result.id;
        createNewCard(false, tradePointId, cardNumber);
    }

    private void handleError(ApiError error) {
        mViewContract.showLoading(false);
        mViewContract.showError(error);
    }

    private boolean isDataChanged(String firstName, String lastName, String patronymic, String email,
                                  String phone, String sex, String birthDay) {
        // Any difference in a field, including a change to or from an empty string, counts as
        // changed; the card number is not among the compared fields.
        if (mClientId == null) return true;
        if (mClientAdd == null) return true;
        if (!mClientAdd.firstName.equals(firstName)) return true;
        if (!mClientAdd.lastName.equals(lastName)) return true;
        if (!mClientAdd.patronymic.equals(patronymic)) return true;
        if (!mClientAdd.email.equals(email)) return true;
        if (!mClientAdd.phone.equals(phone)) return true;
        if (!mClientAdd.sex.equals(sex)) return true;
        if (!mClientAdd.birthday.equals(birthDay)) return true;
        return false;
    }

    /**
     * Sends the card request linked to mClientId, which must already hold the created client's id.
     */
    private void createNewCard(boolean showProgress, String tradePointId, String cardNumber) {
        if (showProgress) mViewContract.showLoading(true);
        LoyaltyCardAdd add = new LoyaltyCardAdd();
        add.data = new LoyaltyCardAdd.Data();
        add.data.cardNumber = cardNumber;
        add.data.clientId = mClientId;
        add.data.tradePointId = tradePointId;
        addTask(mRepo.addNewCard(add)
            .subscribeOn(getSchedulers().getIOScheduler())
            .observeOn(getSchedulers().getMainThreadScheduler())
            .subscribeWith(new DisposableSingleObserver<BaseResponse<LoyaltyCardAddResult>>() {
                @Override
                public void onSuccess(BaseResponse<LoyaltyCardAddResult> result) {
                    LogManager.printLog(TAG, "onSuccess");
                    handleCardCreateSuccess();
                }

                @Override
                public void onError(Throwable e) {
                    LogManager.printLog(TAG, "onError -> " + e.getMessage());
                    handleCardCreateError(ErrorUtils.createErrorFromException(e));
                }
            }));
    }

    /**
     * Only this path shows the success result to the view.
     */
    private void handleCardCreateSuccess() {
        mViewContract.showLoading(false);
        mViewContract.showResult();
    }

    /**
     * mClientId stays set, so the next addNewClient with unchanged details only retries this card
     * call.
     */
    private void handleCardCreateError(ApiError error) {
        mViewContract.showLoading(false);
        mViewContract.showError(error);
    }
}
