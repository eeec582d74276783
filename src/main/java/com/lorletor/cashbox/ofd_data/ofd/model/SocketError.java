/*
 * Integer codes 1 to 4 naming the ways a socket exchange can fail.
 */
package com.lorletor.cashbox.ofd_data.ofd.model;

public class SocketError
{
	public static final int NO_SERVER_FOUND = 1;
	public static final int NO_RESPONSE = 2;
	public static final int INCORRECT_DATA = 3;
	public static final int JSON_PARSE_ERROR = 4;
}
