/*
 * Holds a single user value whose type is set by the type argument.
 */
package com.lorletor.cashbox.base;

public class BaseAuthRequest<T> {
    public T user;
}
