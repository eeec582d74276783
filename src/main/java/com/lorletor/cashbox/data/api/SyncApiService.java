/*
 * Builds a third shared Retrofit client for the SyncShopApi interface, with the same base URL,
 * headers, timeouts and converters as the other services in this package, and returns its proxy
 * from getApi. The constructor wires the interceptor into the OkHttp client, the client into
 * Retrofit, and Retrofit into the proxy, so getApi never returns null once an instance exists.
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

public class SyncApiService {

    private static final String TAG = "SyncApiService";

    private static final String BASE_URL = ApiService.BASE_URL;
    private static SyncApiService instance;
    private static final String PLATFORM = "android";
    private final SyncShopApi api;

    /**
     * synchronized keeps two threads from both seeing null and each building a client; the
     * AuthController from the first call is the one every later request consults.
     */
    public static synchronized SyncApiService getInstance(AuthController authController) {
        if (instance == null) instance = new SyncApiService(authController);
        return instance;
    }

    public SyncApiService(AuthController authController) {
        LogManager.printLog(TAG, "new instance");
        Interceptor requestInterceptor = provideRequestInterceptor(authController);
        OkHttpClient okHttpClient = provideOkHttpClient(requestInterceptor);
        RxJava2CallAdapterFactory factory = RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io());
        Gson gson = new GsonBuilder().setLenient().create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .addCallAdapterFactory(factory)
                .build();
        api = retrofit.create(SyncShopApi.class);
    }

    public SyncShopApi getApi() {
        return api;
    }

    private Interceptor provideRequestInterceptor(AuthController authController) {
        return chain -> {
            Request.Builder requestBuilder = chain.request().newBuilder();

                // addHeader appends rather than replaces, so a request that already carries an
                // accept header goes out with both values.
                requestBuilder.addHeader("accept", "application/json");
                if (authController != null && !TextUtils.isEmpty(authController.getAuthToken())) {
                    requestBuilder.addHeader("Authorization", authController.getAuthToken());
                }

                // These three headers are fixed for every request: the platform name joined to a
                // version string, the platform name alone, and a language code.
                requestBuilder.addHeader("X-App-Version",PLATFORM + " 1.0.12");
                requestBuilder.addHeader("X-OS",PLATFORM );
                requestBuilder.addHeader("HTTP_ACCEPT_LANGUAGE","ru");

            return chain.proceed(requestBuilder.build());
        };
    }

    private OkHttpClient provideOkHttpClient(Interceptor interceptor) {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.level(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(interceptor);
        // Each phase has its own 60-second limit; a connect, write or read that stalls longer
        // fails the call with an IOException, which a Single passes to onError.
        httpClient.connectTimeout(60, TimeUnit.SECONDS);
        httpClient.writeTimeout(60, TimeUnit.SECONDS);
        httpClient.readTimeout(60, TimeUnit.SECONDS);
        httpClient.followRedirects(false);
        return httpClient.build();
    }
}
