/*
 * Describes a unit a product is sold in, either the base unit or a pack, told apart by comparing
 * type with UnitTypes.PACK. The copy constructor copies all five fields. Both name methods show
 * packageName for a pack and the localized unitName otherwise, and return an empty string when
 * that name is null or empty.
 */
package com.lorletor.cashbox.model;

import com.lorletor.cashbox.utils.UnitLocaleUtils;

public class UIUnit {

    public String id;
    public String type;
    /**
     * Number of base units in one pack; UIProduct sets it to 1 for the base unit.
     */
    public int countInUnit;
    public String packageName;
    public String unitName;

    public UIUnit() {

    }

    public UIUnit(UIUnit unit) {
        this.id = unit.id;
        this.type = unit.type;
        this.countInUnit = unit.countInUnit;
        this.packageName = unit.packageName;
        this.unitName = unit.unitName;
    }

    public boolean isPackage(){
        return UnitTypes.PACK.equals(type);
    }

    public String getName() {
        String nameLoc = isPackage() ? this.packageName : UnitLocaleUtils.getLocalizationForUnit(unitName);
        // Wraps the name in parentheses, e.g. a pack named "Box" gives "(Box)".
        return nameLoc != null && !nameLoc.isEmpty() ? ("(" + nameLoc + ")") : "";
    }

    public String getNameWithoutBrackets() {
        String nameLoc = isPackage() ? this.packageName : UnitLocaleUtils.getLocalizationForUnit(unitName);
        return nameLoc != null && !nameLoc.isEmpty() ? (nameLoc) : "";
    }
}
