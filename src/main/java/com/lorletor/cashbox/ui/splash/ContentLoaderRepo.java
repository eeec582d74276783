/*
 * Builds a cold Flowable that, each time it is subscribed, may first wipe the local database (at
 * most once per repository instance). It then fetches the account info synchronously and saves its
 * user. After that it runs 34 data loaders in a fixed order, all sharing the same DataManager.
 * Each loader that succeeds pushes its progress value downstream; the first failure is sent as
 * onError and stops the sequence, and onComplete comes only after every step succeeds. Since the
 * Retrofit call and the loaders run inline, all of this work happens on the thread that
 * subscribes. isSetupFinished only asks the AuthController.
 */
package com.lorletor.cashbox.ui.splash;

import com.lorletor.cashbox.AuthController;
import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.loaders.assistant.AssistantsLoader;
import com.lorletor.cashbox.data.loaders.barcode.BarCodeLoader;
import com.lorletor.cashbox.data.loaders.cash_receipt.CashReceiptSettingsLoader;
import com.lorletor.cashbox.data.loaders.cashbox.CashboxLoader;
import com.lorletor.cashbox.data.loaders.category.CategoryLoader;
import com.lorletor.cashbox.data.loaders.company.CompanyLoader;
import com.lorletor.cashbox.data.loaders.company_info.CompanyRequisiteLoader;
import com.lorletor.cashbox.data.loaders.currency.CurrencyLoader;
import com.lorletor.cashbox.data.loaders.favorites.FavoritesLoader;
import com.lorletor.cashbox.data.loaders.invoice.InvoiceLoader;
import com.lorletor.cashbox.data.loaders.invoice_product.InvoiceProductLoader;
import com.lorletor.cashbox.data.loaders.option_type.OptionTypeLoader;
import com.lorletor.cashbox.data.loaders.option_type_value.OptionTypeValueLoader;
import com.lorletor.cashbox.data.loaders.pay_type.PayTypeLoader;
import com.lorletor.cashbox.data.loaders.price_roundings.PriceRoundingsLoader;
import com.lorletor.cashbox.data.loaders.product.ProductLoader;
import com.lorletor.cashbox.data.loaders.product_option_type.ProductOptionTypeLoader;
import com.lorletor.cashbox.data.loaders.product_option_type_value.ProductOptionTypeValueLoader;
import com.lorletor.cashbox.data.loaders.product_pack.ProductPackLoader;
import com.lorletor.cashbox.data.loaders.product_price_list.ProductPriceListLoader;
import com.lorletor.cashbox.data.loaders.product_variant.ProductVariantLoader;
import com.lorletor.cashbox.data.loaders.product_variant_option_type_value.ProductVariantOptionTypeValueLoader;
import com.lorletor.cashbox.data.loaders.product_vendor_code.ProductVendorCodeLoader;
import com.lorletor.cashbox.data.loaders.shop.ShopLoader;
import com.lorletor.cashbox.data.loaders.shop_currency.ShopCurrencyLoader;
import com.lorletor.cashbox.data.loaders.shop_currency_rates.ShopCurrencyRateLoader;
import com.lorletor.cashbox.data.loaders.shop_pay_type.ShopPayTypeLoader;
import com.lorletor.cashbox.data.loaders.shop_tax.ShopTaxLoader;
import com.lorletor.cashbox.data.loaders.shop_unit.ShopUnitLoader;
import com.lorletor.cashbox.data.loaders.stock.StockLoader;
import com.lorletor.cashbox.data.loaders.tag.TagLoader;
import com.lorletor.cashbox.data.loaders.tagging.TaggingLoader;
import com.lorletor.cashbox.data.loaders.trade_point.TradePointLoader;
import com.lorletor.cashbox.data.loaders.unit.UnitLoader;
import com.lorletor.cashbox.data.response_model.UserInfo;
import com.lorletor.cashbox.utils.LogManager;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Apart from the database-clear flag, it keeps no state between downloads, so each subscription
 * repeats the whole sequence from the account call onward.
 */
public class ContentLoaderRepo {
    private static final String TAG = ContentLoaderRepo.class.getSimpleName();
    // dependencies
    private AuthController mAuthController;
    /**
     * Supplies the local store that can be cleared, the download API used for account info, and
     * the AuthController that stores the user; every loader is built from it.
     */
    private DataManager mDataManager;

    // internal variables
    private boolean mIsCleared;

    /**
     * mIsCleared starts false, so only the first downloadData(true) on this instance clears the
     * database; later calls with true skip the clear.
     */
    public ContentLoaderRepo(DataManager dataManager,
                             AuthController authController) {
        LogManager.printLog(TAG, "init");
        mDataManager = dataManager;
        mAuthController = authController;
        mIsCleared = false;
    }

