/*
 * Change event for a named service, typed key pair or trust store.
 */
package com.jaltatia.mgmt.trust.notification;

public interface TrustServiceEvent
{
  String getService();
  Type getType();

  enum Type
  {
    KEY_PAIR,
    TRUST_STORE
  }
}
