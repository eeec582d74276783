/*
 * Shows bills for a date range and their total, driven by BillHistoryPresenter through its
 * ViewContract callbacks. initPresenter sets up the number format and today's range, attaches the
 * presenter, passes it the dates and starts a load; the presenter then calls showLoading,
 * showResult or showError. The date picker and the reset button update the activity's own date
 * strings and hand them to the presenter, which owns the request. A tapped row goes through the
 * presenter's handleItemClick back to showDetail, which opens the detail screen.
 */
package com.lorletor.cashbox.ui.bill_history;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.lorletor.cashbox.JowiShopApp;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BaseActivity;
import com.lorletor.cashbox.ui.bill_history.model.Order;
import com.lorletor.cashbox.ui.bill_history.model.Total;
import com.lorletor.cashbox.ui.bill_history_detail.BillHistoryDetailActivity;
import com.lorletor.cashbox.utils.DateUtils;
import com.lorletor.cashbox.utils.LogManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.List;

public class BillHistoryActivity extends BaseActivity
        implements BillHistoryPresenter.ViewContract {

    public static final String TAG = BillHistoryActivity.class.getSimpleName();

    private BillHistoryPresenter mPresenter;

    private TextView mDateView;
    private TextView mTotalSumView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private BillHistoryAdapter mAdapter;

    private DecimalFormat mDecimalFormat;

    /**
     * The current range as year-month-day strings. The extract methods read them at fixed offsets,
     * so they must keep the zero-padded form that createDate builds.
     */
    private String mStartDate;
    private String mEndDate;

    private View mDeleteBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_history);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
        initPresenter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching lets the presenter stop its pending request so no callback reaches a destroyed
        // activity; the adapter then drops its context.
        if (mPresenter != null) mPresenter.onDetach();
        if (mAdapter != null) mAdapter.clearResources();
    }

    @Override
    public void showLoading(boolean show) {
        LogManager.printLog(TAG, "showLoading -> " + show);
        // The refresh indicator is only a loading sign, since swiping is turned off in initViews.
        // Date and reset are disabled while loading, so the range cannot change under a running
        // request.
        mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(show));
        mDateView.setEnabled(!show);
        mDeleteBtn.setEnabled(!show);
    }

    @Override
    public void showLoadingMore(boolean show) {
        LogManager.printLog(TAG, "showLoadingMore -> " + show);
    }

    @Override
    public void showError(ApiError error) {
        LogManager.printLog(TAG, "showError -> " + error.errorMessage);
        // Retry reloads the same range; cancel closes the screen.
        showError(true, error, new ErrorDialogCallback() {
            @Override
            public void onRetry() {
                LogManager.printLog(TAG, "onRetry");
                mPresenter.load();
            }

            @Override
            public void onCancel() {
                LogManager.printLog(TAG, "onCancel");
                finish();
            }
        });
    }

    @Override
    public void showResult(List<Order> items, String startDate, String endDate, Total total) {
        LogManager.printLog(TAG, "showResult");
        setDateValues(startDate, endDate, total);
        setAdapter(items);
    }

    @Override
    public void showDetail(Order item) {
        LogManager.printLog(TAG, "showDetail");
        openOrderDetails(item);
    }

    private void initViews() {
        mDateView = findViewById(R.id.date);
        mTotalSumView = findViewById(R.id.totalSum);
        mSwipeRefreshLayout = findViewById(R.id.swipeLayout);
        mRecyclerView = findViewById(R.id.recyclerView);
        mSwipeRefreshLayout.setEnabled(false);
        mDeleteBtn = findViewById(R.id.deleteBtn);
        mDeleteBtn.setOnClickListener(v -> setDefaultDates());
        mDateView.setOnClickListener(v -> openDatePicker());
    }

    private void initPresenter() {
        DecimalFormatSymbols symbol = new DecimalFormatSymbols();
        symbol.setDecimalSeparator('.');
        symbol.setGroupingSeparator(' ');
        // Groups thousands with spaces and keeps at most two decimals: 1234567.5 prints as 1 234
        // 567.5.
        mDecimalFormat = new DecimalFormat("#,###.##", symbol);
        mStartDate = DateUtils.getCurrentDate();
        mEndDate = DateUtils.getCurrentDate();
        JowiShopApp app = (JowiShopApp) getApplication();
        mPresenter = new BillHistoryPresenter(
                app.getRxSchedulers(),
                app.getInjectManager().getBillHistoryRepo(),
                app.getAuthController(), this);
        mPresenter.onAttach();
        // setDates must come before load, because load reads the presenter's stored range. The
        // presenter's default start date is fixed, so this call normally counts as a change and
        // shows an empty list with a total of 0 before the first result.
        mPresenter.setDates(mStartDate, mEndDate);
        mPresenter.load();
    }

    /**
     * Reset reloads even when the range is already today, since the result of setDates is ignored
     * here; pressing it thus also refreshes the list.
     */
    private void setDefaultDates() {
        mStartDate = DateUtils.getCurrentDate();
        mEndDate = DateUtils.getCurrentDate();
        mPresenter.setDates(mStartDate, mEndDate);
        mPresenter.load();
    }

    private void setAdapter(List<Order> items) {
        // The adapter is created on the first result only; later results replace its content.
        if (mAdapter == null) {
            mAdapter = new BillHistoryAdapter(this, (int type, int pos, Order item) -> {
                LogManager.printLog(TAG, "onItemClick -> " + pos);
                mPresenter.handleItemClick(pos);
            });
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            mRecyclerView.setAdapter(mAdapter);
        }
        mAdapter.updateContent(items);
    }

    private void setDateValues(String startDate, String endDate, Total total) {
        String dateString = formatDateRange(startDate, endDate);
        mDateView.setText(dateString);
        // With no total the sum reads 0 without a currency symbol.
        String amount = String.valueOf(total == null ? "0" : mDecimalFormat.format(total.amount));
        amount += total != null ? " " + total.symbol : "";
        mTotalSumView.setText(amount);
    }

    /**
     * The picker opens on the current range, or on today where a date is empty. Calendar and the
     * picker count months from 0, so extractMonth subtracts 1 and the callback adds 1 back: month
     * 03 in the string is 2 for the picker.
     */
    private void openDatePicker() {
        Calendar now = Calendar.getInstance();
        int startYear = TextUtils.isEmpty(mStartDate) ? now.get(Calendar.YEAR) : extractYear(mStartDate);
        int startMonth = TextUtils.isEmpty(mStartDate) ? now.get(Calendar.MONTH) : extractMonth(mStartDate);
        int startDay = TextUtils.isEmpty(mStartDate) ? now.get(Calendar.DAY_OF_MONTH) : extractDay(mStartDate);
        int endYear = TextUtils.isEmpty(mEndDate) ? now.get(Calendar.YEAR) : extractYear(mEndDate);
        int endMonth = TextUtils.isEmpty(mEndDate) ? now.get(Calendar.MONTH) : extractMonth(mEndDate);
        int endDay = TextUtils.isEmpty(mEndDate) ? now.get(Calendar.DAY_OF_MONTH) : extractDay(mEndDate);
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance((view, startYear1, startMonth1, startDay1, endYear1, endMonth1, endDay1) -> {
            LogManager.printLog(TAG, "onDateSet");
            mStartDate = createDate(startYear1, startMonth1 + 1, startDay1);
            mEndDate = createDate(endYear1, endMonth1 + 1, endDay1);
            // Reload only when the picked range differs from the stored one; in that case setDates
            // has already cleared the old rows.
            if (mPresenter.setDates(mStartDate, mEndDate)) mPresenter.load();
        }, startYear, startMonth, startDay, endYear, endMonth, endDay);
        datePickerDialog.setStartTitle(getString(R.string.from));
        datePickerDialog.setEndTitle(getString(R.string.to));
        datePickerDialog.show(getFragmentManager(), "DatePickerDialog");
    }

    /**
     * Pads month and day to two digits: month 7 and day 4 become 07 and 04.
     */
    private String createDate(int year, int month, int day) {
        return String.valueOf(year) + "-" +
                (month < 10 ? "0" + month : String.valueOf(month)) + "-" +
                (day < 10 ? "0" + day : String.valueOf(day));
    }

    private int extractYear(String date) {
        return Integer.parseInt(date.substring(0, 4));
    }

    private int extractMonth(String date) {
        return Integer.parseInt(date.substring(5, 7)) - 1;
    }

    private int extractDay(String date) {
        // Takes all characters from offset 8 to the end, which is the day in the padded form.
        return Integer.parseInt(date.substring(8));
    }

    private String formatDateRange(String startDate, String endDate) {
        return DateUtils.getMonthAndDayInShortForm(startDate)
                + " - "
                + DateUtils.getMonthAndDayInShortForm(endDate);
    }

    private void openOrderDetails(Order data) {
        Intent intent = new Intent(this, BillHistoryDetailActivity.class);
        // Only the order id is passed, under the key bill_id.
        intent.putExtra("bill_id", data.id);
        startActivity(intent);
    }
}
