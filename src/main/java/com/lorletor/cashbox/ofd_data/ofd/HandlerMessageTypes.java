/*
 * Integer codes, one to four, for the message kinds sending, connecting, error and sent.
 */
package com.lorletor.cashbox.ofd_data.ofd;

public class HandlerMessageTypes {

    public static final int SENDING = 1;
    public static final int CONNECTING = 2;
    public static final int ERROR = 3;
    public static final int SENT = 4;
}
