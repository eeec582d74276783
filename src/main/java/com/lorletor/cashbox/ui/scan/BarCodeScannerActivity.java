/*
 * Runs a camera barcode scanner that collects scanned products into a list held by ScanPresenter
 * and shows the running entry count and total price in a bottom panel. The camera starts in
 * onResume only once the CAMERA permission is held, and it is paused in onPause. Each decoded code
 * is searched against the stock of the current trade point. The presenter either adds a single
 * available match itself or passes several matches back through showProductVariants, which opens a
 * bottom sheet for the user to choose. The presenter reports new totals through showValues. The
 * finish button commits the collected list to the search repository and closes the screen with
 * RESULT_OK.
 */
package com.lorletor.cashbox.ui.scan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.lorletor.cashbox.AuthController;
import com.lorletor.cashbox.JowiShopApp;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.base.BaseActivity;
import com.lorletor.cashbox.data.response_model.TradePoint;
import com.lorletor.cashbox.model.UIProduct;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.ui.product_basket.UserLockBottomSheetBehavior;
import com.lorletor.cashbox.ui.search.SearchAdapter;
import com.lorletor.cashbox.utils.LogManager;
import com.lorletor.cashbox.utils.RuntimePermissionUtil;
import com.lorletor.cashbox.utils.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

public class BarCodeScannerActivity extends BaseActivity implements DecoratedBarcodeView.TorchListener,
        BarcodeCallback, RuntimePermissionUtil.Callback, ScanPresenter.ViewContract {

    private static final String TAG = "BarCodeScannerActivity";
    private DecoratedBarcodeView mBarcodeScannerView;
    private BeepManager mBeepManager;
    private RuntimePermissionUtil mRuntimePermissionUtil;
    private TextView mPermissionsRationaleView;
    private Button mGrantPermissionBtn;
    private View mBasketView;
    private TextView mFinishBtn;
    private ScanPresenter mPresenter;
    private BottomSheetDialog mProductVariantsDialog;
    private RecyclerView mProductVariantsListView;
    private SearchAdapter mProductVariantsAdapter;
    private BottomSheetBehavior<View> mProductVariantsBehaviour;
    private ImageView mImageView;
    private TextView mCountView;
    private TextView mPriceView;
    /**
     * Formats the total price with two decimals and space grouping, for example 1234567.5 becomes
     * "1 234 567.50".
     */
    private DecimalFormat mDecimalFormat;
    /**
     * Formats the item count with exactly three decimals, for example 3 becomes "3.000".
     */
    private DecimalFormat mAmountFormat;
    /**
     * The first shop currency flagged as default; it stays null when none is flagged, and the
     * symbol then shows as an empty string.
     */
    private UIShopCurrencyDetail mDefaultCurrency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogManager.printLog(TAG, "onCreate");
        setContentView(R.layout.activity_bar_code_scanner);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.scan));
        }
        // initViews must run before init, because init calls setValues, which writes to the count,
        // price and image views found there.
        initViews();
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogManager.printLog(TAG, "onResume");
        // Starts the camera or asks for permission; this runs on every resume, including after the
        // permission prompt returns.
        initCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogManager.printLog(TAG, "onDestroy");
        // Pausing again is harmless if onPause has already done it; the dialog is dismissed so its
        // window does not outlive the activity, and the presenter cancels its pending tasks.
        releaseCamera();
        mBeepManager = null;
        if (mProductVariantsDialog != null) mProductVariantsDialog.dismiss();
        mPresenter.onDetach();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogManager.printLog(TAG, "onKeyDown");
        // Gives the scanner view the first chance at the key and falls back to default handling
        // when it does not consume the key or the view is missing.
        return mBarcodeScannerView == null ? super.onKeyDown(keyCode, event) : mBarcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogManager.printLog(TAG, "onActivityResult -> " + requestCode);
        // Returning from the application details settings screen
        if (requestCode == 8) {
            hidePermissionRationale();
            initCamera();
        }
    }

    @Override
    public void showProductVariants(List<UIProduct> items) {
        LogManager.printLog(TAG, "showProductVariants");
        showProductVariantsDialog(items);
    }

    @Override
    public void showValues(double itemsCount, double totalPrice) {
        LogManager.printLog(TAG, "showValues");
        setValues(itemsCount, totalPrice, mDefaultCurrency == null ? "" : mDefaultCurrency.symbol);
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        LogManager.printLog(TAG, "barcodeResult");
        // A null result or result text skips the search and only resumes scanning.
        if (result != null && result.getText() != null) {
            mBeepManager.playBeepSoundAndVibrate();
            // Decoding is paused while the code is looked up; every branch below resumes it.
            releaseCamera();
            LogManager.printLog(TAG, "result ==> " + result.getText());
            String text = result.getText();
            LogManager.printLog(TAG, "text -> " + text);
            JowiShopApp application = (JowiShopApp) getApplication();
            AuthController authCtrl = application.getAuthController();
            TradePoint tradePoint = application.getDataManager().getLocalStore()
                    .getTradePoint(authCtrl.getTradePointId());
            // Without a stored trade point there is no stock id to search, so the scan is dropped
            // and scanning resumes.
            if (tradePoint == null) {
                resumeCamera();
            } else {
                String stockId = tradePoint.stockId;
                // The presenter either adds a single match straight away or calls back
                // showProductVariants.
                mPresenter.search(text, stockId);
                resumeCamera();
            }
        } else {
            resumeCamera();
        }
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
        LogManager.printLog(TAG, "possibleResultPoints");
    }

    @Override
    public void onTorchOn() {
        LogManager.printLog(TAG, "onTorchOn");
    }

    @Override
    public void onTorchOff() {
        LogManager.printLog(TAG, "onTorchOff");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        LogManager.printLog(TAG, "onRequestPermissionsResult");
        mRuntimePermissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void runtimePermissionDenied(@NonNull String permission) {
        LogManager.printLog(TAG, "runtimePermissionDenied -> " + permission);
        // Denial, rationale and settings cases all show the same panel, which hides the scanner
        // view until permission is granted.
        showPermissionRationale();
    }

    @Override
    public void runtimePermissionAllowed(@NonNull String permission) {
        LogManager.printLog(TAG, "runtimePermissionAllowed -> " + permission);
        hidePermissionRationale();
        // Calling initCamera again now finds the permission and starts decoding.
        initCamera();
    }

    @Override
    public void showPermissionRationale(@NonNull String permission) {
        LogManager.printLog(TAG, "showPermissionRationale -> " + permission);
        showPermissionRationale();
    }

    @Override
    public void showPermissionSettings(@NonNull String permission) {
        LogManager.printLog(TAG, "showPermissionSettings -> " + permission);
        showPermissionRationale();

    }

    private void initViews() {
        mPermissionsRationaleView = findViewById(R.id.rationaleTitle);
        mGrantPermissionBtn = findViewById(R.id.grantPermissionBtn);
        mBarcodeScannerView = findViewById(R.id.barcodeScanner);

        // The button asks the system again when the permission utility reports the rationale case;
        // otherwise it offers the app settings screen, whose return is handled in
        // onActivityResult.
        mGrantPermissionBtn.setOnClickListener((view) -> {
            if (mRuntimePermissionUtil.isFromRationale(Manifest.permission.CAMERA)) {
                mRuntimePermissionUtil.forceRequestPermission(Manifest.permission.CAMERA);
            } else {
                openPermissionSettings();
            }
        });

        mBasketView = findViewById(R.id.productPanel);
        mImageView = findViewById(R.id.image);
        mCountView = findViewById(R.id.totalCount);
        mPriceView = findViewById(R.id.countPrice);
        mFinishBtn = findViewById(R.id.finishBtn);
        // Commit writes every collected item to the repository before the result is set and the
        // screen closes.
        mFinishBtn.setOnClickListener((view) -> {
            mPresenter.commit();
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        });
    }

    private void init() {
        mBeepManager = new BeepManager(this);
        mRuntimePermissionUtil = new RuntimePermissionUtil(this, this);
        JowiShopApp application = (JowiShopApp) getApplication();
        mPresenter = new ScanPresenter(application.getRxSchedulers(),
                application.getInjectManager().getSearchRepo(), this);
        mPresenter.onAttach();
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setGroupingSeparator(' ');
        dfs.setDecimalSeparator('.');

        // The custom symbols fix the separators to a space and a dot whatever the device locale.
        mDecimalFormat = new DecimalFormat("#,##0.00", dfs);
        mAmountFormat = new DecimalFormat("0.000", dfs);

        List<UIShopCurrencyDetail> currencies = application.getDataManager()
                .getLocalStore()
                .getShopCurrencies();
        // Takes the first default currency in list order; later default entries are ignored.
        for (UIShopCurrencyDetail currency : currencies) {
            if (currency.isDefault) {
                mDefaultCurrency = currency;
                break;
            }
        }
        // Starts with an empty basket, so the texts are cleared and the empty basket icon is
        // shown.
        setValues(0, 0, mDefaultCurrency == null ? "" : mDefaultCurrency.symbol);
    }

    /**
     * Fills the "@" placeholder in each string resource; for example count 2 and price 1500 with
     * symbol "X" gives "2.000" in the count text and "1 500.00 X" in the price text.
     */
    private void setValues(double count, double price, String currencySymbol) {
        if (count > 0) {
            String countStr = getString(R.string.placeholder_product_count)
                    .replace("@", mAmountFormat.format(count));
            String priceStr = getString(R.string.placeholder_total_price)
                    .replace("@", mDecimalFormat.format(price) + " " + currencySymbol);
            mCountView.setText(countStr);
            mPriceView.setText(priceStr);
        } else {
            mCountView.setText("");
            mPriceView.setText("");
        }
        mImageView.setImageResource(count > 0 ? R.drawable.vector_basket : R.drawable.vector_basket_empty);
    }

    private void openPermissionSettings() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.need_access_to_camera_alert));
        builder.setPositiveButton(R.string.settings, (dialog, which) -> {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            // The request code 8 here is matched in onActivityResult.
            startActivityForResult(intent, 8);
        });
        builder.setNegativeButton(R.string.close, null);
        // The dialog can only be closed with one of its two buttons.
        builder.setCancelable(false);
        builder.show();
    }

    private void showPermissionRationale() {
        mGrantPermissionBtn.setVisibility(View.VISIBLE);
        mPermissionsRationaleView.setVisibility(View.VISIBLE);
        mBarcodeScannerView.setVisibility(View.GONE);
    }

    private void hidePermissionRationale() {
        mGrantPermissionBtn.setVisibility(View.GONE);
        mPermissionsRationaleView.setVisibility(View.GONE);
        mBarcodeScannerView.setVisibility(View.VISIBLE);
    }

    private void initCamera() {
        if (mRuntimePermissionUtil.hasPermission(Manifest.permission.CAMERA)) {
            mBarcodeScannerView.decodeContinuous(this);
            mBarcodeScannerView.setTorchListener(this);
            mBarcodeScannerView.resume();
        } else {
            mRuntimePermissionUtil.requestPermission(Manifest.permission.CAMERA);
        }
    }

    private void releaseCamera() {
        // The null check covers calls from onPause or onDestroy before the view has been found.
        if (mBarcodeScannerView != null) {
            mBarcodeScannerView.pause();
        }
    }

    private void resumeCamera() {
        if (mBarcodeScannerView != null) {
            // Decoding is registered again after resuming so the next barcode is delivered to
            // barcodeResult.
            mBarcodeScannerView.resume();
            mBarcodeScannerView.decodeContinuous(this);
        }
    }

    private void showProductVariantsDialog(List<UIProduct> items) {
        // The dialog, list and behaviour are created once and reused on later scans; only the
        // content and peek height are set on every call.
        if (mProductVariantsDialog == null) {
            View view = LayoutInflater.from(this)
                    .inflate(R.layout.dialog_product_variants, null);
            mProductVariantsDialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
            mProductVariantsDialog.setContentView(view);
            // Back presses and outside touches do nothing, so the close button or picking a
            // variant are the only ways to dismiss it.
            mProductVariantsDialog.setCancelable(false);
            mProductVariantsDialog.setCanceledOnTouchOutside(false);
            view.findViewById(R.id.closeBtn).setOnClickListener((v) -> mProductVariantsDialog.dismiss());
            mProductVariantsListView = view.findViewById(R.id.recyclerView);
            // The behaviour is attached to the sheet container, which is the parent of the
            // inflated content view.
            mProductVariantsBehaviour = BottomSheetBehavior.from((View) view.getParent());
            mProductVariantsBehaviour.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View view, int state) {
                    // Once the sheet is fully expanded, a lockable behaviour is locked so the user
                    // can no longer drag it.
                    if (state == BottomSheetBehavior.STATE_EXPANDED &&
                            mProductVariantsBehaviour instanceof UserLockBottomSheetBehavior) {
                        ((UserLockBottomSheetBehavior) mProductVariantsBehaviour).setLocked(true);
                    }
                }

                @Override
                public void onSlide(@NonNull View view, float v) {

                }
            });
            view.findViewById(R.id.closeBtn).setOnClickListener((v) -> mProductVariantsDialog.dismiss());

        }
        setProductVariants(items);
        mProductVariantsBehaviour.setPeekHeight(Utils.dpToPx(450));
        mProductVariantsDialog.show();
    }

    private void setProductVariants(List<UIProduct> products) {
        // The adapter is made on first use and bound to the list once; later calls only replace
        // its content.
        if (mProductVariantsAdapter == null) {
            mProductVariantsAdapter = new SearchAdapter((pos, type, product) -> {
                LogManager.printLog(TAG, "onProductVariantSelected");
                // The selected variant goes through the same addProduct path as a single match,
                // which refreshes the totals.
                mPresenter.addProduct(product);
                mProductVariantsDialog.dismiss();
            });
            mProductVariantsListView.setLayoutManager(new LinearLayoutManager(this));
            mProductVariantsListView.setAdapter(mProductVariantsAdapter);
        }
        mProductVariantsAdapter.updateContent(products);
    }
}
