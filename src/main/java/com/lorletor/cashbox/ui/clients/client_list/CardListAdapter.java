/*
 * Lists one client's loyalty cards in a RecyclerView, with an "add new card" row at position 0 and
 * one card row per list entry after it. updateContent swaps in the client and the cards, then
 * redraws everything. getItemCount counts the header row only while the client is non-null and
 * isValid(), so card indices are shifted by one both when binding and when reporting clicks. Taps
 * on the header and on card rows go out through the Callback interface.
 */
package com.lorletor.cashbox.ui.clients.client_list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.cashbox.R;
import com.lorletor.cashbox.ui.clients.client_list.model.Client;
import com.lorletor.cashbox.ui.clients.client_list.model.LoyaltyCard;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class CardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type ids from getItemViewType: position 0 is always TYPE_HEADER and every later
     * position is TYPE_ITEM.
     */
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_ITEM = 2;

    private Callback mCallback;
    private List<LoyaltyCard> mItems;

    /**
     * Client whose name appears on every card row; it is read in bindToView, so updateContent must
     * run before any card row is bound.
     */
    private Client mClient;

    /**
     * Resource templates in which "@" is replaced by each row's value.
     */
    private String mDiscountPlaceholder;
    private String mClientPlaceholder;
    private String mCardTypePlaceholder;
    private DecimalFormat mDecimalFormat;

    public CardListAdapter(Context context, Callback callback) {
        mCallback = callback;

        mItems = new ArrayList<>();

        mClientPlaceholder = context.getString(R.string.placeholder_card_holder_name);
        mDiscountPlaceholder = context.getString(R.string.placeholder_card_discount);
        mCardTypePlaceholder = context.getString(R.string.placeholder_card_type);

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(' ');

        // "#.##" prints at most two fraction digits and drops trailing zeros, so 12.5 gives "12.5"
        // and 10.0 gives "10"; the symbols force '.' as the separator whatever the device locale.
        mDecimalFormat = new DecimalFormat("#.##", symbols);
    }

    /**
     * The cards are copied into the adapter's own list, so the caller's list object is not kept;
     * notifyDataSetChanged rebinds every row, the header included.
     */
    public void updateContent(Client client, List<LoyaltyCard> data) {
        mClient = client;

        mItems.clear();
        mItems.addAll(data);

        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_add_new_card, parent, false);
            AddNewCardVH vh = new AddNewCardVH(view);
            vh.addNewCardBtn.setOnClickListener(v -> {
                if (mCallback != null) {
                    mCallback.onAddNewCardSelected();
                }
            });
            return vh;
        } else {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_client_card, parent, false);
            CardVH vh = new CardVH(view);
            vh.itemView.setOnClickListener(v -> {
                // the header row occupies position 0
                final int index = vh.getAdapterPosition() - 1;
                // The NO_POSITION check skips taps that arrive while the holder is not bound to a
                // position; index is computed first but used only after the check passes.
                if (mCallback != null && vh.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    mCallback.onCardSelected(index, mItems.get(index));
                }
            });
            return vh;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_ITEM) {
            // One is subtracted because the header holds position 0, so position 1 binds
            // mItems.get(0); header rows have nothing to bind.
            bindToView((CardVH) holder, position - 1);
        }
    }

    @Override
    public int getItemCount() {
        // For example, a valid client with 3 cards gives 4 rows: the header plus three cards.
        return mItems.size() + (mClient != null && mClient.isValid() ? 1 : 0);
    }

    private void bindToView(CardVH holder, int position) {
        final LoyaltyCard element = mItems.get(position);

        // An empty or null full name fills the template with "" so the text never reads "null".
        holder.cardHolderName.setText(mClientPlaceholder.replace("@", TextUtils.isEmpty(mClient.fullName) ? "" : mClient.fullName));
        holder.cardNumber.setText(element.cardNumber);
        // The type text joins the alternative type name and the loyalty name with ", ".
        holder.cardType.setText(mCardTypePlaceholder.replace("@", element.loyaltyTypeAltName + ", " + element.loyaltyName));
        holder.cardDiscount.setText(mDiscountPlaceholder.replace("@", mDecimalFormat.format(element.loyaltyPercent)));
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }

    private static final class CardVH extends RecyclerView.ViewHolder {

        private TextView cardHolderName;
        private TextView cardNumber;
        private TextView cardType;
        private TextView cardDiscount;

        CardVH(View itemView) {
            super(itemView);
            cardHolderName = itemView.findViewById(R.id.cardHolderName);
            cardNumber = itemView.findViewById(R.id.cardNumber);
            cardType = itemView.findViewById(R.id.cardType);
            cardDiscount = itemView.findViewById(R.id.discount);
        }
    }

    private static final class AddNewCardVH extends RecyclerView.ViewHolder {

        private TextView addNewCardBtn;

        AddNewCardVH(View itemView) {
            super(itemView);
            addNewCardBtn = itemView.findViewById(R.id.addNewCardBtn);
        }
    }

    public interface Callback {
        void onAddNewCardSelected();
        void onCardSelected(int position, LoyaltyCard card);
    }

}
