/*
 * String tags kept in UIUnit.type to tell a pack from a base unit.
 */
package com.lorletor.cashbox.model;

public class UnitTypes {
    public static final String PACK = "ProductPack";
    public static final String UNIT = "Unit";
}
