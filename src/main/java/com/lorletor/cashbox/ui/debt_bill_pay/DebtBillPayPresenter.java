/*
 * Drives paying off one debt bill: load() fetches the bill detail, the user then builds a local
 * list of payments with addPayment and deletePayment, and onFinishPaymentClick either reports that
 * nothing was entered or sends the list through pay(). The list mPaymentVariants is the shared
 * state, and each total, remainder and summary row is recomputed from it in the default currency.
 * Both network calls run on the IO scheduler, deliver on the main thread and are registered with
 * addTask, so onDetach cancels them. setData must come before anything that reads mDebtBill, and
 * load must have succeeded before code that reads mDebtBillDetailResult.
 */
package com.lorletor.cashbox.ui.debt_bill_pay;

import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BasePresenter;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.base.RxSchedulers;
import com.lorletor.cashbox.data.response_model.CashReceiptSettings;
import com.lorletor.cashbox.data.response_model.CompanyRequisite;
import com.lorletor.cashbox.data.response_model.ShopTax;
import com.lorletor.cashbox.model.UIPaymentVariant;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.model.UIShopPayType;
import com.lorletor.cashbox.ui.bill_history_detail.model.OrderPayment;
import com.lorletor.cashbox.ui.bill_history_detail.model.OrderProduct;
import com.lorletor.cashbox.ui.debt_bill_pay.model.DebtBillDetailResult;
import com.lorletor.cashbox.ui.debt_bill_pay.model.DebtPayOrderResult;
import com.lorletor.cashbox.ui.debt_bill_pay.model.PayDebtOrder;
import com.lorletor.cashbox.ui.debt_bills.IDebtBillsRepo;
import com.lorletor.cashbox.ui.debt_bills.model.DebtBill;
import com.lorletor.cashbox.utils.ErrorUtils;
import com.lorletor.cashbox.utils.LogManager;

