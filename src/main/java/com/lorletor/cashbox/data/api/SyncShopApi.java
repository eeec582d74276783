/*
 * Declares, as Retrofit request methods, the HTTP calls that read account, company, shop and
 * per-shop catalogue and settings data from a remote API, and that add and remove favorite
 * products. Most per-shop reads go to one get_datas endpoint and differ only in the fixed
 * data_type value written into the annotation string, so that string and the response model type
 * are all that tell them apart. Those reads share a paging trio of page, per_page and updated_at,
 * and all but two of them also send a trade point id. Every method wraps its payload in
 * BaseResponse and returns a Call that sends nothing until the caller executes or enqueues it. The
 * interface holds no state and imposes no call order of its own.
 */
package com.lorletor.cashbox.data.api;

import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.request_model.AddFavoriteProduct;
import com.lorletor.cashbox.data.response_model.Assistant;
import com.lorletor.cashbox.data.response_model.CashReceiptSettings;
import com.lorletor.cashbox.data.response_model.Cashbox;
import com.lorletor.cashbox.data.response_model.Category;
import com.lorletor.cashbox.data.response_model.CompanyList;
import com.lorletor.cashbox.data.response_model.CompanyRequisite;
import com.lorletor.cashbox.data.response_model.Currency;
import com.lorletor.cashbox.data.response_model.FavoritesList;
import com.lorletor.cashbox.data.response_model.Invoice;
import com.lorletor.cashbox.data.response_model.InvoiceProduct;
import com.lorletor.cashbox.data.response_model.OptionType;
import com.lorletor.cashbox.data.response_model.OptionTypeValue;
import com.lorletor.cashbox.data.response_model.PayType;
import com.lorletor.cashbox.data.response_model.PriceRounding;
import com.lorletor.cashbox.data.response_model.Product;
import com.lorletor.cashbox.data.response_model.ProductBarcode;
import com.lorletor.cashbox.data.response_model.ProductOptionType;
import com.lorletor.cashbox.data.response_model.ProductOptionTypeValue;
import com.lorletor.cashbox.data.response_model.ProductPack;
import com.lorletor.cashbox.data.response_model.ProductPriceList;
import com.lorletor.cashbox.data.response_model.ProductVariant;
import com.lorletor.cashbox.data.response_model.ProductVariantOptionTypeValue;
import com.lorletor.cashbox.data.response_model.ProductVendorCode;
import com.lorletor.cashbox.data.response_model.ShopCurrency;
import com.lorletor.cashbox.data.response_model.ShopCurrencyRate;
import com.lorletor.cashbox.data.response_model.ShopList;
import com.lorletor.cashbox.data.response_model.ShopPayType;
import com.lorletor.cashbox.data.response_model.ShopTax;
import com.lorletor.cashbox.data.response_model.ShopUnit;
import com.lorletor.cashbox.data.response_model.Stock;
import com.lorletor.cashbox.data.response_model.Tag;
import com.lorletor.cashbox.data.response_model.Tagging;
import com.lorletor.cashbox.data.response_model.TradePoint;
import com.lorletor.cashbox.data.response_model.Unit;
import com.lorletor.cashbox.data.response_model.UserInfo;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit builds the implementation at runtime from these annotations. Each path starts with a
 * slash, so it resolves against the host of the configured base URL, and any path segment in that
 * base URL is dropped.
 */
public interface SyncShopApi {

    /**
     * Takes no arguments, so which account is returned depends only on what the configured HTTP
     * client sends with the request beyond this path.
     */
    @GET("/v1/member/edit")
    Call<BaseResponse<UserInfo>> getAccountInfo();