    /**
     * Returns a Flowable of progress values, and nothing runs until it is subscribed. With clearDb
     * false the existing database is kept. For example, a fully successful run emits 34 values,
     * one per loader, and then completes.
     */
    public Flowable<Integer> downloadData(boolean clearDb) {
        // BUFFER queues every progress value when the subscriber requests items more slowly than
        // the loaders emit them, so no value is dropped.
        return Flowable.create(emitter -> {
            // Because the flag is set here, a second subscription on this instance with clearDb
            // true downloads without clearing again.
            if (clearDb && !mIsCleared) {
                LogManager.printLog(TAG, "db cleared");
                mIsCleared = true;
                mDataManager.getLocalStore().clearDb();
            }

            // load user info and save it
            Call<BaseResponse<UserInfo>> userCall = mDataManager.getDownloadStore().getApi().getAccountInfo();
            // execute() is a blocking Retrofit call, so the account request finishes before the
            // first loader starts.
            try {
                Response<BaseResponse<UserInfo>> userInfoRes = userCall.execute();
                BaseResponse<UserInfo> userInfoBaseRes = userInfoRes.body();
                // A missing body and a body with no data both count as failure, so the loaders run
                // only after a user has been saved.
                if (userInfoBaseRes == null || userInfoBaseRes.data == null) {
                    // Uses the server's error text when there is one; reading errorBody().string()
                    // can itself throw IOException, and the catch below then reports that instead.
                    if (userInfoRes.errorBody() != null) {
                        emitter.onError(new BaseDataLoader.BaseApiError(userInfoRes.errorBody().string()));
                    } else {
                        // With neither a usable body nor an error body, the failure is reported as
                        // a NoDataError with code 1.
                        emitter.onError(new BaseDataLoader.NoDataError(1, "No data"));
                    }
                    return;
                } else {
                    // The user is saved through the AuthController that the DataManager provides.
                    mDataManager.getAuthController().saveUser(userInfoBaseRes.data.user);
                }
            } catch (IOException error) {
                // A network or stream failure is logged and passed downstream as the raw
                // IOException, which ends the download before any loader runs.
                LogManager.printLog(TAG, error.getMessage());
                emitter.onError(error);
                return;
            }

            // load company
            BaseDataLoader.LoadResult result;
            // Each loader is a new instance built from the shared DataManager and runs
            // synchronously; its result carries a success flag, a progress value and, on failure,
            // the error to pass on.
            result = new CompanyLoader(mDataManager).load();
            // Every step below follows this pattern: on success it emits progress and moves on,
            // and on failure it emits the error and returns, skipping later loaders and
            // onComplete. For example, if ShopLoader fails, the subscriber has seen one value
            // (from CompanyLoader) and then the error.
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load shop
            result = new ShopLoader(mDataManager).load();
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load stock
            result = new StockLoader(mDataManager).load();
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load trade point
            result = new TradePointLoader(mDataManager).load();
            // Trade point is the fourth step and runs only after company, shop and stock have all
            // succeeded.
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load favorites
            result = new FavoritesLoader(mDataManager).load();
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load option type
            result = new OptionTypeLoader(mDataManager).load();
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load option type values
            result = new OptionTypeValueLoader(mDataManager).load();
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load category
            result = new CategoryLoader(mDataManager).load();
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load product
            result = new ProductLoader(mDataManager).load();
            // Products are the ninth step, reached after company, shop, stock, trade point,
            // favorites, option types, option type values and categories have all succeeded.
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load product option types
            result = new ProductOptionTypeLoader(mDataManager).load();
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load product option type values
            result = new ProductOptionTypeValueLoader(mDataManager).load();
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load product vendor codes
            result = new ProductVendorCodeLoader(mDataManager).load();
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load product price list
            result = new ProductPriceListLoader(mDataManager).load();
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load product packs
            result = new ProductPackLoader(mDataManager).load();
            // Product packs are the fourteenth step, after the product price list; a failure here
            // means bar codes, variants and every later step are never requested in this run.
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load bar codes
            result = new BarCodeLoader(mDataManager).load();
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load variants
            result = new ProductVariantLoader(mDataManager).load();
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load variant option type values
            result = new ProductVariantOptionTypeValueLoader(mDataManager).load();
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load product tags
            result = new TagLoader(mDataManager).load();
            // Tags are step 18, and taggings follow right after as step 19.
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load product taggings
            result = new TaggingLoader(mDataManager).load();
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load currencies
            result = new CurrencyLoader(mDataManager).load();
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load shop currencies
            result = new ShopCurrencyLoader(mDataManager).load();
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load shop currency rates
            result = new ShopCurrencyRateLoader(mDataManager).load();
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load units
            result = new UnitLoader(mDataManager).load();
            // Units are step 23 and come after the three currency steps; shop units follow right
            // after.
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load shop units
            result = new ShopUnitLoader(mDataManager).load();
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load pay types
            result = new PayTypeLoader(mDataManager).load();
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load shop pay types
            result = new ShopPayTypeLoader(mDataManager).load();
            // Shop pay types are step 26, directly after the general pay types.
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load shop taxes
            result = new ShopTaxLoader(mDataManager).load();
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load invoices
            result = new InvoiceLoader(mDataManager).load();
            // Invoices are step 28 and invoice products follow as step 29, so a failure here means
            // no invoice products are loaded in this run.
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load invoice products
            result = new InvoiceProductLoader(mDataManager).load();
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load cashbox
            result = new CashboxLoader(mDataManager).load();
            // The cashbox is step 30, after both invoice steps.
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load price rounding config
            result = new PriceRoundingsLoader(mDataManager).load();
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load cash receipt settings
            result = new CashReceiptSettingsLoader(mDataManager).load();
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load assistants
            result = new AssistantsLoader(mDataManager).load();
            // Assistants are step 33, one before the final loader.
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // load requisite
            result = new CompanyRequisiteLoader(mDataManager).load();
            // Company requisites are the last of the 34 loaders, so their success value is the
            // final onNext before completion.
            if (result.isSuccess)
                emitter.onNext(result.progress);
            else {
                emitter.onError(result.error);
                return;
            }

            // Reached only when the account fetch and all 34 loaders have succeeded.
            emitter.onComplete();
        }, BackpressureStrategy.BUFFER);

    }

    /**
     * Delegates to the AuthController passed to the constructor; it does not depend on whether a
     * download has run on this repository.
     */
    public boolean isSetupFinished() {
        return mAuthController.isSetupFinished();
    }
}
