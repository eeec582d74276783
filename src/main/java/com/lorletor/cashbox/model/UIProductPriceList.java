package com.lorletor.cashbox.model;

/**
 * Plain data holder. startDate and the formula are kept as text and not parsed here.
 */
public class UIProductPriceList {

    public String id;
    public String name;
    public String shopId;
    public String startDate; //дата начала работы цен
    public String categoryId;
    public String convertedFormula; //скомпилированная в строку формула

}