    /**
     * Retrofit leaves out any query parameter whose argument is null. Passing null for page,
     * perPage or updatedAt sends the request without that key at all, rather than an empty value.
     */
    @GET("/v1/companies")
    Call<BaseResponse<CompanyList>> getCompanies(
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * Takes no paging or updated_at arguments. Retrofit URL-encodes companyId before it replaces
     * the {company_id} segment.
     */
    @GET("/v1/companies/{company_id}/shops")
    Call<BaseResponse<ShopList>> getShops(
            @Path("company_id") String companyId);

    /**
     * One of the two get_datas reads that send no trade_point_id. The fixed data_type stays first
     * in the URL and Retrofit appends the non-null arguments after it, so page 2, perPage 50 and a
     * null updatedAt give ...get_datas?data_type=trade_points&page=2&per_page=50.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=trade_points")
    Call<BaseResponse<List<TradePoint>>> getTradePoints(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * The dataset requested is requisites_for_mobile, and each element of the result list is a
     * CompanyRequisite.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=requisites_for_mobile")
    Call<BaseResponse<List<CompanyRequisite>>> getCompanyRequistes(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * A null trade_point_id is dropped like the paging arguments, so a call with only page set
     * sends data_type and page alone.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=categories")
    Call<BaseResponse<List<Category>>> getCategories(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * updatedAt goes out as the raw string it is given, with no date conversion here, so its
     * format must match what the server accepts.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=products")
    Call<BaseResponse<List<Product>>> getProducts(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * The units dataset is separate from shop_units below. Only the data_type string in the
     * annotation selects between them, so editing it changes which records a caller receives.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=units")
    Call<BaseResponse<List<Unit>>> getUnits(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * Returns ShopUnit records for data_type=shop_units, paged and filtered the same way as
     * getUnits.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=shop_units")
    Call<BaseResponse<List<ShopUnit>>> getShopUnits(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * Returns Currency records. Shop currencies and their rates come from separate calls further
     * down, each with its own paging.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=currencies")
    Call<BaseResponse<List<Currency>>> getCurrencies(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * The shop_assistants dataset, returned as Assistant objects.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=shop_assistants")
    Call<BaseResponse<List<Assistant>>> getShopAssistants(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * Favorites come from a dedicated favorite_products resource rather than get_datas. There are
     * no paging or trade point arguments, and the payload is a FavoritesList model instead of a
     * bare list.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/favorite_products")
    Call<BaseResponse<FavoritesList>> getFavorites(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id);

    /**
     * Same path as getFavorites but sent as a POST. The converter registered on the Retrofit
     * instance serializes the AddFavoriteProduct body. The payload is typed as Object, so callers
     * can only inspect the BaseResponse wrapper, not a typed result.
     */
    @POST("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/favorite_products")
    Call<BaseResponse<Object>> addToFavorites(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Body AddFavoriteProduct body);

    /**
     * The favorite_id argument fills the {id} segment, because Retrofit matches the name in the
     * Path annotation, not the Java parameter name. Deleting favorite 17 therefore targets
     * .../favorite_products/17.
     */
    @DELETE("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/favorite_products/{id}")
    Call<BaseResponse<Object>> deleteFromFavorites(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Path("id") String favorite_id);

    /**
     * Invoice products are fetched independently of getInvoices. Nothing in these signatures links
     * one result to the other.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=invoice_products")
    Call<BaseResponse<List<InvoiceProduct>>> getInvoiceProducts(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * The invoices dataset, paged and filtered by trade point like the other get_datas reads.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=invoices")
    Call<BaseResponse<List<Invoice>>> getInvoices(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * The second read without trade_point_id, so it takes five arguments instead of six. Code
     * copied from a neighbouring call must drop that argument, since the remaining Integer and
     * String arguments bind to these annotations by position.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=stocks")
    Call<BaseResponse<List<Stock>>> getStocks(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * Currency rates come as ShopCurrencyRate records under data_type=shop_currency_rates.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=shop_currency_rates")
    Call<BaseResponse<List<ShopCurrencyRate>>> getShopCurrencyRates(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * Shop currency records come as ShopCurrency under data_type=shop_currencies, distinct from
     * the currencies dataset read by getCurrencies.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=shop_currencies")
    Call<BaseResponse<List<ShopCurrency>>> getShopCurrencies(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * The data_type sent is taxes, and each element is a ShopTax.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=taxes")
    Call<BaseResponse<List<ShopTax>>> getShopTaxes(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * Returns a list of CashReceiptSettings despite the singular method name, so callers must
     * handle an empty list or several entries.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=cash_receipt_settings")
    Call<BaseResponse<List<CashReceiptSettings>>> getCashReceipt(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * The cashboxes dataset, returned as Cashbox objects.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=cashboxes")
    Call<BaseResponse<List<Cashbox>>> getCashboxes(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * Tags and taggings are separate datasets, read by this call and the next with identical
     * parameters.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=tags")
    Call<BaseResponse<List<Tag>>> getTags(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * Tagging records come under data_type=taggings, paged like the tags above.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=taggings")
    Call<BaseResponse<List<Tagging>>> getTaggings(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * Returns a list of PriceRounding entries for data_type=price_roundings.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=price_roundings")
    Call<BaseResponse<List<PriceRounding>>> getPriceRounding(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * The dataset requested is prices, and each element is a ProductPriceList.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=prices")
    Call<BaseResponse<List<ProductPriceList>>> getProductPriceLists(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * Product packs under data_type=product_packs, returned as ProductPack objects.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=product_packs")
    Call<BaseResponse<List<ProductPack>>> getProductPacks(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * The variants dataset, returned as ProductVariant objects.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=variants")
    Call<BaseResponse<List<ProductVariant>>> getProductVariants(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * The dataset requested is variant_option_type_values, and each element is a
     * ProductVariantOptionTypeValue.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=variant_option_type_values")
    Call<BaseResponse<List<ProductVariantOptionTypeValue>>> getProductVariantOptionTypes(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * Barcodes come as ProductBarcode records under data_type=product_barcodes.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=product_barcodes")
    Call<BaseResponse<List<ProductBarcode>>> getProductBarCodes(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * pay_types and shop_pay_types are separate datasets with separate models (PayType here,
     * ShopPayType in the next call).
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=pay_types")
    Call<BaseResponse<List<PayType>>> getPayTypes(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * The shop_pay_types dataset, with the same six parameters as getPayTypes.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=shop_pay_types")
    Call<BaseResponse<List<ShopPayType>>> getShopPayTypes(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * Vendor codes come as ProductVendorCode records under data_type=product_vendor_codes.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=product_vendor_codes")
    Call<BaseResponse<List<ProductVendorCode>>> getProductVendorCodes(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * The option_type_values dataset. The product-level option types and values are requested by
     * separate calls below.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=option_type_values")
    Call<BaseResponse<List<OptionTypeValue>>> getOptionTypeValues(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * The option_types dataset, returned as OptionType objects.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=option_types")
    Call<BaseResponse<List<OptionType>>> getOptionTypes(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * The product_option_type_values dataset, returned as ProductOptionTypeValue objects.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=product_option_type_values")
    Call<BaseResponse<List<ProductOptionTypeValue>>> getProductOptionTypeValues(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);

    /**
     * The product_option_types dataset, returned as ProductOptionType objects, with the same
     * paging and trade point filter as the rest of the get_datas reads.
     */
    @GET("/v1/companies/{company_id}/shops/{shop_id}/mobile_api/get_datas?data_type=product_option_types")
    Call<BaseResponse<List<ProductOptionType>>> getProductOptionTypes(
            @Path("company_id") String companyId,
            @Path("shop_id") String shop_id,
            @Query("trade_point_id") String trade_point_id,
            @Query("page") Integer page,
            @Query("per_page") Integer perPage,
            @Query("updated_at") String updatedAt);


}
