/*
 * Outcome of a socket exchange: a success flag, an error code and a result string.
 */
package com.lorletor.cashbox.ofd_data.ofd.model;

public class SocketResponseResult
{
  public boolean success;
  public int errorCode;
  public String result;
}
