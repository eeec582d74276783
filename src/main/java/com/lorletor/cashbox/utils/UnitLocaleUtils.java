/*
 * Maps short unit codes to Russian display abbreviations for area, count, length, volume and mass.
 */
package com.lorletor.cashbox.utils;

public class UnitLocaleUtils {
    /**
     * Unit codes as received; matching against them is exact and case-sensitive.
     */
    private static final String cmsq = "cm2";
    private static final String kmsq = "km2";
    private static final String hectare = "ha";
    private static final String msq = "m2";
    private static final String dmsq = "dm2";
    private static final String mmsq = "mm2";
    private static final String piece = "pc";
    private static final String pair = "pr";
    private static final String metre = "m";
    private static final String dm = "dm";
    private static final String cm = "cm";
    private static final String mm = "mm";
    private static final String km = "km";
    private static final String dmcube = "dm3";
    private static final String mcube = "m3";
    private static final String mmcube = "mm3";
    private static final String cmcube = "cm3";
    private static final String kg = "kg";
    private static final String tonne = "t";
    private static final String gram = "g";
    private static final String mg = "mg";


    /**
     * Area and volume results hold HTML sup tags for the exponent, so they display as intended
     * only where the text is rendered as HTML.
     */
    public static String getLocalizationForUnit(String input) {
        if (cmsq.equals(input)) {
            return "см<sup>2</sup>";
        } else if (kmsq.equals(input)) {
            return "км<sup>2</sup>";
        } else if (hectare.equals(input)) {
            return "га";
        } else if (msq.equals(input)) {
            return "м<sup>2</sup>";
        } else if (dmsq.equals(input)) {
            return "дм<sup>2</sup>";
        } else if (mmsq.equals(input)) {
            return "мм<sup>2</sup>";
        } else if (piece.equals(input)) {
            return "шт.";
        } else if (pair.equals(input)) {
            return "пар.";
        } else if (metre.equals(input)) {
            return "м.";
        } else if (dm.equals(input)) {
            return "дм.";
        } else if (cm.equals(input)) {
            return "см.";
        } else if (mm.equals(input)) {
            return "мм.";
        } else if (km.equals(input)) {
            return "км.";
        } else if (dmcube.equals(input)) {
            // dm3 is shown with the litre abbreviation, since one cubic decimetre equals one
            // litre.
            return "л.";
        } else if (mcube.equals(input)) {
            return "м<sup>3</sup>";
        } else if (mmcube.equals(input)) {
            return "мм<sup>3</sup>";
        } else if (cmcube.equals(input)) {
            return "см<sup>3</sup>";
        } else if (kg.equals(input)) {
            return "кг.";
        } else if (tonne.equals(input)) {
            return "т.";
        } else if (mg.equals(input)) {
            return "мг.";
        } else if (gram.equals(input)) {
            return "г.";
        }
        // Each branch calls equals on the constant, so a null input matches nothing without
        // throwing; unknown codes and null come back unchanged.
        return input;
    }
}
