/*
 * Gson model of a loyalty card that can also travel between Android components as a Parcelable.
 * JSON keys map onto the public fields. writeToParcel and the private Parcel constructor handle
 * the same nine fields in the same order, and CREATOR is how Android rebuilds a card from a
 * parcel.
 */
package com.lorletor.cashbox.ui.clients.client_list.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LoyaltyCard implements Parcelable {

    @SerializedName("id")
    public String id;
    @SerializedName("card_number")
    public String cardNumber;
    @SerializedName("loyalty_type")
    public String loyaltyType;
    @SerializedName("loyalty_type_alt_name")
    public String loyaltyTypeAltName;
    @SerializedName("loyalty_name")
    public String loyaltyName;
    @SerializedName("valid_thru")
    public String validThru;
    @SerializedName("loyalty_percent")
    public float loyaltyPercent;
    @SerializedName("pay_conditions")
    public List<PayCondition> payConditions;
    @SerializedName("balance")
    public double balance;

    /**
     * Public no-argument constructor for building a card field by field.
     */
    public LoyaltyCard() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering or adding a
     * field on one side alone shifts every later read.
     */
    private LoyaltyCard(Parcel in) {
        id = in.readString();
        cardNumber = in.readString();
        loyaltyType = in.readString();
        loyaltyTypeAltName = in.readString();
        loyaltyName = in.readString();
        validThru = in.readString();
        loyaltyPercent = in.readFloat();
        // The class loader is needed to rebuild the list's elements, which writeList wrote as
        // Serializable PayCondition objects.
        payConditions = in.readArrayList(PayCondition.class.getClassLoader());
        balance = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(cardNumber);
        dest.writeString(loyaltyType);
        dest.writeString(loyaltyTypeAltName);
        dest.writeString(loyaltyName);
        dest.writeString(validThru);
        dest.writeFloat(loyaltyPercent);
        dest.writeList(payConditions);
        dest.writeDouble(balance);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Static CREATOR field that Parcelable requires; each unparceled card goes through the private
     * constructor.
     */
    public static final Creator<LoyaltyCard> CREATOR = new Creator<LoyaltyCard>() {
        @Override
        public LoyaltyCard createFromParcel(Parcel in) {
            return new LoyaltyCard(in);
        }

        @Override
        public LoyaltyCard[] newArray(int size) {
            return new LoyaltyCard[size];
        }
    };
}
