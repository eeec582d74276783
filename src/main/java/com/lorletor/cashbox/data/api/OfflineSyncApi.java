/*
 * Declares one offline-sales upload endpoint in two forms, an RxJava Single and a plain Retrofit
 * Call, both POSTing an OfflineOrderData body to the same path.
 */
package com.lorletor.cashbox.data.api;

import com.lorletor.cashbox.websocket.data_sync.model.OfflineOrderData;

import io.reactivex.Single;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface OfflineSyncApi {

    @POST("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/offline_sales")
    Single<Object> sendOfflineBillsAsync(@Path("company_id") String companyId,
                                              @Path("shop_id") String shopId,
                                              @Body OfflineOrderData offlineOrderData);

    /**
     * execute() on this Call blocks and returns a Response even for an HTTP error status, where
     * the Single above reports one through onError.
     */
    @POST("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/offline_sales")
    retrofit2.Call<Object> sendOfflineBillsSync(@Path("company_id") String companyId,
                                                @Path("shop_id") String shopId,
                                                @Body OfflineOrderData offlineOrderData);
}
