/*
 * Walks the client flow that starts on the payment screen. The payment opens the client list,
 * whose plus button and card actions open the new-client form or the card screen, and each
 * finished form hands its result back to the list. The first test creates a client with a card and
 * applies that card to the sale; the second adds a card to a client found by phone and then
 * replaces another of that client's cards. saveCard and closeTheNote hold the steps that both card
 * flows share.
 */
package com.lorletor.cashbox;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.cashbox.ui.clients.client_list.ClientsActivity;
import com.lorletor.cashbox.ui.clients.client_new.AddNewClientActivity;
import com.lorletor.cashbox.ui.clients.client_new_card.AddOrReplaceCardActivity;
import com.lorletor.cashbox.ui.payment.PaymentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 8 of selling: the payment screen's clients, their loyalty cards and the card chosen for
 * the sale.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest {

    @Rule
    public AppRule rule = new AppRule();

    @Test
    public void aNewClientWithACardIsFoundByItAndShowsOnThePayment() {
        // A payment for the scanned water barcode is the screen the client list is opened from,
        // and where the chosen card must show.
        PaymentActivity payment = rule.payment(rule.enter(), "4780000000011");
        rule.click(payment, "Клиент");
        ClientsActivity clients = rule.next(ClientsActivity.class);
        clients.findViewById(R.id.plusBtn).performClick();
        AddNewClientActivity form = rule.next(AddNewClientActivity.class);
        rule.type(form, R.id.firstNameInput, "Zarina");
        rule.type(form, R.id.lastNameInput, "Rahimova");
        rule.type(form, R.id.emailNameInput, "zarina@example.com");
        rule.type(form, R.id.cardNumberInput, "3000000003");
        rule.type(form, R.id.phoneInput, "+998907654321");
        form.findViewById(R.id.genderInputClick).performClick();
        // Gender and birth date are picked in sheets rather than typed; the picker's month index 2
        // appears as 03 in the field.
        rule.click(rule.sheet(), "Женский");
        form.findViewById(R.id.birthDateInputClick).performClick();
        DatePickerDialog birthDate = (DatePickerDialog) rule.sheet();
        birthDate.updateDate(1995, 2, 7);
        birthDate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rule.shown(form, "07.03.1995");
        rule.click(form, "Создать");
        closeTheNote("Новая карта добавлена");
        rule.returnResult(form, clients);

        // Picks the new card from the list; the payment must then show its owner and the card's
        // Silver 5% discount.
        rule.useCard(clients, "3000000003", "Владелец карты: Zarina Rahimova", payment);
        rule.shown(payment, "Владелец карты: Zarina Rahimova");
        rule.shown(payment, "Карта: Discount, Silver 5%");
        rule.shown(payment, "Скидка: 5%");
    }

    @Test
    public void aClientGetsANewCardAndReplacesOne() {
        PaymentActivity payment = rule.payment(rule.enter(), "4780000000011");
        rule.click(payment, "Клиент");
        ClientsActivity clients = rule.next(ClientsActivity.class);
        // Searching by phone narrows the list to that client's cards, where the add-card action
        // appears.
        rule.search(clients, R.id.searchView, "+998901112233");
        rule.click(clients, "Добавить карту");
        saveCard(clients, "1000000005", "Новая карта добавлена");

        ((RecyclerView) clients.findViewById(R.id.recyclerView)).scrollToPosition(0);
        rule.click(clients, "1000000001");
        rule.click(rule.sheet(), "Заменить карту");
        // in place of 1000000001
        saveCard(clients, "1000000009", "Карта заменена");
    }

    /**
     * Saves the number on the card screen the clients opened; back there the client's cards,
     * searched again, are three, the last one with the number.
     */
    private void saveCard(ClientsActivity clients, String number, String note) {
        AddOrReplaceCardActivity card = rule.next(AddOrReplaceCardActivity.class);
        rule.type(card, R.id.cardNumberInput, number);
        rule.click(card, "Сохранить");
        closeTheNote(note);
        rule.returnResult(card, clients);
        RecyclerView list = clients.findViewById(R.id.recyclerView);
        // Each check scrolls again, because the list reloads after the card screen returns, and
        // the holder at position 3 is null until that row is laid out.
        rule.waitUntil(number + " listed last", () -> {
            list.scrollToPosition(3);
            RecyclerView.ViewHolder last = list.findViewHolderForAdapterPosition(3);
            // Four items in all, with the new number in the last one.
            return list.getAdapter().getItemCount() == 4 && last != null
                    && number.equals(((TextView) last.itemView.findViewById(R.id.cardNumber)).getText().toString());
        });
    }

    private void closeTheNote(String text) {
        // The note is a sheet over the screen; its text is checked before it is closed, so a wrong
        // note fails here rather than in a later step.
        Dialog note = rule.sheet();
        rule.shown(note, text);
        rule.click(note, "Закрыть");
    }
}
