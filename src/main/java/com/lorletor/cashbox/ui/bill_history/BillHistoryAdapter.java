/*
 * Shows orders as numbered rows with a short date and a block of styled payment lines. The whole
 * list is replaced by updateContent, and each row tap reports the row's position and order to the
 * listener, which the activity forwards to the presenter. Amounts use the same space-grouped
 * format with up to two decimals as the activity's total.
 */
package com.lorletor.cashbox.ui.bill_history;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.cashbox.ItemClickListener;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.ui.bill_history.model.Order;
import com.lorletor.cashbox.ui.bill_history.model.OrderPayment;
import com.lorletor.cashbox.utils.DateUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class BillHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_PROGRESS = 1;

    private Context mContext;
    private DecimalFormat mDecimalFormat;

    /**
     * The adapter's own list of rows; it is refilled on each update and never shared with the
     * caller's list.
     */
    private List<Order> mItems;

    private ItemClickListener<Order> mListener;

    public BillHistoryAdapter(Context context, ItemClickListener<Order> listener) {
        mContext = context;
        mListener = listener;
        mItems = new ArrayList<>();
        DecimalFormatSymbols s = new DecimalFormatSymbols();
        s.setGroupingSeparator(' ');
        s.setDecimalSeparator('.');
        mDecimalFormat = new DecimalFormat("#,###.##", s);
    }

    /**
     * Copying keeps the rows fixed until the next call even if the caller's list changes; the
     * whole set is then redrawn.
     */
    public void updateContent(List<Order> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Called from the activity's onDestroy to drop the context used for text styles.
     */
    public void clearResources() {
        mContext = null;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_bill_history, parent, false);
        ItemVH vh = new ItemVH(view);
        // The position is read at tap time, so a recycled holder reports its current row.
        // NO_POSITION, seen while changes are pending, is ignored.
        vh.itemView.setOnClickListener(v -> {
            int pos = vh.getAdapterPosition();
            if (mListener != null && pos != RecyclerView.NO_POSITION)
                mListener.onItemClick(TYPE_ITEM, pos, mItems.get(pos));
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == TYPE_ITEM)
            bindItemData((ItemVH) holder, position);
        else
            bindProgressData((ProgressVH) holder);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position) == null ? TYPE_PROGRESS : TYPE_ITEM;
    }

    private void bindItemData(ItemVH holder, int position) {
        Order item = mItems.get(position);
        // The number is the row position plus 1, not an id from the order, so rows read 1, 2, 3 in
        // list order.
        holder.billNumber.setText("\u2116 " + String.valueOf(position + 1));
        holder.date.setText(DateUtils.formatDateShort(item.getDate()));
        setPayments(holder.payment, item.payments);
    }

    /**
     * Each payment with a nonzero amount adds its amount and symbol, a line break and its name,
     * each in its own text style; payments with amount 0 add nothing. A line break separates shown
     * payments, but none follows the last one. For amounts 100, 0 and 50 the text is the 100 line
     * and its name, then the 50 line and its name, with the 0 payment left out. An empty list
     * leaves the view blank.
     */
    private void setPayments(TextView view, List<OrderPayment> payments) {
        SpannableStringBuilder paymentText = new SpannableStringBuilder();
        int count = 0;
        for (OrderPayment payment : payments) {
            if (payment.amount != 0) {
                String sum = mDecimalFormat.format(payment.amount) + " " + payment.symbol;
                String name = payment.altName;
                TextAppearanceSpan amountStyle = new TextAppearanceSpan(mContext, R.style.PaymentSumStyle);
                TextAppearanceSpan nameStyle = new TextAppearanceSpan(mContext, R.style.PaymentNameStyle);
                SpannableString sumS = new SpannableString(sum);
                sumS.setSpan(amountStyle, 0, sum.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                SpannableString nameS = new SpannableString(name);
                nameS.setSpan(nameStyle, 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                paymentText.append(sumS).append("\n").append(nameS);
                // "last" is true when no later payment in the list will be shown.
                boolean last = isLastShown(payments, count);
                paymentText.append(last ? "" : "\n");
            }
            // count follows the index in the full list, skipped payments included, which is what
            // isLastShown expects.
            count++;
        }
        view.setText(paymentText);
    }

    /**
     * True when every payment after index has amount 0, or when none follow.
     */
    private static boolean isLastShown(List<OrderPayment> payments, int index) {
        for (int i = index + 1; i < payments.size(); i++)
            if (payments.get(i).amount != 0)
                return false;
        return true;
    }

    private void bindProgressData(ProgressVH holder) {

    }

    private static final class ItemVH extends RecyclerView.ViewHolder {

        private TextView billNumber;
        private TextView date;
        private TextView payment;

        ItemVH(@NonNull View itemView) {
            super(itemView);
            billNumber = itemView.findViewById(R.id.number);
            date = itemView.findViewById(R.id.date);
            // The payment block is shown in the view with id totalSum.
            payment = itemView.findViewById(R.id.totalSum);
        }
    }

    private static final class ProgressVH extends RecyclerView.ViewHolder {
        ProgressVH(@NonNull View itemView) {
            super(itemView);
        }
    }
}
