/*
 * Walks the user through choosing a company, then a shop, then a trade point, in one RecyclerView
 * whose adapter is swapped at each step. InitialSetupPresenter drives the steps and calls back
 * through ViewContract, while the activity draws the lists and passes back presses and
 * error-dialog choices to the presenter. The auth controller's ids are captured at start. When
 * launched with the "from_main_page" extra and the finished choice differs from them, the app
 * releases its sync and marketing managers, clears the cart and restarts at the splash screen;
 * otherwise it finishes with RESULT_OK.
 */
package com.lorletor.cashbox.ui.initial_setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorletor.cashbox.AuthController;
import com.lorletor.cashbox.JowiShopApp;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BaseActivity;
import com.lorletor.cashbox.data.response_model.Company;
import com.lorletor.cashbox.data.response_model.Shop;
import com.lorletor.cashbox.data.response_model.TradePoint;
import com.lorletor.cashbox.ui.splash.SplashScreenActivity;
import com.lorletor.cashbox.utils.LogManager;

import java.util.List;

public class InitialSetupActivity extends BaseActivity implements InitialSetupPresenter.ViewContract  {

    private static final String TAG = InitialSetupActivity.class.getSimpleName();

    private TextView mIconView, mTitleView;
    /**
     * Header showing the chosen company or shop; hidden at the company step.
     */
    private View mSelectedShopContainer;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;


