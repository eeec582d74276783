/*
 * Callback for a clicked item, giving its position, id and value.
 */
package com.lorletor.cashbox;

public interface ItemClickListener<T> {
    void onItemClick(int position, int id, T value);
}
