/*
 * Builds the set-new-password request from the reset code and the new password, and returns the
 * API call as a Single for the presenter to schedule and subscribe to.
 */
package com.lorletor.cashbox.ui.change_password;

import com.lorletor.cashbox.base.BaseAuthRequest;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.request_model.NewPassword;
import com.lorletor.cashbox.data.response_model.Success;
import com.lorletor.cashbox.utils.LogManager;

import io.reactivex.Single;

public class ChangePasswordRepo {

    /**
     * *
     * *************************************************************************************************************
     * Constants
     * *************************************************************************************************************
     * */
    private static final String TAG = ChangePasswordRepo.class.getSimpleName();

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
    public ChangePasswordRepo(DataManager dataManager) {
        LogManager.printLog(TAG, "init");
        mDataManager = dataManager;
    }

    /**
     * *
     * *************************************************************************************************************
     * Business logic methods
     * *************************************************************************************************************
     */
    public Single<BaseResponse<Success>> changePassword(String code, String password) {
        // The payload is wrapped in BaseAuthRequest, with its user field set to the NewPassword
        // object.
        BaseAuthRequest<NewPassword> request = new BaseAuthRequest<>();
        // The same password string is passed as both trailing NewPassword arguments, so those two
        // values always agree; the activity already compared its two inputs before calling.
        request.user = new NewPassword(code, password, password);
        // The Single is returned without subscribing; the presenter applies the schedulers and
        // subscribes.
        return mDataManager.getCloudStore().getApi().setNewPassword(request);
    }

}
