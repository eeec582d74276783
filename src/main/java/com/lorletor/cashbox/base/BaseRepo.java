package com.lorletor.cashbox.base;

/**
 * Marker type with no members; implementers owe nothing yet.
 */
public interface BaseRepo {
    //Base repo is empty yet
}
