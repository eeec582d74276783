/*
 * Integer codes marking a device operation as succeeded (zero) or failed (one).
 */
package com.lorletor.cashbox.ofd_data.ofd;

public class DeviceResult {

    public static final int SUCCESS = 0;
    public static final int ERROR = 1;
}
