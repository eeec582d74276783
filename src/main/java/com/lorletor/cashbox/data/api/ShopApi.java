/*
 * Declares the server endpoints that Retrofit implements from these annotations: login, logout and
 * password reset, then company- and shop-scoped calls for shops, stocks, sales and payment, debt
 * orders, clients and loyalty cards, refunds, sales history, and paged catalog downloads. Each
 * method returns an RxJava Single that sends a request each time it is subscribed. Every path
 * starts with a slash, so it resolves from the host root and any path in the base URL is dropped.
 * Several paths take two verbs and the verb picks the action, as with /v1/password, sell_box/pay
 * and sell_box/orders.
 */
package com.lorletor.cashbox.data.api;

import com.lorletor.cashbox.base.BaseAuthRequest;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.request_model.LoginUser;
import com.lorletor.cashbox.data.request_model.NewPassword;
import com.lorletor.cashbox.data.request_model.PasswordToken;
import com.lorletor.cashbox.data.response_model.Cashbox;
import com.lorletor.cashbox.data.response_model.Category;
import com.lorletor.cashbox.data.response_model.CompanyList;
import com.lorletor.cashbox.data.response_model.Currency;
import com.lorletor.cashbox.data.response_model.OptionType;
import com.lorletor.cashbox.data.response_model.OptionTypeValue;
import com.lorletor.cashbox.data.response_model.Product;
import com.lorletor.cashbox.data.response_model.ProductBarcode;
import com.lorletor.cashbox.data.response_model.ProductOptionType;
import com.lorletor.cashbox.data.response_model.ProductOptionTypeValue;
import com.lorletor.cashbox.data.response_model.ProductPack;
import com.lorletor.cashbox.data.response_model.ProductPriceList;
import com.lorletor.cashbox.data.response_model.ProductVariant;
import com.lorletor.cashbox.data.response_model.ProductVariantOptionTypeValue;
import com.lorletor.cashbox.data.response_model.ProductVendorCode;
import com.lorletor.cashbox.data.response_model.ShopList;
import com.lorletor.cashbox.data.response_model.Success;
import com.lorletor.cashbox.data.response_model.Tag;
import com.lorletor.cashbox.data.response_model.Tagging;
import com.lorletor.cashbox.data.response_model.TradePoint;
import com.lorletor.cashbox.ui.bill_history.model.BillHistoryResult;
import com.lorletor.cashbox.ui.bill_history_detail.model.OrderDetailWrapper;
import com.lorletor.cashbox.ui.clients.client_list.model.ClientWithCards;
import com.lorletor.cashbox.ui.clients.client_new.model.ClientAdd;
import com.lorletor.cashbox.ui.clients.client_new.model.ClientAddResult;
import com.lorletor.cashbox.ui.clients.client_new_card.model.LoyaltyCardAdd;
import com.lorletor.cashbox.ui.clients.client_new_card.model.LoyaltyCardAddResult;
import com.lorletor.cashbox.ui.debt_bill_pay.model.DebtBillDetailResult;
import com.lorletor.cashbox.ui.debt_bill_pay.model.DebtPayOrderResult;
import com.lorletor.cashbox.ui.debt_bill_pay.model.PayDebtOrder;
import com.lorletor.cashbox.ui.debt_bills.model.DebtBillResult;
import com.lorletor.cashbox.ui.payment.model.CreateOrder;
import com.lorletor.cashbox.ui.payment.model.CreateOrderResult;
import com.lorletor.cashbox.ui.payment.model.PayOrder;
import com.lorletor.cashbox.ui.payment.model.PayOrderResult;
import com.lorletor.cashbox.ui.returns.model.Bill;
import com.lorletor.cashbox.ui.returns.model.ReturnOrder;

import io.reactivex.Single;

