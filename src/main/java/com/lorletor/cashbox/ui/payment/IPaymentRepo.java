/*
 * Data contract for the payment screen. It offers synchronous reads of shop currencies, pay types,
 * taxes, cart products, assistants, company requisites, receipt settings and the cart total.
 * Creating and paying an order are asynchronous and return RxJava Singles that deliver the server
 * result.
 */
package com.lorletor.cashbox.ui.payment;

import com.lorletor.cashbox.base.BaseRepo;
import com.lorletor.cashbox.data.response_model.Assistant;
import com.lorletor.cashbox.data.response_model.CashReceiptSettings;
import com.lorletor.cashbox.data.response_model.CompanyRequisite;
import com.lorletor.cashbox.data.response_model.ShopTax;
import com.lorletor.cashbox.model.UIProduct;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.model.UIShopPayType;
import com.lorletor.cashbox.ui.payment.model.CreateOrder;
import com.lorletor.cashbox.ui.payment.model.CreateOrderResult;
import com.lorletor.cashbox.ui.payment.model.PayOrder;
import com.lorletor.cashbox.ui.payment.model.PayOrderResult;

import io.reactivex.Single;

import java.util.List;

public interface IPaymentRepo extends BaseRepo {
    List<UIShopCurrencyDetail> getShopCurrencies();

    List<UIShopPayType> getShopPayTypes();

    List<ShopTax> getAllShopTaxes();

    List<UIProduct> getProducts();

    List<Assistant> getAssistants();

    CompanyRequisite getCompanyRequisites();

    /**
     * Total of the current cart, computed from the products rather than stored.
     */
    double calculatePrice();

    CashReceiptSettings getCashReceiptSettings();

    /**
     * Order creation and payment come back as a Single, so the result or error arrives through
     * subscription.
     */
    Single<CreateOrderResult> createReceipt(CreateOrder createOrder);

    Single<PayOrderResult> payReceipt(PayOrder payOrder);
}
