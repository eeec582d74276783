/*
 * Wrapper that Gson fills from the favorites array, holding Favorites entries.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FavoritesList {

    @SerializedName("favorites")
    public List<Favorites> favoritesList;
}
