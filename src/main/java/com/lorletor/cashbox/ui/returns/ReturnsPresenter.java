/*
 * Drives the returns screen. search fetches a bill by number, and handleResult loads its products
 * into mReturns with every countLeft reset to zero for the view to show. Tapping a row opens the
 * product view, and updateProduct sets a product's countLeft to the chosen quantity. onRefundClick
 * checks that something is selected and shows the refund dialog with the amount; refund then posts
 * a ReturnOrder with one payment, and getPrintData builds the receipt from the same mReturns.
 * mBill must be loaded before refund or getPrintData, and network results are handled on the main
 * thread.
 */
package com.lorletor.cashbox.ui.returns;

import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BasePresenter;
import com.lorletor.cashbox.base.RxSchedulers;
import com.lorletor.cashbox.data.response_model.ShopTax;
import com.lorletor.cashbox.data.response_model.Unit;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.model.UIShopPayType;
import com.lorletor.cashbox.printer.model.PaymentItem;
import com.lorletor.cashbox.printer.model.PrintData;
import com.lorletor.cashbox.printer.model.ProductItem;
import com.lorletor.cashbox.ui.returns.model.Bill;
import com.lorletor.cashbox.ui.returns.model.OrderPayment;
import com.lorletor.cashbox.ui.returns.model.OrderProduct;
import com.lorletor.cashbox.ui.returns.model.ReturnOrder;
import com.lorletor.cashbox.utils.ErrorUtils;
import com.lorletor.cashbox.utils.LogManager;

