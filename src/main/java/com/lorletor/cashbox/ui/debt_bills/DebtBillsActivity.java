/*
 * Screen listing unpaid debt bills, driven by DebtBillsPresenter through its ViewContract.
 * onCreate builds the presenter and asks for the first page, and reaching the end of the list asks
 * for the next one. The presenter answers with showLoading, showResult or showError. A tapped row
 * goes through the presenter to showDebtBillDetails, which opens DebtBillPayActivity with request
 * code 12; an OK result carrying a bill is handed back to the presenter, which then pushes a new
 * list.
 */
package com.lorletor.cashbox.ui.debt_bills;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorletor.cashbox.EndlessRecyclerOnScrollListener;
import com.lorletor.cashbox.JowiShopApp;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BaseActivity;
import com.lorletor.cashbox.ui.debt_bill_pay.DebtBillPayActivity;
import com.lorletor.cashbox.ui.debt_bills.model.DebtBill;
import com.lorletor.cashbox.ui.debt_bills.model.UIDebtBill;
import com.lorletor.cashbox.ui.product_basket.TopAndBottomSpaceDecorator;
import com.lorletor.cashbox.utils.LogManager;

import java.util.List;

public class DebtBillsActivity extends BaseActivity implements DebtBillsPresenter.ViewContract {

    private static final String TAG = "DebtBillsActivity";

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private DebtBillAdapter mDebtBillAdapter;

    private DebtBillsPresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debt_bills);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        initViews();
        // The views must exist before the presenter starts, since loadBills immediately calls
        // showLoading on mSwipeRefreshLayout.
        initPresenter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            // Detaching makes the presenter call cancelTasks and clear its running flag.
            mPresenter.onDetach();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogManager.printLog(TAG, "onActivityResult");

        // 12 matches the request code used in showDebtBillDetails; any other code or a cancelled
        // result leaves the list as it is.
        if (requestCode == 12 && resultCode == RESULT_OK) {
            DebtBill bill = data.getParcelableExtra("bill");
            if (bill != null) {
                mPresenter.updatePaymentStatus(bill);
            }
        }
    }

    @Override
    public void showLoading(boolean isShow) {
        LogManager.printLog(TAG, "showLoading -> " + isShow);
        // Posted to the view's queue rather than set directly, so setRefreshing runs on the UI
        // thread in a later message.
        mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(isShow));
    }

    @Override
    public void showLoadingMore(boolean isShow) {
        LogManager.printLog(TAG, "showLoadingMore -> " + isShow);
        if (mDebtBillAdapter != null) {
            mDebtBillAdapter.addLoadingMore(isShow);
        }
    }

    @Override
    public void showError(ApiError apiError) {
        LogManager.printLog(TAG, "showError -> " + apiError.errorMessage);
        // Retry calls loadBills again, which asks for the page after the last successful one,
        // because the presenter only advances its page on success.
        showError(true, apiError, new ErrorDialogCallback() {
            @Override
            public void onRetry() {
                LogManager.printLog(TAG, "onRetry");
                mPresenter.loadBills();
            }

            @Override
            public void onCancel() {
                LogManager.printLog(TAG, "onCancel");
            }
        });
    }

    @Override
    public void showResult(List<UIDebtBill> items) {
        LogManager.printLog(TAG, "showResult");
        setAdapter(items);
    }

    @Override
    public void showDebtBillDetails(DebtBill debtBill) {
        LogManager.printLog(TAG, "showDebtBillDetails");

        Intent intent = new Intent(this, DebtBillPayActivity.class);
        intent.putExtra("bill", debtBill);
        startActivityForResult(intent, 12);
    }

    private void initViews() {
        mSwipeRefreshLayout = findViewById(R.id.swipeLayout);
        mRecyclerView = findViewById(R.id.recyclerView);

        // Pull-to-refresh is turned off, so the layout only shows the spinner driven by
        // showLoading.
        mSwipeRefreshLayout.setEnabled(false);

        EndlessRecyclerOnScrollListener listener = new EndlessRecyclerOnScrollListener() {
            @Override
            public void onLoadMore() {
                LogManager.printLog(TAG, "onLoadMore");
                // Posted so the load starts outside the scroll callback; the presenter ignores the
                // call while a request is already running, so repeated triggers don't stack
                // requests.
                mRecyclerView.post(() -> mPresenter.loadBills());
            }
        };
        mRecyclerView.addOnScrollListener(listener);
    }

    private void initPresenter() {
        JowiShopApp app = (JowiShopApp) getApplication();
        mPresenter = new DebtBillsPresenter(app.getRxSchedulers(),
                app.getInjectManager().getDebtBillsRepo(),
                this);
        mPresenter.onAttach();
        mPresenter.loadBills();
    }

    private void setAdapter(List<UIDebtBill> items) {
        if (mDebtBillAdapter == null) {
            // Created on the first result only, so the layout manager, decoration and adapter are
            // set once and later results just replace the content. The click passes only the
            // position, which the presenter maps back to a bill.
            mDebtBillAdapter = new DebtBillAdapter((requestCode, position, item) -> {
                LogManager.printLog(TAG, "onItemClick");
                mPresenter.onDetailClicked(position);
            });

            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            mRecyclerView.addItemDecoration(new TopAndBottomSpaceDecorator(8, 24));
            mRecyclerView.setAdapter(mDebtBillAdapter);
        }

        mDebtBillAdapter.updateContent(items);
    }
}
