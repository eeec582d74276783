/*
 * Fixed sample data: 50 products with random ids and the same name, and one bill summary with
 * preset figures.
 */
package com.lorletor.cashbox.utils;

import com.lorletor.cashbox.model.UIProduct;
import com.lorletor.cashbox.ui.product_basket.model.BillInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MockData {

    public static List<UIProduct> getProductList(){
        List<UIProduct> productList = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            UIProduct product1 = new UIProduct();
            product1.productId = UUID.randomUUID().toString();
            // Basket counts run from 55 down to 6, and the balance equals the basket count.
            product1.addedToBasket = 55 - i;
            product1.balance = product1.addedToBasket;
            product1.productName = "Kindle Winter Readers’ Deals: Select best sellers, $4.99 or less";
            productList.add(product1);
        }
        return productList;
    }

    public static BillInfo getBillInfo(){
        BillInfo billInfo = new BillInfo();
        billInfo.numberOfPositions = 50;
        billInfo.tax = 16.0;
        billInfo.subTotal = 500.00;
        // Total is subtotal minus tax: 500 - 16 = 484.
        billInfo.total = billInfo.subTotal - billInfo.tax;
        return billInfo;
    }
}
