/*
 * Runs the payment screen: the operator adds payments in chosen currencies and pay types, may
 * attach a loyalty client and an assistant, then finishes the order. The activity is the view for
 * PaymentPresenter, which drives the flow and calls back the show methods. The marketing web
 * socket recalculates totals whenever the client or card changes and feeds each result back into
 * the presenter. On finish, a device that supports a SAM card is checked off the main thread
 * before the presenter completes payment with the open Z-report number. After a successful payment
 * the receipt is registered on the SAM card, printed with the returned QR data, and a success
 * sheet closes the screen with RESULT_OK.
 */
package com.lorletor.cashbox.ui.payment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lorletor.cashbox.JowiShopApp;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BaseActivity;
import com.lorletor.cashbox.data.response_model.Assistant;
import com.lorletor.cashbox.model.UIPaymentVariant;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.model.UIShopPayType;
import com.lorletor.cashbox.ofd_data.OfdErrorDialog;
import com.lorletor.cashbox.ofd_data.ofd.OfdSamCardStatusTypes;
import com.lorletor.cashbox.ofd_data.ofd.SamCardController;
import com.lorletor.cashbox.ofd_data.ofd.model.ZReportInfo;
import com.lorletor.cashbox.printer.IPrinterCallback;
import com.lorletor.cashbox.printer.PrinterController;
import com.lorletor.cashbox.printer.model.PrintData;
import com.lorletor.cashbox.ui.clients.client_list.ClientsActivity;
import com.lorletor.cashbox.ui.clients.client_list.model.Client;
import com.lorletor.cashbox.ui.clients.client_list.model.LoyaltyCard;
import com.lorletor.cashbox.ui.option_view.OptionView;
import com.lorletor.cashbox.ui.payment.model.PayOrderResult;
import com.lorletor.cashbox.ui.product_basket.HorizontalSpaceDecorator;
import com.lorletor.cashbox.ui.product_basket.UserLockBottomSheetBehavior;
import com.lorletor.cashbox.utils.DateUtils;
import com.lorletor.cashbox.utils.LogManager;
import com.lorletor.cashbox.utils.Utils;
import com.lorletor.cashbox.websocket.marketing.MarketingWebSocketManager;
import com.lorletor.cashbox.websocket.marketing.model.RecalculateOrderResult;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds lazily built dialogs and views: each bottom sheet and dialog is created on first use and
 * then reused, so its listeners are attached once. All UI work runs on the main thread, and SAM
 * card, printer and web socket callbacks post back with runOnUiThread.
 */
public class PaymentActivity extends BaseActivity implements PaymentPresenter.ViewContract, MarketingWebSocketManager.Callback {
    static final String TAG = "PaymentActivity";
    /**
     * Request code for the system date settings screen. onActivityResult handles only code 13, so
     * returning from settings triggers nothing here.
     */
    private static final int DATE_TIME_SETTINGS = 101;
    private RecyclerView mPaymentRecyclerView;
    private PaymentAdapter mPaymentAdapter;
    private BottomSheetDialog mPaymentTypeDialog;
    private BottomSheetBehavior<View> mPaymentTypeBehaviour;
    private RecyclerView mCurrencyRecyclerView;
    private RecyclerView mPaymentTypeRecyclerView;
    /**
     * Created in init from onCreate and detached in onDestroy; every user action is routed through
     * it.
     */
    private PaymentPresenter mPresenter;
    private BottomSheetDialog mPaymentInfoDialog;
    private BottomSheetBehavior<View> mPaymentInfoBehaviour;
    private TextView mBaseAmountView;
    private TextView mDiscountView;
    private TextView mTaxView;
    private TextView mFinalAmountView;
    private BottomSheetDialog mPaymentSuccessDialog;
    private BottomSheetBehavior<View> mPaymentSuccessBehaviour;
    /**
     * Shared amount format for the info sheet, built in init with a space for grouping and a point
     * for decimals.
     */
    private DecimalFormat mDecimalFormat;
    private InputAmountDialog mInputAmountDialog;
    /**
     * Created only on the first successful non-debt payment and then kept, so retries reuse it;
     * released in onDestroy.
     */
    private SamCardController mSamCardManager;
    /**
     * Currency chosen in the pay type sheet; it is overwritten from the currency adapter's
     * selection when a pay type is tapped.
     */
    private UIShopCurrencyDetail mCurrencyDetail;
    private OptionView mOptionView;
    private View mClientInfoContainer;
    private TextView mClientNameView;
    private TextView mCardInfoView;
    private TextView mCardDiscountView;
    /**
     * One OFD error dialog, reused for the close-report, open-report and send-unsent-data views.
     */
    private OfdErrorDialog mOfdErrorDialog;
    /**
     * QR data from the last receipt registration, reused when printing is repeated after a printer
     * error.
     */
    private String mLastQrData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogManager.printLog(TAG, "onCreate");

