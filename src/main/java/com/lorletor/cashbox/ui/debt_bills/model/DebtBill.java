/*
 * Holds one debt bill as Gson reads it from the server, with each field bound to its JSON key by
 * SerializedName, and lets it travel between Android components as a Parcelable. writeToParcel and
 * the private Parcel constructor move the same ten fields in the same order, and CREATOR is the
 * hook Android uses to rebuild instances.
 */
package com.lorletor.cashbox.ui.debt_bills.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class DebtBill implements Parcelable {

    @SerializedName("id")
    public String id;

    @SerializedName("number")
    public String number;

    @SerializedName("date")
    public String date;

    @SerializedName("order_type")
    public String orderType;

    @SerializedName("user_id")
    public String userId;

    @SerializedName("user_name")
    public String userName;

    @SerializedName("total")
    public double total;

    @SerializedName("variants_total")
    public double variantsTotal;

    @SerializedName("description")
    public String description;

    @SerializedName("debt_sum")
    public double debtSum;

    @SerializedName("client_full_name")
    public String clientFullName;

    @SerializedName("only_tax_total")
    public double onlyTaxTotal;

    @SerializedName("ofd_bill_number")
    public String ofdBillNumber;

    @SerializedName("ofd_terminal_id")
    public String ofdTerminalId;

    @SerializedName("special_offers_discount")
    public double specialOffersDiscount;

    @SerializedName("special_offers_accruals")
    public double specialOffersAccruals;

    @SerializedName("loyalty_discount")
    public double loyaltyDiscount;

    @SerializedName("loyalty_accruals")
    public double loyaltyAccruals;

    @SerializedName("amount_payable")
    public double amountPayable;

    @SerializedName("loyalty_program_status")
    public String loyaltyProgramStatus;


    public DebtBill() {
    }

    /**
     * Reads must follow writeToParcel exactly: seven strings, then variantsTotal, total and
     * debtSum. Fields that are not written, such as the loyalty and OFD values, come back as null
     * or 0 after a round trip.
     */
    private DebtBill(Parcel in) {
        this.id = in.readString();
        this.number = in.readString();
        this.date = in.readString();
        this.orderType = in.readString();
        this.userId = in.readString();
        this.userName = in.readString();
        this.description = in.readString();
        this.variantsTotal = in.readDouble();
        this.total = in.readDouble();
        this.debtSum = in.readDouble();
    }

    /**
     * Changing the order here or adding a field needs the same change in the Parcel constructor,
     * or values land in the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.number);
        dest.writeString(this.date);
        dest.writeString(this.orderType);
        dest.writeString(this.userId);
        dest.writeString(this.userName);
        dest.writeString(this.description);
        dest.writeDouble(this.variantsTotal);
        dest.writeDouble(this.total);
        dest.writeDouble(this.debtSum);
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android calls createFromParcel to rebuild a bill and newArray to make typed arrays of them.
     */
    public static final Parcelable.Creator<DebtBill> CREATOR = new Parcelable.Creator<DebtBill>() {
        @Override
        public DebtBill createFromParcel(Parcel source) {
            return new DebtBill(source);
        }

        @Override
        public DebtBill[] newArray(int size) {
            return new DebtBill[size];
        }
    };
}
