/*
 * Declares what the returns flow reads and sends. Two calls take a base URL and session token and
 * emit one Bill: one finds a bill by its number and the other submits a ReturnOrder. Synchronous
 * getters supply the shop currency, payment types, a unit by id, taxes, receipt settings and
 * company requisites.
 */
package com.lorletor.cashbox.ui.returns;

import com.lorletor.cashbox.base.BaseRepo;
import com.lorletor.cashbox.data.response_model.CashReceiptSettings;
import com.lorletor.cashbox.data.response_model.CompanyRequisite;
import com.lorletor.cashbox.data.response_model.ShopTax;
import com.lorletor.cashbox.data.response_model.Unit;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.model.UIShopPayType;
import com.lorletor.cashbox.ui.returns.model.Bill;
import com.lorletor.cashbox.ui.returns.model.ReturnOrder;

import io.reactivex.Single;

import java.util.List;

public interface IReturnsRepo extends BaseRepo {

    Single<Bill> findBill(String baseUrl, String sessionToken, String billNumber);

    UIShopCurrencyDetail getShopCurrency();

    List<UIShopPayType> getPaymentTypes();

    Unit getUnit(String unitId);

    List<ShopTax> getShopTaxes();

    CashReceiptSettings getCashReceiptSettings();

    CompanyRequisite getCompanyRequisites();

    Single<Bill> returnBill(String baseUrl, String sessionToken, ReturnOrder returnOrder);

}
