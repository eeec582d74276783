/*
 * Builds a second shared Retrofit client, set up the same way as ApiService's, whose only product
 * is the OfflineSyncApi proxy returned by getApi. The request interceptor adds JSON and client
 * headers plus the Authorization token when one is present. The OkHttp client built around it
 * applies 60-second timeouts with redirects off.
 */
package com.lorletor.cashbox.data.api;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorletor.cashbox.AuthController;
import com.lorletor.cashbox.utils.LogManager;

import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class OfflineApiService {

    private static final String TAG = "OfflineApiService";

    /**
     * Reading ApiService.BASE_URL initializes ApiService's class, so both clients use the one
     * value resolved from the system property at that moment.
     */
    private static final String BASE_URL = ApiService.BASE_URL;

    private static OfflineApiService instance;
    private static final String PLATFORM = "android";
    private final OfflineSyncApi api;

    /**
     * Like ApiService, it keeps the controller from the first call only; it is a separate object
     * from ApiService's instance, and its OkHttp client keeps its own connection pool.
     */
    public static synchronized OfflineApiService getInstance(AuthController authController) {
        if (instance == null) instance = new OfflineApiService(authController);
        return instance;
    }

    public OfflineApiService(AuthController authController) {
        LogManager.printLog(TAG, "new instance");
        Interceptor requestInterceptor = provideRequestInterceptor(authController);
        okhttp3.OkHttpClient okHttpClient = provideOkHttpClient(requestInterceptor);
        // The adapter only wraps Single return types; sendOfflineBillsSync returns a plain Call,
        // which Retrofit handles itself, so that call runs on whatever thread executes it.
        RxJava2CallAdapterFactory factory = RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io());
        // setLenient lets the converter accept loosely formed JSON, such as unquoted names,
        // instead of failing the parse.
        Gson gson = new GsonBuilder().setLenient().create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .addCallAdapterFactory(factory)
                .build();
        api = retrofit.create(OfflineSyncApi.class);
    }

    public OfflineSyncApi getApi() {
        return api;
    }

    private Interceptor provideRequestInterceptor(AuthController authController) {
        return chain -> {
            Request.Builder requestBuilder = chain.request().newBuilder();

                requestBuilder.addHeader("accept", "application/json");
                if (authController != null && !TextUtils.isEmpty(authController.getAuthToken())) {
                    requestBuilder.addHeader("Authorization", authController.getAuthToken());
                }

                requestBuilder.addHeader("X-App-Version",PLATFORM + " 1.0.12");
                requestBuilder.addHeader("X-OS",PLATFORM );
                requestBuilder.addHeader("HTTP_ACCEPT_LANGUAGE","ru");

            return chain.proceed(requestBuilder.build());
        };
    }

    private okhttp3.OkHttpClient provideOkHttpClient(Interceptor interceptor) {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        okhttp3.OkHttpClient.Builder httpClient = new okhttp3.OkHttpClient.Builder();
        httpClient.addInterceptor(interceptor);
        httpClient.connectTimeout(60, TimeUnit.SECONDS);
        httpClient.writeTimeout(60, TimeUnit.SECONDS);
        httpClient.readTimeout(60, TimeUnit.SECONDS);
        httpClient.followRedirects(false);
        return httpClient.build();
    }
}
