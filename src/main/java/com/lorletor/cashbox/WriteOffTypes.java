/*
 * Three string constants naming write-off modes: fifo, lifo, manual.
 */
package com.lorletor.cashbox;

public class WriteOffTypes {
    public static final String FIFO = "fifo";
    public static final String LIFO = "lifo";
    public static final String MANUAL = "manual";
}
