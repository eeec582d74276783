/*
 * Hosts the client search screen: a search field, a card list built with CardListAdapter, and
 * navigation to the add-client, add-card and replace-card screens. It implements the presenter's
 * ViewContract, so user actions go to ClientListPresenter, which calls back into the show*
 * methods. Sub-screens are started for result with request codes 14, 15 and 16, and a successful
 * 15 or 16 re-runs the search with the current text. Choosing "use card" puts the client and card
 * into this activity's result and finishes it. onDestroy detaches the presenter and releases the
 * option dialog.
 */
package com.lorletor.cashbox.ui.clients.client_list;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.cashbox.JowiShopApp;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BaseActivity;
import com.lorletor.cashbox.ui.clients.client_list.model.Client;
import com.lorletor.cashbox.ui.clients.client_list.model.LoyaltyCard;
import com.lorletor.cashbox.ui.clients.client_new.AddNewClientActivity;
import com.lorletor.cashbox.ui.clients.client_new_card.AddOrReplaceCardActivity;
import com.lorletor.cashbox.ui.option_view.OptionView;
import com.lorletor.cashbox.ui.product_basket.TopAndBottomSpaceDecorator;
import com.lorletor.cashbox.utils.LogManager;
import com.lorletor.cashbox.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ClientsActivity extends BaseActivity implements ClientListPresenter.ViewContract {

    private static final String TAG = "ClientsActivity";

    private EditText mSearchInputView;
    private View mClearBtn;
    private RecyclerView mRecyclerView;

    /**
     * Created in initPresenter right after initViews; the listeners set up there call it only on
     * user actions, which come after onCreate has finished.
     */
    private ClientListPresenter mPresenter;

    private CardListAdapter mAdapter;
    /**
     * Created on the first card tap, reused after that, and released in onDestroy.
     */
    private OptionView mOptionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogManager.printLog(TAG, "onCreate");
        setContentView(R.layout.activity_clients);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        initViews();
        initPresenter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogManager.printLog(TAG, "onDestroy");

        if (mPresenter != null) {
            // Detaching cancels a pending search so its result does not reach this activity after
            // it is destroyed.
            mPresenter.onDetach();
        }

        if (mOptionView != null) {
            mOptionView.dismiss();
            mOptionView.release();
            mOptionView = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogManager.printLog(TAG, "onActivityResult");

        // The request codes match the open* methods below: 14 is add client, 15 is add card, 16 is
        // replace card.
        if (resultCode == RESULT_OK && requestCode == 14) {
            // a new client has been added; no search is started here

        } else if (resultCode == RESULT_OK && requestCode == 15) {
            // a new card has been added,
            // auto start search with the same query.
            Utils.hideKeyboard(this);
            // The search uses whatever text is in the field now; if a request is still running,
            // the presenter ignores this call.
            mPresenter.search(mSearchInputView.getText().toString().trim());

        } else if (resultCode == RESULT_OK && requestCode == 16) {
            // a card has been replaced,
            // auto start search with the same query.
            Utils.hideKeyboard(this);
            mPresenter.search(mSearchInputView.getText().toString().trim());
        }
    }

    @Override
    public void showSearchLoading(boolean show) {
        LogManager.printLog(TAG, "showSearchLoading -> " + show);
        // One method both shows and hides the progress; the search message is passed either way.
        showProgress(show, getString(R.string.progress_search_client));
    }

    @Override
    public void showSearchError(ApiError error) {
        LogManager.printLog(TAG, "showSearchError -> " + error.errorMessage);
        showError(true, error, new ErrorDialogCallback() {
            @Override
            public void onRetry() {
                LogManager.printLog(TAG, "onRetry");
                // Retry reads the field again, so it searches the current text, which may differ
                // from the query that failed.
                mPresenter.search(mSearchInputView.getText().toString().trim());
            }

            @Override
            public void onCancel() {
                LogManager.printLog(TAG, "onCancel");
            }
        });
    }

    @Override
    public void showSearchResult(Client client, List<LoyaltyCard> result, boolean searched) {
        LogManager.printLog(TAG, "showSearchResult");

        // The not-found dialog appears only after a real search; the blank result from an empty
        // query has searched=false and goes to the adapter, which refreshes the list.
        if (!client.isValid() && searched) {
            // show user not found
            showClientNotFoundError();

        } else {
            setAdapter(client, result);
        }
    }

    @Override
    public void showClientAddPage() {
        LogManager.printLog(TAG, "showClientAddPage");
        openNewClientRegisterPage();
    }

    @Override
    public void showCardOptions(Client client, LoyaltyCard card) {
        LogManager.printLog(TAG, "showCardOptions");

        if (mOptionView == null) {
            mOptionView = new OptionView(this);
        }

        // Only the id is captured; the presenter looks the card up again in its stored list when
        // an option is picked.
        final String cardId = card.id;
        mOptionView.show(getString(R.string.select_option), getCardOptions(), index -> {
            LogManager.printLog(TAG, "onItemSelected -> " + index);
            // index follows the order of getCardOptions: 0 is use card, 1 is replace card.
            if (index == 0) {
                // use card
                mPresenter.onUseCurrentCardSelected(cardId);

            } else if (index == 1) {
                // replace card
                mPresenter.onReplaceCardSelected(cardId);
            }
        });
    }

    @Override
    public void showCardAddPage(Client client) {
        LogManager.printLog(TAG, "showCardAddPage");
        openNewCardAddPage(client);
    }

    @Override
    public void showReplaceCardPage(LoyaltyCard card) {
        LogManager.printLog(TAG, "showReplaceCardPage");
        openReplaceCardPage(card);
    }

    @Override
    public void showSelectCardAndReturnResult(Client client, LoyaltyCard card) {
        LogManager.printLog(TAG, "showSelectCardAndReturnResult");

        final Intent data = new Intent();
        // The caller reads the chosen client and card from this result under the keys "client" and
        // "card".
        data.putExtra("client", client);
        data.putExtra("card", card);

        setResult(RESULT_OK, data);

        finish();
    }

    //----------------------------------------------------------------------------------------------
    //  PRIVATE METHODS
    //----------------------------------------------------------------------------------------------

    private void initViews() {
        // The plus button opens the new-client page by way of the presenter.
        findViewById(R.id.plusBtn).setOnClickListener(v -> mPresenter.onNewClientClicked());

        mSearchInputView = findViewById(R.id.searchView);
        mClearBtn = findViewById(R.id.clearBtn);
        mRecyclerView = findViewById(R.id.recyclerView);

        // Clearing only empties the field and does not start a search; afterTextChanged then hides
        // the clear button.
        mClearBtn.setOnClickListener(v -> mSearchInputView.setText(""));
        mSearchInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mClearBtn.setVisibility(s.toString().isEmpty() ? View.GONE : View.VISIBLE);
            }
        });
        // A search runs only on the keyboard's search action, not on every text change; trimming
        // turns text of only spaces into an empty query, which resets the results.
        mSearchInputView.setOnEditorActionListener((v, actionId, event) -> {
            LogManager.printLog(TAG, "onEditorAction -> " + actionId);
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                Utils.hideKeyboard(ClientsActivity.this);
                mPresenter.search(mSearchInputView.getText().toString().trim());
                return true;
            }
            return false;
        });
    }

    private void initPresenter() {
        JowiShopApp app = (JowiShopApp) getApplication();
        mPresenter = new ClientListPresenter(
                app.getRxSchedulers(),
                app.getInjectManager().getClientRepo(),
                this
        );
        mPresenter.onAttach();
    }

    /**
     * The order of these options sets the indices handled in showCardOptions.
     */
    private List<String> getCardOptions() {
        List<String> options = new ArrayList<>();
        options.add(getString(R.string.use_card));
        options.add(getString(R.string.replace_card));
        return options;
    }

    private void setAdapter(Client client, List<LoyaltyCard> result) {
        // The adapter, layout manager and item decoration are set up only once; later searches
        // just update the content, so the decoration is never added twice.
        if (mAdapter == null) {
            mAdapter = new CardListAdapter(this, new CardListAdapter.Callback() {
                @Override
                public void onAddNewCardSelected() {
                    LogManager.printLog(TAG, "onAddNewCardSelected");
                    mPresenter.onNewCardSelected();
                }

                @Override
                public void onCardSelected(int position, LoyaltyCard card) {
                    LogManager.printLog(TAG, "onCardSelected -> " + position);
                    mPresenter.onCardSelected(position, card);
                }
            });

            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            mRecyclerView.addItemDecoration(new TopAndBottomSpaceDecorator(16, 24));
            mRecyclerView.setAdapter(mAdapter);
        }

        mAdapter.updateContent(client, result);
    }

    private void showClientNotFoundError() {
        // The dialog has only a Close button, and setCancelable(false) means that button is the
        // only way to close it.
        AlertDialog dialog = (
                new AlertDialog.Builder(this)
                .setMessage(R.string.error_user_not_found)
                .setNegativeButton(R.string.close, null)
                .setCancelable(false)
                .show()
        );

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#2196f3"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#2196f3"));

        dialog.show();
    }

    //----------------------------------------------------------------------------------------------
    //  INNER NAVIGATION
    //----------------------------------------------------------------------------------------------

    private void openNewClientRegisterPage() {
        // On result code 14 the activity only logs; no search is started.
        startActivityForResult(new Intent(this, AddNewClientActivity.class), 14);
    }

    private void openNewCardAddPage(Client client) {
        Intent intent = new Intent(this, AddOrReplaceCardActivity.class);
        // Add mode sends the client id, while replace mode sends the card id; the "replace_mode"
        // flag tells the target screen which case applies.
        intent.putExtra("client_id", client.id);
        intent.putExtra("replace_mode", false);

        startActivityForResult(intent, 15);
    }

    private void openReplaceCardPage(LoyaltyCard card) {
        Intent intent = new Intent(this, AddOrReplaceCardActivity.class);
        intent.putExtra("card_id", card.id);
        intent.putExtra("replace_mode", true);

        startActivityForResult(intent, 16);
    }

}
