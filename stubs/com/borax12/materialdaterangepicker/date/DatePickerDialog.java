/*
 * Keeps the dates from newInstance and the titles, which onCreateDialog reads only when it builds
 * the dialog, so titles must be set before the dialog is shown; Cancel reports nothing, and OK
 * reads both pickers at the moment it is pressed.
 */
package com.borax12.materialdaterangepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Stand-in for borax12's material date range picker (not served by any registry), written from
 * this app's calls: a dialog with a start date and an end date picker, each under its title; OK
 * hands both dates (months 0-based) to the listener.
 */
public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth,
                       int yearEnd, int monthOfYearEnd, int dayOfMonthEnd);
    }

    private OnDateSetListener mCallback;
    private final int[] mStart = new int[3];
    private final int[] mEnd = new int[3];
    private String mStartTitle = "";
    private String mEndTitle = "";

    public static DatePickerDialog newInstance(OnDateSetListener callback, int year, int monthOfYear,
                                               int dayOfMonth, int yearEnd, int monthOfYearEnd,
                                               int dayOfMonthEnd) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.mCallback = callback;
        dialog.mStart[0] = year;
        dialog.mStart[1] = monthOfYear;
        dialog.mStart[2] = dayOfMonth;
        dialog.mEnd[0] = yearEnd;
        dialog.mEnd[1] = monthOfYearEnd;
        dialog.mEnd[2] = dayOfMonthEnd;
        return dialog;
    }

    public void setStartTitle(String title) {
        mStartTitle = title;
    }

    public void setEndTitle(String title) {
        mEndTitle = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        DatePicker start = addPicker(content, mStartTitle, mStart);
        DatePicker end = addPicker(content, mEndTitle, mEnd);
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(content);
        return new AlertDialog.Builder(getActivity())
                .setView(scroll)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (mCallback != null) {
                        mCallback.onDateSet(this, start.getYear(), start.getMonth(), start.getDayOfMonth(),
                                end.getYear(), end.getMonth(), end.getDayOfMonth());
                    }
                })
                .create();
    }

    private DatePicker addPicker(LinearLayout content, String title, int[] date) {
        TextView titleView = new TextView(getActivity());
        titleView.setText(title);
        content.addView(titleView);
        DatePicker picker = new DatePicker(getActivity());
        picker.init(date[0], date[1], date[2], null);
        content.addView(picker);
        return picker;
    }
}