    private InitialSetupPresenter mPresenter;
    /**
     * Captured in init before any selection is saved; showSetupSuccess compares against them to
     * detect a change.
     */
    private String mCurrentCompanyId, mCurrentShopId, mCurrentTradePointId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_setup);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.select_company);
        }
        // initViews must run before init, because init ends with loadCompanies, which at once
        // calls showCompanyLoading on the refresh layout.
        initViews();
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching makes the presenter cancel its pending loads, so no result is delivered to the
        // finished activity.
        mPresenter.onDetach();
    }

    @Override
    public void onBackPressed() {
        // super is not called. The presenter steps back one level, or calls exit from the company
        // step.
        mPresenter.returnBack();
    }

    @Override
    public void showCompanyLoading(boolean isVisible) {
        LogManager.printLog(TAG, "showCompanyLoading -> " + isVisible);
        // Posted to the view's message queue, so the change runs on the UI thread after any
        // pending layout.
        mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(isVisible));
    }

    @Override
    public void showCompanyLoadingError(ApiError error) {
        LogManager.printLog(TAG, "showCompanyLoadingError -> " + error.errorMessage);
        showError(true, error, new ErrorDialogCallback() {
            @Override
            public void onRetry() {
                LogManager.printLog(TAG, "onRetry");
                mPresenter.loadCompanies();
            }

            @Override
            public void onCancel() {
                LogManager.printLog(TAG, "onCancel");
                // Cancelling at the company step finishes with no result data.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public void showCompanyLoadingSuccess(List<Company> companies) {
        LogManager.printLog(TAG, "showCompanyLoadingSuccess");
        showCompanies(companies);
    }

    @Override
    public void showShopLoading(boolean isVisible) {
        LogManager.printLog(TAG, "showShopLoading -> " + isVisible);
        mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(isVisible));
    }

    @Override
    public void showShopLoadingError(ApiError error) {
        LogManager.printLog(TAG, "showShopLoadingError -> " + error.errorMessage);
        showError(true, error, new ErrorDialogCallback() {
            @Override
            public void onRetry() {
                LogManager.printLog(TAG, "onRetry");
                mPresenter.loadShops();
            }

            @Override
            public void onCancel() {
                LogManager.printLog(TAG, "onCancel");
                Intent i = new Intent();
                boolean fromMainPage = getIntent()
                        .getBooleanExtra("from_main_page", false);
                // The shop step's cancel returns "error_in_load", set to whether this screen was
                // opened from the main page.
                i.putExtra("error_in_load", fromMainPage);
                setResult(RESULT_CANCELED, i);
                finish();
            }
        });
    }

    @Override
    public void showShopLoadingSuccess(Company selectedCompany, List<Shop> shops) {
        LogManager.printLog(TAG, "showCompanyLoadingSuccess");
        showShops(selectedCompany, shops);
    }

    @Override
    public void showTradePointLoading(boolean isVisible) {
        LogManager.printLog(TAG, "showTradePointLoading -> " + isVisible);
        mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(isVisible));
    }

    @Override
    public void showTradePointLoadingError(ApiError error) {
        LogManager.printLog(TAG, "showTradePointLoadingError -> " + error.errorMessage);
        showError(true, error, new ErrorDialogCallback() {
            @Override
            public void onRetry() {
                LogManager.printLog(TAG, "onRetry");
                mPresenter.loadTradePoints();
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
    public void showTradePointLoadingSuccess(Company company, Shop shop, List<TradePoint> tradePoints) {
        LogManager.printLog(TAG, "showTradePointLoadingSuccess");
        showTradePoints(company, shop, tradePoints);
    }

    @Override
    public void showSetupSuccess() {
        LogManager.printLog(TAG, "showSetupSuccess");
        // Reached after the presenter has saved the selection. Only a launch from the main page
        // compares the auth controller's ids with those captured in init.
        boolean fromMainPage = getIntent().getBooleanExtra("from_main_page", false);
        if(fromMainPage) {
            JowiShopApp application = (JowiShopApp) getApplication();
            AuthController authController = application.getAuthController();
            boolean isCompanyChanged = !authController.getCompanyId().equals(mCurrentCompanyId);
            boolean isShopIdChanged = !authController.getShopId().equals(mCurrentShopId);
            boolean isTradePointChanged = !authController.getTradePointId().equals(mCurrentTradePointId);

            // A change in any of the three ids restarts the flow. Sync and marketing are released
            // and the cart cleared before the splash screen opens with "from_main_page", and this
            // screen finishes without setting a result.
            if (isCompanyChanged || isShopIdChanged || isTradePointChanged) {
                JowiShopApp application1 = (JowiShopApp) getApplication();
                application1.getDataSyncManager().release();
                application1.getMarketingManager().release();
                application1.getDataManager().getCartManager().clear();
                Intent intent = new Intent(this, SplashScreenActivity.class);
                intent.putExtra("from_main_page", true);
                startActivity(intent);
                finish();
            } else {
                setResult(RESULT_OK, new Intent());
                finish();
            }
        }else{
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    @Override
    public void exit() {
        LogManager.printLog(TAG, "showSetupSuccess");
        // Called when back is pressed at the company step.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    private void initViews(){
        mSelectedShopContainer = findViewById(R.id.shopContainer);
        mIconView = findViewById(R.id.icon);
        mTitleView = findViewById(R.id.title);
        mRecyclerView = findViewById(R.id.recyclerView);
        mSwipeRefreshLayout = findViewById(R.id.swipeLayout);
        // Pull-to-refresh is disabled, so the layout serves only as a loading spinner driven by
        // the presenter.
        mSwipeRefreshLayout.setEnabled(false);

        // Hidden until the shop step shows the selected company.
        mSelectedShopContainer.setVisibility(View.GONE);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    private void init(){
        JowiShopApp application = (JowiShopApp)getApplication();
        // The repository wraps the app's DataManager, and the current ids are read before the
        // presenter can save anything.
        InitialSetupRepo repo = new InitialSetupRepo(application.getDataManager());
        mCurrentCompanyId = application.getAuthController().getCompanyId();
        mCurrentShopId = application.getAuthController().getShopId();
        mCurrentTradePointId = application.getAuthController().getTradePointId();
        mPresenter = new InitialSetupPresenter(application.getRxSchedulers(), repo, this);
        mPresenter.onAttach();
        mPresenter.loadCompanies();
    }

    private void showCompanies(List<Company> companies){
        if(getSupportActionBar() != null) getSupportActionBar().setTitle(R.string.select_company);

        mSelectedShopContainer.setVisibility(View.GONE);

        // A new adapter is built each time the list is shown. Its click handler ignores both
        // positions and forwards the company to the presenter.
        CompanyListAdapter adapter =
                new CompanyListAdapter((position, adapterPosition, item) -> mPresenter.selectCompany(item));
        mRecyclerView.setAdapter(adapter);
        adapter.updateContent(companies);
    }

    private void showShops(Company selectedCompany, List<Shop> shops){
        if(getSupportActionBar() != null) getSupportActionBar().setTitle(R.string.select_shops);
        mSelectedShopContainer.setVisibility(View.VISIBLE);

        // At the shop step the header shows the company; at the trade point step it shows the shop
        // instead.
        mIconView.setText(selectedCompany.getStartLetter());
        mTitleView.setText(selectedCompany.name);

        ShopListAdapter adapter = new ShopListAdapter((position, adapterPosition, item) -> mPresenter.selectShop(item));
        mRecyclerView.setAdapter(adapter);
        adapter.updateContent(shops);
    }

    private void showTradePoints(Company selectedCompany, Shop selectedShop, List<TradePoint> tradePoints){
        if(getSupportActionBar() != null) getSupportActionBar().setTitle(R.string.select_trade_points);
        mSelectedShopContainer.setVisibility(View.VISIBLE);

        mIconView.setText(selectedShop.getStartLetter());
        mTitleView.setText(selectedShop.name);

        TradePointListAdapter adapter = new TradePointListAdapter((position, adapterPosition, item) -> mPresenter.selectTradePoint(item));
        mRecyclerView.setAdapter(adapter);
        adapter.updateContent(tradePoints);
    }
}