import java.util.List;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ShopApi {
    //v1/login
    @POST("/v1/login")
    Single<Response<Success>> login(@Body BaseAuthRequest<LoginUser> loginUserBaseAuthRequest);

    //v1/logout
    @POST("/v1/logout")
    Single<BaseResponse<Success>> logout();

    //v1/password
    @POST("/v1/password")
    Single<BaseResponse<Success>> resetPassword(@Body BaseAuthRequest<LoginUser> loginUserBaseAuthRequest);

    //v1/password/check
    @POST("/v1/password/check")
    Single<BaseResponse<Success>> checkResetPasswordToken(@Body BaseAuthRequest<PasswordToken> tokenBaseAuthRequest);

    //v1/password
    @PUT("/v1/password")
    Single<BaseResponse<Success>> setNewPassword(@Body BaseAuthRequest<NewPassword> newPasswordBaseAuthRequest);

    //    /v1/companies/:COMPANY_ID/shops
    @GET("/v1/companies/{company_id}/shops")
    Single<BaseResponse<ShopList>> getShops(@Path("company_id") String id);

    //v1/companies/:COMPANY_ID/shops/:SHOP_ID/stocks
    @GET("/v1/companies/{company_id}/shops/{shop_id}/stocks")
    Single<BaseResponse<ShopList>> getStocks(@Path("company_id") String cid,
                                             @Path("shop_id") String sid,
                                             @Query("sort") String sort,
                                             @Query("asc") String isAsc,
                                             @Query("page") Integer page);

    //v1/companies/:COMPANY_ID/shops/:SHOP_ID/sell_box/pay
    @PUT("/v1/companies/{company_id}/shops/{shop_id}/sell_box/pay")
    Single<BaseResponse<DebtPayOrderResult>> payDebtBills(@Path("company_id") String cid,
                                                     @Path("shop_id") String sid,
                                                     @Body PayDebtOrder payDebtOrder);

    //v1/companies/:COMPANY_ID/shops/:SHOP_ID/sell_box/pay
    @POST("/v1/companies/{company_id}/shops/{shop_id}/sell_box/pay")
    Single<PayOrderResult> payOrder(@Path("company_id") String cid,
                                    @Path("shop_id") String sid,
                                    @Body PayOrder order);
    //v1/companies/:COMPANY_ID/shops/:SHOP_ID/sell_box/orders
    @POST("/v1/companies/{company_id}/shops/{shop_id}/sell_box/orders")
    Single<CreateOrderResult> createOrder(@Path("company_id") String cid,
                                    @Path("shop_id") String sid,
                                    @Body CreateOrder order);

    //v1/companies/:COMPANY_ID/shops/:SHOP_ID/sell_box/orders
    @GET("/v1/companies/{company_id}/shops/{shop_id}/sell_box/orders")
    Single<BaseResponse<DebtBillResult>> getDebtBills(@Path("company_id") String cid,
                                                 @Path("shop_id") String sid,
                                                 @Query("trade_point_id") String tradePointId,
                                                 @Query("status") String status,
                                                 @Query("page") int page);

    //v1/companies/:COMPANY_ID/shops/:SHOP_ID/sell_box/orders/:ID
    @GET("/v1/companies/{company_id}/shops/{shop_id}/sell_box/orders/{id}")
    Single<BaseResponse<DebtBillDetailResult>> getDebtBillDetail(@Path("company_id") String cid,
                                                      @Path("shop_id") String sid,
                                                      @Path("id") String id);

    /**
     * The ClientAdd body is serialized to JSON by the Gson converter of the service that builds
     * this proxy, and the reply is decoded as ClientAddResult inside BaseResponse. Every method
     * here uses that wrapper except login, payOrder and createOrder; the Singles of the last two
     * emit the bare result models. No other method targets sell_box/clients.
     */
    @POST("/v1/companies/{company_id}/shops/{shop_id}/sell_box/clients")
    Single<BaseResponse<ClientAddResult>> addNewClient(@Path("company_id") String cid,
                                                       @Path("shop_id") String sid,
                                                       @Body ClientAdd clientAdd);

    /**
     * Creates a card with a POST to the loyalty_cards collection. replaceCard below sends the same
     * LoyaltyCardAdd body, also by POST, to one card's own path, so only the trailing {id} segment
     * tells the two requests apart, and searchClient reads this collection with GET.
     */
    @POST("/v1/companies/{company_id}/shops/{shop_id}/sell_box/loyalty_cards")
    Single<BaseResponse<LoyaltyCardAddResult>> addNewCard(@Path("company_id") String cid,
                                                 @Path("shop_id") String sid,
                                                 @Body LoyaltyCardAdd loyaltyCardAdd);

    @POST("/v1/companies/{company_id}/shops/{shop_id}/sell_box/loyalty_cards/{id}")
    Single<BaseResponse<LoyaltyCardAddResult>> replaceCard(@Path("company_id") String cid,
                                                  @Path("shop_id") String sid,
                                                  @Path("id") String id,
                                                  @Body LoyaltyCardAdd loyaltyCardAdd);

    /**
     * Matches come back as ClientWithCards; the search text travels in q and the trade point in
     * trade_point_id. Either may be null and is then omitted, so searchClient("1", "2", null,
     * "77") requests /v1/companies/1/shops/2/sell_box/loyalty_cards?q=77.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/sell_box/loyalty_cards")
    Single<BaseResponse<ClientWithCards>> searchClient(@Path("company_id") String cid,
                                             @Path("shop_id") String sid,
                                             @Query("trade_point_id") String tradePointId,
                                             @Query("q") String number);


    /**
     * Looks a bill up by number with GET on sell_box/refund, the same path that refundBill POSTs
     * to; both decode a Bill inside BaseResponse. A null number drops the query and requests the
     * bare refund path.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/sell_box/refund")
    Single<BaseResponse<Bill>> findBill(@Path("company_id") String cid,
                                   @Path("shop_id") String sid,
                                   @Query("number") String number);

    /**
     * The ReturnOrder is serialized as the JSON body, and the reply is read into the same Bill
     * type that findBill returns.
     */
    @POST("/v1/companies/{company_id}/shops/{shop_id}/sell_box/refund")
    Single<BaseResponse<Bill>> refundBill(@Path("company_id") String cid,
                                    @Path("shop_id") String sid,
                                    @Body ReturnOrder returnOrder);


    /**
     * The date bounds are sent exactly as the caller formats them, with no conversion here. Null
     * values are dropped one by one, so getBillHistory("1", "2", null, "a", "b") requests
     * /v1/companies/1/shops/2/sell_box/sales_history?from_date=a&to_date=b.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/sell_box/sales_history")
    Single<BaseResponse<BillHistoryResult>> getBillHistory(@Path("company_id") String cid,
                                                      @Path("shop_id") String sid,
                                                      @Query("trade_point_id") String tradePointId,
                                                      @Query("from_date") String fromDate,
                                                      @Query("to_date") String toDate);

    /**
     * Combines a path id with a query: ("1", "2", "7", "3") requests
     * /v1/companies/1/shops/2/sell_box/sales_history/7?trade_point_id=3. The get_datas methods
     * that follow keep data_type fixed in the path and append page, per_page and updated_at after
     * it, so getTags("1", "2", 3, 100, null) requests
     * /v1/companies/1/shops/2/mobile_api/get_datas?data_type=tags&page=3&per_page=100, and each
     * returns one page as a List inside BaseResponse.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/sell_box/sales_history/{id}")
    Single<BaseResponse<OrderDetailWrapper>> getBillHistoryDetail(@Path("company_id") String cid,
                                                      @Path("shop_id") String sid,
                                                      @Path("id") String id,
                                                      @Query("trade_point_id") String tradePointId);

    //    v1/companies/:COMPANY_ID/shops/:SHOP_ID/mobile_api/get_datas?data_type=products
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=products")
    Single<BaseResponse<List<Product>>> getProducts(@Path("company_id") String cid,
                                                    @Path("shop_id") String shopId,
                                                    @Query("page") Integer page,
                                                    @Query("per_page") Integer perPage,
                                                    @Query("updated_at") String updatedDate);

    //    v1/companies/:COMPANY_ID/shops/:SHOP_ID/mobile_api/get_datas?data_type=taggings
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=taggings")
    Single<BaseResponse<List<Tagging>>> getTaggings(@Path("company_id") String cid,
                                                    @Path("shop_id") String shopId,
                                                    @Query("page") Integer page,
                                                    @Query("per_page") Integer perPage,
                                                    @Query("updated_at") String updatedDate);

    //    v1/companies/:COMPANY_ID/shops/:SHOP_ID/mobile_api/get_datas?data_type=option_types
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=option_types")
    Single<BaseResponse<List<OptionType>>> getOptionTypes(@Path("company_id") String cid,
                                                          @Path("shop_id") String shopId,
                                                          @Query("page") Integer page,
                                                          @Query("per_page") Integer perPage,
                                                          @Query("updated_at") String updatedDate);

    //v1/companies/:COMPANY_ID/shops/:SHOP_ID/mobile_api/get_datas?data_type=option_type_values
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=option_type_values")
    Single<BaseResponse<List<OptionTypeValue>>> getOptionTypeValues(@Path("company_id") String cid,
                                                                    @Path("shop_id") String shopId,
                                                                    @Query("page") Integer page,
                                                                    @Query("per_page") Integer perPage,
                                                                    @Query("updated_at") String updatedDate);

    //    v1/companies/:COMPANY_ID/shops/:SHOP_ID/mobile_api/get_datas?data_type=product_packs
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=product_packs")
    Single<BaseResponse<List<ProductPack>>> getProductPacks(@Path("company_id") String cid,
                                                            @Path("shop_id") String shopId,
                                                            @Query("page") Integer page,
                                                            @Query("per_page") Integer perPage,
                                                            @Query("updated_at") String updatedDate);

    //    v1/companies/:COMPANY_ID/shops/:SHOP_ID/mobile_api/get_datas?data_type=product_barcodes
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=product_barcodes")
    Single<BaseResponse<List<ProductBarcode>>> getProductBarcodes(@Path("company_id") String cid,
                                                                  @Path("shop_id") String shopId,
                                                                  @Query("page") Integer page,
                                                                  @Query("per_page") Integer perPage,
                                                                  @Query("updated_at") String updatedDate);

    //    v1/companies/:COMPANY_ID/shops/:SHOP_ID/mobile_api/get_datas?data_type=product_option_types
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=product_option_types")
    Single<BaseResponse<List<ProductOptionType>>> getProductOptionTypes(@Path("company_id") String cid,
                                                                        @Path("shop_id") String shopId,
                                                                        @Query("page") Integer page,
                                                                        @Query("per_page") Integer perPage,
                                                                        @Query("updated_at") String updatedDate);

    //    v1/companies/:COMPANY_ID/shops/:SHOP_ID/mobile_api/get_datas?data_type=product_option_type_values
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=product_option_type_values")
    Single<BaseResponse<List<ProductOptionTypeValue>>> getProductOptionTypeValues(@Path("company_id") String cid,
                                                                                  @Path("shop_id") String shopId,
                                                                                  @Query("page") Integer page,
                                                                                  @Query("per_page") Integer perPage,
                                                                                  @Query("updated_at") String updatedDate);

    //    v1/companies/:COMPANY_ID/shops/:SHOP_ID/mobile_api/get_datas?data_type=variants
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=variants")
    Single<BaseResponse<List<ProductVariant>>> getProductVariants(@Path("company_id") String cid,
                                                                  @Path("shop_id") String shopId,
                                                                  @Query("page") Integer page,
                                                                  @Query("per_page") Integer perPage,
                                                                  @Query("updated_at") String updatedDate);

    //    v1/companies/:COMPANY_ID/shops/:SHOP_ID/mobile_api/get_datas?data_type=variant_option_type_values
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=variant_option_type_values")
    Single<BaseResponse<List<ProductVariantOptionTypeValue>>> getProductVariantOptionTypes(@Path("company_id") String cid,
                                                                                          @Path("shop_id") String shopId,
                                                                                          @Query("page") Integer page,
                                                                                          @Query("per_page") Integer perPage,
                                                                                          @Query("updated_at") String updatedDate);

    //    v1/companies/:COMPANY_ID/shops/:SHOP_ID/mobile_api/get_datas?data_type=prices
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=prices")
    Single<BaseResponse<List<ProductPriceList>>> getProductPriceLists(@Path("company_id") String cid,
                                                                      @Path("shop_id") String shopId,
                                                                      @Query("page") Integer page,
                                                                      @Query("per_page") Integer perPage,
                                                                      @Query("updated_at") String updatedDate);

    //    v1/companies/:COMPANY_ID/shops/:SHOP_ID/mobile_api/get_datas?data_type=categories
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=categories")
    Single<BaseResponse<List<Category>>> getCategories(@Path("company_id") String cid,
                                                       @Path("shop_id") String shopId,
                                                       @Query("page") Integer page,
                                                       @Query("per_page") Integer perPage,
                                                       @Query("updated_at") String updatedDate);

    //    v1/companies/:COMPANY_ID/shops/:SHOP_ID/mobile_api/get_datas?data_type=tags
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=tags")
    Single<BaseResponse<List<Tag>>> getTags(@Path("company_id") String cid,
                                            @Path("shop_id") String shopId,
                                            @Query("page") Integer page,
                                            @Query("per_page") Integer perPage,
                                            @Query("updated_at") String updatedDate);

    //    v1/companies/:COMPANY_ID/shops/:SHOP_ID/mobile_api/get_datas?data_type=trade_points
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=trade_points")
    Single<BaseResponse<List<TradePoint>>> getTradePoints(@Path("company_id") String cid,
                                                          @Path("shop_id") String shopId,
                                                          @Query("page") Integer page,
                                                          @Query("per_page") Integer perPage,
                                                          @Query("updated_at") String updatedDate);

    //    v1/companies/:COMPANY_ID/shops/:SHOP_ID/mobile_api/get_datas?data_type=cashboxes
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=cashboxes")
    Single<BaseResponse<List<Cashbox>>> getCashboxes(@Path("company_id") String cid,
                                                     @Path("shop_id") String shopId,
                                                     @Query("page") Integer page,
                                                     @Query("per_page") Integer perPage,
                                                     @Query("updated_at") String updatedDate);

    //    v1/companies/:COMPANY_ID/shops/:SHOP_ID/mobile_api/get_datas?data_type=currencies
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=currencies")
    Single<BaseResponse<List<Currency>>> getCurrencies(@Path("company_id") String cid,
                                                       @Path("shop_id") String shopId,
                                                       @Query("page") Integer page,
                                                       @Query("per_page") Integer perPage,
                                                       @Query("updated_at") String updatedDate);

    //    v1/companies/:COMPANY_ID/shops/:SHOP_ID/mobile_api/get_datas?data_type=product_vendor_codes
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=product_vendor_codes")
    Single<BaseResponse<List<ProductVendorCode>>> getProductVendorCodes(@Path("company_id") String cid,
                                                                        @Path("shop_id") String shopId,
                                                                        @Query("page") Integer page,
                                                                        @Query("per_page") Integer perPage,
                                                                        @Query("updated_at") String updatedDate);

    //    v1/companies
    @GET("/v1/companies?")
    Single<BaseResponse<CompanyList>> getCompanies(@Query("page") Integer page,
                                                   @Query("per_page") Integer perPage,
                                                   @Query("updatedAt") String updatedDate);

}
