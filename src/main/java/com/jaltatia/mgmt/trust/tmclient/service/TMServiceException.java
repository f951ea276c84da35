package com.jaltatia.mgmt.trust.tmclient.service;

/*
 * Exception class for Trust Management Service retrieval errors
 */
public class TMServiceException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Used when no cause is available; the message alone describes the failure.
   */
  public TMServiceException(String a_Message) {
    super(a_Message);
  }

  /**
   * Keeps the underlying failure as the cause so callers can trace it.
   */
  public TMServiceException(String a_Message, Throwable a_Cause) {
    super(a_Message, a_Cause);
  }
}
