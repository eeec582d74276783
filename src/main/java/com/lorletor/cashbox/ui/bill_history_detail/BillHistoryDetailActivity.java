/*
 * Shows one past bill and reprints it as a duplicate receipt. onCreate sets up the toolbar and
 * views, then builds a presenter from app-scoped services and asks it to load the bill whose id
 * arrives in the "bill_id" extra. The presenter answers through showLoading, showError or
 * showResult. The print button builds PrintData from the order the presenter holds, checks device
 * support through a SamCardController and prints on a worker thread. Printer callbacks are posted
 * back to the UI thread to show error dialogs or a success bottom sheet. onDestroy detaches the
 * presenter and releases the controller and dialog.
 */
package com.lorletor.cashbox.ui.bill_history_detail;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lorletor.cashbox.JowiShopApp;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BaseActivity;
import com.lorletor.cashbox.data.response_model.ShopTax;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.ofd_data.ofd.SamCardController;
import com.lorletor.cashbox.printer.IPrinterCallback;
import com.lorletor.cashbox.printer.PrinterController;
import com.lorletor.cashbox.printer.model.PaymentItem;
import com.lorletor.cashbox.printer.model.PrintData;
import com.lorletor.cashbox.printer.model.ProductItem;
import com.lorletor.cashbox.ui.bill_history_detail.model.OrderDetail;
import com.lorletor.cashbox.ui.bill_history_detail.model.OrderPayment;
import com.lorletor.cashbox.ui.bill_history_detail.model.OrderProduct;
import com.lorletor.cashbox.ui.product_basket.TopAndBottomSpaceDecorator;
import com.lorletor.cashbox.ui.product_basket.UserLockBottomSheetBehavior;
import com.lorletor.cashbox.utils.DateUtils;
import com.lorletor.cashbox.utils.LogManager;
import com.lorletor.cashbox.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class BillHistoryDetailActivity extends BaseActivity implements
    BillHistoryDetailPresenter.ViewContract {

    static final String TAG = "BillHistoryDetailActivity";

    private BillHistoryDetailPresenter mPresenter;
    private BillHistoryDetailAdapter mAdapter;
    /**
     * Created on the first print attempt, reused by later ones and released in onDestroy.
     */
    private SamCardController mSamCardController;
    private TextView mDateView;
    private TextView mCashierView;
    private TextView mAssistantView;
    private TextView mClientView;
    private RecyclerView mRecyclerView;
    /**
     * Built on the first successful print and reused. It is dismissed in onDestroy so the dialog's
     * window does not outlive the activity.
     */
    private BottomSheetDialog mPaymentSuccessDialog;
    private BottomSheetBehavior<View> mPaymentSuccessBehaviour;
    /**
     * Kept so the error dialog's retry can reload the same bill.
     */
    private String mBillId;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogManager.printLog(TAG, "onCreate");
        setContentView(R.layout.activity_bill_history_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.bill_detail));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Views are bound before the presenter starts loading, so they exist when its callbacks
        // write into them.
        initViews();
        initPresenter();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        LogManager.printLog(TAG, "onDestroy");
        if (mPresenter != null) {
            mPresenter.onDetach();
        }
        // The controller exists only if printing was tried at least once, hence the null check.
        if (mSamCardController != null) {
            mSamCardController.release();
        }
        if (mPaymentSuccessDialog != null) {
            mPaymentSuccessDialog.dismiss();
        }
    }

    @Override public void showLoading(boolean loading) {
        LogManager.printLog(TAG, "showLoading -> " + loading);
        showProgress(loading, getString(R.string.progress_data_loading));
    }

    @Override public void showError(ApiError apiError) {
        LogManager.printLog(TAG, "showError -> " + apiError.errorMessage);
        showError(true, apiError, new ErrorDialogCallback() {
            @Override public void onRetry() {
                LogManager.printLog(TAG, "onRetry");
                // Retry repeats the load with the same bill id, and cancel closes the screen
                // because there is nothing to show without the bill.
                mPresenter.load(mBillId);
            }

            @Override public void onCancel() {
                LogManager.printLog(TAG, "onCancel");
                finish();
            }
        });
    }

    @Override
    public void showResult(OrderDetail order, UIShopCurrencyDetail defaultCurrency) {
        LogManager.printLog(TAG, "showResult");
        // The content is revealed only here, once there is data for the header and the list.
        findViewById(R.id.root).setVisibility(View.VISIBLE);
        setHeader(order);
        setAdapter(order, order.orderProducts, order.orderPayments, order.changePayments,
            defaultCurrency);
    }

    private void initViews() {
        mDateView = findViewById(R.id.date);
        mCashierView = findViewById(R.id.cashier);
        mAssistantView = findViewById(R.id.assistant);
        mClientView = findViewById(R.id.client);
        mRecyclerView = findViewById(R.id.recyclerView);
        // Printing reads the order held by the presenter, so it depends on a bill having been
        // loaded.
        findViewById(R.id.printBtn).setOnClickListener(view -> attemptToPrint());
    }

    private void initPresenter() {
        JowiShopApp app = (JowiShopApp) getApplication();
        // A missing extra gives null, which is passed on to load as it is.
        mBillId = getIntent().getStringExtra("bill_id");
        mPresenter = new BillHistoryDetailPresenter(
            app.getRxSchedulers(),
            app.getInjectManager().getBillHistoryRepo(),
            app.getAuthController(),
            this
        );
        mPresenter.onAttach();
        mPresenter.load(mBillId);
    }

    private void setHeader(OrderDetail order) {
        if (getSupportActionBar() != null) {
            // Each placeholder string has an "@" marker that is replaced with the value. For
            // example, a bill number "125" fills the "@" in the bill number template.
            getSupportActionBar().setTitle(
                getString(R.string.placeholder_bill_number).replace("@", order.number)
            );
        }
        mDateView.setText(
            getString(R.string.placeholder_date_time).replace("@",
                DateUtils.formatDateTimeForReceipt(new DateTime(order.date)))
        );
        // A missing user, assistant or client puts an empty string in place of "@", so the label
        // still shows, just without a name.
        mCashierView.setText(
            getString(R.string.placeholder_cashier)
                .replace("@", order.user == null ? "" : order.user.getName())
        );
        mAssistantView.setText(
            getString(R.string.placeholder_assistant)
                .replace("@", order.shopAssistant == null
                    ? ""
                    : order.shopAssistant.getName())
        );
        mClientView.setText(
            getString(R.string.placeholder_client)
                .replace("@", order.client != null ? order.client.getFullName() : "")
        );
    }

    private void setAdapter(
        OrderDetail order,
        List<OrderProduct> productList,
        List<OrderPayment> paymentList,
        List<OrderPayment> changePaymentList,
        UIShopCurrencyDetail defaultCurrency
    ) {
        // The adapter, layout manager and spacing decoration are set up only on the first result.
        // A later result, such as one after a retry, only refreshes the content, so the decoration
        // is not stacked twice.
        if (mAdapter == null) {
            mAdapter = new BillHistoryDetailAdapter(this);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            mRecyclerView.addItemDecoration(new TopAndBottomSpaceDecorator(8, 0));
            mRecyclerView.setAdapter(mAdapter);
        }
        mAdapter.updateContent(
            order,
            productList,
            paymentList,
            changePaymentList,
            defaultCurrency
        );
    }

    @SuppressLint("CheckResult")
    private void attemptToPrint() {
        // Order
        OrderDetail order = mPresenter.getOrder();
        // Taxes are fetched once per print and matched to each product by id in toUIProducts.
        List<ShopTax> shopTaxes = mPresenter.getShopTaxes();

        // The receipt data is rebuilt on every press from the presenter's current order. A repeat
        // from an error dialog therefore prints the same values again.
        PrintData printData = new PrintData();
        printData.billId = order.id;
        // Marked as a duplicate because this reprints an existing bill.
        printData.isDuplicate = true;
        printData.cashierName = order.user == null ? "" : order.user.getName();
        printData.billNumber = order.number;
        printData.cashReceiptSettings = mPresenter.getCashReceiptSettings();
        printData.companyRequisite = mPresenter.getCompanyRequisites();
        // The order's date string is parsed into the bill close date the receipt prints.
        printData.billCloseDate = new DateTime(order.date);
        printData.defaultCurrency = mPresenter.getDefaultCurrency();
        printData.products = toUIProducts(order.orderProducts, shopTaxes);
        printData.payments = toUIPayments(order.orderPayments);
        printData.changePayments = toUIPayments(order.changePayments);

        // App scoped services
        JowiShopApp app = (JowiShopApp) getApplication();

        // Created once and reused on later presses. Its QR callback builds its own printer
        // controller, prints with the supplied QR data and only hides the progress when printing
        // ends.
        if (mSamCardController == null) {
            mSamCardController = new SamCardController(app.getDataManager(),
                new SamCardController.Callback() {

                    @Override public void showDeviceError(int errorCode) {
                        LogManager.printLog(TAG, "showDeviceError");
                    }

                    @Override public void showSamCardError(int errorCode) {
                        LogManager.printLog(TAG, "showDeviceError");
                    }

                    @Override public void onQrCodeDataReady(String qrCodeData) {

                        LogManager.printLog(TAG, "onQrCodeDataReady -> " + qrCodeData);

                        final PrinterController printerController = new PrinterController
                            (BillHistoryDetailActivity.this);
                        printerController.init(new IPrinterCallback() {
                            @Override public void onPrintError(int errorCode) {
                                LogManager.printLog(TAG, "onPrintError -> " + errorCode);
                                printerController.release();
                                runOnUiThread(() -> showProgress(false, null));
                            }

                            @Override public void onSuccessfulPrint() {
                                LogManager.printLog(TAG, "onSuccessfulPrint");
                                printerController.release();
                                runOnUiThread(() -> showProgress(false, null));
                            }
                        });

                        printerController.printReceipt(printData, qrCodeData);
                    }
                });

        }

        // Only a device the controller reports as supported may print. On any other device an
        // alert is shown and nothing is printed.
        if (mSamCardController.isSupportableDevice()) {
            // Progress is shown before the worker starts, and both printer callbacks hide it
            // again.
            showProgress(true, getString(R.string.progress_print_in_progress));
            // Printing runs off the main thread. A new PrinterController is made for each attempt
            // and released in both callbacks.
            new Thread(() -> { // Print
                final PrinterController printerController = new PrinterController
                    (BillHistoryDetailActivity.this);

                printerController.init(new IPrinterCallback() {
                    @Override public void onPrintError(int errorCode) {
                        LogManager.printLog(TAG, "onPrintError -> " + errorCode);
                        printerController.release();
                        // The callback can run off the main thread, so the progress and dialog
                        // changes are posted to the UI thread.
                        runOnUiThread(() -> {
                            showProgress(false, null);
                            handlePrinterError(errorCode);
                        });
                    }

                    @Override public void onSuccessfulPrint() {
                        LogManager.printLog(TAG, "onSuccessfulPrint");
                        printerController.release();
                        runOnUiThread(() -> {
                            showProgress(false, null);
                            runOnUiThread(() -> showSuccessfulPrintAlert());
                        });
                    }
                });

                // Printed with an empty QR string, so this path does not wait for QR data from the
                // SAM card controller.
                printerController.printReceipt(printData, "");

            }).start();
        } else {
            showDeviceNotSupportedAlert();
        }
    }

    /**
     * Copies each payment field by field into a printer PaymentItem, keeping the order. An empty
     * list gives an empty result, while a null list throws when iterated.
     */
    private List<PaymentItem> toUIPayments(List<OrderPayment> payments) {
        List<PaymentItem> result = new ArrayList<>();
        for (OrderPayment orderPayment : payments) {
            PaymentItem paymentItem = new PaymentItem();
            paymentItem.amount = orderPayment.amount;
            paymentItem.amountInDefaultCurrency = orderPayment.convertedAmount;
            paymentItem.currencySymbol = orderPayment.symbol;
            paymentItem.paymentAltName = orderPayment.altName;
            paymentItem.paymentTypeName = orderPayment.payType;
            result.add(paymentItem);
        }
        return result;
    }

    private List<ProductItem> toUIProducts(List<OrderProduct> orderProducts,
        List<ShopTax> shopTaxes) {
        List<ProductItem> result = new ArrayList<>();
        // Example: a product with shopTaxId "t1", checked against a tax with id "t1" and value 12,
        // gets vat 12. With no match, vat falls back to 0. That includes a null shopTaxId and the
        // empty list getShopTaxes returns when there is no shop id.
        for (OrderProduct orderProduct : orderProducts) {
            ShopTax tax = findTax(orderProduct.shopTaxId, shopTaxes);
            ProductItem productItem = new ProductItem();
            productItem.count = orderProduct.count;
            productItem.name = orderProduct.name;
            productItem.price = orderProduct.price;
            productItem.total = orderProduct.total;
            productItem.vat = tax == null ? 0 : tax.value;
            // The printed discount is the loyalty discount percent of the order line.
            productItem.discount = orderProduct.loyaltyDiscountPercent;
            result.add(productItem);
        }
        return result;
    }

    /**
     * Scans in list order and returns the first tax whose id equals shopTaxId. Against a null
     * shopTaxId, equals is false, so the result is null.
     */
    private ShopTax findTax(String shopTaxId, List<ShopTax> shopTaxes) {
        for (ShopTax shopTax : shopTaxes) {
            if (shopTax.id.equals(shopTaxId)) {
                return shopTax;
            }
        }
        return null;
    }

    /**
     * Codes 2, 4 and 3 each get their own message, for lack of paper, printer overheat and printer
     * voltage. Any other code gets the generic print error. Every dialog offers repeat, which
     * reruns attemptToPrint from the start, and close, and cannot be cancelled by back or an
     * outside tap.
     */
    final void handlePrinterError(int errorCode) {
        if (2 == errorCode) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(R.string.error_lack_of_paper)
                .setPositiveButton(R.string.repeat,
                    (dialog, which) -> attemptToPrint())
                .setNegativeButton(R.string.close, null)
                .setCancelable(false);
            AlertDialog dialog = builder.show();
            dialog.show();
        } else if (4 == errorCode) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(R.string.error_printer_overheat)
                .setPositiveButton(R.string.repeat,
                    (dialog, which) -> attemptToPrint())
                .setNegativeButton(R.string.close, null)
                .setCancelable(false);
            AlertDialog dialog = builder.show();
            dialog.show();
        } else if (3 == errorCode) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(R.string.error_printer_voltage)
                .setPositiveButton(R.string.repeat,
                    (dialog, which) -> attemptToPrint())
                .setNegativeButton(R.string.close, null)
                .setCancelable(false);
            AlertDialog dialog = builder.show();
            dialog.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(R.string.error_print_error)
                .setPositiveButton(R.string.repeat,
                    (dialog, which) -> attemptToPrint())
                .setNegativeButton(R.string.close, null)
                .setCancelable(false);
            AlertDialog dialog = builder.show();
            dialog.show();
        }
    }

    /**
     * Offers only a close button, since printing cannot go on on this device.
     */
    @SuppressLint("CheckResult") private void showDeviceNotSupportedAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(R.string.error_current_device_not_supported)
            .setNegativeButton(R.string.close, null)
            .setCancelable(false);
        AlertDialog dialog = builder.show();
        dialog.show();
    }

    /**
     * The sheet is inflated and wired once, then reused. Cancel rules and peek height are applied
     * again on every show.
     */
    @SuppressLint("ClickableViewAccessibility") final void showSuccessfulPrintAlert() {
        if (mPaymentSuccessDialog == null) {
            View containerView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_payment_success, null);
            mPaymentSuccessDialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
            mPaymentSuccessDialog.setContentView(containerView);
            TextView newBillBtn = containerView.findViewById(R.id.newBillBtn);
            TextView title = containerView.findViewById(R.id.title);

            // The payment success layout is reused, with its button and title texts replaced for a
            // reprint.
            newBillBtn.setText(R.string.return_to_list);
            title.setText(R.string.success_print);

            containerView.findViewById(R.id.newBillBtn)
                .setOnClickListener(view -> {
                    // The button dismisses the sheet and closes this screen.
                    mPaymentSuccessDialog.dismiss();
                    finish();
                });

            // The behaviour belongs to the sheet's parent view, which exists only after
            // setContentView, so this lookup has to come after that call.
            mPaymentSuccessBehaviour = BottomSheetBehavior.from(
                (View) containerView.getParent()
            );

            // Add bottom sheet callback
            mPaymentSuccessBehaviour.addBottomSheetCallback(
                new BottomSheetBehavior.BottomSheetCallback() {
                    @Override public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                            // Once the sheet is expanded, a UserLockBottomSheetBehavior is locked
                            // in place. Other behaviour types are left alone.
                            if (mPaymentSuccessBehaviour instanceof UserLockBottomSheetBehavior) {
                                ((UserLockBottomSheetBehavior) mPaymentSuccessBehaviour)
                                    .setLocked(true);
                            }
                        }
                    }

                    @Override public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    }
                });
        }

        mPaymentSuccessDialog.setCancelable(false);
        mPaymentSuccessDialog.setCanceledOnTouchOutside(false);
        // The peek height is 300 dp converted to pixels for the screen density.
        mPaymentSuccessBehaviour.setPeekHeight(Utils.dpToPx(300));
        mPaymentSuccessDialog.show();
    }
}
