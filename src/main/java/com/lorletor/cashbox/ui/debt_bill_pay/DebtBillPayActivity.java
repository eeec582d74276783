/*
 * Screen that pays off an outstanding debt bill and then prints its receipt. A presenter built in
 * initPresenter loads the bill passed in the intent and drives the screen through the ViewContract
 * callbacks: showBillDetails fills the header, showPayments refreshes the payment list, and
 * showPaymentTypes opens a bottom sheet of currencies and pay types. Picking a pay type opens an
 * amount dialog whose result goes back to the presenter as a new payment. When the presenter
 * reports a result, attemptToPrint either shows a success sheet or, on a supported device, builds
 * PrintData from the presenter's order detail and prints on a background thread before showing
 * success or a printer error alert. Leaving through those sheets and alerts returns RESULT_OK with
 * the bill under the "bill" extra, while cancelling a failed load returns RESULT_CANCELED.
 */
package com.lorletor.cashbox.ui.debt_bill_pay;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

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
import com.lorletor.cashbox.model.UIPaymentVariant;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.model.UIShopPayType;
import com.lorletor.cashbox.ofd_data.ofd.SamCardController;
import com.lorletor.cashbox.printer.IPrinterCallback;
import com.lorletor.cashbox.printer.PrinterController;
import com.lorletor.cashbox.printer.model.PaymentItem;
import com.lorletor.cashbox.printer.model.PrintData;
import com.lorletor.cashbox.printer.model.ProductItem;
import com.lorletor.cashbox.ui.bill_history_detail.model.OrderPayment;
import com.lorletor.cashbox.ui.bill_history_detail.model.OrderProduct;
import com.lorletor.cashbox.ui.debt_bill_pay.model.OrderDetail;
import com.lorletor.cashbox.ui.debt_bills.model.DebtBill;
import com.lorletor.cashbox.ui.payment.CurrencyAdapter;
import com.lorletor.cashbox.ui.payment.InputAmountDialog;
import com.lorletor.cashbox.ui.payment.PaymentAdapter;
import com.lorletor.cashbox.ui.payment.PaymentTypeAdapter;
import com.lorletor.cashbox.ui.product_basket.HorizontalSpaceDecorator;
import com.lorletor.cashbox.ui.product_basket.UserLockBottomSheetBehavior;
import com.lorletor.cashbox.utils.DateUtils;
import com.lorletor.cashbox.utils.LogManager;
import com.lorletor.cashbox.utils.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class DebtBillPayActivity extends BaseActivity implements DebtBillPayPresenter.ViewContract {

    /**
     * Tag passed to every LogManager call in this screen.
     */
    static final String TAG = "DebtBillPayActivity";

    private TextView mBillNumberView;
    private TextView mBillDateView;
    private TextView mCurrencySymbolView;
    private TextView mTotalSumView;
    private TextView mDebtSumView;
    private RecyclerView mPaymentRecyclerView;
    private PaymentAdapter mPaymentAdapter;

    private BottomSheetDialog mPaymentTypeDialog;
    private RecyclerView mCurrencyRecyclerView;
    private RecyclerView mPaymentTypeRecyclerView;
    /**
     * Currency picked in the payment type sheet; it is handed to the amount dialog together with
     * the chosen pay type.
     */
    private UIShopCurrencyDetail mCurrencyDetail;
    /**
     * Built on first use and reused, being re-initialised with the remaining amount each time it
     * opens.
     */
    private InputAmountDialog mInputAmountDialog;
    private BottomSheetBehavior<View> mPaymentTypeBehaviour;
    private BottomSheetDialog mPaymentSuccessDialog;
    private BottomSheetBehavior<View> mPaymentSuccessBehaviour;

    /**
     * Created in initPresenter; the click listeners set in initViews read this field at click
     * time, so they work even though they are attached before it is assigned.
     */
    private DebtBillPayPresenter mPresenter;
    /**
     * Shared formatter for all money shown on this screen, built in initPresenter.
     */
    private DecimalFormat mDecimalFormat;
    /**
     * Built lazily on the first print attempt and released in onDestroy.
     */
    private SamCardController mSamCardController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debt_bill_pay);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // initViews must run first so the view fields exist before the presenter starts loading
        // and calling back into them.
        initViews();
        initPresenter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaching the presenter, dismissing any open sheet and releasing the SAM card controller
        // stops work tied to this activity once it is gone.
        if (mPresenter != null)
            mPresenter.onDetach();
        if (mPaymentSuccessDialog != null && mPaymentSuccessDialog.isShowing())
            mPaymentSuccessDialog.dismiss();
        if (mPaymentTypeDialog != null && mPaymentTypeDialog.isShowing())
            mPaymentTypeDialog.dismiss();
        if (mSamCardController != null)
            mSamCardController.release();
    }

    @Override
    public void showBillLoading(boolean show) {
        LogManager.printLog(TAG, "showBillLoading -> " + show);
        showProgress(show, getString(R.string.progress_data_loading));
    }

    @Override
    public void showBillLoadingError(ApiError error) {
        LogManager.printLog(TAG, "showBillLoadingError -> " + error.errorMessage);
        // Retry reloads the bill; cancel gives up on the whole screen and reports RESULT_CANCELED
        // to the caller.
        showError(true, error, new ErrorDialogCallback() {
            @Override
            public void onRetry() {
                LogManager.printLog(TAG, "onRetry");
                mPresenter.load();
            }

            @Override
            public void onCancel() {
                LogManager.printLog(TAG, "onCancel");
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public void showBillDetails(DebtBill bill, UIShopCurrencyDetail defaultCurrencyDetail) {
        LogManager.printLog(TAG, "showBillDetails");
        setBillDetails(bill, defaultCurrencyDetail);
    }

    @Override
    public void showLoading(boolean show) {
        LogManager.printLog(TAG, "showLoading -> " + show);
        showProgress(show, getString(R.string.progress_pay_receipt));
    }

    @Override
    public void showError(ApiError error) {
        LogManager.printLog(TAG, "showError -> " + error.errorMessage);
        // Unlike the load error, retry here repeats the finish-payment request and cancel only
        // logs, leaving the user on the screen with the payments entered so far.
        showError(true, error, new ErrorDialogCallback() {
            @Override
            public void onRetry() {
                LogManager.printLog(TAG, "onRetry");
                mPresenter.onFinishPaymentClick();
            }

            @Override
            public void onCancel() {
                LogManager.printLog(TAG, "onCancel");
            }
        });
    }

    @Override
    public void showResult(DebtBill bill) {
        LogManager.printLog(TAG, "showResult");
        // A completed payment goes straight to the print or success flow.
        attemptToPrint(bill);
    }

    @Override
    public void showPaymentTypes(List<UIShopPayType> uiShopPayTypes, List<UIShopCurrencyDetail> uiShopCurrency) {
        LogManager.printLog(TAG, "showPaymentTypes");
        showPaymentTypeDialog(uiShopPayTypes, uiShopCurrency);
    }

    @Override
    public void showNoPaymentError(double totalAmount) {
        // Only logs; no message is shown to the user.
        LogManager.printLog(TAG, "showNoPaymentError -> " + totalAmount);
    }

    @Override
    public void showPayments(List<UIPaymentVariant> paymentItems) {
        LogManager.printLog(TAG, "showPayments");
        setAdapter(paymentItems);
    }

    private void initViews() {
        mBillNumberView = findViewById(R.id.billNumber);
        mBillDateView = findViewById(R.id.date);
        mCurrencySymbolView = findViewById(R.id.currency);
        mDebtSumView = findViewById(R.id.debtSum);
        mTotalSumView = findViewById(R.id.totalSum);
        mPaymentRecyclerView = findViewById(R.id.paymentTypeList);

        //Set listener
        findViewById(R.id.addPaymentBtn).setOnClickListener(v -> mPresenter.onAddPaymentClick());
        findViewById(R.id.finishPaymentBtn).setOnClickListener(v -> mPresenter.onFinishPaymentClick());
    }

    /**
     * The formatter is built before the presenter is attached and loaded because showBillDetails
     * formats sums with it, e.g. 1234567.5 becomes "1 234 567.50" with a space for grouping and a
     * dot for decimals.
     */
    private void initPresenter() {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(' ');
        mDecimalFormat = new DecimalFormat("#,##0.00", symbols);

        JowiShopApp app = (JowiShopApp) getApplication();
        mPresenter = new DebtBillPayPresenter(app.getRxSchedulers(),
                app.getInjectManager().getDebtBillsRepo(),
                this);
        // The presenter is attached before setData and load, so it has the view, the bill from the
        // "bill" extra and the trade point id before any request starts.
        mPresenter.onAttach();
        mPresenter.setData(
                (DebtBill) getIntent().getParcelableExtra("bill"),
                app.getAuthController().getTradePointId()
        );
        mPresenter.load();
    }

    private void setBillDetails(DebtBill bill, UIShopCurrencyDetail currency) {
        // Prefixes the bill number with a numero sign, e.g. number 15 shows as "№ 15".
        mBillNumberView.setText("№ " + bill.number);
        mBillDateView.setText(DateUtils.formatDateShort(new DateTime(bill.date)));
        mDebtSumView.setText(mDecimalFormat.format(bill.debtSum));
        mTotalSumView.setText(mDecimalFormat.format(bill.total));
        // The currency symbol comes from the default currency the presenter passes in, not from
        // the bill itself.
        mCurrencySymbolView.setText(currency.symbol);
    }

    private void setAdapter(List<UIPaymentVariant> paymentItems) {
        // The adapter and list setup happen once; later calls only replace the adapter's contents.
        if (mPaymentAdapter == null) {
            mPaymentAdapter = new PaymentAdapter((action, position, item) -> {
                LogManager.printLog(TAG, "onItemClick -> " + position);
                // action 1 is the delete action
                if (action == 1)
                    mPresenter.deletePayment(item);
            });
            mPaymentRecyclerView.setHasFixedSize(true);
            mPaymentRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            mPaymentRecyclerView.setAdapter(mPaymentAdapter);
        }
        mPaymentAdapter.updateContent(paymentItems);
    }

    private void showPaymentTypeDialog(List<UIShopPayType> uiShopPayTypes, List<UIShopCurrencyDetail> uiShopCurrency) {
        // The sheet's views are inflated once and reused, while the adapters are rebuilt on every
        // call by setPaymentInfoAdapter below.
        if (mPaymentTypeDialog == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_payment_type, null);
            mPaymentTypeDialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
            mPaymentTypeDialog.setContentView(contentView);
            mPaymentTypeDialog.setCancelable(true);
            mPaymentTypeBehaviour = BottomSheetBehavior.from((View) contentView.getParent());
            mPaymentTypeBehaviour.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // Calls setLocked(true) once the sheet reaches the expanded state, and only
                    // when the layout supplies the UserLockBottomSheetBehavior subclass.
                    if (newState == BottomSheetBehavior.STATE_EXPANDED && mPaymentTypeBehaviour instanceof UserLockBottomSheetBehavior) {
                        ((UserLockBottomSheetBehavior) mPaymentTypeBehaviour).setLocked(true);
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }
            });
            mCurrencyRecyclerView = contentView.findViewById(R.id.currencyList);
            mPaymentTypeRecyclerView = contentView.findViewById(R.id.paymentList);
            mPaymentTypeRecyclerView.setLayoutManager(new LinearLayoutManager(this));

            mCurrencyRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            mCurrencyRecyclerView.addItemDecoration(new HorizontalSpaceDecorator(20, 20, 0));
        }
        setPaymentInfoAdapter(uiShopPayTypes, uiShopCurrency);

        // These flags are set on every show, after the creation-time setCancelable(true).
        mPaymentTypeDialog.setCancelable(false);
        mPaymentTypeDialog.setCanceledOnTouchOutside(true);
        // A cancel, such as a touch outside the sheet, just dismisses it without choosing a
        // payment type.
        mPaymentTypeDialog.setOnCancelListener((dialogInterface) -> {
            LogManager.printLog(TAG, "onCancel");
            mPaymentTypeDialog.dismiss();
        });
        // The peek height is derived from the screen height and reapplied on each show.
        mPaymentTypeBehaviour.setPeekHeight(Utils.dpToPx(Utils.getScreenHeight(this)));

        mPaymentTypeDialog.show();
    }

    private void setPaymentInfoAdapter(List<UIShopPayType> payTypes, List<UIShopCurrencyDetail> currencyDetails) {
        // Tapping a currency only records it; no payment is created until a pay type is tapped.
        CurrencyAdapter currencyAdapter = new CurrencyAdapter((action, position, item) -> {
            LogManager.printLog(TAG, "onItemClick -> " + item);
            mCurrencyDetail = item;
        });
        mCurrencyRecyclerView.setAdapter(currencyAdapter);
        currencyAdapter.updateContent(currencyDetails);

        PaymentTypeAdapter paymentTypeAdapter = new PaymentTypeAdapter((action, position, item) -> {
            LogManager.printLog(TAG, "onItemClick -> " + item);
            // Re-reads the currency the adapter marks as selected, overriding whatever the
            // currency click stored, so the amount dialog gets the adapter's current selection.
            mCurrencyDetail = ((CurrencyAdapter) mCurrencyRecyclerView.getAdapter()).getSelectedCurrency();

            // The sheet closes before validation, so a pay type the presenter rejects simply
            // closes the sheet without opening the amount dialog.
            mPaymentTypeDialog.dismiss();
            if (mPresenter.isValidPaymentType(item))
                showAmountInputDialog(mCurrencyDetail, item);
        });
        mPaymentTypeRecyclerView.setAdapter(paymentTypeAdapter);
        paymentTypeAdapter.updateContent(payTypes);
    }

    private void showAmountInputDialog(UIShopCurrencyDetail currency, UIShopPayType uiShopPayType) {
        if (mInputAmountDialog == null) {
            mInputAmountDialog = new InputAmountDialog(this, new InputAmountDialog.Callback() {
                @Override
                public void onCancel() {
                    LogManager.printLog(TAG, "onClose");
                }

                @Override
                public void onSuccess(UIShopCurrencyDetail currency, UIShopPayType uiShopPayType, double amount) {
                    LogManager.printLog(TAG, "onSuccess");
                    // The entered amount goes to the presenter, which owns the payment list.
                    mPresenter.addPayment(currency, uiShopPayType, amount);
                }
            });
        }
        // The dialog is re-initialised on every show with the amount still owed according to the
        // presenter, plus the chosen currency and pay type.
        mInputAmountDialog.init(mPresenter.getLeftAmount(), currency, uiShopPayType);
        // The window can be null, so the transparent background is only applied when it exists.
        if (mInputAmountDialog.getWindow() != null)
            mInputAmountDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mInputAmountDialog.show();
    }

    private void showPaymentSuccessDialog(DebtBill bill) {
        // The sheet is inflated once and reused; its button hands the bill back to the caller with
        // RESULT_OK and closes the screen.
        if (mPaymentSuccessDialog == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_payment_success, null);
            mPaymentSuccessDialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
            mPaymentSuccessDialog.setContentView(contentView);
            ((TextView) contentView.findViewById(R.id.newBillBtn)).setText(R.string.return_to_list);
            contentView.findViewById(R.id.newBillBtn).setOnClickListener(btnView -> {
                mPaymentSuccessDialog.dismiss();
                final Intent data = new Intent();
                data.putExtra("bill", bill);
                setResult(RESULT_OK, data);
                finish();
            });

            mPaymentSuccessBehaviour = BottomSheetBehavior.from((View) contentView.getParent());
            mPaymentSuccessBehaviour.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_EXPANDED && mPaymentSuccessBehaviour instanceof UserLockBottomSheetBehavior) {
                        ((UserLockBottomSheetBehavior) mPaymentSuccessBehaviour).setLocked(true);
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }
            });
        }
        // Neither back nor an outside touch can close this sheet, so the button is the only way to
        // leave.
        mPaymentSuccessDialog.setCancelable(false);
        mPaymentSuccessDialog.setCanceledOnTouchOutside(false);
        mPaymentSuccessBehaviour.setPeekHeight(Utils.dpToPx(300));

        mPaymentSuccessDialog.show();
    }

    private void attemptToPrint(DebtBill bill) {
        // When the presenter reports a debt payment, no receipt is printed and the success sheet
        // is shown at once.
        if (mPresenter.isDebtPayment()) {
            showPaymentSuccessDialog(bill);
            return;
        }

        // All receipt data comes from the bill detail the presenter loaded, not from the DebtBill
        // argument.
        final OrderDetail orderDetail = mPresenter.getBillDetailResult().orderDetail;
        final PrintData printData = new PrintData();

        printData.billId = orderDetail.id;
        printData.isDuplicate = true;
        // A missing cashier name prints as an empty string.
        printData.cashierName = orderDetail.userName == null ? "" : orderDetail.userName;
        printData.billNumber = orderDetail.number;
        printData.cashReceiptSettings = mPresenter.getCashReceiptSettings();
        printData.companyRequisite = mPresenter.getCompanyRequisites();
        printData.billCloseDate = new DateTime(orderDetail.date);
        printData.defaultCurrency = mPresenter.getDefaultCurrency();
        // Each product's VAT is looked up among all shop taxes, so the tax list must already be
        // loaded by the presenter.
        printData.products = toUIProducts(orderDetail.orderProducts, mPresenter.getAllShopTaxes());
        printData.payments = toUIPayments(orderDetail.orderPayments);
        printData.changePayments = toUIPayments(orderDetail.changePayments);

        final JowiShopApp app = (JowiShopApp) getApplication();
        // The controller is built once; its QR callback prints the receipt with the QR data and
        // only hides the progress indicator, without showing any alert.
        if (mSamCardController == null) {
            mSamCardController = new SamCardController(app.getDataManager(), new SamCardController.Callback() {
                @Override
                public void showDeviceError(int errorType) {
                    LogManager.printLog(TAG, "showDeviceError");
                }

                @Override
                public void showSamCardError(int errorType) {
                    LogManager.printLog(TAG, "showDeviceError");
                }

                @Override
                public void onQrCodeDataReady(String qrCodeData) {
                    LogManager.printLog(TAG, "onQrCodeDataReady -> " + qrCodeData);
                    PrinterController printer = new PrinterController(DebtBillPayActivity.this);
                    printer.init(new IPrinterCallback() {
                        @Override
                        public void onPrintError(int errorCode) {
                            LogManager.printLog(TAG, "onPrintError -> " + errorCode);
                            printer.release();
                            runOnUiThread(() -> showProgress(false, null));
                        }

                        @Override
                        public void onSuccessfulPrint() {
                            LogManager.printLog(TAG, "onSuccessfulPrint");
                            printer.release();
                            runOnUiThread(() -> showProgress(false, null));
                        }
                    });
                    printer.printReceipt(printData, qrCodeData);
                }
            });
        }

        // On a supported device the receipt is printed on a background thread with an empty QR
        // string; on other devices printing is skipped and the success sheet is shown.
        if (mSamCardController.isSupportableDevice()) {
            showProgress(true, getString(R.string.progress_print_in_progress));
            // Printer callbacks may arrive off the main thread, so every UI change inside them
            // goes through runOnUiThread.
            new Thread(() -> {
                final PrinterController printer = new PrinterController(DebtBillPayActivity.this);
                printer.init(new IPrinterCallback() {
                    @Override
                    public void onPrintError(int errorCode) {
                        LogManager.printLog(TAG, "onPrintError -> " + errorCode);
                        // The printer is released before the error alert appears, and retrying
                        // from that alert calls attemptToPrint again, which builds a new
                        // PrinterController.
                        printer.release();
                        runOnUiThread(() -> {
                            showProgress(false, null);
                            handlePrinterError(errorCode);
                        });
                    }

                    @Override
                    public void onSuccessfulPrint() {
                        LogManager.printLog(TAG, "onSuccessfulPrint");
                        printer.release();
                        runOnUiThread(() -> {
                            showProgress(false, null);
                            runOnUiThread(() -> showSuccessfulPrintAlert());
                        });
                    }
                });
                printer.printReceipt(printData, "");
            }).start();
        } else {
            showPaymentSuccessDialog(bill);
        }
    }

    /**
     * Maps each order payment to a printable item in the same order; an empty list gives an empty
     * result.
     */
    private List<PaymentItem> toUIPayments(List<OrderPayment> payments) {
        List<PaymentItem> uiPayments = new ArrayList<>();
        for (OrderPayment payment : payments) {
            final PaymentItem uiPayment = new PaymentItem();

            uiPayment.amount = payment.amount;
            // convertedAmount is the payment's value in the default currency, shown next to the
            // original amount and symbol.
            uiPayment.amountInDefaultCurrency = payment.convertedAmount;
            uiPayment.currencySymbol = payment.symbol;
            uiPayment.paymentAltName = payment.altName;
            uiPayment.paymentTypeName = payment.payType;

            uiPayments.add(uiPayment);
        }
        return uiPayments;
    }

    /**
     * Converts order products to printable items, adding each product's VAT rate and its loyalty
     * discount percent.
     */
    private List<ProductItem> toUIProducts(List<OrderProduct> orderProducts,
                                           List<ShopTax> shopTaxes) {
        List<ProductItem> uiProducts = new ArrayList<>();
        for (OrderProduct product : orderProducts) {
            final ShopTax tax = findTax(product.shopTaxId, shopTaxes);

            final ProductItem uiProduct = new ProductItem();
            uiProduct.count = product.count;
            uiProduct.name = product.name;
            uiProduct.price = product.price;
            uiProduct.total = product.total;
            // A product whose tax id matches no shop tax prints with 0.0 VAT.
            uiProduct.vat = (tax == null ? 0.0 : tax.value);
            uiProduct.discount = product.loyaltyDiscountPercent;

            uiProducts.add(uiProduct);
        }
        return uiProducts;
    }

    /**
     * Linear search returning the first tax whose id equals the product's tax id, or null when
     * none matches or the list is empty.
     */
    private ShopTax findTax(String productTaxId, List<ShopTax> taxes) {
        for (ShopTax tax : taxes) {
            if (tax.id.equals(productTaxId))
                return tax;
        }
        return null;
    }

    // Error codes: 2 - lack of paper, 4 - overheat, 3 - bad voltage
    final void handlePrinterError(int errorCode) {

        // Each alert lets the user retry printing the presenter's current bill; none can be
        // dismissed with back because they are not cancelable.
        if (2 == errorCode) {
            // For the paper case, Close has no listener, so it only dismisses the alert and the
            // user stays on this screen.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.error_lack_of_paper)
                    .setPositiveButton(R.string.repeat, (dialogInterface, i) -> attemptToPrint(mPresenter.getBill()))
                    .setNegativeButton(R.string.close, null)
                    .setCancelable(false)
                    .show()
                    .show();
        } else if (4 == errorCode) {
            // For this and the remaining cases, Close returns the presenter's bill to the caller
            // with RESULT_OK and finishes, so the payment still counts as done without a printed
            // receipt.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.error_printer_overheat)
                    .setPositiveButton(R.string.repeat, (dialogInterface, i) -> attemptToPrint(mPresenter.getBill()))
                    .setNegativeButton(R.string.close, (dialogInterface, i) -> {
                        final Intent data = new Intent();
                        data.putExtra("bill", mPresenter.getBill());
                        setResult(RESULT_OK, data);
                        finish();
                    })
                    .setCancelable(false)
                    .show()
                    .show();
        } else if (3 == errorCode) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.error_printer_voltage)
                    .setPositiveButton(R.string.repeat, (dialogInterface, i) -> attemptToPrint(mPresenter.getBill()))
                    .setNegativeButton(R.string.close, (dialogInterface, i) -> {
                        final Intent data = new Intent();
                        data.putExtra("bill", mPresenter.getBill());
                        setResult(RESULT_OK, data);
                        finish();
                    })
                    .setCancelable(false)
                    .show()
                    .show();
        } else {
            // Any error code other than 2, 3 or 4 falls back to a generic print error message with
            // the same retry and close actions.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.error_print_error)
                    .setPositiveButton(R.string.repeat, (dialogInterface, i) -> attemptToPrint(mPresenter.getBill()))
                    .setNegativeButton(R.string.close, (dialogInterface, i) -> {
                        final Intent data = new Intent();
                        data.putExtra("bill", mPresenter.getBill());
                        setResult(RESULT_OK, data);
                        finish();
                    })
                    .setCancelable(false)
                    .show()
                    .show();
        }
    }

    /**
     * Shown after a successful print; it builds the same kind of bottom sheet as
     * showPaymentSuccessDialog but titles it as a successful print.
     */
    final void showSuccessfulPrintAlert() {
        if (mPaymentSuccessDialog == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_payment_success, null);
            mPaymentSuccessDialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
            mPaymentSuccessDialog.setContentView(contentView);
            TextView titleButton = contentView.findViewById(R.id.newBillBtn);
            TextView title = contentView.findViewById(R.id.title);
            titleButton.setText(R.string.return_to_list);
            title.setText(R.string.success_print);
            // The button returns the presenter's current bill rather than a bill passed in, then
            // finishes with RESULT_OK.
            contentView.findViewById(R.id.newBillBtn).setOnClickListener(btnView -> {
                mPaymentSuccessDialog.dismiss();
                final Intent data = new Intent();
                data.putExtra("bill", mPresenter.getBill());
                setResult(RESULT_OK, data);
                finish();
            });

            mPaymentSuccessBehaviour = BottomSheetBehavior.from((View) contentView.getParent());
            mPaymentSuccessBehaviour.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_EXPANDED && mPaymentSuccessBehaviour instanceof UserLockBottomSheetBehavior) {
                        ((UserLockBottomSheetBehavior) mPaymentSuccessBehaviour).setLocked(true);
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }
            });
        }
        // As with the payment success sheet, back and outside touches are blocked so the button is
        // the only exit.
        mPaymentSuccessDialog.setCancelable(false);
        mPaymentSuccessDialog.setCanceledOnTouchOutside(false);
        mPaymentSuccessBehaviour.setPeekHeight(Utils.dpToPx(300));

        mPaymentSuccessDialog.show();
    }
}