        setContentView(R.layout.activity_payment);

        // initViews binds the views and click listeners before init creates and starts the
        // presenter; the listeners read mPresenter only when clicked, after it exists.
        initViews();
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogManager.printLog(TAG, "onDestroy");

        // mPresenter is always set in init during onCreate, so it is not null here.
        mPresenter.onDetach();
        // The SAM card controller exists only after a non-debt payment succeeded, hence the null
        // check.
        if (mSamCardManager != null) {
            mSamCardManager.release();
        }

        if (mOfdErrorDialog != null) {
            mOfdErrorDialog.dismiss();
        }

        // The option view exists only if the assistant picker was ever shown.
        if (mOptionView != null) {
            mOptionView.dismiss();
            mOptionView.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribing here and unsubscribing in onPause means recalculation results are delivered
        // to this screen only while it is in front.
        LogManager.printLog(TAG, "onResume");
        ((JowiShopApp) getApplication()).getMarketingManager().subscribe(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        LogManager.printLog(TAG, "onPause");
        ((JowiShopApp) getApplication()).getMarketingManager().unsubscribe();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 13 is the request code used by showClientsPage. A canceled pick skips this branch and
        // leaves the current client unchanged.
        if (requestCode == 13 && resultCode == RESULT_OK) {
            Client client = data.getParcelableExtra("client");
            LoyaltyCard card = data.getParcelableExtra("card");

            mPresenter.setClient(client, card);
            // A new client or card can change discounts, so the order is sent for recalculation.
            updateCalculations();
        }
    }

    @Override
    public void onRecalculateResultStart() {
        // Only logs; nothing is shown while the recalculation runs.
        LogManager.printLog(TAG, "onRecalculateResultStart");
    }

    @Override
    public void onRecalculateResultFinish(RecalculateOrderResult result) {
        LogManager.printLog(TAG, "onRecalculateResult");
        // A null result changes nothing. The presenter update is posted with runOnUiThread, so the
        // presenter and views are touched on the main thread whatever thread delivers the result.
        if (result != null) {
            LogManager.printLog(TAG, "totalToPay -> " + result.message.data.order.amountPayable);
            runOnUiThread(() -> mPresenter.updateCalculations(result.message.data));
        }
    }

    @Override
    public void showNoPaymentError(double totalAmount) {
        // Only logs the total; no message is shown to the operator.
        LogManager.printLog(TAG, "showNoPaymentError -> " + totalAmount);
    }

    @Override
    public void showPayments(List<UIPaymentVariant> payments) {
        LogManager.printLog(TAG, "showPayments");
        setAdapter(payments);
    }

    @Override
    public void showPaymentTypes(List<UIShopPayType> payTypes, List<UIShopCurrencyDetail> currencies) {
        LogManager.printLog(TAG, "showPaymentTypes");

        showPaymentTypeDialog(payTypes, currencies);
    }

    @Override
    public void showPaymentInfo(String currencySymbol, double baseAmount, double discount, double tax, double finalAmount) {
        LogManager.printLog(TAG, "showPaymentInfo");

        showPaymentInfoDialog(currencySymbol, baseAmount, discount, tax, finalAmount);
    }

    @Override
    public void showAssistantsList(List<Assistant> assistants) {
        LogManager.printLog(TAG, "showAssistantsList");

        // Row 0 is always the "without assistant" entry; only displayable assistants follow it, in
        // list order.
        List<String> assistantNames = new ArrayList<>();
        assistantNames.add(getString(R.string.without_assistant));
        for (int i = 0; i < assistants.size(); i++) {
            if (assistants.get(i).isDisplayable()) {
                assistantNames.add(assistants.get(i).getDisplayInfo());
            }
        }

        // With no displayable assistant there is nothing to choose, so no assistant (-1) is
        // selected without showing the picker.
        if (assistantNames.size() == 1) {
            mPresenter.selectAssistant(-1);
            return;
        }

        // The picker is created once and reused; onDestroy dismisses and releases it.
        if (mOptionView == null) {
            mOptionView = new OptionView(this);
        }

        mOptionView.show(getString(R.string.select_assistant), assistantNames, position -> {
            LogManager.printLog(TAG, "onItemSelected -> " + position);

            // Row 0 maps to -1 (no assistant) and row k maps to k-1: picking row 2 passes 1 to
            // selectAssistant.
            if (position == 0) {
                mPresenter.selectAssistant(-1);
            } else {
                mPresenter.selectAssistant(position - 1);
            }
        });
    }

    @Override
    public void showCreateReceiptLoading(boolean loading) {
        LogManager.printLog(TAG, "showCreateReceiptLoading -> " + loading);
        showProgress(loading, getString(R.string.progress_create_receipt));
    }

    @Override
    public void showCreateReceiptError(ApiError error) {
        LogManager.printLog(TAG, "showCreateReceiptError -> " + error.errorMessage);
        // Retry restarts the whole finish flow through the presenter; cancel only logs and leaves
        // the operator on this screen.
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
    public void showCreateReceiptSuccess() {
        LogManager.printLog(TAG, "showCreateReceiptSuccess");
    }

    @Override
    public void showReceiptPayLoading(boolean loading) {
        LogManager.printLog(TAG, "showReceiptPayLoading -> " + loading);
        showProgress(loading, getString(R.string.progress_pay_receipt));
    }

    @Override
    public void showReceiptPayError(ApiError error) {
        LogManager.printLog(TAG, "showCreateReceiptError -> " + error.errorMessage);
        // A failed pay step is retried the same way, by restarting the finish flow from the start
        // rather than repeating only the pay request.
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
    public void showReceiptPaySuccess(PrintData printData, PayOrderResult result) {
        LogManager.printLog(TAG, "showReceiptPaySuccess ->  " + printData.isValidPaymentTypesForOFD());

        JowiShopApp app = (JowiShopApp) getApplication();
        // Payment has gone through, so the marketing order state is cleared before the receipt is
        // registered and printed.
        app.getMarketingManager().clear();

        registerReceiptAndPrint(printData, result);
    }

    @Override
    public void showClientsPage() {
        LogManager.printLog(TAG, "showClientsPage");
        // The chosen client and card come back in onActivityResult under request code 13.
        startActivityForResult(new Intent(this, ClientsActivity.class), 13);
    }

    @Override
    public void checkOfdAvailability() {
        LogManager.printLog(TAG, "checkOfdAvailability");

        // A device with a SAM card checks the card first, off the main thread.
        JowiShopApp app = (JowiShopApp) getApplication();
        // A controller with no callback is built only to ask whether this device supports a SAM
        // card. The full checks talk to the card, so they run on a new thread that reports back
        // through runOnUiThread.
        if (new SamCardController(app.getDataManager(), null).isSupportableDevice()) {
            new Thread(() -> checkSamCardAvailability(app)).start();
            return;
        }
        // Without SAM card support no fiscal checks are made, and payment finishes with a null
        // report number.
        showProgress(false, "");
        mPresenter.doFinishPayment(null);
    }

    /**
     * Runs on a worker thread. Checks, in order, device support, card presence, a correct device
     * date, an open Z-report, and not being offline for 24 hours. The first failing check releases
     * the controller and shows its alert on the UI thread. When all pass, the controller is
     * released and the presenter finishes payment with the open report's number.
     */
    private void checkSamCardAvailability(JowiShopApp app) {
        SamCardController controller = new SamCardController(app.getDataManager(), null);
        if (!controller.isSupportableDevice()) {
            controller.release();

            runOnUiThread(this::showSamCardSupportAlert);
            return;
        }

        if (!controller.isSamCardAvailable()) {
            controller.release();

            runOnUiThread(this::showSamCardNotAvailableIssue);
            return;
        }

        // A wrong device date stops the flow with a dialog that opens system date settings or
        // closes the screen.
        if (!DateUtils.isDateCorrect(null)) {
            controller.release();
            runOnUiThread(this::showIncorrectDateError);
            return;
        }

        ZReportInfo zReportInfo = controller.getCurrentReportInfo();
        // A missing report is handled like a closed one: the operator is offered the open-report
        // view.
        if (zReportInfo == null || !zReportInfo.isReportOpen()) {
            controller.release();

            runOnUiThread(this::showReportIsNotOpen);
            return;
        }

        if (controller.isOfflineFor24Hours()) {
            controller.release();

            runOnUiThread(this::showNeedGoOnlineAlert);
            return;
        }

        controller.release();

        runOnUiThread(() -> {
            // Any progress dialog is hidden before the presenter is handed the report number.
            showProgress(false, "");

            mPresenter.doFinishPayment(zReportInfo.number);
        });
    }

    @Override
    public void showClientInfo(Client client, LoyaltyCard card) {
        LogManager.printLog(TAG, "showClientInfo");

        // The panel is shown only when both client and card are present; otherwise it is hidden.
        if (client != null && card != null) {
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            // "0.##" drops trailing zeros, keeps at most two decimals and always uses a point:
            // 10.0 shows as "10" and 7.5 as "7.5".
            DecimalFormat decimalFormat = new DecimalFormat("0.##", symbols);

            mClientInfoContainer.setVisibility(View.VISIBLE);
            // Each string resource carries an "@" placeholder that is replaced with the value.
            mClientNameView.setText(getString(R.string.placeholder_card_holder_name).replace("@", client.fullName));
            mCardInfoView.setText(getString(R.string.placeholder_card_type).replace("@", card.loyaltyTypeAltName + ", " + card.loyaltyName));
            mCardDiscountView.setText(getString(R.string.placeholder_card_discount).replace("@", decimalFormat.format(card.loyaltyPercent)));
        } else {
            mClientInfoContainer.setVisibility(View.GONE);
        }

        // Runs for every client change, shown or hidden, so the totals follow the current card.
        updateCalculations();
    }

    /**
     * Sends the presenter's products, payments and the card id, or null without a card, to the
     * marketing manager. The recalculated order arrives later in onRecalculateResultFinish, which
     * hands it to the presenter.
     */
    private void updateCalculations() {
        LoyaltyCard card = mPresenter.getLoyaltyCard();
        ((JowiShopApp) getApplication()).getMarketingManager().recalculateOrder(mPresenter.getProducts(),
                mPresenter.getPayments(), card != null ? card.id : null);
    }

    private void initViews() {
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mPaymentRecyclerView = findViewById(R.id.paymentTypeList);
        findViewById(R.id.finishPaymentBtn).setOnClickListener(v -> mPresenter.onFinishPaymentClick());
        findViewById(R.id.infoBtn).setOnClickListener(v -> mPresenter.onPaymentInfoClick());

        findViewById(R.id.clientPanel).setOnClickListener(v -> mPresenter.onAddClientClick());
        findViewById(R.id.deleteBtn).setOnClickListener(v -> mPresenter.onRemoveClientClick());

        mClientInfoContainer = findViewById(R.id.clientInfoContainer);
        mClientNameView = findViewById(R.id.clientName);
        mCardInfoView = findViewById(R.id.cardInfo);
        mCardDiscountView = findViewById(R.id.discount);
    }

    private void init() {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(' ');
        // "#,##0.00" always shows two decimals and groups thousands with a space: 1234567.5
        // formats as "1 234 567.50" and 0 as "0.00".
        mDecimalFormat = new DecimalFormat("#,##0.00", symbols);

        JowiShopApp app = (JowiShopApp) getApplication();
        // The presenter gets the app's schedulers, payment repository, auth controller and offline
        // manager, with this activity as its view.
        mPresenter = new PaymentPresenter(
                app.getRxSchedulers(),
                app.getInjectManager().getPaymentRepo(),
                app.getAuthController(),
                app.getDataManager().getOfflineManager(),
                this);
        mPresenter.onAttach();
        mPresenter.onStart();
    }

    private void setAdapter(List<UIPaymentVariant> payments) {
        // The adapter and RecyclerView are set up on the first call; later calls only replace the
        // list contents.
        if (mPaymentAdapter == null) {
            mPaymentAdapter = new PaymentAdapter((action, position, item) -> {
                LogManager.printLog(TAG, "onItemClick -> " + position);
                // Action 1 removes the payment through the presenter; other actions are ignored
                // here.
                if (action == 1) {
                    mPresenter.deletePayment(item);
                }
            });
            mPaymentRecyclerView.setHasFixedSize(true);
            mPaymentRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            mPaymentRecyclerView.setAdapter(mPaymentAdapter);
        }

        mPaymentAdapter.updateContent(payments);
    }

    /**
     * Shows the sheet for picking a currency and a pay type. The sheet, its behaviour and both
     * lists are built on the first call; every call installs fresh adapters with the given lists.
     */
    private void showPaymentTypeDialog(List<UIShopPayType> payTypes, List<UIShopCurrencyDetail> currencyDetail) {
        if (mPaymentTypeDialog == null) {
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_payment_type, null);
            mPaymentTypeDialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
            mPaymentTypeDialog.setContentView(dialogView);
            mPaymentTypeDialog.setCancelable(true);

            mPaymentTypeBehaviour = BottomSheetBehavior.from((View) dialogView.getParent());
            mPaymentTypeBehaviour.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Once the sheet is fully expanded, a UserLockBottomSheetBehavior is set
                    // locked; any other behaviour is left alone.
                    if (newState == BottomSheetBehavior.STATE_EXPANDED && mPaymentTypeBehaviour instanceof UserLockBottomSheetBehavior) {
                        ((UserLockBottomSheetBehavior) mPaymentTypeBehaviour).setLocked(true);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });

            mCurrencyRecyclerView = dialogView.findViewById(R.id.currencyList);
            mPaymentTypeRecyclerView = dialogView.findViewById(R.id.paymentList);

            mPaymentTypeRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            mCurrencyRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            // Currencies scroll horizontally, with spacing added around items by the decorator.
            mCurrencyRecyclerView.addItemDecoration(new HorizontalSpaceDecorator(20, 20, 0));
        }

        setPaymentInfoAdapter(payTypes, currencyDetail);

        mPaymentTypeDialog.setCancelable(false);
        mPaymentTypeDialog.setCanceledOnTouchOutside(true);
        // The cancel listener dismisses the sheet whenever it is canceled, for example by a touch
        // outside it.
        mPaymentTypeDialog.setOnCancelListener(dialog -> {
            LogManager.printLog(TAG, "onCancel");
            mPaymentTypeDialog.dismiss();
        });
        // The peek height is derived from the screen height through dpToPx.
        mPaymentTypeBehaviour.setPeekHeight(Utils.dpToPx(Utils.getScreenHeight(this)));
        mPaymentTypeDialog.show();
    }

    /**
     * Fills both lists of the pay type sheet, creating new adapters on each call.
     */
    private void setPaymentInfoAdapter(List<UIShopPayType> payTypes, List<UIShopCurrencyDetail> currencyDetail) {
        CurrencyAdapter currencyAdapter = new CurrencyAdapter((action, position, item) -> {
            LogManager.printLog(TAG, "onItemClick -> " + item);
            mCurrencyDetail = item;
        });
        mCurrencyRecyclerView.setAdapter(currencyAdapter);
        currencyAdapter.updateContent(currencyDetail);

        PaymentTypeAdapter paymentTypeAdapter = new PaymentTypeAdapter((action, position, item) -> {
            LogManager.printLog(TAG, "onItemClick -> " + item);
            // The currency is read from the currency adapter's selection at the moment a pay type
            // is tapped, replacing whatever the currency click stored.
            CurrencyAdapter adapter = (CurrencyAdapter) mCurrencyRecyclerView.getAdapter();
            mCurrencyDetail = adapter.getSelectedCurrency();

            // The sheet closes before validation, so a pay type the presenter rejects just closes
            // it without opening the amount dialog.
            mPaymentTypeDialog.dismiss();

            if (mPresenter.isValidPaymentType(item)) {
                showAmountInputDialog(mCurrencyDetail, item);
            }
        });
        mPaymentTypeRecyclerView.setAdapter(paymentTypeAdapter);
        paymentTypeAdapter.updateContent(payTypes);
    }

    /**
     * The dialog is built once; its callback forwards the currency, pay type and entered amount to
     * the presenter, which adds the payment.
     */
    private void showAmountInputDialog(UIShopCurrencyDetail currencyDetail, UIShopPayType type) {
        if (mInputAmountDialog == null) {
            mInputAmountDialog = new InputAmountDialog(this, new InputAmountDialog.Callback() {
                @Override
                public void onSuccess(UIShopCurrencyDetail currencyDetail, UIShopPayType type, double amount) {
                    LogManager.printLog(TAG, "onSuccess");
                    mPresenter.addPayment(currencyDetail, type, amount);
                }

                @Override
                public void onCancel() {
                    LogManager.printLog(TAG, "onClose");
                }
            });
        }
        // Re-initialised on every show with the amount still left to pay and the chosen currency
        // and pay type.
        mInputAmountDialog.init(mPresenter.getLeftAmount(), currencyDetail, type);
        if (mInputAmountDialog.getWindow() != null) {
            // The window background is made transparent, so only the dialog layout's own
            // background is drawn.
            mInputAmountDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        mInputAmountDialog.show();
    }

    /**
     * Shows base amount, discount, tax and final amount, each in the shared format followed by a
     * space and the currency symbol: 15000 with symbol S reads "15 000.00 S".
     */
    private void showPaymentInfoDialog(String currencySymbol, double baseAmount, double discount, double tax, double finalAmount) {
        if (mPaymentInfoDialog == null) {
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_payment_info, null);
            mPaymentInfoDialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
            mPaymentInfoDialog.setContentView(dialogView);
            mPaymentInfoDialog.setCancelable(true);

            mBaseAmountView = dialogView.findViewById(R.id.basePrice);
            mDiscountView = dialogView.findViewById(R.id.discount);
            mTaxView = dialogView.findViewById(R.id.tax);
            mFinalAmountView = dialogView.findViewById(R.id.total);

            dialogView.findViewById(R.id.closeBtn).setOnClickListener(v -> mPaymentInfoDialog.dismiss());

            mPaymentInfoBehaviour = BottomSheetBehavior.from((View) dialogView.getParent());
            mPaymentInfoBehaviour.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_EXPANDED && mPaymentInfoBehaviour instanceof UserLockBottomSheetBehavior) {
                        ((UserLockBottomSheetBehavior) mPaymentInfoBehaviour).setLocked(true);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });
        }
        // The views are filled on every call, so a reused sheet always shows the latest figures.
        mBaseAmountView.setText(mDecimalFormat.format(baseAmount) + " " + currencySymbol);
        mDiscountView.setText(mDecimalFormat.format(discount) + " " + currencySymbol);
        mTaxView.setText(mDecimalFormat.format(tax) + " " + currencySymbol);
        mFinalAmountView.setText(mDecimalFormat.format(finalAmount) + " " + currencySymbol);

