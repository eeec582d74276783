package com.lorletor.cashbox.ui.clients.client_list.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * Loyalty client found by a card search, parsed by Gson; Parcelable so it can be returned to the
 * payment screen.
 */
public class Client implements Parcelable {

    @SerializedName("id")
    public String id;
    @SerializedName("full_name")
    public String fullName;

    public Client() {
    }

    private Client(Parcel in) {
        id = in.readString();
        fullName = in.readString();
    }

    /**
     * A client found by the server has an id; an empty search result does not.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(id);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(fullName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Client> CREATOR = new Creator<Client>() {
        @Override
        public Client createFromParcel(Parcel in) {
            return new Client(in);
        }

        @Override
        public Client[] newArray(int size) {
            return new Client[size];
        }
    };
}