import io.reactivex.observers.DisposableSingleObserver;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DebtBillPayPresenter extends BasePresenter {

    private static final String TAG = "DebtBillPayPresenter";

    private IDebtBillsRepo mRepo;
    private ViewContract mViewContract;
    private DebtBill mDebtBill;
    private DebtBillDetailResult mDebtBillDetailResult;
    private List<UIPaymentVariant> mPaymentVariants;
    private List<UIShopPayType> mShopPayTypes;
    private List<UIShopCurrencyDetail> mShopCurrencies;
    /**
     * Starts as the repository's default currency and is replaced in onAddPaymentClick by the
     * first fetched currency flagged isDefault; if none is flagged, the previous value stays.
     */
    private UIShopCurrencyDetail mDefaultCurrency;
    private String mTradePointId;
    /**
     * Rounds amounts to two decimals by formatting and then parsing back, for example 10.456
     * becomes "10.46" and then 10.46; the pattern has no grouping, so 1234.5 gives "1234.50".
     */
    private final DecimalFormat mTotalFormatter;

    public DebtBillPayPresenter(RxSchedulers rxSchedulers,
                                IDebtBillsRepo repo,
                                ViewContract viewContract) {
        super(rxSchedulers);
        LogManager.printLog(TAG, "init");
        mRepo = repo;
        mViewContract = viewContract;
        mDefaultCurrency = repo.getDefaultShopCurrency();
        mShopPayTypes = new ArrayList<>();
        mShopCurrencies = new ArrayList<>();
        mPaymentVariants = new ArrayList<>();
        // The US symbols and the explicit '.' separator keep the formatted text readable by
        // Double.parseDouble whatever the device locale; a comma separator would make parsing
        // throw.
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.US);
        decimalFormatSymbols.setDecimalSeparator('.');
        mTotalFormatter = new DecimalFormat("0.00", decimalFormatSymbols);
    }

    @Override
    public void onAttach() {
        LogManager.printLog(TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        LogManager.printLog(TAG, "onDetach");
        // This cancels only requests registered through addTask, which here are the bill detail
        // and pay requests.
        cancelTasks();
    }

    /**
     * Must be called before load, addPayment, onFinishPaymentClick or getLeftAmount, which all
     * dereference mDebtBill.
     */
    public void setData(DebtBill bill, String tradePointId) {
        mDebtBill = bill;
        mTradePointId = tradePointId;
    }

    public DebtBill getBill() {
        return mDebtBill;
    }

    public DebtBillDetailResult getBillDetailResult() {
        return mDebtBillDetailResult;
    }

    /**
     * Throws NullPointerException if load has not yet delivered a result, and the same holds for
     * getPayments.
     */
    public List<OrderProduct> getProducts() {
        return mDebtBillDetailResult.orderDetail.orderProducts;
    }

    public List<OrderPayment> getPayments() {
        return mDebtBillDetailResult.orderDetail.orderPayments;
    }

    public CashReceiptSettings getCashReceiptSettings() {
        return mRepo.getCashReceiptSettings();
    }

    public CompanyRequisite getCompanyRequisites() {
        return mRepo.getRequisites();
    }

    public UIShopCurrencyDetail getDefaultCurrency() {
        return mDefaultCurrency;
    }

    /**
     * Reloads the pay types and currencies from the repository on each click. The picker opens
     * only while getLeftAmount is positive; that value is unrounded, so even a tiny floating
     * remainder still opens it.
     */
    public void onAddPaymentClick() {
        mShopPayTypes.clear();
        mShopCurrencies.clear();
        mShopPayTypes = mRepo.getShopPaymentTypes();
        mShopCurrencies = mRepo.getShopCurrencies();
        for (UIShopCurrencyDetail detail : mShopCurrencies) {
            if (detail.isDefault) {
                mDefaultCurrency = detail;
                break;
            }
        }
        if (getLeftAmount() > 0.0) {
            mViewContract.showPaymentTypes(mShopPayTypes, mShopCurrencies);
        }
    }

    /**
     * Rounding to cents first keeps floating residue such as 1e-10 from counting as debt. The
     * error appears only when something remains and no payment was added at all; with debt 100 and
     * one payment of 60, pay() still runs and sends a partial payment.
     */
    public void onFinishPaymentClick() {
        double leftAmount = mDebtBill.debtSum - calculateTotalAmountPayed();
        double roundedLeftAmount = Double.parseDouble(mTotalFormatter.format(leftAmount));
        if (roundedLeftAmount > 0.0 && mPaymentVariants.isEmpty()) {
            mViewContract.showNoPaymentError(roundedLeftAmount);
        } else {
            pay();
        }
    }

    /**
     * Sums the converted amounts, so payments in several currencies add up in the default
     * currency; an empty list gives 0.0.
     */
    private double calculateTotalAmountPayed() {
        double result = 0.0;
        for (UIPaymentVariant paymentVariant : mPaymentVariants) {
            result += paymentVariant.amountInDefaultCurrency;
        }
        return result;
    }

    /**
     * The entered amount is rounded to two places first, then converted to the default currency by
     * multiplying by the currency's value unless the currency is the default; for example 10 at
     * value 3.5 counts as 35.0 toward the debt.
     */
    public void addPayment(UIShopCurrencyDetail shopCurrencyDetail, UIShopPayType shopPayType, double amount) {
        double formattedAmount = Double.parseDouble(mTotalFormatter.format(amount));
        double totalDebt = mDebtBill.debtSum;
        UIPaymentVariant variant = new UIPaymentVariant();
        variant.shopPaymentId = shopPayType.shopPayTypeId;
        variant.paymentTypeId = shopPayType.payTypeId;
        variant.currencyId = shopCurrencyDetail.currencyId;
        variant.shopCurrencyId = shopCurrencyDetail.shopCurrencyId;
        variant.shopCurrencyRateId = shopCurrencyDetail.shopCurrencyRateId;
        variant.paymentTypeName = shopPayType.name;
        variant.paymentAltName = shopPayType.altName;
        variant.currencySymbol = shopCurrencyDetail.symbol;
        variant.amountInDefaultCurrency = shopCurrencyDetail.isDefault ? formattedAmount : formattedAmount * shopCurrencyDetail.value;
        variant.amount = formattedAmount;
        variant.rate = shopCurrencyDetail.value;
        // 2: payment row
        variant.type = 2;
        mPaymentVariants.add(variant);

        // The view gets new UIPaymentVariant objects built from the stored ones, so setting
        // isEditable here leaves mPaymentVariants unchanged; only the last row is editable.
        List<UIPaymentVariant> variants = new ArrayList<>();
        int index = 0;
        for (UIPaymentVariant paymentVariant : mPaymentVariants) {
            UIPaymentVariant uiVariant = new UIPaymentVariant(paymentVariant);
            uiVariant.isEditable = index == mPaymentVariants.size() - 1;
            variants.add(uiVariant);
            index++;
        }

        if (variants.size() > 0) {
            // The rounded remainder decides the summary row: debt 100 with payments of 120 gives
            // -20, shown as leftToReturn 20 with leftToPay 0. When the remainder rounds to exactly
            // 0.0, no summary row is added.
            double leftToPay = totalDebt - calculateTotalAmountPayed();
            double formattedLeftToPay = Double.parseDouble(mTotalFormatter.format(leftToPay));
            UIPaymentVariant uiPaymentVariant = new UIPaymentVariant();
            uiPaymentVariant.amount = mDebtBill.debtSum;
            uiPaymentVariant.leftToPay = formattedLeftToPay > 0.0 ? formattedLeftToPay : 0.0;
            uiPaymentVariant.leftToReturn = formattedLeftToPay < 0.0 ? Math.abs(formattedLeftToPay) : 0.0;
            // 3: left-to-pay / change summary row
            uiPaymentVariant.type = 3;
            if (formattedLeftToPay != 0.0) {
                variants.add(uiPaymentVariant);
            }
        }

        mViewContract.showPayments(variants);
    }

    /**
     * Matches by id and removes only the first match; the break right after the removal stops the
     * loop before the iterator would throw ConcurrentModificationException. If no id matches, the
     * list stays as it is, but the view is still refreshed.
     */
    public void deletePayment(UIPaymentVariant variant) {
        int index = 0;
        for (UIPaymentVariant uiPaymentVariant : mPaymentVariants) {
            if (uiPaymentVariant.id.equals(variant.id)) {
                mPaymentVariants.remove(index);
                break;
            }
            index++;
        }

        // Rebuilds the rows the same way addPayment does; once the last payment is deleted, the
        // view receives an empty list with no summary row.
        List<UIPaymentVariant> variants = new ArrayList<>();
        int position = 0;
        for (UIPaymentVariant paymentVariant : mPaymentVariants) {
            UIPaymentVariant uiPaymentVariant = new UIPaymentVariant(paymentVariant);
            uiPaymentVariant.isEditable = position == mPaymentVariants.size() - 1;
            variants.add(uiPaymentVariant);
            position++;
        }

        // The summary row is added when at least one payment remains, and this remainder is
        // rounded to two places.
        if (variants.size() > 0) {
            double totalDebt = mDebtBill.debtSum;
            double leftToPay = Double.parseDouble(mTotalFormatter.format(totalDebt - calculateTotalAmountPayed()));
            UIPaymentVariant uiPaymentVariant = new UIPaymentVariant();
            uiPaymentVariant.amount = mDebtBill.debtSum;
            uiPaymentVariant.leftToPay = leftToPay > 0.0 ? leftToPay : 0.0;
            uiPaymentVariant.leftToReturn = leftToPay < 0.0 ? Math.abs(leftToPay) : 0.0;
            uiPaymentVariant.type = 3;
            if (leftToPay != 0.0) {
                variants.add(uiPaymentVariant);
            }
        }

        mViewContract.showPayments(variants);
    }

    /**
     * Unrounded, and negative when the payments exceed the debt.
     */
    public double getLeftAmount() {
        return mDebtBill.debtSum - calculateTotalAmountPayed();
    }

    /**
     * Refuses a type named "debt" when a payment with the same payTypeId is already listed, so a
     * debt payment can be added only once; any other type, or any type while the list is empty, is
     * accepted.
     */
    public boolean isValidPaymentType(UIShopPayType type) {
        for (UIPaymentVariant variant : mPaymentVariants) {
            if (type.name.equals("debt") && variant.paymentTypeId.equals(type.payTypeId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The bill-loading indicator is switched on here and switched off again in both the success
     * and the error handler.
     */
    public void load() {
        mViewContract.showBillLoading(true);
        addTask(mRepo.getDebtBillDetail(mDebtBill.id)
                .subscribeOn(getSchedulers().getIOScheduler())
                .observeOn(getSchedulers().getMainThreadScheduler())
                .subscribeWith(new DisposableSingleObserver<BaseResponse<DebtBillDetailResult>>() {
                    @Override
                    public void onSuccess(BaseResponse<DebtBillDetailResult> billDetailResultBaseResponse) {
                        LogManager.printLog(TAG, "onSuccess");
                        handleBillDetailResult(billDetailResultBaseResponse.data);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogManager.printLog(TAG, "onError -> " + e.getMessage());
                        handleBillDetailError(ErrorUtils.createErrorFromException(e));
                    }
                }));
    }

    /**
     * Keeping the result here is what later lets getProducts, getPayments, handleResult and
     * isDebtPayment read mDebtBillDetailResult.
     */
    private void handleBillDetailResult(DebtBillDetailResult result) {
        mDebtBillDetailResult = result;
        mViewContract.showBillLoading(false);
        mViewContract.showBillDetails(mDebtBill, mDefaultCurrency);
    }

    private void handleBillDetailError(ApiError error) {
        mViewContract.showBillLoading(false);
        mViewContract.showBillLoadingError(error);
    }

    /**
     * The request carries each payment's entered amount in its own currency together with its
     * rate, not the converted amount. If the list is empty, which onFinishPaymentClick allows only
     * when nothing is left to pay, the request goes out with no payments.
     */
    private void pay() {
        PayDebtOrder order = new PayDebtOrder();
        order.pay = new PayDebtOrder.Pay();
        order.pay.orderId = mDebtBill.id;
        order.pay.tradePointId = mTradePointId;
        order.pay.payments = new ArrayList<>();

        for (UIPaymentVariant variant : mPaymentVariants) {
            // new BigDecimal(double) keeps the double's exact binary value; formatting it back to
            // two places yields the cent amount, for example 10.5 gives inputAmount "10.50" and
            // amount 10.5.
            BigDecimal totalAmount = new BigDecimal("0.00");
            totalAmount = totalAmount.add(new BigDecimal(variant.amount));
            PayDebtOrder.Payment payment = new PayDebtOrder.Payment();
            payment.inputAmount = mTotalFormatter.format(totalAmount.doubleValue());
            payment.currencyId = variant.currencyId;
            payment.payTypeId = variant.paymentTypeId;
            payment.currencySymbol = variant.currencySymbol;
            payment.currencyRate = variant.rate;
            payment.amount = Double.parseDouble(mTotalFormatter.format(totalAmount.doubleValue()));
            order.pay.payments.add(payment);
        }

        // This uses the separate showLoading indicator, which handleResult and handleError switch
        // off again.
        mViewContract.showLoading(true);
        addTask(mRepo.payDebtBill(order)
                .subscribeOn(getSchedulers().getIOScheduler())
                .observeOn(getSchedulers().getMainThreadScheduler())
                .subscribeWith(new DisposableSingleObserver<BaseResponse<DebtPayOrderResult>>() {
                    @Override
                    public void onSuccess(BaseResponse<DebtPayOrderResult> debtPayOrderResultBaseResponse) {
                        LogManager.printLog(TAG, "onSuccess");
                        handleResult(debtPayOrderResultBaseResponse.data);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogManager.printLog(TAG, "onError -> " + e.getLocalizedMessage());
                        handleError(ErrorUtils.createErrorFromException(e));
                    }
                }));
    }

    /**
     * Takes the remaining debt from the server and replaces the detail's payment and change lists
     * with mapped entries, reusing the existing lists when present and creating them when null. It
     * requires a loaded mDebtBillDetailResult, and it does not clear mPaymentVariants.
     */
    private void handleResult(DebtPayOrderResult result) {
        mDebtBill.debtSum = result.order.debtSum;

        if (mDebtBillDetailResult.orderDetail.orderPayments == null) {
            mDebtBillDetailResult.orderDetail.orderPayments = new ArrayList<>();
        } else {
            mDebtBillDetailResult.orderDetail.orderPayments.clear();
        }
        if (mDebtBillDetailResult.orderDetail.changePayments == null) {
            mDebtBillDetailResult.orderDetail.changePayments = new ArrayList<>();
        } else {
            mDebtBillDetailResult.orderDetail.changePayments.clear();
        }

        // A null list from the server leaves the matching list empty rather than failing.
        if (result.order.orderPayments != null) {
            for (DebtPayOrderResult.OrderPayment payment : result.order.orderPayments) {
                OrderPayment makePayment = new OrderPayment();
                makePayment.id = payment.id;
                makePayment.payType = payment.payType;
                makePayment.symbol = payment.symbol;
                makePayment.altName = payment.payTypeAltName;
                makePayment.amount = payment.amount;
                makePayment.convertedAmount = payment.convertedAmount;
                makePayment.currencyId = payment.currencyId;
                makePayment.payTypeId = payment.payTypeId;
                mDebtBillDetailResult.orderDetail.orderPayments.add(makePayment);
            }
        }

        // Change entries are mapped field for field like the payments above, but go into the
        // separate changePayments list.
        if (result.order.changePayments != null) {
            for (DebtPayOrderResult.OrderPayment payment : result.order.changePayments) {
                OrderPayment makePayment = new OrderPayment();
                makePayment.id = payment.id;
                makePayment.payType = payment.payType;
                makePayment.symbol = payment.symbol;
                makePayment.altName = payment.payTypeAltName;
                makePayment.amount = payment.amount;
                makePayment.convertedAmount = payment.convertedAmount;
                makePayment.currencyId = payment.currencyId;
                makePayment.payTypeId = payment.payTypeId;
                mDebtBillDetailResult.orderDetail.changePayments.add(makePayment);
            }
        }

        mViewContract.showLoading(false);
        mViewContract.showResult(mDebtBill);
    }

    private void handleError(ApiError error) {
        mViewContract.showLoading(false);
        mViewContract.showError(error);
    }

    /**
     * True when any recorded payment has pay type "debt" and a positive amount; otherwise the
     * answer rests on whether the bill still has a positive debtSum.
     */
    public boolean isDebtPayment() {
        for (OrderPayment payment : mDebtBillDetailResult.orderDetail.orderPayments) {
            if (payment.payType.equals("debt") && payment.amount > 0.0) {
                return true;
            }
        }
        return mDebtBill.debtSum > 0.0;
    }

    public List<ShopTax> getAllShopTaxes() {
        return mRepo.getAllShopTaxes();
    }

    /**
     * The view has two loading indicators: showBillLoading belongs to the detail fetch in load,
     * and showLoading belongs to the payment request in pay.
     */
    public interface ViewContract {

        void showBillLoading(boolean loading);

        void showBillLoadingError(ApiError error);

        void showLoading(boolean loading);

        void showResult(DebtBill bill);

        void showError(ApiError error);

        void showBillDetails(DebtBill bill, UIShopCurrencyDetail defaultShopCurrencyDetail);

        void showPaymentTypes(List<UIShopPayType> shopPayTypes, List<UIShopCurrencyDetail> shopCurrencyDetails);

        void showPayments(List<UIPaymentVariant> payments);

        void showNoPaymentError(double leftToPay);

    }

}