        mPaymentInfoDialog.setCancelable(false);
        mPaymentInfoDialog.setCanceledOnTouchOutside(true);
        mPaymentInfoDialog.setOnCancelListener(dialog -> {
            LogManager.printLog(TAG, "onCancel");
            mPaymentInfoDialog.dismiss();
        });

        mPaymentInfoBehaviour.setPeekHeight(Utils.dpToPx(420));
        mPaymentInfoDialog.show();
    }

    /**
     * Final sheet of the flow. It cannot be canceled by back or an outside touch; the new-bill
     * button returns RESULT_OK with an empty intent and finishes the activity.
     */
    final void showPaymentSuccessDialog() {
        if (mPaymentSuccessDialog == null) {
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_payment_success, null);
            mPaymentSuccessDialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
            mPaymentSuccessDialog.setContentView(dialogView);

            dialogView.findViewById(R.id.newBillBtn).setOnClickListener(v -> {
                mPaymentSuccessDialog.dismiss();

                setResult(RESULT_OK, new Intent());
                finish();
            });
            mPaymentSuccessBehaviour = BottomSheetBehavior.from((View) dialogView.getParent());
            mPaymentSuccessBehaviour.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_EXPANDED && mPaymentSuccessBehaviour instanceof UserLockBottomSheetBehavior) {
                        ((UserLockBottomSheetBehavior) mPaymentSuccessBehaviour).setLocked(true);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });
        }

        mPaymentSuccessDialog.setCancelable(false);
        mPaymentSuccessDialog.setCanceledOnTouchOutside(false);

        // Fixed 300 dp peek height for the success sheet.
        mPaymentSuccessBehaviour.setPeekHeight(Utils.dpToPx(300));
        mPaymentSuccessDialog.show();
    }

    /**
     * Debt payments skip fiscal registration and printing and go straight to the success sheet.
     * Otherwise, on a device that supports a SAM card, the receipt is registered off the main
     * thread and printed from the QR callback; on any other device nothing is registered or
     * printed and the success sheet follows.
     */
    private void registerReceiptAndPrint(PrintData printData, @Nullable PayOrderResult orderResult) {
        if (printData.isDebtPayment()) {
            showProgress(false, getString(R.string.progress_print_in_progress));
            showPaymentSuccessDialog();
            return;
        }

        JowiShopApp app = (JowiShopApp) getApplication();
        if (mSamCardManager == null) {
            // The callbacks are bound once, with the printData of the call that creates the
            // controller; later calls reuse this controller and these callbacks.
            mSamCardManager = new SamCardController(app.getDataManager(), new SamCardController.Callback() {
                @Override
                public void showDeviceError(int error) {
                    LogManager.printLog(TAG, "showDeviceError");
                    runOnUiThread(() -> {
                        // Each error callback first hides any open OFD dialog and progress, then
                        // routes the code to its handler.
                        if (mOfdErrorDialog != null) {
                            mOfdErrorDialog.dismiss();
                        }

                        showProgress(false, "");
                        handleDeviceError(error, printData);
                    });
                }

                @Override
                public void showSamCardError(int errorCode) {
                    LogManager.printLog(TAG, "showDeviceError");
                    runOnUiThread(() -> {
                        if (mOfdErrorDialog != null) {
                            mOfdErrorDialog.dismiss();
                        }

                        showProgress(false, "");
                        handleSamCardError(errorCode, printData);
                    });
                }

                @Override
                public void onQrCodeDataReady(String qrData) {
                    LogManager.printLog(TAG, "onQrCodeDataReady -> " + qrData);
                    // Once the fiscal module returns QR data, the receipt is printed with it. The
                    // QR data is kept, so that "repeat" after a printer error reprints the receipt.
                    mLastQrData = qrData;
                    printReceipt(printData, qrData);
                }
            });
        }

        if (mSamCardManager.isSupportableDevice()) {
            // The receipt is registered on the SAM card on a new thread. The callbacks above print
            // it with the QR data, or show the error.
            String time = DateUtils.getDateTime();
            // The same current time is used inside the bill string and as the order number passed
            // to registration.
            new Thread(() -> registerReceipt(mSamCardManager.convertBillToString(printData.products,
                    printData.getCardPayment(), printData.getCashPayment(true), time), time)).start();
        } else {
            showProgress(false, getString(R.string.progress_print_in_progress));
            showPaymentSuccessDialog();
        }
    }

    private void showPrintingProgress() {
        showProgress(true, getString(R.string.progress_print_in_progress));
    }

    /**
     * Runs on the worker thread started in registerReceiptAndPrint; results arrive through the
     * controller callbacks, not as a return value.
     */
    private void registerReceipt(String data, String orderNumber) {
        mSamCardManager.registerReceipt(data, orderNumber);
    }

    /**
     * The printer controller is released in both the error and the success callback.
     */
    private void printReceipt(@Nullable PrintData printData, String qrData) {
        // A new printer controller is made for each attempt, so a repeat after an error starts
        // with a fresh controller.
        PrinterController printerController = new PrinterController((JowiShopApp) getApplication());
        printerController.init(new IPrinterCallback() {
            @Override
            public void onPrintError(int errorCode) {
                LogManager.printLog(TAG, "onPrintError -> " + errorCode);
                printerController.release();
                // Printer callbacks post to the UI thread before touching progress or dialogs.
                runOnUiThread(() -> {
                    showProgress(false, null);
                    handlePrinterError(errorCode, printData);
                });
            }

            @Override
            public void onSuccessfulPrint() {
                printerController.release();
                runOnUiThread(() -> {
                    showProgress(false, null);
                    showPaymentSuccessDialog();
                });
            }
        });
        // Printing starts only after init has registered the callback that reports its outcome.
        printerController.printReceipt(printData, qrData);
    }

    /**
     * Codes 2, 4 and 3 get the paper, overheat and voltage messages, and any other code gets the
     * generic print error. The payment has already gone through and the receipt is registered
     * here, so "repeat" prints it again with its QR data and "close" still leads to the success
     * sheet.
     */
    final void handlePrinterError(int errorCode, @Nullable PrintData printData) {
        if (2 == errorCode) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.error_lack_of_paper)
                    .setPositiveButton(R.string.repeat, (dialog1, which) -> printReceipt(printData, mLastQrData))
                    .setNegativeButton(R.string.close, (dialog1, which) -> {
                        showPaymentSuccessDialog();
                    })
                    .setCancelable(false)
                    .show();
            dialog.show();
        } else if (4 == errorCode) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.error_printer_overheat)
                    .setPositiveButton(R.string.repeat, (dialog1, which) -> printReceipt(printData, mLastQrData))
                    .setNegativeButton(R.string.close, (dialog1, which) -> {
                        showPaymentSuccessDialog();
                    })
                    .setCancelable(false)
                    .show();
            dialog.show();
        } else if (3 == errorCode) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.error_printer_voltage)
                    .setPositiveButton(R.string.repeat, (dialog1, which) -> printReceipt(printData, mLastQrData))
                    .setNegativeButton(R.string.close, (dialog1, which) -> {
                        showPaymentSuccessDialog();
                    })
                    .setCancelable(false)
                    .show();
            dialog.show();
        } else {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.error_print_error)
                    .setPositiveButton(R.string.repeat, (dialog1, which) -> printReceipt(printData, mLastQrData))
                    .setNegativeButton(R.string.close, (dialog1, which) -> {
                        showPaymentSuccessDialog();
                    })
                    .setCancelable(false)
                    .show();
            dialog.show();
        }
    }

    /**
     * Shows the hardware error message. Repeat runs registerReceiptAndPrint again, which reuses
     * the existing controller and registers the receipt anew; close goes to the success sheet,
     * since payment is already done.
     */
    private void handleDeviceError(int errorCode, @Nullable PrintData printData) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.error_terminal_hardware_issue))
                .setPositiveButton(R.string.repeat, (dialog1, which) -> registerReceiptAndPrint(printData, null))
                .setNegativeButton(R.string.close, (dialog1, which) -> {
                    showPaymentSuccessDialog();
                })
                .setCancelable(false)
                .show();
        dialog.show();
    }

    /**
     * Shown when the worker finds no SAM card support; it only closes, and payment is not
     * finished.
     */
    private void showSamCardSupportAlert() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.error_current_device_not_support_sam_card))
                .setNegativeButton(R.string.close, null)
                .setCancelable(false)
                .show();
        dialog.show();
    }

    /**
     * Not cancelable; its only button closes the dialog without further action.
     */
    private void showPrinterSupportAlert() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.error_current_device_not_supported))
                .setNegativeButton(R.string.close, null)
                .setCancelable(false)
                .show();
        dialog.show();
    }

    /**
     * Repeat restarts the finish flow so the card is checked again; close ends the screen through
     * finishApp with the close_app flag.
     */
    private void showSamCardNotAvailableIssue() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.error_no_sam_card)
                .setPositiveButton(R.string.repeat, (dialog12, which) -> mPresenter.onFinishPaymentClick())
                .setNegativeButton(R.string.close, (dialog1, which) -> {
                    finishApp();
                })
                .setCancelable(false)
                .show();
        dialog.show();
    }

    /**
     * Uses the same code-to-message mapping as handlePrinterError (2 paper, 4 overheat, 3 voltage,
     * anything else generic), but repeat restarts the whole finish flow through the presenter and
     * close only dismisses the dialog.
     */
    private void handlePrinterPreCheckError(int errorCode) {
        if (2 == errorCode) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.error_lack_of_paper)
                    .setPositiveButton(R.string.repeat, (dialog12, which) -> mPresenter.onFinishPaymentClick())
                    .setNegativeButton(R.string.close, null)
                    .setCancelable(false)
                    .show();
            dialog.show();
        } else if (4 == errorCode) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.error_printer_overheat)
                    .setPositiveButton(R.string.repeat, (dialog12, which) -> mPresenter.onFinishPaymentClick())
                    .setNegativeButton(R.string.close, null)
                    .setCancelable(false)
                    .show();
            dialog.show();
        } else if (3 == errorCode) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.error_printer_voltage)
                    .setPositiveButton(R.string.repeat, (dialog12, which) -> mPresenter.onFinishPaymentClick())
                    .setNegativeButton(R.string.close, null)
                    .setCancelable(false)
                    .show();
            dialog.show();
        } else {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.error_print_error)
                    .setPositiveButton(R.string.repeat, (dialog12, which) -> mPresenter.onFinishPaymentClick())
                    .setNegativeButton(R.string.close, null)
                    .setCancelable(false)
                    .show();
            dialog.show();
        }
    }

    /**
     * Open settings launches the system date screen under DATE_TIME_SETTINGS; close finishes this
     * activity without setting a result here.
     */
    private void showIncorrectDateError() {
        @SuppressLint("RestrictedApi") AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.error_incorrect_time)
                .setPositiveButton(R.string.open_settings, (dialog1, which) -> openDateTimeSettings())
                .setNegativeButton(R.string.close, (dialog1, which) -> finish())
                .setCancelable(false)
                .show();
        // Button colours are set after show, because AlertDialog.getButton returns the buttons
        // only once the dialog has been shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#2196f3"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#2196f3"));
        dialog.show();
    }

    /**
     * Codes that call for closing the report or syncing data open the shared OFD dialog in the
     * matching view. Any other code shows its description, with repeat registering the receipt
     * again and close going to the success sheet.
     */
    private void handleSamCardError(int error, PrintData printData) {
        if (OfdSamCardStatusTypes.shouldCloseReport(error)) {
            showReportShouldBeClosedAlert();
        } else if (OfdSamCardStatusTypes.shouldSyncData(error)) {
            showReportSyncAlert();
        } else {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(OfdSamCardStatusTypes.getResultCodeDescription(this, error))
                    .setPositiveButton(R.string.repeat, (dialog12, which) -> registerReceiptAndPrint(printData, null))
                    .setNegativeButton(R.string.close, (dialog1, which) -> {
                        showPaymentSuccessDialog();
                    })
                    .setCancelable(false)
                    .show();
            dialog.show();
        }
    }

    /**
     * Shown when the terminal has been offline for 24 hours; it has only a close button, so
     * payment is not finished.
     */
    private void showNeedGoOnlineAlert() {
        showProgress(false, "");

        @SuppressLint("RestrictedApi") AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.error_terminal_offline24)
                .setNegativeButton(R.string.close, null)
                .setCancelable(false)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#2196f3"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#2196f3"));
        dialog.show();
    }

    /**
     * The three report alerts share one OfdErrorDialog built on first use. Its callbacks only log
     * and do not restart the payment.
     */
    private void showReportShouldBeClosedAlert() {
        showProgress(false, "");
        if (mOfdErrorDialog == null) {
            JowiShopApp app = (JowiShopApp) getApplication();
            mOfdErrorDialog = new OfdErrorDialog(this, app.getDataManager(), new OfdErrorDialog.Callback() {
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
        // The view is chosen before show, since the same dialog instance serves all three report
        // cases.
        mOfdErrorDialog.showCloseReportView();
        mOfdErrorDialog.show();
    }

    /**
     * Reached when there is no Z-report or it is not open; the dialog offers the open-report view.
     */
    private void showReportIsNotOpen() {
        showProgress(false, "");
        if (mOfdErrorDialog == null) {
            JowiShopApp app = (JowiShopApp) getApplication();
            mOfdErrorDialog = new OfdErrorDialog(this, app.getDataManager(), new OfdErrorDialog.Callback() {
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
        mOfdErrorDialog.showOpenReportView();
        mOfdErrorDialog.show();
    }

    /**
     * Used for SAM card error codes that call for sending unsent data.
     */
    private void showReportSyncAlert() {
        showProgress(false, "");

        if (mOfdErrorDialog == null) {
            JowiShopApp app = (JowiShopApp) getApplication();
            mOfdErrorDialog = new OfdErrorDialog(this, app.getDataManager(), new OfdErrorDialog.Callback() {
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
        mOfdErrorDialog.showSendUnsentDataView();
        mOfdErrorDialog.show();
    }

    private void openDateTimeSettings() {
        Intent settingsIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
        startActivityForResult(settingsIntent, DATE_TIME_SETTINGS);
    }

    /**
     * Returns RESULT_OK with close_app set to true and then finishes.
     */
    private void finishApp() {
        Intent data = new Intent();
        data.putExtra("close_app", true);
        setResult(RESULT_OK, data);
        finish();
    }
}
