/*
 * String constants for Order.loyaltyProgramStatus; only APPLIED makes Data.isValid return true.
 */
package com.lorletor.cashbox.websocket.marketing.model;

public class Status {

    static public final String APPLIED = "applied";

    static public final String NOT_APPLICABLE = "not_applicable";

    static public final String VERIFICATION = "verification";

    static public final String CONDITIONS_NOT_PASSED = "conditions_not_passed";

}