import io.reactivex.observers.DisposableSingleObserver;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class ReturnsPresenter extends BasePresenter {

    private static final String TAG = "ReturnsPresenter";
    private IReturnsRepo mRepo;
    private ViewContract mViewContract;
    /**
     * Products of the loaded bill; countLeft here holds the quantity chosen for return, not what
     * remains on the bill.
     */
    private List<OrderProduct> mReturns;
    private List<OrderPayment> mOrderPayments;
    private List<UIShopPayType> mShopPayTypes;
    private UIShopCurrencyDetail mShopCurrencyDetail;
    private Bill mBill;
    /**
     * Payment type name and report number from the last refund call, kept for getPrintData.
     */
    private String mPaymentType;
    private String mReportNumber;

    /**
     * Currency and pay types are read from the repository once, here, and reused for every refund
     * and receipt.
     */
    public ReturnsPresenter(RxSchedulers schedulers, IReturnsRepo repo, ReturnsPresenter.ViewContract viewContract) {
        super(schedulers);
        LogManager.printLog(TAG, "init");
        mRepo = repo;
        mViewContract = viewContract;
        mReturns = new ArrayList<>();
        mOrderPayments = new ArrayList<>();
        mShopPayTypes = new ArrayList<>();
        mShopCurrencyDetail = repo.getShopCurrency();
        mShopPayTypes = repo.getPaymentTypes();
    }

    //region BasePresenter
    @Override
    public void onAttach() {
        LogManager.printLog(TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        LogManager.printLog(TAG, "onDetach");
        cancelTasks();
    }
    //endregion

    //region Callbacks
    public void onSearchClick() {
        // Forgets the loaded bill and all selections before going back to search.
        mBill = null;
        mReturns.clear();
        mOrderPayments.clear();
        if (mViewContract != null) {
            mViewContract.showSearchView();
        }
    }

    public void onRefundClick() {
        // A refund needs at least one product with a nonzero countLeft.
        if (!isRefundValid()) {
            return;
        }
        if (mViewContract != null) {
            mViewContract.showRefundDialog(mBill, calculateRefundAmount(), mShopCurrencyDetail);
        }
    }

    public void onItemClicked(int position, OrderProduct product) {
        // Positions outside the loaded list are ignored; the unit is looked up by the product's
        // unitId.
        if (position >= 0 && position < mReturns.size()) {
            mViewContract.showRefundProductView(product, mRepo.getUnit(product.unitId));
        }
    }

    public void updateProduct(OrderProduct product, double count) {
        for (OrderProduct mReturn : mReturns) {
            // Products are matched by id, not by reference, and only the first match is updated
            // before the whole list is shown again.
            if (mReturn.id.equals(product.id)) {
                mReturn.countLeft = count;
                mViewContract.showResult(mReturns);
                break;
            }
        }
    }
    //endregion

    //region Util methods
    private double calculateRefundAmount() {
        double total = 0;
        for (OrderProduct mReturn : mReturns) {
            if (mReturn.countLeft != 0.0) {
                total += (mReturn.countLeft * mReturn.getPricePerPack())
                        - ((mReturn.countLeft * mReturn.getPricePerPack()) * mReturn.loyaltyDiscountPercent) / 100;
            }
        }
        return total;
    }

    private boolean isRefundValid() {
        for (OrderProduct mReturn : mReturns) {
            if (mReturn.countLeft != 0.0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact name match; returns null when no loaded pay type has that name.
     */
    private UIShopPayType findPaymentType(String paymentName) {
        for (UIShopPayType type : mShopPayTypes) {
            if (type.name.equals(paymentName)) {
                return type;
            }
        }
        return null;
    }
    //endregion

    //region Async operations
    public void search(String baseUrl, String sessionToken, String billNumber) {
        // A missing or empty number shows an empty list without making a request.
        if (billNumber == null || billNumber.isEmpty()) {
            clearTasks();
            mViewContract.showResult(new ArrayList<>());
            return;
        }
        clearTasks();
        mViewContract.showSearchLoading(true);
        // The lookup runs on the IO scheduler, and its result is handled on the main thread, where
        // the view is updated.
        addTask(mRepo.findBill(baseUrl, sessionToken, billNumber)
                .subscribeOn(getSchedulers().getIOScheduler())
                .observeOn(getSchedulers().getMainThreadScheduler())
                .subscribeWith(new DisposableSingleObserver<Bill>() {
                    @Override
                    public void onSuccess(Bill bill) {
                        LogManager.printLog(TAG, "onSuccess");
                        handleResult(bill);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogManager.printLog(TAG, "onError");
                        e.printStackTrace();
                        handleSearchError(ErrorUtils.createErrorFromException(e));
                    }
                }));
    }

    private void handleResult(Bill bill) {
        mBill = bill;

        // mReturns holds the same objects as the bill's product list, so zeroing countLeft here
        // also affects the list passed to showResult.
        mReturns.clear();
        mReturns.addAll(bill.order.orderProducts);

        for (OrderProduct aReturn : mReturns) {
            aReturn.countLeft = 0;
        }

        if (mViewContract != null) {
            mViewContract.showSearchLoading(false);
            mViewContract.showSearchSuccess(mBill.order.number);
            mViewContract.showResult(bill.order.orderProducts);
        }
    }

    /**
     * Clears the loading state before reporting the error.
     */
    private void handleSearchError(ApiError error) {
        if (mViewContract != null) {
            mViewContract.showSearchLoading(false);
            mViewContract.showSearchError(error);
        }
    }

    /**
     * Needs a loaded mBill and a payment type name that matches a loaded pay type, since both are
     * dereferenced.
     */
    public void refund(String reportNumber, String baseUrl, String sessionToken, String paymentTypeName) {
        mReportNumber = reportNumber;
        mPaymentType = paymentTypeName;
        mViewContract.showRefundLoading(true);
        ReturnOrder returnOrder = new ReturnOrder();
        returnOrder.order = new ReturnOrder.Order();
        returnOrder.order.orderId =mBill.order.id;
        returnOrder.order.description = mBill.order.description;
        returnOrder.order.tradePointId = mBill.order.tradePointId;
        returnOrder.order.orderProducts = new ArrayList<>();
        returnOrder.order.orderPayments = new ArrayList<>();

        // Every product is sent, including those with a zero count.
        for (OrderProduct aReturn : mReturns) {
            ReturnOrder.OrderProduct product = new ReturnOrder.OrderProduct();
            product.id = aReturn.id;
            product.count = aReturn.countLeft;
            returnOrder.order.orderProducts.add(product);
        }
        // One payment in the shop currency carries the whole refund amount.
        ReturnOrder.OrderPayment payment = new ReturnOrder.OrderPayment();
        payment.currencyId = mShopCurrencyDetail.currencyId;
        payment.amount = calculateRefundAmount();
        payment.payTypeId = findPaymentType(paymentTypeName).payTypeId;
        returnOrder.order.orderPayments = new ArrayList<>();
        returnOrder.order.orderPayments.add(payment);
        addTask(mRepo.returnBill(baseUrl, sessionToken, returnOrder)
                .subscribeOn(getSchedulers().getIOScheduler())
                .observeOn(getSchedulers().getMainThreadScheduler())
                .subscribeWith(new DisposableSingleObserver<Bill>() {
                    @Override
                    public void onSuccess(Bill bill) {
                        LogManager.printLog(TAG, "onSuccess");
                        handleRefundResult(bill);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogManager.printLog(TAG, "onError");
                        e.printStackTrace();
                        handleRefundError(ErrorUtils.createErrorFromException(e));
                    }
                }));
    }

    private void handleRefundResult(Bill bill) {
        // The bill from the response replaces the searched one, so print data uses its id and
        // number.
        mBill = bill;
        if (mViewContract != null) {
            mViewContract.showRefundLoading(false);
            mViewContract.showRefundSuccess(mBill.order.number);
        }
    }

    private void handleRefundError(ApiError error) {
        if (mViewContract != null) {
            mViewContract.showRefundLoading(false);
            mViewContract.showRefundError(error);
        }
    }

    /**
     * Builds the refund receipt from the current selections and from the last refund's payment
     * type and report number.
     */
    public PrintData getPrintData() {
        List<ShopTax> taxes = mRepo.getShopTaxes();
        PrintData printData = new PrintData();
        printData.billId = mBill.order.id;
        printData.billNumber = mBill.order.number;
        printData.cashierName = mBill.order.userName;
        printData.isRefund = true;
        // The close date is the time the receipt is built, not the time the refund was posted.
        printData.billCloseDate = DateTime.now();
        printData.products = new ArrayList<>();
        for (OrderProduct aReturn : mReturns) {
            // Lines with nothing to return are left off the receipt.
            if(aReturn.countLeft == 0.0) continue;
            ShopTax tax = findTax(aReturn.shopTaxId, taxes);
            ProductItem product = new ProductItem();
            // Uses the first barcode, or null when the product has none.
            product.barcode = aReturn.barcodes != null && !aReturn.barcodes.isEmpty() ? aReturn.barcodes.get(0) : null;
            // VAT falls back to 0.0 when the product's tax id matches no shop tax.
            product.vat = tax != null ? tax.value : 0.0;
            product.price = aReturn.getPricePerPack();
            product.count = aReturn.countLeft;
            product.name = aReturn.name;
            // The line total is before discount and the loyalty percent is passed separately,
            // unlike calculateRefundAmount, which deducts it.
            product.total = aReturn.getPricePerPack() * aReturn.countLeft;
            product.discount = aReturn.loyaltyDiscountPercent;
            printData.products.add(product);
        }
        printData.payments = new ArrayList<>();
        // A payment line is added only after refund recorded a type name that still matches a pay
        // type.
        if (mPaymentType != null) {
            UIShopPayType payment = findPaymentType(mPaymentType);
            if (payment != null) {
                PaymentItem paymentItem = new PaymentItem();
                paymentItem.paymentAltName = payment.altName;
                paymentItem.amount = calculateRefundAmount();
                paymentItem.currencySymbol = mShopCurrencyDetail.symbol;
                paymentItem.paymentTypeName = payment.name;
                paymentItem.amountInDefaultCurrency = calculateRefundAmount();
                printData.payments.add(paymentItem);
            }
        }
        printData.changePayments = new ArrayList<>();
        printData.defaultCurrency = mShopCurrencyDetail;
        printData.cashReceiptSettings = mRepo.getCashReceiptSettings();
        printData.companyRequisite = mRepo.getCompanyRequisites();
        printData.reportNumber = mReportNumber;
        return printData;
    }

    /**
     * Returns null when no tax has the given id.
     */
    private ShopTax findTax(String id, List<ShopTax> taxes) {
        for (ShopTax tax : taxes) {
            if(tax.id.equals(id)) {
                return tax;
            }
        }
        return null;
    }
    //endregion

    public interface ViewContract {
        void showResult(List<OrderProduct> products);

        void showSearchLoading(boolean isLoading);

        void showRefundError(ApiError error);

        void showRefundSuccess(String number);

        void showRefundLoading(boolean isLoading);

        void showSearchError(ApiError error);

        void showSearchView();

        void showRefundDialog(Bill bill, double amount, UIShopCurrencyDetail shopCurrencyDetail);

        void showRefundProductView(OrderProduct refundBill, Unit unit);

        void showSearchSuccess(String number);
    }
}
