/*
 * Runs the returns screen: the cashier finds a bill by number, adjusts the quantities to return,
 * picks cash or card, and sends the refund through ReturnsPresenter, which reports back through
 * the ViewContract methods. The screen switches between search mode and bill mode by changing
 * which views are visible. On devices with a SAM card, attemptToRefund checks the card, the clock,
 * the Z report and the available funds on a worker thread before asking the presenter to refund.
 * After the server confirms, registerReceiptAndPrint records the refund on the card and prints the
 * receipt with the returned QR data. Error dialogs offer a retry that re-enters the failed step,
 * and the shared mSamCardManager is released and cleared in most check branches so that the next
 * step builds a fresh controller.
 */
package com.lorletor.cashbox.ui.returns;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lorletor.cashbox.AuthController;
import com.lorletor.cashbox.JowiShopApp;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BaseActivity;
import com.lorletor.cashbox.base.InjectManager;
import com.lorletor.cashbox.data.response_model.Unit;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.ofd_data.OfdErrorDialog;
import com.lorletor.cashbox.ofd_data.ofd.OfdSamCardStatusTypes;
import com.lorletor.cashbox.ofd_data.ofd.SamCardController;
import com.lorletor.cashbox.ofd_data.ofd.model.ZReportInfo;
import com.lorletor.cashbox.printer.IPrinterCallback;
import com.lorletor.cashbox.printer.PrinterController;
import com.lorletor.cashbox.printer.model.PrintData;
import com.lorletor.cashbox.ui.product_basket.TopAndBottomSpaceDecorator;
import com.lorletor.cashbox.ui.product_basket.UserLockBottomSheetBehavior;
import com.lorletor.cashbox.ui.returns.model.Bill;
import com.lorletor.cashbox.ui.returns.model.OrderProduct;
import com.lorletor.cashbox.utils.DateUtils;
import com.lorletor.cashbox.utils.LogManager;
import com.lorletor.cashbox.utils.Utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class ReturnsActivity extends BaseActivity implements ReturnsPresenter.ViewContract {

    /**
     * Log tag used by every LogManager call in this class.
     */
    static final String TAG = ReturnsActivity.class.getSimpleName();

    private ReturnsPresenter mPresenter;

    private View mSearchViewContainer;
    private View mHeaderView;
    private View mClearBtn;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private EditText mSearchView;
    private View mBottomContainer;

    private ReturnAdapter mReturnAdapter;

    private ReturnProductView mReturnProductView;
    private BottomSheetDialog mReturnDialog;
    private BottomSheetBehavior<View> mReturnDialogBehaviour;
    private TextView mBillNumberView;
    private TextView mAmountToReturnView;
    private RadioGroup mRadioGroup;

    /**
     * Display format with a space as the grouping separator and the default HALF_EVEN rounding,
     * e.g. 1234567.891 becomes "1 234 567.89".
     */
    private DecimalFormat mDecimalFormat;
    /**
     * Two-decimal format without grouping that rounds toward floor, e.g. 12.349 becomes "12.34",
     * so that its output can be read back with Double.parseDouble.
     */
    private DecimalFormat mFiatFormat;
    /**
     * Holds "cash" or "card". It is kept across dialog openings, so reopening the refund dialog
     * restores the last choice.
     */
    private String mPaymentType;
    private AuthController mAuthController;

    /**
     * Created lazily by attemptToRefund (with no callback) or by registerReceiptAndPrint (with the
     * print callback). Most paths release it and set it to null when they finish.
     */
    private SamCardController mSamCardManager;
    /**
     * Built once and shared by the close-report, open-report and sync alerts. Each of them
     * switches its content before showing it.
     */
    private OfdErrorDialog mOfdErrorDialog;
    /**
     * Request code sent with the system date settings intent.
     */
    private static final int DATE_TIME_SETTINGS = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogManager.printLog(TAG, "onCreate");

        setContentView(R.layout.activity_returns);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // initViews must run first, because init ends with showSearchView, which uses the views it
        // looks up.
        initViews();
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogManager.printLog(TAG, "onDestroy");

        // Detaching the presenter first stops its callbacks from reaching views that are being
        // destroyed.
        if (mPresenter != null) {
            mPresenter.onDetach();
        }

        if (mReturnProductView != null) {
            mReturnProductView.release();
        }

        if (mSamCardManager != null) {
            mSamCardManager.release();
        }

        if (mOfdErrorDialog != null) {
            mOfdErrorDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // In bill mode, Back returns to the search field instead of leaving the screen. Only from
        // search mode does it close the activity.
        if (mSearchViewContainer.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        } else {
            showSearchView();
        }
    }

    @Override
    public void showSearchLoading(boolean show) {
        LogManager.printLog(TAG, "showSearchLoading -> " + show);
        showProgress(show, getString(R.string.search_bill));
    }

    @Override
    public void showSearchError(ApiError error) {
        LogManager.printLog(TAG, "showSearchError -> " + error.errorMessage);

        showError(true, error, new ErrorDialogCallback() {
            @Override
            public void onRetry() {
                LogManager.printLog(TAG, "onRetry");
                // The retry repeats the search with whatever text the field holds now, trimmed,
                // for the current company and shop.
                mPresenter.search(mAuthController.getCompanyId(), mAuthController.getShopId(), mSearchView.getText().toString().trim());
            }

            @Override
            public void onCancel() {
                LogManager.printLog(TAG, "onCancel");
            }
        });
    }

    @Override
    public void showSearchSuccess(String billNumber) {
        LogManager.printLog(TAG, "showSearchSuccess");
        showBillView(billNumber);
    }

    @Override
    public void showRefundLoading(boolean show) {
        LogManager.printLog(TAG, "showRefundLoading -> " + show);
        showProgress(show, getString(R.string.progress_refund_bill));
    }

    @Override
    public void showRefundError(ApiError error) {
        LogManager.printLog(TAG, "showRefundError -> " + error.errorMessage);

        showError(true, error, new ErrorDialogCallback() {
            @Override
            public void onRetry() {
                LogManager.printLog(TAG, "onRetry");
                // The retry runs the whole pre-check again, including the SAM card and Z report
                // checks, not just the server request.
                attemptToRefund();
            }

            @Override
            public void onCancel() {
                LogManager.printLog(TAG, "onCancel");
            }
        });
    }

    @Override
    public void showRefundSuccess(String billNumber) {
        LogManager.printLog(TAG, "showRefundSuccess");
        // The billNumber argument is not used here. The receipt is built from the presenter's
        // current print data.
        registerReceiptAndPrint(mPresenter.getPrintData());
    }

    @Override
    public void showResult(List<OrderProduct> orderProducts) {
        LogManager.printLog(TAG, "showResult");
        setAdapter(orderProducts);
    }

    @Override
    public void showSearchView() {
        LogManager.printLog(TAG, "showSearchView");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.title_activity_returns));
        }

        mHeaderView.setVisibility(View.GONE);
        mSwipeRefreshLayout.setVisibility(View.GONE);
        mBottomContainer.setVisibility(View.GONE);

        mSearchView.setText("");
        mSearchViewContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void showRefundProductView(OrderProduct orderProduct, Unit unit) {
        LogManager.printLog(TAG, "showRefundProductView");

        // One product view is created and then reused. Its callback hands the chosen quantity back
        // to the presenter, which updates the basket.
        if (mReturnProductView == null) {
            mReturnProductView = new ReturnProductView(this);
        }

        mReturnProductView.show(orderProduct, unit, (product, quantity) -> {
            LogManager.printLog(TAG, "onRefund -> " + quantity);
            mPresenter.updateProduct(product, quantity);
        });
    }

    @Override
    public void showRefundDialog(Bill bill, double amountToRefund, UIShopCurrencyDetail currencyDetail) {
        LogManager.printLog(TAG, "showRefundDialog");
        openRefundDialog(bill, amountToRefund, currencyDetail);
    }

    private void initViews() {
        mSearchViewContainer = findViewById(R.id.toolBox);
        mSearchView = findViewById(R.id.searchView);
        mClearBtn = findViewById(R.id.clearBtn);

        mHeaderView = findViewById(R.id.header);
        mSwipeRefreshLayout = findViewById(R.id.swipeLayout);
        mRecyclerView = findViewById(R.id.recyclerView);
        mBottomContainer = findViewById(R.id.bottomBar);
        // Pull-to-refresh is turned off. The layout is only shown or hidden together with the
        // list.
        mSwipeRefreshLayout.setEnabled(false);

        mClearBtn.setOnClickListener(v -> {
            mSearchView.setText("");
        });

        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                LogManager.printLog(TAG, "afterTextChanged -> " + s);
                // The clear button appears only while the field has text.
                mClearBtn.setVisibility(s.toString().isEmpty() ? View.GONE : View.VISIBLE);
            }
        });

        mSearchView.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            LogManager.printLog(TAG, "onEditorAction -> " + actionId);
            // Only the keyboard's search action starts a search. Returning false for other actions
            // leaves them to the default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                mPresenter.search(mAuthController.getCompanyId(), mAuthController.getShopId(), mSearchView.getText().toString().trim());
                return true;
            } else {
                return false;
            }
        });

        // The return button asks the presenter to run its search-click handling, not a refund.
        findViewById(R.id.returnBtn).setOnClickListener(v -> {
            mPresenter.onSearchClick();
        });

        findViewById(R.id.refundBtn).setOnClickListener(v -> {
            mPresenter.onRefundClick();
        });
    }

    private void init() {
        JowiShopApp jowiShopApp = (JowiShopApp) getApplication();
        InjectManager injectManager = jowiShopApp.getInjectManager();

        // Locale.US symbols with an explicit '.' decimal separator keep mFiatFormat output
        // parseable by Double.parseDouble in attemptToRefund, whatever the device locale.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setGroupingSeparator(' ');
        symbols.setDecimalSeparator('.');

        mDecimalFormat = new DecimalFormat("#,##0.00", symbols);
        mFiatFormat = new DecimalFormat("0.00", symbols);
        // FLOOR means a value compared against the report limits never grows by rounding. For
        // example, 100.129 is checked as 100.12.
        mFiatFormat.setRoundingMode(RoundingMode.FLOOR);

        // Cash is the default until the radio group in the refund dialog changes it.
        mPaymentType = "cash";
        mAuthController = jowiShopApp.getAuthController();

        // The presenter gets the app's Rx schedulers, the returns repository and this activity as
        // its view. It is attached before the search view is shown.
        mPresenter = new ReturnsPresenter(jowiShopApp.getRxSchedulers(), injectManager.getReturnsRepo(), this);
        mPresenter.onAttach();

        showSearchView();
    }

    private void setAdapter(List<OrderProduct> orderProducts) {
        LogManager.printLog(TAG, "setAdapter -> " + orderProducts.size());
        // The adapter, layout manager and spacing decoration are set up only on the first result.
        // Later results just replace the content, so the decoration is not added twice.
        if (mReturnAdapter == null) {
            mReturnAdapter = new ReturnAdapter((v, position, orderProduct) -> {
                LogManager.printLog(TAG, "onItemClick -> " + position);
                mPresenter.onItemClicked(position, orderProduct);
            });

            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            mRecyclerView.addItemDecoration(new TopAndBottomSpaceDecorator(0, 24));
            mRecyclerView.setAdapter(mReturnAdapter);
        }

        mReturnAdapter.updateContent(orderProducts);
    }

    private void showBillView(String billNumber) {
        Utils.hideKeyboard(this);

        mSearchViewContainer.setVisibility(View.GONE);

        mHeaderView.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        mBottomContainer.setVisibility(View.VISIBLE);

        if (getSupportActionBar() != null) {
            // Each "@" in the placeholder resource is replaced by the bill number to form the
            // toolbar title.
            String title = getString(R.string.bill_number_placeholder).replace("@", billNumber);
            getSupportActionBar().setTitle(title);
        }
    }

    private void openRefundDialog(Bill bill, double amountToReturn, UIShopCurrencyDetail currencyDetail) {
        // The bottom sheet is inflated and wired once. Later calls only refresh the bill number,
        // the amount and the selected payment type.
        if (mReturnDialog == null) {
            View dialogContentView = LayoutInflater.from(this).inflate(R.layout.dialog_bill_refund, null);
            mReturnDialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
            mReturnDialog.setContentView(dialogContentView);
            // The sheet cannot be dismissed by Back or by an outside touch. Only the arrow, the
            // close button or the refund button close it.
            mReturnDialog.setCancelable(false);
            mReturnDialog.setCanceledOnTouchOutside(false);

            mBillNumberView = dialogContentView.findViewById(R.id.title);
            mAmountToReturnView = dialogContentView.findViewById(R.id.totalPrice);

            dialogContentView.findViewById(R.id.fakeArrowView).setOnClickListener(v -> {
                mReturnDialog.dismiss();
            });

            mRadioGroup = dialogContentView.findViewById(R.id.radioGroup);
            mRadioGroup.setOnCheckedChangeListener((radioGroup, i) -> {
                // This logs the type that was selected before the change, because the assignment
                // comes after it.
                LogManager.printLog(TAG, "checked -> " + mPaymentType);

                // Any checked id other than the cash button is treated as a card payment.
                if (i == R.id.cash) {
                    mPaymentType = "cash";
                } else {
                    mPaymentType = "card";
                }
            });

            // The behaviour belongs to the sheet container, which is the parent of the inflated
            // content view.
            mReturnDialogBehaviour = BottomSheetBehavior.from((View) dialogContentView.getParent());

            mReturnDialogBehaviour.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Once the sheet is fully expanded, it is locked if the behaviour is the
                    // lockable subclass, so dragging cannot move it.
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        if(mReturnDialogBehaviour instanceof UserLockBottomSheetBehavior){
                            ((UserLockBottomSheetBehavior) mReturnDialogBehaviour).setLocked(true);
                        }
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            });

            // The refund starts before the dialog closes. On SAM devices the checks continue on a
            // worker thread after the dismissal.
            dialogContentView.findViewById(R.id.refundBtn).setOnClickListener(v -> {
                attemptToRefund();
                mReturnDialog.dismiss();
            });

            dialogContentView.findViewById(R.id.closeBtn).setOnClickListener(v -> {
                mReturnDialog.dismiss();
            });
        }

        String billNumber = getString(R.string.bill_refund) + " " + bill.order.number;
        mBillNumberView.setText(billNumber);
        // Shows the amount with grouping and the currency symbol, e.g. 150000.5 becomes "150
        // 000.50" followed by the symbol.
        String returnFiat = mDecimalFormat.format(amountToReturn) + " " + currencyDetail.symbol;
        mAmountToReturnView.setText(returnFiat);

        // Restores the last payment type. The check triggers the listener, which stores the same
        // value again.
        if (mPaymentType.equals("cash")) {
            mRadioGroup.check(R.id.cash);
        } else {
            mRadioGroup.check(R.id.bankCard);
        }

        // The sheet opens with a peek height of 450 dp, converted to pixels.
        mReturnDialogBehaviour.setPeekHeight(Utils.dpToPx(450));
        mReturnDialog.show();
    }

    private void attemptToRefund() {
        JowiShopApp jowiShopApp = (JowiShopApp) getApplication();

        // The controller built here has no callback, because this method only queries status and
        // does not register anything.
        if (mSamCardManager == null) {
            mSamCardManager = new SamCardController(jowiShopApp.getDataManager(), null);
        }

        // Devices without SAM support skip all checks and refund directly with no report number,
        // as in the final else branch.
        if (mSamCardManager.isSupportableDevice()) {
            new Thread(() -> {
                // Support is checked again on the worker thread. If it fails, the controller is
                // released and an alert is shown on the UI thread.
                if (!mSamCardManager.isSupportableDevice()) {
                    mSamCardManager.release();
                    runOnUiThread(this::showSamCardSupportAlert);
                } else if (!mSamCardManager.isSamCardAvailable()) {
                    mSamCardManager.release();
                    mSamCardManager = null;
                    runOnUiThread(this::showSamCardNotAvailableIssue);
                } else if (!DateUtils.isDateCorrect(null)) {
                    mSamCardManager.release();
                    mSamCardManager = null;
                    runOnUiThread(this::showIncorrectDateError);
                } else {
                    ZReportInfo currentReportInfo = mSamCardManager.getCurrentReportInfo();
                    // A refund needs an open Z report. A missing or closed report leads to
                    // showReportIsNotOpen.
                    if (currentReportInfo != null && currentReportInfo.isReportOpen()) {
                        // A terminal that has been offline for 24 hours must go online before
                        // refunding.
                        if (mSamCardManager.isOfflineFor24Hours()) {
                            mSamCardManager.release();
                            mSamCardManager = null;
                            runOnUiThread(this::showNeedGoOnlineAlert);
                        } else {

                            // The controller is released and cleared before the refund request.
                            // This way registerReceiptAndPrint later builds a new one carrying the
                            // print callback.
                            mSamCardManager.release();
                            mSamCardManager = null;

                            // The limit checks and the refund call run on the UI thread, because
                            // they read the presenter and change the views. currentReportInfo is
                            // captured from the worker.
                            runOnUiThread(() -> {
                                PrintData printData = mPresenter.getPrintData();
                                // Totals are floor-formatted to two decimals and parsed back, e.g.
                                // 100.129 becomes 100.12. This comparison uses the same precision
                                // as the amounts shown on the receipt.
                                double sumToReturn = Double.parseDouble(mFiatFormat.format(printData.getTotalPrice()));
                                double totalVat = Double.parseDouble(mFiatFormat.format(printData.getTotalVat()));

                                boolean isEnoughFund;
                                boolean isEnoughVAT;
                                // Card refunds are limited by the report's card balance and cash
                                // refunds by its cash balance. The VAT limit is the same in both
                                // cases.
                                if ("card".equals(mPaymentType)) {
                                    isEnoughFund = currentReportInfo.getAvailableCard() >= sumToReturn;
                                    isEnoughVAT = currentReportInfo.getAvailableVAT() >= totalVat;
                                } else {
                                    isEnoughFund = currentReportInfo.getAvailableCash() >= sumToReturn;
                                    isEnoughVAT = currentReportInfo.getAvailableVAT() >= totalVat;
                                }

                                LogManager.printLog(TAG, "sumToReturn -> " + sumToReturn);
                                LogManager.printLog(TAG, "totalVat -> " + totalVat);
                                LogManager.printLog(TAG, "samCardCash -> " + currentReportInfo.getAvailableCash());
                                LogManager.printLog(TAG, "samCardSaleVat -> " + currentReportInfo.getAvailableVAT());

                                // Funds are checked before VAT, so only one shortage alert appears
                                // at a time.
                                if (!isEnoughFund) {
                                    showNotEnoughFundToRefund("card".equals(mPaymentType));
                                } else if (!isEnoughVAT) {
                                    showNotEnoughVATToRefund();
                                } else {
                                    // The open Z report's number goes with the request, so the
                                    // server can tie the refund to the fiscal report.
                                    mPresenter.refund(
                                            currentReportInfo.number,
                                            mAuthController.getCompanyId(),
                                            mAuthController.getShopId(),
                                            mPaymentType
                                    );
                                }
                            });
                        }
                    } else {
                        mSamCardManager.release();
                        mSamCardManager = null;
                        runOnUiThread(this::showReportIsNotOpen);
                    }
                }
            }).start();
        } else {
            // Without SAM support, the report number is null and no fund or VAT limits apply.
            mPresenter.refund(null, mAuthController.getCompanyId(), mAuthController.getShopId(), mPaymentType);
        }
    }

    private void showNotEnoughVATToRefund() {
        // Repeat restarts the refund flow through the presenter. Close finishes the activity.
        new AlertDialog.Builder(this)
                .setMessage(R.string.z_report_not_enough_vat)
                .setPositiveButton(R.string.repeat, (dialogInterface, i) -> {
                    mPresenter.onRefundClick();
                })
                .setNegativeButton(R.string.close, (dialogInterface, i) -> {
                    finish();
                })
                .setCancelable(false)
                .show()
                .show();
    }

    private void showNotEnoughFundToRefund(boolean isCard) {
        // The message depends on whether the card or the cash balance ran short.
        new AlertDialog.Builder(this)
                .setMessage(isCard ? R.string.z_report_not_enough_fund_card : R.string.z_report_not_enough_fund)
                .setPositiveButton(R.string.repeat, (dialogInterface, i) -> {
                    mPresenter.onRefundClick();
                })
                .setNegativeButton(R.string.close, (dialogInterface, i) -> {
                    finish();
                })
                .setCancelable(false)
                .show()
                .show();
    }

    private void registerReceiptAndPrint(PrintData printData) {
        JowiShopApp jowiShopApp = (JowiShopApp) getApplication();

        // The callback is attached only when this method creates the controller. On SAM devices
        // attemptToRefund has cleared the field beforehand.
        if (mSamCardManager == null) {
            mSamCardManager = new SamCardController(jowiShopApp.getDataManager(), new SamCardController.Callback() {
                @Override
                public void showDeviceError(int resultCode) {
                    LogManager.printLog(TAG, "showDeviceError");
                    runOnUiThread(() -> {
                        handleDeviceError(resultCode, printData);
                    });
                }

                @Override
                public void showSamCardError(int resultCode) {
                    LogManager.printLog(TAG, "showDeviceError");
                    runOnUiThread(() -> {
                        handleSamCardError(resultCode, printData);
                    });
                }

                @Override
                public void onQrCodeDataReady(String qrCodeData) {
                    LogManager.printLog(TAG, "onQrCodeDataReady -> " + qrCodeData);
                    // A printer controller is created for each QR event and released on both
                    // outcomes before the UI is updated.
                    PrinterController printerController = new PrinterController(jowiShopApp);
                    printerController.init(new IPrinterCallback() {
                        @Override
                        public void onPrintError(int resultCode) {
                            LogManager.printLog(TAG, "onPrintError -> " + resultCode);

                            printerController.release();
                            runOnUiThread(() -> {
                                showProgress(false, null);
                                handlePrinterError(resultCode, printData);
                            });
                        }

                        @Override
                        public void onSuccessfulPrint() {
                            printerController.release();
                            runOnUiThread(() -> {
                                showProgress(false, null);
                                // The success dialog follows a completed print and returns the
                                // screen to search mode when it is closed.
                                showRefundSuccessDialog(printData.billNumber);
                            });
                        }
                    });

                    printerController.printReceipt(printData, qrCodeData);
                }
            });
        }

        // SAM-capable devices register the refund on the card on a worker thread, and the
        // controller callback's onQrCodeDataReady prints it with the QR data. Other devices skip
        // printing and go straight to the success dialog.
        if (mSamCardManager.isSupportableDevice()) {
            // One timestamp is taken and used both inside the bill string and as the second
            // registration argument, so the two values match.
            String time = DateUtils.getDateTime();
            new Thread(() -> registerRefund(mSamCardManager.convertBillToString(printData.products,
                    printData.getCardPayment(), printData.getCashPayment(true), time), time)).start();
        } else {
            // This only hides the progress indicator. The message argument is not shown.
            showProgress(false, getString(R.string.progress_print_in_progress));
            showRefundSuccessDialog(printData.billNumber);
        }
    }

    private void showPrintProgress() {
        showProgress(true, getString(R.string.progress_print_in_progress));
    }

    /**
     * Runs on the caller's thread; registerReceiptAndPrint calls it from a worker thread. The
     * outcome arrives later through the controller callback, not as a return value.
     */
    private void registerRefund(String transactionId, String sumToRefund) {
        mSamCardManager.registerRefund(transactionId, sumToRefund);
    }

    final void showRefundSuccessDialog(String billNumber) {
        // A framework dialog with the DialogTheme style. It cannot be cancelled, so the close
        // button is the only way out.
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this, R.style.DialogTheme);
        alertDialog.setCancelable(false);
        String message = getString(R.string.success_refund).replace("@", billNumber);
        alertDialog.setMessage(message);

        android.app.AlertDialog alert = alertDialog.create();
        alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.close), (dialogInterface, i) -> {
            // Closing resets the screen to an empty search field, ready for the next bill.
            showSearchView();
            dialogInterface.dismiss();
        });

        alert.show();
    }

    final void handlePrinterError(int errorCode, PrintData printData) {
        // Codes 2, 4 and 3 show the lack-of-paper, overheat and voltage messages, and any other
        // code shows a generic print error. In every case, Repeat runs registration and printing
        // again, and Close goes to the success dialog, because the refund has already been
        // accepted by the server.
        if (2 == errorCode) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.error_lack_of_paper)
                    .setPositiveButton(R.string.repeat, (dialogInterface, i) -> {
                        registerReceiptAndPrint(printData);
                    })
                    .setNegativeButton(R.string.close, (dialogInterface, i) -> {
                        showRefundSuccessDialog(printData.billNumber);
                    })
                    .setCancelable(false)
                    .show()
                    .show();
        } else if (4 == errorCode) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.error_printer_overheat)
                    .setPositiveButton(R.string.repeat, (dialogInterface, i) -> {
                        registerReceiptAndPrint(printData);
                    })
                    .setNegativeButton(R.string.close, (dialogInterface, i) -> {
                        showRefundSuccessDialog(printData.billNumber);
                    })
                    .setCancelable(false)
                    .show()
                    .show();
        } else if (3 == errorCode) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.error_printer_voltage)
                    .setPositiveButton(R.string.repeat, (dialogInterface, i) -> {
                        registerReceiptAndPrint(printData);
                    })
                    .setNegativeButton(R.string.close, (dialogInterface, i) -> {
                        showRefundSuccessDialog(printData.billNumber);
                    })
                    .setCancelable(false)
                    .show()
                    .show();
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.error_print_error)
                    .setPositiveButton(R.string.repeat, (dialogInterface, i) -> {
                        registerReceiptAndPrint(printData);
                    })
                    .setNegativeButton(R.string.close, (dialogInterface, i) -> {
                        showRefundSuccessDialog(printData.billNumber);
                    })
                    .setCancelable(false)
                    .show()
                    .show();
        }
    }

    private void handleDeviceError(int errorCode, PrintData printData) {
        // The result code is not shown. Every device error gets the same hardware message, with
        // the same repeat and close choices as printer errors.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.error_terminal_hardware_issue))
                .setPositiveButton(R.string.repeat, (dialogInterface, i) -> {
                    registerReceiptAndPrint(printData);
                })
                .setNegativeButton(R.string.close, (dialogInterface, i) -> {
                    showRefundSuccessDialog(printData.billNumber);
                })
                .setCancelable(false)
                .show()
                .show();
    }

    private void showSamCardNotAvailableIssue() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.error_no_sam_card)
                .setPositiveButton(R.string.repeat, (dialogInterface, i) -> {
                    mPresenter.onRefundClick();
                })
                .setNegativeButton(R.string.close, (dialogInterface, i) -> {
                    // Close here ends the whole app through finishApp, not just this screen.
                    finishApp();
                })
                .setCancelable(false)
                .show()
                .show();
    }

    private void handlePrinterPreCheckError(int errorCode) {
        // Uses the same code-to-message mapping as handlePrinterError, but Repeat restarts the
        // refund pre-check, and Close only dismisses the dialog.
        if (2 == errorCode) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.error_lack_of_paper)
                    .setPositiveButton(R.string.repeat, (dialogInterface, i) -> {
                        attemptToRefund();
                    })
                    .setNegativeButton(R.string.close, null)
                    .setCancelable(false)
                    .show()
                    .show();
        } else if (4 == errorCode) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.error_printer_overheat)
                    .setPositiveButton(R.string.repeat, (dialogInterface, i) -> {
                        attemptToRefund();
                    })
                    .setNegativeButton(R.string.close, null)
                    .setCancelable(false)
                    .show()
                    .show();
        } else if (3 == errorCode) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.error_printer_voltage)
                    .setPositiveButton(R.string.repeat, (dialogInterface, i) -> {
                        attemptToRefund();
                    })
                    .setNegativeButton(R.string.close, null)
                    .setCancelable(false)
                    .show()
                    .show();
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.error_print_error)
                    .setPositiveButton(R.string.repeat, (dialogInterface, i) -> {
                        attemptToRefund();
                    })
                    .setNegativeButton(R.string.close, null)
                    .setCancelable(false)
                    .show()
                    .show();
        }
    }

    private void showSamCardSupportAlert() {
        // An information-only alert; its close button just dismisses it.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.error_current_device_not_support_sam_card))
                .setNegativeButton(R.string.close, null)
                .setCancelable(false)
                .show()
                .show();
    }

    private void showPrinterSupportAlert() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.error_current_device_not_supported))
                .setNegativeButton(R.string.close, null)
                .setCancelable(false)
                .show()
                .show();
    }

    private void showIncorrectDateError() {
        // Builder.show creates and shows the dialog, which is needed before getButton can return
        // the buttons whose colours are set below.
        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(R.string.error_incorrect_time)
                .setPositiveButton(R.string.open_settings, (dialogInterface, i) -> {
                    // Opens the system date and time settings so the user can correct the clock
                    // that failed the check.
                    openDateTimeSettings();
                })
                .setNegativeButton(R.string.close, (dialogInterface, i) -> {
                    finish();
                })
                .setCancelable(false)
                .show();

        Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(Color.parseColor("#2196f3"));
        Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTextColor(Color.parseColor("#2196f3"));

        alert.show();
    }

    private void handleSamCardError(int resultCode, PrintData printData) {
        // The checks run in order: a result that needs the report closed wins over one that needs
        // a data sync. Anything else shows the card's own description with the repeat and close
        // choices.
        if (OfdSamCardStatusTypes.shouldCloseReport(resultCode)) {
            showReportShouldBeClosedAlert();
        } else if (OfdSamCardStatusTypes.shouldSyncData(resultCode)) {
            showReportSyncAlert();
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(OfdSamCardStatusTypes.getResultCodeDescription(this, resultCode))
                    .setPositiveButton(R.string.repeat, (dialogInterface, i) -> {
                        registerReceiptAndPrint(printData);
                    })
                    .setNegativeButton(R.string.close, (dialogInterface, i) -> {
                        showRefundSuccessDialog(printData.billNumber);
                    })
                    .setCancelable(false)
                    .show()
                    .show();
        }
    }

    private void showNeedGoOnlineAlert() {
        // Hides any progress indicator first, because this alert can follow the refund pre-check.
        showProgress(false, "");

        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(R.string.error_terminal_offline24)
                .setNegativeButton(R.string.close, null)
                .setCancelable(false)
                .show();

        Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(Color.parseColor("#2196f3"));
        Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTextColor(Color.parseColor("#2196f3"));

        alert.show();
    }

    private void showReportShouldBeClosedAlert() {
        // Whichever report alert runs first builds the shared dialog, with a callback that only
        // logs. The others reuse it with the same callback.
        if (mOfdErrorDialog == null) {
            JowiShopApp jowiShopApp = (JowiShopApp) getApplication();
            mOfdErrorDialog = new OfdErrorDialog(this, jowiShopApp.getDataManager(), new OfdErrorDialog.Callback() {
                @Override
                public void onCancel() {
                    LogManager.printLog(TAG, "onCancel");
                }

                @Override
                public void onSuccess() {
                    LogManager.printLog(TAG, "onSuccess");
                }
            });
        }

        // Switches the shared dialog to its close-report content before showing it.
        mOfdErrorDialog.showCloseReportView();
        mOfdErrorDialog.show();
    }

    private void showReportIsNotOpen() {
        if (mOfdErrorDialog == null) {
            JowiShopApp jowiShopApp = (JowiShopApp) getApplication();
            mOfdErrorDialog = new OfdErrorDialog(this, jowiShopApp.getDataManager(), new OfdErrorDialog.Callback() {
                @Override
                public void onCancel() {
                    LogManager.printLog(TAG, "onCancel");
                }

                @Override
                public void onSuccess() {
                    LogManager.printLog(TAG, "onSuccess");
                }
            });
        }

        // Switches the shared dialog to its open-report content, since a refund needs an open Z
        // report.
        mOfdErrorDialog.showOpenReportView();
        mOfdErrorDialog.show();
    }

    private void showReportSyncAlert() {
        if (mOfdErrorDialog == null) {
            JowiShopApp jowiShopApp = (JowiShopApp) getApplication();
            mOfdErrorDialog = new OfdErrorDialog(this, jowiShopApp.getDataManager(), new OfdErrorDialog.Callback() {
                @Override
                public void onCancel() {
                    LogManager.printLog(TAG, "onCancel");
                }

                @Override
                public void onSuccess() {
                    LogManager.printLog(TAG, "onSuccess");
                }
            });
        }

        // Switches the shared dialog to the view that sends unsent data, for result codes that
        // call for a sync.
        mOfdErrorDialog.showSendUnsentDataView();
        mOfdErrorDialog.show();
    }

    private void openDateTimeSettings() {
        // The request code lets the result of the settings screen be told apart from other
        // activity results.
        startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), DATE_TIME_SETTINGS);
    }

    private void finishApp() {
        // Returns RESULT_OK with a "close_app" flag set to true, so the calling screen can end the
        // app.
        Intent intent = new Intent();
        intent.putExtra("close_app", true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
