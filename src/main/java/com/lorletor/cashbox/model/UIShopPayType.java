package com.lorletor.cashbox.model;

/**
 * Plain data holder for one pay type enabled for a shop.
 */
public class UIShopPayType {

    public String shopPayTypeId;
    public String payTypeId;
    public String name; //имя оплаты Нал/Б нал
    public String altName; //второе имя

}
