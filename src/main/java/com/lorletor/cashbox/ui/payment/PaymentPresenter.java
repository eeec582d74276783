/*
 * Drives a point-of-sale payment screen: it keeps the payments the user enters, redraws a row list
 * (a total row, one row per payment, and a left-to-pay or change row) and decides whether the
 * basket total is covered. Finishing a sale runs doFinishPayment, then an optional assistant
 * choice, then createOrder. In offline mode createOrder stores the order and payments through
 * OfflineManager and builds the receipt locally. Otherwise it sends a create request and, once
 * that succeeds, a pay request whose result becomes PrintData. The amount due comes from the
 * repository unless calculation data set by updateCalculations is valid, in which case its to-pay
 * amount is used instead.
 */
package com.lorletor.cashbox.ui.payment;

import com.lorletor.cashbox.AuthController;
import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BasePresenter;
import com.lorletor.cashbox.base.RxSchedulers;
import com.lorletor.cashbox.data.offline.OfflineManager;
import com.lorletor.cashbox.data.response_model.Assistant;
import com.lorletor.cashbox.data.response_model.ShopTax;
import com.lorletor.cashbox.model.UIPaymentVariant;
import com.lorletor.cashbox.model.UIProduct;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.model.UIShopPayType;
import com.lorletor.cashbox.printer.model.PaymentItem;
import com.lorletor.cashbox.printer.model.PrintData;
import com.lorletor.cashbox.printer.model.ProductItem;
import com.lorletor.cashbox.ui.clients.client_list.model.Client;
import com.lorletor.cashbox.ui.clients.client_list.model.LoyaltyCard;
import com.lorletor.cashbox.ui.payment.model.CreateOrder;
import com.lorletor.cashbox.ui.payment.model.CreateOrderResult;
import com.lorletor.cashbox.ui.payment.model.PayOrder;
import com.lorletor.cashbox.ui.payment.model.PayOrderResult;
import com.lorletor.cashbox.utils.CalculationUtils;
import com.lorletor.cashbox.utils.DateUtils;
import com.lorletor.cashbox.utils.ErrorUtils;
import com.lorletor.cashbox.utils.LogManager;
import com.lorletor.cashbox.websocket.marketing.model.Data;
import com.lorletor.cashbox.websocket.marketing.model.PayType;

