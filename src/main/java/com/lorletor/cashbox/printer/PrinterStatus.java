/*
 * App-level printer status codes, plus a mapping from the printer driver's raw codes to them.
 */
package com.lorletor.cashbox.printer;

public class PrinterStatus {
    public static final int PRINTS_NOT_AVAILABLE                = 5;
    public static final int PRNSTS_OVER_HEAT                    = 4;
    public static final int PRNSTS_UNDER_VOLTAGE                = 3;
    public static final int PRNSTS_OUT_OF_PAPER                 = 2;
    public static final int PRNSTS_ERR                          = 1;
    public static final int PRNSTS_OK                           = 0;

    /**
     * Maps the driver's raw code: 0 is OK, -1 out of paper, -2 overheat, -3 under voltage and -4
     * printing not available, so -3 returns 3.
     */
    public static int convertUrovoStatusToAppStatus(int urovoStatus) {
        int result = PRNSTS_ERR; // any unknown status is treated as a generic error
        if (-2 == urovoStatus) {
            result = PRNSTS_OVER_HEAT;
        } else if (-1 == urovoStatus) {
            result =  PRNSTS_OUT_OF_PAPER;
        } else if (-3 == urovoStatus) {
            result =  PRNSTS_UNDER_VOLTAGE;
        } else if (-4 == urovoStatus) {
            result =  PRINTS_NOT_AVAILABLE;
        } else if (0 == urovoStatus) {
            result =  PRNSTS_OK;
        }

        return result;
    }
}
