package com.lorletor.cashbox.ui.login;

import com.lorletor.cashbox.AuthController;
import com.lorletor.cashbox.base.BaseAuthRequest;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.request_model.LoginUser;
import com.lorletor.cashbox.data.response_model.Success;
import com.lorletor.cashbox.utils.LogManager;

import io.reactivex.Single;

import okhttp3.Headers;

import retrofit2.Response;

/**
 * Sends login and logout requests and applies the local side effects when they complete.
 */
public class LoginRepo {

    private static final String TAG = LoginRepo.class.getSimpleName();

    private DataManager mDataManager;
    private AuthController mAuthController;

    public LoginRepo(DataManager dataManager, AuthController authController) {
        LogManager.printLog(TAG, "init");
        mDataManager = dataManager;
        mAuthController = authController;
    }

    /**
     * Send request for the login user
     *
     * @param login    User login
     * @param password User password
     * @return Single
     */
    public Single<Response<Success>> login(String login, String password) {
        BaseAuthRequest<LoginUser> request = new BaseAuthRequest<>();
        request.user = new LoginUser(login, password);

        return mDataManager.getCloudStore().getApi().login(request)
                .doOnSuccess(response -> {
                    // This runs for every response the server returns, including error status
                    // codes, so the local database is cleared only with the token check.
                    Headers headers = response.headers();
                    // The token and login are saved only when the response carries an
                    // Authorization header. The header value is stored as-is.
                    if (headers.get("Authorization") != null) {
                        mDataManager.getLocalStore().clearDb();
                        LogManager.printLog(TAG, "auth token received");
                        mAuthController.saveAuthToken(headers.get("Authorization"));
                        mAuthController.saveLogin(login);
                    }
                });
    }

    /**
     * Send request for the logout user
     *
     * @return Single
     */
    public Single<BaseResponse<Success>> logout() {
        // The local logout happens only after the server call succeeds. If the request fails, the
        // stored session is kept.
        return mDataManager.getCloudStore().getApi().logout()
                .doOnSuccess(response -> mAuthController.logout());
    }
}
