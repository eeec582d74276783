/*
 * Contract for the data behind the bill history list and detail screens. It has two remote queries
 * that return Singles wrapped in BaseResponse, and synchronous getters for the default currency,
 * cash receipt settings, company requisites and shop taxes.
 */
package com.lorletor.cashbox.ui.bill_history;

import com.lorletor.cashbox.base.BaseRepo;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.response_model.CashReceiptSettings;
import com.lorletor.cashbox.data.response_model.CompanyRequisite;
import com.lorletor.cashbox.data.response_model.ShopTax;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.ui.bill_history.model.BillHistoryResult;
import com.lorletor.cashbox.ui.bill_history_detail.model.OrderDetailWrapper;

import io.reactivex.Single;

import java.util.List;

public interface IBillHistoryRepo extends BaseRepo {


    /**
     * Fetches the orders of one shop and trade point for the period between dateFrom and dateTo,
     * both passed as strings.
     */
    Single<BaseResponse<BillHistoryResult>> getBillHistory(String companyId, String shopId,
        String tradePointId, String dateFrom, String dateTo);

    Single<BaseResponse<OrderDetailWrapper>> getBillDetail(String companyId, String shopId,
        String orderId, String tradePointId);

    UIShopCurrencyDetail getDefaultCurrency(String shopId);

    CashReceiptSettings getCashReceiptSettings();

    CompanyRequisite getRequisites();

    List<ShopTax> getShopTaxes();


}
