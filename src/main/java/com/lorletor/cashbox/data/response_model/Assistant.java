/*
 * Response model for an assistant record read by Gson, with helpers that build a name from its
 * parts and a display string from the full name and phone.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class Assistant {
    @SerializedName("id")
    public String id;
    @SerializedName("full_name")
    public String fullName;
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    @SerializedName("phone")
    public String phone;
    @SerializedName("sales_commission")
    public int salesCommission;

    public boolean isValid() {
        return id != null;
    }

    /**
     * Joins first and last name with one space and then trims, so first "A" with last null gives
     * "A", first null with last "B" gives "B", and both null give an empty string.
     */
    public String createFullName() {
        String name = firstName == null ? "" : firstName;
        if (firstName != null) {
            name = name + " ";
        }
        if (lastName != null) {
            name = name + lastName;
        }

        return name.trim();
    }

    /**
     * Returns true exactly when getDisplayInfo would return a non-empty string.
     */
    public boolean isDisplayable() {
        return (fullName != null && !fullName.isEmpty()) || (phone != null && !phone.isEmpty());
    }

    /**
     * Puts the phone on a new line after a non-empty full name; with only a phone it returns the
     * phone alone, and with neither it returns an empty string.
     */
    public String getDisplayInfo() {
        String name = (fullName != null && !fullName.isEmpty()) ? fullName : "";

        String phoneAndName = (phone != null && !phone.isEmpty()) ?
                name + (name.isEmpty() ? phone : "\n" + phone)
                : name;

        return phoneAndName;
    }


}
