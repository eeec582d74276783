/*
 * Builds the request bodies for the two password recovery calls and returns the API's Single
 * without subscribing to it. Threading and subscription are left to the caller. Both calls wrap a
 * user payload in BaseAuthRequest and reach the API through the DataManager's cloud store.
 */
package com.lorletor.cashbox.ui.password_recover;

import com.lorletor.cashbox.base.BaseAuthRequest;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.request_model.LoginUser;
import com.lorletor.cashbox.data.request_model.PasswordToken;
import com.lorletor.cashbox.data.response_model.Success;
import com.lorletor.cashbox.utils.LogManager;

import io.reactivex.Single;

public class PasswordRecoveryRepo {

	private final static String TAG = "PasswordRecoveryRepo";
	private DataManager mDataManager;

	public PasswordRecoveryRepo(DataManager dataManager) {
		LogManager.printLog(TAG, "init");
		this.mDataManager = dataManager;
	}

	public Single<BaseResponse<Success>> requestConfirmationCode(final String phone) {
		BaseAuthRequest<LoginUser> request = new BaseAuthRequest<>();
		// Only the phone is filled in; the second LoginUser argument is left null.
		request.user = new LoginUser(phone, null);
		return mDataManager.getCloudStore().getApi().resetPassword(request);
	}

	public Single<BaseResponse<Success>> checkConfirmationCode(final String code) {
		BaseAuthRequest<PasswordToken> request = new BaseAuthRequest<>();
		// Only the code is sent; no phone goes with this check.
		request.user = new PasswordToken(code);
		return mDataManager.getCloudStore().getApi().checkResetPasswordToken(request);
	}
}
