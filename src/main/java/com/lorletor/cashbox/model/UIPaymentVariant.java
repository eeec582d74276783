package com.lorletor.cashbox.model;

import java.util.UUID;

/**
 * One payment row of a payment split. A new row gets a fresh id, while a copy keeps its source's
 * id, so both stand for the same row.
 */
public class UIPaymentVariant {

    public String id;
    public String shopPaymentId; //идентификатор shop_payment таблица в базе или null(если данные только созданы на клиенте)
    public String paymentTypeId; //идентификатор типа оплаты из таблицы pay_type
    public String currencyId; //идентификатор валюты из аблицы currency
    public String shopCurrencyId; //идентификатор валюты из таблицы shop_currency или null(если тип валюты "Основная валюта")
    public String paymentTypeName; //имя типа оплаты
    public String paymentAltName; //второе имя типа оплаты
    public String currencySymbol; //сивол валюты (сомоні, руб, долл)
    public double amount; //сумма (в том виде что ввел клиент)
    public double amountInDefaultCurrency; //сумма в основной валюте (для расчетов)
    public double leftToPay; //осталось доплатить (если больше 0)
    public double leftToReturn; //сдача (если больше 0)
    public boolean isEditable; //признак редактируемоси строки (для сумм проиявившихся через добавление налога убирать возможность редактирвоания)
    public int type; //тип строки 0 - это чек на основном счете, 1 - чек с комиссией, 2 - строка сдачи
    public String shopCurrencyRateId; //идентификатор курса валюты shop_currency_rate или null(если тип валюты "Основная валюта")
    public double rate; //курс валюты


    public UIPaymentVariant(){
        // A random id is set so that rows created on the client can be told apart before they have
        // a shopPaymentId.
        id = UUID.randomUUID().toString();
    }

    /**
     * Copies every field, including id. All fields are primitives or immutable strings, so
     * changing the copy never changes the source.
     */
    public UIPaymentVariant(UIPaymentVariant paymentVariant) {
        id = paymentVariant.id;
        shopPaymentId = paymentVariant.shopPaymentId;
        paymentTypeId = paymentVariant.paymentTypeId;
        currencyId = paymentVariant.currencyId;
        shopCurrencyId = paymentVariant.shopCurrencyId;
        paymentTypeName = paymentVariant.paymentTypeName;
        paymentAltName = paymentVariant.paymentAltName;
        currencySymbol = paymentVariant.currencySymbol;
        amount = paymentVariant.amount;
        amountInDefaultCurrency = paymentVariant.amountInDefaultCurrency;
        leftToPay = paymentVariant.leftToPay;
        leftToReturn = paymentVariant.leftToReturn;
        isEditable = paymentVariant.isEditable;
        type = paymentVariant.type;
        shopCurrencyRateId = paymentVariant.shopCurrencyRateId;
        rate = paymentVariant.rate;
    }
}
