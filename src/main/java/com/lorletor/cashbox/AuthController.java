/*
 * Keeps the signed-in session and shop setup in a private SharedPreferences file, with one string
 * key per value and the user object stored as Gson JSON. Callers save the token and the company,
 * shop and trade point ids, then check isUserAuthorized and isSetupFinished. logout blanks the
 * session values. A random device id and the MS and KCV pair live in the same file but outlive
 * logout.
 */
package com.lorletor.cashbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lorletor.cashbox.data.response_model.UserInfo;
import com.lorletor.cashbox.utils.LogManager;

import java.util.UUID;

public class AuthController {

    private static final String TAG = AuthController.class.getSimpleName();

    private static final String NAME = "auth_settings";
    private static final String AUTH_TOKEN = "auth_token";
    private static final String LOGIN = "login";
    private static final String COMPANY_ID = "company_id";
    private static final String SHOP_ID = "shop_id";
    private static final String TRADE_POINT_ID = "trade_point_id";
    private static final String CASHBOX = "cashbox";
    private static final String DEVICE_ID = "device_id";
    private static final String USER = "user";
    private static final String MS_KEY = "ms_key";
    private static final String MS_KCV = "ms_kcv";

    private final SharedPreferences mSharedPreferences;

    public AuthController(Context context) {
        LogManager.printLog(TAG, "new instance");
        mSharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public boolean isUserAuthorized() {
        // Authorized means a non-empty token is stored, so both null and an empty string count as
        // logged out.
        return !TextUtils.isEmpty(getAuthToken());
    }

    public boolean isSetupFinished() {
        // Setup needs the company, shop and trade point ids; the cashbox id is not checked, so
        // setup can count as finished with no cashbox saved.
        return !TextUtils.isEmpty(getCompanyId()) &&
                !TextUtils.isEmpty(getShopId()) &&
                !TextUtils.isEmpty(getTradePointId());
    }

    public void logout() {
        // Clears seven values through seven separate apply calls; the device id, MS and KCV are
        // left in place, so the device keeps its id across logins.
        saveAuthToken(null);
        saveLogin(null);
        saveCompanyId(null);
        saveShopId(null);
        saveTradePointId(null);
        saveCashboxId(null);
        saveUser(null);
    }

    public String getAuthToken() {
        return mSharedPreferences.getString(AUTH_TOKEN, null);
    }

    public void saveAuthToken(String token) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(AUTH_TOKEN, token);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following getAuthToken already sees the new token.
        editor.apply();
    }

    public String getLogin() {
        return mSharedPreferences.getString(LOGIN, null);
    }

    public void saveLogin(String login) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(LOGIN, login);
        editor.apply();
    }

    public String getCompanyId() {
        return mSharedPreferences.getString(COMPANY_ID, null);
    }

    public void saveCompanyId(String companyId) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(COMPANY_ID, companyId);
        editor.apply();
    }

    public String getShopId() {
        return mSharedPreferences.getString(SHOP_ID, null);
    }

    public void saveShopId(String shopId) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(SHOP_ID, shopId);
        editor.apply();
    }

    public String getTradePointId() {
        return mSharedPreferences.getString(TRADE_POINT_ID, null);
    }

    public void saveTradePointId(String tradePointId) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(TRADE_POINT_ID, tradePointId);
        editor.apply();
    }

    public String getCashboxId() {
        return mSharedPreferences.getString(CASHBOX, null);
    }

    public void saveCashboxId(String cashboxId) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(CASHBOX, cashboxId);
        editor.apply();
    }

    public String getDeviceId() {
        String id = mSharedPreferences.getString(DEVICE_ID, null);
        // The id is made on first use: an absent or empty value is replaced with a random UUID and
        // persisted, so later calls return the same string until the file is cleared.
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            saveDevice(id);
        }
        return id;
    }

    private void saveDevice(String device) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(DEVICE_ID, device);
        editor.apply();
    }

    public void saveUser(UserInfo.User user) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // null clears the stored user so getUser returns null; otherwise the whole object is
        // serialized to JSON with a fresh Gson.
        if (user == null) {
            editor.putString(USER, null);
        } else {
            editor.putString(USER, new Gson().toJson(user));
        }
        editor.apply();
    }

    public UserInfo.User getUser() {
        String data = mSharedPreferences.getString(USER, null);
        // An absent or empty value yields null instead of handing Gson an empty string.
        if (TextUtils.isEmpty(data)) {
            return null;
        } else {
            return new Gson().fromJson(data, UserInfo.User.class);
        }
    }

    public void storeMasterKeyAndKCV(String ms, String kcv) {
        // Key and check value go through one editor and one apply, so both are written in the same
        // commit rather than one without the other.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(MS_KEY, ms);
        editor.putString(MS_KCV, kcv);
        editor.apply();
    }

    public String getMS() {
        return mSharedPreferences.getString(MS_KEY, null);
    }

    public String getKCV() {
        return mSharedPreferences.getString(MS_KCV, null);
    }
}
