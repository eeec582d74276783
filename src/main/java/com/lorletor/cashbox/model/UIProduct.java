/*
 * Holds one product row for the catalog and basket, with its price, stock, ids, base unit, packs
 * and the unit chosen for sale. The unit choice is kept in selectedUnitType: it starts lazily as
 * the base unit from productUnit, setUnitType switches it between a pack and the base unit, and
 * findSelectedPack and getCalculatedCountInBasket read it back. The code treats addedToBasket as a
 * count in base units and turns it into packs by dividing by the pack size. The copy constructor
 * makes a new basket entry under a given basketId.
 */
package com.lorletor.cashbox.model;

import com.lorletor.cashbox.data.response_model.ProductPack;
import com.lorletor.cashbox.data.response_model.Unit;
import com.lorletor.cashbox.utils.UnitLocaleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UIProduct {

    public String basketId; // product uid in basket from UUID
    public String productId;
    public String variantId;
    public String sku; //артикул товара
    public String productName;
    public String optionName;
    public double price;
    public double balance;
    public double unitCount;
    public String vendorCode; //код производителя
    public String barCode;
    public String unitId;
    public String categoryId;
    public String parentCategoryIds;
    public String priceListId;
    public String invoiceId;
    public String invoiceProductId;
    public String currencyId;
    public String defaultCurrencySymbol;
    public String expirationDate;
    public String unitName;
    public double addedToBasket;
    public boolean isFractionary;
    public boolean isFixPrice;
    public String retailPrice;
    public String wholeSalePrice;
    public String shopTaxId;
    public Unit productUnit;
    public List<ProductPack> productPackList;
    public boolean isDefault;
    public boolean isFavorite;
    private UIUnit selectedUnitType;
    public List<Double> invoiceBalances;

    public UIProduct(){
        // Each new instance gets its own random basket id, so two basket entries for the same
        // product stay distinct.
        basketId = UUID.randomUUID().toString();
    }

    public UIProduct(String basketId, UIProduct productDB) {
        this.basketId = basketId;
        productId = productDB.productId;
        variantId = productDB.variantId;
        sku = productDB.sku;
        productName = productDB.productName;
        optionName = productDB.optionName;
        price = productDB.price;
        balance = productDB.balance;
        unitCount = productDB.unitCount;
        vendorCode = productDB.vendorCode;
        barCode = productDB.barCode;
        unitId = productDB.unitId;
        categoryId = productDB.categoryId;
        parentCategoryIds = productDB.parentCategoryIds;
        priceListId = productDB.priceListId;
        invoiceId = productDB.invoiceId;
        invoiceProductId = productDB.invoiceProductId;
        currencyId = productDB.currencyId;
        defaultCurrencySymbol = productDB.defaultCurrencySymbol;
        expirationDate = productDB.expirationDate;
        unitName = productDB.unitName;
        addedToBasket = productDB.addedToBasket;
        isFractionary = productDB.isFractionary;
        isFixPrice = productDB.isFixPrice;
        retailPrice = productDB.retailPrice;
        wholeSalePrice = productDB.wholeSalePrice;
        shopTaxId = productDB.shopTaxId;
        productUnit = productDB.productUnit;
        productPackList = productDB.productPackList;
        // Calling the getter on the source sets its default unit first if it had none, which needs
        // productDB.productUnit to be non-null; the copy keeps later unit changes on one entry
        // from reaching the other.
        selectedUnitType = new UIUnit(productDB.getSelectedUnitType());
        // The balances list is copied so each entry can change its own, and
        // productDB.invoiceBalances must be non-null here; productUnit and productPackList above
        // are shared references.
        invoiceBalances = new ArrayList<>(productDB.invoiceBalances);

    }

    public String getName() {
        // Adds the option in parentheses only when it has text, e.g. "Milk" with option "1L" gives
        // "Milk (1L)", and a null or empty option gives "Milk".
        return productName + (optionName != null && !optionName.isEmpty() ? (" (" + optionName +")"): "");
    }

    public String getId(){
        // Joins four ids with underscores; a null id appears as the text "null", e.g.
        // "p1_v2_null_i3".
        return productId + "_" + variantId + "_" + priceListId + "_" + invoiceId;
    }

    /**
     * Keeps a pack if at least one given balance holds one whole pack or more, e.g. balance 7 with
     * a pack of "6" gives 1.16, cut to 1, so it is kept, while balance 5 gives 0. The break adds
     * each pack only once; this parameter hides the field of the same name.
     */
    public List<ProductPack> getAvailableProductPacks(List<Double> invoiceBalances){
        List<ProductPack> productPacks = new ArrayList<>();
        for (ProductPack productPack: productPackList){
            for (double balance: invoiceBalances){
                if ((int)calculateCountForCurrentUnit(productPack, balance) > 0){
                    productPacks.add(productPack);
                    break;
                }
            }
        }
        return productPacks;
    }

    public double calculateCountForCurrentUnit(ProductPack selectedPack, double countInDefaulUnit) {
        // The pack size is stored as text and parsed on each call, e.g. 12 / "6" gives 2; text
        // that is not a number throws NumberFormatException.
        return countInDefaulUnit/Double.parseDouble(selectedPack.countInUnits);
    }

    public String getUnitName() {
        if (productUnit == null)
            return "";

        return UnitLocaleUtils.getLocalizationForUnit(productUnit.symbol);
    }

    public UIUnit getSelectedUnitType(){
        // The first call sets the base unit as the default, which needs productUnit to be set.
        if (selectedUnitType == null){
            selectedUnitType = new UIUnit();
            selectedUnitType.id = productUnit.id;
            selectedUnitType.countInUnit = 1;
            selectedUnitType.unitName = productUnit.symbol;
            selectedUnitType.type = UnitTypes.UNIT;
            selectedUnitType.packageName = null;
        }
        return selectedUnitType;
    }

    public void setUnitType(ProductPack pack){
        selectedUnitType = new UIUnit();
        if (pack != null) {
            selectedUnitType.id = pack.id;
            // The pack size is truncated to a whole number, e.g. "2.5" becomes 2.
            selectedUnitType.countInUnit = (int)Double.parseDouble(pack.countInUnits);
            // Even for a pack the unit name stays the base unit symbol; the pack name goes into
            // packageName.
            selectedUnitType.unitName = productUnit.symbol;
            selectedUnitType.type = UnitTypes.PACK;
            selectedUnitType.packageName = pack.name;
        } else {
            selectedUnitType.id = productUnit.id;
            selectedUnitType.countInUnit = 1;
            selectedUnitType.unitName = productUnit.symbol;
            selectedUnitType.type = UnitTypes.UNIT;
            selectedUnitType.packageName = null;
        }
    }

    public ProductPack findSelectedPack(){
        UIUnit unitType = getSelectedUnitType();
        // Returns null for the base unit, when there is no pack list, or when no pack has the
        // selected id.
        if (unitType.type.equals(UnitTypes.UNIT) || productPackList == null)
            return null;

        for (ProductPack pack: productPackList){
            if (pack.id.equals(unitType.id))
                return pack;
        }
        return null;
    }

    public double getCalculatedCountInBasket() {
        if (getSelectedUnitType().type.equals(UnitTypes.UNIT)){
            return addedToBasket;
        } else {
            // Converts base units to packs, e.g. 24 added with a pack of 6 gives 4.
            return addedToBasket/(double)getSelectedUnitType().countInUnit;
        }
    }
}
