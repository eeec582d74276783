/*
 * Builds one shared Retrofit client and hands out its ShopApi proxy through getApi. The
 * constructor runs in a fixed order, each step feeding the next: the header interceptor, the
 * OkHttp client that carries it, then Retrofit with a lenient Gson converter and an RxJava 2
 * adapter, and last the proxy.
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

public class ApiService {

    private static final String TAG = "ApiService";

    // The server address; the system property "cashbox.api.url" points the app elsewhere.
    static final String BASE_URL = System.getProperty("cashbox.api.url", "https://api.cashbox.example");
    private static ApiService instance;
    private static final String PLATFORM = "android";
    private final ShopApi api;

    /**
     * Only the first call's controller is kept; later calls return the existing instance and
     * ignore their argument. The constructor is public, so building one directly makes a separate
     * client beside the shared one.
     */
    public static synchronized ApiService getInstance(AuthController authController) {
        if (instance == null) instance = new ApiService(authController);
        return instance;
    }

    public ApiService(AuthController authController) {
        LogManager.printLog(TAG, "new instance");
        Interceptor requestInterceptor = provideRequestInterceptor(authController);
        OkHttpClient okHttpClient = provideOkHttpClient(requestInterceptor);
        // Each returned Single subscribes on Schedulers.io(), so the request runs off the calling
        // thread; callers pick the thread that results arrive on with observeOn.
        RxJava2CallAdapterFactory factory = RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io());
        Gson gson = new GsonBuilder().setLenient().create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .addCallAdapterFactory(factory)
                .build();
        api = retrofit.create(ShopApi.class);
    }

    public ShopApi getApi() {
        return api;
    }

    private Interceptor provideRequestInterceptor(AuthController authController) {
        return chain -> {
            Request.Builder requestBuilder = chain.request().newBuilder();

                requestBuilder.addHeader("accept", "application/json");
                // The token is read on every request, so a token stored on the controller after
                // startup applies to the next call without rebuilding the client; a null
                // controller or an empty token leaves the header out.
                if (authController != null && !TextUtils.isEmpty(authController.getAuthToken())) {
                    requestBuilder.addHeader("Authorization", authController.getAuthToken());
                }

                requestBuilder.addHeader("X-App-Version",PLATFORM + " 1.0.12");
                requestBuilder.addHeader("X-OS",PLATFORM );
                requestBuilder.addHeader("HTTP_ACCEPT_LANGUAGE","ru");

            return chain.proceed(requestBuilder.build());
        };
    }

    private OkHttpClient provideOkHttpClient(Interceptor interceptor) {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(interceptor);
        httpClient.connectTimeout(60, TimeUnit.SECONDS);
        httpClient.writeTimeout(60, TimeUnit.SECONDS);
        httpClient.readTimeout(60, TimeUnit.SECONDS);
        // With redirects off, a 3xx reply reaches Retrofit unchanged, and a Single of a body type
        // then fails with an HttpException.
        httpClient.followRedirects(false);
        return httpClient.build();
    }
}
