/*
 * Plain data holder for one shop currency with its currency and rate ids, name, symbol and a
 * default flag.
 */
package com.lorletor.cashbox.model;

public class UIShopCurrencyDetail {

    public String shopCurrencyId;
    public String currencyId;
    public String shopCurrencyRateId;
    public String name;
    public String symbol;
    public double value;
    public String applyAt;
    public boolean isDefault;
}