import io.reactivex.observers.DisposableSingleObserver;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class PaymentPresenter extends BasePresenter {
    private static final String TAG = "PaymentPresenter";
    private IPaymentRepo mRepo;
    private ViewContract mViewContract;
    private AuthController mAuthController;
    private OfflineManager mOfflineManager;
    /**
     * Replaced wholesale by onAddPaymentClick with the repository's lists; filterPayTypes reads
     * mPayTypes to build the picker list.
     */
    private List<UIShopPayType> mPayTypes;
    private List<UIShopCurrencyDetail> mCurrencies;
    /**
     * Payments in the order they were entered; the same list feeds the pay request, the offline
     * entry, the receipt and the paid total.
     */
    private List<UIPaymentVariant> mPaymentVariants;
    private List<Assistant> mAssistants;
    /**
     * First currency flagged isDefault, or null until onAddPaymentClick or onPaymentInfoClick
     * finds one; its symbol is read for the info dialog and for receipt change rows.
     */
    private UIShopCurrencyDetail mDefaultCurrency;
    private LoyaltyCard mLoyaltyCard;
    private Client mClient;
    /**
     * Cached amount due, set at construction and by updateCalculations; onStart and the second
     * check in onFinishPaymentClick read this cached value, while addPayment and getLeftAmount
     * recompute it.
     */
    private double mAmount;
    /**
     * Non-null once the create request succeeded, so a later createOrder call goes straight to
     * payOrder and the server order is reused rather than created again.
     */
    private CreateOrderResult mCreateOrderResult;
    private PrintData mPrintData;
    private String mReportNumber;
    /**
     * Three-decimal formatter used for product quantities; the two-decimal one below is used for
     * money.
     */
    private DecimalFormat mAmountFormatter;
    private DecimalFormat mTotalFormatter;
    /**
     * Calculation data from the marketing socket; when non-null and valid it replaces the total,
     * narrows the pay types and lets the loyalty card percent apply.
     */
    private Data mCalculationData;

    /**
     * Callbacks the presenter pushes results to; those fired from request observers run on the
     * main-thread scheduler.
     */
    public interface ViewContract {

        void showPayments(List<UIPaymentVariant> payments);

        void showNoPaymentError(double sum);

        void showPaymentTypes(List<UIShopPayType> types, List<UIShopCurrencyDetail> currencies);

        void showPaymentInfo(String currency, double totalCost, double discount, double vat, double totalPays);

        void showCreateReceiptLoading(boolean isShow);

        void showCreateReceiptSuccess();

        void showCreateReceiptError(ApiError apiError);

        void showReceiptPayLoading(boolean isShow);

        void showReceiptPaySuccess(PrintData printData, PayOrderResult result);

        void showReceiptPayError(ApiError apiError);

        void showClientsPage();

        void showClientInfo(Client client, LoyaltyCard card);

        void checkOfdAvailability();

        void showAssistantsList(List<Assistant> assistants);
    }

    public PaymentPresenter(RxSchedulers rxSchedulers,
                            IPaymentRepo repo,
                            AuthController auth,
                            OfflineManager offlineManager,
                            ViewContract iView) {
        super(rxSchedulers);
        LogManager.printLog(TAG, "init");
        mRepo = repo;
        mViewContract = iView;
        mAuthController = auth;
        mOfflineManager = offlineManager;
        mPayTypes = new ArrayList<>();
        mCurrencies = new ArrayList<>();
        mPaymentVariants = new ArrayList<>();
        mAssistants = new ArrayList<>();
        mDefaultCurrency = null;
        // mCalculationData is still null here, so this is always the repository's calculatePrice
        // result.
        mAmount = calculateTotalAmount();
        // US symbols with '.' as separator make formatted output parseable by Double.parseDouble
        // and BigDecimal whatever the device locale is; for example 12.5 becomes "12.50" and
        // parses back to 12.5.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setDecimalSeparator('.');
        mAmountFormatter = new DecimalFormat("0.000", symbols);
        mTotalFormatter = new DecimalFormat("0.00", symbols);
    }

    @Override
    public void onAttach() {
        LogManager.printLog(TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        LogManager.printLog(TAG, "onDetach");
        // Tasks registered through addTask are handed to cancelTasks here when the view goes away.
        cancelTasks();
    }

    /**
     * Shows only the total row built from the cached mAmount; the symbol is empty while no default
     * currency has been found yet.
     */
    public void onStart() {
        List<UIPaymentVariant> varians = new ArrayList<>();
        UIPaymentVariant variant = new UIPaymentVariant();
        variant.amount = mAmount;
        variant.type = 1; // total row
        variant.currencySymbol = mDefaultCurrency != null ? mDefaultCurrency.symbol : "";
        varians.add(variant);
        mViewContract.showPayments(varians);
    }

    /**
     * Reloads pay types and currencies and picks the first currency marked default. Returns true
     * while a positive remainder exists after rounding to cents.
     */
    public boolean onAddPaymentClick() {
        // Clearing touches only the old lists; the fields are then pointed at whatever the
        // repository returns.
        mPayTypes.clear();
        mCurrencies.clear();
        mPayTypes = mRepo.getShopPayTypes();
        mCurrencies = mRepo.getShopCurrencies();

        // When no currency is flagged default, mDefaultCurrency keeps its previous value.
        for (UIShopCurrencyDetail currency : mCurrencies) {
            if (currency.isDefault) {
                mDefaultCurrency = currency;
                break;
            }
        }

        // The remainder is rounded to cents before the comparison, so a leftover of 0.004 formats
        // as "0.00", parses to 0 and counts as paid; getLeftAmount recomputes the total rather
        // than using mAmount.
        return Double.parseDouble(mTotalFormatter.format(getLeftAmount())) > 0;
    }

    /**
     * The total argument is computed before the loop, while discount and vat are still zero, so it
     * always equals totalCost; the loop then sums VAT and discount per basket product.
     */
    public void onPaymentInfoClick() {
        double totalCost = calculateTotalAmount();
        double discount = 0;
        double vat = 0;
        double total = totalCost + discount - vat;

        // The symbol read at the end needs a currency flagged default to exist by this point.
        if (mDefaultCurrency == null) {
            for (UIShopCurrencyDetail currency : mRepo.getShopCurrencies()) {
                if (currency.isDefault) {
                    mDefaultCurrency = currency;
                    break;
                }
            }
        }

        List<ShopTax> taxes = mRepo.getAllShopTaxes();
        discount = 0;
        vat = 0;
        for (UIProduct product : mRepo.getProducts()) {
            ShopTax tax = findShopTax(product.shopTaxId, taxes);
            // A product whose tax id has no match gets a rate of 0.
            vat = vat + CalculationUtils.calculateVAT(product.price, product.addedToBasket, tax != null ? tax.value : 0);
            double loyaltyPercent = 0;
            // The loyalty percent applies only when valid calculation data and a loyalty card are
            // both present; otherwise each product's discount is computed with 0.
            if (mCalculationData != null && mCalculationData.isValid() && mLoyaltyCard != null) {
                loyaltyPercent = mLoyaltyCard.loyaltyPercent;
            }
            discount = discount + CalculationUtils.calculateDiscount(product.price, product.addedToBasket, loyaltyPercent);
        }

        mViewContract.showPaymentInfo(mDefaultCurrency.symbol, totalCost, discount, vat, total);
    }

    /**
     * Linear scan returning the first tax whose id equals shopTaxId, or null when none matches; a
     * null shopTaxId never matches, because equals(null) is false.
     */
    private ShopTax findShopTax(String shopTaxId, List<ShopTax> taxes) {
        for (ShopTax tax : taxes) {
            if (tax.id.equals(shopTaxId)) {
                return tax;
            }
        }

        return null;
    }

    /**
     * When a positive remainder is left after rounding, the pay-type picker opens instead of
     * finishing. The call also reloads pay types, currencies and the default currency as a side
     * effect.
     */
    public void onFinishPaymentClick() {
        if (onAddPaymentClick()) {
            mViewContract.showPaymentTypes(filterPayTypes(), mCurrencies);
            return;
        }

        // Past the first check, the cached mAmount is compared to what was paid; a positive
        // cent-rounded gap is reported, and otherwise the view is asked to check OFD availability.
        double leftAmount = mAmount - calculateTotalAmountPayed();
        double leftAmountRounded = Double.parseDouble(mTotalFormatter.format(leftAmount));
        if (leftAmountRounded > 0) {
            mViewContract.showNoPaymentError(leftAmountRounded);
        } else {
            mViewContract.checkOfdAvailability();
        }
    }

    /**
     * Keeps the shop pay types whose payTypeId appears among the calculation data's pay type ids,
     * in mPayTypes order. For example, shop types A, B, C with allowed ids C and A yield A, C.
     * Absent or empty data returns mPayTypes unchanged.
     */
    private List<UIShopPayType> filterPayTypes() {
        if (mCalculationData == null ||
                mCalculationData.payTypes == null ||
                mCalculationData.payTypes.payTypes == null ||
                mCalculationData.payTypes.payTypes.isEmpty()) {
            return mPayTypes;
        }

        List<PayType> payTypes = mCalculationData.payTypes.payTypes;
        List<UIShopPayType> filteredTypes = new ArrayList<>();

        for (UIShopPayType type : mPayTypes) {
            for (PayType payType : payTypes) {
                if (type.payTypeId.equals(payType.id)) {
                    filteredTypes.add(type);
                    break;
                }
            }
        }

        return filteredTypes;
    }

    /**
     * Assistants are fetched from the repository only while the cached list is empty. With none
     * available the order is created without one; otherwise the view shows the list and the choice
     * comes back through selectAssistant.
     */
    public void doFinishPayment(String reportNumber) {
        mReportNumber = reportNumber;
        if (mAssistants.isEmpty()) {
            mAssistants = mRepo.getAssistants();
        }

        if (mAssistants.isEmpty()) {
            createOrder(null);
        } else {
            mViewContract.showAssistantsList(mAssistants);
        }
    }

    /**
     * An index of -1 means no assistant was chosen; any other index refers to mAssistants as
     * passed to showAssistantsList, and an out-of-range index throws IndexOutOfBoundsException.
     */
    public void selectAssistant(int index) {
        if (index == -1) {
            createOrder(null);
        } else {
            createOrder(mAssistants.get(index));
        }
    }

    public void onAddClientClick() {
        mViewContract.showClientsPage();
    }

    /**
     * Clearing the card also drops the loyaltyCardId from the next created order and the loyalty
     * percent from receipts.
     */
    public void onRemoveClientClick() {
        mClient = null;
        mLoyaltyCard = null;
        mViewContract.showClientInfo(null, null);
    }

    public void setClient(Client client, LoyaltyCard card) {
        mClient = client;
        mLoyaltyCard = card;
        mViewContract.showClientInfo(client, card);
    }

    /**
     * A create that already succeeded is not repeated; only the pay step runs again.
     */
    private void createOrder(Assistant assistant) {
        if (mCreateOrderResult != null) {
            payOrder();
            return;
        }
        // Taxes are loaded up front for the VAT column of the offline receipt.
        List<ShopTax> taxes = mRepo.getAllShopTaxes();
        CreateOrder createOrder = new CreateOrder();
        CreateOrder.Order order = new CreateOrder.Order();
        order.description = "Payment from mobile cashbox";
        order.isDraft = false;
        order.tradePointId = mAuthController.getTradePointId();
        order.orderProducts = new ArrayList<>();
        order.shopAssistantId = assistant != null ? assistant.id : null;
        order.loyaltyCardId = mLoyaltyCard != null ? mLoyaltyCard.id : null;
        createOrder.order = order;
        List<UIProduct> uiProducts = mRepo.getProducts();
        for (UIProduct product : uiProducts) {
            CreateOrder.OrderProduct orderProduct = new CreateOrder.OrderProduct();
            // Basket quantity is divided by the selected unit's countInUnit and rounded to three
            // decimals through the formatter. For example, 1500 in basket with countInUnit 1000
            // gives 1.5, formatted "1.500", and sent as 1.5.
            orderProduct.count = new BigDecimal(mAmountFormatter.format(product.addedToBasket / product.getSelectedUnitType().countInUnit)).doubleValue();
            orderProduct.expirationDate = product.expirationDate;
            orderProduct.price = product.price;
            // Fixed-price products are sent without a price list id, so the given price stands.
            orderProduct.priceListId = product.isFixPrice ? null : product.priceListId;
            orderProduct.variantId = product.variantId;
            orderProduct.batchObjectId = product.invoiceProductId;
            orderProduct.unitId = product.getSelectedUnitType().id;
            orderProduct.unitType = product.getSelectedUnitType().type;
            order.orderProducts.add(orderProduct);
        }

        // Offline: the pay request is built right away and stored with the order, since no server
        // order id exists to pay against.
        if (mOfflineManager.isOfflineMode()) {
            PayOrder payOrder = new PayOrder();
            payOrder.pay = new PayOrder.Pay();
            payOrder.pay.payments = new ArrayList<>();
            for (UIPaymentVariant payment : mPaymentVariants) {
                PayOrder.Payment payOrderPayment = new PayOrder.Payment();
                // The amount passes through BigDecimal and back to double, then is formatted to
                // two decimals; for example 12.5 is sent as "12.50".
                BigDecimal decimalAmount = new BigDecimal("0.00");
                decimalAmount = decimalAmount.add(new BigDecimal(payment.amount));
                payOrderPayment.amount = mTotalFormatter.format(decimalAmount.doubleValue());
                payOrderPayment.currencyId = payment.currencyId;
                payOrderPayment.payTypeId = payment.paymentTypeId;
                payOrderPayment.currencyRateId = payment.shopCurrencyRateId;
                // convertedAmount is the payment's value in the default currency, also at two
                // decimals.
                payOrderPayment.convertedAmount = mTotalFormatter.format(payment.amountInDefaultCurrency);
                payOrder.pay.payments.add(payOrderPayment);
            }

            // Copies are taken first because the list obtained from the repository is cleared on
            // the next line, and the receipt is built from the copies.
            List<UIProduct> uiProductsCopy = new ArrayList<>();
            for (UIProduct product : uiProducts) {
                uiProductsCopy.add(new UIProduct(product.basketId, product));
            }
            uiProducts.clear();
            List<UIPaymentVariant> paymentVariantsCopy = new ArrayList<>();
            for (UIPaymentVariant payment : mPaymentVariants) {
                paymentVariantsCopy.add(new UIPaymentVariant(payment));
            }

            String createDate = DateUtils.getDateTimeWithTimestamp();
            // The entry keeps company, shop and trade point ids, the timestamp and both requests;
            // the id it returns becomes the receipt's bill number.
            String offlineId = mOfflineManager.createOfflineEntry(mAuthController.getCompanyId(),
                    mAuthController.getShopId(), mAuthController.getTradePointId(), createDate, createOrder, payOrder);

            //Show offline result
            PrintData printData = new PrintData();
            printData.billId = null; //No id for offline orders
            printData.reportNumber = mReportNumber;
            printData.defaultCurrency = mDefaultCurrency;
            printData.cashReceiptSettings = mRepo.getCashReceiptSettings();
            printData.companyRequisite = mRepo.getCompanyRequisites();
            // Parsing the same timestamp stored with the entry makes the receipt's close date
            // match the offline record.
            printData.billCloseDate = new DateTime(createDate);
            printData.billNumber = offlineId;
            printData.cashierName = mAuthController.getUser() == null ? "" : mAuthController.getUser().getFullName();
            List<ProductItem> productItems = new ArrayList<>();
            double productsTotal = 0;
            for (UIProduct product : uiProductsCopy) {
                ShopTax tax = findShopTax(product.shopTaxId, taxes);

                ProductItem item = new ProductItem();
                item.price = product.price;
                item.name = product.getName();
                item.count = product.getCalculatedCountInBasket();
                // The line total is price times the raw basket quantity, with no discount
                // subtracted.
                item.total = product.price * product.addedToBasket;
                item.vat = tax == null ? 0 : tax.value;
                item.barcode = product.barCode;

                double loyaltyPercent = 0;
                if (mCalculationData != null && mCalculationData.isValid() && mLoyaltyCard != null) {
                    loyaltyPercent = mLoyaltyCard.loyaltyPercent;
                }
                // The discount field receives the loyalty percentage itself, not a money amount.
                item.discount = loyaltyPercent;

                productItems.add(item);
                productsTotal += item.total;
            }
            printData.products = productItems;
            List<PaymentItem> paymentItems = new ArrayList<>();
            double paymentsTotal = 0;
            for (UIPaymentVariant variant : paymentVariantsCopy) {
                PaymentItem item = new PaymentItem();
                item.amount = variant.amount;
                item.amountInDefaultCurrency = variant.amountInDefaultCurrency;
                item.paymentTypeName = variant.paymentTypeName;
                item.paymentAltName = variant.paymentAltName;
                item.currencySymbol = variant.currencySymbol;
                paymentItems.add(item);
                paymentsTotal += item.amountInDefaultCurrency;
            }
            printData.payments = paymentItems;
            printData.changePayments = new ArrayList<>();
            // Change is the payments' default-currency total minus the product totals. For
            // example, payments of 100 against products of 95 add one change row of 5 in the
            // default currency's symbol, so mDefaultCurrency must be set by then.
            if (paymentsTotal > productsTotal) {
                double changeAmount = paymentsTotal - productsTotal;

                PaymentItem item = new PaymentItem();
                item.amount = changeAmount;
                item.paymentTypeName = null;
                item.paymentAltName = null;
                item.currencySymbol = mDefaultCurrency.symbol;
                item.amountInDefaultCurrency = changeAmount;
                printData.changePayments.add(item);
            }
            mPrintData = printData;
            // The pay result is null because no server response exists for an offline sale.
            mViewContract.showReceiptPaySuccess(printData, null);
        } else {
            mViewContract.showCreateReceiptLoading(true);

            // The create request runs on the IO scheduler and its result is delivered on the main
            // thread; the subscription is registered through addTask.
            addTask(mRepo.createReceipt(createOrder)
                    .subscribeOn(getSchedulers().getIOScheduler())
                    .observeOn(getSchedulers().getMainThreadScheduler())
                    .subscribeWith(new DisposableSingleObserver<CreateOrderResult>() {
                        @Override
                        public void onSuccess(CreateOrderResult result) {
                            LogManager.printLog(TAG, "onCreateOrderSuccess");
                            handleCreateOrderSuccess(result);
                        }

                        @Override
                        public void onError(Throwable e) {
                            LogManager.printLog(TAG, "onError");
                            e.printStackTrace();
                            handleCreateOrderError(ErrorUtils.createErrorFromException(e));
                        }
                    }));
        }
    }

    /**
     * The result is stored before paying, so a failed pay can later be retried through createOrder
     * with the same server order.
     */
    private void handleCreateOrderSuccess(CreateOrderResult result) {
        mCreateOrderResult = result;
        if (mViewContract != null) {
            mViewContract.showCreateReceiptLoading(false);
            mViewContract.showCreateReceiptSuccess();
        }

        payOrder();
    }

    /**
     * mCreateOrderResult stays null here, so the next attempt sends a new create request.
     */
    private void handleCreateOrderError(ApiError apiError) {
        if (mViewContract == null) return;
        mViewContract.showCreateReceiptLoading(false);
        mViewContract.showCreateReceiptError(apiError);
    }

    /**
     * Requires mCreateOrderResult from a successful create. The order and trade point ids come
     * from the server's order, and the payments are converted as in the offline branch, but
     * without a currency rate id.
     */
    private void payOrder() {
        PayOrder payOrder = new PayOrder();
        payOrder.pay = new PayOrder.Pay();
        payOrder.pay.orderId = mCreateOrderResult.data.order.id;
        payOrder.pay.tradePointId = mCreateOrderResult.data.order.tradePointId;
        payOrder.pay.payments = new ArrayList<>();
        for (UIPaymentVariant payment : mPaymentVariants) {
            PayOrder.Payment payOrderPayment = new PayOrder.Payment();
            BigDecimal decimalAmount = new BigDecimal("0.00");
            decimalAmount = decimalAmount.add(new BigDecimal(payment.amount));
            payOrderPayment.amount = mTotalFormatter.format(decimalAmount.doubleValue());
            payOrderPayment.currencyId = payment.currencyId;
            payOrderPayment.payTypeId = payment.paymentTypeId;
            payOrderPayment.convertedAmount = mTotalFormatter.format(payment.amountInDefaultCurrency);
            payOrder.pay.payments.add(payOrderPayment);
        }

        mViewContract.showReceiptPayLoading(true);

        addTask(mRepo.payReceipt(payOrder)
                .subscribeOn(getSchedulers().getIOScheduler())
                .observeOn(getSchedulers().getMainThreadScheduler())
                .subscribeWith(new DisposableSingleObserver<PayOrderResult>() {
                    @Override
                    public void onSuccess(PayOrderResult result) {
                        LogManager.printLog(TAG, "onPayOrderSuccess");
                        handlePayOrderSuccess(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogManager.printLog(TAG, "onPayOrderError");
                        e.printStackTrace();
                        handlePayOrderError(ErrorUtils.createErrorFromException(e));
                    }
                }));
    }

    /**
     * A response carrying errors is treated as a failure: loading stops and only the first error
     * is shown through the create-receipt error callback. Otherwise the receipt is built as in the
     * offline branch, using the server order's id and number.
     */
    private void handlePayOrderSuccess(PayOrderResult result) {
        if (result.errors != null && !result.errors.isEmpty()) {
            mViewContract.showReceiptPayLoading(false);
            mViewContract.showCreateReceiptError(new ApiError(result.errors.get(0)));
            return;
        }

        List<ShopTax> taxes = mRepo.getAllShopTaxes();
        List<UIProduct> uiProducts = mRepo.getProducts();
        List<UIProduct> uiProductsCopy = new ArrayList<>();
        for (UIProduct product : uiProducts) {
            uiProductsCopy.add(new UIProduct(product.basketId, product));
        }
        // The receipt is built from the copies made above, because the repository's product list
        // is cleared here.
        uiProducts.clear();
        List<UIPaymentVariant> paymentVariantsCopy = new ArrayList<>();
        for (UIPaymentVariant payment : mPaymentVariants) {
            paymentVariantsCopy.add(new UIPaymentVariant(payment));
        }

        PrintData printData = new PrintData();
        printData.reportNumber = mReportNumber;
        printData.billId = result.data.order.id;
        printData.defaultCurrency = mDefaultCurrency;
        printData.cashReceiptSettings = mRepo.getCashReceiptSettings();
        printData.companyRequisite = mRepo.getCompanyRequisites();
        // The close date is the device's time when the pay response is handled, not a time
        // reported by the server.
        printData.billCloseDate = new DateTime(DateUtils.getDateTimeWithTimestamp());
        printData.billNumber = String.valueOf(result.data.order.number);
        printData.cashierName = mAuthController.getUser() == null ? "" : mAuthController.getUser().getFullName();
        List<ProductItem> productItems = new ArrayList<>();
        double productsTotal = 0;
        for (UIProduct product : uiProductsCopy) {
            ShopTax tax = findShopTax(product.shopTaxId, taxes);

            ProductItem item = new ProductItem();
            item.price = product.price;
            item.name = product.getName();
            item.count = product.getCalculatedCountInBasket();
            item.total = product.price * product.addedToBasket;
            item.vat = tax == null ? 0 : tax.value;
            item.barcode = product.barCode;

            double loyaltyPercent = 0;
            if (mCalculationData != null && mCalculationData.isValid() && mLoyaltyCard != null) {
                loyaltyPercent = mLoyaltyCard.loyaltyPercent;
            }
            item.discount = loyaltyPercent;

            productItems.add(item);
            productsTotal += item.total;
        }
        printData.products = productItems;

        List<PaymentItem> paymentItems = new ArrayList<>();
        double paymentsTotal = 0;
        for (UIPaymentVariant variant : paymentVariantsCopy) {
            PaymentItem item = new PaymentItem();
            item.amount = variant.amount;
            item.amountInDefaultCurrency = variant.amountInDefaultCurrency;
            item.paymentTypeName = variant.paymentTypeName;
            item.paymentAltName = variant.paymentAltName;
            item.currencySymbol = variant.currencySymbol;
            paymentItems.add(item);
            paymentsTotal += item.amountInDefaultCurrency;
        }
        printData.payments = paymentItems;
        printData.changePayments = new ArrayList<>();
        // Change row, computed the same way as in the offline receipt, e.g. 100 paid on 95 gives
        // 5.
        if (paymentsTotal > productsTotal) {
            double changeAmount = paymentsTotal - productsTotal;

            PaymentItem item = new PaymentItem();
            item.amount = changeAmount;
            item.paymentTypeName = null;
            item.paymentAltName = null;
            item.currencySymbol = mDefaultCurrency.symbol;
            item.amountInDefaultCurrency = changeAmount;
            printData.changePayments.add(item);
        }

        if (mViewContract != null) {
            mViewContract.showReceiptPayLoading(false);
            mViewContract.showReceiptPaySuccess(printData, result);
        }
    }

    private void handlePayOrderError(ApiError apiError) {
        if (mViewContract != null) {
            mViewContract.showReceiptPayLoading(false);
            mViewContract.showReceiptPayError(apiError);
        }
    }

    /**
     * A null currency or type, or a zero amount, records nothing; the call then only redraws the
     * rows, which is how updateCalculations uses it.
     */
    public void addPayment(UIShopCurrencyDetail currency, UIShopPayType type, double amount) {
        double totalAmount = calculateTotalAmount();
        if (currency != null && type != null && amount != 0) {
            // The entered amount is rounded to cents before it is stored or converted.
            double roundedAmount = Double.parseDouble(mTotalFormatter.format(amount));
            UIPaymentVariant payment = new UIPaymentVariant();
            payment.shopPaymentId = type.shopPayTypeId;
            payment.paymentTypeId = type.payTypeId;
            payment.currencyId = currency.currencyId;
            payment.shopCurrencyId = currency.shopCurrencyId;
            payment.shopCurrencyRateId = currency.shopCurrencyRateId;
            payment.paymentTypeName = type.name;
            payment.paymentAltName = type.altName;
            payment.currencySymbol = currency.symbol;
            // A non-default currency amount is multiplied by currency.value; for example 10 at a
            // value of 3.5 counts as 35.0 in the default currency.
            payment.amountInDefaultCurrency = currency.isDefault ? roundedAmount : currency.value * roundedAmount;
            payment.amount = roundedAmount;
            payment.type = 2; // payment entry row
            mPaymentVariants.add(payment);
        }

        List<UIPaymentVariant> varians = new ArrayList<>();
        UIPaymentVariant variant = new UIPaymentVariant();
        variant.amount = totalAmount;
        variant.type = 1; // total row
        varians.add(variant);
        // Rows are copies of the stored payments, so the view's isEditable flag never changes the
        // stored ones; only the last payment is editable.
        int i = 0;
        for (UIPaymentVariant topVariant : mPaymentVariants) {
            UIPaymentVariant entryVariant = new UIPaymentVariant(topVariant);
            entryVariant.isEditable = i == mPaymentVariants.size() - 1;
            varians.add(entryVariant);
            i++;
        }

        // The remainder row appears only after at least one payment, and only when the
        // cent-rounded remainder is non-zero. Total 100 with 120 paid gives -20, so leftToReturn
        // is 20 and leftToPay is 0.
        if (varians.size() > 1) {
            double leftAmount = totalAmount - calculateTotalAmountPayed();
            double leftAmountRounded = Double.parseDouble(mTotalFormatter.format(leftAmount));
            UIPaymentVariant leftVariant = new UIPaymentVariant();
            leftVariant.amount = totalAmount;
            leftVariant.leftToPay = leftAmountRounded > 0 ? leftAmountRounded : 0;
            leftVariant.leftToReturn = leftAmountRounded < 0 ? Math.abs(leftAmountRounded) : 0;
            leftVariant.type = 3; // left to pay / change row
            if (leftAmountRounded != 0) {
                varians.add(leftVariant);
            }
        }

        mViewContract.showPayments(varians);
    }

    /**
     * Removes the first payment whose id equals the given one; the loop breaks right after
     * removing, so the for-each iterator is never advanced over the changed list. Stored ids must
     * be non-null.
     */
    public void deletePayment(UIPaymentVariant variant) {
        double totalAmount = calculateTotalAmount();
        int i = 0;
        for (UIPaymentVariant payVariant : mPaymentVariants) {
            if (payVariant.id.equals(variant.id)) {
                mPaymentVariants.remove(i);
                break;
            }
            i++;
        }

        List<UIPaymentVariant> varians = new ArrayList<>();
        UIPaymentVariant totalVariant = new UIPaymentVariant();
        totalVariant.amount = totalAmount;
        totalVariant.type = 1; // total row
        varians.add(totalVariant);
        i = 0;
        for (UIPaymentVariant entryVariant : mPaymentVariants) {
            UIPaymentVariant variantCopy = new UIPaymentVariant(entryVariant);
            variantCopy.isEditable = i == mPaymentVariants.size() - 1;
            varians.add(variantCopy);
            i++;
        }

        // The remainder row here uses the raw difference between the total and the paid amount.
        if (varians.size() > 1) {
            double leftAmount = totalAmount - calculateTotalAmountPayed();
            UIPaymentVariant leftVariant = new UIPaymentVariant();
            leftVariant.amount = totalAmount;
            leftVariant.leftToPay = leftAmount > 0 ? leftAmount : 0;
            leftVariant.leftToReturn = leftAmount < 0 ? Math.abs(leftAmount) : 0;
            leftVariant.type = 3; // left to pay / change row
            if (leftAmount != 0) {
                varians.add(leftVariant);
            }
        }

        mViewContract.showPayments(varians);
    }

    /**
     * Sums the default-currency amounts, so payments in several currencies add up in one unit.
     */
    private double calculateTotalAmountPayed() {
        double amount = 0;
        for (UIPaymentVariant payment : mPaymentVariants) {
            amount = amount + payment.amountInDefaultCurrency;
        }

        return amount;
    }

    /**
     * The valid calculation data's toPayAmount replaces the repository price outright; otherwise
     * the repository's calculatePrice is used.
     */
    private double calculateTotalAmount() {
        double totalPrice = mRepo.calculatePrice();
        if (mCalculationData != null && mCalculationData.isValid()) {
            totalPrice = mCalculationData.order.toPayAmount;
        }

        return totalPrice;
    }

    /**
     * Positive means still to pay and negative means change is due, computed against the freshly
     * calculated total.
     */
    public double getLeftAmount() {
        return calculateTotalAmount() - calculateTotalAmountPayed();
    }

    /**
     * A pay type named "debt" may be used only once: it is rejected when any entered payment
     * already has its payTypeId. Types with any other name are always accepted.
     */
    public boolean isValidPaymentType(UIShopPayType type) {
        for (UIPaymentVariant payment : mPaymentVariants) {
            if (type.name.equals("debt") && payment.paymentTypeId.equals(type.payTypeId)) {
                return false;
            }
        }

        return true;
    }

    public List<UIProduct> getProducts() {
        return mRepo.getProducts();
    }

    /**
     * Returns the live list, so changes made by a caller alter the presenter's payments.
     */
    public List<UIPaymentVariant> getPayments() {
        return mPaymentVariants;
    }

    /**
     * Stores the data, recomputes the cached amount and redraws the rows through addPayment
     * without adding a payment.
     */
    public void updateCalculations(Data data) {
        mCalculationData = data;
        mAmount = calculateTotalAmount();
        addPayment(null, null, 0);
    }

    public LoyaltyCard getLoyaltyCard() {
        return mLoyaltyCard;
    }
}
