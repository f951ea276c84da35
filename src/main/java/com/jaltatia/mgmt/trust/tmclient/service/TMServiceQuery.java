/*
 * Declares the lookups a caller uses to find the key store and trust store for a service: path,
 * type and password for each, plus the key alias and default auth user and passkey. All but the
 * two default auth getters can throw TMServiceException.
 */
package com.jaltatia.mgmt.trust.tmclient.service;

public interface TMServiceQuery {
  public String getKeyStorePath() throws TMServiceException;

  public String getKeyAlias() throws TMServiceException;

  /**
   * The implementation in this package ignores username and password and returns the same value as
   * the no-argument overload.
   */
  public String getKeyPassword(String username, String password) throws TMServiceException;

  public String getKeyPassword() throws TMServiceException;

  public String getKeyStorePassword(String username, String password) throws TMServiceException;

  public String getKeyStorePassword() throws TMServiceException;

  public String getKeyStoreType() throws TMServiceException;

  public String getTrustStorePath() throws TMServiceException;

  public String getTrustStorePassword(String username, String password) throws TMServiceException;

  public String getTrustStorePassword() throws TMServiceException;

  public String getTrustStoreType() throws TMServiceException;

  public String getDefaultAuthUser();

  public String getDefaultAuthPasskey();
}
