/*
 * printLog has an empty body, so every call to it, including those in these utilities, discards
 * its tag and message.
 */
package com.lorletor.cashbox.utils;

public class LogManager {

    public static void printLog(String tag, String message) {
    }

}
