/*
 * Declares the data access the debt-bill screens need. Paged debt-bill lists, one bill's detail
 * and paying a debt return RxJava Singles that wrap a BaseResponse. Shop taxes, payment types,
 * currencies, requisites and receipt settings come back directly from synchronous calls.
 */
package com.lorletor.cashbox.ui.debt_bills;

import com.lorletor.cashbox.base.BaseRepo;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.response_model.CashReceiptSettings;
import com.lorletor.cashbox.data.response_model.CompanyRequisite;
import com.lorletor.cashbox.data.response_model.ShopTax;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.model.UIShopPayType;
import com.lorletor.cashbox.ui.debt_bill_pay.model.DebtBillDetailResult;
import com.lorletor.cashbox.ui.debt_bill_pay.model.DebtPayOrderResult;
import com.lorletor.cashbox.ui.debt_bill_pay.model.PayDebtOrder;
import com.lorletor.cashbox.ui.debt_bills.model.DebtBillResult;

import io.reactivex.Single;

import java.util.List;

public interface IDebtBillsRepo extends BaseRepo {

    /**
     * The page number is passed on as given; the returned DebtBillResult carries the current page,
     * page size and total page count for fetching further pages.
     */
    Single<BaseResponse<DebtBillResult>> getDebtBills(int page);

    Single<BaseResponse<DebtBillDetailResult>> getDebtBillDetail(final String receiptId);

    List<ShopTax> getAllShopTaxes();

    List<UIShopPayType> getShopPaymentTypes();

    List<UIShopCurrencyDetail> getShopCurrencies();

    UIShopCurrencyDetail getDefaultShopCurrency();

    CompanyRequisite getRequisites();

    CashReceiptSettings getCashReceiptSettings();

    public Single<BaseResponse<DebtPayOrderResult>> payDebtBill(PayDebtOrder order);
}
